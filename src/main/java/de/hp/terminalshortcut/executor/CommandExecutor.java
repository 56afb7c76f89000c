/*
 * Runs one shortcut's command, either in a local sh or su process or over SSH, on a worker thread
 * (start) or on the caller's thread (runBlocking). It prepends shell assignments for the
 * shortcut's declared variables, holds a partial wake lock while running, and collects stdout and
 * stderr into output. With an activity, an OutputDialog shows the output live and offers cancel
 * and save; without one, a notification reports the result if the shortcut asks for output. Once
 * stop clears the running flag, no dialog or notification follows.
 */
package de.hp.terminalshortcut.executor;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import shortcut.ShortcutHelper;

import de.hp.terminalshortcut.IconLoader;
import de.hp.terminalshortcut.ShortcutDatabase;
import de.hp.terminalshortcut.ShowShortcuts;
import de.hp.terminalshortcut.model.Shortcut;
import de.hp.terminalshortcut.ui2.OutputDialog;
import de.hp.terminalshortcut.ui2.PermissionDialog;
import de.hp.terminalshortcutdemo.R;

import folderchooser.FolderChooser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;

public class CommandExecutor {

    private final Context context;
    private final Activity activity;
    private final IconLoader iconLoader;
    private final PowerManager.WakeLock wakeLock;
    private final HashMap<String, String> variables;
    /**
     * When true, closing the output dialog or the error dialog finishes the activity.
     */
    private boolean dismissAfter;
    private Callback onDone = null;
    private Thread worker = null;
    private boolean running = false;
    private SshManager currentSession;
    private Process process = null;
    /**
     * Goes false on any failure; resultText then holds the message for the error dialog.
     */
    private boolean result = true;
    private String resultText = "";
    private String output = "";
    private OutputDialog dialog;
    private final Shortcut shortcut;

    public CommandExecutor(Context context, Activity activity, Shortcut shortcut, boolean dismissAfter, HashMap<String, String> variables, ShortcutDatabase dbManager) {
        this.context = context;
        this.activity = activity;
        this.dismissAfter = dismissAfter;
        this.variables = variables;
        this.iconLoader = new IconLoader(activity, context);
        this.shortcut = shortcut;
        this.wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TerminalShortcut:CommandExecutorWakelock");

        // A null activity means a background run: no dialog is created, and results go to a
        // notification instead.
        if (this.activity != null) {
            dialog = new OutputDialog(this.activity, this.shortcut);

            dialog.setDismissListener(dialogInterface -> {
                if (this.dismissAfter) {
                    ShortcutHelper.finishActivity(this.activity);
                }
            });

            // Cancel stops the run first, so the process or SSH session is torn down before the
            // dialog closes.
            dialog.setCancelListener(v -> {
                stop();
                dialog.dismiss();
            });
            // Changes the dialog makes to the shortcut are written back to the database.
            dialog.setChangeListener(dbManager::updateShortcut);
            dialog.setSaveListener(v -> saveOutput(dialog.getOutput()));
            dialog.show();
        }
    }

