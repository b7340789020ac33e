/*
 * Runs the game under Robolectric from a script file. play launches the launcher activity, then
 * takes each line that is neither blank nor starting with '#', splits it into words and dispatches
 * it through run. After each line it prints every activity started and every notification not yet
 * shown. run handles the built-in commands (intent, push, install, wait, pause, resume, destroy)
 * and otherwise treats the first word as a class name for a reflective call. The game controller
 * and the set of notifications already printed persist across lines, so each line prints only new
 * output.
 */
package com.renbevo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.renbevo.GameTestSupport;
import com.renbevo.plugins.gcm.FcmMessagingService;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the Unity side: launches the game, then runs each line of the file named by the system
 * property example.input (see sample.txt beside this class's sources) and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Matches runs of non-space characters in which a single-quoted stretch may hold spaces. For
     * example, "push 'title=Hi there' x=1" gives the three tokens push, 'title=Hi there' and x=1.
     */
    private static final Pattern TOKEN = Pattern.compile("(?:'[^']*'|\\S)+");

    private ActivityController<UnityPlayerActivity> game;
    /**
     * Keys have the form "id@when", so a notification still posted from an earlier line is not
     * printed again. One reposted under the same id with a new timestamp is printed again.
     */
    private final Set<String> shownNotifications = new HashSet<>();

    @Test
    public void play() throws Exception {
        // Without the property, the relative default path is resolved against the working
        // directory the runner was started in.
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("example.input", "src/example/resources/sample.txt")));
        GameTestSupport.startWorkManager();
        game = GameTestSupport.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        System.out.println("launched " + game.get().getLocalClassName());
        for (String line : lines) {
            // Blank and '#' lines are skipped before any tokenizing, so every line that reaches
            // words.get(0) yields at least one word.
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            List<String> words = new ArrayList<>();
            for (Matcher m = TOKEN.matcher(line); m.find(); ) {
                // This removes every apostrophe in the token, not only the enclosing quotes, so a
                // value cannot contain one.
                words.add(m.group().replace("'", ""));
            }
            run(words.get(0), words.subList(1, words.size()));
            printWhatCameBack();
        }
    }

    private void run(String command, List<String> args) throws Exception {
        switch (command) {
            case "intent":
                // A first argument of "-" gives an intent with no action or data that carries only
                // the extras. Any other first argument becomes the data URI of an ACTION_VIEW
                // intent.
                Intent intent = args.get(0).equals("-") ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(args.get(0)));
                intent.putExtras(extras(args.subList(1, args.size())));
                // The intent is delivered between pause and resume, the order a running activity
                // receives one in, so onNewIntent and then onResume reach the plugins.
                game.pause().newIntent(intent).resume();
                break;
            case "push":
                // This is the action Firebase uses to hand a message to a messaging service; the
                // key=value words become the message's string extras.
                Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(extras(args));
                // This creates the service and starts it with the message intent, using start id
                // 1, as if the system had delivered it.
                Robolectric.buildService(FcmMessagingService.class, message).create().startCommand(0, 1);
                GameTestSupport.passTime(0, () -> false);
                break;
            case "install":
                install(args.get(0));
                break;
            case "wait":
                // The duration is parsed as a long; a word that is not a number throws
                // NumberFormatException and ends the whole run.
                GameTestSupport.passTime(Long.parseLong(args.get(0)), () -> false);
                break;
            case "pause":
                game.pause();
                break;
            case "resume":
                game.resume();
                break;
            case "destroy":
                // Destroy goes through pause and stop first, so the activity passes each lifecycle
                // step in order. Later lines still act on this same, destroyed controller.
                game.pause().stop().destroy();
                break;
            default:
                // Any other first word must be a fully qualified class name, followed by a method
                // name and its arguments. For example, "com.renbevo.plugins.DeeplinkPlugin
                // getAction" prints "= " and the action. An unknown class throws
                // ClassNotFoundException.
                call(Class.forName(command), args.get(0), args.subList(1, args.size()));
        }
    }

    /** A call as Unity's bridge makes it: on instance() where the class has one, else static. */
    private static void call(Class<?> type, String name, List<String> args) throws Exception {
        // getMethods covers public methods, including inherited ones. The first with a matching
        // name and parameter count is used, so overloads with the same count are not told apart.
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = convert(args.get(i), method.getParameterTypes()[i]);
            }
            // Instance methods run on whatever the class's static instance() returns; a class
            // without instance() throws NoSuchMethodException here.
            Object target = Modifier.isStatic(method.getModifiers()) ? null : type.getMethod("instance").invoke(null);
            Object result = method.invoke(target, values);
            // Void methods print nothing; anything else prints through string concatenation, so a
            // null result shows as "= null".
            if (method.getReturnType() != void.class) {
                System.out.println("= " + result);
            }
            return;
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " with " + args.size() + " arguments");
    }

    private static Object convert(String arg, Class<?> type) {
        // The word "null" gives null for any parameter type; for an int or boolean parameter,
        // invoke then throws IllegalArgumentException.
        if (arg.equals("null")) {
            return null;
        } else if (type == String[].class) {
            // "-" stands for an empty array; otherwise the word is split on commas, so "a,b"
            // becomes {"a", "b"}.
            return arg.equals("-") ? new String[0] : arg.split(",");
        } else if (type == Uri.class) {
            return Uri.parse(arg);
        } else if (type == int.class) {
            return Integer.parseInt(arg);
        } else if (type == boolean.class) {
            // parseBoolean returns true only for "true" in any letter case; every other word
            // becomes false.
            return Boolean.parseBoolean(arg);
        }
        // Other parameter types get the raw string, which invoke accepts only where the type can
        // hold a String.
        return arg;
    }

    private static Bundle extras(List<String> pairs) {
        Bundle bundle = new Bundle();
        for (String pair : pairs) {
            // The split is at the first '=', so "a=b=c" gives key "a" and value "b=c". A word
            // without '=' makes substring(0, -1) throw. Values are always stored as strings.
            bundle.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return bundle;
    }

    /** The device gets an app with a launcher activity and a share activity. */
    private void install(String packageName) throws IntentFilter.MalformedMimeTypeException {
        // Registers a package with two activities, packageName.MainActivity and
        // packageName.ShareActivity. The first matches MAIN with LAUNCHER; the second matches SEND
        // with DEFAULT for any MIME type.
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        shadowOf(game.get().getPackageManager()).installPackage(app);
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        ComponentName share = new ComponentName(packageName, packageName + ".ShareActivity");
        IntentFilter launch = new IntentFilter(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("*/*");
        shadowOf(game.get().getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(game.get().getPackageManager()).addActivityIfNotPresent(share);
        shadowOf(game.get().getPackageManager()).addIntentFilterForActivity(launcher, launch);
        shadowOf(game.get().getPackageManager()).addIntentFilterForActivity(share, send);
    }

    private void printWhatCameBack() {
        Activity activity = game.get();
        // getNextStartedActivity removes each intent as it returns it, so looping until null
        // drains the queue and each start is printed once.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started " + describe(started));
        }
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // getActiveNotifications lists everything still posted, old and new; the set check below
        // keeps earlier ones from printing again.
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            if (shownNotifications.add(posted.getId() + "@" + notification.when)) {
                System.out.println("notification id=" + posted.getId() + " channel=" + notification.getChannelId()
                        + " title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    private static String describe(Object value) {
        // Arrays are rendered element by element, so an Intent[] extra such as a chooser's initial
        // intents shows each intent in full.
        if (value instanceof Object[]) {
            List<String> items = new ArrayList<>();
            for (Object item : (Object[]) value) {
                items.add(describe(item));
            }
            return items.toString();
        } else if (!(value instanceof Intent)) {
            return String.valueOf(value);
        }
        Intent intent = (Intent) value;
        StringBuilder text = new StringBuilder("{action=" + intent.getAction() + " data=" + intent.getData()
                + " type=" + intent.getType() + " component=" + intent.getComponent());
        // getExtras is null when the intent has no extras at all; each extra's value is rendered
        // recursively through describe.
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                text.append(' ').append(key).append('=').append(describe(intent.getExtras().get(key)));
            }
        }
        return text.append('}').toString();
    }
}
