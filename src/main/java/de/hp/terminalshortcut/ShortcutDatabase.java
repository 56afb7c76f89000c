/*
 * Persists shortcuts in one SQLite table and converts between table rows, Shortcut objects and a
 * ';'-separated export text. Name, command line and password pass through CommandCipher on write
 * and read, and the whole export text passes through it as one string. Writes and full reads are
 * serialized on a static lock shared by all instances, and each operation opens its own
 * connection. Several column names differ from their content: phone_number holds the command line,
 * and add1 to add5 hold the confirm flag, protocol, variables, text size and address.
 */
package de.hp.terminalshortcut;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.hp.terminalshortcut.model.Shortcut;

import java.util.ArrayList;
import java.util.List;

public class ShortcutDatabase extends SQLiteOpenHelper {

    /**
     * Version 2 added the user column; raising this number needs a matching step in onUpgrade.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String DATABASE_NAME = "contactsManager";

    /**
     * Static, so that separate ShortcutDatabase instances still take turns on the same database
     * file.
     */
    private static final Object dbLock = new Object();


    public ShortcutDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_SHORTCUTS_TABLE = "CREATE TABLE shortcuts("
                + "id INTEGER PRIMARY KEY,"              //0
                + "name TEXT,"                           //1
                + "phone_number TEXT,"                   //2
                + "icon INTEGER,"                        //3
                + "weight INTEGER,"                      //4
                + "superuser INTEGER,"                   //5
                + "output INTEGER,"                      //6
                + "pass TEXT,"                           //7
                + "add1 TEXT,"                           //8
                + "add2 TEXT,"                           //9
                + "add3 TEXT,"                           //10
                + "add4 TEXT,"                           //11
                + "add5 TEXT,"                           //12
                + "user TEXT"                            //13
                + ")";

        db.execSQL(CREATE_SHORTCUTS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version 1 database gets user appended as its last column, which keeps it at index 13
        // as cursorToShortcut expects.
        if (oldVersion < 2){
                db.execSQL("ALTER TABLE shortcuts ADD user TEXT");
        }
    }

    /**
     * Reads by position, so the query's column order must match the CREATE statement. The integer
     * columns are read as strings and parsed, and add1 becomes true only for exactly "y".
     */
    private Shortcut cursorToShortcut(Cursor c) {
        return new Shortcut(Integer.parseInt(c.getString(0)),
                CommandCipher.decrypt(c.getString(1)),
                CommandCipher.decrypt(c.getString(2)),
                Integer.parseInt(c.getString(3)),
                Integer.parseInt(c.getString(4)),
                Integer.parseInt(c.getString(5)),
                Integer.parseInt(c.getString(6)),
                CommandCipher.decrypt(c.getString(7)),
                c.getString(8).equals("y"),
                c.getString(9),
                c.getString(10),
                c.getString(11),
                c.getString(12),
                c.getString(13));
    }

