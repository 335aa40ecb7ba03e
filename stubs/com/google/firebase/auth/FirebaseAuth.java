/** Stand-in for Firebase Auth: a sign-in with a non-blank token (or OAuth provider id) succeeds at once; no network. */
package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return credential == null ? signIn(null, null) : signIn(credential.provider, credential.token);
    }

    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        String providerId = provider == null ? null : provider.getProviderId();
        return signIn(providerId, providerId);
    }

    /** Always null: no sign-in flow is ever left pending. */
    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    private Task<AuthResult> signIn(String provider, String token) {
        // Only blank tokens fail here; Firebase Auth checks credentials with its server.
        if (token == null || token.trim().isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("invalid credential"));
        }
        currentUser = new FirebaseUser(provider, token);
        return Tasks.forResult(new AuthResult(currentUser));
    }
}
