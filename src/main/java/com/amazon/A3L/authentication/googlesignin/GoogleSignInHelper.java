/*
 * Turns A3L sign-in options into a Google-backed A3LSignInClient and converts Google sign-in
 * results into A3LSignInAccount objects. Building a client runs the options through
 * GoogleSignInOptionsHelper, gets a GoogleSignInClient from GoogleAuthHelper, then wraps it in
 * GoogleSignInClientHelper and A3LSignInClient, building a fresh chain on every call. Account
 * lookups use GoogleSignIn's static methods and reuse GoogleAuthHelper's conversion; both helpers
 * come in through the constructor.
 */
package com.amazon.A3L.authentication.googlesignin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;
import com.amazon.A3L.authentication.api.signin.A3LSignInClient;
import com.amazon.A3L.authentication.api.signin.A3LSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

public class GoogleSignInHelper {

    private final GoogleAuthHelper googleAuthHelper;
    private final GoogleSignInOptionsHelper googleSignInOptionsHelper;

    /**
     * The Context and Activity overloads differ only in which GoogleSignIn.getClient overload is
     * used.
     */
    public A3LSignInClient getA3LSignInClient(final Context context, final A3LSignInOptions options){
        GoogleSignInOptions googleSignInOptions = googleSignInOptionsHelper.fetchGoogleSignInOptions(options);
        GoogleSignInClient googleSignInClient = googleAuthHelper.fetchGoogleSignInClient(context, googleSignInOptions);
        GoogleSignInClientHelper googleSignInClientHelper = new GoogleSignInClientHelper(googleSignInClient, googleAuthHelper);
        return new A3LSignInClient(googleSignInClientHelper);
    }

    public A3LSignInClient getA3LSignInClient(final Activity activity, final A3LSignInOptions options){
        GoogleSignInOptions googleSignInOptions = googleSignInOptionsHelper.fetchGoogleSignInOptions(options);
        GoogleSignInClient googleSignInClient = googleAuthHelper.fetchGoogleSignInClient(activity, googleSignInOptions);
        GoogleSignInClientHelper googleSignInClientHelper = new GoogleSignInClientHelper(googleSignInClient, googleAuthHelper);
        return new A3LSignInClient(googleSignInClientHelper);
    }

    public GoogleSignInHelper(GoogleAuthHelper googleAuthHelper, GoogleSignInOptionsHelper googleSignInOptionsHelper){
        this.googleAuthHelper = googleAuthHelper;
        this.googleSignInOptionsHelper = googleSignInOptionsHelper;
    }

    public A3LSignInAccount getLastSignedInAccount(Context context){
        A3LSignInAccount a3LSignInAccount = null;
        // Every failure yields null: when nobody is signed in GoogleSignIn returns null, the
        // conversion then throws on that null, and the empty catch swallows it, so callers must
        // check for null.
        try {
            GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(context);
            a3LSignInAccount = googleAuthHelper.getA3LSignInAccount(googleSignInAccount);
        } catch (Exception e){
        }
        return a3LSignInAccount;
    }

    public Task<A3LSignInAccount> getSignedInAccountFromIntent(Intent signInIntent){
        // Returns at once; the Task completes when Google's does, with errors mapped as in
        // fetchA3LSignInAccountTask.
        Task<GoogleSignInAccount> googleSignInAccountTask = GoogleSignIn.getSignedInAccountFromIntent(signInIntent);
        return googleAuthHelper.fetchA3LSignInAccountTask(googleSignInAccountTask);
    }
}
