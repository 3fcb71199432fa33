/*
 * Builds, once at class load, a fixed JSON description of Google's OpenID Connect provider: a
 * nested document holding the issuer, endpoint URLs and the supported response types, subject
 * types, signing algorithms, scopes, client auth methods, claims, PKCE methods and grant types.
 * DISCOVER_DOC wraps it together with top-level copies of the authorization and token endpoints.
 * Nothing is fetched from the network; every value is a constant here. The static block fills the
 * lists before turning them into JSON arrays, and DISCOVER_DOC is the only field other code can
 * reach.
 */
package com.amazon.A3L.authentication.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDiscoveryDoc {
    /**
     * Each *_KEY constant is the snake_case field name that the value after it goes under in the
     * nested document; renaming a key changes the JSON other code reads.
     */
    private static final String ISSUER_KEY = "issuer";
    /**
     * Endpoint URLs are hard-coded strings; nothing here checks them against a live discovery
     * document.
     */
    private static final String ISSUER = "https://accounts.google.com";
    private static final String AUTH_ENDPOINT_KEY = "authorization_endpoint";
    private static final String AUTHORIZATION_ENDPOINT = "https://accounts.google.com/o/oauth2/v2/auth";
    private static final String DEVICE_AUTH_ENDPOINT_KEY = "device_authorization_endpoint";
    private static final String DEVICE_AUTH_ENDPOINT = "https://oauth2.googleapis.com/device/code";
    private static final String TOKEN_ENDPOINT_KEY = "token_endpoint";
    private static final String TOKEN_ENDPOINT = "https://oauth2.googleapis.com/token";
    private static final String USER_INFO_ENDPOINT_KEY = "userinfo_endpoint";
    private static final String USER_INFO_ENDPOINT = "https://openidconnect.googleapis.com/v1/userinfo";
    private static final String REVOCATION_ENDPOINT_KEY = "revocation_endpoint";
    private static final String REVOCATION_ENDPOINT = "https://oauth2.googleapis.com/revoke";
    private static final String JWKS_URI_KEY = "jwks_uri";
    private static final String JWKS_URI = "https://www.googleapis.com/oauth2/v3/certs";
    private static final String RESPONSE_TYPES_SUPPORTED_KEY = "response_types_supported";
    /**
     * These lists are filled in the static block below, before being put into the document as JSON
     * arrays.
     */
    private static final List<String> RESPONSE_TYPES_SUPPORTED = new ArrayList<>();
    private static final String SUBJECT_TYPES_SUPPORTED_KEY = "subject_types_supported";
    private static final List<String> SUBJECT_TYPES_SUPPORTED = new ArrayList<>();
    private static final String ALG_VALUES_SUPPORTED_KEY = "id_token_signing_alg_values_supported";
    private static final List<String> ALG_VALUES_SUPPORTED = new ArrayList<>();
    private static final String SCOPES_SUPPORTED_KEY = "scopes_supported";
    private static final List<String> SCOPES_SUPPORTED = new ArrayList<>();
    private static final String TOKEN_ENDPOINT_AUTH_METHODS_SUPPORTED_KEY = "token_endpoint_auth_methods_supported";
    private static final List<String> TOKEN_ENDPOINT_AUTH_METHODS_SUPPORTED = new ArrayList<>();
    private static final String CLAIMS_SUPPORTED_KEY = "claims_supported";
    private static final List<String> CLAIMS_SUPPORTED = new ArrayList<>();
    private static final String CODE_CHALLENGE_METHODS_SUPPORTED_KEY = "code_challenge_methods_supported";
    private static final List<String> CODE_CHALLENGE_METHODS_SUPPORTED = new ArrayList<>();
    private static final String GRANT_TYPE_SUPPORTED_KEY = "grant_types_supported";
    private static final List<String> GRANT_TYPES_SUPPORTED = new ArrayList<>();
    /**
     * camelCase keys used only at the top level of DISCOVER_DOC, kept apart from the snake_case
     * keys inside the nested document.
     */
    private static final String AUTH_ENDPOINT_KEY_PRE = "authorizationEndpoint";
    private static final String TOKEN_ENDPOINT_KEY_PRE = "tokenEndpoint";
    private static final String DISCOVERY_DOC_KEY = "discoveryDoc";

    /**
     * One shared, mutable JSONObject: a put by any caller is seen by every other user of this
     * class.
     */
    public static final JSONObject DISCOVER_DOC;
    /**
     * Nested document, reachable from outside only through the discoveryDoc entry of DISCOVER_DOC.
     */
    private static final JSONObject SUB_DISCOVERY_DOC;

    static {
        // The lists are filled first because new JSONArray(collection) copies the elements present
        // at that moment; entries added afterwards would not appear in the document.
        RESPONSE_TYPES_SUPPORTED.add("code");
        RESPONSE_TYPES_SUPPORTED.add("token");
        RESPONSE_TYPES_SUPPORTED.add("id_token");
        RESPONSE_TYPES_SUPPORTED.add("code token");
        RESPONSE_TYPES_SUPPORTED.add("code id_token");
        RESPONSE_TYPES_SUPPORTED.add("token id_token");
        RESPONSE_TYPES_SUPPORTED.add("code token id_token");
        RESPONSE_TYPES_SUPPORTED.add("none");

        SUBJECT_TYPES_SUPPORTED.add("public");

        ALG_VALUES_SUPPORTED.add("RS256");

        SCOPES_SUPPORTED.add("openid");
        SCOPES_SUPPORTED.add("email");
        SCOPES_SUPPORTED.add("profile");

        TOKEN_ENDPOINT_AUTH_METHODS_SUPPORTED.add("client_secret_post");
        TOKEN_ENDPOINT_AUTH_METHODS_SUPPORTED.add("client_secret_basic");

        CLAIMS_SUPPORTED.add("aud");
        CLAIMS_SUPPORTED.add("email");
        CLAIMS_SUPPORTED.add("email_verified");
        CLAIMS_SUPPORTED.add("exp");
        CLAIMS_SUPPORTED.add("family_name");
        CLAIMS_SUPPORTED.add("given_name");
        CLAIMS_SUPPORTED.add("iat");
        CLAIMS_SUPPORTED.add("iss");
        CLAIMS_SUPPORTED.add("locale");
        CLAIMS_SUPPORTED.add("name");
        CLAIMS_SUPPORTED.add("picture");
        CLAIMS_SUPPORTED.add("sub");

        CODE_CHALLENGE_METHODS_SUPPORTED.add("plain");
        CODE_CHALLENGE_METHODS_SUPPORTED.add("S256");

        GRANT_TYPES_SUPPORTED.add("authorization_code");
        GRANT_TYPES_SUPPORTED.add("refresh_token");
        GRANT_TYPES_SUPPORTED.add("urn:ietf:params:oauth:grant-type:device_code");
        GRANT_TYPES_SUPPORTED.add("urn:ietf:params:oauth:grant-type:jwt-bearer");

        // Both objects are assigned before the try blocks, so the final fields are always set even
        // if a put below fails.
        DISCOVER_DOC = new JSONObject();
        SUB_DISCOVERY_DOC = new JSONObject();

        // A JSONException here is only logged under tag "A3LAuth"; class loading continues and the
        // document keeps whatever entries were added before the failure.
        try {
            SUB_DISCOVERY_DOC.put(ISSUER_KEY, ISSUER);
            SUB_DISCOVERY_DOC.put(AUTH_ENDPOINT_KEY, AUTHORIZATION_ENDPOINT);
            SUB_DISCOVERY_DOC.put(DEVICE_AUTH_ENDPOINT_KEY, DEVICE_AUTH_ENDPOINT);
            SUB_DISCOVERY_DOC.put(TOKEN_ENDPOINT_KEY, TOKEN_ENDPOINT);
            SUB_DISCOVERY_DOC.put(USER_INFO_ENDPOINT_KEY, USER_INFO_ENDPOINT);
            SUB_DISCOVERY_DOC.put(REVOCATION_ENDPOINT_KEY, REVOCATION_ENDPOINT);
            SUB_DISCOVERY_DOC.put(JWKS_URI_KEY, JWKS_URI);
            // Each list becomes its own JSONArray in add order, e.g. response_types_supported
            // begins with "code" and ends with "none".
            SUB_DISCOVERY_DOC.put(RESPONSE_TYPES_SUPPORTED_KEY, new JSONArray(RESPONSE_TYPES_SUPPORTED));
            SUB_DISCOVERY_DOC.put(SUBJECT_TYPES_SUPPORTED_KEY, new JSONArray(SUBJECT_TYPES_SUPPORTED));
            SUB_DISCOVERY_DOC.put(ALG_VALUES_SUPPORTED_KEY, new JSONArray(ALG_VALUES_SUPPORTED));
            SUB_DISCOVERY_DOC.put(SCOPES_SUPPORTED_KEY, new JSONArray(SCOPES_SUPPORTED));
            SUB_DISCOVERY_DOC.put(TOKEN_ENDPOINT_AUTH_METHODS_SUPPORTED_KEY, new JSONArray(TOKEN_ENDPOINT_AUTH_METHODS_SUPPORTED));
            SUB_DISCOVERY_DOC.put(CLAIMS_SUPPORTED_KEY, new JSONArray(CLAIMS_SUPPORTED));
            SUB_DISCOVERY_DOC.put(CODE_CHALLENGE_METHODS_SUPPORTED_KEY, new JSONArray(CODE_CHALLENGE_METHODS_SUPPORTED));
            SUB_DISCOVERY_DOC.put(GRANT_TYPE_SUPPORTED_KEY, new JSONArray(GRANT_TYPES_SUPPORTED));
        } catch (JSONException exception) {
            Log.w("A3LAuth" , exception.getMessage());
        }

        try {
            DISCOVER_DOC.put(AUTH_ENDPOINT_KEY_PRE, AUTHORIZATION_ENDPOINT);
            DISCOVER_DOC.put(TOKEN_ENDPOINT_KEY_PRE, TOKEN_ENDPOINT);
            // Stores the nested object itself, so the discoveryDoc entry is the SUB_DISCOVERY_DOC
            // instance filled above.
            DISCOVER_DOC.put(DISCOVERY_DOC_KEY, SUB_DISCOVERY_DOC);
        } catch (JSONException exception) {
            Log.w("A3LAuth" , exception.getMessage());
        }
    }
}
