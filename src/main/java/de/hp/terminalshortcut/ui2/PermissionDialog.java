/*
 * Explains in a dialog that a permission is needed, and asks the system for it when the user taps
 * OK.
 */
package de.hp.terminalshortcut.ui2;

import android.app.Activity;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import de.hp.terminalshortcutdemo.R;

public class PermissionDialog {
    public static void requestPermission(Activity activity,
                                         String permission, int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity,
                R.style.Theme_MyTheme));
        builder.setCancelable(true);
        builder.setMessage(R.string.needs_permission);
        builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> {
                    if (permission != null) {
                        // The result comes back to the activity's onRequestPermissionsResult with
                        // requestCode. A null permission, or closing the dialog without OK,
                        // requests nothing.
                        ActivityCompat.requestPermissions(activity,
                                new String[]{permission}, requestCode);
                    }
                });
        builder.create().show();
    }
}
