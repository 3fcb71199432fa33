/*
 * Stand-in for com.amazon.A3L.authentication.api.signin.A3LSignInStatusCodes of the A3L sign-in SDK
 * (not served). The SDK's codes are Google Sign-In's (7 network error, 8 internal error, 12501
 * sign-in cancelled, ...), so their names come from Play Services' GoogleSignInStatusCodes.
 */
package com.amazon.A3L.authentication.api.signin;

import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;

public class A3LSignInStatusCodes {
    private A3LSignInStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        return GoogleSignInStatusCodes.getStatusCodeString(statusCode);
    }
}
