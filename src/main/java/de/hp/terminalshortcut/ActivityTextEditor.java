/*
 * Lets the user edit a command string that arrives in the launching intent's "command" extra, then
 * hands it back as the activity result on save or leaves it out on cancel. highlightSyntax turns
 * the current text into HTML with font colours for # comments, quoted strings and shell keywords,
 * and only hands that HTML to a HighlightUpdater on the UI thread. onCreate wires the editor to
 * listener, watcher and thread objects that each receive this activity. The back key, the home
 * button and item id 0 all lead to a save-or-discard dialog instead of closing directly.
 */
package de.hp.terminalshortcut;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;

import de.hp.terminalshortcutdemo.R;

/**
 * Simple editor with some text highlighting for some highlighted keywords.
 * Also allows indenting selected lines.
 *
 */
public class ActivityTextEditor extends androidx.appcompat.app.AppCompatActivity {

    EditText editor;
    /**
     * Set to this in onCreate; the save, cancel and highlight methods go through it, so they must
     * not run before onCreate.
     */
    androidx.appcompat.app.AppCompatActivity activity;
    SharedPreferences preferences;

    /**
     * Reset to HighlightThread.NONE whenever highlighting is toggled from the menu.
     */
    long highlightMarker = 0;

    /**
     * Builds the highlighted HTML for the current text and posts it to the UI thread
     * if the text did not change meanwhile.
     */
    final void highlightSyntax() {
        String text = editor.getText().toString();
        // Ampersands and angle brackets are escaped before any font tags are added, so typed text
        // is never read as markup or entities.
        String out = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // Turned into non-breaking-space entities so HTML rendering keeps runs of spaces;
        // saveAndFinish maps U+00A0 back to plain spaces.
        out = out.replace(" ", "&nbsp;");
        int inDoubleQuotes = 0;
        int inSingleQuotes = 0;
        int inComment = 0;
        String put = "";
        String append = "";
        // Rebuilds the text one character at a time: opening tags are added before the quote or #
        // character, and a closing quote's tag goes through put so it lands after the quote. For
        // example, echo "a b" becomes echo&nbsp;<font color="#228700">"a&nbsp;b"</font>. A #
        // starts grey even inside quotes, and it lasts until the next newline.
        for (int i = 0; i < out.length(); ++i) {
            if (out.charAt(i) == '\n') {
                // Line breaks end a # comment but not an open quoted string, so strings may span
                // lines.
                if (inComment == 1) {
                    append += "</font>";
                    inComment = 0;
                }
            } else {
                if (out.charAt(i) == '#') {
                    append += "<font color=\"#999999\">";
                    inComment = 1;
                } else if (out.charAt(i) == '"' && (i == 0 || out.charAt(i - 1) != '\\')) {
                    // double quoted string start or end
                    if (inComment == 0) {
                        if (inDoubleQuotes == 1) {
                            put = "</font>";
                            inDoubleQuotes = 0;
                        } else {
                            append += "<font color=\"#228700\">";
                            inDoubleQuotes = 1;
                        }
                    }
                } else if (out.charAt(i) == '\'' && (i == 0 || out.charAt(i - 1) != '\\')) {
                    // single quoted string start or end
                    if (inComment == 0) {
                        if (inSingleQuotes == 1) {
                            put = "</font>";
                            inSingleQuotes = 0;

                        } else {
                            append += "<font color=\"#228700\">";
                            inSingleQuotes = 1;
                        }
                    }
                }
            }
            append += out.charAt(i);
            if (put != "") {
                append += put;
                put = "";
            }
        }
        out = append;

        out = out.replace("\n", "<br/>\n");
        // Runs after the colour tags are in place, so keywords inside strings or comments also get
        // the orange tag.
        out = out.replaceAll("\\b(case|do|done|elif|else|esac|exit|fi|for|function|if|in|local|read|return|select|shift|then|until|while)\\b", "<font color=\"#FC7200\">$1</font>");
        // Compares against the live text so a result built from older text never overwrites newer
        // typing.
        if (text.equals(editor.getText().toString())) {
            activity.runOnUiThread(new HighlightUpdater(this, out));
        }
    }

