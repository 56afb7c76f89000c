/*
 * Every finished edit moves highlightMarker to one DELAY past the current uptime. Typing at 5000
 * ms sets 6000, and a further key at 5600 sets 6600, so highlighting waits for a one-second pause.
 */
package de.hp.terminalshortcut;

import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;

/** Marks the editor text as changed, so the highlight thread highlights it a while later. */
class HighlightWatcher implements TextWatcher {

    private final ActivityTextEditor activity;

    HighlightWatcher(ActivityTextEditor activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.highlightMarker = SystemClock.uptimeMillis() + HighlightThread.DELAY;
    }
}
