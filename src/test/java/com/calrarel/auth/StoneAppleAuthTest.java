package com.calrarel.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsIntent;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StoneAppleAuthTest {
    private static final String URL = "https://appleid.apple.com/auth/authorize?client_id=game";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void opensTheUrlAsACustomTabAndSendsNothing() {
        StoneAppleAuth.openLogin(URL, "Auth", "OnError");
        shadowOf(Looper.getMainLooper()).idle();

        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse(URL), page.getData());
        assertTrue(page.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void sendsEachErrorToTheErrorMethod() {
        StoneAppleAuth.openLogin(" ", "Auth", "OnError");
        // No activity on the device can show the page, so the Custom Tab and the browser both throw.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        StoneAppleAuth.openLogin(URL, "Auth", "OnError");
        shadowOf(Looper.getMainLooper()).idle();
        UnityPlayer.currentActivity = null;
        StoneAppleAuth.openLogin(URL, "Auth", "OnError");

        assertEquals(List.of(
            "Auth.OnError: Apple authentication URL is missing.",
            "Auth.OnError: Failed to open Apple authentication: " + Intent.ACTION_VIEW,
            "Auth.OnError: Unity Android activity is missing."), unityMessages());
    }

    private static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
