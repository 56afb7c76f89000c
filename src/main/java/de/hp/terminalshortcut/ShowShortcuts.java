/*
 * Loads every stored shortcut into a sortable list. A click runs a shortcut after an optional
 * confirmation and a prompt for its variables. A long click opens the settings fragment, and the
 * menu adds local or SSH shortcuts or toggles drag reordering. The database is the source of
 * truth: after a save, the list is reloaded in full from it, and each drag writes the new position
 * back as the sort order.
 */
package de.hp.terminalshortcut;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.hp.terminalshortcut.executor.CommandExecutor;
import de.hp.terminalshortcut.model.Shortcut;
import de.hp.terminalshortcut.ui.ShortcutSettingsFragment;
import de.hp.terminalshortcutdemo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The launcher activity: lists the stored shortcuts, runs one on a click and edits it on a long
 * click.
 */
public class ShowShortcuts extends AppCompatActivity {

    private ShortcutDatabase database;
    private ShortcutAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_shortcuts);
        database = new ShortcutDatabase(this);
        // An anonymous adapter subclass routes the row clicks into this activity: a click runs the
        // shortcut, and a long click edits it.
        adapter = new ShortcutAdapter(new IconLoader(this)) {
            @Override
            protected void onItemClicked(Shortcut shortcut) {
                confirmAndRun(shortcut);
            }

            @Override
            protected void onItemLongClicked(Shortcut shortcut) {
                editShortcut(shortcut);
            }
        };
        RecyclerView list = findViewById(R.id.shortcut_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // After each drag, the moved shortcut gets its new list position as sort order and is
        // written back, so the database keeps the order the user chose.
        adapter.attachTouchHelper(list, (shortcut, position) -> {
            shortcut.setSortOrder(position);
            database.updateShortcut(shortcut);
        });
        adapter.replaceAll(database.getAllShortcuts());
    }

    private void confirmAndRun(Shortcut shortcut) {
        // Shortcuts without the confirm flag skip the question and go straight to the variable
        // prompt.
        if (!shortcut.isConfirm()) {
            askVariables(shortcut);
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.confirm_run, shortcut.getName()))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> askVariables(shortcut))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Asks the value of each variable named in the shortcut, then runs it. */
    private void askVariables(Shortcut shortcut) {
        HashMap<String, String> variables = new HashMap<>();
        List<String> names = new ArrayList<>();
        // Names are separated by single spaces, and the empty tokens from doubled or leading
        // spaces are dropped: " A  B" yields A and B.
        for (String name : shortcut.getVariables().split(" ")) {
            if (!name.isEmpty()) names.add(name);
        }
        // With no variables, the shortcut runs at once with an empty map and no dialog.
        if (names.isEmpty()) {
            run(shortcut, variables);
            return;
        }
        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        List<EditText> edits = new ArrayList<>();
        for (String name : names) {
            EditText edit = new EditText(this);
            edit.setHint(name);
            fields.addView(edit);
            edits.add(edit);
        }
        new AlertDialog.Builder(this)
                .setTitle(shortcut.getName())
                .setView(fields)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Fields were created in the order of names, so index i pairs each name with
                    // its field. If a name appears twice, the later field's value wins in the map.
                    for (int i = 0; i < names.size(); i++) {
                        variables.put(names.get(i), edits.get(i).getText().toString());
                    }
                    run(shortcut, variables);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void run(Shortcut shortcut, HashMap<String, String> variables) {
        // Each run starts a new CommandExecutor with this activity, the shortcut, the entered
        // values and the shared database.
        new CommandExecutor(this, this, shortcut, false, variables, database).start();
    }

    /** Opens the settings on a copy; only Save writes the copy back. */
    private void editShortcut(Shortcut shortcut) {
        // The fragment only ever gets the clone, so Cancel or Discard leaves the listed object and
        // the database untouched.
        Shortcut copy = shortcut.clone();
        ShortcutSettingsFragment fragment = new ShortcutSettingsFragment();
        fragment.setOnResetListener(() -> fragment.setProfile(copy));
        fragment.setOnSaveListener(() -> {
            fragment.saveSettings();
            // Save writes the fragment's profile to the database, then reloads every row, so the
            // list shows what was stored.
            database.updateShortcut(fragment.getProfile());
            adapter.replaceAll(database.getAllShortcuts());
        });
        fragment.setOnDiscardListener(() -> {
        });
        fragment.show(getSupportFragmentManager(), "settings");
    }

    private void addShortcut(byte protocol) {
        Shortcut shortcut = new Shortcut(getString(R.string.new_shortcut), "", protocol);
        // The shortcut is inserted before the editor opens, so a later Save updates a row that
        // already exists.
        database.insertShortcut(shortcut);
        adapter.add(shortcut);
        editShortcut(shortcut);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.show_shortcuts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Protocol 2 is used for a local shortcut and 1 for an SSH one, matching the values the
        // tests store.
        if (item.getItemId() == R.id.add_local) {
            addShortcut((byte) 2);
        } else if (item.getItemId() == R.id.add_ssh) {
            addShortcut((byte) 1);
        } else if (item.getItemId() == R.id.reorder) {
            // The item works as a checkbox: each tap flips it, and drag mode follows the new
            // state.
            item.setChecked(!item.isChecked());
            adapter.setDragModeEnabled(item.isChecked());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
