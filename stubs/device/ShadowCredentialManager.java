/*
 * Stand-in for the device's credential service and its Google account provider: a Robolectric
 * shadow of the system CredentialManager. getCredential answers with an unsigned ID token (JWT) for
 * the device's first Google account and the option's server client ID, or with TYPE_NO_CREDENTIAL.
 */
package device;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    /**
     * Unlike the system CredentialManager, this shadow ignores cancellationSignal and reads only
     * the first credential option of the request.
     */
    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        String clientId = request.getCredentialOptions().get(0).getCredentialRetrievalData()
            .getString(GetSignInWithGoogleOption.SERVER_CLIENT_ID);
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (accounts.length == 0) {
            executor.execute(() -> callback.onError(new GetCredentialException(
                GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account is on this device.")));
            return;
        }
        String payload = "{\"aud\":" + JSONObject.quote(clientId) + ",\"email\":" + JSONObject.quote(accounts[0].name) + "}";
        Bundle data = new Bundle();
        // The token is unsigned, with alg none and an empty third part, unlike the signed ID
        // tokens Google returns.
        data.putString(GoogleIdTokenCredential.ID_TOKEN,
            base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(payload) + ".");
        Credential credential = new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
