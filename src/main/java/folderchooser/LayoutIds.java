package folderchooser;

/**
 * IDs of layout files referenced by the library.
 */
public final class LayoutIds {
	/**
	 * Passed to setContentLayout and View.inflate, so these must match the built layout IDs.
	 */
	public static final int lib_folderchooser_dialog = 2131427376;
	public static final int lib_folderchooser_item = 2131427377;
	public static final int lib_mdialog_layout = 2131427378;
	public static final int lib_mdialog_layout_dark = 2131427379;

}
