/*
 * Opens the Apple sign-in web page from a Unity game on Android and reports failures back to Unity
 * by name. openLogin checks that Unity has a current activity and that the URL is not blank, then
 * switches to the UI thread to try a Custom Tab first and a plain browser view as the fallback.
 * Only when both launches throw does sendError reach Unity; a page that opens sends nothing back.
 */
package com.calrarel.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import com.unity3d.player.UnityPlayer;

public final class StoneAppleAuth {
    private static final String TAG = "StoneAppleAuth";

    private StoneAppleAuth() {
    }

    /**
     * gameObjectName and errorMethod name the Unity receiver and its method that get the failure
     * text.
     */
    public static void openLogin(final String authUrl, final String gameObjectName, final String errorMethod) {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            sendError(gameObjectName, errorMethod, "Unity Android activity is missing.");
            return;
        }

        // A URL of only spaces counts as missing, so the launch is never tried with it.
        if (authUrl == null || authUrl.trim().isEmpty()) {
            sendError(gameObjectName, errorMethod, "Apple authentication URL is missing.");
            return;
        }

        // The launch is posted to the UI thread, so openLogin returns before the page opens and
        // any error arrives later.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri uri = Uri.parse(authUrl);
                    CustomTabsIntent intent = new CustomTabsIntent.Builder()
                        .setShowTitle(true)
                        .build();
                    intent.launchUrl(activity, uri);
                } catch (Exception error) {
                    Log.w(TAG, "Custom Tab failed, trying browser fallback.", error);
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
                        activity.startActivity(intent);
                    } catch (Exception fallback) {
                        Log.e(TAG, "Failed to open Apple authentication.", fallback);
                        // If the exception has no message, string concatenation turns it into the
                        // text "null".
                        sendError(gameObjectName, errorMethod, "Failed to open Apple authentication: " + fallback.getMessage());
                    }
                }
            }
        });
    }

    private static void sendError(String gameObjectName, String method, String message) {
        // A null message is replaced by a generic failure text, so Unity always gets a string.
        UnityPlayer.UnitySendMessage(gameObjectName, method, message == null ? "Apple authentication failed." : message);
    }
}
