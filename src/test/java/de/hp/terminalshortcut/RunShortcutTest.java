/*
 * Drives the shortcut list end to end under Robolectric. Each test stores shortcuts through the
 * shared support helpers, launches ShowShortcuts, clicks a row and then inspects whichever dialog
 * that click opened. runToEnd and lines give the common path: click, wait until the output
 * dialog's button bar appears, then read the text of every output row. Output arrives after the
 * click has returned, so results are read only after waitFor or idle. Local commands really
 * execute in a shell, and the SSH test talks to a server started inside the test itself.
 */
package de.hp.terminalshortcut;

import static de.hp.terminalshortcut.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import de.hp.terminalshortcut.model.Shortcut;
import de.hp.terminalshortcutdemo.R;

import org.apache.sshd.server.SshServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** A click on a row runs the shortcut and shows its output. */
@RunWith(RobolectricTestRunner.class)
public class RunShortcutTest {

    /** Clicks the row and waits for the output dialog's buttons; returns the dialog. */
    private static Dialog runToEnd(ShowShortcuts activity, String name) throws Exception {
        row(activity, name).performClick();
        Dialog dialog = latestDialog();
        // The button bar becoming visible is taken as the sign that the command has finished, and
        // polling is needed because output lines keep arriving after performClick returns.
        waitFor(() -> dialog.findViewById(R.id.buttons).getVisibility() == View.VISIBLE);
        return dialog;
    }

    private static List<String> lines(Dialog dialog) {
        // Each output line is one row of the recycler, so this returns the lines in display order
        // by reading the R.id.output view of every row.
        return texts(dialog.findViewById(R.id.outputRecycler), R.id.output);
    }

    private static String clipboard(Context context) {
        // Reads the first item of the primary clip as text; calling this before anything was
        // copied fails, since there is then no clip to read.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void localCommandStreamsOutputAndTheDialogControlsWork() throws Exception {
        // The last argument of store is the protocol, and 2 is the local-shell kind, as the
        // add-local menu test in ShowShortcutsTest checks. "two" goes to stderr, so the test also
        // shows that stderr lines reach the dialog. The order between the two streams is not
        // fixed, hence containsAll instead of an exact list.
        Shortcut shortcut = store("lines", "echo one; echo two >&2; echo three", 2);
        shortcut.setTextSize(4);
        database().updateShortcut(shortcut);
        ShowShortcuts activity = launch();
        Dialog dialog = runToEnd(activity, "lines");
        // When the run has ended, the progress bar is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.progressBar).getVisibility());
        List<String> lines = lines(dialog);
        assertEquals(3, lines.size());
        assertTrue(lines.containsAll(List.of("one", "two", "three")));

        // A- twice from 4 stops at 2, A+ goes back to 4; each step is stored.
        dialog.findViewById(R.id.minus).performClick();
        assertEquals(2, database().getShortcut(shortcut.getId()).getTextSize());
        dialog.findViewById(R.id.minus).performClick();
        // The second A- at the lower bound leaves the stored size unchanged instead of going below
        // it.
        assertEquals(2, database().getShortcut(shortcut.getId()).getTextSize());
        dialog.findViewById(R.id.plus).performClick();
        idle();
        assertEquals(4, database().getShortcut(shortcut.getId()).getTextSize());

        RecyclerView recycler = dialog.findViewById(R.id.outputRecycler);
        // A plain click on a row copies just that row's line: child 1 is the second line.
        recycler.getChildAt(1).performClick();
        assertEquals(lines.get(1), clipboard(activity));
        // A long click on row 0 marks the start of a range and the later click on row 2 ends it.
        // Rows 0 through 2 are then copied, each followed by a newline, and the toast counts them.
        recycler.getChildAt(0).performLongClick();
        idle();
        recycler.getChildAt(2).performClick();
        assertEquals(lines.get(0) + "\n" + lines.get(1) + "\n" + lines.get(2) + "\n", clipboard(activity));
        assertEquals("3 lines copied", ShadowToast.getTextOfLatestToast());

        // Close dismisses the output dialog.
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rootRunsThroughSu() throws Exception {
        // "id -u" prints the numeric user id. With superuser set the run goes through su, so the
        // only expected line is 0, the root user's id.
        Shortcut shortcut = store("root", "id -u", 2);
        shortcut.setSuperuser(true);
        database().updateShortcut(shortcut);
        Dialog dialog = runToEnd(launch(), "root");
        assertEquals(List.of("0"), lines(dialog));
    }

    @Test
    public void aFailingRunShowsTheResultDialog() throws Exception {
        // The shell ends before it has read the whole command, so writing the rest fails.
        store("fails", "exit\n#" + "x".repeat(300_000), 2);
        ShowShortcuts activity = launch();
        row(activity, "fails").performClick();
        // A failed run opens a plain AlertDialog instead of the output dialog, and its message is
        // the I/O error text. Either message can appear, depending on when the shell closes its
        // input, hence the regex.
        waitFor(() -> latestDialog() instanceof AlertDialog);
        assertTrue(dialogMessage(), dialogMessage().matches("Broken pipe|Stream closed"));
    }

    @Test
    public void cancelStopsTheCommand() throws Exception {
        // $$ is the shell's own process id. It is printed first so that the test can find the
        // process under /proc before cancelling.
        store("long", "echo $$; sleep 30", 2);
        ShowShortcuts activity = launch();
        row(activity, "long").performClick();
        Dialog dialog = latestDialog();
        waitFor(() -> lines(dialog).size() == 1);
        // /proc/<pid> exists only while that process runs, which ties this test to a Linux host.
        File process = new File("/proc/" + lines(dialog).get(0));
        assertTrue(process.exists());
        // Cancel closes the dialog at once. The process may take a moment to end, hence waitFor on
        // its /proc entry.
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> !process.exists());
    }