    /**
     * Save changes and finish activity
     */
    void saveAndFinish() {
        Intent i = activity.getIntent();
        // replace special whitespace chars
        i.putExtra("command", editor.getText().toString().replace("\u00a0", " "));
        activity.setResult(Activity.RESULT_OK, i);
        finish();
    }

    /**
     * Cancel any changes and finish activity
     */
    void cancelAndFinish() {
        Intent i = activity.getIntent();
        activity.setResult(Activity.RESULT_CANCELED, i);
        finish();
    }

    /**
     * Indents the selection by two spaces: after each line break in it and
     * at its start if the selection begins a line.
     */
    void indentSelection() {
        int start = Math.max(editor.getSelectionStart(), 0);
        int end = Math.max(editor.getSelectionEnd(), 0);
        // add indentation for each line
        String newText = editor.getText().toString().substring(Math.min(start, end), Math.max(start, end)).replace("\n", "\n  ");
        // add indentation at selection start
        if (Math.min(start, end) == 0) {
            newText = "  " + newText;
        } else if (editor.getText().toString().substring(Math.min(start, end) - 1, Math.max(start, end)).startsWith("\n")) {
            newText = "  " + newText;
        }
        // Selection bounds are ordered with min/max because the start can lie after the end when
        // selecting backwards.
        editor.getText().replace(Math.min(start, end), Math.max(start, end), newText, 0, newText.length());
        // Called directly because the replace may not be highlighted otherwise.
        highlightSyntax();
    }

    /**
     * Ask whether to save or discard the changes
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.save_changes);
        builder.setPositiveButton(R.string.save, new SaveClickListener(this));
        builder.setNegativeButton(R.string.discard, new DiscardClickListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_texteditor);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        int width;
        editor = findViewById(R.id.the_editor);
        activity = this;
        editor.setScrollbarFadingEnabled(true);
        editor.setHorizontallyScrolling(true);
        editor.setMovementMethod(new ScrollingMovementMethod());
        editor.setTextIsSelectable(true);
        editor.setCustomSelectionActionModeCallback(new SelectionCallback(this));
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Text saved by onSaveInstanceState takes precedence over the intent extra after a
        // recreation.
        if (savedInstanceState != null) {
            editor.setText(savedInstanceState.getString("TEXT"));
        } else {
            editor.setText(getIntent().getStringExtra("command"));
        }
        // Registered after setText, so loading the initial text does not notify this watcher.
        editor.addTextChangedListener(new HighlightWatcher(this));
        editor.setOnTouchListener(new EditorTouchListener(this));
        WindowManager wm = getWindowManager();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            width = wm.getDefaultDisplay().getWidth();
        } else {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            width = size.x;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float bleedMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        // Screen width minus a 10 dp margin on each side, minus one pixel; for example 1080 px at
        // density 3 gives 1080 - 60 - 1 = 1019.
        editor.setMinWidth((int) (width - bleedMargin * 2) - 1);
        new HighlightThread(this).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.editor, menu);
        // The highlighting item stays visible and shows its saved checked state, but it is
        // disabled and labelled with a suffix.
        menu.findItem(R.id.highlighting).setEnabled(false);
        menu.findItem(R.id.highlighting).setTitle(menu.findItem(R.id.highlighting).getTitle() + " [PRO]");
        menu.findItem(R.id.highlighting).setCheckable(true);
        menu.findItem(R.id.highlighting).setChecked(preferences.getBoolean("highlighting", false));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home || item.getItemId() == 0) {
            onBackPressed();
        } else if (item.getItemId() == R.id.highlighting) {
            // commit writes synchronously, and the stored value is the inverse of the current
            // check mark before it is flipped below.
            preferences.edit().putBoolean("highlighting", !item.isChecked()).commit();
            item.setChecked(!item.isChecked());
            highlightMarker = HighlightThread.NONE;
            if (item.isChecked()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.highlighting_experimental);
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new ExperimentalAckListener(this));
                builder.show();
            } else {
                // Resetting the plain string drops any colour spans left from highlighting.
                editor.setText(editor.getText().toString());
            }
        } else if (item.getItemId() == R.id.save) {
            saveAndFinish();
        } else if (item.getItemId() == R.id.cancel) {
            cancelAndFinish();
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("TEXT", editor.getText().toString());
        super.onSaveInstanceState(savedInstanceState);
    }

}
