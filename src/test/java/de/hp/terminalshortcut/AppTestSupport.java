/*
 * Static helpers shared by the app tests. They store shortcuts through a new ShortcutDatabase on
 * the application context, launch ShowShortcuts as the launcher does, and read texts from list
 * rows and the latest dialog. waitFor drives the main looper in step with real time until a
 * condition holds. startSshServer provides a local SSH endpoint that storeSsh shortcuts point at.
 */
package de.hp.terminalshortcut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.hp.terminalshortcut.model.Shortcut;
import de.hp.terminalshortcutdemo.R;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: store shortcuts, launch the app, find rows and dialogs, wait. */
final class AppTestSupport {

    static ShortcutDatabase database() {
        return new ShortcutDatabase(RuntimeEnvironment.getApplication());
    }

    /**
     * Inserts the shortcut and returns that same object, which the caller can change and pass to
     * updateShortcut.
     */
    static Shortcut store(String name, String command, int protocol) {
        Shortcut shortcut = new Shortcut(name, command, (byte) protocol);
        database().insertShortcut(shortcut);
        return shortcut;
    }

    static ShowShortcuts launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs the full create, start and resume cycle. The idle then runs the work the
        // activity posted meanwhile.
        ShowShortcuts activity = Robolectric.buildActivity(ShowShortcuts.class, intent).setup().get();
        idle();
        return activity;
    }

    static RecyclerView list(ShowShortcuts activity) {
        return activity.findViewById(R.id.shortcut_list);
    }

    /** The row that shows the given name. */
    static View row(ShowShortcuts activity, String name) {
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row, R.id.commandname).equals(name)) return row;
        }
        // Only rows currently laid out are searched, so a name scrolled out of view also ends
        // here.
        throw new AssertionError("no row " + name);
    }

    /** The text of the given view in each row that the list shows. */
    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Covers only the child views the RecyclerView has laid out, not every item in its
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) texts.add(text(list.getChildAt(i), id));
        return texts;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock going with the real one, until the condition holds (20 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The limit is 20 s of real time. Each round idles the looper and checks the condition,
        // then sleeps 20 ms and moves the looper clock 20 ms ahead so delayed posts come due.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the latest androidx or platform alert dialog. */
    static String dialogMessage() {
        TextView message = latestDialog().findViewById(android.R.id.message);
        // Null when the latest dialog has no message view.
        return message == null ? null : message.getText().toString();
    }

    /** An SSH server on 127.0.0.1 that runs commands with the machine's sh, for user/secret. */
    static SshServer startSshServer() throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, which callers read back with getPort. The
        // caller must stop the server.
        server.setPort(0);
        // The host key is generated into a new temp folder for each server.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(
                Files.createTempDirectory("sshd").resolve("hostkey.ser")));
        // Password login succeeds only for user "user" with password "secret".
        server.setPasswordAuthenticator((user, password, session) ->
                "user".equals(user) && "secret".equals(password));
        server.setCommandFactory(new ProcessShellCommandFactory());
        server.start();
        return server;
    }

    static Shortcut storeSsh(String command, SshServer server, String password) {
        // Protocol 1 makes this an SSH shortcut, whose address holds the server's port. A password
        // other than "secret" lets a test check refused logins.
        Shortcut shortcut = new Shortcut("remote", command, (byte) 1);
        shortcut.setAddress("127.0.0.1:" + server.getPort());
        shortcut.setUser("user");
        shortcut.setPassword(password);
        database().insertShortcut(shortcut);
        return shortcut;
    }
}
