/*
 * Adds an Indent item to the editor's selection action mode. A click on that item calls
 * indentSelection on the activity.
 */
package de.hp.terminalshortcut;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import de.hp.terminalshortcutdemo.R;

/** Adds "Indent" to the editor's text selection actions. */
class SelectionCallback implements ActionMode.Callback {

    private final ActivityTextEditor activity;

    SelectionCallback(ActivityTextEditor activity) {
        this.activity = activity;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        menu.add(Menu.NONE, R.id.indent, Menu.NONE, R.string.indent);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the action mode that the menu was left unchanged.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Returning false for other items leaves them, such as copy and cut, to the text view's
        // own handling.
        if (item.getItemId() != R.id.indent) return false;
        activity.indentSelection();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
