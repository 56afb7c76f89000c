/*
 * Stops the touched view's parent from intercepting the gesture, then returns false so the view
 * still handles the touch itself.
 */
package de.hp.terminalshortcut;

import android.view.MotionEvent;
import android.view.View;

/** Keeps touches in the editor, so it scrolls its own text. */
class EditorTouchListener implements View.OnTouchListener {

    EditorTouchListener(ActivityTextEditor activity) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    }
}
