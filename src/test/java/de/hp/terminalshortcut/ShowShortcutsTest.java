/*
 * Exercises the list screen of ShowShortcuts: rows and their order, the options menu that adds
 * shortcuts, the long-click settings dialog with its syntax colours, icon picker and host test,
 * and drag reordering. settingsOf, testHost and touch wrap the clicks and touch events, and each
 * settles the main looper or waits for a new dialog before the test reads anything. Changes are
 * checked both on screen and in the database, often by relaunching the activity to show they
 * persist.
 */
package de.hp.terminalshortcut;

import static de.hp.terminalshortcut.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import de.hp.terminalshortcut.model.Shortcut;
import de.hp.terminalshortcutdemo.R;

import org.apache.sshd.server.SshServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The list, adding, the settings dialog and reordering. */
@RunWith(RobolectricTestRunner.class)
public class ShowShortcutsTest {

    /**
     * Returns the names in on-screen order, read from the commandname view of each row.
     */
    private static List<String> names(ShowShortcuts activity) {
        return texts(list(activity), R.id.commandname);
    }

    private static AlertDialog settingsOf(ShowShortcuts activity, String name) {
        // A long click opens the row's settings, and idle lets that dialog show before it is
        // fetched.
        row(activity, name).performLongClick();
        idle();
        return (AlertDialog) latestDialog();
    }

    /**
     * Returns the colour of the last ForegroundColorSpan that really contains the character at
     * index, or 0 if none does. getSpans may also return spans that only touch the range, so the
     * start/end check keeps just those covering the character.
     */
    private static int colorAt(EditText edit, int index) {
        int color = 0;
        for (ForegroundColorSpan span : edit.getText().getSpans(index, index + 1, ForegroundColorSpan.class)) {
            if (edit.getText().getSpanStart(span) <= index && edit.getText().getSpanEnd(span) > index) color = span.getForegroundColor();
        }
        return color;
    }

    @Test
    public void listShowsShortcutsBySortOrderThenId() {
        // b is stored before a, so with equal sort order 5 it has the smaller id and lists first;
        // ssh, with sort order 1, leads.
        Shortcut b = store("b", "ls", 2);
        b.setSortOrder(5);
        database().updateShortcut(b);
        Shortcut a = store("a", "pwd", 2);
        a.setSortOrder(5);
        database().updateShortcut(a);
        Shortcut ssh = store("ssh", "uptime\nwho", 1);
        ssh.setSortOrder(1);
        database().updateShortcut(ssh);

        ShowShortcuts activity = launch();
        assertEquals(List.of("ssh", "b", "a"), names(activity));
        // SSH rows get an "SSH: " prefix, and each newline in the command shows as ↩ between
        // spaces.
        assertEquals("SSH: uptime \u21A9 who", text(row(activity, "ssh"), R.id.command));
        assertEquals("ls", text(row(activity, "b"), R.id.command));
        assertNotNull(((ImageView) row(activity, "a").findViewById(R.id.icon)).getDrawable());
        // Drag handles stay hidden until reorder mode is switched on.
        assertEquals(View.GONE, row(activity, "a").findViewById(R.id.drag_handle).getVisibility());
    }

    @Test
    public void optionsMenuAddsAShortcutAndOpensItsSettings() {
        ShowShortcuts activity = launch();
        // An add item stores the new shortcut at once and opens its settings. An SSH one shows a
        // default host on the host button and hides the superuser checkbox.
        shadowOf(activity).clickMenuItem(R.id.add_ssh);
        idle();
        Dialog settings = latestDialog();
        assertTrue(settings.isShowing());
        assertEquals("Host: 127.0.0.1:25", ((android.widget.Button) settings.findViewById(R.id.settings_host)).getText().toString());
        assertEquals(View.GONE, settings.findViewById(R.id.settings_use_su).getVisibility());
        assertEquals("SSH: ", text(row(activity, "New shortcut"), R.id.command));
        assertEquals(1, database().getAllShortcuts().get(0).getProtocol());

        // A local shortcut hides the host button and is stored after the first one.
        shadowOf(activity).clickMenuItem(R.id.add_local);
        idle();
        assertEquals(View.GONE, latestDialog().findViewById(R.id.settings_host).getVisibility());
        assertEquals(2, database().getAllShortcuts().size());
        assertEquals(2, database().getAllShortcuts().get(1).getProtocol());
    }

