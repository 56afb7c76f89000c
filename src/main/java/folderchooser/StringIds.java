/*
 * Holds fixed integer string IDs. FolderChooser formats the extension-required string with the
 * expected extension.
 */
package folderchooser;

/**
 * IDs of strings referenced by the library.
 */
public final class StringIds {
	public static final int lib_folderchooser_error_creating_file = 2131755095;
	public static final int lib_folderchooser_extension_required = 2131755096;
	public static final int lib_folderchooser_filename = 2131755097;
	public static final int lib_folderchooser_override = 2131755098;

}
