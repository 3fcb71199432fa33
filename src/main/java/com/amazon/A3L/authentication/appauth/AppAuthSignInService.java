/*
 * Completes a sign-in after the browser redirect. Unless authorization failed, it redeems the
 * authorization code at the token endpoint, fetches the userinfo JSON with the new access token,
 * builds the account from both, saves it, and resolves a Task with it. getTask creates the
 * TaskCompletionSource and starts the exchange. The AppAuth token callback then hands the rest to
 * a new thread, which submits the userinfo request to the injected executor and waits on it.
 * Results go into AuthStateManager as each step finishes: the token outcome first, then the
 * refresh token, and only then the account.
 */
package com.amazon.A3L.authentication.appauth;

import static com.amazon.A3L.authentication.appauth.AuthenticationConstants.ACCESS_TOKEN;
import static com.amazon.A3L.authentication.appauth.AuthenticationConstants.AUDIENCE;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.A3L.authentication.A3LAuth;
import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;
import com.amazon.A3L.authentication.common.api.APIException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class AppAuthSignInService {

    /**
     * Assigned by getTask rather than the constructor; the callbacks complete whichever source
     * this field holds when they run.
     */
    private TaskCompletionSource<A3LSignInAccount> taskCompletionSource;
    private final AuthorizationResponse authorizationResponse;
    private final AuthorizationException authorizationException;
    private final AuthorizationService authorizationService;
    private final Context context;
    private final AppAuthSignInAccountHelper appAuthSignInAccountHelper;
    private final ExecutorService executorService;

    public AppAuthSignInService(@Nullable AuthorizationResponse authorizationResponse, @Nullable AuthorizationException authorizationException,
                                @NonNull AuthorizationService authorizationService, @NonNull Context context,
                                @NonNull AppAuthSignInAccountHelper appAuthSignInAccountHelper, @NonNull ExecutorService executorService) {
        this.authorizationResponse = authorizationResponse;
        this.authorizationException = authorizationException;
        this.authorizationService = authorizationService;
        this.context = context;
        this.appAuthSignInAccountHelper = appAuthSignInAccountHelper;
        this.executorService = executorService;
    }

    @NonNull
    private A3LSignInAccount fetchAccount (@NonNull TokenResponse tokenResponse) throws InterruptedException, ExecutionException, JSONException {
        // The serialized token response supplies both the access token for the userinfo call and
        // the tokens, scope and nested request that AppAuthSignInAccountHelper reads.
        JSONObject authResponse = tokenResponse.jsonSerialize();
        String userInfo = fetchUserInfo(authResponse);
        // The userinfo body must be a JSON object. Otherwise this throws JSONException, which the
        // callback thread turns into an APIException with code 5.
        JSONObject userInfoJson = new JSONObject(userInfo);
        return appAuthSignInAccountHelper.getA3LSignInAccount(userInfoJson, authResponse);
    }

    @NonNull
    private TokenRequest fetchTokenRequest() {
        String audience = A3LAuth.getServerClientId();
        // When a server client id is configured, it is sent as an extra "audience" parameter of
        // the token request; otherwise the plain exchange request is built.
        if (audience != null) {
            Map<String, String> extras = new HashMap<>();
            extras.put(AUDIENCE, audience);
            return authorizationResponse.createTokenExchangeRequest(extras);
        } else {
            return authorizationResponse.createTokenExchangeRequest();
        }
    }

    @NonNull
    private String fetchUserInfo(@NonNull JSONObject authResponseJson) throws InterruptedException, ExecutionException, JSONException {
        // Starts as an empty array so the finally block can wipe it even when reading the token
        // fails.
        char[] accessToken = new char[0];
        try {
            accessToken = authResponseJson.getString(ACCESS_TOKEN).toCharArray();
            // UserInfoFetcher gets this same array and wipes it itself. The fill below also covers
            // the paths where the fetch never ran.
            Callable<String> userInfoRequest = new UserInfoFetcher(accessToken);
            // Blocks the calling worker thread, with no timeout, until the userinfo request
            // completes.
            return executorService.submit(userInfoRequest).get();
        } catch (JSONException | ExecutionException | InterruptedException e) {
            // Any failure to read the token or fetch userinfo, JSON errors included, is recorded
            // in the shared AuthState as a network error before being rethrown to the callback
            // thread.
            AuthStateManager.updateWithFutureTokenException(e);
            throw e;
        } finally {
            // Overwrites every character with '0', so the token does not remain in this array
            // after the call.
            Arrays.fill(accessToken, '0');
        }
    }

    private void performTokenExchange(@NonNull TokenRequest tokenRequest) {
        authorizationService.performTokenRequest(
                tokenRequest,
                new AuthorizationService.TokenResponseCallback() {
                    @Override
                    public void onTokenRequestCompleted(
                            TokenResponse tokenResponse,
                            AuthorizationException tokenException) {
                        // The shared AuthState records the outcome first, whether the exchange
                        // succeeded or failed.
                        AuthStateManager.updateWithTokenResponse(tokenResponse, tokenException);
                        if (tokenResponse != null) {
                            // The callback runs on the main thread; the userinfo request and the
                            // wait for it run on a worker thread, which completes the Task.
                            new Thread(() -> {
                                try {
                                    // The refresh token is stored before the userinfo request, so
                                    // that saveState below can write it to the preferences
                                    // together with the account.
                                    saveTokens(tokenResponse);
                                    A3LSignInAccount a3LSignInAccount = fetchAccount(tokenResponse);
                                    if (a3LSignInAccount != null) {
                                        saveState(context, a3LSignInAccount);
                                        taskCompletionSource.setResult(a3LSignInAccount);
                                    }
                                } catch (JSONException e) {
                                    // A malformed token or userinfo response fails the Task with
                                    // APIException code 5 wrapping the JSONException. Execution
                                    // and interrupt failures are passed on as they are.
                                    taskCompletionSource.setException(new APIException(5, e));
                                } catch (ExecutionException | InterruptedException e) {
                                    taskCompletionSource.setException(e);
                                }
                            }).start();
                        } else {
                            // Without a token response, the exchange's own exception is wrapped
                            // instead.
                            taskCompletionSource.setException(new APIException(5, tokenException));
                        }
                    }
                }
        );
    }

    private void saveState(@NonNull Context context, @NonNull A3LSignInAccount a3LSignInAccount) {
        AuthStateManager.setA3LSignInAccount(a3LSignInAccount);
        // Keeps the account in memory and saves the JSON string last built by the helper, together
        // with the refresh token stored earlier.
        AuthStateManager.setSignedInAccount(context, appAuthSignInAccountHelper.getAccountAsString());
    }

    private void saveTokens(@NonNull TokenResponse tokenResponse) {
        // A response without a refresh token leaves the token already held in AuthStateManager in
        // place.
        String refreshToken = tokenResponse.refreshToken;
        if (refreshToken != null) {
            AuthStateManager.setRefreshToken(refreshToken.toCharArray());
        }
    }

    @Nullable
    public Task<A3LSignInAccount> getTask() {
        taskCompletionSource = new TaskCompletionSource<>();
        // An error from the authorization step fails the Task at once with code 12501, and no
        // token request is made.
        if (authorizationException != null) {
            taskCompletionSource.setException(new APIException(12501, authorizationException));
            return taskCompletionSource.getTask();
        }
        TokenRequest tokenRequest = fetchTokenRequest();
        // Asynchronous: the Task completes later from the token callback's worker thread.
        performTokenExchange(tokenRequest);
        return taskCompletionSource.getTask();
    }
}
