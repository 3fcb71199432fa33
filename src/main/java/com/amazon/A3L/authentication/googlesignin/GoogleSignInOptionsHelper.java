/*
 * Translates A3LSignInOptions into GoogleSignInOptions by applying each option to a fresh builder
 * through small static setters, then building. The builder starts from its no-argument constructor
 * rather than a preset, so the result holds only openid, the caller's scopes, and the optional
 * hosted domain, account name and ID-token request.
 */
package com.amazon.A3L.authentication.googlesignin;

import com.amazon.A3L.authentication.api.signin.A3LSignInOptions;
import com.amazon.A3L.authentication.common.Scopes;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public class GoogleSignInOptionsHelper {

    private static void requestIdToken(GoogleSignInOptions.Builder googleSignInOptionsBuilder, final A3LSignInOptions options) {
        // An ID token is requested only when the options ask for one, using their server client
        // id.
        if(options.isIdTokenRequested()){
            googleSignInOptionsBuilder.requestIdToken(options.getServerClientId());
        }
    }

    private static void setAccount(GoogleSignInOptions.Builder googleSignInOptionsBuilder, final A3LSignInOptions options) {
        if(options.getAccount()!=null){
            // Only the Account's name is passed on.
            googleSignInOptionsBuilder.setAccountName(options.getAccount().name);
        }
    }

    private static void setHostedDomain(GoogleSignInOptions.Builder googleSignInOptionsBuilder, final A3LSignInOptions options) {
        if(options.getHostedDomain()!=null){
            googleSignInOptionsBuilder.setHostedDomain(options.getHostedDomain());
        }
    }

    private static void setScopes(GoogleSignInOptions.Builder googleSignInOptionsBuilder, final A3LSignInOptions options) {
        List<Scope> scopes = new ArrayList<Scope>();
        for(String s : options.getScopeStrings()){
            scopes.add(new Scope(s));
        }
        // openid is always requested first and the caller's scopes after it, e.g. ["email",
        // "profile"] requests openid, email and profile, while an empty list requests openid
        // alone.
        if(scopes.size()!=0){
            googleSignInOptionsBuilder.requestScopes(new Scope(Scopes.OPENID), scopes.toArray(new Scope[0]));
        } else {
            googleSignInOptionsBuilder.requestScopes(new Scope(Scopes.OPENID));
        }
    }

    public GoogleSignInOptions fetchGoogleSignInOptions(final A3LSignInOptions options){
        GoogleSignInOptions.Builder googleSignInOptionsBuilder = new GoogleSignInOptions.Builder();

        setScopes(googleSignInOptionsBuilder, options);
        setHostedDomain(googleSignInOptionsBuilder, options);
        setAccount(googleSignInOptionsBuilder, options);
        requestIdToken(googleSignInOptionsBuilder, options);

        return googleSignInOptionsBuilder.build();
    }
}
