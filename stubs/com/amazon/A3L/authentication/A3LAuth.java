/*
 * Stand-in for com.amazon.A3L.authentication.A3LAuth, the entry class of the A3L sign-in SDK (not
 * served). init picks the sign-in route that A3LSignIn then runs through the SDK's helper classes
 * under src/main/java/com/amazon: AppAuth (OAuth in the browser) or Google Sign-In (Play Services).
 */
package com.amazon.A3L.authentication;

import com.amazon.A3L.authentication.appauth.AppAuthHelper;
import com.amazon.A3L.authentication.appauth.AppAuthSignInHelper;
import com.amazon.A3L.authentication.appauth.AppAuthSignInOptionsHelper;
import com.amazon.A3L.authentication.appauth.AuthStateManager;
import com.amazon.A3L.authentication.common.api.APIException;
import com.amazon.A3L.authentication.googlesignin.GoogleAuthHelper;
import com.amazon.A3L.authentication.googlesignin.GoogleSignInHelper;
import com.amazon.A3L.authentication.googlesignin.GoogleSignInOptionsHelper;
import com.amazon.A3L.authentication.util.GoogleDiscoveryDoc;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.json.JSONException;

public class A3LAuth {
    private static AppAuthSignInHelper appAuthSignInHelper;
    private static GoogleSignInHelper googleSignInHelper;

    /**
     * With useAppAuth, sign-in runs through AppAuth for the OAuth client clientId (Google's
     * endpoints from GoogleDiscoveryDoc); otherwise through Google Sign-In.
     */
    public static void init(String clientId, boolean useAppAuth) throws APIException {
        if (useAppAuth) {
            AuthStateManager.setAppClientId(clientId);
            try {
                AuthStateManager.setCurrentState(new AuthState(AuthorizationServiceConfiguration.fromJson(GoogleDiscoveryDoc.DISCOVER_DOC)));
            } catch (JSONException e) {
                throw new APIException(8, e);
            }
            appAuthSignInHelper = new AppAuthSignInHelper(new AppAuthSignInOptionsHelper(), new AppAuthHelper());
            googleSignInHelper = null;
        } else {
            googleSignInHelper = new GoogleSignInHelper(new GoogleAuthHelper(), new GoogleSignInOptionsHelper());
            appAuthSignInHelper = null;
        }
    }

    /** The AppAuth route chosen by init, or null. */
    public static AppAuthSignInHelper getAppAuthSignInHelper() {
        return appAuthSignInHelper;
    }

    /** The Google Sign-In route chosen by init, or null. */
    public static GoogleSignInHelper getGoogleSignInHelper() {
        return googleSignInHelper;
    }

    /**
     * The server client id sent as the token request's audience. Neither init nor the options the
     * calls can build (A3LSignInOptions.getServerClientId) name one, so there is none.
     */
    public static String getServerClientId() {
        return null;
    }
}
