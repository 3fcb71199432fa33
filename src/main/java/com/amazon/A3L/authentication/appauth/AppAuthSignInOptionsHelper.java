/*
 * Turns sign-in options into an AppAuth authorization request for the app's Google OAuth client.
 * It derives the client id and redirect URI from the stored app client id, joins the requested
 * scopes, asks for offline access, and adds a login hint from the chosen account. When a hosted
 * domain is set, it rewrites the authorization endpoint in the current service configuration to
 * carry it. In every case it installs a new AuthState built on that configuration in
 * AuthStateManager, and later steps update that state.
 */
package com.amazon.A3L.authentication.appauth;

import android.accounts.Account;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.amazon.A3L.authentication.api.signin.A3LSignInOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class AppAuthSignInOptionsHelper {
    private static final String PACKAGE_NAME = "A3LAuth";
    private static final String DISCOVERY_DOC = "discoveryDoc";
    private static final String AUTHORIZATION_ENDPOINT = "authorization_endpoint";
    private static final String ACCESS_TYPE = "access_type";
    private static final String OFFLINE_ACCESS = "offline";
    private static final String HOSTED_DOMAIN_QUERY = "?hd=";

    @NonNull
    private String getScopeString(@NonNull A3LSignInOptions a3LSignInOptions) {
        StringBuilder scopeBuilder = new StringBuilder();
        ArrayList<String> options = a3LSignInOptions.getScopeStrings();
        // Each scope is followed by a space, so the result ends with one: for example, [openid,
        // email] gives "openid email ", and an empty list gives "".
        for (String scope : options) {
            scopeBuilder.append(scope).append(" ");
        }
        return scopeBuilder.toString();
    }

    @NonNull
    private Map<String, String> getOfflineAccessAdditionalParameter() {
        Map<String, String> offlineAccess = new HashMap<>();
        // Sent as an extra parameter of the authorization request: access_type=offline.
        offlineAccess.put(ACCESS_TYPE, OFFLINE_ACCESS);
        return offlineAccess;
    }

    @NonNull
    private AuthorizationServiceConfiguration fetchAuthorizationServiceConfiguration(@NonNull A3LSignInOptions a3LSignInOptions) {
        // Starts from the existing AuthState's configuration, so a current state must already be
        // set before a request is built.
        AuthorizationServiceConfiguration config = AuthStateManager.getCurrentState().getAuthorizationServiceConfiguration();
        String domain = a3LSignInOptions.getHostedDomain();
        if (domain != null) {
            try {
                // The configuration goes through JSON because the endpoint is edited inside its
                // discovery document. For example, endpoint E with domain example.com becomes
                // E?hd=example.com.
                JSONObject authConfigurationJson = config.toJson();
                JSONObject discoveryDoc = authConfigurationJson.getJSONObject(DISCOVERY_DOC);
                Uri authEndPoint = Uri.parse(discoveryDoc.get(AUTHORIZATION_ENDPOINT).toString() + HOSTED_DOMAIN_QUERY + domain);
                discoveryDoc.put(AUTHORIZATION_ENDPOINT, authEndPoint);
                authConfigurationJson.put(DISCOVERY_DOC, discoveryDoc);
                config = AuthorizationServiceConfiguration.fromJson(authConfigurationJson);
            } catch (JSONException e) {
                // On any JSON failure, including a configuration with no discovery document, the
                // original configuration is kept unchanged.
                Log.e(PACKAGE_NAME, "Error processing Login Hint. Proceeding without login hint");
            }
        }
        // The new AuthState replaces the previous one and drops any tokens or responses it held.
        AuthStateManager.setCurrentState(new AuthState(config));
        return config;
    }

    private void setLoginHint(@NonNull A3LSignInOptions a3LSignInOptions, @NonNull AuthorizationRequest.Builder builder) {
        Account account = a3LSignInOptions.getAccount();
        // Without an account, no login hint is set; with one, the account name is used as the
        // hint.
        if (account != null) {
            String username = account.name;
            builder.setLoginHint(username);
        }
    }

    @NonNull
    public AuthorizationRequest fetchAuthorizationRequest(@NonNull A3LSignInOptions a3LSignInOptions) {
        String appClientId = AuthStateManager.getAppClientId();
        // Requires setAppClientId to have been called. For an app client id X, the client id
        // becomes X.apps.googleusercontent.com and the redirect URI
        // com.googleusercontent.apps.X:/oauth2redirect.
        String clientId = appClientId + ".apps.googleusercontent.com";
        AuthorizationServiceConfiguration config = fetchAuthorizationServiceConfiguration(a3LSignInOptions);
        Uri redirectUri = Uri.parse("com.googleusercontent.apps." + appClientId + ":/oauth2redirect");
        AuthorizationRequest.Builder authorizationRequestBuilder =
                new AuthorizationRequest.Builder(config, clientId, "code", redirectUri);
        authorizationRequestBuilder.setScope(getScopeString(a3LSignInOptions));
        authorizationRequestBuilder.setAdditionalParameters(getOfflineAccessAdditionalParameter());
        setLoginHint(a3LSignInOptions, authorizationRequestBuilder);
        return authorizationRequestBuilder.build();
    }
}
