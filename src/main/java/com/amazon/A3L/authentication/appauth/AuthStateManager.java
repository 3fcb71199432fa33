/*
 * Holds the process-wide sign-in state in static fields shared by the helpers: the AppAuth state
 * and service, the authorization request, the app Context and client id, the current account, and
 * the refresh token. It saves the account JSON and refresh token in encrypted shared preferences,
 * reads them back as the last signed-in account, and clears them on sign-out or revoke. Setup has
 * an order. setAppClientId and a current AuthState must come before a request is built, and
 * createEncryptedSharedPreferences must come before anything is saved, loaded or cleared.
 */
package com.amazon.A3L.authentication.appauth;

import static com.amazon.A3L.authentication.appauth.AuthenticationConstants.ACCOUNT;
import static com.amazon.A3L.authentication.appauth.AuthenticationConstants.REFRESH_TOKEN;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthStateManager {
    private static AuthState authState;
    private static String appClientId;
    private static AuthorizationService authorizationService;
    private static A3LSignInAccount a3LSignInAccount;
    private static AuthorizationRequest authorizationRequest;
    private static Context context;
    private static SharedPreferences sharedPreferences;
    private static char[] refreshToken;

    public static void createEncryptedSharedPreferences(@NonNull Context context) {
        try {
            // If key or preference creation fails, sharedPreferences keeps its previous value,
            // which is null on a first call. While it is null, every save, load and clear below
            // skips the preferences without error.
            sharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    "a3l_secured_preferences",
                    new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (IOException | GeneralSecurityException e) {
            Log.w("A3L_Authentication", "Unable to create encrypted shared preferences.User might be prompted to login everytime the app is opened anew");
        }
    }

    @Nullable
    public static A3LSignInAccount getA3LSignInAccount() {
        return a3LSignInAccount;
    }

    @NonNull
    public static String getAppClientId() {
        return appClientId;
    }

    @Nullable
    public static AuthorizationRequest getAuthorizationRequest() {
        return authorizationRequest;
    }

    @Nullable
    public static AuthorizationService getAuthorizationService() {
        return authorizationService;
    }

    @Nullable
    public static Context getContext() {
        return context;
    }

    @Nullable
    public static AuthState getCurrentState() {
        return authState;
    }

    @Nullable
    public static A3LSignInAccount getLastSignedInAccount() {
        if (sharedPreferences != null) {
            // Both values default to empty strings. An empty account means nothing is stored, and
            // null is returned.
            String account = sharedPreferences.getString(ACCOUNT, "");
            // Loading also replaces the in-memory refresh token with the stored one, or with an
            // empty array when none is stored, even when no account is found.
            refreshToken = sharedPreferences.getString(REFRESH_TOKEN, "").toCharArray();
            if (!account.isEmpty()) {
                try {
                    // A successful parse also caches the account in memory. Unreadable JSON
                    // returns null and leaves the cached account as it was.
                    return a3LSignInAccount = new A3LSignInAccount(new JSONObject(account));
                } catch (JSONException e) {
                    return null;
                }
            }
        }
        return null;
    }

    @NonNull
    public static char[] getRefreshToken() {
        return refreshToken;
    }

    public static void removeSavedAuthData() {
        // Drops the in-memory service and account, and erases every stored preference entry
        // synchronously via commit. The AuthState, the request and the refresh token array stay
        // set.
        authorizationService = null;
        a3LSignInAccount = null;
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear();
            editor.commit();
        }
    }

    public static void resetRefreshToken() {
        if (refreshToken != null) {
            // Wipes the characters in place rather than dropping the array, so every holder of
            // this same array sees '0's, and the length is unchanged.
            Arrays.fill(refreshToken, '0');
        }
    }

    public static void setA3LSignInAccount(@NonNull A3LSignInAccount a3LSignInAccount) {
        AuthStateManager.a3LSignInAccount = a3LSignInAccount;
    }

    public static void setAppClientId(@NonNull String appClientId) {
        AuthStateManager.appClientId = appClientId;
    }

    public static void setAuthorizationRequest(@NonNull AuthorizationRequest authorizationRequest) {
        AuthStateManager.authorizationRequest = authorizationRequest;
    }

    public static void setAuthorizationService(@Nullable AuthorizationService authorizationService) {
        AuthStateManager.authorizationService = authorizationService;
    }

    public static void setContext(@Nullable Context context) {
        AuthStateManager.context = context;
    }

    public static void setCurrentState(@Nullable AuthState authState) {
        AuthStateManager.authState = authState;
    }

    public static void setRefreshToken(@NonNull char[] refreshToken) {
        // Stores the caller's array itself, so wiping that array later also changes the value held
        // here.
        AuthStateManager.refreshToken = refreshToken;
    }

    public static void setSignedInAccount(@NonNull Context context, @NonNull String signedInAccount) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(ACCOUNT, signedInAccount);
            // The refresh token is written as a string of its characters in the same commit as the
            // account, so the two are saved together.
            editor.putString(REFRESH_TOKEN, String.valueOf(refreshToken));
            editor.commit();
        }
    }

    public static void updateWithAuthResponse(@Nullable AuthorizationResponse authResponse, @Nullable AuthorizationException authException) {
        // A current AuthState must be set before any of these update methods is called.
        authState.update(authResponse, authException);
    }

    public static void updateWithFutureTokenException(@NonNull Exception e) {
        // Any failure passed here is recorded in the AuthState as AppAuth's generic network error,
        // with the original exception as its cause.
        AuthorizationException authorizationException = AuthorizationException.fromTemplate(AuthorizationException.GeneralErrors.NETWORK_ERROR, e);
        authState.update((TokenResponse) null, authorizationException);
    }

    public static void updateWithTokenResponse(@Nullable TokenResponse tokenResponse, @Nullable AuthorizationException exception) {
        authState.update(tokenResponse, exception);
    }
}
