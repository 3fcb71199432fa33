/*
 * Stand-in for com.amazon.A3L.authentication.api.signin.A3LSignInClient of the A3L sign-in SDK
 * (not served): a client over one of the SDK's client helpers.
 */
package com.amazon.A3L.authentication.api.signin;

import android.content.Intent;

import com.amazon.A3L.authentication.appauth.AppAuthSignInClientHelper;
import com.amazon.A3L.authentication.googlesignin.GoogleSignInClientHelper;
import com.google.android.gms.tasks.Task;

public class A3LSignInClient {
    private final AppAuthSignInClientHelper appAuthClient;
    private final GoogleSignInClientHelper googleClient;

    public A3LSignInClient(AppAuthSignInClientHelper appAuthClient) {
        this.appAuthClient = appAuthClient;
        this.googleClient = null;
    }

    public A3LSignInClient(GoogleSignInClientHelper googleClient) {
        this.appAuthClient = null;
        this.googleClient = googleClient;
    }

    public Intent getSignInIntent() {
        return appAuthClient != null ? appAuthClient.getSignInIntent() : googleClient.getSignInIntent();
    }

    public Task<Void> signOut() {
        return appAuthClient != null ? appAuthClient.signOut() : googleClient.signOut();
    }
}
