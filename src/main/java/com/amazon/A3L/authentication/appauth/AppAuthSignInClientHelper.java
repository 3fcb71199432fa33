/*
 * Backs the sign-in client's three actions with AppAuth and the shared AuthStateManager: building
 * the browser Intent for the stored authorization request, revoking access, and signing out.
 * getSignInIntent creates the AuthorizationService and registers it in AuthStateManager. The later
 * redirect handling takes that service from there to run the token exchange, so getSignInIntent
 * must run before that step.
 */
package com.amazon.A3L.authentication.appauth;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Future;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

public class AppAuthSignInClientHelper {
    private final AuthorizationRequest authorizationRequest;
    private final Context appContext;
    private final AppAuthHelper appAuthHelper;

    public AppAuthSignInClientHelper(@NonNull AuthorizationRequest authorizationRequest, @NonNull Context context, @NonNull AppAuthHelper appAuthHelper) {
        this.authorizationRequest = authorizationRequest;
        this.appContext = context;
        this.appAuthHelper = appAuthHelper;
    }

    @NonNull
    public Intent getSignInIntent () {
        AuthorizationService authorizationService = new AuthorizationService(appContext);
        AuthStateManager.setAuthorizationService(authorizationService);
        return authorizationService.getAuthorizationRequestIntent(authorizationRequest);
    }

    // Starts the revoke request, clears the saved data, then waits for the request's status code
    @NonNull
    public Task<Void> revokeAccess() {
        Future<Integer> statusCode = appAuthHelper.executeRevokeAccess();
        // The local data is cleared no matter how the revoke request ends.
        AuthStateManager.removeSavedAuthData();
        return appAuthHelper.handleRevokeAccessResponse(statusCode);
    }

    @NonNull
    public Task<Void> signOut() {
        // Keeps only the endpoint configuration of the current state and replaces the state with a
        // fresh AuthState, dropping the tokens held there. A current state must exist.
        AuthorizationServiceConfiguration config = AuthStateManager.getCurrentState().getAuthorizationServiceConfiguration();
        AuthStateManager.setCurrentState(new AuthState(config));
        AuthStateManager.removeSavedAuthData();
        AuthStateManager.resetRefreshToken();
        // handleSignOutResult reads the preferences again, so it reports whether the clear above
        // took effect.
        return appAuthHelper.handleSignOutResult(appContext);
    }
}