    public void insertShortcut(Shortcut shortcut) {
        synchronized (dbLock) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("name", CommandCipher.encrypt(shortcut.getName()));
            values.put("phone_number", CommandCipher.encrypt(shortcut.getCommandLine()));
            values.put("icon", shortcut.getIconId());
            values.put("weight", shortcut.getSortOrder());
            values.put("superuser", shortcut.isSuperuser() ? 1 : 0);
            values.put("output", shortcut.isShowOutput() ? 1 : 0);
            values.put("pass", CommandCipher.encrypt(shortcut.getPassword()));
            values.put("add1", shortcut.isConfirm() ? "y" : "n");
            // Only protocol 1 is stored, as "SSH"; every other protocol is stored as an empty
            // string.
            values.put("add2", shortcut.getProtocol() == 1 ? "SSH" : "");
            values.put("add3", shortcut.getVariables());
            values.put("add4", shortcut.getTextSize());
            values.put("add5", shortcut.getAddress());
            values.put("user", shortcut.getUser());
            // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed, and that
            // value becomes the shortcut's id.
            long pos = db.insert("shortcuts", null, values);
            db.close(); // Closing database connection
            shortcut.setId((int) pos);
        }
    }

    public void deleteAll(){
        // Each delete takes the lock and a connection on its own, so clearing the table is not one
        // transaction.
        for (Shortcut shortcut : getAllShortcuts()){
            deleteShortcut(shortcut);
        }
    }

    public void deleteShortcut(Shortcut shortcut) {
        synchronized (dbLock) {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("shortcuts", "id = ?",
                    new String[]{String.valueOf(shortcut.getId())});
            db.close();
        }
    }

    public List<Shortcut> getAllShortcuts() {
        synchronized (dbLock) {
            List<Shortcut> shortcutList = new ArrayList<Shortcut>();
            // SELECT * returns the columns in table order, which cursorToShortcut relies on.
            String selectQuery = "SELECT  * FROM shortcuts";

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    Shortcut shortcut = cursorToShortcut(cursor);
                    shortcutList.add(shortcut);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            return shortcutList;
        }
    }

    public String exportAll() {
        String result = "";
        List<Shortcut> shortcutList = getAllShortcuts();
        for (Shortcut shortcut : shortcutList) {
            // One line per shortcut, with the 14 fields in table order, which is the layout
            // importAll reads back. Text fields go through escapeField so a ';' or newline inside
            // them cannot split a field or a line, and a null text becomes an empty field.
            result += shortcut.getId() + ";" +
                    escapeField(shortcut.getName()) + ";" +
                    escapeField(shortcut.getCommandLine()) + ";" +
                    shortcut.getIconId() + ";" +
                    shortcut.getSortOrder() + ";" +
                    (shortcut.isSuperuser() ? 1 : 0) + ";" +
                    (shortcut.isShowOutput() ? 1 : 0) + ";" +
                    escapeField(shortcut.getPassword()) + ";" +
                    (shortcut.isConfirm() ? "y" : "n") + ";" +
                    (shortcut.getProtocol() == 1 ? "SSH" : "") + ";" +
                    escapeField(shortcut.getVariables()) + ";" +
                    shortcut.getTextSize() + ";" +
                    escapeField(shortcut.getAddress()) + ";" +
                    escapeField(shortcut.getUser()) + '\n';
        }
        // The cipher is applied to the whole joined text, so importAll must decrypt before it
        // splits lines.
        return CommandCipher.encrypt(result);
    }

    public Shortcut getShortcut(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query("shortcuts",
                new String[]{"id",  "name", "phone_number", "icon", "weight", "superuser", "output", "pass", "add1", "add2", "add3", "add4", "add5", "user"},
                "id=?", new String[]{String.valueOf(id)}, null, null, null, null);
        // An unknown id yields null rather than a Shortcut.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();

        Shortcut shortcut = cursorToShortcut(cursor);
        cursor.close();
        db.close();
        return shortcut;
    }

    /**
     * Reverses exportAll: it decrypts the text, then turns each non-empty line into a new Shortcut
     * without touching the table.
     */
    public List<Shortcut> importAll(String text) {
        List<Shortcut> result = new ArrayList<>();
        text = CommandCipher.decrypt(text);
        for (String line : text.split("\n")) {
            if (!line.equals("")){
                // String.split drops trailing empty strings, so "4;Name;ls;;;" yields three cells
                // and the remaining fields keep their defaults.
                String [] cells = line.split(";");
                // Defaults are id "0", name and command "Error", and everything else empty. Empty
                // cells also keep these defaults, and parseIntOrZero turns "" into 0.
                String [] data = {"0", "Error", "Error", "", "", "", "", "", "", "", "", "", "", ""};
                for (int i = 0; i < cells.length; i++){
                    if (!cells[i].equals("")){
                        data[i] = cells[i];
                    }
                }
                Shortcut shortcut = new Shortcut(parseIntOrZero(data[0]),
                        unescapeField(data[1]), unescapeField(data[2]), parseIntOrZero(data[3]), parseIntOrZero(data[4]),
                        parseIntOrZero(data[5]), parseIntOrZero(data[6]), unescapeField(data[7]), data[8].equals("y"), data[9], unescapeField(data[10]),
                        data[11], unescapeField(data[12]), unescapeField(data[13]));
                result.add(shortcut);
            }
        }
        return result;
    }

    /**
     * Returns 0 for any text that is not a valid int, including empty text and numbers beyond int
     * range.
     */
    private Integer parseIntOrZero(String data) {
        try {
            return Integer.parseInt(data);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Writes the same column mapping as insertShortcut onto the row whose id matches; an id not in
     * the table changes no row.
     */
    public synchronized void updateShortcut(Shortcut shortcut) {
        synchronized (dbLock) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("name", CommandCipher.encrypt(shortcut.getName()));
            values.put("phone_number", CommandCipher.encrypt(shortcut.getCommandLine()));
            values.put("icon", shortcut.getIconId());
            values.put("weight", shortcut.getSortOrder());
            values.put("superuser", shortcut.isSuperuser() ? 1 : 0);
            values.put("output", shortcut.isShowOutput() ? 1 : 0);
            values.put("pass", CommandCipher.encrypt(shortcut.getPassword()));
            values.put("add1", shortcut.isConfirm() ? "y" : "n");
            values.put("add2", shortcut.getProtocol() == 1 ? "SSH" : "");
            values.put("add3", shortcut.getVariables());
            // Here the text size is stored as its string form.
            values.put("add4", shortcut.getTextSize() + "");
            values.put("add5", shortcut.getAddress());
            values.put("user", shortcut.getUser());

            db.update("shortcuts", values, "id = ?",
                    new String[]{String.valueOf(shortcut.getId())});
        }
    }

    private String escapeField(String field) {
        if (field == null) return "";
        // Example: "a;b\nc" becomes "a@@SEMICOLON@@b@@NEWLINE@@c".
        return field.replace(";", "@@SEMICOLON@@").replace("\n", "@@NEWLINE@@");
    }

    private String unescapeField(String field) {
        // Unlike escapeField, this does not accept null; importAll passes only array elements that
        // start as non-null defaults.
        return field.replace("@@SEMICOLON@@", ";").replace("@@NEWLINE@@", "\n");
    }
}
