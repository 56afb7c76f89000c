/*
 * Tests the app's other entry points through Robolectric. The background service runs a stored
 * shortcut and leaves its output as a notification. The text editor indents, saves and asks before
 * discarding. The create-shortcut activity shows a notice and closes. The tests also cover how
 * ShortcutHelper classifies launch intents. Shortcuts are stored through AppTestSupport, and
 * background work is awaited with waitFor.
 */
package de.hp.terminalshortcut;

import static de.hp.terminalshortcut.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ActionMode;
import android.view.Menu;
import android.widget.EditText;

import de.hp.terminalshortcut.model.Shortcut;
import de.hp.terminalshortcutdemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;

import shortcut.ShortcutHelper;

/** The background service, the text editor, the Pro notice and ShortcutHelper. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

    private static BackgroundExecutor startService(Intent intent) {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        return Robolectric.buildService(BackgroundExecutor.class, intent).create().startCommand(0, 1).get();
    }

    private static List<Notification> notifications() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void backgroundRunNotifiesTheOutputAndStops() throws Exception {
        // Protocol 2 runs the command locally. The WHO variable is declared on the stored
        // shortcut, and its value arrives through the intent.
        Shortcut shortcut = store("background", "echo \"$WHO done\"", 2);
        shortcut.setVariables("WHO");
        database().updateShortcut(shortcut);
        HashMap<String, String> variables = new HashMap<>();
        variables.put("WHO", "job");
        BackgroundExecutor service = startService(new Intent(RuntimeEnvironment.getApplication(), BackgroundExecutor.class)
                .putExtra("SHORTCUT_ID", shortcut.getId()).putExtra("VARIABLES", variables));
        // Waits until the service stops itself, which marks the end of the run.
        waitFor(() -> shadowOf(service).isStoppedBySelf());

        Notification executing = shadowOf(service).getLastForegroundNotification();
        assertEquals("background", executing.extras.getString(Notification.EXTRA_TITLE));
        // While running, the service shows the shortcut's name and "Executing…" as its foreground
        // notification.
        assertEquals("Executing…", executing.extras.getString(Notification.EXTRA_TEXT));
        List<Notification> left = notifications();
        assertEquals(1, left.size());
        // Only the result notification stays. Its text is the command's output, with $WHO replaced
        // by "job".
        assertEquals("job done\n", left.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void backgroundIntentWithoutAStoredShortcutStartsNothing() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundExecutor.class);
        BackgroundExecutor noId = startService(intent);
        // One intent carries no id and the other an id that was never stored.
        BackgroundExecutor unknownId = startService(new Intent(intent).putExtra("SHORTCUT_ID", 77));
        // Gives any wrongly started work time to post, before checking that neither service went
        // foreground or notified.
        Thread.sleep(300);
        idle();
        assertNull(shadowOf(noId).getLastForegroundNotification());
        assertNull(shadowOf(unknownId).getLastForegroundNotification());
        assertTrue(notifications().isEmpty());
    }

    private static ActivityTextEditor openEditor(String command) {
        // The editor gets the command text through the "command" extra and returns it the same
        // way.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTextEditor.class).putExtra("command", command);
        return Robolectric.buildActivity(ActivityTextEditor.class, intent).setup().get();
    }

    @Test
    public void editorIndentsAndSavesTheCommand() {
        ActivityTextEditor activity = openEditor("a\nb\nc");
        EditText editor = activity.findViewById(R.id.the_editor);
        assertEquals("a\nb\nc", editor.getText().toString());

        // The selection 2 to 5 covers "b\nc", so both of those lines get two leading spaces, while
        // "a" stays as it is.
        editor.setSelection(2, 5);
        ActionMode.Callback selection = editor.getCustomSelectionActionModeCallback();
        Menu actions = new RoboMenu(activity);
        // The callback ignores its ActionMode, so null is enough to build the menu and click
        // Indent.
        selection.onCreateActionMode(null, actions);
        assertTrue(selection.onActionItemClicked(null, actions.findItem(R.id.indent)));
        assertEquals("a\n  b\n  c", editor.getText().toString());

        // Highlighting stays locked in this edition.
        Menu options = new RoboMenu(activity);
        activity.onCreateOptionsMenu(options);
        assertEquals("Highlighting [PRO]", options.findItem(R.id.highlighting).getTitle().toString());
        assertFalse(options.findItem(R.id.highlighting).isEnabled());

        // The non-breaking space typed here comes back in the result as a plain space.
        editor.setText("echo\u00a0x");
        shadowOf(activity).clickMenuItem(R.id.save);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("echo x", shadowOf(activity).getResultIntent().getStringExtra("command"));
    }

    @Test
    public void editorCancelAndBackAskSaveOrDiscard() {
        ActivityTextEditor cancelled = openEditor("ls");
        // The Cancel menu item finishes with RESULT_CANCELED and asks nothing.
        shadowOf(cancelled).clickMenuItem(R.id.cancel);
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        ActivityTextEditor discarded = openEditor("ls");
        // Back always asks "Save changes?", even with unchanged text. The negative button
        // discards.
        discarded.onBackPressed();
        assertEquals("Save changes?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(discarded.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(discarded).getResultCode());

        ActivityTextEditor saved = openEditor("ls");
        ((EditText) saved.findViewById(R.id.the_editor)).setText("pwd");
        saved.onBackPressed();
        // Positive saves, so the edited "pwd" comes back with RESULT_OK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(saved).getResultCode());
        assertEquals("pwd", shadowOf(saved).getResultIntent().getStringExtra("command"));
    }

    @Test
    public void createShortcutShowsTheProNoticeAndCloses() {
        LauncherShortcut activity = Robolectric.buildActivity(LauncherShortcut.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please buy Pro version to create homescreen shortcuts.", shadowOf(notice).getMessage().toString());
        // The activity stays open until the notice is acknowledged, then finishes with no result
        // intent.
        assertFalse(activity.isFinishing());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void shortcutHelperTellsLaunchesApart() {
        // ShortcutHelper keeps static state, so the test resets it first. The first shortcut
        // intent counts as first, and the same intent again counts as repeated.
        ShortcutHelper.reset();
        ShortcutHelper.setIntent(new Intent("shortcut"));
        assertTrue(ShortcutHelper.isFirstShortcut());
        assertFalse(ShortcutHelper.isRepeatedShortcut());
        ShortcutHelper.setIntent(new Intent("shortcut"));
        assertTrue(ShortcutHelper.isRepeatedShortcut());
        assertFalse(ShortcutHelper.isFirstShortcut());
        ShortcutHelper.reset();
        ShortcutHelper.setIntent(new Intent("shortcut"));
        assertTrue(ShortcutHelper.isFirstShortcut());

        // A launch from history counts as neither first nor repeated.
        ShortcutHelper.setIntent(new Intent("shortcut").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertFalse(ShortcutHelper.isFirstShortcut() || ShortcutHelper.isRepeatedShortcut());
        assertFalse(ShortcutHelper.isCreateShortcut());

        // A custom check makes an ACTION_MAIN intent with the extra count as a repeated shortcut.
        // It is cleared afterwards so the later checks are unaffected.
        ShortcutHelper.setCustomCheck(intent -> intent.hasExtra("custom"));
        ShortcutHelper.setIntent(new Intent(Intent.ACTION_MAIN).putExtra("custom", 1));
        assertTrue(ShortcutHelper.isRepeatedShortcut());
        ShortcutHelper.setCustomCheck(null);

        // ACTION_CREATE_SHORTCUT is reported as a create request, not as a first launch.
        ShortcutHelper.setIntent(new Intent(Intent.ACTION_CREATE_SHORTCUT));
        assertTrue(ShortcutHelper.isCreateShortcut());
        assertFalse(ShortcutHelper.isFirstShortcut());

        ShowShortcuts activity = launch();
        // finishActivity finishes the activity it is given.
        ShortcutHelper.finishActivity(activity);
        assertTrue(activity.isFinishing());
    }
}
