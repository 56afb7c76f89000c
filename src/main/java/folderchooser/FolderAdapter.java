/*
 * Feeds a ListView one row per File, each with an icon and a name, and turns a null entry into a
 * ".." row with an up arrow. FolderChooser sets the theme and the file array. getView builds each
 * row, reusing convertView when one is passed.
 */
package folderchooser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import folderchooser.FolderChooser.Theme;

import java.io.File;

/**
 * The adapter that contains all files in a directory
 */
class FolderAdapter extends BaseAdapter
{
	/**
	 * Starts empty so that getCount returns 0 before setFiles is first called.
	 */
	private File[] files = new File[0];
	private Context context;
	private Theme theme;

	public FolderAdapter(Context context)
	{
		this.context = context;
	}

	public int getCount()
	{
		return files.length;
	}

	public File getItem(int position)
	{
		return files[position];
	}

	public long getItemId(int position)
	{
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	public void setTheme(Theme theme)
	{
		this.theme = theme;
	}

	/**
	 * Sets the files that will be displayed in this adapter.
	 * Automatically calls {@link #notifyDataSetChanged()}.
	 */
	public void setFiles(File[] files)
	{
		// The array is kept as given, and any null entry in it is drawn as the up row.
		this.files = files;
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null) {
			convertView = View.inflate(context, LayoutIds.lib_folderchooser_item, null);
		}
		// Both lookups run on each call, including for recycled views.
		ImageView icon = convertView.findViewById(ViewIds.lib_folder_chooser_list_icon);
		TextView title = convertView.findViewById(ViewIds.lib_folder_chooser_list_title);
		String titleText = "";
		if (files[position] == null) {
			// Any theme other than DARK, including a null theme before setTheme runs, gets the
			// black icons.
			icon.setImageResource(theme == Theme.DARK ? DrawableIds.lib_folderchooser_arrow_up_white : DrawableIds.lib_folderchooser_arrow_up_black);
			titleText = "..";
		} else {
			icon.setImageResource(
					theme == Theme.DARK ? (
							files[position].isDirectory() ? DrawableIds.lib_folderchooser_ic_folder_white : DrawableIds.lib_folderchooser_ic_file_white
					) : (
							files[position].isDirectory() ? DrawableIds.lib_folderchooser_ic_folder_black : DrawableIds.lib_folderchooser_ic_file_black
					)
			);
			titleText = files[position].getName();
		}
		title.setText(titleText);
		return convertView;
	}
}
