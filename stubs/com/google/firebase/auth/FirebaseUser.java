/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth, not served): the user that
 * FirebaseAuth signed in.
 */
package com.google.firebase.auth;

/**
 * Lacks firebase-auth's getDisplayName, getIdToken and other profile methods.
 */
public class FirebaseUser {
    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    /** The e-mail named in the ID token, or null if it names none. */
    public String getEmail() {
        return email;
    }
}
