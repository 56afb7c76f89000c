package de.hp.terminalshortcut;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import de.hp.terminalshortcut.executor.CommandExecutor;
import de.hp.terminalshortcut.model.Shortcut;
import de.hp.terminalshortcutdemo.R;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to start command in the background with processing
 * of the execution and notifications
 */

public class BackgroundExecutor extends Service {
    private ShortcutDatabase database;
    private IconLoader iconProvider;
    private Context context = this;
    //maps notification id to shortcut
    private HashMap<Integer, Shortcut> runningNotifications = new HashMap<>();

    /**
     * -1 means no notification has been used for startForeground yet.
     */
    private int foregroundId = -1;

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

    /**
     * Start as a foreground service with a already running notification
     */
    private void startForegroundWithFirst(){
        if (runningNotifications.isEmpty()){
            return;
        }
        // HashMap iteration has no defined order, so any running shortcut may become the
        // foreground one.
        Map.Entry<Integer, Shortcut> shortcutEntry = runningNotifications.entrySet().iterator().next();
        int id = shortcutEntry.getKey();
        Shortcut shortcut = shortcutEntry.getValue();
        Notification notification = buildNotification(shortcut);
        foregroundId = id;
        // Reusing an id already posted through notify replaces that notification with the
        // foreground one.
        startForeground(foregroundId, notification);
    }

    /**
     * Builds notification for shortcut with the name and icon
     */
    private Notification buildNotification(Shortcut shortcut) {
        // Notification channels exist only from API 26. Creating a channel that already exists
        // does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // This channel id must match the one passed to the builder below.
            NotificationChannel channel = new NotificationChannel("executing_notification",
                    this.getString(R.string.channel_execution_name), NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.setDescription(this.getString(R.string.channel_execution_description));
            mNotifyManager.createNotificationChannel(channel);
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "executing_notification");
        Bitmap bitmap = this.iconProvider.getBitmapById(context, shortcut.getIconId());
        // getDimension returns pixels as a float, and the fraction is dropped.
        final int iconSize = (int) this.context.getResources().getDimension(android.R.dimen.app_icon_size);
        Intent appIntent = new Intent(this.context, ShowShortcuts.class);
        builder.setContentIntent(PendingIntent.getActivity(this.context, 0, appIntent, 0));
        // Scales to a square of the launcher icon size without filtering, ignoring the source
        // aspect ratio.
        builder.setLargeIcon(Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false));

        builder.setAutoCancel(false);
        builder.setContentTitle(shortcut.getName());
        builder.setContentText(this.getResources().getString(R.string.executing));
        // The monochrome icon and accent color are used only from Lollipop on. Older versions fall
        // back to the launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setColor(0xFF2244AA);
        } else {
            builder.setSmallIcon(R.drawable.ic_launcher_foreground);
        }

        //build the notification
        Notification notification = builder.build();
        // Plain assignment replaces every flag the builder set with only FLAG_ONGOING_EVENT, so
        // the user cannot swipe it away.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    /**
     * Starts the execution in a thread and handles the notifications
     */
    private void runShortcut(final Shortcut shortcut, final HashMap<String, String> variables) {
        new Thread(){
            @Override
            public void run() {
                // The id is the uptime in milliseconds truncated to int, counted up past the ids of
                // shortcuts still running.
                int notifyID = (int) SystemClock.uptimeMillis();
                NotificationManager notificationManager = (NotificationManager) BackgroundExecutor.this.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = buildNotification(shortcut);
                // The first running shortcut makes the service foreground. Later ones only post
                // ordinary notifications.
                synchronized (BackgroundExecutor.this) {
                    while (runningNotifications.containsKey(notifyID)) notifyID++;
                    if(foregroundId == -1) {
                        foregroundId = notifyID;
                        startForeground(foregroundId, notification);
                        runningNotifications.put(notifyID, shortcut);
                    }else {
                        notificationManager.notify(notifyID, notification);

                        //read and save id to list for processing stop
                        runningNotifications.put(notifyID, shortcut);
                    }
                }
                CommandExecutor cmdExecutor = new CommandExecutor(context, null, shortcut, false, variables, database);
                // Blocks this per-shortcut thread until the command has finished.
                cmdExecutor.runBlocking();

                //remove notification id from list and stop service if list is empty
                synchronized (BackgroundExecutor.this) {
                    runningNotifications.remove(notifyID);
                    // When the foreground shortcut ends, another running one is promoted so the
                    // service stays foreground while work remains.
                    if(notifyID == foregroundId){
                        startForegroundWithFirst();
                    }
                    notificationManager.cancel(notifyID);
                    // The service stops only after the last running shortcut has finished.
                    if (runningNotifications.isEmpty()) {
                        //stop data service if no more running process are available
                        stopSelf();
                    }
                }
            }
        }.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        int shortcutId;
        // -1 marks an intent without a shortcut id. Such intents start nothing.
        if ((shortcutId = intent.getIntExtra("SHORTCUT_ID", -1)) != -1) {
            database = new ShortcutDatabase(this);
            iconProvider = new IconLoader(null, this.getBaseContext());
            context = this;
            //read shortcut
            Shortcut shortcut = database.getShortcut(shortcutId);
            database.close();
            // A missing VARIABLES extra passes null on to the executor.
            if(shortcut != null) {
                //start command execution and notification handling
                runShortcut(shortcut, (HashMap<String, String>) intent.getSerializableExtra("VARIABLES"));
            }
        }

        //do not restart it if stopped
        return START_NOT_STICKY;
    }

}
