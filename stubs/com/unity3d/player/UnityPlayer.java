// Stand-in for Unity's player view (part of the Unity engine, which no machine here has).
// It is a plain FrameLayout; UnitySendMessage keeps and prints what the game's C# side would receive.
package com.unity3d.player;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    /** Each message as "gameObject.method(message)", in the order sent. */
    public static final List<String> sentMessages = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
    }

    public View getView() {
        return this;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        sentMessages.add(line);
        System.out.println("UnitySendMessage " + line);
    }
}
