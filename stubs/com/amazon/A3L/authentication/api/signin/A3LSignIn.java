/*
 * Stand-in for com.amazon.A3L.authentication.api.signin.A3LSignIn of the A3L sign-in SDK (not
 * served): hands each call to the helper of the route A3LAuth.init chose.
 */
package com.amazon.A3L.authentication.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.amazon.A3L.authentication.A3LAuth;
import com.amazon.A3L.authentication.appauth.AppAuthSignInHelper;
import com.google.android.gms.tasks.Task;

public class A3LSignIn {
    private A3LSignIn() {
    }

    public static A3LSignInClient getClient(Activity activity, A3LSignInOptions options) {
        AppAuthSignInHelper appAuth = A3LAuth.getAppAuthSignInHelper();
        return appAuth != null ? appAuth.getA3LSignInClient(activity, options)
                : A3LAuth.getGoogleSignInHelper().getA3LSignInClient(activity, options);
    }

    /** The account saved by the last sign-in, or null. */
    public static A3LSignInAccount getLastSignedInAccount(Context context) {
        AppAuthSignInHelper appAuth = A3LAuth.getAppAuthSignInHelper();
        return appAuth != null ? appAuth.getLastSignedInAccount()
                : A3LAuth.getGoogleSignInHelper().getLastSignedInAccount(context);
    }

    /** Completes the sign-in from the result data of the sign-in intent. */
    public static Task<A3LSignInAccount> getSignedInAccountFromIntent(Intent data) {
        AppAuthSignInHelper appAuth = A3LAuth.getAppAuthSignInHelper();
        return appAuth != null ? appAuth.getSignedInAccountFromIntent(data)
                : A3LAuth.getGoogleSignInHelper().getSignedInAccountFromIntent(data);
    }
}