    @Test
    public void sshCommandRunsOnTheHostAndErrorsShowTheirMessage() throws Exception {
        SshServer server = startSshServer();
        try {
            Shortcut unknown = storeSsh("echo $((6*7))", server, "secret");
            ShowShortcuts activity = launch();
            // A host never saved in its settings is trusted on the first run; the command runs there.
            assertEquals(List.of("42"), lines(runToEnd(activity, "remote")));

            // The changed password is saved and the activity relaunched so the row is loaded
            // again. The failed login then shows an AlertDialog whose message starts with "Auth
            // fail".
            unknown.setPassword("wrong");
            database().updateShortcut(unknown);
            activity = launch();
            row(activity, "remote").performClick();
            waitFor(() -> latestDialog() instanceof AlertDialog);
            assertTrue(dialogMessage(), dialogMessage().startsWith("Auth fail"));
        } finally {
            // stop(true) ends the server at once, also when an assertion has failed.
            server.stop(true);
        }
    }

    @Test
    public void confirmAndVariablesAreAskedBeforeTheRun() throws Exception {
        // The command reads NAME and COUNT from its environment. The variables string names them,
        // space-separated, in the order their input fields appear.
        Shortcut shortcut = store("vars", "echo \"$NAME-$COUNT\"", 2);
        shortcut.setConfirm(true);
        shortcut.setVariables("NAME COUNT");
        database().updateShortcut(shortcut);
        ShowShortcuts activity = launch();

        row(activity, "vars").performClick();
        AlertDialog confirm = (AlertDialog) latestDialog();
        assertEquals("Run vars?", dialogMessage());
        // The negative button cancels: no new dialog opens, so the latest dialog is still the
        // confirmation.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertSame(confirm, latestDialog());

        // The second click is confirmed with the positive button, which leads on to the variable
        // dialog.
        row(activity, "vars").performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog ask = (AlertDialog) latestDialog();
        // The focused field is the first input, and its parent LinearLayout holds one EditText per
        // variable, in the order of the variables string.
        LinearLayout fields = (LinearLayout) ((EditText) ask.getCurrentFocus()).getParent();
        ((EditText) fields.getChildAt(0)).setText("Ann");
        ((EditText) fields.getChildAt(1)).setText("3");
        // OK starts the run with the entered values, so "Ann" and "3" give the single line Ann-3.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Dialog output = latestDialog();
        waitFor(() -> output.findViewById(R.id.buttons).getVisibility() == View.VISIBLE);
        assertEquals(List.of("Ann-3"), lines(output));
    }

    @Test
    public void saveAsksForThePermissionThenWritesTheOutput() throws Exception {
        store("save", "echo saved-line", 2);
        ShowShortcuts activity = launch();
        Dialog output = runToEnd(activity, "save");

        // The first save, with the permission not granted, requests WRITE_EXTERNAL_STORAGE
        // directly.
        output.findViewById(R.id.save).performClick();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, first.requestedPermissions);

        // After a refusal the app explains, and its OK asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // With the rationale flag set, the second save shows the explanation dialog instead of
        // requesting at once.
        output.findViewById(R.id.save).performClick();
        assertEquals(activity.getString(R.string.needs_permission), dialogMessage());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A request object different from the first one shows that OK issued a fresh request.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Once the permission is granted, save opens the folder chooser with output.txt prefilled
        // in its name field.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = new File(Environment.getExternalStorageDirectory(), "output.txt");
        output.findViewById(R.id.save).performClick();
        Dialog chooser = latestDialog();
        assertEquals("output.txt", text(chooser.getWindow().getDecorView(), folderchooser.ViewIds.lib_folder_chooser_edittext));
        // button2 confirms the chooser, and the file receives each output line followed by a
        // newline.
        chooser.findViewById(folderchooser.ViewIds.lib_mdialog_button2).performClick();
        assertEquals("saved-line\n", new String(Files.readAllBytes(file.toPath())));
        assertEquals("Saved to " + file.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        // An existing file is overwritten only after OK.
        Files.write(file.toPath(), "old".getBytes());
        output.findViewById(R.id.save).performClick();
        // The first confirm, with the file already present, leaves it untouched and opens a
        // further dialog. Only that dialog's button2 writes the file.
        latestDialog().findViewById(folderchooser.ViewIds.lib_mdialog_button2).performClick();
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
        latestDialog().findViewById(folderchooser.ViewIds.lib_mdialog_button2).performClick();
        assertEquals("saved-line\n", new String(Files.readAllBytes(file.toPath())));
    }
}
