/*
 * Stand-in for com.google.firebase.auth.GoogleAuthProvider (firebase-auth, not served).
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        // Takes two nulls, unlike firebase-auth, which throws IllegalArgumentException here.
        return new AuthCredential(idToken, accessToken);
    }
}
