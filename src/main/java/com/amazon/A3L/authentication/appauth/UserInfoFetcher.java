/*
 * Fetches the OpenID Connect userinfo document as a string on whatever thread runs it, sending the
 * given access token as a Bearer header, and wipes that token afterwards. AppAuthSignInService
 * submits it to its executor and parses the returned JSON.
 */
package com.amazon.A3L.authentication.appauth;

import static com.amazon.A3L.authentication.appauth.AuthenticationConstants.AUTHORIZATION;
import static com.amazon.A3L.authentication.appauth.AuthenticationConstants.BEARER;
import static com.amazon.A3L.authentication.appauth.AuthenticationConstants.USER_INFO_URL;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.amazon.A3L.authentication.api.signin.A3LSignInStatusCodes;
import com.amazon.A3L.authentication.common.api.APIException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import okio.Okio;

public class UserInfoFetcher implements Callable<String> {

    private final char[] accessToken;

    public UserInfoFetcher(char[] accessToken) {
        this.accessToken = accessToken;
    }

    @NonNull
    @Override
    public String call() throws APIException {
        try {
            // AppAuth's default connection builder opens the URL; the cast holds because
            // USER_INFO_URL is an https address.
            HttpsURLConnection conn = (HttpsURLConnection) DefaultConnectionBuilder.INSTANCE
                    .openConnection(Uri.parse(USER_INFO_URL));
            conn.setRequestProperty(AUTHORIZATION, BEARER + String.valueOf(accessToken));
            // Redirects are not followed, so the Authorization header goes only to this URL.
            conn.setInstanceFollowRedirects(false);
            // getInputStream throws IOException for an error status, which becomes APIException
            // code 7 below.
            return Okio.buffer(Okio.source(conn.getInputStream()))
                    .readString(StandardCharsets.UTF_8);
        } catch (IOException ioEx) {
            throw new APIException(7, A3LSignInStatusCodes.getStatusCodeString(7), ioEx);
        } finally {
            // The array belongs to the caller, so wiping it here clears it for
            // AppAuthSignInService as well.
            Arrays.fill(accessToken, '0');
        }
    }
}
