package folderchooser;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.MaterialDialog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Dialog which shows a file/folder chooser.
 */
public class FolderChooser implements AdapterView.OnItemClickListener
{
	private Context context;
	private Mode mode;
	private File currentDir;
	private TextView pathView;
	private EditText editText;
	private ListView listView;
	private FolderAdapter adapter;
	private MaterialDialog dialog;
	private DialogInterface.OnCancelListener cancelListener;

	//settings:
	private int titleRes = 0;
	private int accentColor = 0;
	private String initialName = "";
	private String extension = "";
	private Callback callback;
	private Theme theme = Theme.LIGHT;

	public FolderChooser(Context context, Mode mode, File initialPath)
	{
		this.context = context;
		adapter = new FolderAdapter(context);

		currentDir = initialPath;
		this.mode = mode;

		// A path that is not a directory, whether a file or a path that does not exist, supplies
		// the suggested file name; its parent becomes the starting folder.
		if (!currentDir.isDirectory()) {
			initialName = currentDir.getName();
			currentDir = currentDir.getAbsoluteFile().getParentFile();
		}
	}

	public FolderChooser(Context context, Mode mode, String initialPath)
	{
		this(context, mode, new File(initialPath));
	}

	private void refreshList()
	{
		pathView.setText(currentDir.getAbsolutePath());

		// listFiles returns null when the directory cannot be read. The list then shows only the
		// null "up" entry, so the user can still leave.
		File[] files = currentDir.listFiles();
		if (files == null) {
			//we can't access that directory.
			adapter.setFiles(new File[]{null});
			return;
		}
		// Folders sort before files, and names compare case-insensitively within each group, so
		// "b.txt" comes before "C.txt".
		Arrays.sort(files, new Comparator<File>()
		{
			@Override
			public int compare(File left, File right)
			{
				if (left.isDirectory() && right.isFile()) return -1;
				if (right.isDirectory() && left.isFile()) return 1;
				return left.getName().compareToIgnoreCase(right.getName());
			}
		});
		// At a root ("/" or an empty path), or where there is no parent, no "up" entry is added.
		// Elsewhere a null at index 0 stands for "..", which both the adapter and onItemClick read
		// as the parent.
		if (currentDir.getParentFile() == null || currentDir.getAbsolutePath().matches("(|/)")) {
			adapter.setFiles(files);
		} else {
			File[] ups = new File[files.length + 1];
			ups[0] = null;
			System.arraycopy(files, 0, ups, 1, files.length);
			adapter.setFiles(ups);
		}
		// Moves the selection back to the first row so a newly opened folder starts at the top.
		listView.setSelectionAfterHeaderView();
	}

	public FolderChooser setAccentColor(int accentColor)
	{
		this.accentColor = accentColor;
		return this;
	}

	public FolderChooser setExtension(String extension)
	{
		this.extension = extension;
		return this;
	}

	public FolderChooser setCallback(Callback callback)
	{
		this.callback = callback;
		return this;
	}

	public FolderChooser setTheme(Theme theme)
	{
		// The adapter needs the theme too, to pick white or black icons.
		adapter.setTheme(theme);
		this.theme = theme;
		return this;
	}

	public FolderChooser setCancelListener(DialogInterface.OnCancelListener cancelListener)
	{
		this.cancelListener = cancelListener;
		return this;
	}

	public FolderChooser setTitleRes(int titleRes)
	{
		this.titleRes = titleRes;
		return this;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		File selectedFile = adapter.getItem(position);
		// Only the "up" entry is ignored at a root, where there is no parent to go to.
		if (selectedFile == null && currentDir.getParentFile() == null) {
			//clicks on ".." are ignored at the file system root
			return;
		}
		if (selectedFile == null) {
			//go to parent
			currentDir = currentDir.getParentFile();
			refreshList();
		} else if (selectedFile.isDirectory()){
			//open this folder
			currentDir = selectedFile;
			refreshList();
		} else if (mode == Mode.CHOOSE_EXISTING_FILE) {
			//file selection ended
			if (selectedFile.getAbsolutePath().endsWith(extension)) {
				if (callback != null) this.callback.onFileSelected(selectedFile);
				dialog.dismiss();
			} else {
				Toast.makeText(context, context.getResources().getString(StringIds.lib_folderchooser_extension_required, extension), Toast.LENGTH_LONG).show();
			}
		} else {
			//update the text field
			editText.setText(selectedFile.getName());
		}
	}