    private void runShortcut() {
        wakeLock.acquire();

        // The variable list is space-separated, and only valid shell identifiers produce lines.
        // For example, "HOST 1x" with HOST mapped to "a" yields HOST="a" and a newline, while 1x
        // is skipped.
        String[] vars = shortcut.getVariables().split(" ");
        StringBuilder commands = new StringBuilder();
        for (String var : vars) {
            if (var.matches("[A-Za-z_][A-Za-z_0-9]*")) {
                commands.append(var);
                commands.append("=");
                commands.append("\"").append(variables.get(var)).append("\"\n");
            }
        }

        // Protocol 1 means SSH; any other value runs locally.
        if (shortcut.getProtocol() == 1) {
            runSsh(commands.toString());
        } else {
            runSu(commands.toString());
        }
        // stop may already have released the lock, so it is released here only if still held.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (TextUtils.isEmpty(output)) {
            output = "No return text.";
        }
        // running is false here if stop was called, so a cancelled run reports nothing.
        if (activity == null && context != null && running) {
            if (shortcut.isShowOutput()) {
                showNotification();
            }
        } else if (running && activity != null) {
            // Success only marks the output dialog finished; a failure opens a separate dialog
            // showing resultText.
            if (result) {
                dialog.onFinished();
            } else {
                showResultDialog();
            }
        }
    }

    private void runSsh(String commands) {
        try {
            currentSession = new SshManager(context, shortcut);
            // Host keys are checked; an unknown key makes connect return an error text starting
            // with "UnknownHostKey".
            currentSession.strictHostKeyChecking = true;
            // connect returns null on success and an error message otherwise.
            String result = currentSession.connect();
            if (result == null) {
                // The variable assignments go first, so the command can refer to them.
                currentSession.runCommand(commands + "\n" + shortcut.getCommand() + "\n");
                readStreams(currentSession.getInputStream(), currentSession.getErrorStream());
                currentSession.disconnect();
            } else {
                this.result = false;

                if (result.startsWith("UnknownHostKey")) {
                    result = result + "\n\n-> If you connect for the first time after upgrading Terminal Shortcut, this is normal. Go to host settings and re-save your host.";
                }
                resultText = result;
            }

        } catch (Exception e) {
            e.printStackTrace();
            this.result = false;
            resultText = e.getMessage();
            if (currentSession != null) {
                currentSession.disconnect();
            }
        }
    }

    private void runSu(String commands) {
        long now = SystemClock.uptimeMillis();
        DataOutputStream os = null;
        try {
            //REQUEST SUPERUSER
            if (shortcut.isSuperuser()) {
                // su asks for root, while sh runs with the app's own rights.
                process = Runtime.getRuntime().exec("su");
            } else {
                process = Runtime.getRuntime().exec("sh");
            }
            os = new DataOutputStream(process.getOutputStream());
            //CHECK PERMISSION AND EXECUTE COMMAND
            os.write((commands + "\n" + shortcut.getCommand() + "\n").getBytes());
            os.flush();
            Thread.sleep(20);

            // exit makes the shell end after the command, which closes its streams and lets
            // readStreams return.
            os.writeBytes("exit \n");
            os.flush();
            readStreams(process.getInputStream(), process.getErrorStream());
            // If stop cleared running while the output was being read, the process is destroyed
            // here as well.
            if (!running) {
                process.destroy();
            }
        } catch (Exception e) {
            this.result = false;
            resultText += e.getMessage();
        } finally {
            // Writes exit again; if the first exit already ended the shell, the write fails and
            // the failure is ignored.
            if (os != null) {
                try {
                    os.writeBytes("exit \n");
                    os.flush();
                    os.close();
                } catch (Exception ignore) {
                }
            }
        }
        // This hint is added on every su run but is shown only when the run failed and the error
        // dialog opens.
        if (shortcut.isSuperuser()) {
            resultText = resultText + "\n\n-> Do you have Root?";
        }
        long nach = SystemClock.uptimeMillis();
        // A run that ends in under 500 ms sleeps a further full 500 ms, so a 100 ms run returns
        // after about 600 ms.
        if (now + 500 > nach) {
            try {
                Thread.sleep(500);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Drains stdout and stderr on two threads at once, so a process that fills one pipe while the
     * other is being read does not stall. Lines from both streams join output in arrival order and
     * are also pushed to the dialog. Returns only after both streams end.
     */
    private void readStreams(InputStream inputStream, InputStream errorStream) throws InterruptedException {
        Thread t1 = new Thread(() -> {
            String line;
            BufferedReader is;
            try {
                is = new BufferedReader(new InputStreamReader(inputStream));
                while ((line = is.readLine()) != null) {
                    // Inside the lambda, this is the CommandExecutor, so both reader threads lock
                    // the same object while appending.
                    synchronized (this) {
                        output += line + "\n";
                    }

                    if (dialog != null) {
                        dialog.appendOutput(line);
                    }
                }

            } catch (Exception e) {
                synchronized (this) {
                    output += e.getMessage() + "\n";
                }

                if (dialog != null) {
                    dialog.appendOutput(e.getMessage());
                }
            }
        });
        Thread t2 = new Thread(() -> {
            String line;
            BufferedReader is;
            try {
                is = new BufferedReader(new InputStreamReader(errorStream));
                while ((line = is.readLine()) != null) {

                    synchronized (this) {
                        output += line + "\n";
                    }

                    if (dialog != null) {
                        dialog.appendOutput(line);
                    }
                }
            } catch (Exception e) {
                synchronized (this) {
                    output += e.getMessage() + "\n";
                }

                if (dialog != null) {
                    dialog.appendOutput(e.getMessage());
                }
            }
        });
        t1.start();
        t2.start();
        // join throws InterruptedException when stop interrupts the worker, which ends runSsh or
        // runSu through their catch blocks.
        t1.join();
        t2.join();
    }

    private void saveOutput(String output) {

        // Without write permission this only requests it and returns; the user must press save
        // again after granting it.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionDialog.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
            return;
        }

        // Proposes output.txt in the external storage root as the file to create.
        final FolderChooser fc = new FolderChooser(context, FolderChooser.Mode.CHOOSE_NEW_FILE, Environment.getExternalStorageDirectory().toString() + "/output.txt");
        fc.setAccentColor(R.color.colorAccent);
        fc.setTitleRes(R.string.save);
        fc.setTheme(FolderChooser.Theme.DARK);
        fc.setCallback(new FolderChooser.Callback() {
            @Override
            public void onFileSelected(File file) {
                try (FileOutputStream fOut = new FileOutputStream(file);
                     OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut)) {
                    myOutWriter.append(output);

                    myOutWriter.close();

                    fOut.close();
                    Toast.makeText(context, context.getResources().getString(R.string.saved).replace("%p", file.getAbsolutePath()),
                            Toast.LENGTH_LONG).show();
                } catch (Exception e1) {
                    Toast.makeText(context, e1.getMessage(),
                            Toast.LENGTH_LONG).show();
                    e1.printStackTrace();
                }
            }
        });
        fc.show();
    }

    private void showResultDialog() {
        // Copies resultText before posting, so the dialog shows the text as it was when the run
        // ended.
        final String ergebniss = resultText;
        activity.runOnUiThread(() -> {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_MyTheme));

            dlgAlert.setCancelable(true);
            dlgAlert.setMessage(ergebniss);
            dlgAlert.setNegativeButton(context.getResources().getString(android.R.string.ok), (dlgAlert1, whichButton) -> {
                if (dismissAfter) {
                    ShortcutHelper.finishActivity(activity);
                }
            });

            dlgAlert.setOnCancelListener(dialog -> {
                if (dismissAfter) {
                    ShortcutHelper.finishActivity(activity);
                }
            });

            dlgAlert.create().show();
        });
    }

    private void showNotification() {
        NotificationManager notificationManager;

        // Notification channels exist only from Android O on, so the channel is created only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = context.getString(R.string.channel_result_name);// The user-visible name of the channel.
            String description = context.getString(R.string.channel_result_description);// The user-visible description of the channel.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("result_notification", name, importance);
            channel.enableLights(false);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }


        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context, "result_notification");
        // Uses the same id lookup as the list, so the notification shows the shortcut's icon or
        // the fallback.
        Bitmap bitmap = iconLoader.getBitmapById(context, shortcut.getIconId());
        int largeIconWidth = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
        Intent ownIntent = new Intent(context, ShowShortcuts.class);
        ownIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, ownIntent, 0);
        mNotifyBuilder.setContentIntent(pendingIntent);
        mNotifyBuilder.setLargeIcon(Bitmap.createScaledBitmap(bitmap, largeIconWidth, largeIconWidth, false));
        mNotifyBuilder.setAutoCancel(false);
        mNotifyBuilder.setContentTitle(shortcut.getName());
        mNotifyBuilder.setContentText(output);
        mNotifyBuilder.setColor(0xFF009900);
        mNotifyBuilder.setSmallIcon(R.drawable.flat_check);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(output);
        mNotifyBuilder.setStyle(style);
        // The id comes from uptime, so each run posts a separate notification rather than
        // replacing the last one.
        notificationManager.notify((int) SystemClock.uptimeMillis(), mNotifyBuilder.build());
    }

    /**
     * Teardown runs on its own thread, so a caller such as the dialog's cancel listener does not
     * wait for the process or SSH session to close.
     */
    public void stop() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        running = false;
        new Thread() {
            @Override
            public void run() {
                if (process != null) {
                    process.destroy();
                }

                if (currentSession != null) {
                    currentSession.disconnect();
                }

                if (worker != null) {
                    worker.interrupt();
                }
            }
        }.start();
    }

    /**
     * running is set before the thread starts, so runShortcut sees it as true; onDone runs before
     * running is cleared.
     */
    public void start() {
        running = true;
        worker = new Thread() {
            @Override
            public void run() {
                runShortcut();
                if (onDone != null) {
                    onDone.onDone();
                }
                running = false;
            }
        };
        worker.start();
    }

    /**
     * Does the same run on the calling thread; onDone is not called here.
     */
    public void runBlocking() {
        running = true;
        runShortcut();
        running = false;
    }

    @FunctionalInterface
    public interface Callback {
        void onDone();
    }
}
