/*
 * Wraps AlertDialog.Builder around an inflated layout with a title, a message, a content container
 * and two buttons, each hidden until a setter fills it. The standard builder overrides forward to
 * these setters, with negative mapped to button1 and positive to button2, while neutral buttons
 * and create() throw. show() builds the dialog through the parent's create() and stores it. The
 * button click handlers and dismiss() use that stored dialog, so show() must run before any of
 * them.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * AlertDialog builder that shows its title, message, content and up to two buttons in its own layout.
 * Neutral buttons are not supported and create() must not be called; use show() instead.
 */
public class MaterialDialog extends AlertDialog.Builder {
    public enum Theme {
        DARK,
        LIGHT,
    }
    /**
     * Used to resolve string and colour resources and to inflate content layouts.
     */
    private Context context;
    private View rootView, contentView;

    /**
     * When a flag is true, a click on that button dismisses the dialog after its listener has run;
     * when false, the dialog stays open.
     */
    private boolean button1AutoDismiss = true;
    private boolean button2AutoDismiss = true;
    /**
     * Passed to setCanceledOnTouchOutside() in show(); nothing here changes it from false, so
     * outside touches do not cancel.
     */
    private boolean cancelable = false;

    private TextView messageView, titleView;
    private Button button1, button2;
    /**
     * Stays null until show() assigns it.
     */
    private Dialog dialog;

    private DialogInterface.OnClickListener button1Listener, button2Listener;

    public MaterialDialog(Context context, int acceptButtonTextColorRes, Theme theme) {
        super(context);
        this.context = context;

        // Only Theme.LIGHT selects the light layout; DARK, and also null, select the dark one.
        rootView = View.inflate(
                context,
                theme == Theme.LIGHT
                    ? LayoutIds.lib_mdialog_layout
                    : LayoutIds.lib_mdialog_layout_dark,
                null);

        // Each part starts GONE so unset parts take no space; the matching setter makes it
        // VISIBLE.
        titleView = rootView.findViewById(DialogIds.lib_mdialog_title);
        titleView.setVisibility(View.GONE);

        messageView = rootView.findViewById(DialogIds.lib_mdialog_message);
        messageView.setVisibility(View.GONE);

        button1 = rootView.findViewById(DialogIds.lib_mdialog_button1);
        button1.setVisibility(View.GONE);

        button2 = rootView.findViewById(DialogIds.lib_mdialog_button2);
        button2.setVisibility(View.GONE);

        // -1 means no colour was given, so button2, the positive one, falls back to light grey.
        if (acceptButtonTextColorRes == -1)
            button2.setTextColor(Color.LTGRAY);
        else
            button2.setTextColor(context.getResources().getColor(acceptButtonTextColorRes));

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the shown dialog and BUTTON_NEGATIVE, as the standard
                // setNegativeButton() maps to button1.
                if (button1Listener != null)
                    button1Listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);

