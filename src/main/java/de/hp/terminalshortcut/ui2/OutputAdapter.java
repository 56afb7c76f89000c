/*
 * Shows command output as a list of text lines and copies lines to the clipboard. A tap copies one
 * line; a long press marks a start row, and the next tap copies every line from there to the
 * tapped row. Lines are only appended. selectedIndex, which is -1 when nothing is marked, is
 * shared by all rows, so each change to it rebinds the whole list.
 */
package de.hp.terminalshortcut.ui2;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import de.hp.terminalshortcutdemo.R;

import java.util.ArrayList;
import java.util.List;

public class OutputAdapter extends RecyclerView.Adapter<OutputAdapter.OutputViewHolder> {
    private final List<String> lines = new ArrayList<>();
    private final Activity activity;
    /**
     * Size in scaled pixels; it stays 0 until setTextSize is called, which OutputDialog does right
     * after creating the adapter.
     */
    private int textSize;
    private int selectedIndex = -1;
    private LayoutInflater inflater;

    OutputAdapter(Activity context) {
        inflater = LayoutInflater.from(context);
        activity = context;
    }

    private void copyToClipboard(String text, int lines) {
        ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Terminal Shortcut", text);
        clipboard.setPrimaryClip(clip);
        // The line count both picks the plural form and fills its placeholder.
        String copied = activity.getResources().getQuantityString(
                R.plurals.copied, lines, lines);
        Toast.makeText(activity, copied, Toast.LENGTH_LONG).show();
    }

    public void addLine(String text) {
        lines.add(text);
        // Only the new last row is announced; OutputDialog calls this on the UI thread.
        notifyItemInserted(lines.size() - 1);
    }


    @Override
    public void onBindViewHolder(final OutputViewHolder holder, final int position) {
        final String currentItem = lines.get(position);
        holder.textView.setText(currentItem);
        holder.textView.setTextSize(textSize);
        // position is captured at bind time, which stays correct because rows are only ever
        // appended, never removed or reordered.
        holder.itemView.setOnLongClickListener(view -> {
            Toast.makeText(activity, R.string.select_end_of_copy, Toast.LENGTH_LONG).show();
            selectedIndex = position;
            notifyDataSetChanged();
            return true;
        });
        holder.itemView.setOnClickListener(view -> {
            if (selectedIndex != -1) {
                // Order does not matter: a long press on row 5 followed by a tap on row 2 copies
                // rows 2 to 5, four lines, each ending in "\n".
                int min = Math.min(position, selectedIndex);
                int max = Math.max(position, selectedIndex);
                String text = "";
                for (int i = min; i <= max; i++) {
                    text += lines.get(i) + "\n";
                }
                copyToClipboard(text, max - min + 1);
                selectedIndex = -1;
                notifyDataSetChanged();
            } else {
                copyToClipboard(currentItem, 1);
            }
        });
        // Set on every bind because recycled views keep their old background; 0x44ffffff is
        // translucent white and 0 is transparent.
        holder.itemView.setBackgroundColor(selectedIndex == position ? 0x44ffffff : 0);
    }

    @Override
    public OutputViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.output_list_item, parent, false);
        return new OutputViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return lines.size();
    }

    /**
     * Every row is rebound with the new text size.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        notifyDataSetChanged();
    }

    public class OutputViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        OutputViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.output);
        }
    }
}
