/*
 * Stand-in for com.amazon.A3L.authentication.api.signin.A3LSignInOptions of the A3L sign-in SDK
 * (not served): the scopes a sign-in asks for.
 */
package com.amazon.A3L.authentication.api.signin;

import android.accounts.Account;

import com.amazon.A3L.authentication.common.Scopes;

import java.util.ArrayList;
import java.util.Arrays;

public class A3LSignInOptions {
    /** The user's id token (openid) and basic profile. */
    public static final A3LSignInOptions DEFAULT_SIGN_IN = new A3LSignInOptions(new ArrayList<>(Arrays.asList(Scopes.OPENID, Scopes.PROFILE)));

    private final ArrayList<String> scopeStrings;

    private A3LSignInOptions(ArrayList<String> scopeStrings) {
        this.scopeStrings = scopeStrings;
    }

    public ArrayList<String> getScopeStrings() {
        return new ArrayList<>(scopeStrings);
    }

    // The Builder sets only scopes: no hosted domain, account or server client id can be given,
    // so no id token is asked of Google Sign-In (AppAuth gets one through the openid scope).

    public String getHostedDomain() {
        return null;
    }

    public Account getAccount() {
        return null;
    }

    public String getServerClientId() {
        return null;
    }

    public boolean isIdTokenRequested() {
        return false;
    }

    public static class Builder {
        private final ArrayList<String> scopeStrings;

        public Builder(A3LSignInOptions options) {
            scopeStrings = options.getScopeStrings();
        }

        public Builder requestEmail() {
            if (!scopeStrings.contains(Scopes.EMAIL)) {
                scopeStrings.add(Scopes.EMAIL);
            }
            return this;
        }

        public A3LSignInOptions build() {
            return new A3LSignInOptions(new ArrayList<>(scopeStrings));
        }
    }
}
