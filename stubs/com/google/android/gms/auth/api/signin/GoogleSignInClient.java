/** Stand-in for Google Sign-In's client: builds the intent that would open the sign-in screen. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_CLIENT_ID = "serverClientId";

    static String requestedClientId;
    private final String clientId;

    GoogleSignInClient(GoogleSignInOptions options) {
        clientId = options.serverClientId;
    }

    public Intent getSignInIntent() {
        requestedClientId = clientId;
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_CLIENT_ID, clientId);
    }
}
