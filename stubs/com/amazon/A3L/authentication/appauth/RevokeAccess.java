/*
 * Stand-in for com.amazon.A3L.authentication.appauth.RevokeAccess of the A3L sign-in SDK (not
 * served): revokes the saved refresh token at Google's revoke endpoint and returns the HTTP status
 * (AppAuthHelper counts only 200 as success).
 */
package com.amazon.A3L.authentication.appauth;

import static com.amazon.A3L.authentication.appauth.AuthenticationConstants.CONTENT_LENGTH;
import static com.amazon.A3L.authentication.appauth.AuthenticationConstants.CONTENT_TYPE;
import static com.amazon.A3L.authentication.appauth.AuthenticationConstants.POST_REQUEST;
import static com.amazon.A3L.authentication.appauth.AuthenticationConstants.REVOKE_ACCESS_URL;
import static com.amazon.A3L.authentication.appauth.AuthenticationConstants.TOKEN;
import static com.amazon.A3L.authentication.appauth.AuthenticationConstants.URL_ENCODED;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import net.openid.appauth.connectivity.DefaultConnectionBuilder;

public class RevokeAccess implements Callable<Integer> {

    @Override
    public Integer call() throws IOException {
        byte[] body = (TOKEN + URLEncoder.encode(String.valueOf(AuthStateManager.getRefreshToken()), "UTF-8"))
                .getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = DefaultConnectionBuilder.INSTANCE.openConnection(Uri.parse(REVOKE_ACCESS_URL));
        conn.setRequestMethod(POST_REQUEST);
        conn.setDoOutput(true);
        conn.setRequestProperty(CONTENT_TYPE, URL_ENCODED);
        conn.setRequestProperty(CONTENT_LENGTH, String.valueOf(body.length));
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
        return conn.getResponseCode();
    }
}
