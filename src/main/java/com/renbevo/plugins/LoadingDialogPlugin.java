/*
 * Shows an animated loading overlay on top of the Unity view. onCreate inflates the overlay, adds
 * it to the UnityPlayer on the UI thread and starts its frame animation. RemoveView later finds
 * the overlay by its tag and removes it, and ShowImageView makes the animated image visible.
 */
package com.renbevo.plugins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import game.android.res.R;

public class LoadingDialogPlugin extends UnityPlugin {
    @SuppressLint("StaticFieldLeak")
    private static LoadingDialogPlugin instance;

    private ImageView imageView;

    AnimationDrawable animacion;

    private String gameObjectName = "NativeCallbacks";
    private SharedPreferences sharedpreferences;

    private boolean hideForThisGame = false;

    private boolean hideLoadingAnimation = false;

    private LoadingDialogPlugin() {
        TAG = "LoadingDialog";
    }

    public static LoadingDialogPlugin instance() {
        if (instance == null) {
            instance = new LoadingDialogPlugin();
        }
        return instance;
    }

    @Override
    public void onCreate(final Activity activity, final UnityPlayer uPlayer) {
        super.onCreate(activity, uPlayer);
        try
        {
            final View loadingDialogView = activity.getLayoutInflater().inflate(R.layout.activity_loading_dialog, null);
            // The tag is how RemoveView finds this view again, since no field keeps a reference to
            // it.
            loadingDialogView.setTag("loadingDialogView");
            activity.runOnUiThread(new Runnable() {
                @SuppressLint("WrongConstant")
                @Override
                public void run() {
                    uPlayer.addView(loadingDialogView);
                }
            });

            imageView = activity.findViewById(R.id.imageView);

            // Animation
            animacion = (AnimationDrawable) imageView.getDrawable();
            // The cast above requires the layout's image drawable to be an AnimationDrawable;
            // posting start() queues it on the view's UI thread.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    animacion.start();
                }
            });
        }
        catch(Exception ex)
        {
            // Any failure in inflating, finding the image or casting its drawable lands here and
            // marks the overlay as unavailable.
            hideForThisGame = true;
        }

        Log.i("LoadingDialogPlugin", "...onCreate()");
    }

    public void RemoveView(){
        // Requires onCreate to have added the tagged view; the lookup runs on the calling thread
        // and only the removal moves to the UI thread.
        final View loadingDialogView = unityPlayer.getView().findViewWithTag("loadingDialogView");
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                unityPlayer.removeView(loadingDialogView);
            }
        });
    }

    public void ShowImageView() {
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // imageView stays null if onCreate failed before finding it.
                if(imageView != null){
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void ShowOnlyLoadAnim() {
        ShowImageView();
    }

}
