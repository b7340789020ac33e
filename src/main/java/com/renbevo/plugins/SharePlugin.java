/*
 * Builds Android share, email and SMS intents for a Unity game, launches them from the Unity
 * activity, and copies text to the clipboard. One lazily created instance reads its Context from
 * the base class's getRootContext in onCreate. onCreate must run before any other method, since
 * they all read context or unityActivity. shareContent lists every activity that accepts an image
 * ACTION_SEND, keeps those whose package name matches the filter list, builds one targeted intent
 * per match, and adds them as extra choices to a chooser around a plain email intent. Every launch
 * goes through safedkStartActivity, which logs and then calls startActivity.
 */
package com.renbevo.plugins;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import game.android.res.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SharePlugin extends UnityPlugin {
    /**
     * Created on the first call to instance(); later calls return the same object.
     */
    private static SharePlugin instance;

    /**
     * The constructor sets only TAG, so onCreate must still be called on the returned object
     * before any share method.
     */
    public static SharePlugin instance() {
        if(instance == null) {
            instance = new SharePlugin();
        }
        return instance;
    }

    /**
     * Top-most parent of the Unity activity, set in onCreate; null before that or when the
     * activity was null.
     */
    private Context context;
    /**
     * isShareApp matches these as substrings, not whole names, so an entry accepts any package
     * name that contains it.
     */
    private String[] filterPackageName = { "android.mms",
            "android.apps.docs", // Google Drive
            "android.talk",
            "android.apps.plus",
            "android.email",
            "android.gm",
            "com.facebook",
            "com.twitter",
            "com.whatsapp",
            "android.apps.messaging" // Google messages
    };

    /**
     * Replaces the inherited default so log lines from this class carry the SharePlugin tag.
     */
    private SharePlugin() {
        TAG = SharePlugin.class.getSimpleName();
    }

    /**
     * Returns true at the first filter entry found inside the package name and false when none
     * matches; a null name would throw on contains.
     */
    private boolean isShareApp(String appPackedName){
        for (int i = 0; i < filterPackageName.length; i++) {
            if (appPackedName.contains(filterPackageName[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Activity activity, UnityPlayer player) {
        // Must follow super.onCreate, because getRootContext walks up from the unityActivity that
        // the base call stores.
        super.onCreate(activity, player);
        context = getRootContext();
    }

    /**
     * The email argument only becomes the second line of the body text (content, newline, email);
     * it is not set as a recipient extra.
     */
    public void sendEmail(String title, String content, String email, String pathToFile) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, content + "\n" + email);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.setType("message/rfc822");
            
        // The path is turned into a content URI through the FileProvider whose authority is the
        // package name plus .fileprovider. That provider must be declared and must cover the
        // file's folder, or getUriForFile throws.
        if (pathToFile != null)
        {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(pathToFile));
            if (uri != null) {
                // Replacing the type and granting read permission lets the chosen app open the
                // attached URI.
                sendIntent.setType("application/image");
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        // Always wrapped in a chooser, so the user picks the app each time.
        Intent chooser = Intent.createChooser(sendIntent, "Send mail ...");
        safedkStartActivity(unityActivity, chooser);
    }

    /**
     * An smsto: URI with no number leaves the messaging app to ask for the recipient; the two
     * parts are joined by a newline in sms_body.
     */
    public void sendSMS(String sms_message1, String sms_message2) {
        Intent smsIntent = new Intent ( Intent.ACTION_SENDTO);
        smsIntent.setData(Uri.parse("smsto:"));
        smsIntent.putExtra("sms_body", sms_message1 + "\n" + sms_message2);
        safedkStartActivity(unityActivity, smsIntent);
    }

    /**
     * Texts are mixed per target. The base email intent uses messageTitle as subject and
     * messageBody, newline, emailBody as text. Packages containing android.gm get the same. Other
     * matched apps get emailTitle, newline, emailBody with the same subject. Facebook packages get
     * only emailBody.
     */
    public void shareContent(String emailTitle, String emailBody, String messageTitle, String messageBody, String pathToFile) {
        List<LabeledIntent> intentList = new ArrayList<>();

        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_TEXT, messageBody + "\n" + emailBody);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, messageTitle);
        emailIntent.setType("message/rfc822");

        // The chooser title comes from the game_name string resource.
        Intent chooserIntent = Intent.createChooser(emailIntent, context.getResources().getText(R.string.game_name));

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // Used only to ask the PackageManager which activities accept an image send; it is never
        // launched.
        sendIntent.setType("image/*");

        Uri uri = null;
        if (pathToFile != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            uri = Uri.parse("file://" + pathToFile);
        }

        PackageManager pManager = context.getPackageManager();
        // Flags 0 returns all matching activities, and one package can appear several times; each
        // activity becomes its own entry.
        List<ResolveInfo> resInfo = pManager.queryIntentActivities(sendIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                String intentPackedName = info.activityInfo.packageName;
                Log.i(TAG, intentPackedName + " " + info.activityInfo.name);
                // A package containing android.email gets no entry of its own. The base email
                // intent is pinned to it instead, and when several such packages exist the last
                // one found wins.
                if (intentPackedName.contains("android.email"))
                {
                    emailIntent.setPackage(intentPackedName);
                }
                else if (isShareApp(intentPackedName))
                {
                    Log.i(TAG, "Share using: " + info.activityInfo.name);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setComponent(new ComponentName(intentPackedName, info.activityInfo.name));
                    // Facebook packages get plain text only, with no stream and no subject.
                    if(intentPackedName.contains("facebook"))
                    {
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, emailBody);
                    }
                    else
                    {
                        if (uri != null) {
                            intent.setType("image/jpeg");
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                        }
                        else
                        {
                            intent.setType("text/plain");
                        }

                        // Supress the UploadSharedItemActivity so the user will not be shown the upload Drive options
                        if (intentPackedName.contains("android.apps.docs") && info.activityInfo.name.contains("UploadSharedItemActivity"))
                        {
                            continue;
                        }

                        // Only android.gm packages get messageBody; the other matched apps get
                        // emailTitle in its place.
                        if (intentPackedName.contains("android.gm")) {
                            intent.putExtra(Intent.EXTRA_TEXT, messageBody + "\n" + emailBody);
                            intent.putExtra(Intent.EXTRA_SUBJECT, messageTitle);
                        } else {
                            intent.putExtra(Intent.EXTRA_TEXT, emailTitle + "\n" + emailBody);
                            intent.putExtra(Intent.EXTRA_SUBJECT, messageTitle);
                        }
                    }
                    // The package name is passed as the source package so the ResolveInfo icon
                    // resource is loaded from that app.
                    intentList.add(new LabeledIntent(intent, intentPackedName, info.loadLabel(pManager), info.icon));
                }
            }
        }

        // With no matches the array is empty, and the chooser offers only the apps that handle the
        // base email intent.
        LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        safedkStartActivity(unityActivity, chooserIntent);
    }

    public void copyToClipboard(final String label, final String text){
        Log.i(TAG, "copyToClipboard");
        // Runs on the activity's UI thread; the method returns before the copy happens.
        unityActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(label, text);
                clipboard.setPrimaryClip(clip);
            }
        });
    }

    /**
     * Static, so it takes the activity explicitly; every launch in this class passes
     * unityActivity. A null intent is dropped after the log line is written.
     */
    public static void safedkStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if(intent == null) {return;}
        activity.startActivity(intent);
    }
}
