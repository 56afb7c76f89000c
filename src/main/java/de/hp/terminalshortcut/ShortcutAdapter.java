/*
 * Binds Shortcut items, kept by the SortedAdapter base (which is given Shortcut.class), to
 * list_item rows. Each row shows the name, an icon looked up by id through the shared IconLoader,
 * and a one-line form of the command. Clicks and long clicks go to the abstract hooks that a
 * subclass implements.
 */
package de.hp.terminalshortcut;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.sorted.SortedAdapter;

import de.hp.terminalshortcut.model.Shortcut;
import de.hp.terminalshortcutdemo.R;

public abstract class ShortcutAdapter extends SortedAdapter<Shortcut> {

    private final IconLoader iconLoader;

    /**
     * Caches the row's child views once, so binding does not search the layout again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {


        ViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.root);
            nameView = itemView.findViewById(R.id.commandname);
            commandView = itemView.findViewById(R.id.command);
            iconView = itemView.findViewById(R.id.icon);
            dragHandleView = itemView.findViewById(R.id.drag_handle);
        }

        LinearLayout rootLayout;
        TextView nameView, commandView;
        ImageView iconView;
        ImageView dragHandleView;
    }


    protected abstract void onItemClicked(Shortcut shortcut);

    protected abstract void onItemLongClicked(Shortcut shortcut);

    public ShortcutAdapter(IconLoader iconLoader) {
        super(Shortcut.class);
        this.iconLoader = iconLoader;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ViewHolder vh = (ViewHolder) holder;
        final Shortcut shortcut = get(position);

        vh.nameView.setText(shortcut.getName());
        // The icon is decoded from assets on every bind; an unknown id shows the fallback document
        // icon.
        vh.iconView.setImageDrawable(iconLoader.getDrawableById(shortcut.getIconId()));
        bindDragHandle(vh, vh.dragHandleView);

        // Protocol 1 marks an SSH shortcut. Newlines become " ↩ ", so "cd /\nls" shows as "cd / ↩
        // ls" on one line.
        if (shortcut.getProtocol() == 1) {
            vh.commandView.setText("SSH: " + shortcut.getCommand().replace("\n", " \u21A9 "));
        } else {
            vh.commandView.setText(shortcut.getCommand().replace("\n", " \u21A9 "));
        }

        // Listeners are replaced on every bind, so a recycled row always reports the shortcut now
        // at its position.
        vh.rootLayout.setOnClickListener(v -> onItemClicked(shortcut));

        vh.rootLayout.setOnLongClickListener(v -> {
            onItemLongClicked(shortcut);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;

        });
    }
}
