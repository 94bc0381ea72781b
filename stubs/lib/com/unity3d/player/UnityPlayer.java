/*
 * Stand-in for Unity's UnityPlayer (the engine is not available here): holds the current activity
 * and, instead of calling into a game, prints and records each message sent to Unity.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    /** Every UnitySendMessage call, as "gameObject.method: message", oldest first. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + ": " + message;
        System.out.println(line);
        messages.add(line);
    }
}
