/*
 * Wraps the AppAuth calls the sign-in client needs: it reads the authorization result from a
 * redirect Intent, records it in the shared AuthStateManager state, and turns a background revoke
 * request and a sign-out into Play services Tasks. executeRevokeAccess starts the revoke on its
 * own thread and returns a Future. That Future must then be passed to handleRevokeAccessResponse,
 * which turns its status code into a Task on a second thread, so neither call blocks the caller.
 * handleSignOutResult only checks stored state, so its result depends on whatever clearing the
 * caller has already done.
 */
package com.amazon.A3L.authentication.appauth;

import static com.amazon.A3L.authentication.appauth.AuthenticationConstants.HTTP_OK;
import static com.amazon.A3L.authentication.appauth.AuthenticationConstants.TIME_OUT;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.A3L.authentication.common.api.APIException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;

public class AppAuthHelper {

    @NonNull
    public Future<Integer> executeRevokeAccess() {
        // A new single-thread executor is created on every call and shut down once its revoke has
        // run; the returned Future yields the Integer status that handleRevokeAccessResponse
        // compares with HTTP_OK.
        ExecutorService revokeAccessExecutorService = Executors.newSingleThreadExecutor();
        Future<Integer> statusCode = revokeAccessExecutorService.submit(new RevokeAccess());
        revokeAccessExecutorService.shutdown();
        return statusCode;
    }

    @Nullable
    public AuthorizationException getAuthorizationException(@NonNull Intent intent) {
        // Returns null when the Intent holds no AppAuth error extra, as AppAuth's fromIntent does.
        return AuthorizationException.fromIntent(intent);
    }

    @Nullable
    public AuthorizationResponse getAuthorizationResponse(@NonNull Intent intent) {
        return AuthorizationResponse.fromIntent(intent);
    }

    @NonNull
    public Task<Void> handleRevokeAccessResponse(@NonNull Future<Integer> statusCode) {
        TaskCompletionSource<Void> revokeAccessTaskCompletionSource = new TaskCompletionSource<>();
        ExecutorService executeRevokeAccessTaskCallback = Executors.newSingleThreadExecutor();
        executeRevokeAccessTaskCallback.execute(() -> {
            try {
                // Waits at most TIME_OUT (2000 ms) for the revoke thread. The Integer is unboxed,
                // so the comparison is by value: exactly 200 completes the Task with a null
                // result, and any other code fails it with an APIException naming that status.
                if (statusCode.get(TIME_OUT, TimeUnit.MILLISECONDS) == HTTP_OK) {
                    revokeAccessTaskCompletionSource.setResult(null);
                } else {
                    revokeAccessTaskCompletionSource.setException(new APIException(7, "Revoke access failed with HTTP Status: " + statusCode.get(TIME_OUT, TimeUnit.MILLISECONDS)));
                }
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                // A failure inside the revoke task, an interrupt, or a wait past the timeout fails
                // the Task with that exception as it is. For a task failure, that is the
                // ExecutionException itself, not its cause.
                revokeAccessTaskCompletionSource.setException(e);
            }
        });
        // Its thread ends once the wait above has run.
        executeRevokeAccessTaskCallback.shutdown();
        return revokeAccessTaskCompletionSource.getTask();
    }

    @NonNull
    public Task<Void> handleSignOutResult(@NonNull Context context) {
        TaskCompletionSource<Void> signOutTaskCompletionSource = new TaskCompletionSource<>();
        // Sign-out counts as successful only when no account can be read back from the
        // preferences, so it also succeeds when those preferences were never created. Otherwise
        // the Task fails with APIException code 8.
        if (AuthStateManager.getLastSignedInAccount() == null) {
            signOutTaskCompletionSource.setResult(null);
        } else {
            signOutTaskCompletionSource.setException(new APIException(8));
        }
        return signOutTaskCompletionSource.getTask();
    }

    public void updateAuthState(@Nullable AuthorizationResponse response, @Nullable AuthorizationException ex) {
        // Requires AuthStateManager to already hold a current AuthState, which
        // fetchAuthorizationRequest installs, because the update is applied to that object.
        AuthStateManager.updateWithAuthResponse(response, ex);
    }
}
