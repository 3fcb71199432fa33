/*
 * Stand-in for com.google.firebase.auth.AuthResult (firebase-auth, not served): the result of a
 * sign-in Task. The app reads the signed-in user through FirebaseAuth.getCurrentUser().
 */
package com.google.firebase.auth;

/**
 * Lacks firebase-auth's getUser.
 */
public interface AuthResult {
}
