/*
 * Tests how DeeplinkPlugin turns launch links, later links, notification extras, the install
 * referrer and deferred links into a pending action that getAction returns as JSON text. Each case
 * starts WorkManager first and clears the stub InstallReferrerClient's recorded referrer
 * afterwards, because that referrer is static and would otherwise carry into the next case. Links
 * from intents use the identifier "native", the referrer uses "referrer", and deferred links use
 * the name given to setDeferredLink.
 */
package com.renbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IActivityHandler;
import com.android.installreferrer.api.InstallReferrerClient;
import com.renbevo.plugins.DeeplinkPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeeplinkTest {
    /**
     * Query parameters become string values, with %20 decoded to a space. The text is compared
     * exactly, including the space after "processed":.
     */
    private static final String REWARD = "{\"identifier\":\"native\",\"action\":\"reward\",\"parameters\":{\"coins\":\"5\",\"x\":\"a b\"},\"processed\": false}";

    @Before
    public void startWorkManager() throws Exception {
        GameTestSupport.startWorkManager();
    }

    @After
    public void forgetReferrer() {
        InstallReferrerClient.setRecordedReferrer(null);
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void aLinkAtLaunchIsAnActionUntilConsumed() {
        GameTestSupport.launch(link("game://reward?coins=5&x=a%20b"));
        assertEquals(REWARD, DeeplinkPlugin.instance().getAction());
        DeeplinkPlugin.instance().notifyConsumed("native");
        assertEquals("", DeeplinkPlugin.instance().getAction());
    }

    @Test
    public void aLaterLinkWaitsUntilTheFirstIsConsumed() {
        ActivityController<UnityPlayerActivity> game = GameTestSupport.launch(link("game://reward?coins=5&x=a%20b"));
        // A second link arrives while the first action is unconsumed; getAction must still return
        // the first.
        game.pause().newIntent(link("game://shop?item=7")).resume();
        assertEquals(REWARD, DeeplinkPlugin.instance().getAction());
        DeeplinkPlugin.instance().notifyConsumed("native");
        // Only once "native" is consumed does the same link, sent again, become the action.
        game.pause().newIntent(link("game://shop?item=7")).resume();
        assertEquals("{\"identifier\":\"native\",\"action\":\"shop\",\"parameters\":{\"item\":\"7\"},\"processed\": false}",
                DeeplinkPlugin.instance().getAction());
    }

    @Test
    public void notificationExtrasAreDeliveredOnce() {
        ActivityController<UnityPlayerActivity> game = GameTestSupport.launch(null);
        // An intent with no action carrying gameData and notification_type extras, as a
        // notification tap would deliver.
        game.pause().newIntent(new Intent().putExtra("gameData", "{\"a\":1}").putExtra("notification_type", "5")).resume();
        game.pause().resume();
        assertEquals("{\"a\":1}", DeeplinkPlugin.instance().getNotificationData());
        assertEquals("5", DeeplinkPlugin.instance().getSwipedNotification());
        // Each getter hands its value out once; a second read returns null.
        assertNull(DeeplinkPlugin.instance().getNotificationData());
        assertNull(DeeplinkPlugin.instance().getSwipedNotification());
    }

    @Test
    public void theInstallReferrerIsAskedForUntilConsumed() {
        InstallReferrerClient.setRecordedReferrer("utm_source=x&utm_medium=y");
        GameTestSupport.launch(null);
        assertEquals("{\"identifier\":\"referrer\",\"action\":\"referrer\",\"parameters\":{\"utm_source\":\"x\",\"utm_medium\":\"y\"},\"processed\": false}",
                DeeplinkPlugin.instance().getAction());
        assertEquals("utm_source=x&utm_medium=y", DeeplinkPlugin.instance().getReferal());
        DeeplinkPlugin.instance().notifyConsumed("referrer");

        // A later launch with the referrer still recorded gives no action, an empty string rather
        // than null, once "referrer" was consumed.
        GameTestSupport.launch(null);
        assertEquals("", DeeplinkPlugin.instance().getAction());
    }

    @Test
    public void deferredLinksAndTheStoredReferrer() {
        GameTestSupport.launch(null);
        DeeplinkPlugin.instance().setDeferredLink(Uri.parse("game://shop?item=7"), "promo");
        assertEquals("{\"identifier\":\"promo\",\"action\":\"shop\",\"parameters\":{\"item\":\"7\"},\"processed\": false}",
                DeeplinkPlugin.instance().getAction());
        DeeplinkPlugin.setInstallReferrer("r");
        assertEquals("r", DeeplinkPlugin.instance().getReferal());
    }

    @Test
    public void theDeferredLinkIsHandedToAdjust() {
        UnityPlayerActivity activity = GameTestSupport.launch(null).get();
        List<Object> opened = new ArrayList<>();
        // A proxy handler records each argument passed to readOpenUrl; it answers false for
        // boolean methods and null for every other method.
        AdjustFactory.setActivityHandler((IActivityHandler) Proxy.newProxyInstance(IActivityHandler.class.getClassLoader(),
                new Class<?>[] {IActivityHandler.class}, (proxy, method, args) -> {
                    if (method.getName().equals("readOpenUrl")) {
                        opened.add(args[0]);
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Adjust.onCreate(new AdjustConfig(activity, "abcdefghijkl", AdjustConfig.ENVIRONMENT_SANDBOX));
        Uri uri = Uri.parse("game://shop?item=7");
        DeeplinkPlugin.setUriData(uri);
        // The URI stored through the static setter must reach Adjust exactly once, as the same
        // Uri.
        DeeplinkPlugin.instance().sendDeferredLinkToAdjust();
        assertEquals(List.of(uri), opened);
    }
}
