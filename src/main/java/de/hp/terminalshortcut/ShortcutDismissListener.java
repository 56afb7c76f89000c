/*
 * Dialog button handler that finishes the given activity on any button.
 */
package de.hp.terminalshortcut;

import android.app.Activity;
import android.content.DialogInterface;

/** OK on the Pro notice closes the activity. */
class ShortcutDismissListener implements DialogInterface.OnClickListener {

    private final Activity activity;

    ShortcutDismissListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
