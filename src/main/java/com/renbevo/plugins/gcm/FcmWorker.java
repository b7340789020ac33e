package com.renbevo.plugins.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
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

public class FcmWorker extends Worker {

    private static final String TAG = "FcmWorker";

    /**
     * Notification channel ids used on API 26+.
     */
    private static final String CHANNEL_DEFAULT = "slc_channel_01";
    private static final String CHANNEL_HIGH = "slc_channel_02";

    public FcmWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "Performing long running task in scheduled job");

        schedulePushNotification(getInputData());

        return Result.success();
    }

    /**
     * Schedule a push notification to be displayed as soon as possible.
     *
     * @param data the input data containing the notification information
     */
    private void schedulePushNotification(Data data) {
        Context context = getApplicationContext();

        // Origin of this push; helpshift pushes are not shown here.
        String origin = data.getString("origin");
        if (origin != null && origin.equals("helpshift")) {
            return;
        }

        // Title of the notification.
        String title = data.getString("title");

        // Body of the push.
        String message = data.getString("message");

        // Payload for the game.
        String payload = data.getString("gameData");

        // Image url.
        String image = data.getString("image");

        // Priority of the push.
        String priorityValue = data.getString("priority");
        // Integer.parseInt throws on a non-numeric value; this happens outside the try block, so
        // the exception leaves the method.
        int priority = priorityValue != null ? Integer.parseInt(priorityValue) : 1;

        // Slightly different random id for each push to make them unique.
        int notificationId = (int) (Math.random() * 450) + 4000;

        // Use the app name when no title is given.
        if (title == null || title.isEmpty()) {
            title = context.getResources().getString(R.string.game_name);
        }

        // Every value of the push arrives as a string, so the flag is read as one.
        boolean isSilent = Boolean.parseBoolean(data.getString("silent_notification"));


        // Short-circuit for silent push notifications.
        if (message == null && isSilent) {
            return;
        }

        try {
            // Build the intent for where to go when the notification is tapped.

            Intent launcherIntent = new Intent(context, Class.forName("com.unity3d.player.UnityPlayerActivity"));

            if (payload != null) {
                launcherIntent.putExtra("gameData", payload);
            }

            // Get the image if we've been provided a url.
            Bitmap imageBitmap = null;
            if (image != null) {
                // This network fetch runs on the worker thread, so it blocks only this job; on
                // failure it returns null and the notification has no picture.
                imageBitmap = getImageFromUrl(image);
            }

            launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The notification id is also the request code, so each pending intent stays distinct
            // and keeps its own gameData extra.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, notificationId,
                    launcherIntent, PendingIntent.FLAG_IMMUTABLE);

            // Figure out what we need to display the notification.
            Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.android_collect_icon);
            int colorValue = context.getResources().getColor(R.color.notification_icon_background);
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.android_notification_icon)
                    .setLargeIcon(iconBitmap)
                    .setColor(colorValue)
                    .setSound(alarmSound)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setAutoCancel(true)
                    .setContentText(message);

            NotificationManager notificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // On Android O and above the notification needs a channel ID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // If this has an image use the higher priority channel.
                if (imageBitmap != null)
                {
                    // 3 is greater than 0, so image pushes always go to the high channel.
                    priority = 3;
                }

                String notificationChannel = createNotificationChannel(notificationManager, priority);
                notificationBuilder.setChannelId(notificationChannel);
            }

            // Set the title of the notification to use, if anything has been provided.
            if (title != null) {
                notificationBuilder.setContentTitle(title);
            }

            // If an image was provided use a style that supports it.
            if (imageBitmap != null) {
                notificationBuilder.setLargeIcon(imageBitmap);
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(imageBitmap)
                        .bigLargeIcon(null))
                        .setPriority(Notification.PRIORITY_MAX);
            }

            // Raise the priority and vibrate.
            if (priority > 0)
            {
                notificationBuilder.setPriority(Notification.PRIORITY_MAX);
                notificationBuilder.setVibrate(new long[] { 1000 });
            }

            // Send the notification.
            notificationBuilder.setContentIntent(resultPendingIntent);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
        catch (Exception e) {
            Log.w(TAG, "Exception found " + e.toString() + " :: " + e.getStackTrace());
        }
    }


    /**
     * Open and grab an image from a url.
     * @param url the url of the image.
     * @return a bitmap of the image.
     */
    private Bitmap getImageFromUrl(String url) {
        try {
            URL imageUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap imageBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return imageBitmap;

        } catch (Exception e) {
            Log.w(TAG, "Exception while trying to parse " + url + " as an image: " + e.toString() + " :: " + e.getStackTrace());
            return null;
        }
    }

    /**
     * Create a notification channel.
     * @param notificationManager the notification manager to create the channel against.
     * @param priority priority of the push.
     * @return the id of the channel
     */
    private String createNotificationChannel(NotificationManager notificationManager, int priority) {
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        String channelId = CHANNEL_DEFAULT;
        String channelName = "Default";
        // If the priority is > 0 then use the high priority channel.
        if (priority > 0) {
            importance = NotificationManager.IMPORTANCE_HIGH;
            channelId = CHANNEL_HIGH;
            channelName = "Alarms";
        }

        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        notificationManager.createNotificationChannel(channel);
        return channelId;
    }
}
