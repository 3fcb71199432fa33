/*
 * Stand-in for com.amazon.A3L.authentication.api.signin.A3LSignInAccount of the A3L sign-in SDK
 * (not served): a signed-in account over the JSON the SDK's helpers build (keys of
 * A3LAuthenticationConstants).
 */
package com.amazon.A3L.authentication.api.signin;

import com.amazon.A3L.authentication.util.A3LAuthenticationConstants;

import org.json.JSONObject;

public class A3LSignInAccount {
    private final JSONObject account;

    public A3LSignInAccount(JSONObject account) {
        this.account = account;
    }

    /** The OpenID Connect id token, or null if the sign-in gave none. */
    public String getIdToken() {
        return account.optString(A3LAuthenticationConstants.ID_TOKEN, null);
    }
}
