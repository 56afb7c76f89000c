/*
 * Polls every 200 ms. When the highlighting preference is on and uptime has reached
 * highlightMarker, it resets the marker to NONE and calls highlightSyntax on this background
 * thread. HighlightWatcher pushes the marker ahead on every edit, and HighlightUpdater resets it
 * after writing the result.
 */
package de.hp.terminalshortcut;

import android.os.SystemClock;

/**
 * Highlights the editor text once its highlightMarker time has come, while highlighting is on in
 * the preferences. Ends when the activity ends.
 */
class HighlightThread extends Thread {

    /** Time after the last change before the text is highlighted. */
    static final long DELAY = 1000;
    /** highlightMarker value for "nothing to highlight". */
    static final long NONE = 36028797018963966L;

    private final ActivityTextEditor activity;

    HighlightThread(ActivityTextEditor activity) {
        this.activity = activity;
        // Daemon, so a sleeping thread never keeps the process alive on its own.
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!activity.isFinishing() && !activity.isDestroyed()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            if (activity.preferences.getBoolean("highlighting", false)
                    && SystemClock.uptimeMillis() >= activity.highlightMarker) {
                // The marker is reset before highlighting, so an edit made during highlightSyntax
                // sets a later marker that is kept and highlighted on a later pass.
                activity.highlightMarker = NONE;
                activity.highlightSyntax();
            }
        }
    }
}
