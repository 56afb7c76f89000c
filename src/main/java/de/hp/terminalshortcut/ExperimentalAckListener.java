/*
 * Sets the editor's highlightMarker to 0. The uptime clock is always past 0, so the highlight
 * thread's next check highlights at once if the preference is on.
 */
package de.hp.terminalshortcut;

import android.content.DialogInterface;

/** OK after the "experimental" notice: the highlight thread highlights now. */
class ExperimentalAckListener implements DialogInterface.OnClickListener {

    private final ActivityTextEditor activity;

    ExperimentalAckListener(ActivityTextEditor activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.highlightMarker = 0;
    }
}
