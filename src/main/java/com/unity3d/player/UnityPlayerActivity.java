/*
 * Hosts the Unity player view and forwards lifecycle, new-intent, activity-result and permission
 * callbacks to the ActivityHelper singleton. On the way up (create, start, resume, new intent and
 * results) super runs before the helper. On the way down (pause, stop and destroy) the helper runs
 * first, while the activity has not yet left its earlier state.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renbevo.helpers.ActivityHelper;

/**
 * The game's activity: shows the Unity player and feeds every plugin its lifecycle through
 * ActivityHelper.
 */
public class UnityPlayerActivity extends Activity {
    /**
     * This is null until onCreate has run, and subclasses can reach it because it is protected.
     */
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        // The helper receives the activity and player here, before any later forward reaches the
        // same singleton.
        ActivityHelper.instance().init(this, mUnityPlayer);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityHelper.instance().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityHelper.instance().onResume();
    }

    @Override
    protected void onPause() {
        ActivityHelper.instance().onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        ActivityHelper.instance().onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        ActivityHelper.instance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ActivityHelper.instance().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityHelper.instance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ActivityHelper.instance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
