/*
 * Tests the device, ad-id, installed-apps, intent and share plugins against Robolectric shadows.
 * Each case shapes the fake device (secure settings, Wi-Fi, memory, build tags, activities with
 * intent filters), launches the game and calls a plugin singleton. It then checks either the
 * returned strings or the intents the activity started. started takes those intents one at a time,
 * chosen unwraps a chooser, and assertSharesFile resolves a shared content URI through
 * FileProvider to check the file's name and size.
 */
package com.renbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.renbevo.plugins.AdIdPlugin;
import com.renbevo.plugins.DeviceIdPlugin;
import com.renbevo.plugins.DeviceProperties;
import com.renbevo.plugins.InstalledAppsPlugin;
import com.renbevo.plugins.IntentPlugin;
import com.renbevo.plugins.SharePlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Both fields are set per test instance; activity is assigned by launch and read by started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();
    private UnityPlayerActivity activity;

    @Test
    public void deviceIdPluginReportsTheDevice() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e");
        // Not "1.0", which is also what the plugin falls back to when the lookup fails.
        shadowOf(pm).getInternalMutablePackageInfo("game.android.res").versionName = "2.7";
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:1a:2b:3c:4d:5e");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        launch();
        DeviceIdPlugin device = DeviceIdPlugin.instance();
        assertEquals("5ca1ab1e", device.getDeviceId());
        // The expected value is the versionName set above.
        assertEquals("2.7", device.getVersionCode());
        assertEquals("35", device.getAndroidVersion());
        assertEquals("34", device.getTargetSDK());
        assertEquals("02:1a:2b:3c:4d:5e", device.getMacAddress());
        assertEquals("US", device.getCountry());
        assertFalse(device.isEmulator());
    }

    @Test
    public void deviceIdPluginSeesAnEmulatorPackage() throws Exception {
        // One MAIN activity under a com.bluestacks package is enough for isEmulator to return
        // true.
        addActivity("com.bluestacks", "com.bluestacks.Home", new IntentFilter(Intent.ACTION_MAIN));
        launch();
        assertTrue(DeviceIdPlugin.instance().isEmulator());
    }

    @Test
    public void devicePropertiesReportLocaleMemoryAndRoot() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 1536L << 20 is 1,610,612,736 bytes, 1536 MiB, which the plugin reports as "1536". The
        // long literal matters because 4096 << 20 would overflow an int.
        memory.availMem = 1536L << 20;
        memory.totalMem = 4096L << 20;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        launch();
        DeviceProperties device = DeviceProperties.instance();
        assertEquals("en-US", device.getLocaleFromDevice());
        assertEquals("1536", device.getFreeMemory());
        assertEquals("4096", device.getMaxMemory());
        // The tags change after launch and the result flips between the calls, so isDeviceRooted
        // reads them again on each call.
        ShadowBuild.setTags("release-keys");
        assertFalse(device.isDeviceRooted());
        ShadowBuild.setTags("dev-keys,test-keys");
        assertTrue(device.isDeviceRooted());
    }

    @Test
    public void adIdPluginReturnsTheAdvertisingId() throws Exception {
        String id = AdvertisingIdClient.getAdvertisingIdInfo(launch()).getId();
        // passTime must return true, meaning the condition held: the plugin's id equals the id
        // read straight from AdvertisingIdClient.
        assertTrue(GameTestSupport.passTime(0, () -> id.equals(AdIdPlugin.instance().getGoogleAdId())));
    }

    @Test
    public void installedAppsPluginChecksAndOpensAnInstalledApp() throws Exception {
        launch();
        addActivity("a.b", "a.b.Main", launcher());
        InstalledAppsPlugin apps = InstalledAppsPlugin.instance();
        // Gives one character per queried package, in order: "a.b" installed gives 1, "c.d"
        // missing gives 0, and the repeated "a.b" gives 1 again, so "101".
        assertEquals("101", apps.checkInstalledApps(new String[] {"a.b", "c.d", "a.b"}));
        apps.openApp("a.b", "utm_source=game&x=1");
        Intent started = started();
        assertEquals(new ComponentName("a.b", "a.b.Main"), started.getComponent());
        assertEquals("utm_source=game&x=1", started.getStringExtra("referrer"));
    }

    @Test
    public void installedAppsPluginFallsBackToTheStores() throws Exception {
        launch();
        addActivity("a.b", "a.b.Main", launcher());
        InstalledAppsPlugin apps = InstalledAppsPlugin.instance();
        // The package name's spaces are trimmed. The referrer is URL-encoded into the market URI,
        // so '=' becomes %3D, '&' becomes %26 and the space becomes '+'.
        apps.openApp(" c.d ", "utm_source=game&x=1 2");
        assertEquals("market://details?id=c.d&referrer=utm_source%3Dgame%26x%3D1+2", started().getDataString());
        // An empty referrer leaves the referrer parameter off entirely.
        apps.openApp("c.d", "");
        assertEquals("market://details?id=c.d", started().getDataString());
        apps.openAppKindle("c.d");
        assertEquals("amzn://apps/android?p=c.d", started().getDataString());
        // The Kindle path opens an installed app's launcher activity rather than the store URI.
        apps.openAppKindle("a.b");
        assertEquals(new ComponentName("a.b", "a.b.Main"), started().getComponent());
    }

    @Test
    public void intentPluginSharesToTwitter() throws Exception {
        launch();
        // A SEND activity registered under com.twitter.android is what isTwitterInstalled detects
        // and what the share targets.
        addActivity("com.twitter.android", "com.twitter.Composer", share());
        File image = new File(activity.getCacheDir(), "score.png");
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        IntentPlugin intents = IntentPlugin.instance();
        assertTrue(intents.isTwitterInstalled());
        intents.showIntent("TWITTER", "Beat my score", image.getPath());
        Intent started = started();
        assertEquals(new ComponentName("com.twitter.android", "com.twitter.Composer"), started.getComponent());
        assertEquals("Beat my score", started.getStringExtra(Intent.EXTRA_TEXT));
        assertSharesFile(started, image);
    }

    @Test
    public void intentPluginSharesTextOnlyAndNothingWithoutTwitter() throws Exception {
        launch();
        IntentPlugin intents = IntentPlugin.instance();
        assertFalse(intents.isTwitterInstalled());
        // Neither call starts anything: Twitter is not installed yet, and "MYSPACE" is a target
        // the plugin does not act on.
        intents.showIntent("TWITTER", "Beat my score", null);
        intents.showIntent("MYSPACE", "Beat my score", null);
        assertNull(started());
        addActivity("com.twitter.android", "com.twitter.Composer", share());
        // A path to a missing file still shares the text, but without EXTRA_STREAM.
        intents.showIntent("TWITTER", "Beat my score", "/no/such/score.png");
        Intent started = started();
        assertEquals("Beat my score", started.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(started.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sharePluginSendsMailSmsSharesAndCopies() throws Exception {
        launch();
        addActivity("com.whatsapp", "com.whatsapp.Share", share());
        SharePlugin share = SharePlugin.instance();
        File image = new File(activity.getFilesDir(), "score.png");
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        // The body and the address are joined by a newline in EXTRA_TEXT, and the mail goes out
        // through a chooser.
        share.sendEmail("Hi", "Play with me", "me@example.com", image.getPath());
        Intent mail = chosen(new HashMap<>());
        assertEquals("Play with me\nme@example.com", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertSharesFile(mail, image);

        share.sendSMS("Play", "with me");
        // SMS is started directly, with no chooser, as an smsto: intent with the two texts joined
        // in sms_body.
        Intent sms = started();
        assertEquals("smsto:", sms.getDataString());
        assertEquals("Play\nwith me", sms.getStringExtra("sms_body"));

        share.shareContent("Mail title", "Mail body", "Message title", "Message body", null);
        Map<String, String> apps = new HashMap<>();
        // The chooser's own text is the message body, then the mail body; WhatsApp's initial
        // intent instead gets the mail title and mail body.
        assertEquals("Message body\nMail body", chosen(apps).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Map.of("com.whatsapp", "Mail title\nMail body"), apps);

        share.copyToClipboard("score", "12345");
        // The clipboard is checked only after the main looper runs its queued tasks, so the copy
        // need not land synchronously.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12345", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void sharePluginOffersOnlyShareAppsEachWithItsText() throws Exception {
        launch();
        addActivity("com.facebook.katana", "com.facebook.Share", share());
        addActivity("com.google.android.gm", "com.google.android.gm.Compose", share());
        addActivity("com.google.android.apps.docs", "com.google.android.apps.docs.UploadSharedItemActivity", share());
        addActivity("com.android.email", "com.android.email.Compose", share());
        addActivity("com.example.notes", "com.example.notes.Share", share());
        SharePlugin.instance().shareContent("Mail title", "Mail body", "Message title", "Message body", null);
        Map<String, String> apps = new HashMap<>();
        assertEquals("com.android.email", chosen(apps).getPackage());
        // Of the five share apps, only Facebook and Gmail get their own initial intents, each with
        // a different text. The chooser's own intent is addressed to com.android.email.
        assertEquals(Map.of("com.facebook.katana", "Mail body", "com.google.android.gm", "Message body\nMail body"), apps);

        SharePlugin.instance().sendEmail("Hi", "Play with me", "me@example.com", null);
        Intent mail = chosen(new HashMap<>());
        // With no attachment the mail still uses the message/rfc822 type and carries no stream.
        assertEquals("message/rfc822", mail.getType());
        assertFalse(mail.hasExtra(Intent.EXTRA_STREAM));
    }

    private UnityPlayerActivity launch() throws Exception {
        GameTestSupport.startWorkManager();
        // The launched activity is both returned and kept in the field that started() reads from.
        return activity = GameTestSupport.launch(null).get();
    }

    /** Another app is handed a content URI that it may read, and the URI leads to the file. */
    private void assertSharesFile(Intent intent, File file) {
        // The typed getParcelableExtra overload requires API 33 or later on the runtime.
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", stream.getScheme());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Builds and creates a FileProvider from the provider registered for the URI's authority,
        // so the resolver query below has a provider to answer it.
        Robolectric.buildContentProvider(FileProvider.class).create(pm.resolveContentProvider(stream.getAuthority(), 0));
        try (Cursor found = app.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(found.moveToFirst());
            // DISPLAY_NAME and SIZE must match the file written earlier: its name and its 3 bytes.
            assertEquals(file.getName(), found.getString(found.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), found.getLong(found.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    private Intent started() {
        // Returns null once the queue is empty, which the no-Twitter case relies on.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void addActivity(String packageName, String name, IntentFilter filter) {
        ComponentName component = new ComponentName(packageName, name);
        shadowOf(pm).addActivityIfNotPresent(component);
        shadowOf(pm).addIntentFilterForActivity(component, filter);
    }

    private static IntentFilter launcher() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }

    private static IntentFilter share() throws IntentFilter.MalformedMimeTypeException {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Any MIME type matches, so this filter takes both image shares and text-only shares.
        filter.addDataType("*/*");
        return filter;
    }

    /** The started chooser's own intent; texts gets each extra app's text by package. */
    private Intent chosen(Map<String, String> texts) {
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Parcelable[] apps = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // A chooser without initial intents leaves the map untouched, so a caller's empty map
        // stays empty.
        for (int i = 0; apps != null && i < apps.length; i++) {
            texts.put(((Intent) apps[i]).getComponent().getPackageName(), ((Intent) apps[i]).getStringExtra(Intent.EXTRA_TEXT));
        }
        // Returns the target intent wrapped in EXTRA_INTENT, not the chooser intent itself.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
