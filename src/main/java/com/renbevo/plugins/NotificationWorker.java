/*
 * Runs as WorkManager work that builds and posts one local notification from the Data written by
 * LocalNotificationsPlugin.postNotification. doWork first checks the enabled preference.
 * scheduleNotification then reads the fields, downloads an optional image and picks a channel on
 * Android 8 and later. It also attaches a tap action that either opens a URL from gameData or
 * reopens the Unity activity with the notification's extras. The notification id comes from the
 * "type" field, so a new post with an id already shown replaces that notification.
 */
package com.renbevo.plugins;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import game.android.res.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NotificationWorker extends Worker {
    private static final String TAG = "NotificationWorker";
    /**
     * Channel ids for default and high-importance notifications; createNotificationChannel chooses
     * between them by priority.
     */
    private static final String CHANNEL_DEFAULT = "slc_channel_01";
    private static final String CHANNEL_HIGH = "slc_channel_02";

    public NotificationWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "Performing long running task in scheduled job");
        Context context = getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Read on every run, defaulting to true, so disabling in the plugin silences work that was
        // already queued, including periodic work, which stays scheduled.
        boolean notificationsEnabled = preferences.getBoolean(LocalNotificationsPlugin.NOTIFICATIONS_ENABLED_PREF, true);

        if(notificationsEnabled) {
            Data data = getInputData();
            scheduleNotification(data);
        }

        // (Returning RETRY tells WorkManager to try this task again
        // later; FAILURE says not to try again.)
        return Result.success();
    }

    // Install Recapture notifications simply point the user to a URL
    private boolean isInstallRecaptureAction(String notificationType) {
        // Compares the raw type string written under "notification_type", not the processed id.
        return notificationType.equals("14");
    }

    private void scheduleNotification(Data data)
    {
        Log.w(TAG, "Started posting the notification");
        Context context = getApplicationContext();

        // These keys match those written in postNotification; "type" holds the processed id, for
        // example 3007 for type 3.
        int notificationId = Integer.parseInt(data.getString("type"));
        String title = data.getString("title");
        String message = data.getString("message");
        String notificationType = data.getString("notification_type");
        int priority = Integer.parseInt(data.getString("priority"));
        String gameData = data.getString("gameData");
        String imageUrl = data.getString("image");
        Bitmap imageBitmap = null;

        if(imageUrl != null) {
            // The download runs synchronously, which works because doWork runs on a background
            // thread; a failed download leaves the image null.
            imageBitmap = getImageFromUrl(imageUrl);
        }

        // The action is the package name plus ".intent.localNotification" and is set on the tap
        // intent that reopens the game.
        String intentFilter = context.getPackageName() + ".intent.localNotification";

        // Check some special cases for specific notification types
        boolean installRecapture = isInstallRecaptureAction(notificationType);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                                                           .setSmallIcon(R.drawable.android_notification_icon) // build solid icon
                                                           .setContentTitle(title)
                                                           .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.android_collect_icon))
                                                           .setColor(context.getResources().getColor(R.color.notification_icon_background)) // use android notification icon background in drawable/colors
                                                           .setContentText(message)
                                                           .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        // Dismisses the notification when the user taps it.
        notificationBuilder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context
                                                        .getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and later a notification without a valid channel is not shown, so the
            // channel is created before posting.
            String channelId = createNotificationChannel(notificationManager, priority);
            notificationBuilder.setChannelId(channelId);
        }

        try {
            // Some notification push actions take you to a specified URL instead of the game
            if (installRecapture) {
                // gameData must be JSON with a "url" string; if it is missing or not such JSON,
                // the catch below ends the method and nothing is posted.
                JSONObject gameDataObj = new JSONObject(gameData);
                String url = gameDataObj.getString("url");

                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setContentIntent(pendingIntent);
            }
            else { // This notification opens the game
                // Resolved by name at run time; if the class is absent, the exception is caught
                // below and no notification is posted.
                Intent onClickIntent = new Intent(context, Class.forName("com.unity3d.player.UnityPlayerActivity"));
                onClickIntent.setAction(intentFilter);
                onClickIntent.putExtra("notificationId", notificationId);
                onClickIntent.putExtra("notification_type", notificationType);
                // CLEAR_TOP removes activities above an existing instance of the game activity in
                // its task.
                onClickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (gameData != null) {
                    onClickIntent.putExtra("gameData", gameData);
                }

                // Using notificationId as the request code keeps each notification's extras in its
                // own PendingIntent; one left over with the same id takes the new extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, onClickIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(pendingIntent);

                // A positive priority is an alarm: post with max priority and vibrate.
                if (priority > 0) {
                    notificationBuilder.setPriority(Notification.PRIORITY_MAX);

                    long[] vibrate = new long[] {1000};
                    notificationBuilder.setVibrate(vibrate);
                } else {
                    notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
                }
            }
        } catch(Exception e) {
            Log.w(TAG, "Exception when trying to post notification", e);
            return;
        }

        if(imageBitmap != null) {
            notificationBuilder.setLargeIcon(imageBitmap);
            // A downloaded image replaces the large icon and is shown expanded as a big picture,
            // and bigLargeIcon(null) hides the large icon while expanded. This step also raises
            // the priority to max, whatever the priority field said.
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(imageBitmap).bigLargeIcon(null);
            notificationBuilder.setStyle(bigPictureStyle).setPriority(Notification.PRIORITY_MAX);
        }

        // Posting with an id already shown replaces that notification, so when two posts of one
        // type draw the same id, only the later one stays.
        notificationManager.notify(notificationId, notificationBuilder.build());
        Log.w(TAG, "Finished posting the notification with id " + notificationId);
    }

    /**
     * Any failure, such as a bad URL, a network error or an unreadable stream, is logged and
     * returns null, and the notification is then posted without a picture. decodeStream itself
     * returns null for data it cannot decode.
     */
    private Bitmap getImageFromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.connect();

            InputStream input = con.getInputStream();
            Bitmap imageBitmap = BitmapFactory.decodeStream(input);
            input.close();
            con.disconnect();
            return imageBitmap;
        } catch(Exception e) {
            Log.w(TAG, "Exception while trying to parse " + imageUrl + " as an image: " + e.toString() + " :: " + e.getStackTrace());
            return null;
        }
    }

    // Android 8 requires us to create a notification channel for notifications
    @TargetApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager notificationManager, int priority) {
        int importance;
        String channelId;
        String name;

        // Priority above 0 selects the high-importance "Alarms" channel, otherwise "Default".
        // Creating a channel that already exists does not change its importance, so later calls
        // keep the first settings.
        if(priority > 0) { // Alarm notification
            channelId = CHANNEL_HIGH;
            name = "Alarms";
            importance = NotificationManager.IMPORTANCE_HIGH;
        } else { // Default notification
            channelId = CHANNEL_DEFAULT;
            name = "Default";
            importance = NotificationManager.IMPORTANCE_DEFAULT;
        }
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        notificationManager.createNotificationChannel(channel);

        return channelId;
    }
}
