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
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import game.android.res.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchOverlaysTheLoadingAnimationAndStoresTheLocale() throws Exception {
        GameTestSupport.startWorkManager();
        UnityPlayerActivity activity = GameTestSupport.launch(null).get();
        View loading = activity.findViewById(android.R.id.content).findViewWithTag("loadingDialogView");
        ImageView image = activity.findViewById(R.id.imageView);
        assertSame(loading, image);
        assertTrue(image.getDrawable() instanceof AnimationDrawable);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((AnimationDrawable) image.getDrawable()).isRunning());
        assertEquals("en-US", activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getString("i18n", null));
    }
}
