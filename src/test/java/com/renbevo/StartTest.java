/*
 * Checks what launching the game sets up on the Android side. It covers the loading overlay and
 * its animation, the stored locale, the plugins bound to the activity, the build information and
 * the device-model filter. The @Before method gives each test a fresh WorkManager and a newly
 * launched UnityPlayerActivity.
 */
package com.renbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.renbevo.helpers.ActivityHelper;
import com.renbevo.helpers.ModelFilter;
import com.renbevo.plugins.LoadingDialogPlugin;
import com.renbevo.plugins.UnityPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.util.List;

import game.android.res.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private UnityPlayerActivity activity;

    @Before
    public void launch() throws Exception {
        GameTestSupport.startWorkManager();
        activity = GameTestSupport.launch(null).get();
    }

    @Test
    public void launchOverlaysTheLoadingAnimationStoresTheLocaleAndStartsEveryPlugin() throws Exception {
        View loading = activity.findViewById(android.R.id.content).findViewWithTag("loadingDialogView");
        ImageView image = activity.findViewById(R.id.imageView);
        assertSame(loading, image);
        // The animation is expected to be running only after queued main-thread work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((AnimationDrawable) image.getDrawable()).isRunning());
        // en-US matches Robolectric's default locale.
        assertEquals("en-US", activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getString("i18n", null));

        Field pluginsField = ActivityHelper.class.getDeclaredField("plugins");
        Field activityField = UnityPlugin.class.getDeclaredField("unityActivity");
        pluginsField.setAccessible(true);
        activityField.setAccessible(true);
        // plugins is private, so reflection reads it. Eleven are expected, each holding this
        // activity and reporting false from isHD.
        List<?> plugins = (List<?>) pluginsField.get(ActivityHelper.instance());
        assertEquals(11, plugins.size());
        for (Object plugin : plugins) {
            assertSame(activity, activityField.get(plugin));
            assertEquals(false, ((UnityPlugin) plugin).isHD());
        }
    }

    @Test
    public void buildInfo() throws Exception {
        String log = ActivityHelper.instance().getGitHubLog();
        // The embedded log is expected to hold 20 lines, checked by its first hash and last
        // subject.
        assertEquals(20, log.split("\n").length);
        assertTrue(log.startsWith("102dba30e ") && log.endsWith(" Some fixes\n"));
        JSONObject versions = new JSONObject(ActivityHelper.instance().getSDKVersions());
        // helpshift is present with a JSON null, so has and isNull are both true.
        assertTrue(versions.has("helpshift") && versions.isNull("helpshift"));
        assertEquals("4.28.0", versions.getString("adjust"));
    }

    @Test
    public void theLoadingOverlayIsShownAndRemoved() {
        ImageView image = activity.findViewById(R.id.imageView);
        image.setVisibility(View.GONE);
        LoadingDialogPlugin.instance().ShowOnlyLoadAnim();
        assertEquals(View.VISIBLE, image.getVisibility());
        LoadingDialogPlugin.instance().RemoveView();
        // After RemoveView the view is no longer in the hierarchy, not merely hidden.
        assertNull(activity.findViewById(R.id.imageView));
    }

    @Test
    public void theModelFilterPicksTheActivityOnlyForListedModels() {
        String[] candidates = {UnityPlayerActivity.class.getName()};
        // Robolectric's default model is not listed, so nothing is picked. Setting HTC One picks
        // the activity, and a name with no class behind it still gives null.
        assertNull(ModelFilter.filterActivity(candidates));
        ShadowBuild.setModel("HTC One");
        assertSame(UnityPlayerActivity.class, ModelFilter.filterActivity(candidates));
        assertNull(ModelFilter.filterActivity(new String[] {"com.renbevo.NoSuchActivity"}));
    }
}
