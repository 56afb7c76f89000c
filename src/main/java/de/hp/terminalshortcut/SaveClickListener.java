/*
 * Dialog button handler that saves and ends the text editor through its saveAndFinish, whatever
 * button fired it.
 */
package de.hp.terminalshortcut;

import android.content.DialogInterface;

/** "Save" in the editor's save-or-discard question. */
class SaveClickListener implements DialogInterface.OnClickListener {

    private final ActivityTextEditor activity;

    SaveClickListener(ActivityTextEditor activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.saveAndFinish();
    }
}
