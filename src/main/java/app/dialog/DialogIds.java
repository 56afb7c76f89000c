/*
 * Holds as constants, copied from the generated R class, the view ids of the dialog layout's
 * title, message, content container, scroll wrapper and two buttons.
 */
package app.dialog;

public final class DialogIds {
    public static final int lib_mdialog_button1 = R.id.lib_mdialog_button1;
    public static final int lib_mdialog_button2 = R.id.lib_mdialog_button2;
    public static final int lib_mdialog_content_view = R.id.lib_mdialog_content_view;
    public static final int lib_mdialog_message = R.id.lib_mdialog_message;
    public static final int lib_mdialog_scroll_wrapper = R.id.lib_mdialog_scroll_wrapper;
    public static final int lib_mdialog_title = R.id.lib_mdialog_title;
}
