/*
 * Drives the game's local and push notifications end to end under Robolectric. Each test starts
 * WorkManager and launches UnityPlayerActivity through GameTestSupport, then calls
 * LocalNotificationsPlugin or delivers a data message to FcmMessagingService. Background workers
 * do the posting, so most checks wait through await, which lets device time pass and polls until a
 * condition holds. The checks then read what ShadowNotificationManager recorded: local
 * notifications by the id range of their type, pushes by their title. The finished helper tells
 * whether every WorkManager request tagged with a worker's class name has ended.
 */
package com.renbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.renbevo.plugins.LocalNotificationsPlugin;
import com.renbevo.plugins.NotificationWorker;
import com.renbevo.plugins.gcm.FcmMessagingService;
import com.renbevo.plugins.gcm.FcmWorker;
import com.renbevo.plugins.gcm.RemoteNotificationPlugin;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    @Test
    public void localNotificationOpensTheGameOrItsUrlOnTheChannelOfItsPriorityAfterItsDelay() throws Exception {
        LocalNotificationsPlugin plugin = start();
        // Arguments go as strings: type, title, message, delay in seconds, repeating flag, repeat
        // interval, game data JSON, image URL and priority. The assertions below tie the type to
        // the id range, the delay to posting time, and priority 1 to slc_channel_02.
        plugin.postNotification("5", "T", "M", "0", "false", "0", "{\"a\":1}", null, "1");
        // Game data that carries a url key makes the tap open that address with ACTION_VIEW
        // instead of the game.
        plugin.postNotification("14", "U", "M", "0", "false", "0", "{\"url\":\"https://example.org/x\"}", null, "1");
        assertTrue(await(1, () -> posted().size() == 2));
        Notification game = ofType(5);
        assertEquals("slc_channel_02", game.getChannelId());
        assertEquals("T", game.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("M", game.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent gives the Intent the PendingIntent was made from, so the tap's target is
        // checked without firing it.
        Intent tap = shadowOf(game.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("{\"a\":1}", tap.getStringExtra("gameData"));
        assertEquals("5", tap.getStringExtra("notification_type"));
        Intent url = shadowOf(ofType(14).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("https://example.org/x", url.getDataString());

        plugin.postNotification("6", "Later", "M", "60", "false", "0", null, null, "0");
        // With a 60 s delay nothing is posted after 30 s, and the further 40 s carries past the
        // delay. Priority 0 then puts it on slc_channel_01.
        assertFalse(GameTestSupport.passTime(30, () -> ofType(6) != null));
        assertTrue(await(40, () -> ofType(6) != null));
        assertEquals("slc_channel_01", ofType(6).getChannelId());
    }

    @Test
    public void aReachableImageBecomesABigPictureAndAnUnreachableOneIsLeftOut() throws Exception {
        // A 4x4 red PNG served by a local HttpServer is the reachable image. Port 0 lets the
        // system pick a free port.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                png.writeTo(body);
            }
        });
        server.start();
        try {
            String image = "http://127.0.0.1:" + server.getAddress().getPort() + "/p.png";
            LocalNotificationsPlugin plugin = start();
            plugin.postNotification("6", "Pic", "M", "0", "false", "0", null, image, "0");
            // Nothing is expected to listen on port 1, so this image fails to load, yet the
            // notification must still be posted, only without a picture.
            plugin.postNotification("7", "NoPic", "M", "0", "false", "0", null, "http://127.0.0.1:1/x.png", "0");
            // push takes alternating keys and values, and the image key works for pushes as well.
            push("title", "PushPic", "message", "M", "priority", "0", "image", image);
            assertTrue(await(1, () -> posted().size() == 3));
            assertNotNull(ofType(6).extras.getParcelable(Notification.EXTRA_PICTURE));
            assertNull(ofType(7).extras.getParcelable(Notification.EXTRA_PICTURE));
            Notification pushed = titled("PushPic");
            assertNotNull(pushed.extras.getParcelable(Notification.EXTRA_PICTURE));
            // Although its priority is 0, the push with an image is expected on slc_channel_02,
            // unlike the untitled push in the push test below.
            assertEquals("slc_channel_02", pushed.getChannelId());
        } finally {
            // stop(0) shuts the server at once, even when an assertion above has failed.
            server.stop(0);
        }
    }

    @Test
    public void repeatingNotificationRunsOnlyWhileCharging() throws Exception {
        LocalNotificationsPlugin plugin = start();
        Application app = RuntimeEnvironment.getApplication();
        // The charging constraint starts from the sticky battery state, so a discharging one keeps
        // the repeating work waiting.
        app.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        // Repeats every 900 s, which is the shortest period WorkManager allows for periodic work.
        plugin.postNotification("3", "R", "M", "0", "true", "900", null, null, "0");
        assertFalse(GameTestSupport.passTime(60, () -> ofType(3) != null));

        // A new sticky state and ACTION_CHARGING are both sent, so a receiver watching either sees
        // charging begin.
        app.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        app.sendBroadcast(new Intent(BatteryManager.ACTION_CHARGING));
        assertTrue(await(1, () -> ofType(3) != null));

        // Cancelled, the job ends and WorkManager stops watching the charger.
        plugin.cancelNotification("3", "R", "M", null);
        assertTrue(await(1, () -> finished(NotificationWorker.class)
                && shadowOf(app).getRegisteredReceivers().isEmpty()));
    }

    @Test
    public void cancelledOrSwitchedOffNotificationsAreNotPostedUntilSwitchedOn() throws Exception {
        LocalNotificationsPlugin plugin = start();
        // Checks two cases. A delayed notification that is then cancelled, and one still pending
        // when notifications are switched off, must both stay unposted.
        plugin.postNotification("5", "Cancelled", "M", "60", "false", "0", null, null, "1");
        plugin.cancelNotification("5", "Cancelled", "M", null);
        plugin.postNotification("8", "Pending", "M", "60", "false", "0", null, null, "1");
        plugin.disableNotifications();
        try {
            plugin.postNotification("9", "Off", "M", "0", "false", "0", null, null, "1");
            push("title", "PushOff", "message", "M");
                // 120 s passes both 60 s delays, and both worker kinds must have ended, so an
                // absent notification was dropped rather than still waiting.
                assertTrue(await(120, () -> finished(NotificationWorker.class) && finished(FcmWorker.class)));
            assertEquals(0, posted().size());
        } finally {
            plugin.enableNotifications();
        }
        // Type 9 again, now posted, shows that switching back on lets later posts through.
        plugin.postNotification("9", "On", "M", "0", "false", "0", null, null, "1");
        push("title", "PushOn", "message", "M");
        assertTrue(await(1, () -> posted().size() == 2));
        assertNotNull(titled("On"));
        assertNotNull(titled("PushOn"));
    }

    @Test
    public void pushIsPostedWithItsGameDataAndTitleUnlessHelpshiftOrSilent() throws Exception {
        start();
        // A message whose origin is helpshift and one marked silent are both expected to post
        // nothing.
        push("origin", "helpshift", "title", "H", "message", "M");
        push("silent_notification", "true", "title", "S");
        push("title", "T", "message", "M", "gameData", "{\"b\":2}");
        assertTrue(await(1, () -> finished(FcmWorker.class)));
        // Only the third push is posted, and with no priority key it lands on slc_channel_02.
        assertEquals(1, posted().size());
        Notification titled = titled("T");
        assertEquals("slc_channel_02", titled.getChannelId());
        Intent tap = shadowOf(titled.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("{\"b\":2}", tap.getStringExtra("gameData"));

        // A push takes a random id that may be the last one's, so the next is checked on its own.
        push("message", "untitled", "priority", "0");
        // A push without a title is expected to show the title Game.
        assertTrue(await(1, () -> titled("Game") != null));
        Notification untitled = titled("Game");
        assertEquals("untitled", untitled.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("slc_channel_01", untitled.getChannelId());
    }

    @Test
    public void registrationTokenIsTheOneFetchedAtStartAndANewTokenIsStored() throws Exception {
        start();
        // Idling the main looper lets the token fetch started at launch complete. Without this,
        // getResult would throw, because Task.getResult throws on an incomplete task.
        shadowOf(Looper.getMainLooper()).idle();
        String fetched = FirebaseMessaging.getInstance().getToken().getResult();
        assertFalse(fetched.isEmpty());
        assertEquals(fetched, RemoteNotificationPlugin.instance().getRegistrationToken());

        // onNewToken is called on a service built by Robolectric, and the token must be stored in
        // TOKEN_PREF under the key token.
        Robolectric.buildService(FcmMessagingService.class).create().get().onNewToken("new-token");
        assertEquals("new-token", RuntimeEnvironment.getApplication()
                .getSharedPreferences("TOKEN_PREF", Context.MODE_PRIVATE).getString("token", null));
    }

    /**
     * WorkManager is started before launch. The plugin instance is read only after launch, which
     * clears the previous process's instance.
     */
    private static LocalNotificationsPlugin start() throws Exception {
        GameTestSupport.startWorkManager();
        GameTestSupport.launch(null);
        return LocalNotificationsPlugin.instance();
    }

    /** Like passTime, but keeps waiting (up to about 30 s) for slow background work. */
    private static boolean await(long seconds, BooleanSupplier done) throws Exception {
        // Each passTime polls for about 3 s (100 rounds of 30 ms). For example, await(1, …) lets 1
        // s pass and polls, then retries up to ten times without passing more device time: 11
        // rounds, about 33 s at most.
        boolean met = GameTestSupport.passTime(seconds, done);
        for (int i = 0; i < 10 && !met; i++) {
            met = GameTestSupport.passTime(0, done);
        }
        return met;
    }

    /**
     * Looked up on each call, so it reflects the current test's Application.
     */
    private static ShadowNotificationManager posted() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The local notification of this type: its id is from type * 1000 to type * 1000 + 19. */
    private static Notification ofType(int type) {
        // For type 5 this scans ids 5000 to 5019 and returns the first one posted, so with several
        // posted the lowest id wins.
        for (int id = type * 1000; id < type * 1000 + 20; id++) {
            if (posted().getNotification(id) != null) {
                return posted().getNotification(id);
            }
        }
        return null;
    }

    private static Notification titled(String title) {
        for (Notification notification : posted().getAllNotifications()) {
            // String.valueOf turns a missing title into "null", so an untitled notification does
            // not throw and matches only that string.
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return notification;
            }
        }
        return null;
    }

    /** Delivers a data message as Play services would. */
    private static void push(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Every message gets a from value. The varargs must come in pairs, or keysAndValues[i + 1]
        // throws ArrayIndexOutOfBoundsException.
        bundle.putString("from", "sender");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // MESSAGING_EVENT is the action FirebaseMessagingService handles. startCommand runs the
        // service as if the system had started it with this Intent.
        Robolectric.buildService(FcmMessagingService.class,
                new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(bundle)).create().startCommand(0, 1);
    }

    /** Whether all work of this worker (its class name is a tag of each request) has ended. */
    private static boolean finished(Class<?> worker) {
        try {
            // With no request under the tag, the loop checks nothing and true is returned.
            for (WorkInfo info : WorkManager.getInstance().getWorkInfosByTag(worker.getName()).get()) {
                if (!info.getState().isFinished()) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * EXTRA_PLUGGED of 0 means running on battery, so the discharging state passes 0 there.
     */
    private static Intent battery(int status, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }
}
