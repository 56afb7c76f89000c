/*
 * Edits a Shortcut in place: setProfile copies the profile into the views, saveSettings copies the
 * views back, and the host dialog writes address, user and password straight into the profile. The
 * owner supplies reset, save and discard callbacks. onCreateDialog builds the view holder and icon
 * loader and then runs the reset callback; setProfile needs both, so it only works from that point
 * on. A text watcher colours the command editor like a shell script. The icon picker and the
 * connection test do their slow work on background threads and post results back with
 * runOnUiThread.
 */
package de.hp.terminalshortcut.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.io.StreamCopier;
import de.hp.terminalshortcut.IconLoader;
import de.hp.terminalshortcut.executor.SshManager;
import de.hp.terminalshortcut.model.Shortcut;
import de.hp.terminalshortcutdemo.R;

import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShortcutSettingsFragment extends DialogFragment {

	/**
	 * The edited object itself; getProfile returns this same instance, which is changed only by
	 * saveSettings and the host dialog.
	 */
	private Shortcut profile;
	@Nullable
	private Callback onDiscardListener;
	@Nullable
	private Callback onSaveListener;
	@Nullable
	private Callback onResetListener;
	private IconLoader iconRepository;
	/**
	 * Icon chosen in the picker but not yet stored; saveSettings is the only place where it
	 * reaches the profile.
	 */
	private int iconId;
	private ViewHolder holder;

	private TextWatcher highlightWatcher = new TextWatcher() {

		final List<String> keywords = Arrays.asList("case", "do", "done", "elif", "else", "esac", "exit",
				"fi", "for", "function", "if", "in", "local", "read", "return", "select", "shift", "then",
				"until", "while");
		final int grayColor = Color.parseColor("#999999");
		final int orangeColor = Color.parseColor("#FC7200");
		final int greenColor = Color.parseColor("#228700");

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		// highlights strings, comments and shell keywords
		@Override
		public synchronized void afterTextChanged(Editable editable) {
			// Every pass first paints the whole text white, then walks it once: start marks an
			// open quote, commentStart an open # comment, and wordBuilder the current run of
			// letters.
			editable.setSpan(new ForegroundColorSpan(Color.WHITE), 0, editable.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			int start = -1;
			int commentStart = -1;
			char stringIndicator = ' ';

			// The added newline closes a comment or word that reaches the end of the text, and its
			// index equals editable.length(), so spans ending there stay in range. Example: in
			// echo "a" # hi, the quotes at 5 and 7 give green 5 to 8, and the # at 9 with the
			// added newline at 13 gives gray 9 to 13.
			String toSearch = editable.toString() + "\n";
			StringBuilder wordBuilder = new StringBuilder();

			for (int i = 0; i < toSearch.length(); i++) {

				if ((toSearch.charAt(i) == '"' || toSearch.charAt(i) == '\'') && commentStart == -1) { //Search for strings

					// Only the stringIndicator character closes an open string, so a quote of the
					// other kind inside it is ignored; a string never closed gets no colour.
					if (start == -1) {
						stringIndicator = toSearch.charAt(i);
						start = i;
					} else if (toSearch.charAt(i) == stringIndicator) {
						int end = i + 1;
						editable.setSpan(new ForegroundColorSpan(greenColor), start, end,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						start = -1;

					}
				} else if (toSearch.charAt(i) == '#' && commentStart == -1 && start == -1) { //Search for comments

					// A # opens a comment only outside strings, and the comment lasts until the
					// next newline.
					commentStart = i;

				} else if (toSearch.charAt(i) == '\n' && commentStart != -1) { //Search for comments

					editable.setSpan(new ForegroundColorSpan(grayColor), commentStart, i,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					commentStart = -1;

				}
				if (Character.isLetter(toSearch.charAt(i))) { //Search for keywords

					wordBuilder.append(toSearch.charAt(i));

				} else {

					// Any non-letter ends a word, so for "if [" the space at index 2 checks "if"
					// and colours 0 to 2; words inside comments are skipped, but words inside
					// strings are still checked.
					if (keywords.contains(wordBuilder.toString()) && commentStart == -1) {
						editable.setSpan(new ForegroundColorSpan(orangeColor), i - wordBuilder.length(), i,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}

					wordBuilder = new StringBuilder();

				}
			}
		}
	};

	private static void fadeIn(View v) {
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(800);
		v.startAnimation(fadeIn);
	}

	/**
	 * Shows a non-cancelable spinner, then connects on a new thread because the network calls
	 * block. strictHostKeyChecking is turned on, so the key of an unknown host is stored during
	 * this test.
	 */
	private void testConnection() {
		ProgressDialog dialog = ProgressDialog.show(new ContextThemeWrapper(getContext(),
				R.style.Theme_MyTheme), null, getString(R.string.wait), true);
		new Thread() {
			String output;

			@Override
			public void run() {
				SshManager sshManager = new SshManager(getContext(), profile);
				sshManager.strictHostKeyChecking = true;
				// output becomes the connect error or, on success, the text read from the
				// command's output stream.
				output = sshManager.connect();
				if (output == null) {
					try {
						sshManager.runCommand("echo 'Host connection succeeded.'");
						output = StreamCopier.readAll(new InputStreamReader(sshManager.getInputStream()));
					} catch (Exception e) {
						output = e.getMessage();
					}
					sshManager.disconnect();
				}
				// A result containing neither word, such as an unrecognised error text, gets the
				// extra note appended.
				if (!output.contains("succeeded") && !output.contains("fail"))
					output += "\nAdding the host probably failed.";
				// Dialogs must be shown on the UI thread, and the spinner is dismissed only once
				// the result dialog is up.
				getActivity().runOnUiThread(() -> {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							new ContextThemeWrapper(getContext(), R.style.Theme_MyTheme));
					builder.setCancelable(true);
					builder.setMessage(output);
					builder.setPositiveButton(getResources().getString(android.R.string.ok), null);
					builder.show();
					dialog.dismiss();
				});
			}
		}.start();
	}

	/**
	 * Save writes the three fields into the profile at once, relabels the host button and runs the
	 * connection test; Cancel leaves the profile untouched.
	 */
	private void showHostDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		View dialogView = View.inflate(getContext(), R.layout.host_settings, null);
		builder.setView(dialogView);
		builder.setCancelable(true);
		EditText editHost, editUser, editPass;
		editHost = dialogView.findViewById(R.id.settings_host_edit);
		editHost.setText(profile.getAddress());
		editHost.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editUser = dialogView.findViewById(R.id.settings_user_edit);
		editUser.setText(profile.getUser());
		editUser.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editPass = dialogView.findViewById(R.id.settings_password_edit);
		editPass.setText(profile.getPassword());

		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.save, (dialogInterface, which) -> {
			profile.setAddress(editHost.getText().toString());
			profile.setUser(editUser.getText().toString());
			profile.setPassword(editPass.getText().toString());
			holder.hostButton.setText(getString(R.string.set_host, editHost.getText().toString()));
			testConnection();
		});
		builder.show();
	}

	private void showIconPicker() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		// Each entry is read as id at index 0, sort name at index 1 and drawable source at index
		// 2; the sort reorders the loader's own list.
		List<String[]> icons = iconRepository.icons;
		Collections.sort(icons, new NameComparator());
		View dialogView = View.inflate(getContext(), R.layout.dialog_icons, null);
		dialog.setView(dialogView);
		AlertDialog dialogInstance = dialog.create();
		dialogInstance.show();
		// The rows are built on a background thread and attached to the dialog's scroll view only
		// on the UI thread, replacing whatever the view held.
		new Thread(() -> {
			int iconCount = 5;
			// k advances only in the inner loop, filling rows of five until the list is used up;
			// an empty list gives no rows.
			for (int k = 0; k < icons.size(); ) {
				LinearLayout row = new LinearLayout(getContext());
				row.setWeightSum(iconCount);
				row.setOrientation(LinearLayout.HORIZONTAL);
				for (int i = 0; k < icons.size() && i < iconCount; k++, i++) {
					ImageView icon = new ImageView(getContext());
					LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT, 1f);
					icon.setAdjustViewBounds(true);
					layout.setMargins(10, 10, 10, 10);

					icon.setLayoutParams(layout);
					icon.setImageDrawable(IconLoader.loadDrawable(getContext(), icons.get(k)[2]));
					// Copied into a local so each click handler keeps its own id; a click sets the
					// field, shows the icon and closes the picker.
					int iconId = Integer.parseInt(icons.get(k)[0]);
					icon.setOnClickListener(v -> {
						fadeIn(v);
						this.iconId = iconId;
						holder.iconView.setImageDrawable(iconRepository.getDrawableById(iconId));
						dialogInstance.dismiss();
					});
					row.addView(icon);
				}
				// Pads a short last row with transparent views of equal weight so its icons keep
				// the width of those in full rows; 12 icons give rows of 5, 5 and 2, plus 3
				// placeholders.
				for (int i = row.getChildCount(); i < iconCount; i++) {
					ImageView dummyIcon = new ImageView(getContext());
					LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT, 1f);
					dummyIcon.setAdjustViewBounds(true);
					layout.setMargins(10, 10, 10, 10);

					dummyIcon.setLayoutParams(layout);
					dummyIcon.setImageResource(android.R.color.transparent);
					row.addView(dummyIcon);
				}
				ll.addView(row);
			}
			getActivity().runOnUiThread(() -> {
				ScrollView sv = dialogView.findViewById(R.id.scroll_view);
				sv.removeAllViews();
				sv.addView(ll);
			});
		}).start();
	}

	/**
	 * Address, user and password are not touched here because the host dialog stores them
	 * directly.
	 */
	public void saveSettings() {
		profile.setName(holder.nameEdit.getText().toString());
		profile.setConfirm(holder.confirmCheck.isChecked());
		profile.setSuperuser(holder.useSuCheck.isChecked());
		profile.setShowOutput(holder.outputCheck.isChecked());
		profile.setIconId(iconId);
		profile.setVariables(holder.variablesEdit.getText().toString());
		profile.setCommand(holder.commandEdit.getText().toString());
	}

	public Shortcut getProfile() {
		return profile;
	}

	/**
	 * Cancelling the dialog runs the save callback, the same as the Save button.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		onSaveListener.run();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		iconRepository = new IconLoader(getActivity());
		View view = View.inflate(getContext(), R.layout.settingsdialog, null);
		holder = new ViewHolder(view);

		holder.commandEdit.addTextChangedListener(highlightWatcher);
		holder.commandEdit.setScrollbarFadingEnabled(true);
		holder.commandEdit.setHorizontallyScrolling(true);
		holder.variablesHelpView.setOnClickListener(v -> {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
			alertDialog.setCancelable(true);
			alertDialog.setMessage(R.string.about_variables_text);
			alertDialog.setTitle(R.string.about_variables);
			alertDialog.setPositiveButton(android.R.string.ok, null);
			alertDialog.show();
		});
		// Runs once holder and iconRepository exist, so the owner's reset callback can call
		// setProfile here.
		onResetListener.run();
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.save, (dialogInterface, which) -> onSaveListener.run());
		builder.setNegativeButton(R.string.discard, (dialogInterface, which) -> onDiscardListener.run());

		builder.setView(view);
		return builder.create();
	}

	public void setOnDiscardListener(Callback discardListener) {
		this.onDiscardListener = discardListener;
	}

	public void setOnSaveListener(Callback saveListener) {
		this.onSaveListener = saveListener;
	}

	@Override
	public void setupDialog(Dialog dialog, int style) {
		// Adjust-resize shrinks the window when the keyboard opens so the editors stay reachable,
		// and the keyboard's visibility is left as it was.
		Window window = dialog.getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
	}

	public void setOnResetListener(Callback onResetListener) {
		this.onResetListener = onResetListener;
	}

	/**
	 * Needs holder and iconRepository from onCreateDialog; the icon click listener is attached
	 * here, so the picker can only be opened after a profile is set.
	 */
	public void setProfile(Shortcut profile) {
		this.profile = profile;

		holder.nameEdit.setText(this.profile.getName());
		holder.confirmCheck.setChecked(this.profile.isConfirm());
		holder.useSuCheck.setChecked(this.profile.isSuperuser());
		holder.outputCheck.setChecked(this.profile.isShowOutput());
		iconId = this.profile.getIconId();
		holder.iconView.setImageDrawable(iconRepository.getDrawableById(this.profile.getIconId()));
		holder.iconView.setOnClickListener(view -> {
			this.showIconPicker();
		});
		holder.commandEdit.setText(this.profile.getCommand());
		holder.variablesEdit.setText(this.profile.getVariables());
		// protocol 1: command runs on a remote host
		if (this.profile.getProtocol() == 1) {
			holder.useSuCheck.setVisibility(View.GONE);
			holder.hostButton.setText(getString(R.string.set_host, this.profile.getAddress()));
			holder.hostButton.setOnClickListener((view) -> this.showHostDialog());
		} else {
			holder.hostButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Listener invoked for dialog events.
	 */
	@FunctionalInterface
	public interface Callback {
		void run();
	}

	private class NameComparator implements Comparator<String[]> {
		@Override
		public int compare(String[] first, String[] second) {
			// Orders icons by their name element, ignoring case.
			return first[1].compareToIgnoreCase(second[1]);
		}
	}

	class ViewHolder {

		EditText nameEdit;
		CheckBox outputCheck;
		CheckBox confirmCheck;
		CheckBox useSuCheck;
		Button hostButton;
		ImageView iconView;
		EditText commandEdit;
		EditText variablesEdit;
		ImageView variablesHelpView;

		ViewHolder(View view) {
			nameEdit = view.findViewById(R.id.settings_name_edit);
			useSuCheck = view.findViewById(R.id.settings_use_su);
			outputCheck = view.findViewById(R.id.settings_output);
			confirmCheck = view.findViewById(R.id.settings_confirm);
			hostButton = view.findViewById(R.id.settings_host);
			iconView = view.findViewById(R.id.settings_icon_edit);
			commandEdit = view.findViewById(R.id.command);
			variablesEdit = view.findViewById(R.id.variables);
			variablesHelpView = view.findViewById(R.id.variables_help);
		}
	}
}
