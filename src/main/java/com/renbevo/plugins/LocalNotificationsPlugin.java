/*
 * Schedules and cancels local notifications through WorkManager and stores whether they are
 * enabled. postNotification packs the notification fields into a Data object and enqueues a
 * NotificationWorker. Each job is tagged by notification type, so cancelNotification can drop
 * every pending job of that type. The enable and disable methods flip an in-process flag that
 * gates new posts and write the same switch to shared preferences, where the worker reads it when
 * it runs. onCreate must run first, because it supplies the context those two methods use.
 */
package com.renbevo.plugins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

public class LocalNotificationsPlugin extends UnityPlugin {

    @SuppressLint("StaticFieldLeak")
    private static LocalNotificationsPlugin instance;
    @SuppressLint("StaticFieldLeak")
    private Context theContext;

    protected static String TAG = "GB: LocalNotifications";
    /**
     * The worker reads the preference under this same key, so both sides must keep using this
     * constant.
     */
    public static String NOTIFICATIONS_ENABLED_PREF = "NOTIFICATIONS_ENABLED_PREF";

    /**
     * Gates postNotification in this process; it starts true and is changed only by the enable and
     * disable methods.
     */
    private static boolean notificationsEnabled = true;

    /**
     * Number of id slots per type that processType picks from at random.
     */
    private static final int notificationsToCancel = 20;

    public static int singleInstancedMax = 9003;

    public static LocalNotificationsPlugin instance() {
        if (instance == null) {
            instance = new LocalNotificationsPlugin();
        }
        return instance;
    }

    private LocalNotificationsPlugin() { }

    @Override
    public void onCreate(Activity activity, UnityPlayer unityPlayer) {
        super.onCreate(activity, unityPlayer);
        // Stores the root context so the preference methods can work without an activity.
        instance.setTheContext(getRootContext());
    }

    //Schedules a notification to be posted in the future
    public void postNotification(String notificationType, String title, String message, String delayInSeconds, String repeat, String periodInSeconds, String gameData, String image, String priority) {
        if(!notificationsEnabled) {
            return;
        }

        Log.i(TAG, "postNotification: " + message);

        // Delay, type and period arrive as decimal strings from Unity; a non-numeric value makes
        // parseInt throw.
        final int delay = Integer.parseInt(delayInSeconds);

        int type = Integer.parseInt(notificationType);
        final int processedType = processType(type);

        boolean repeatNotif = Boolean.parseBoolean(repeat);
        // Converts seconds to milliseconds. For example, 3600 becomes 3600000. A long, so that
        // periods of weeks or months keep their value.
        long interval = Integer.parseInt(periodInSeconds) * 1000L;

        // The tag depends only on the type, so all notifications of one type share it and are
        // cancelled together.
        String workTag = "actionName_" + notificationType;

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("workTag", workTag);
        // Under "type" goes the processed id, which the worker uses as its notification id; the
        // raw type goes under "notification_type".
        dataBuilder.putString("type", "" +processedType);
        dataBuilder.putString("notification_type", notificationType);
        dataBuilder.putString("title", title);
        dataBuilder.putString("message", message);
        dataBuilder.putString("image", image);
        dataBuilder.putString("priority", priority);
        dataBuilder.putBoolean("repeatNotif", repeatNotif);
        dataBuilder.putLong("interval", interval);

        if (gameData != null) {
            dataBuilder.putString("gameData", gameData);
        }
        Data data = dataBuilder.build();

        // Repeating work is used only when repeat is true and the period is positive; otherwise a
        // single delayed request is sent, whatever repeat says.
        if (repeatNotif && interval > 0) {
            // Periodic notifications run only while the device is charging.
            Constraints constraints = new Constraints.Builder()
                    .setRequiresCharging(true).build();
            PeriodicWorkRequest periodicWork =
                    new PeriodicWorkRequest.Builder(
                            NotificationWorker.class, interval, TimeUnit.MILLISECONDS)
                            .setInitialDelay(delay, TimeUnit.SECONDS)
                            .setConstraints(constraints)
                            .setInputData(data)
                            .addTag(workTag)
                            .build();
            WorkManager.getInstance().enqueue(periodicWork);

            Log.i(TAG, "periodicRequest: " + workTag + "d:" + delay + " i:" + interval);
        } else {
            OneTimeWorkRequest notificationWork = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                    .setInitialDelay(delay, TimeUnit.SECONDS)
                    .setInputData(data)
                    .addTag(workTag)
                    .build();
            WorkManager.getInstance().enqueue(notificationWork);

            Log.i(TAG, "notificationWork: " + workTag + "d:" + delay);
        }

    }

    /**
     * Builds a notification id from the type: type 3 gives 3000 plus a random 0 to 19, that is
     * 3000 to 3019. Posts of one type therefore usually get different ids but can draw the same
     * one.
     */
    private int processType(int type) {
        return type * 1000 + (int)(Math.random() * notificationsToCancel);
    }

    public void cancelNotification(String notificationType, String title, String message, String image) {
        String workTag = "actionName_" + notificationType;
        Log.i(TAG, "cancel " + workTag);
        WorkManager.getInstance().cancelAllWorkByTag(workTag);
    }

    //Disables notifications and stores the setting in the shared preferences
    public void disableNotifications() {
        notificationsEnabled = false;
        Log.i(TAG, "Disabling all notifications");

        NotificationManager notificationManager = (NotificationManager) theContext.getSystemService(Context.NOTIFICATION_SERVICE);

        SharedPreferences preferences = theContext.getSharedPreferences(theContext.getPackageName(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(NOTIFICATIONS_ENABLED_PREF, false);
        // commit writes synchronously, so the worker sees the new value on its next run.
        editor.commit();

        Log.i(TAG, "Finished disabling all notifications");
    }

    public void enableNotifications() {
        notificationsEnabled = true;

        SharedPreferences preferences = theContext.getSharedPreferences(theContext.getPackageName(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(NOTIFICATIONS_ENABLED_PREF, true);
        editor.commit();

        Log.i(TAG, "Enabling all notifications");
    }

    private void setTheContext(Context context) {
        theContext = context;
    }

    @Override
    public void onPause() { }

    @Override
    public void onResume() { }

    @Override
    public void onDestroy() { }
}
