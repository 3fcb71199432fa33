/*
 * Builds the JSON account record for one sign-in from three sources. The serialized token response
 * supplies the tokens, the granted scopes and the authorization code from its nested request. The
 * userinfo JSON supplies the subject, the profile fields and the email, and AuthStateManager's
 * authorization request supplies the requested scopes. getA3LSignInAccount starts a fresh record
 * on each call and fills it in that order. The grantedScopes field, set from the token response,
 * is read later by the email and profile steps, so the token response must be processed first.
 * getAccountAsString returns the last record built and works only after getA3LSignInAccount has
 * run on this instance.
 */
package com.amazon.A3L.authentication.appauth;

import androidx.annotation.NonNull;

import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AppAuthSignInAccountHelper {

    /**
     * Replaced on every getA3LSignInAccount call; null until the first one.
     */
    private JSONObject account;
    private String grantedScopes;

    private void addDetailsFromAuthResponse(@NonNull JSONObject authResponse) throws JSONException {
        // getString throws JSONException when a key is absent, so a token response lacking any of
        // these tokens or the scope fails the whole build.
        account.put("id_token", authResponse.getString("id_token"));
        account.put("refresh_token", authResponse.getString("refresh_token"));
        account.put("access_token", authResponse.getString("access_token"));
        grantedScopes = authResponse.getString("scope");
        account.put("granted_scopes", grantedScopes);
        setAuthCode(authResponse);
    }

    private void addDetailsFromTokenResponse(@NonNull JSONObject tokenResponse) throws JSONException {
        account.put("sub", tokenResponse.getString("sub"));
        setProfileDetails(tokenResponse);
        setEmail(tokenResponse);
    }

    private void addRequestedScopes() throws JSONException {
        // Reads the request stored by AppAuthSignInHelper.getA3LSignInClient, so that call must
        // have happened first.
        Set<String> options = AuthStateManager.getAuthorizationRequest().getScopeSet();
        // With no scope set, the field falls back to "openid". Otherwise the scopes are joined by
        // single spaces with no trailing space: for example, {openid, email} gives "openid email",
        // in the set's iteration order.
        if (options == null) {
            account.put("requested_scopes", "openid");
        } else {
            StringBuilder scopeStringBuilder = null;
            for (String option : options) {
                if (scopeStringBuilder == null) {
                    scopeStringBuilder = new StringBuilder();
                } else {
                    scopeStringBuilder.append(" ");
                }
                scopeStringBuilder.append(option);
            }
            // An empty scope set never creates the builder, so an empty string is stored.
            String scopeString = (scopeStringBuilder != null) ? scopeStringBuilder.toString() : "";
            account.put("requested_scopes", scopeString);
        }
    }

    private void setAuthCode(@NonNull JSONObject response) throws JSONException {
        // The authorization code comes from the "request" object nested in the serialized token
        // response, not from the top level.
        JSONObject request = response.getJSONObject("request");
        account.put("authorization_code", request.get("authorizationCode"));
    }

    private void setEmail(@NonNull JSONObject response) throws JSONException {
        try {
            account.put("email", response.getString("email"));
        } catch (JSONException e) {
            // The "email" check is a substring match on the granted scope string. A missing email
            // is an error only when that match succeeds; otherwise the catch falls through and the
            // line below stores an empty string.
            if (grantedScopes.contains("email")) {
                throw new JSONException("Email is Not received in response");
            }
        }
        account.put("email", response.optString("email", ""));
    }

    private void setProfileDetails(@NonNull JSONObject response) throws JSONException {
        try {
            // optString supplies "" for missing claims, so absent profile fields are stored as
            // empty strings instead of failing.
            account.put("display_name", response.optString("name", ""));
            account.put("given_name", response.optString("given_name", ""));
            account.put("family_name", response.optString("family_name", ""));
            account.put("picture", response.optString("picture", ""));
        } catch (JSONException e) {
            if (grantedScopes.contains("profile")) {
                throw new JSONException("Profile Details are Not received in response");
            }
        }
    }

    @NonNull
    public A3LSignInAccount getA3LSignInAccount(@NonNull JSONObject userInfo, @NonNull JSONObject authResponse) throws JSONException {
        // Starting from a new object means fields from an earlier sign-in never carry over into
        // this one.
        account = new JSONObject();
        addDetailsFromAuthResponse(authResponse);
        addDetailsFromTokenResponse(userInfo);
        addRequestedScopes();
        return new A3LSignInAccount (account);
    }

    @NonNull
    public String getAccountAsString() {
        return account.toString();
    }
}
