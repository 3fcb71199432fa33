/*
 * Shows the account screen and runs sign-in. With no Firebase user it offers a sign-in button;
 * with one it shows the email and the delete-data, logout and biometric controls. Sign-in goes
 * through the A3L client: the button starts its intent under RC_SIGN_IN, onActivityResult turns
 * the reply into a task, handleSignInResult takes the ID token, and signInWithIdToken trades it
 * for a Firebase credential, links the Purchases user and closes the screen. The one A3L client
 * built in onCreate serves both the sign-in and the logout buttons.
 */
package com.apps.ips.rubricscorer3;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.amazon.A3L.authentication.A3LAuth;
import com.amazon.A3L.authentication.api.signin.A3LSignIn;
import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;
import com.amazon.A3L.authentication.api.signin.A3LSignInClient;
import com.amazon.A3L.authentication.api.signin.A3LSignInOptions;
import com.amazon.A3L.authentication.common.api.APIException;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.LogInCallback;

import java.util.HashMap;
import java.util.Map;

public class SignIn extends AppCompatActivity {
    SignInButton signInButton;
    int spacing;
    String market;
    int screenWidth;
    SwitchCompat fingerPrintCheck;
    /**
     * Loaded from the "useFingerPrint" key of the private "UserDB" preferences; the switch writes
     * the same key.
     */
    boolean useFingerPrint ;
    BiometricManager biometric;
    /**
     * Lets onActivityResult tell the sign-in reply apart from the security-settings launch, which
     * uses request code 0.
     */
    private static final int RC_SIGN_IN = 101;
    /**
     * Assigned in onCreate; getAuth, finishIfSignedIn and the logout listener read this field.
     */
    private FirebaseAuth  auth;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    int prefsMode = Context.MODE_PRIVATE;
    int screenHeight,dpWidth;
    /**
     * Builds the whole view tree in code. The back handlers are registered first; the layout then
     * branches on whether FirebaseAuth has a current user, so a recreate after logout rebuilds the
     * signed-out form.
     */
    @Override  protected void onCreate(Bundle savedInstanceState) { EdgeToEdge.enable(this);super.onCreate(savedInstanceState);
        // API 33 and up route back through OnBackInvokedDispatcher, older versions through the
        // AndroidX dispatcher. Both call finishIfSignedIn, so while nobody is signed in the back
        // press is consumed and the screen stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                        @Override
                        public void onBackInvoked() {
                            finishIfSignedIn();
                        }
                    });
        }  else {
            //for older than 33 android
            OnBackPressedCallback callback = new OnBackPressedCallback(true) { // true: initially enabled
                @Override
                public void handleOnBackPressed() {
                    finishIfSignedIn();
                }};
            getOnBackPressedDispatcher().addCallback(this, callback);
        }
        LinearLayout outerLayout, layout, subLayout,fingerPrintRow;
        prefs = getSharedPreferences("UserDB", prefsMode); //edit
        prefsEditor = prefs.edit();
        useFingerPrint  = prefs.getBoolean("useFingerPrint", false);
        biometric = BiometricManager.from(this);
        float density =  getResources().getDisplayMetrics().density;
        // 5 dp in pixels, the unit for sizes and padding below; at density 3 it is 15 px, so the
        // logo at 18 units is 270 px, or 90 dp.
        spacing = (int)(5 * density);
        // The caller must pass extras holding "market"; that value later decides whether the
        // sign-in button appears.
        market = getIntent().getExtras().getString("market");
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;screenHeight = metrics.heightPixels;
        // Width in dp, used to cap panel widths; for example 1600 px at density 2 gives 800 dp.
        dpWidth = (int) (screenWidth / density);  // in dp
        TextView title; TextView emailText;
        outerLayout = new LinearLayout(this);
        outerLayout.setOrientation(LinearLayout.VERTICAL);
        outerLayout.setGravity(Gravity.CENTER_HORIZONTAL);



        outerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.BACK_COLOR));
        Toolbar toolbar = new Toolbar(this);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.WHITE));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.user_account));
        outerLayout.addView(toolbar);
        // With edge-to-edge on, the toolbar would sit under the status bar, so its top margin is
        // set to the status bar height; returning CONSUMED stops these insets being passed on to
        // the toolbar's children.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            Log.e("TAP4",""+statusBars.top);
            Insets navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            Log.e("TAP4",""+navBars.bottom);
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin =  statusBars.top;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });


        LinearLayout.LayoutParams params;
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);

        ImageView logo;
        logo = new ImageView(this);
        logo.setImageResource(R.drawable.star_reader_logo_01_trans);
        params = new LinearLayout.LayoutParams(spacing *18, spacing *18);

        logo.setLayoutParams(params);
        layout.addView( logo);

        title = new TextView(this);
        title.setText(getString(R.string.app_name));
        title.setTextSize(20);
        title.setTextColor(ContextCompat.getColor(this, R.color.WHITE));
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(title);

        // sub layout for buttons
        subLayout = new LinearLayout(this);
        subLayout.setOrientation(LinearLayout.HORIZONTAL);
        subLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Above 600 dp the centre column is fixed at 600 dp: on an 800 dp screen at density 2 it
        // becomes 1200 px wide. Narrower screens keep the parameters the parent gives by default.
        if (dpWidth > 600) {
            params = new LinearLayout.LayoutParams((int) (600 * density), LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(params);
        }
        try {
            // A failed init is only printed; the code goes on to build the sign-in client either
            // way.
            A3LAuth.init("YOUR_OAUTH_CLIENT_ID",true); } catch (APIException e) { e.printStackTrace();
        }
        // The client is built in both branches because the logout button also needs it, through
        // signOut.
        A3LSignInOptions signInOptions = new A3LSignInOptions.Builder(A3LSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        A3LSignInClient client = A3LSignIn.getClient(this, signInOptions);
        A3LSignInAccount account = A3LSignIn.getLastSignedInAccount(this);

        auth = FirebaseAuth.getInstance();

        // Signed-out branch: the up arrow is hidden, since the back handlers keep a signed-out
        // user on this screen.
        if (auth.getCurrentUser() == null) { //no one logged in
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);

            signInButton = new SignInButton(this);
            signInButton.setSize(SignInButton.SIZE_STANDARD);
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The reply arrives in onActivityResult under RC_SIGN_IN.
                    Intent signInIntent = client.getSignInIntent();
                    startActivityForResult(signInIntent, RC_SIGN_IN);
                }
            });

            LinearLayout loginMsgLayout;
            loginMsgLayout = new LinearLayout(this);
            loginMsgLayout.setOrientation(LinearLayout.VERTICAL);
            loginMsgLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            TextView loginMsg;
            loginMsg = new TextView(this);
            // Screens wider than 500 dp cap the message column at 500 dp.
            if (dpWidth > 500) {
                params = new LinearLayout.LayoutParams((int) (500 * density), LinearLayout.LayoutParams.MATCH_PARENT);
                loginMsgLayout.setLayoutParams(params);
            }
            loginMsg.setTextSize(16);
            loginMsg.setPadding(spacing*3, spacing*2, spacing*3, spacing*3);

            loginMsg.setTextColor(ContextCompat.getColor(this,R.color.WHITE));
            loginMsg.setText(getString(R.string.long_press));
            loginMsgLayout.addView(loginMsg);


            // Only these two market values get the message and the sign-in button; any other value
            // leaves just the logo and title in the column.
            if (market.equals("Google") ||market.equals("Amazon")  ) {
                subLayout.addView(signInButton);
                layout.addView(loginMsgLayout);
                layout.addView(subLayout);
            }
            outerLayout.addView(layout);
        }
        else {
            // user is non-null here, because the check above just found a current user.
            FirebaseUser user = auth.getCurrentUser();
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            emailText = new TextView(this);
            emailText.setTextSize(18);
            emailText.setTextColor(ContextCompat.getColor(this, R.color.WHITE));
            emailText.setGravity(Gravity.CENTER_HORIZONTAL);
            emailText.setText(user.getEmail());

            Button delBtn = new Button(this); //delete account
            delBtn.setText(getString(R.string.delete_data));
            delBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteAccountDialog();
                }
            });


            Button logoutBtn = new Button(this); //signout
            logoutBtn.setText(getString(R.string.logout));
            logoutBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Sign-out runs in order: the A3L client first, then in its completion the
                    // Purchases logout and the Firebase signOut, and recreate last, so the rebuilt
                    // onCreate finds no current user and shows the sign-in form.
                    client.signOut().addOnCompleteListener(SignIn.this, new OnCompleteListener() {
                        @Override
                        public void onComplete(@NonNull Task task) {
                            getSupportActionBar().setDisplayShowHomeEnabled(false);
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            Purchases.getSharedInstance().logOut();
                            getAuth().signOut();
                            recreate();
                        }
                    });
                }
            });

            LinearLayout loginMsgLayout;
            loginMsgLayout = new LinearLayout(this);
            loginMsgLayout.setOrientation(LinearLayout.VERTICAL);
            loginMsgLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            TextView loginMsg;
            loginMsg = new TextView(this);
            if (dpWidth > 500) {
                params = new LinearLayout.LayoutParams((int) (500 * density), LinearLayout.LayoutParams.MATCH_PARENT);
                loginMsgLayout.setLayoutParams(params);
            }
            loginMsg.setTextSize(16);
            loginMsg.setPadding(spacing*3, spacing*2, spacing*3, spacing*3);

            loginMsg.setTextColor(ContextCompat.getColor(this,R.color.WHITE));
            loginMsg.setText(getString(R.string.already_login));

            loginMsgLayout.addView(loginMsg);

            fingerPrintRow = new LinearLayout(this);
            fingerPrintRow.setOrientation(LinearLayout.HORIZONTAL);
            TextView fingerPrintMsg = new TextView(this);
            fingerPrintMsg.setText(getString(R.string.use_fingerprint_new));
            fingerPrintMsg.setTextSize(17);
            fingerPrintMsg.setTextColor(ContextCompat.getColor(this,R.color.GREEN));
            // This width is 600 raw pixels, unlike the column widths, which are scaled by density.
            fingerPrintMsg.setWidth(600);
            fingerPrintMsg.setPadding(spacing * 2, spacing * 6, spacing * 2, spacing * 2);
            fingerPrintCheck = new SwitchCompat(this);
            fingerPrintCheck.setChecked(useFingerPrint);
            // Each toggle stores the switch state under "useFingerPrint" and commits
            // synchronously, so the choice is on disk at once and the switch shows it again at the
            // next onCreate.
            fingerPrintCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fingerPrintCheck.isChecked() ) {
                        prefsEditor.putBoolean("useFingerPrint", true);
                    } else {
                        prefsEditor.putBoolean("useFingerPrint", false);
                    }
                    prefsEditor.commit();
                }
            });
            prefsEditor.commit();
            fingerPrintRow.addView(fingerPrintMsg);
            fingerPrintRow.addView(fingerPrintCheck);
            TextView systemSetting;
            systemSetting = new TextView(this);
            systemSetting.setText(getString(R.string.security_settings));
            systemSetting.setGravity(Gravity.CENTER_HORIZONTAL);
            systemSetting.setTextSize(20);
            systemSetting.setTextColor(ContextCompat.getColor(this,R.color.MESSAGE_COLOR));
            systemSetting.setPadding(spacing * 2, spacing * 2, spacing * 2, spacing * 2);
            // Opens the system security settings, where a biometric can be enrolled;
            // onActivityResult ignores its request code 0.
            systemSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS), 0);
                }
            });
            LinearLayout systemSettingLayout = new LinearLayout(this);
            systemSettingLayout.setOrientation(LinearLayout.VERTICAL);
            if (dpWidth >= 600) {
                params = new LinearLayout.LayoutParams((int) (600 * density), LinearLayout.LayoutParams.MATCH_PARENT);
                systemSettingLayout.setLayoutParams(params);
            }
            systemSettingLayout.addView(fingerPrintRow);
            systemSettingLayout.addView(systemSetting);


            layout.addView(loginMsgLayout);
            layout.addView(emailText);
            layout.addView(delBtn);
            layout.addView(logoutBtn);
            layout.addView(systemSettingLayout);


            // The biometric status decides which controls stay: success hides the settings link,
            // none enrolled hides the switch and leaves the link, no hardware hides both, and any
            // other status leaves both visible.
            int biometricStatus = biometric.canAuthenticate();
            if (biometricStatus == BiometricManager.BIOMETRIC_SUCCESS) {
                systemSetting.setVisibility(View.GONE);
            } else if (biometricStatus == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                fingerPrintRow.setVisibility(View.GONE);
            } else if (biometricStatus == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
                fingerPrintRow.setVisibility(View.GONE);
                systemSetting.setVisibility(View.GONE);
            }
            outerLayout.addView(layout);
        }

        setContentView(outerLayout);
    }

    private FirebaseAuth getAuth() {
        return this.auth;
    }
    /**
     * Called from the anonymous listener in handleSignInResult, which passes SignIn.this.
     */
    private static void firebaseSignIn(SignIn signIn, String token) {
        signIn.signInWithIdToken(token);
    }
    /**
     * Trades the ID token for a Firebase credential; the second argument is the access token,
     * passed as null because only the ID token is used.
     */
    private void signInWithIdToken(String idToken) {
        final FirebaseAuth auth;
        auth = FirebaseAuth.getInstance();
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.e("RUB3", "id");
                            FirebaseUser user = auth.getCurrentUser();
                            String uid = auth.getUid();
                            // Purchases is switched to the Firebase uid only when its user id
                            // differs; both logIn callbacks do nothing, and the email attribute is
                            // set only in this same case, so a user already logged in under the
                            // same uid gets no email update.
                            if (!Purchases.getSharedInstance().getAppUserID().equals(uid)) {
                                Purchases.getSharedInstance().logIn(uid, new LogInCallback() {
                                    @Override
                                    public void onReceived(@NonNull CustomerInfo customerInfo, boolean created) {
                                    }
                                    @Override
                                    public void onError(@NonNull PurchasesError error) {
                                    } });

                                // attach the user's email to the RevenueCat customer
                                if (user != null) {
                                    String email = user.getEmail();
                                    Map<String, String> attributes = new HashMap<>();
                                    attributes.put("$email", email);
                                    Purchases.getSharedInstance().setAttributes(attributes);
                                }
                            }
                            // On success the screen closes. On failure it is logged, a message
                            // says so and the screen stays open.
                            finish();
                            Log.e("RUB3", "finish");
                        } else {
                            Log.e("RUB3", "signInWithCredential:failure", task.getException());
                            Toast.makeText(SignIn.this, getString(R.string.sign_in_failed), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * getResult throws if sign-in failed or was cancelled; the catch logs it and tells the user
     * that sign-in did not complete.
     */
    private void handleSignInResult(Task<A3LSignInAccount> completedTask) {
        completedTask.addOnCompleteListener(new OnCompleteListener<A3LSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<A3LSignInAccount> task) {
                try {
                    A3LSignInAccount account = task.getResult();
                    // A null account throws here too and ends in the catch, like a failed task.
                    String idToken = account.getIdToken();
                    Log.e("RUB3", "tokenId received");
                    firebaseSignIn(SignIn.this, idToken);

                } catch (Exception e) {
                    Log.e("RUB3", "signInResult:failed code=" + e.getMessage());
                    Toast.makeText(SignIn.this, getString(R.string.sign_in_failed), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    //REMOVE DELETED ACCOUNT DATA

    public void showDeleteAccountDialog() {
        // The dialog cannot be dismissed by tapping outside or by back, so the user must pick
        // Remove or Cancel. Remove deletes only the database node users/<uid> of the current user;
        // the Firebase account stays and the user remains signed in.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.del_account))
                .setMessage(getString(R.string.remove_all_data))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference("users/"+FirebaseAuth.getInstance().getUid());
                        userRef.removeValue();
                    } })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { } });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reads the auth field set in onCreate; a signed-out user stays on this screen.
     */
    public void finishIfSignedIn() {
        if(auth.getCurrentUser() != null) {
            finish();
        }
    }

    /**
     * Only the RC_SIGN_IN reply is handled; the security-settings launch falls through. The intent
     * goes on as it is even after a cancel, and handleSignInResult then reports the failure.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {//101
            Log.e("RUB3", "onactivity result");
            Task<A3LSignInAccount> task = A3LSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * Returning true makes the menu show in the toolbar.
     */
    @Override  public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true; }
    /**
     * The up arrow closes the screen; it is shown only while someone is signed in, and logout
     * hides it again before recreating.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item); }
}
