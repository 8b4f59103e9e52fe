/*
 * Plays Unity's part on the Robolectric device, outside the test run: opens the Apple sign-in page
 * for appleUrl and prints it, then signs in with googleClientId, after adding googleAccount, if
 * given, to the device. Unity's messages print as "I/Unity: receiver.method: message".
 */
package com.calrarel.auth;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsIntent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        String account = System.getProperty("googleAccount", "");
        if (!account.isEmpty()) {
            AccountManager.get(activity).addAccountExplicitly(new Account(account, "com.google"), null, null);
        }
        ShadowLog.stream = System.out;

        StoneAppleAuth.openLogin(System.getProperty("appleUrl"), "AuthReceiver", "OnAppleError");
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(activity).getNextStartedActivity();
        if (page != null) {
            System.out.println("Opened page: " + page.getAction() + " " + page.getData()
                + (page.hasExtra(CustomTabsIntent.EXTRA_SESSION) ? " (Custom Tab)" : " (browser)"));
        }

        StoneGoogleAuth.signIn(System.getProperty("googleClientId"), "AuthReceiver", "OnGoogleToken", "OnGoogleError");
        shadowOf(Looper.getMainLooper()).idle();
    }
}
