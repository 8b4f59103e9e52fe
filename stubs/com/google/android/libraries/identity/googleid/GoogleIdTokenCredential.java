/*
 * Stand-in for Google's GoogleIdTokenCredential, which no registry here serves: createFrom reads
 * the ID token out of a credential's data and throws when the data holds none.
 */
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

public class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    public static final String ID_TOKEN = "idToken";

    private final String idToken;

    private GoogleIdTokenCredential(String idToken) {
        this.idToken = idToken;
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        if (!data.containsKey(ID_TOKEN)) {
            throw new IllegalArgumentException("The credential data holds no Google ID token.");
        }
        return new GoogleIdTokenCredential(data.getString(ID_TOKEN));
    }

    public String getIdToken() {
        return idToken;
    }
}
