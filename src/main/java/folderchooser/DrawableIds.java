/*
 * Holds fixed integer drawable IDs. FolderAdapter passes the folder, file and up-arrow IDs to
 * ImageView.setImageResource, taking the white variant for the dark theme and the black one
 * otherwise.
 */
package folderchooser;

/**
 * IDs of drawables referenced by the library.
 */
public final class DrawableIds {
	public static final int lib_folderchooser_arrow_up_black = 2131165306;
	public static final int lib_folderchooser_arrow_up_white = 2131165307;
	public static final int lib_folderchooser_ic_file_black = 2131165308;
	public static final int lib_folderchooser_ic_file_white = 2131165309;
	public static final int lib_folderchooser_ic_folder_black = 2131165310;
	public static final int lib_folderchooser_ic_folder_white = 2131165311;
	/**
	 * The button background IDs come in a light and a dark set, each with plain, default and hover
	 * variants.
	 */
	public static final int lib_mdialog_button_bg = 2131165312;
	public static final int lib_mdialog_button_bg_dark = 2131165313;
	public static final int lib_mdialog_button_bg_dark_default = 2131165314;
	public static final int lib_mdialog_button_bg_dark_hover = 2131165315;
	public static final int lib_mdialog_button_bg_default = 2131165316;
	public static final int lib_mdialog_button_bg_hover = 2131165317;

}
