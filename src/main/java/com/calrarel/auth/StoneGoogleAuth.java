/*
 * Runs Google sign-in through the Credential Manager and passes the resulting ID token, or an
 * error text, to a named Unity GameObject via UnitySendMessage. signIn checks the activity and web
 * client ID, then builds and starts the credential request on the UI thread. Credential Manager
 * invokes its callbacks on the main executor: onResult hands off to handleResult, which checks the
 * credential's class and type before taking out the token. Every failure path ends in sendError,
 * so a caller waits for exactly one message, on either successMethod or errorMethod.
 */
package com.calrarel.auth;

import android.app.Activity;
import android.util.Log;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.unity3d.player.UnityPlayer;

public final class StoneGoogleAuth {
    private static final String TAG = "StoneGoogleAuth";

    private StoneGoogleAuth() {
    }

    /**
     * webClientId is the OAuth client ID passed to the Google option; the three other strings name
     * the Unity receiver and its success and error methods.
     */
    public static void signIn(final String webClientId, final String gameObjectName, final String successMethod, final String errorMethod) {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            sendError(gameObjectName, errorMethod, "Unity Android activity is missing.");
            return;
        }

        // An ID made only of whitespace is rejected before any request is built.
        if (webClientId == null || webClientId.trim().isEmpty()) {
            sendError(gameObjectName, errorMethod, "Google Web Client ID is missing.");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(webClientId)
                        .build();
                    GetCredentialRequest request = new GetCredentialRequest.Builder()
                        .addCredentialOption(option)
                        .build();

                    CredentialManager credentialManager = CredentialManager.create(activity);
                    // The null argument means no cancellation signal is given, so this request
                    // cannot be cancelled from here once it starts.
                    credentialManager.getCredentialAsync(
                        activity,
                        request,
                        null,
                        activity.getMainExecutor(),
                        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                            @Override
                            public void onResult(GetCredentialResponse response) {
                                handleResult(response, gameObjectName, successMethod, errorMethod);
                            }

                            @Override
                            public void onError(GetCredentialException error) {
                                // When the exception carries no usable message, its simple class
                                // name is sent instead, so Unity never gets an empty error.
                                String message = error.getMessage();
                                if (message == null || message.trim().isEmpty()) {
                                    message = error.getClass().getSimpleName();
                                }
                                Log.e(TAG, "Google sign-in failed: " + message, error);
                                sendError(gameObjectName, errorMethod, message);
                            }
                        }
                    );
                } catch (Exception error) {
                    Log.e(TAG, "Failed to start Google sign-in.", error);
                    sendError(gameObjectName, errorMethod, "Failed to start Google sign-in: " + error.getMessage());
                }
            }
        });
    }

    /**
     * Turns a successful response into the ID token sent to successMethod, or into an error for
     * any unexpected shape.
     */
    private static void handleResult(
        GetCredentialResponse response,
        String gameObjectName,
        String successMethod,
        String errorMethod
    ) {
        if (response == null) {
            sendError(gameObjectName, errorMethod, "Credential response is null.");
            return;
        }

        Credential credential = response.getCredential();
        // A Google ID token comes back as a CustomCredential, so any other credential class is
        // treated as an error.
        if (!(credential instanceof CustomCredential)) {
            sendError(gameObjectName, errorMethod, "Unexpected Google credential type.");
            return;
        }

        CustomCredential custom = (CustomCredential) credential;
        // The type string must match exactly before the credential's data is parsed as a Google ID
        // token.
        if (!"com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(custom.getType())) {
            sendError(gameObjectName, errorMethod, "Returned credential is not a Google ID token.");
            return;
        }

        try {
            // Parsing is wrapped in try because createFrom or the token read may throw on bad
            // data; that case goes to errorMethod.
            GoogleIdTokenCredential googleCredential = GoogleIdTokenCredential.createFrom(custom.getData());
            String idToken = googleCredential.getIdToken();
            // A null or blank token is reported as an error, so successMethod only ever gets a
            // non-blank token.
            if (idToken == null || idToken.trim().isEmpty()) {
                sendError(gameObjectName, errorMethod, "Google returned an empty ID token.");
                return;
            }
            UnityPlayer.UnitySendMessage(gameObjectName, successMethod, idToken);
        } catch (Exception error) {
            Log.e(TAG, "Unexpected Google credential error.", error);
            sendError(gameObjectName, errorMethod, "Unexpected Google credential error: " + error.getMessage());
        }
    }

    private static void sendError(String gameObjectName, String method, String message) {
        // Swaps a null message for a generic Google failure text before sending it to Unity.
        UnityPlayer.UnitySendMessage(gameObjectName, method, message == null ? "Google sign-in failed." : message);
    }
}
