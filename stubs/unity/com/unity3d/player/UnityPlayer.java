package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player, which the plug-in runs inside: it holds the activity Unity runs in
 * and, instead of handing messages to the game's objects, logs each one under TAG so a run and a
 * test can read them.
 */
public class UnityPlayer {
    public static final String TAG = "Unity";
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + "(" + message + ")");
    }
}