                // The listener runs first, so it still sees the dialog showing.
                if (button1AutoDismiss)
                    dialog.dismiss();
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // button2 is reported as BUTTON_POSITIVE, matching setPositiveButton() mapping to
                // it.
                if (button2Listener != null)
                    button2Listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);

                if (button2AutoDismiss)
                    dialog.dismiss();
            }
        });

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            // Use the inverse background on API level 10 and below.
            setInverseBackgroundForced(true);
        }

        // super is needed because this class's setView() overrides add views into the content
        // container; calling them here would try to put rootView inside itself.
        super.setView(rootView);
    }

    public void dismiss() {
        // Requires show() to have run, since dialog is only assigned there.
        dialog.dismiss();
    }

    /** Find a view by resource id inside the content view set on this dialog. */
    public View findViewInContent(int id) {
        // Searches only the view from the latest setContentView() call; contentView is null until
        // content is set.
        return contentView.findViewById(id);
    }

    public MaterialDialog setButton1AutoDismiss(boolean autoDismiss) {
        button1AutoDismiss = autoDismiss;
        return this;
    }

    public MaterialDialog setButton2AutoDismiss(boolean autoDismiss) {
        button2AutoDismiss = autoDismiss;
        return this;
    }

    public MaterialDialog setMessageResource(int resId) {
        // Resolves the string, then delegates so visibility is handled in the text setter alone.
        setMessageText(context.getResources().getString(resId));
        return this;
    }

    public MaterialDialog setMessageText(CharSequence text) {
        messageView.setText(text);
        messageView.setVisibility(View.VISIBLE);
        return this;
    }

    public MaterialDialog setButton1Resource(int resId, DialogInterface.OnClickListener listener) {
        setButton1Text(context.getResources().getString(resId), listener);
        return this;
    }

    public MaterialDialog setButton1Text(CharSequence text, DialogInterface.OnClickListener listener) {
        button1.setText(text);
        // A null listener is allowed: the button still shows, and a click then only dismisses if
        // auto-dismiss is on.
        button1Listener = listener;
        button1.setVisibility(View.VISIBLE);
        return this;
    }

    public MaterialDialog rejectNeutralButtonResource(int resId, DialogInterface.OnClickListener listener) {
        // Always throws; the layout has only two buttons.
        throw new RuntimeException("setNeutralButton() not supported");
    }

    public MaterialDialog rejectNeutralButtonText(CharSequence text, DialogInterface.OnClickListener listener) {
        throw new RuntimeException("setNeutralButton() not supported");
    }

    public MaterialDialog setButton2Resource(int resId, DialogInterface.OnClickListener listener) {
        setButton2Text(context.getResources().getString(resId), listener);
        return this;
    }

    public MaterialDialog setButton2Text(CharSequence text, DialogInterface.OnClickListener listener) {
        button2.setText(text);
        button2Listener = listener;
        button2.setVisibility(View.VISIBLE);
        return this;
    }

    public MaterialDialog setTitleResource(int resId) {
        setTitleText(context.getResources().getString(resId));
        return this;
    }

    public MaterialDialog setTitleText(CharSequence text) {
        titleView.setText(text);
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    @Override
    public AlertDialog.Builder setMessage(int messageId) {
        setMessageResource(messageId);
        return this;
    }
    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        setMessageText(message);
        return this;
    }
    @Override
    public AlertDialog.Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        setButton1Resource(textId, listener);
        return this;
    }
    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        setButton1Text(text, listener);
        return this;
    }
    @Override
    public AlertDialog.Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
        // rejectNeutralButtonResource() always throws, so the null return is never reached.
        rejectNeutralButtonResource(textId, listener);
        return null;
    }
    @Override
    public AlertDialog.Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        rejectNeutralButtonText(text, listener);
        return null;
    }
    @Override
    public AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        setButton2Resource(textId, listener);
        return this;
    }
    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        setButton2Text(text, listener);
        return this;
    }

    @Override
    public AlertDialog.Builder setTitle(int titleId) {
        setTitleResource(titleId);
        return this;
    }
    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        setTitleText(title);
        return this;
    }

    @Override
    public AlertDialog.Builder setView(int layoutResID) {
        setContentLayout(layoutResID);
        return this;
    }

    @Override
    public AlertDialog.Builder setView(View view) {
        setContentView(view);
        return this;
    }

    @Override
    public AlertDialog create() {
        // The built dialog must be kept in the dialog field for the button handlers, so only
        // show() may create it.
        throw new RuntimeException("MaterialDialog.create() MUST NOT be called!");
    }

    @Override
    public AlertDialog show() {
        // super.create() builds the dialog from rootView, which the constructor set as the view.
        dialog = super.create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
        // super.create() returns an AlertDialog, so this cast holds.
        return (AlertDialog) dialog;
    }

    public MaterialDialog setContentLayout(int resId) {
        View view = View.inflate(context, resId, null);
        return setContentView(view);
    }

    public MaterialDialog setContentView(View view) {
        // Each call appends another view to the container; earlier views stay, but only the latest
        // is kept for findViewInContent().
        contentView = view;

        LinearLayout contentLayout = rootView.findViewById(DialogIds.lib_mdialog_content_view);
        contentLayout.addView(contentView);

        return this;
    }
}
