/*
 * Bridges Google Sign-In results into A3L types without keeping state of its own.
 * fetchGoogleSignInClient gets a client from a Context or an Activity. fetchA3LSignInAccountTask
 * listens on Google's sign-in Task and completes its own TaskCompletionSource, so callers get a
 * Task<A3LSignInAccount> that finishes when Google's does. Each successful account goes through
 * getA3LSignInAccount, which flattens it into a JSONObject via getSignedInAccountDetails and
 * fetchScopeStrings and wraps that in A3LSignInAccount.
 */
package com.amazon.A3L.authentication.googlesignin;

import android.app.Activity;
import android.content.Context;

import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;
import com.amazon.A3L.authentication.common.api.APIException;
import com.amazon.A3L.authentication.util.A3LAuthenticationConstants;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAuthHelper {

    public GoogleSignInClient fetchGoogleSignInClient(Context context,
                                                      GoogleSignInOptions googleSignInOptions){
        return GoogleSignIn.getClient(context, googleSignInOptions);
    }

    public GoogleSignInClient fetchGoogleSignInClient(Activity activity,
                                                      GoogleSignInOptions googleSignInOptions){
        return GoogleSignIn.getClient(activity, googleSignInOptions);
    }

    /**
     * Joins scopes with SCOPE_DELIMITER, a space, in the set's iteration order; the builder is
     * created on the first item, so the delimiter falls only between items, e.g. {openid, email}
     * gives "openid email", and an empty set gives EMPTY_STRING.
     */
    private String fetchScopeStrings(final Set<Scope> scopes){
        StringBuilder sb = null;
        for( Scope scope : scopes ){
            if(sb == null){
                sb = new StringBuilder();
            } else {
                sb.append(A3LAuthenticationConstants.SCOPE_DELIMITER);
            }
            sb.append(scope.toString());
        }
        return sb != null ? sb.toString() : A3LAuthenticationConstants.EMPTY_STRING;
    }

    /**
     * Keys come from A3LAuthenticationConstants, and the Google id goes under "sub". org.json's
     * put with a null value removes the key, so an account without a family name, for example, has
     * no family_name entry at all.
     */
    private JSONObject getSignedInAccountDetails(final GoogleSignInAccount signedInAccount)
    throws JSONException
    {
        JSONObject accountDetails = new JSONObject();
        accountDetails.put(A3LAuthenticationConstants.DISPLAY_NAME, signedInAccount.getDisplayName());
        accountDetails.put(A3LAuthenticationConstants.GIVEN_NAME, signedInAccount.getGivenName());
        accountDetails.put(A3LAuthenticationConstants.FAMILY_NAME, signedInAccount.getFamilyName());
        accountDetails.put(A3LAuthenticationConstants.EMAIL, signedInAccount.getEmail());
        accountDetails.put(A3LAuthenticationConstants.SUB, signedInAccount.getId());
        accountDetails.put(A3LAuthenticationConstants.PICTURE, signedInAccount.getPhotoUrl());
        accountDetails.put(A3LAuthenticationConstants.ID_TOKEN, signedInAccount.getIdToken());

        accountDetails.put(A3LAuthenticationConstants.GRANTED_SCOPES,
                fetchScopeStrings(signedInAccount.getGrantedScopes()));
        accountDetails.put(A3LAuthenticationConstants.REQUESTED_SCOPES,
                fetchScopeStrings(signedInAccount.getRequestedScopes()));
        return accountDetails;
    }


    public Task<A3LSignInAccount> fetchA3LSignInAccountTask(Task<GoogleSignInAccount> googleSignInAccountTask){

        // Completed once from the listener below; its Task is returned at once and stays pending
        // until Google's task finishes.
        final TaskCompletionSource<A3LSignInAccount> taskCompletionSource = new TaskCompletionSource<>();

        googleSignInAccountTask.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                try {
                    if(task.getException() != null){
                        // Exact class match: only a plain ApiException becomes an APIException
                        // carrying its status code, with the message looked up from that code;
                        // subclasses of ApiException and all other exceptions are forwarded
                        // unchanged.
                        if(task.getException().getClass() == ApiException.class){
                            taskCompletionSource.setException(new APIException(((ApiException)task.getException()).getStatusCode()));
                        } else {
                            taskCompletionSource.setException(task.getException());
                        }
                    }else {
                        // This getResult overload declares ApiException, hence the catch below,
                        // which wraps it with its status code and keeps it as the cause.
                        GoogleSignInAccount googleSignInAccount = task.getResult(ApiException.class);
                        A3LSignInAccount a3LSignInAccount = getA3LSignInAccount(googleSignInAccount);
                        taskCompletionSource.setResult(a3LSignInAccount);
                    }
                } catch (ApiException e) {
                    taskCompletionSource.setException(new APIException(e.getStatusCode(), e));
                } catch (JSONException e) {
                    // A failure while building the JSON details is reported as APIException with
                    // status code 5, keeping the JSONException as cause.
                    taskCompletionSource.setException(new APIException(5, e));
                }
            }
        });

        return taskCompletionSource.getTask();
    }

    public A3LSignInAccount getA3LSignInAccount(final GoogleSignInAccount googleSignInAccount)
            throws JSONException {
        JSONObject accountDetails = getSignedInAccountDetails(googleSignInAccount);
        return new A3LSignInAccount(accountDetails);
    }
}
