/*
 * Checks ShortcutDatabase and the Shortcut model without any UI. It covers a round trip of every
 * field through insert, update and lookup, export to a single string and import back, the
 * splitting of the combined SSH command string, and the ordering rule. assertSameFields compares
 * everything except the id, so tests check ids separately where they matter.
 */
package de.hp.terminalshortcut;

import static de.hp.terminalshortcut.AppTestSupport.*;
import static org.junit.Assert.*;

import de.hp.terminalshortcut.model.Shortcut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Export, import and deleting, and the rules of the stored data: every field, the SSH string, the order. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutDataTest {

    /**
     * Leaves out the id so it also fits rows that may get a new id, such as the local one on
     * import.
     */
    private static void assertSameFields(Shortcut expected, Shortcut actual) {
        assertEquals(expected.getName(), actual.getName());
        assertEquals(expected.getCommand(), actual.getCommand());
        assertEquals(expected.getIconId(), actual.getIconId());
        assertEquals(expected.getSortOrder(), actual.getSortOrder());
        assertEquals(expected.isSuperuser(), actual.isSuperuser());
        assertEquals(expected.isShowOutput(), actual.isShowOutput());
        assertEquals(expected.getPassword(), actual.getPassword());
        assertEquals(expected.isConfirm(), actual.isConfirm());
        assertEquals(expected.getProtocol(), actual.getProtocol());
        assertEquals(expected.getVariables(), actual.getVariables());
        assertEquals(expected.getTextSize(), actual.getTextSize());
        assertEquals(expected.getAddress(), actual.getAddress());
        assertEquals(expected.getUser(), actual.getUser());
    }

    @Test
    public void databaseKeepsEveryFieldOnInsertAndUpdate() {
        ShortcutDatabase database = database();
        // A non-ASCII name, a quote and newline in the command, and an address with a port check
        // that text is stored exactly as given.
        Shortcut shortcut = new Shortcut(0, "Ünïcode ✓", "echo \"a\"\n", 3, 7, 1, 0, "", true, "SSH",
                "A B", "20", "example.org:2222", "bob");
        database.insertShortcut(shortcut);
        assertSameFields(shortcut, database.getShortcut(shortcut.getId()));

        // Every field changes, some to empty strings and some to text with semicolons and
        // newlines, which shows that update writes every column.
        shortcut.setName("");
        shortcut.setCommand("ls;\npwd");
        shortcut.setIconId(4);
        shortcut.setSortOrder(1);
        shortcut.setSuperuser(false);
        shortcut.setShowOutput(true);
        shortcut.setPassword("p;w\n");
        shortcut.setConfirm(false);
        shortcut.setVariables("");
        shortcut.setTextSize(8);
        shortcut.setAddress("host");
        shortcut.setUser("alice");
        database.updateShortcut(shortcut);
        assertSameFields(shortcut, database.getAllShortcuts().get(0));
        // An id with no row gives null rather than an exception.
        assertNull(database.getShortcut(shortcut.getId() + 1));
    }

    @Test
    public void exportImportsBackAndDeleteRemoves() {
        ShortcutDatabase database = database();
        // Semicolons and newlines in the name, command and password test that the export keeps
        // separators that occur inside values.
        Shortcut local = store("semi;colon\nname", "echo a;\necho b", 2);
        local.setPassword("p;w\nx");
        local.setVariables("A B");
        local.setTextSize(20);
        database.updateShortcut(local);
        Shortcut remote = store("remote", "uptime", 1);
        remote.setAddress("host:2222");
        remote.setUser("bob");
        database.updateShortcut(remote);

        String export = database.exportAll();
        // The export must be one line and contain none of the plain texts, so values are encoded
        // rather than written as given.
        assertFalse(export, export.contains("echo") || export.contains("remote") || export.contains("\n"));
        // Imported shortcuts come back in stored order, and the remote one keeps its id.
        List<Shortcut> imported = database.importAll(export);
        assertEquals(2, imported.size());
        assertSameFields(local, imported.get(0));
        assertSameFields(remote, imported.get(1));
        assertEquals(remote.getId(), imported.get(1).getId());

        // Deleting one shortcut leaves the other, and deleteAll empties the table.
        database.deleteShortcut(local);
        assertEquals("remote", database.getAllShortcuts().get(0).getName());
        assertEquals(1, database.getAllShortcuts().size());
        database.deleteAll();
        assertTrue(database.getAllShortcuts().isEmpty());
    }

    @Test
    public void sshCommandStringIsSplitIntoItsParts() {
        // With protocol string "SSH", a command of the form @SSH:host&user&password=command is
        // split into its parts. The split values replace the address and user passed to the
        // constructor.
        Shortcut withPort = new Shortcut(1, "n", "@SSH:h:2222&bob&pw=ls\nwho", 0, 0, 0, 1, "x", false, "SSH",
                "", "", "a", "u");
        assertEquals("h:2222", withPort.getAddress());
        assertEquals("bob", withPort.getUser());
        assertEquals("pw", withPort.getPassword());
        assertEquals("ls\nwho", withPort.getCommand());
        // Only the first = ends the password part, so an assignment inside the command stays
        // intact.
        Shortcut assignment = new Shortcut(1, "n", "@SSH:h&b&p=X=1\necho $X", 0, 0, 0, 1, "x", false, "SSH",
                "", "", "a", "u");
        assertEquals("p", assignment.getPassword());
        assertEquals("X=1\necho $X", assignment.getCommand());
        // A host without a port gets :22.
        assertEquals("h:22", new Shortcut(1, "n", "@SSH:h&b&p=ls", 0, 0, 0, 1, "x", false, "SSH",
                "", "", "a", "u").getAddress());

        // With an empty protocol string the command is kept as written, the address argument is
        // used, and the protocol becomes 2, the local kind.
        Shortcut local = new Shortcut(1, "n", "@SSH:h&b&p=ls", 0, 0, 0, 1, "x", false, "", "", "", "a", "u");
        assertEquals("@SSH:h&b&p=ls", local.getCommand());
        assertEquals("a", local.getAddress());
        assertEquals(2, local.getProtocol());
    }

    @Test
    public void shortcutsOrderBySortOrderThenId() {
        // A lower sort order comes first whatever the id, so 9 with order 1 precedes 2 with order
        // 5. An equal sort order falls back to the smaller id, and a clone compares as equal.
        Shortcut first = new Shortcut(9, "", "", 0, 1, 0, 1, "", false, "", "", "", "", "");
        Shortcut second = new Shortcut(2, "", "", 0, 5, 0, 1, "", false, "", "", "", "", "");
        Shortcut third = new Shortcut(3, "", "", 0, 5, 0, 1, "", false, "", "", "", "", "");
        assertTrue(first.compareTo(second) < 0);
        assertTrue(second.compareTo(third) < 0);
        assertTrue(third.compareTo(first) > 0);
        assertEquals(0, third.compareTo(third.clone()));
    }
}
