/*
 * Holds fixed integer view IDs. FolderAdapter finds a row's icon and title with them, and
 * FolderChooser finds the list, text field and path views in the dialog content.
 */
package folderchooser;

/**
 * IDs of views referenced by the library.
 */
public final class ViewIds {
	public static final int lib_folder_chooser_edittext = 2131230874;
	public static final int lib_folder_chooser_list = 2131230875;
	public static final int lib_folder_chooser_list_icon = 2131230876;
	public static final int lib_folder_chooser_list_title = 2131230877;
	public static final int lib_folder_chooser_path = 2131230878;
	public static final int lib_mdialog_button1 = 2131230879;
	public static final int lib_mdialog_button2 = 2131230880;
	public static final int lib_mdialog_content_view = 2131230881;
	public static final int lib_mdialog_message = 2131230882;
	public static final int lib_mdialog_scroll_wrapper = 2131230883;
	public static final int lib_mdialog_title = 2131230884;

}
