/*
 * Replaces the editor text with the parsed HTML and puts the cursor back. It does nothing if
 * highlighting was switched off in the meantime.
 */
package de.hp.terminalshortcut;

import android.text.Html;

/** Puts the highlighted HTML into the editor, keeping the cursor, while highlighting is on. */
class HighlightUpdater implements Runnable {

    private final ActivityTextEditor activity;
    private final String html;

    HighlightUpdater(ActivityTextEditor activity, String html) {
        this.activity = activity;
        this.html = html;
    }

    @Override
    public void run() {
        if (!activity.preferences.getBoolean("highlighting", false)) return;
        int cursor = activity.editor.getSelectionStart();
        activity.editor.setText(Html.fromHtml(html));
        // Clamps the old cursor to the new text. A cursor at 50 in a 40-character text lands at
        // 40, and -1 (no selection) lands at 0.
        activity.editor.setSelection(Math.max(0, Math.min(cursor, activity.editor.length())));
        // setText reached the watcher: this text is highlighted already.
        activity.highlightMarker = HighlightThread.NONE;
    }
}
