/*
 * Holds the light and dark dialog layout resources that MaterialDialog picks between by theme.
 */
package app.dialog;

public final class LayoutIds {
    public static final int lib_mdialog_layout = R.layout.lib_mdialog_layout;
    public static final int lib_mdialog_layout_dark = R.layout.lib_mdialog_layout_dark;
}
