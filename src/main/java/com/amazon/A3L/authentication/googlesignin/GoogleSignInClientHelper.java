/*
 * Thin wrapper that forwards the sign-in intent, sign-out and access revocation to the
 * GoogleSignInClient fixed at construction, returning Google's own Intent and Tasks unchanged;
 * GoogleSignInHelper builds a new one for each A3LSignInClient.
 */
package com.amazon.A3L.authentication.googlesignin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClientHelper {
    private final GoogleSignInClient googleSignInClient;
    private final GoogleAuthHelper googleAuthHelper;

    public GoogleSignInClientHelper(GoogleSignInClient client, GoogleAuthHelper helper){
        this.googleSignInClient = client;
        this.googleAuthHelper = helper;
    }

    public Intent getSignInIntent(){
        return googleSignInClient.getSignInIntent();
    }

    public Task<Void> revokeAccess(){
        return googleSignInClient.revokeAccess();
    }

    public Task<Void> signOut(){
        return googleSignInClient.signOut();
    }
}
