/*
 * Entry point of the AppAuth sign-in flow. It prepares the shared AuthStateManager state and
 * returns a client, reads the last stored account, and turns the browser's redirect Intent into a
 * Task for the signed-in account. getA3LSignInClient must run first, because it stores the
 * authorization request, the Context and the encrypted preferences. getSignedInAccountFromIntent
 * and getLastSignedInAccount later read these from AuthStateManager.
 */
package com.amazon.A3L.authentication.appauth;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;
import com.amazon.A3L.authentication.api.signin.A3LSignInClient;
import com.amazon.A3L.authentication.api.signin.A3LSignInOptions;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;

public class AppAuthSignInHelper {
    private final AppAuthSignInOptionsHelper appAuthSignInOptionsHelper;

    private final AppAuthHelper appAuthHelper;

    public AppAuthSignInHelper(@NonNull AppAuthSignInOptionsHelper appAuthSignInOptionsHelper, @NonNull AppAuthHelper appAuthHelper) {
        this.appAuthSignInOptionsHelper = appAuthSignInOptionsHelper;
        this.appAuthHelper = appAuthHelper;
    }

    @NonNull
    public A3LSignInClient getA3LSignInClient (@NonNull Context context, @NonNull A3LSignInOptions a3LSignInOptions) {
        // fetchAuthorizationRequest also installs a new AuthState, and updateAuthState later
        // writes to that state.
        AuthorizationRequest authorizationRequest = appAuthSignInOptionsHelper.fetchAuthorizationRequest(a3LSignInOptions);
        AuthStateManager.setAuthorizationRequest(authorizationRequest);
        AuthStateManager.setContext(context);
        AuthStateManager.createEncryptedSharedPreferences(context);
        // The client gets a fresh AppAuthHelper, not the one given to this object's constructor.
        AppAuthHelper appAuthHelper = new AppAuthHelper();
        AppAuthSignInClientHelper appAuthSignInClientHelper = new AppAuthSignInClientHelper(authorizationRequest, context, appAuthHelper);
        return new A3LSignInClient(appAuthSignInClientHelper);
    }

    @Nullable
    public A3LSignInAccount getLastSignedInAccount() {
        return AuthStateManager.getLastSignedInAccount();
    }

    @Nullable
    public Task<A3LSignInAccount> getSignedInAccountFromIntent(@NonNull Intent result) {
        Context context = AuthStateManager.getContext();
        // The response and the error are both read and recorded in the shared AuthState before
        // AppAuthSignInService uses the error to choose its path.
        AuthorizationResponse authorizationResponse = appAuthHelper.getAuthorizationResponse(result);
        AuthorizationException authorizationException = appAuthHelper.getAuthorizationException(result);
        appAuthHelper.updateAuthState(authorizationResponse, authorizationException);
        AuthorizationService authorizationService = AuthStateManager.getAuthorizationService();
        AppAuthSignInAccountHelper appAuthSignInAccountHelper = new AppAuthSignInAccountHelper();
        // Each call gets its own single-thread executor, which runs this sign-in's userinfo
        // request.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        AppAuthSignInService appAuthSignInService = new AppAuthSignInService(authorizationResponse, authorizationException, authorizationService, context, appAuthSignInAccountHelper, executorService);
        // Returns at once. The Task fails immediately on an authorization error; otherwise it
        // completes after the token exchange and the userinfo request.
        return appAuthSignInService.getTask();
    }
}