    @Test
    public void settingsShowHighlightAndSaveEveryField() throws Exception {
        // The positions checked are 0 in "if" (keyword), 20 at the opening quote (string), 32
        // inside "note" after # (comment) and 4 inside "true" (plain white).
        store("edit", "if true; then echo \"hi\"; fi # note", 2);
        ShowShortcuts activity = launch();
        AlertDialog settings = settingsOf(activity, "edit");
        EditText command = settings.findViewById(R.id.command);
        assertEquals(Color.parseColor("#FC7200"), colorAt(command, 0));
        assertEquals(Color.parseColor("#228700"), colorAt(command, 20));
        assertEquals(Color.parseColor("#999999"), colorAt(command, 32));
        assertEquals(Color.WHITE, colorAt(command, 4));
        assertTrue(((CheckBox) settings.findViewById(R.id.settings_output)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.settings_use_su)).isChecked());

        // The help button shows the explanation of variables.
        settings.findViewById(R.id.variables_help).performClick();
        assertEquals(activity.getString(R.string.about_variables_text), dialogMessage());

        // The icon picker lists the icons by name, five to a row; the first is "Document" (id 1).
        settings.findViewById(R.id.settings_icon_edit).performClick();
        Dialog picker = latestDialog();
        ScrollView scroll = picker.findViewById(R.id.scroll_view);
        // The picker fills its rows after it opens, so the test waits until the scroll view holds
        // the layout.
        waitFor(() -> scroll.getChildAt(0) instanceof LinearLayout);
        ViewGroup rows = (ViewGroup) scroll.getChildAt(0);
        assertEquals(2, rows.getChildCount());
        assertEquals(5, ((ViewGroup) rows.getChildAt(1)).getChildCount());
        ((ViewGroup) rows.getChildAt(0)).getChildAt(0).performClick();
        // Picking an icon closes the picker, and its id 1 is what gets saved later.
        assertFalse(picker.isShowing());

