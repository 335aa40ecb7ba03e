/**
 * Stand-in for a Firebase Auth user: its id token is an unsigned JWT-shaped string,
 * base64url({"alg":"none","typ":"JWT"}) + "." + base64url({"provider":..,"token":..}) + ".".
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class FirebaseUser {
    private final String idToken;

    FirebaseUser(String provider, String token) {
        String header = "{\"alg\":\"none\",\"typ\":\"JWT\"}";
        String payload = "{\"provider\":" + JSONObject.quote(provider)
                + ",\"token\":" + JSONObject.quote(token) + "}";
        idToken = base64Url(header) + "." + base64Url(payload) + ".";
    }

    /**
     * forceRefresh is ignored; real Firebase returns a signed token, not this fixed unsigned one.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(idToken));
    }

    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
