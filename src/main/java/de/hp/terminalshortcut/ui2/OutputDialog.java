/*
 * Shows a shortcut's output in a dialog while it runs, with buttons for text size, save, cancel
 * and close. The caller supplies the behaviour through four listeners, which must be set before
 * the matching button is pressed or onFinished runs, since they are called directly. appendOutput
 * can be called from a worker thread and keeps the full text for getOutput. Text size changes are
 * written into the passed Shortcut itself and then reported through changeListener.
 */
package de.hp.terminalshortcut.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.hp.terminalshortcut.model.Shortcut;
import de.hp.terminalshortcutdemo.R;

public class OutputDialog {
    private final Activity activity;
    private final Shortcut s;
    private View rootView;
    private Dialog dialog;
    private OutputAdapter adapter;
    /**
     * Holds every line, each followed by "\n", whether or not it is shown.
     */
    private String output = "";
    private DialogInterface.OnCancelListener dismissListener;
    private View.OnClickListener cancelListener;
    private ChangeListener changeListener;
    private View.OnClickListener saveListener;

    public OutputDialog(Activity activity, Shortcut s) {
        this.activity = activity;
        this.s = s;

        rootView = View.inflate(new ContextThemeWrapper(activity, R.style.Theme_MyTheme), R.layout.dialog_output, null);

        dialog = new Dialog(activity);
        dialog.setContentView(rootView);
        // Not cancelable while the command runs; onFinished makes it cancelable when output is
        // shown.
        dialog.setCancelable(false);

        ((TextView) rootView.findViewById(R.id.shortcut_name)).setText(s.getName());

        RecyclerView recyclerView = rootView.findViewById(R.id.outputRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new OutputAdapter(activity);
        recyclerView.setAdapter(adapter);
        adapter.setTextSize(s.getTextSize());

        // Close reports through the same dismissListener that handles a back press or outside
        // touch after onFinished.
        rootView.findViewById(R.id.close).setOnClickListener(v -> {
            dismissListener.onCancel(dialog);
            dialog.dismiss();
        });
        rootView.findViewById(R.id.save).setOnClickListener(v -> saveListener.onClick(v));
        rootView.findViewById(R.id.minus).setOnClickListener(v -> {
            // Steps of 2 stop at the lower bound: 16 goes down to 2, and an odd size such as 3
            // stops at 1. The adapter and changeListener are updated even when the size did not
            // change.
            if (s.getTextSize() > 2) {
                s.setTextSize(s.getTextSize() - 2);
            }
            adapter.setTextSize(s.getTextSize());
            changeListener.onShortcutChanged(s);
        });
        rootView.findViewById(R.id.plus).setOnClickListener(v -> {
            // Growth has no upper bound.
            s.setTextSize(s.getTextSize() + 2);
            adapter.setTextSize(s.getTextSize());
            changeListener.onShortcutChanged(s);
        });
        rootView.findViewById(R.id.cancel).setOnClickListener(v -> cancelListener.onClick(v));
    }

    /**
     * Synchronized because output arrives from a worker thread. The full text is always kept, but
     * lines are shown only when the shortcut shows its output.
     */
    public synchronized void appendOutput(String output) {
        this.output += output + "\n";
        if (s.isShowOutput()) {
            // Rows must be added on the UI thread. The lambda uses the parameter, not the field,
            // so it adds only this chunk.
            activity.runOnUiThread(() -> adapter.addLine(output));
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public String getOutput() {
        return output;
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void onFinished() {
        // A shortcut that hides its output closes the dialog itself and reports the close
        // through dismissListener.
        if (!s.isShowOutput()) {
            activity.runOnUiThread(() -> {
                dialog.dismiss();
                dismissListener.onCancel(dialog);
            });
        } else {
            // Output stays visible: the buttons replace the progress bar, and the dialog can now
            // be cancelled by back press or outside touch, both routed to dismissListener.
            activity.runOnUiThread(() -> {
                rootView.findViewById(R.id.buttons).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);

                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setOnCancelListener(dismissListener);
            });
        }
    }

    public void setDismissListener(DialogInterface.OnCancelListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setSaveListener(View.OnClickListener saveListener) {
        this.saveListener = saveListener;
    }

    public void show() {
        dialog.show();
        // Sized after show so the dialog fills the screen width and wraps its content height.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public interface ChangeListener {
        void onShortcutChanged(Shortcut s);
    }
}
