/*
 * Dialog button handler that ends the text editor through its cancelAndFinish, whatever button or
 * dialog fired it.
 */
package de.hp.terminalshortcut;

import android.content.DialogInterface;

/** "Discard" in the editor's save-or-discard question. */
class DiscardClickListener implements DialogInterface.OnClickListener {

    private final ActivityTextEditor activity;

    DiscardClickListener(ActivityTextEditor activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.cancelAndFinish();
    }
}
