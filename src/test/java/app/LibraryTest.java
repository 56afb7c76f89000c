/*
 * Robolectric tests of the dialog, folder-chooser and stream-copy helpers, driven the way the app
 * uses them. Each test clicks real views in the shown dialog and idles the main looper so posted
 * work runs before the asserts. The folder tests build a temp folder of mixed-case folders and
 * files and record every file the chooser hands to its callback in chosen.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.dialog.MaterialDialog;
import de.hp.terminalshortcutdemo.R;
import app.io.StreamCopier;
import org.apache.commons.io.output.StringBuilderWriter;
import folderchooser.FolderChooser;
import folderchooser.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** MaterialDialog, FolderChooser and StreamCopier as the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * JUnit creates a new test instance per test, so each test gets a freshly set-up activity and
     * an empty chosen list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<File> chosen = new ArrayList<>();

    /**
     * Idling the main looper after the click lets any dismissal or callback posted by the click
     * finish before the caller checks.
     */
    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void materialDialogShowsItsPartsAndButtons() {
        // Each array slot records the which value and dialog passed to the No (0) or Yes (1)
        // handler.
        int[] clicks = new int[2];
        DialogInterface[] from = new DialogInterface[2];
        TextView content = new TextView(activity);
        MaterialDialog builder = new MaterialDialog(activity, -1, MaterialDialog.Theme.DARK);
        builder.setTitleText("Title").setMessageText("Message").setContentView(content)
                .setButton1Text("No", (d, w) -> { from[0] = d; clicks[0] = w; })
                .setButton2Text("Yes", (d, w) -> { from[1] = d; clicks[1] = w; })
                .setButton2AutoDismiss(false);
        Dialog dialog = builder.show();
        assertSame(ShadowDialog.getLatestDialog(), dialog);
        assertEquals("Title", ((TextView) dialog.findViewById(ViewIds.lib_mdialog_title)).getText().toString());
        assertEquals("Message", ((TextView) dialog.findViewById(ViewIds.lib_mdialog_message)).getText().toString());
        assertEquals(ViewIds.lib_mdialog_content_view, ((View) content.getParent()).getId());

        // Button 2 reports BUTTON_POSITIVE with the shown dialog, and the dialog stays open.
        click(dialog, ViewIds.lib_mdialog_button2);
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicks[1]);
        assertSame(dialog, from[1]);
        assertTrue(dialog.isShowing());
        click(dialog, ViewIds.lib_mdialog_button1);
        assertEquals(DialogInterface.BUTTON_NEGATIVE, clicks[0]);
        assertSame(dialog, from[0]);
        assertFalse(dialog.isShowing());

        // Once shown, the builder refuses to build again and refuses a neutral button; both throw.
        assertThrows(RuntimeException.class, builder::create);
        assertThrows(RuntimeException.class, () -> builder.setNeutralButton("Maybe", null));

        // A dialog with only a message hides its title and its first button.
        new MaterialDialog(activity, -1, MaterialDialog.Theme.LIGHT).setMessageText("Only").show();
        Dialog plain = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, plain.findViewById(ViewIds.lib_mdialog_title).getVisibility());
        assertEquals(View.GONE, plain.findViewById(ViewIds.lib_mdialog_button1).getVisibility());
    }

    /**
     * Opens a chooser for .txt files that adds every selected file to chosen, and returns the
     * dialog it showed.
     */
    private Dialog choose(FolderChooser.Mode mode, File start) {
        new FolderChooser(activity, mode, start).setAccentColor(R.color.colorAccent).setTitleRes(R.string.save)
                .setExtension(".txt").setCallback(new FolderChooser.Callback() {
            @Override
            public void onFileSelected(File f) {
                chosen.add(f);
            }
        }).show();
        return ShadowDialog.getLatestDialog();
    }

    private static List<String> entries(Dialog dialog) {
        ListView list = dialog.findViewById(ViewIds.lib_folder_chooser_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            File file = (File) list.getAdapter().getItem(i);
            // A null item is the parent entry, listed as "..".
            names.add(file == null ? ".." : file.getName());
        }
        return names;
    }

    private static void clickEntry(Dialog dialog, String name) {
        ListView list = dialog.findViewById(ViewIds.lib_folder_chooser_list);
        // Clicks the entry with the given name. A name not in the list gives index -1.
        list.performItemClick(null, entries(dialog).indexOf(name), 0);
    }

    /**
     * Two folders and two files with mixed case, to test that folders come first and that names
     * sort regardless of case.
     */
    private static File folderWithFiles() throws Exception {
        File dir = Files.createTempDirectory("chooser").toFile();
        new File(dir, "b_dir").mkdir();
        new File(dir, "A_dir").mkdir();
        new File(dir, "c.txt").createNewFile();
        new File(dir, "B.log").createNewFile();
        return dir;
    }

    @Test
    public void newFileModeCreatesTheTypedFileWithItsExtension() throws Exception {
        File dir = folderWithFiles();
        // Starting from a file that does not exist yet opens its folder and puts its name in the
        // name field. Expected order is parent, A_dir, b_dir, B.log, c.txt.
        Dialog dialog = choose(FolderChooser.Mode.CHOOSE_NEW_FILE, new File(dir, "new.txt"));
        assertEquals(List.of("..", "A_dir", "b_dir", "B.log", "c.txt"), entries(dialog));
        EditText name = dialog.findViewById(ViewIds.lib_folder_chooser_edittext);
        assertEquals("new.txt", name.getText().toString());

        // A_dir is empty, so only the parent entry is left. ".." then returns to the temp folder,
        // shown as the path.
        clickEntry(dialog, "A_dir");
        assertEquals(List.of(".."), entries(dialog));
        clickEntry(dialog, "..");
        assertEquals(dir.getAbsolutePath(), ((TextView) dialog.findViewById(ViewIds.lib_folder_chooser_path)).getText().toString());
        // In new-file mode, clicking an existing file only copies its name into the field and
        // selects nothing.
        clickEntry(dialog, "B.log");
        assertEquals("B.log", name.getText().toString());

        // B.log lacks the .txt extension, so the positive button shows a toast and nothing reaches
        // the callback.
        click(dialog, ViewIds.lib_mdialog_button2);
        assertEquals("The file name must end with .txt", ShadowToast.getTextOfLatestToast());
        assertTrue(chosen.isEmpty());
        // A valid name creates the file on disk, passes it to the callback and closes the dialog.
        name.setText("made.txt");
        click(dialog, ViewIds.lib_mdialog_button2);
        assertEquals(List.of(new File(dir, "made.txt")), chosen);
        assertTrue(new File(dir, "made.txt").isFile());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void existingFileModeTakesOnlyAFileWithTheExtension() throws Exception {
        File dir = folderWithFiles();
        Dialog dialog = choose(FolderChooser.Mode.CHOOSE_EXISTING_FILE, dir);
        // Existing-file mode has no name field. A click on a file selects it, or rejects it with
        // the toast.
        assertEquals(View.GONE, dialog.findViewById(ViewIds.lib_folder_chooser_edittext).getVisibility());
        clickEntry(dialog, "B.log");
        assertTrue(chosen.isEmpty());
        assertEquals("The file name must end with .txt", ShadowToast.getTextOfLatestToast());
        clickEntry(dialog, "c.txt");
        assertEquals(List.of(new File(dir, "c.txt")), chosen);

        // From the file-system root, entering the first part of the temp folder's path must show
        // the joined path. With root "/" and a temp folder under "/tmp", top is "tmp" and the path
        // shown is "/tmp".
        Dialog atRoot = choose(FolderChooser.Mode.CHOOSE_EXISTING_FILE, dir.toPath().getRoot().toFile());
        String top = dir.toPath().getName(0).toString();
        clickEntry(atRoot, top);
        assertEquals(dir.toPath().getRoot().resolve(top).toString(), ((TextView) atRoot.findViewById(ViewIds.lib_folder_chooser_path)).getText().toString());
    }

    @Test
    public void streamCopierCopiesAndReadsAll() {
        StringBuilder text = new StringBuilder();
        // 1000 numbered lines make 8890 characters: 10×7 + 90×8 + 900×9.
        for (int i = 0; i < 1000; i++) text.append("line ").append(i).append('\n');
        assertEquals(text.toString(), StreamCopier.readAll(new StringReader(text.toString())));
        StringBuilderWriter buffer = new StringBuilderWriter();
        // copy returns the number of characters it wrote, and the writer ends up with the whole
        // text.
        assertEquals(text.length(), StreamCopier.copy(new StringReader(text.toString()), buffer));
        assertEquals(text.toString(), buffer.toString());
    }
}
