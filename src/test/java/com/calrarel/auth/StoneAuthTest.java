/*
 * Both calls as a game makes them, with a Robolectric activity as Unity's current activity; each
 * message that Unity gets is read back from the log.
 */
package com.calrarel.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.credentials.Credential;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Each test stands in for the game: it calls the plug-in's static entry points, and the
 * UnityPlayer stub writes every message it would send to Unity into the log under the tag Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class StoneAuthTest {
    /**
     * The first test compares this against the started intent's data through Uri.parse, so the URL
     * must survive parsing unchanged.
     */
    private static final String URL = "https://appleid.apple.com/auth/authorize?client_id=game";
    /**
     * The Google account test expects this value back as the aud claim of the ID token that
     * ShadowCredentialManager builds.
     */
    private static final String CLIENT_ID = "game-id";

    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it can start other
        // activities like a running game's activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // UnityPlayer.currentActivity is a static field shared by all tests, and some tests set it
        // to null, so it is reset before every test.
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void opensTheAppleUrlAsACustomTabAndSendsNothing() {
        StoneAppleAuth.openLogin(URL, "Auth", "OnError");
        // Runs every task queued on the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();

        // This is null if no activity was started, and the next line then fails with a
        // NullPointerException.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse(URL), page.getData());
        // The Custom Tabs session extra tells a Custom Tab apart from a plain browser VIEW intent.
        assertTrue(page.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void sendsEachAppleErrorToTheErrorMethod() {
        // A blank URL gives the first expected error.
        StoneAppleAuth.openLogin(" ", "Auth", "OnError");
        // No activity on the device can show the page, so the Custom Tab and the browser both throw.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        StoneAppleAuth.openLogin(URL, "Auth", "OnError");
        shadowOf(Looper.getMainLooper()).idle();
        // A null activity gives the third expected error, with no looper idle after it.
        UnityPlayer.currentActivity = null;
        StoneAppleAuth.openLogin(URL, "Auth", "OnError");

        // The middle message ends with the exception text, which here is the VIEW action string.
        // Only one message is expected, although both ways of opening the page fail.
        assertEquals(List.of(
            "Auth.OnError: Apple authentication URL is missing.",
            "Auth.OnError: Failed to open Apple authentication: " + Intent.ACTION_VIEW,
            "Auth.OnError: Unity Android activity is missing."), unityMessages());
    }

    @Test
    public void sendsTheGoogleIdTokenOfTheDeviceAccount() throws Exception {
        // The account type must be com.google, because ShadowCredentialManager only looks up
        // accounts of that type.
        AccountManager.get(activity).addAccountExplicitly(new Account("player@example.com", "com.google"), null, null);

        StoneGoogleAuth.signIn(CLIENT_ID, "Auth", "OnToken", "OnError");
        shadowOf(Looper.getMainLooper()).idle();

        List<String> messages = unityMessages();
        assertEquals(1, messages.size());
        // Strips the "receiver.method: " prefix that the UnityPlayer stub adds, which leaves only
        // the token.
        String token = messages.get(0).substring("Auth.OnToken: ".length());
        // A JWT is header.payload.signature. For "h.p." the split gives ["h", "p"], because
        // trailing empty strings are dropped, so index 1 is the payload. The URL decoder is needed
        // because the shadow encodes URL-safe and without padding, which Java's decoder accepts.
        JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
        assertEquals(CLIENT_ID, payload.getString("aud"));
        assertEquals("player@example.com", payload.getString("email"));
    }

    @Test
    public void sendsEachGoogleErrorToTheErrorMethod() {
        // No account is added in this test, so the shadow reports TYPE_NO_CREDENTIAL, and its
        // message must reach OnError word for word.
        StoneGoogleAuth.signIn(CLIENT_ID, "Auth", "OnToken", "OnError");
        shadowOf(Looper.getMainLooper()).idle();
        StoneGoogleAuth.signIn(" ", "Auth", "OnToken", "OnError");
        UnityPlayer.currentActivity = null;
        StoneGoogleAuth.signIn(CLIENT_ID, "Auth", "OnToken", "OnError");

        assertEquals(List.of(
            "Auth.OnError: No Google account is on this device.",
            "Auth.OnError: Google Web Client ID is missing.",
            "Auth.OnError: Unity Android activity is missing."), unityMessages());
    }

    @Test
    public void sendsAnErrorForEachCredentialThatHoldsNoToken() throws Exception {
        Bundle emptyToken = new Bundle();
        emptyToken.putString(GoogleIdTokenCredential.ID_TOKEN, "");
        // handleResult is reached by reflection, and invoke gets null as its target, so it must
        // stay a static method with exactly these four parameter types.
        Method handleResult = StoneGoogleAuth.class.getDeclaredMethod(
            "handleResult", GetCredentialResponse.class, String.class, String.class, String.class);
        handleResult.setAccessible(true);
        String googleType = GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL;
        // The order of these four credentials fixes the order of the expected errors: a password,
        // a custom credential of another type, a Google type whose token is an empty string, and a
        // Google type with no token key, for which createFrom throws.
        for (Credential credential : List.of(new PasswordCredential("player", "secret"), new CustomCredential("other", new Bundle()),
                new CustomCredential(googleType, emptyToken), new CustomCredential(googleType, new Bundle()))) {
            handleResult.invoke(null, new GetCredentialResponse(credential), "Auth", "OnToken", "OnError");
        }

        assertEquals(List.of(
            "Auth.OnError: Unexpected Google credential type.",
            "Auth.OnError: Returned credential is not a Google ID token.",
            "Auth.OnError: Google returned an empty ID token.",
            "Auth.OnError: Unexpected Google credential error: The credential data holds no Google ID token."), unityMessages());
    }

    /**
     * Reads back in order, as plain text, every message logged under the UnityPlayer stub's tag.
     */
    private static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
