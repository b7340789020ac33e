/*
 * Base class for the Unity-side Android plugins. onCreate stores the hosting activity and player
 * and derives the hd flag, and subclasses override the empty lifecycle and callback hooks they
 * need. getRootContext and allowedSDK are helpers for subclasses.
 */
package com.renbevo.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.unity3d.player.UnityPlayer;

public class UnityPlugin 
{
	protected String TAG = "UnityPlugin";
	
	/**
	 * True when the activity class's Java package ends in .hd, e.g. com.x.hd gives true and
	 * com.x.hdgame false; set only in onCreate.
	 */
	protected boolean hd = false;
	protected Activity unityActivity;
	protected UnityPlayer unityPlayer;
	
    protected UnityPlugin() {}

    public void onCreate(Activity activity, UnityPlayer player) {
        unityActivity = activity;
        unityPlayer = player;
        determineHD();
	}

    private void determineHD() {
        final Class<? extends Activity> activityClass = unityActivity.getClass();
        final String activityPackageName = activityClass.getPackage().getName();

        hd = activityPackageName.endsWith(".hd");
    }
    
    public boolean isHD() {
    	return hd;
    }
        
    public void onStart(){}
    public void onStop(){}
    public void onResume(){}
    public void onPause(){}
    public void onDestroy(){}

    public void onActivityResult(int requestCode, int resultCode, Intent data){}
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){}
    public void onNewIntent(Intent intent){}
    public void onClick(View v){}
    
    protected Context getRootContext() {
        if (unityActivity == null) {
            Log.w(TAG, "UnityActivity is null, can't getRootContext()");
            return null;
        }
        // Walk up to the top-most parent activity
        Activity root = unityActivity;
        // Stops at the first activity with no parent; for an activity not embedded in another, the
        // result is unityActivity itself.
        while (root.getParent() != null) {
            root = root.getParent();
        }
        return root;
    }
    
    protected boolean allowedSDK(int apiVersion) {
		// True on this device's API level or any lower one, e.g. allowedSDK(28) is true on 26 and
		// 28 and false on 29.
		return Build.VERSION.SDK_INT <= apiVersion;
	}
}
