/*
 * Shows a non-cancelable dialog saying homescreen shortcuts need the paid edition, and its OK
 * button is handled by a ShortcutDismissListener built with this activity.
 */
package de.hp.terminalshortcut;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import de.hp.terminalshortcutdemo.R;

/**
 * Homescreen shortcuts are available in the Pro version only; shows a notice instead.
 *
 */
public class LauncherShortcut extends androidx.appcompat.app.AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is wrapped in the app theme so the dialog is styled even if this activity's
        // own theme differs.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_MyTheme));
        builder.setCancelable(false);
        builder.setMessage("Please buy Pro version to create homescreen shortcuts.");
        builder.setPositiveButton(android.R.string.ok, new ShortcutDismissListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
