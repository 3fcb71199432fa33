/*
 * Stand-in for com.google.firebase.auth.AuthCredential (firebase-auth, not served): the tokens a
 * sign-in provider hands to FirebaseAuth.signInWithCredential.
 */
package com.google.firebase.auth;

/**
 * Lacks firebase-auth's getProvider and getSignInMethod.
 */
public class AuthCredential {
    final String idToken;
    final String accessToken;

    AuthCredential(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }
}
