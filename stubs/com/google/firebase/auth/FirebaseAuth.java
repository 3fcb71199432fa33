/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth, not served): a plain local
 * sign-in with no network. The signed-in user is held in memory, so a fresh process has none.
 */
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The current user's uid, or null when no one is signed in. */
    public String getUid() {
        FirebaseUser user = currentUser;
        return user == null ? null : user.getUid();
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * Signs in the user the credential's token names: for an ID token in JWT form its "sub" (and
     * "email") claims, otherwise the token itself. The uid is the first 28 hex digits of the
     * SHA-256 of that subject, so the same account gets the same uid every time.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // The token is neither checked nor sent anywhere, and the returned task is already
        // complete. In firebase-auth, by contrast, Firebase's servers verify the credential, the
        // task completes later, and the uid is assigned by the server rather than derived from the
        // token.
        String token = credential.idToken != null ? credential.idToken : credential.accessToken;
        if (token == null) {
            return Tasks.forException(new IllegalArgumentException("The credential holds no token"));
        }
        String subject = token;
        String email = null;
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8));
                subject = claims.getString("sub");
                email = claims.optString("email", null);
            } catch (IllegalArgumentException | JSONException e) {
                // Not a JWT after all: the whole token names the user.
            }
        }
        currentUser = new FirebaseUser(uidOf(subject), email);
        return Tasks.forResult(new AuthResult() {
        });
    }

    private static String uidOf(String subject) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(subject.getBytes(StandardCharsets.UTF_8));
            StringBuilder uid = new StringBuilder();
            for (int i = 0; i < 14; i++) {
                uid.append(String.format("%02x", digest[i]));
            }
            return uid.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
