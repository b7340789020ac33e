package com.renbevo.plugins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class IntentPlugin extends UnityPlugin {
    /**
     * Names passed to showIntent must match these constants exactly, because Network.valueOf is
     * case-sensitive.
     */
    public enum Network {
        TWITTER,
        GOOGLE_PLUS
    }

    @SuppressLint("StaticFieldLeak")
    private static IntentPlugin instance;

    private File intentFile;
    private String intentText;

    public static final int GAME_REQUEST_WRITE_CALENDAR = 5161086;

    private String machineName, title, description, beginTime, endTime;
    private SimpleDateFormat sdf;

    /**
     * A missing image file is logged and the text is still shared without an attachment. An
     * unknown app name makes valueOf throw, and that exception, like any other here, is only
     * logged.
     */
    public void showIntent(String app, String intentText, String imagePathName) {
        try {
            Log.i(TAG, "showIntent <network: " + app + ", text:" + intentText + ", img:" + imagePathName +" >");
            if (app == null) {
                return;
            }

            File intentFileInstance = null;
            File imageFile = null;
            if(imagePathName != null) {
                imageFile = new File(imagePathName);
            }

            if (imageFile != null && !imageFile.exists()) {
                Log.i(TAG, "File doesn't exists <" + imagePathName + ">");
            }
            else {
                intentFileInstance = imageFile;
            }

            Network network = Network.valueOf(app);

            switch (network) {
                case TWITTER:
                    if (this.isTwitterInstalled()) {
                        this.showTwitterIntent(intentText, intentFileInstance);
                    }
                case GOOGLE_PLUS:
                    // TODO: GOOGLE PLUS
            }
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
    }

    public boolean isTwitterInstalled() {
        return this.isPackageInstalled(this.getPackageName(Network.TWITTER));
    }

    private String getPackageName(Network network) {
        String packageName = "";

        switch (network) {
            case TWITTER:
                packageName = "com.twitter.android";
                break;
            case GOOGLE_PLUS:
                break;
        }

        return packageName;
    }

    private String getActivityName(Network network) {
        String activityName = "";

        String packageName = this.getPackageName(network);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("*/*");
        List<ResolveInfo> resInfos = unityActivity.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

        for(ResolveInfo resolveInfo : resInfos) {
            if (resolveInfo.activityInfo.packageName.contains(packageName)) {
                Log.i(TAG, "resolveInfo.activityInfo.packageName: " + resolveInfo.activityInfo.packageName);
                Log.i(TAG, "resolveInfo.activityInfo.name: " + resolveInfo.activityInfo.name);

                activityName = resolveInfo.activityInfo.name;
                break;
            }
        }

        return activityName;
    }

    private void showTwitterIntent(String comment, File file) {
        Log.i(TAG, "begin showTwitterIntent!!");
        this.startActivity(comment, file, this.getPackageName(Network.TWITTER), this.getActivityName(Network.TWITTER));
        Log.i(TAG, "end showTwitterIntent!!");
    }

    /**
     * setClassName makes the intent explicit, so no chooser appears and the share goes only to the
     * given activity.
     */
    private void startActivity(String comment, File file, String packageName, String activityName) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, comment);
        if(file != null) {
            // The FileProvider authority is the app id plus ".fileprovider" and must match a
            // provider declared in the manifest. getUriForFile throws for a file outside that
            // provider's configured paths, and showIntent's catch then logs it. The read grant
            // lets the receiving app open the content URI.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(unityActivity, unityActivity.getPackageName() + ".fileprovider", file));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        shareIntent.setClassName(packageName, activityName);
        safedkStartActivity(unityActivity, shareIntent);
    }

    private boolean isPackageInstalled(String packageName) {
        boolean packageInstalled = false;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("*/*");
        List<ResolveInfo> resInfos = unityActivity.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

        for(ResolveInfo resolveInfo : resInfos) {
            if (resolveInfo.activityInfo.packageName.contains(packageName)) {
                Log.i(TAG, "resolveInfo.activityInfo.packageName: " + resolveInfo.activityInfo.packageName);
                Log.i(TAG, "resolveInfo.activityInfo.name: " + resolveInfo.activityInfo.name);
                packageInstalled = true;
                break;
            }
        }

        return packageInstalled;
    }

    // METHOD: Media Scanner
    // @params path: new file or folder we want to scan to be added to the library
    private void mediaScanIntent(String path) {

        // KitKat and later scan the single file by broadcasting ACTION_MEDIA_SCANNER_SCAN_FILE
        // with its file URI; older releases instead broadcast ACTION_MEDIA_MOUNTED for the path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(new File(path));
            mediaScanIntent.setData(contentUri);
            unityActivity.sendBroadcast(mediaScanIntent);
        } else {
            unityActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
                    .parse("file://" + path)));
        }
    }

    /**
     * Created on first call; every later call returns this same object.
     */
    public static IntentPlugin instance() {
        if(instance == null) {
            instance = new IntentPlugin();
        }
        return instance;
    }

    private IntentPlugin() {
        TAG = "GB: [IntentPlugin]";

        title = "";
        description = "";
        beginTime = "";
        endTime = "";
        sdf = new SimpleDateFormat("MM/dd/yyyy");
    }

    @Override
    public void onCreate(Activity activity, UnityPlayer unityPlayer) {
        super.onCreate(activity, unityPlayer);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Ignores a null intent; otherwise it logs and starts the activity from the given Activity.
     */
    public static void safedkStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