	/**
	 * Shows the file chooser dialog.
	 */
	public void show()
	{
		if (theme == Theme.DARK) {
			dialog = new MaterialDialog(context, accentColor, MaterialDialog.Theme.DARK);
		} else {
			dialog = new MaterialDialog(context, accentColor, MaterialDialog.Theme.LIGHT);
		}
		dialog.setContentLayout(LayoutIds.lib_folderchooser_dialog);
		dialog.setTitleResource(titleRes);

		// Buttons do not close the dialog by themselves, so OK can keep it open on a bad name.
		// Every handler that ends the choice dismisses explicitly.
		dialog.setButton1AutoDismiss(false);
		dialog.setButton2AutoDismiss(false);

		// Back and outside touches do not close the dialog. Only the Cancel button reports
		// cancellation, and it passes the shown dialog.
		dialog.setCancelable(false);
		dialog.setOnCancelListener(cancelListener);

		dialog.setButton1Resource(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (cancelListener != null) cancelListener.onCancel(dialog);
				FolderChooser.this.dialog.dismiss();
			}
		});
		if (mode == Mode.CHOOSE_NEW_FILE) {
			dialog.setButton2Resource(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface di, int i)
				{
					// The extension is checked before emptiness. With a non-empty extension, an
					// empty name shows the toast rather than returning silently.
					if (!editText.getText().toString().endsWith(extension)) {
						Toast.makeText(context, context.getResources().getString(StringIds.lib_folderchooser_extension_required, extension), Toast.LENGTH_LONG).show();
						return;
					}
					if (editText.getText().toString().equals("")) {
						return;
					}
					// The typed name is resolved relative to the folder currently shown.
					final File file = new File(currentDir, editText.getText().toString());
					// Overwriting needs confirmation, and the callback runs only after OK. Cancel
					// leaves the chooser open.
					if (file.exists()) {
						MaterialDialog alert;
						if (theme == Theme.DARK) {
							alert = new MaterialDialog(context, accentColor, MaterialDialog.Theme.DARK);
						} else {
							alert = new MaterialDialog(context, accentColor, MaterialDialog.Theme.LIGHT);
						}
						alert.setMessageResource(StringIds.lib_folderchooser_override);
						alert.setButton1Resource(android.R.string.cancel, null);
						alert.setButton2Resource(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface di, int i)
							{
								callback.onFileSelected(file);
								dialog.dismiss();
							}
						});
						alert.show();
					} else {
						try {
							// createNewFile returns false if the file already exists by now. Both
							// that case and an IOException end in the error toast, and the chooser
							// stays open.
							if (file.createNewFile()) {
								callback.onFileSelected(file);
								dialog.dismiss();
								return;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						Toast.makeText(context, StringIds.lib_folderchooser_error_creating_file, Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		// Content views are looked up only after show(). refreshList needs listView and pathView,
		// so it runs last.
		dialog.show();

		listView = (ListView) dialog.findViewInContent(ViewIds.lib_folder_chooser_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		editText = (EditText) dialog.findViewInContent(ViewIds.lib_folder_chooser_edittext);
		editText.setText(initialName);
		pathView = (TextView) dialog.findViewInContent(ViewIds.lib_folder_chooser_path);
		if (mode == Mode.CHOOSE_EXISTING_FILE) {
			// In this mode the name field is hidden, and clicking a file selects it directly.
			editText.setVisibility(View.GONE);
		}
		refreshList();
	}

	/**
	 * The callback of the chooser. This will be called when the user selects a file.
	 */
	public static abstract class Callback
	{
		/** This will be called when the user selects a file. It will run on the UI thread. */
		public abstract void onFileSelected(File f);
	}

	/**
	 * Specifies the dialog mode to show to the user
	 */
	public static enum Mode
	{
		/**
		 * Lets the user click on a file. If the file extension is wrong, an error message will be shown.
		 */
		CHOOSE_EXISTING_FILE,
		/**
		 * Lets the user enter the name of a file. An existing file needs a confirmation to be overwritten,
		 * otherwise the file is created.
		 */
		CHOOSE_NEW_FILE,
	}

	/**
	 * Selects both the dialog style and the colour of the list icons.
	 */
	public static enum Theme
	{
		LIGHT,
		DARK
	}
}