        ((EditText) settings.findViewById(R.id.settings_name_edit)).setText("edited");
        command.setText("echo new");
        ((EditText) settings.findViewById(R.id.variables)).setText("X Y");
        ((CheckBox) settings.findViewById(R.id.settings_confirm)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.settings_use_su)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.settings_output)).setChecked(false);
        // The positive button writes every edited field and refreshes the row's command text.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Shortcut saved = database().getAllShortcuts().get(0);
        assertEquals("edited", saved.getName());
        assertEquals("echo new", saved.getCommand());
        assertEquals("X Y", saved.getVariables());
        assertEquals(1, saved.getIconId());
        assertTrue(saved.isConfirm());
        assertTrue(saved.isSuperuser());
        assertFalse(saved.isShowOutput());
        assertEquals("echo new", text(row(activity, "edited"), R.id.command));
    }

    @Test
    public void discardKeepsTheStoredShortcut() {
        store("keep", "ls", 2);
        ShowShortcuts activity = launch();
        AlertDialog settings = settingsOf(activity, "keep");
        ((EditText) settings.findViewById(R.id.settings_name_edit)).setText("changed");
        // The negative button discards the changes, so the database, the list and a reopened
        // settings dialog all show the old name.
        settings.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("keep", database().getAllShortcuts().get(0).getName());
        assertEquals(List.of("keep"), names(activity));
        assertEquals("keep", ((EditText) settingsOf(activity, "keep").findViewById(R.id.settings_name_edit)).getText().toString());
    }

    /** Sets the host in the host dialog of the open SSH settings and returns the test's answer. */
    private static String testHost(AlertDialog settings, String host, String password) throws Exception {
        settings.findViewById(R.id.settings_host).performClick();
        AlertDialog hostDialog = (AlertDialog) latestDialog();
        ((EditText) hostDialog.findViewById(R.id.settings_host_edit)).setText(host);
        ((EditText) hostDialog.findViewById(R.id.settings_user_edit)).setText("user");
        ((EditText) hostDialog.findViewById(R.id.settings_password_edit)).setText(password);
        hostDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The connection test reports in a new AlertDialog. Waiting for one that is not the host
        // dialog keeps the test from reading the host dialog's own message.
        waitFor(() -> latestDialog() instanceof AlertDialog && latestDialog() != hostDialog);
        // The host button shows the entered host even when the test then fails.
        assertEquals("Host: " + host, ((android.widget.Button) settings.findViewById(R.id.settings_host)).getText().toString());
        return dialogMessage();
    }

    @Test
    public void hostDialogTestsTheConnection() throws Exception {
        SshServer server = startSshServer();
        try {
            store("remote", "ls", 1);
            ShowShortcuts activity = launch();
            AlertDialog settings = settingsOf(activity, "remote");
            String host = "127.0.0.1:" + server.getPort();
            // A port that is not a number yields a message ending with the note that adding the
            // host probably failed.
            assertTrue(testHost(settings, "127.0.0.1:x", "secret").endsWith("\nAdding the host probably failed."));
            assertEquals("Host connection succeeded.\n", testHost(settings, host, "secret"));
            assertTrue(testHost(settings, host, "wrong").startsWith("Auth fail"));
            server.stop(true);
            // With the server stopped, the connection fails and the message ends with the same
            // note.
            assertTrue(testHost(settings, host, "secret").endsWith("\nAdding the host probably failed."));

            // Saving keeps the last entered host, user and password, even though the last test
            // failed.
            settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Shortcut saved = database().getAllShortcuts().get(0);
            assertEquals(host, saved.getAddress());
            assertEquals("user", saved.getUser());
            assertEquals("secret", saved.getPassword());
        } finally {
            server.stop(true);
        }
    }

    /**
     * Sends one synthetic touch event at (x, y) to the list and recycles it. idle then runs queued
     * main-looper work before the next event.
     */
    private static void touch(View target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    @Test
    public void dragHandlesReorderAndTheOrderPersists() {
        // Four shortcuts with equal sort order and rising ids, so they list in insertion order.
        for (String name : new String[]{"one", "two", "three", "four"}) store(name, "ls", 2);
        ShowShortcuts activity = launch();
        shadowOf(activity).clickMenuItem(R.id.reorder);
        idle();
        RecyclerView list = list(activity);
        View first = list.getChildAt(0);
        View handle = first.findViewById(R.id.drag_handle);
        assertEquals(View.VISIBLE, handle.getVisibility());

        // Drag "one" by its handle down below "three".
        float x = handle.getLeft() + ((View) handle.getParent()).getLeft() + handle.getWidth() / 2f;
        // x adds the parent's left because getLeft is relative to the handle's parent row layout.
        // y is the vertical middle of the first row.
        float y = first.getTop() + first.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves of a quarter row each add up to 2.5 rows, taking the middle of "one" past the
        // middles of "two" and "three".
        float step = first.getHeight() / 4f;
        for (int i = 1; i <= 10; i++) touch(list, MotionEvent.ACTION_MOVE, x, y + i * step);
        touch(list, MotionEvent.ACTION_UP, x, y + 10 * step);

        // A new launch reads from the database, so the order seen is the stored one.
        assertEquals(List.of("two", "three", "one", "four"), names(launch()));
        List<Shortcut> stored = database().getAllShortcuts();
        // getAllShortcuts here comes back in id order one, two, three, four, so sort orders 2, 0,
        // 1, 3 are their new positions.
        assertEquals(List.of(2, 0, 1, 3), List.of(stored.get(0).getSortOrder(), stored.get(1).getSortOrder(),
                stored.get(2).getSortOrder(), stored.get(3).getSortOrder()));
    }
}
