package com.renbevo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import com.google.firebase.messaging.FirebaseMessaging;
import com.renbevo.helpers.ActivityHelper;
import com.renbevo.plugins.AdIdPlugin;
import com.renbevo.plugins.DeeplinkPlugin;
import com.renbevo.plugins.DeviceIdPlugin;
import com.renbevo.plugins.DeviceProperties;
import com.renbevo.plugins.InstalledAppsPlugin;
import com.renbevo.plugins.IntentPlugin;
import com.renbevo.plugins.LoadingDialogPlugin;
import com.renbevo.plugins.LocalNotificationsPlugin;
import com.renbevo.plugins.SharePlugin;
import com.renbevo.plugins.billing.BillingManager;
import com.renbevo.plugins.billing.BillingPlugin;
import com.renbevo.plugins.gcm.RemoteNotificationPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Does Android's part for the tests: starts the manifest's provider and launches the game. */
public final class GameTestSupport {
    /**
     * Only static members: there is nothing to construct.
     */
    private GameTestSupport() {}

    /**
     * WorkManager is process-wide: each test's fresh Application gets it started anew, after the
     * previous one's database is closed. androidx.startup remembers what it has initialized, and
     * WorkManager's constraint trackers hold the first Application, so both are forgotten too.
     */
    public static void startWorkManager() throws ReflectiveOperationException {
        WorkManagerImpl previous = WorkManagerImpl.getInstance();
        // Null when no WorkManager has been started yet in this process.
        if (previous != null) {
            previous.getWorkDatabase().close();
        }
        // Clearing both statics makes getInstance stop handing back the previous test's instance.
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field startup = AppInitializer.class.getDeclaredField("sInstance");
        startup.setAccessible(true);
        startup.set(null, null);
        Trackers.setInstance(null);
        // Runs the manifest's startup initializers as a launch would. WorkManager is among them,
        // so it is built on this test's Application.
        Robolectric.setupContentProvider(InitializationProvider.class, "game.android.res.androidx-startup");
    }

    /** Launches the game in a new process: its singletons, and FileProvider's folders, start again. */
    public static ActivityController<UnityPlayerActivity> launch(Intent intent) {
        try {
            // Each class keeps its singleton in a static field, so clearing the field makes the
            // launch build it again. BillingManager names that field INSTANCE, the others
            // instance.
            for (Class<?> type : new Class<?>[] {ActivityHelper.class, BillingManager.class, BillingPlugin.class,
                    LocalNotificationsPlugin.class, LoadingDialogPlugin.class, SharePlugin.class, IntentPlugin.class,
                    InstalledAppsPlugin.class, RemoteNotificationPlugin.class, DeviceProperties.class, AdIdPlugin.class,
                    DeviceIdPlugin.class, DeeplinkPlugin.class, FirebaseMessaging.class}) {
                Field field = type.getDeclaredField(type == BillingManager.class ? "INSTANCE" : "instance");
                field.setAccessible(true);
                field.set(null, null);
            }
            // FileProvider resolved its cached roots against an earlier Application's folders.
            Field folders = FileProvider.class.getDeclaredField("sCache");
            folders.setAccessible(true);
            ((Map<?, ?>) folders.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of launching with leftover singletons.
            throw new AssertionError(e);
        }
        // setup() takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup();
    }

    /**
     * Lets the given time pass on the device, then waits for background work to meet the condition.
     * WorkManager's queries queue behind its earlier requests, so the first line returns once the
     * work asked for so far is scheduled, and the time that passes reaches delayed work.
     */
    public static boolean passTime(long seconds, BooleanSupplier done) throws Exception {
        // The empty tag matches no work; only waiting for the query matters.
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag("").get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // At most 100 rounds of 30 ms, about 3 s of real time. Each round idles the main looper so
        // that what worker threads posted there runs.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a condition met in the last round still counts.
        return done.getAsBoolean();
    }
}
