/*
 * Stand-in for the Unity engine's UnityPlayer, with only what this plug-in uses: Unity's activity
 * sets currentActivity, and UnitySendMessage, which in a game reaches a GameObject's method, writes
 * "gameObject.method: message" to the Android log under the tag Unity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
