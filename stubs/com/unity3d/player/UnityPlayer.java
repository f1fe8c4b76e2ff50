/*
 * Stand-in for Unity's UnityPlayer (Unity is an engine and is not rebuilt here): only what the
 * plug-in calls. UnitySendMessage prints each message and keeps it for a run to read.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Each message as "gameObject.method message", oldest first. */
    public static final List<String> messages = new CopyOnWriteArrayList<String>();

    /**
     * Unity calls the game object's method; this stub only prints and records.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + " " + message;
        System.out.println("Unity received: " + line);
        messages.add(line);
    }
}
