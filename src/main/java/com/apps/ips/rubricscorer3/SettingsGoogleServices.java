/*
 * Lets the user sign in to a Google account with a chosen set of permissions (Gmail send, eight
 * Classroom scopes, Drive app data), shows which are granted, and offers a test for Gmail and for
 * Drive. onCreate builds the whole screen in code and creates the two credentials. onStart
 * restores any cached account. The sign-in button starts sign-in with scopes picked from the
 * checked switches (request 9001), and each switch asks for more scopes once signed in (request
 * 9002). onActivityResult sends both results to updateAccountUi, which binds the credentials to
 * the account, builds the Drive and Gmail services and refreshes the switches through
 * updatePermissionUi. The green status views run background tasks that use the shared account,
 * drive and gmail fields; these are null until sign-in and are cleared again on sign-out.
 */
package com.apps.ips.rubricscorer3;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;
import com.google.common.io.BaseEncoding;
import com.revenuecat.purchases.Purchases;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.Message.RecipientType;

public class SettingsGoogleServices extends androidx.appcompat.app.AppCompatActivity {
    ScrollView scrollView;
    int counter = 0;
    private GoogleSignInClient signInClient;
    GoogleSignInAccount account;
    String deviceType;
    /**
     * Taken from the "scale" extra of the launching intent and used to turn fixed sizes into
     * pixels, such as the 300 * scale description columns and the 150 * scale status views.
     */
    float scale;
    /**
     * unit is the spacing step used for all padding, set to 5 * scale pixels; with scale 2.0 it is
     * 10, so unit * 4 gives 40 px.
     */
    int unit, screenWidth, screenHeight;
    /**
     * One transport and one JSON factory are shared by every Drive and Gmail service that
     * updateAccountUi builds.
     */
    final HttpTransport httpTransport = new NetHttpTransport();
    final JsonFactory jsonFactory = new GsonFactory();
    TextView accountText;
    SwitchMaterial gmailSwitch, classroomSwitch, driveSwitch;
    MaterialButton signInButton;
    TextView driveStatusView;
    TextView gmailStatusView;
    /**
     * Each credential carries only its own scope array. It has no account until updateAccountUi
     * sets the account name, and sign-out replaces it with a fresh, unbound one.
     */
    GoogleAccountCredential driveCredential;
    GoogleAccountCredential gmailCredential;
    /**
     * These arrays are what the API credentials ask tokens for. They are separate from the Scope
     * objects requested at sign-in, which decide what the account has actually granted.
     */
    private static final String[] driveScopes = {"https://www.googleapis.com/auth/drive.appdata"};
    private static final String[] gmailScopes = {"https://www.googleapis.com/auth/gmail.send"};
    /**
     * drive and gmail are null until updateAccountUi runs with a non-null account, and sign-out
     * sets them back to null. The tasks below use them without a null check, so the tasks should
     * run only while a status view is visible.
     */
    Drive drive;
    Gmail gmail;
    /**
     * While true, clicks on the sign-in button are ignored.
     */
    boolean busy = false;

    /**
     * Send an email from the user's mailbox to its recipient.
     *
     * @param gmailService Authorized Gmail API instance.
     * @param userId       User's email address. The special value "me"
     *                     can be used to indicate the authenticated user.
     * @param email        Email to be sent.
     */
    public void sendEmail(Gmail gmailService, String userId, MimeMessage email) {
        // All failures are caught here. A recoverable auth error is only printed; any other
        // failure is shown to the user.
        try {
            // The message is turned into its raw base64url form first, because the Gmail send call
            // takes the whole encoded message, not separate fields.
            Message message = toGmailMessage(email);
            // execute() is a blocking network call, so sendEmail must run off the main thread;
            // here it runs from TestEmailTask.doInBackground.
            gmailService.users().messages().send(userId, message).execute();
        }  catch (UserRecoverableAuthIOException e) {
            e.printStackTrace();
        } catch (Exception exception) {
            Log.e("TAPro3", exception.toString());
            // The dialog has to be shown on the UI thread, because this method runs on the task's
            // worker thread.
            runOnUiThread(() -> showAlert(getString(R.string.general_error), exception.toString()));
        }
    }

    /**
     * Create a MimeMessage using the parameters provided.
     *
     * @param to       Email address of the receiver.
     * @param from     Email address of the sender, the mailbox account.
     * @param subject  Subject of the email.
     * @param bodyText Body text of the email.
     */
    public static MimeMessage createEmail(String to, String from, String subject, String bodyText) throws javax.mail.MessagingException {
        // The session is only a container for building the message, with empty properties and no
        // authenticator. Sending goes through the Gmail API, not through this session.
        Session session = Session.getDefaultInstance(new Properties(), null);
        MimeMessage email = new MimeMessage(session);
        // Building an InternetAddress parses the text and throws AddressException, a
        // MessagingException, if it is malformed. A bad address therefore fails here, before any
        // header is set.
        new InternetAddress(to);
        new InternetAddress(from);
        email.setFrom(new InternetAddress(from));
        email.addRecipient(RecipientType.TO, new InternetAddress(to));
        email.setSubject(subject);
        // The plain text body goes in as given. With the timestamp appended by sendTestEmail, each
        // test mail gets a different body.
        email.setText(bodyText);
        return email;
    }

    /**
     * Create a message from an email.
     *
     * @param emailContent Email to be set to raw of message
     * @return a message containing a base64url encoded email
     */
    public static Message toGmailMessage(MimeMessage emailContent) throws javax.mail.MessagingException, java.io.IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // writeTo serializes the full message, headers and body, into memory so it can be encoded
        // in one piece.
        emailContent.writeTo(buffer);
        byte[] bytes = buffer.toByteArray();
        // The URL-safe base64 alphabet (using - and _ in place of + and /) is the form the Gmail
        // raw field accepts.
        String encodedEmail = BaseEncoding.base64Url().encode(bytes);
        Message message = new Message();
        message.setRaw(encodedEmail);
        return message;
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled. In that case
            // account keeps its earlier value and the UI is not touched.
            account = completedTask.getResult(ApiException.class);

            Map<String, String> attributes = new HashMap<String, String>();
            // The signed-in email is stored as a subscriber attribute under the key "GAccount" on
            // the shared Purchases instance, so purchases can be linked to the Google account.
            attributes.put("GAccount", account.getEmail());
            Purchases.getSharedInstance().setAttributes(attributes);

            updateAccountUi(account); //get the signed in account info and update the UI
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w("RUS3", "" + e.getStatusCode());
            // Only SIGN_IN_FAILED gets an alert. Other codes, such as the user cancelling the
            // chooser, are only logged.
            if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_FAILED) {
                showAlert(getString(R.string.app_name), getString(R.string.util_google_service));
            }
        }
    }

    /**
     * A null account leaves the screen unchanged. The signed-out look comes from onCreate or from
     * the sign-out branch of the button.
     */
    private void updateAccountUi(GoogleSignInAccount account) {
        //if account is signed in
        if (account != null) {
            accountText.setText(account.getEmail());
            accountText.setTextColor(getResources().getColor(R.color.textColor));
            signInButton.setText(getText(R.string.lib_google_sign_out));
            signInButton.setBackgroundColor(ContextCompat.getColor(this, R.color.red));

            // Both credentials must have the account name before their services make any request,
            // because the token is fetched for that account.
            driveCredential.setSelectedAccountName(account.getEmail());
            gmailCredential.setSelectedAccountName(account.getEmail());
            //build Service object
            drive = new Drive.Builder(httpTransport, jsonFactory, driveCredential).setApplicationName(getString(R.string.app_name3)).build();
            //build Service object
            gmail = new Gmail.Builder(httpTransport, jsonFactory, gmailCredential).setApplicationName(getString(R.string.app_name3)).build();

            // updatePermissionUi reads the account field, not this parameter. Every caller assigns
            // the field before calling here, so both hold the same account.
            updatePermissionUi();

        }
    }
    /**
     * Must be called on the UI thread. The single button only closes the dialog.
     */
    public void showAlert(String title, String message) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.lib_generic_ok), (dialog, id) -> {
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * For each service, a granted scope leaves the switch checked and disabled, so it cannot be
     * switched off here. Sign-out is the only way back. The Gmail and Drive rows also show their
     * status views, which start the tests. Callers must make sure the account field is current
     * first.
     */
    public void updatePermissionUi() {
        //gmail permission
        if (GoogleSignIn.hasPermissions(account, new Scope("https://www.googleapis.com/auth/gmail.send"))) {
            gmailSwitch.setChecked(true);
            gmailSwitch.setEnabled(false);
            gmailStatusView.setVisibility(View.VISIBLE);
        } else {
            gmailSwitch.setChecked(false);
            gmailSwitch.setEnabled(true);
            gmailStatusView.setVisibility(View.GONE);
        }

        //classroom permission
        if (GoogleSignIn.hasPermissions(account,
                new Scope("https://www.googleapis.com/auth/classroom.rosters.readonly"),
                new Scope("https://www.googleapis.com/auth/classroom.courses.readonly"),
                new Scope("https://www.googleapis.com/auth/classroom.profile.emails"),
                new Scope("https://www.googleapis.com/auth/classroom.profile.photos"),
                new Scope("https://www.googleapis.com/auth/classroom.student-submissions.students.readonly"),
                new Scope("https://www.googleapis.com/auth/classroom.coursework.students"),
                new Scope("https://www.googleapis.com/auth/classroom.coursework.me"),
                new Scope("https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly"))) {
            // Classroom counts as granted only when all eight scopes are present. If even one is
            // missing, the switch stays unchecked and enabled so the full set can be asked for
            // again.
            classroomSwitch.setChecked(true);
            classroomSwitch.setEnabled(false);
        } else {
            classroomSwitch.setChecked(false);
            classroomSwitch.setEnabled(true);
        }

        //drive permission
        if (GoogleSignIn.hasPermissions(account, new Scope("https://www.googleapis.com/auth/drive.appdata"))) {
            driveSwitch.setChecked(true);
            driveSwitch.setEnabled(false);
            driveStatusView.setVisibility(View.VISIBLE);
        } else {
            driveSwitch.setChecked(false);
            driveSwitch.setEnabled(true);
            driveStatusView.setVisibility(View.GONE);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9001 comes back from the sign-in intent started by the button, and 9002 from
        // requestPermissions on a switch. 1002 is accepted and ignored.
        switch (requestCode) {
            case 1002:
                break;
            case 9001:
                // The Task returned from this call is always completed, no need to attach
                // a listener.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
                break;
            case 9002:
                try {
                    // After an added grant, the new account object holds the larger scope set, so
                    // it replaces the field before the UI is refreshed.
                    account = GoogleSignIn
                            .getSignedInAccountFromIntent(data)
                            .getResult(ApiException.class);
                    updateAccountUi(account);
                } catch (ApiException e) {

                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the window is laid out edge to edge from the start. The
        // toolbar's insets listener then moves it below the status bar.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

                // The credentials are created with no account. updateAccountUi binds them later.
                // ExponentialBackOff makes failed requests retry with growing delays.
                driveCredential =
                GoogleAccountCredential.usingOAuth2(
                        getApplicationContext(), Arrays.asList(driveScopes))
                        .setBackOff(new ExponentialBackOff());
        gmailCredential =
                GoogleAccountCredential.usingOAuth2(
                        getApplicationContext(), Arrays.asList(gmailScopes))
                        .setBackOff(new ExponentialBackOff());

        // The launching intent must carry the extras "scale" and "deviceType". Both bundle and
        // deviceType are used without a null check.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        scale = bundle.getFloat("scale");
        deviceType = bundle.getString("deviceType");
        unit = (int)(5.0f * scale);
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;
        // Only the device types "ltablet" and "mtablet" may rotate. Every other device type is
        // locked to portrait.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        LinearLayout overallLinear = new LinearLayout(this);
        overallLinear.setOrientation(LinearLayout.VERTICAL);
        overallLinear.setBackgroundColor(ContextCompat.getColor(this, R.color.tabsBackground));

        scrollView = new ScrollView(this);
        LinearLayout scrollLinear = new LinearLayout(this);
        scrollLinear.setOrientation(LinearLayout.VERTICAL);
        // On tablets the content is narrowed with side padding: a tenth of the width per side in
        // portrait, a quarter in landscape. A 1600 px landscape width gives 400 px per side,
        // leaving 800 px for the content.
        if (deviceType.equals("ltablet") || deviceType.equals("mtablet")) {
            if (screenWidth < screenHeight) {
                scrollLinear.setPadding(screenWidth / 10, 0, screenWidth / 10, 0);
            }
            else {
                scrollLinear.setPadding(screenWidth / 4, unit, screenWidth / 4, unit);
            }
        }

        Toolbar toolbar = new Toolbar(this);
        // The code-built toolbar becomes the support action bar, so the up arrow set below arrives
        // in onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.tabsBackground));
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.menu_option_google));
        overallLinear.addView(toolbar);

        //push the toolbar below the system bar using the window insets
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            androidx.core.graphics.Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            Log.e("TAP4", bars.top + "");
            Log.e("TAP4", windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom + "");
            // apply the inset as the top margin of the view
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = bars.top;
            v.setLayoutParams(mlp);

            // Returning CONSUMED stops the insets from reaching other views. Only the status bar
            // top is applied; the navigation bar bottom is just logged.
            return WindowInsetsCompat.CONSUMED;
        });

        TextView summaryText = new TextView(this);
        summaryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
        summaryText.setTextColor(ContextCompat.getColor(this, R.color.textColorLight));
        summaryText.setText(getString(R.string.menu_option_google_msg));
        summaryText.setPadding(unit * 2, unit * 4, unit, unit);

        LinearLayout accountRowLinear = new LinearLayout(this);
        accountRowLinear.setOrientation(LinearLayout.HORIZONTAL);
        accountRowLinear.setGravity(Gravity.CENTER_VERTICAL);
        accountRowLinear.setPadding(unit * 3, unit * 2, unit, unit * 3);
        LinearLayout accountLinear = new LinearLayout(this);
        accountLinear.setOrientation(LinearLayout.VERTICAL);
        accountLinear.setGravity(Gravity.CENTER_VERTICAL);
        accountLinear.setPadding(unit * 3, unit * 2, unit, unit * 2);
        TextView accountHeaderText = new TextView(this);
        accountHeaderText.setText(getString(R.string.common_word_account));
        accountHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        accountHeaderText.setTextColor(ContextCompat.getColor(this, R.color.textColorLight));

        // The account line starts as the red signed-out text. updateAccountUi replaces it with the
        // email once an account exists.
        accountText = new TextView(this);
        accountText.setText(getString(R.string.menu_option_google_signed_out));
        accountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
        accountText.setTextColor(ContextCompat.getColor(this, R.color.red));

        accountLinear.addView(accountHeaderText);
        accountLinear.addView(accountText);

        TextView servicesText = new TextView(this);
        servicesText.setTextSize(20.0f);
        servicesText.setText(getString(R.string.menu_option_google_services));
        servicesText.setPadding(unit, unit * 2, unit, unit);

        LinearLayout serviceRowLinear = new LinearLayout(this);
        serviceRowLinear.setOrientation(LinearLayout.VERTICAL);
        serviceRowLinear.setPadding(unit, unit, unit, unit);

        //gmail start
        TextView gmailHeaderText = new TextView(this);
        gmailHeaderText.setText(getString(R.string.lib_intro_screen_email));
        gmailHeaderText.setTextSize(18.0f);
        gmailHeaderText.setTextColor(ContextCompat.getColor(this, R.color.textColorLight));
        gmailHeaderText.setPadding(unit, unit, unit, unit);

        LinearLayout gmailRowLinear = new LinearLayout(this);
        gmailRowLinear.setOrientation(LinearLayout.HORIZONTAL);
        gmailRowLinear.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout gmailDescLinear = new LinearLayout(this);
        gmailDescLinear.setOrientation(LinearLayout.VERTICAL);
        // Every description column has the same fixed width of 300 * scale, so the three switches
        // line up to its right.
        gmailDescLinear.setLayoutParams(new LinearLayout.LayoutParams((int) (300 * scale), LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView gmailDescText = new TextView(this);
        gmailDescText.setText(getString(R.string.lib_intro_screen_email_desc));
        gmailDescText.setTextSize(15.0f);
        gmailDescText.setTextColor(ContextCompat.getColor(this, R.color.grey));
        gmailDescText.setPadding(unit * 5, 0, unit, unit);

        gmailSwitch = new SwitchMaterial(this);
        // A click listener is used rather than a checked-change listener, so the setChecked calls
        // in updatePermissionUi and in sign-out never start a permission request.
        gmailSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no account, the switch only records a choice that the sign-in button reads.
                // Once signed in, checking it asks for the Gmail send scope under request 9002.
                if(gmailSwitch.isChecked() && account != null){
                    GoogleSignIn.requestPermissions(
                            SettingsGoogleServices.this,
                            9002, account,
                            new Scope("https://www.googleapis.com/auth/gmail.send"));
                }
            }
        });

        gmailStatusView = new TextView(this);
        gmailStatusView.setTextSize(16.0f);
        gmailStatusView.setGravity(Gravity.CENTER);
        gmailStatusView.setText(getString(R.string.menu_option_google_enabled));
        gmailStatusView.setTextColor(Color.WHITE);
        gmailStatusView.setWidth((int)(150 * scale));
        gmailStatusView.setBackgroundResource(R.drawable.roundcornerview);
        gmailStatusView.setPadding(unit, unit * 2, unit, unit * 2);
        // The round-corner background is tinted green by multiplying its colours with the filter
        // colour.
        final Drawable gmailBackground = gmailStatusView.getBackground();
        gmailBackground.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.MULTIPLY);
        gmailStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This view is visible only once Gmail send is granted, and gmail is built before
                // that, so the test mail always has a service. sendTestEmail does not read the array
                // passed in.
                new TestEmailTask().execute(new String[]{"hi", null, null});
            }
        });
        // Hidden at first. updatePermissionUi shows it only when the Gmail send scope is granted.
        gmailStatusView.setVisibility(View.GONE);

        gmailDescLinear.addView(gmailHeaderText);
        gmailDescLinear.addView(gmailDescText);
        gmailDescLinear.addView(gmailStatusView);
        gmailRowLinear.addView(gmailDescLinear);
        gmailRowLinear.addView(gmailSwitch);

        //classroom start
        serviceRowLinear.addView(gmailRowLinear);

        TextView classroomHeaderText = new TextView(this);
        classroomHeaderText.setText(getString(R.string.menu_option_classroom_long));
        classroomHeaderText.setTextSize(18.0f);
        classroomHeaderText.setTextColor(ContextCompat.getColor(this, R.color.textColorLight));
        classroomHeaderText.setPadding(unit, unit, unit, unit);

        LinearLayout classroomRowLinear = new LinearLayout(this);
        classroomRowLinear.setOrientation(LinearLayout.HORIZONTAL);
        classroomRowLinear.setPadding(unit, unit, unit, unit);
        classroomRowLinear.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout classroomDescLinear = new LinearLayout(this);
        classroomDescLinear.setOrientation(LinearLayout.VERTICAL);
        classroomDescLinear.setLayoutParams(new LinearLayout.LayoutParams((int) (300 * scale), LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView classroomDescText = new TextView(this);
        classroomDescText.setText(getString(R.string.menu_option_classroom_long_desc));
        classroomDescText.setTextSize(15.0f);
        classroomDescText.setTextColor(ContextCompat.getColor(this, R.color.grey));
        classroomDescText.setPadding(unit * 5, 0, unit, unit);

        classroomSwitch = new SwitchMaterial(this);
        classroomSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching it on while signed in asks for all eight Classroom scopes at once,
                // matching the set that updatePermissionUi checks.
                if(classroomSwitch.isChecked()){
                    if(account != null) {
                        GoogleSignIn.requestPermissions(
                                SettingsGoogleServices.this,
                                9002, account,
                                new Scope("https://www.googleapis.com/auth/classroom.rosters.readonly"),
                                new Scope("https://www.googleapis.com/auth/classroom.courses.readonly"),
                                new Scope("https://www.googleapis.com/auth/classroom.profile.emails"),
                                new Scope("https://www.googleapis.com/auth/classroom.profile.photos"),
                                new Scope("https://www.googleapis.com/auth/classroom.student-submissions.students.readonly"),
                                new Scope("https://www.googleapis.com/auth/classroom.coursework.students"),
                                new Scope("https://www.googleapis.com/auth/classroom.coursework.me"),
                                new Scope("https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly"));
                    }
                }
            }
        });

        classroomDescLinear.addView(classroomHeaderText);
        classroomDescLinear.addView(classroomDescText);
        classroomRowLinear.addView(classroomDescLinear);
        classroomRowLinear.addView(classroomSwitch);

        //drive start
        serviceRowLinear.addView(classroomRowLinear);

        TextView driveHeaderText = new TextView(this);
        driveHeaderText.setText(getString(R.string.menu_option_drive));
        driveHeaderText.setTextSize(18.0f);
        driveHeaderText.setTextColor(ContextCompat.getColor(this, R.color.textColorLight));
        driveHeaderText.setPadding(unit, unit, unit, unit);

        LinearLayout driveRowLinear = new LinearLayout(this);
        driveRowLinear.setOrientation(LinearLayout.HORIZONTAL);
        driveRowLinear.setPadding(unit, unit, unit, unit);
        driveRowLinear.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout driveDescLinear = new LinearLayout(this);
        driveDescLinear.setOrientation(LinearLayout.VERTICAL);
        driveDescLinear.setLayoutParams(new LinearLayout.LayoutParams((int) (300 * scale), LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView driveDescText = new TextView(this);
        driveDescText.setText(getString(R.string.menu_option_drive_desc));
        driveDescText.setTextSize(15.0f);
        driveDescText.setTextColor(ContextCompat.getColor(this, R.color.grey));
        driveDescText.setPadding(unit * 5, 0, unit, unit);

        driveSwitch = new SwitchMaterial(this);
        driveSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching it on while signed in asks for the Drive app-data scope, with the
                // result coming back under request 9002.
                if(driveSwitch.isChecked() && account != null){
                    GoogleSignIn.requestPermissions(
                            SettingsGoogleServices.this,
                            9002, account,
                            new Scope("https://www.googleapis.com/auth/drive.appdata"));
                }
            }
        });

        driveStatusView = new TextView(this);
        driveStatusView.setTextSize(16.0f);
        driveStatusView.setGravity(Gravity.CENTER);
        driveStatusView.setText(getString(R.string.menu_option_drive_enabled));
        driveStatusView.setTextColor(Color.WHITE);
        driveStatusView.setWidth((int)(150 * scale));
        driveStatusView.setBackgroundResource(R.drawable.roundcornerview);
        driveStatusView.setPadding(unit, unit * 2, unit, unit * 2);
        final Drawable driveBackground = driveStatusView.getBackground();
        driveBackground.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.MULTIPLY);
        driveStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is shown only after the Drive scope is found, and updateAccountUi has
                // built drive by then. The task reads no values from the array passed in.
                new PhotoDownloadTask().execute(new String[]{"hi", null, null});
            }
        });
        // Hidden until updatePermissionUi finds the Drive app-data scope granted.
        driveStatusView.setVisibility(View.GONE);

        driveDescLinear.addView(driveHeaderText);
        driveDescLinear.addView(driveDescText);
        driveDescLinear.addView(driveStatusView);
        driveRowLinear.addView(driveDescLinear);
        driveRowLinear.addView(driveSwitch);

        //finish up
        serviceRowLinear.addView(driveRowLinear);

        LinearLayout buttonLinear = new LinearLayout(this);
        buttonLinear.setOrientation(LinearLayout.VERTICAL);
        buttonLinear.setPadding(unit * 3, unit, unit * 3, unit);

        // The same button signs in when account is null and signs out otherwise. updateAccountUi
        // and the sign-out branch switch its text and colour to match.
        signInButton =  new MaterialButton(this);
        signInButton.setText(getString(R.string.lib_google_sign_in));
        signInButton.setTextColor(Color.WHITE);
        signInButton.setTextSize(20.0f);
        signInButton.setWidth((int)(150 * scale));
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(busy){
                    return;
                }
                if(account == null) {
                    // The checks run from three switches down to one, and each branch returns. For
                    // example, with Gmail and Drive checked but not Classroom, the first two tests
                    // fail and the third asks for gmail.send plus drive.appdata.
                    if(gmailSwitch.isChecked() && classroomSwitch.isChecked() && driveSwitch.isChecked()) {
                        // requestEmail is needed because the email is later used as the credential
                        // account name, the Purchases attribute and the test mail address.
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestScopes(new Scope("https://www.googleapis.com/auth/gmail.send"),
                                        new Scope("https://www.googleapis.com/auth/drive.appdata"),
                                        //Classroom (v1) scopes
                                        new Scope("https://www.googleapis.com/auth/classroom.rosters.readonly"),
                                        new Scope("https://www.googleapis.com/auth/classroom.courses.readonly"),
                                        new Scope("https://www.googleapis.com/auth/classroom.profile.emails"),
                                        new Scope("https://www.googleapis.com/auth/classroom.profile.photos"),
                                        new Scope("https://www.googleapis.com/auth/classroom.student-submissions.students.readonly"),
                                        new Scope("https://www.googleapis.com/auth/classroom.coursework.students"),
                                        new Scope("https://www.googleapis.com/auth/classroom.coursework.me"),
                                        new Scope("https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly"))
                                .requestEmail()
                                .build();
                        // The client is kept in signInClient. The result comes back in
                        // onActivityResult under 9001 and goes to handleSignInResult.
                        signInClient = GoogleSignIn.getClient(SettingsGoogleServices.this, gso);
                        Intent signInIntent = signInClient.getSignInIntent();
                        startActivityForResult(signInIntent, 9001);
                        return;
                    }
                    if(gmailSwitch.isChecked() && classroomSwitch.isChecked()) {
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestScopes(new Scope("https://www.googleapis.com/auth/gmail.send"),
                                        //Classroom (v1) scopes
                                        new Scope("https://www.googleapis.com/auth/classroom.rosters.readonly"),
                                        new Scope("https://www.googleapis.com/auth/classroom.courses.readonly"),
                                        new Scope("https://www.googleapis.com/auth/classroom.profile.emails"),
                                        new Scope("https://www.googleapis.com/auth/classroom.profile.photos"),
                                        new Scope("https://www.googleapis.com/auth/classroom.student-submissions.students.readonly"),
                                        new Scope("https://www.googleapis.com/auth/classroom.coursework.students"),
                                        new Scope("https://www.googleapis.com/auth/classroom.coursework.me"),
                                        new Scope("https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly"))
                                .requestEmail()
                                .build();
                        signInClient = GoogleSignIn.getClient(SettingsGoogleServices.this, gso);
                        Intent signInIntent = signInClient.getSignInIntent();
                        startActivityForResult(signInIntent, 9001);
                        return;
                    }
                    if(gmailSwitch.isChecked() && driveSwitch.isChecked()) {
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestScopes(new Scope("https://www.googleapis.com/auth/gmail.send"),
                                        new Scope("https://www.googleapis.com/auth/drive.appdata"))
                                .requestEmail()
                                .build();
                        signInClient = GoogleSignIn.getClient(SettingsGoogleServices.this, gso);
                        Intent signInIntent = signInClient.getSignInIntent();
                        startActivityForResult(signInIntent, 9001);
                        return;
                    }
                    if(classroomSwitch.isChecked() && driveSwitch.isChecked()) {
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestScopes(//Classroom (v1) scopes
                                        new Scope("https://www.googleapis.com/auth/classroom.rosters.readonly"),
                                        new Scope("https://www.googleapis.com/auth/classroom.courses.readonly"),
                                        new Scope("https://www.googleapis.com/auth/classroom.profile.emails"),
                                        new Scope("https://www.googleapis.com/auth/classroom.profile.photos"),
                                        new Scope("https://www.googleapis.com/auth/classroom.student-submissions.students.readonly"),
                                        new Scope("https://www.googleapis.com/auth/classroom.coursework.students"),
                                        new Scope("https://www.googleapis.com/auth/classroom.coursework.me"),
                                        new Scope("https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly"),

                                        new Scope("https://www.googleapis.com/auth/drive.appdata"))
                                .requestEmail()
                                .build();
                        signInClient = GoogleSignIn.getClient(SettingsGoogleServices.this, gso);
                        Intent signInIntent = signInClient.getSignInIntent();
                        startActivityForResult(signInIntent, 9001);
                        return;
                    }
                    if(gmailSwitch.isChecked()) {
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestScopes(new Scope("https://www.googleapis.com/auth/gmail.send"))
                                .requestEmail()
                                .build();
                        signInClient = GoogleSignIn.getClient(SettingsGoogleServices.this, gso);
                        Intent signInIntent = signInClient.getSignInIntent();
                        startActivityForResult(signInIntent, 9001);
                        return;
                    }
                    if(classroomSwitch.isChecked()) {
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestScopes(new Scope("https://www.googleapis.com/auth/classroom.rosters.readonly"),
                                        //Classroom (v1) scopes
                                        new Scope("https://www.googleapis.com/auth/classroom.courses.readonly"),
                                        new Scope("https://www.googleapis.com/auth/classroom.profile.emails"),
                                        new Scope("https://www.googleapis.com/auth/classroom.profile.photos"),
                                        new Scope("https://www.googleapis.com/auth/classroom.student-submissions.students.readonly"),
                                        new Scope("https://www.googleapis.com/auth/classroom.coursework.students"),
                                        new Scope("https://www.googleapis.com/auth/classroom.coursework.me"),
                                        new Scope("https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly"))
                                .requestEmail()
                                .build();
                        signInClient = GoogleSignIn.getClient(SettingsGoogleServices.this, gso);
                        Intent signInIntent = signInClient.getSignInIntent();
                        startActivityForResult(signInIntent, 9001);
                        return;
                    }
                    if(driveSwitch.isChecked()) {
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                                .requestEmail()
                                .build();
                        signInClient = GoogleSignIn.getClient(SettingsGoogleServices.this, gso);
                        Intent signInIntent = signInClient.getSignInIntent();
                        startActivityForResult(signInIntent, 9001);
                        return;
                    }
                    //no service selected: ask the user to pick one before signing in
                    showAlert(getString(R.string.app_name), getString(R.string.util_select_service));
                } else {
                    // Sign-out branch: it clears every piece of account state so the next click
                    // starts a fresh sign-in.
                    accountText.setText(getString(R.string.menu_option_google_signed_out_all));
                    accountText.setTextColor(ContextCompat.getColor(SettingsGoogleServices.this, R.color.red));
                    //reset the credentials for the google api services
                    driveCredential =
                            GoogleAccountCredential.usingOAuth2(
                                    getApplicationContext(), Arrays.asList(driveScopes))
                                    .setBackOff(new ExponentialBackOff());
                    gmailCredential =
                            GoogleAccountCredential.usingOAuth2(
                                    getApplicationContext(), Arrays.asList(gmailScopes))
                                    .setBackOff(new ExponentialBackOff());
                    // Dropping the services means nothing keeps using the credentials of the
                    // account being signed out.
                    drive = null;
                    gmail = null;
                    // A plain client is enough here. revokeAccess removes the app's grants, then
                    // signOut clears the cached account, so a later sign-in has to ask for consent
                    // again. Both calls return tasks that are not waited on.
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .build();
                    signInClient = GoogleSignIn.getClient(SettingsGoogleServices.this, gso);
                    signInClient.revokeAccess();
                    // Sign out from Google.
                    signInClient.signOut();
                    // With account null, onStart and the next click both treat the user as signed
                    // out.
                    account = null;
                    signInButton.setText(getString(R.string.lib_google_sign_in));
                    signInButton.setBackgroundColor(ContextCompat.getColor(SettingsGoogleServices.this, R.color.green));
                    gmailStatusView.setVisibility(View.GONE);
                    driveStatusView.setVisibility(View.GONE);
                    // The switches are unchecked and re-enabled because updatePermissionUi had
                    // locked granted ones. The user then picks services again before signing in.
                    gmailSwitch.setChecked(false);
                    classroomSwitch.setChecked(false);
                    driveSwitch.setChecked(false);
                    gmailSwitch.setEnabled(true);
                    classroomSwitch.setEnabled(true);
                    driveSwitch.setEnabled(true);
                }
            }
        });

        buttonLinear.addView(signInButton);

        // The order of these calls is the top-to-bottom order on screen: summary, account,
        // services heading, service rows, then the button.
        scrollLinear.addView(summaryText);
        scrollLinear.addView(accountLinear);
        scrollLinear.addView(servicesText);
        scrollLinear.addView(serviceRowLinear);
        scrollLinear.addView(buttonLinear);

        scrollView.addView(scrollLinear);
        overallLinear.addView(scrollView);
        setContentView(overallLinear);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes the screen. Other items go to the default handling.
        if(id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs each time the screen becomes visible, so grants changed while it was hidden
        // show up. The result is null when no account is cached.
        account = GoogleSignIn.getLastSignedInAccount(this);

                // Each Classroom scope is checked and logged by itself, numbered 1 to 8. This only
                // writes to the log and does not change the UI.
                if (GoogleSignIn.hasPermissions(account, new Scope("https://www.googleapis.com/auth/classroom.rosters.readonly"))){
                    Log.e("TAP4", "1. true");
                } else Log.e("TAP4", "1. false");

                if (GoogleSignIn.hasPermissions(account, new Scope("https://www.googleapis.com/auth/classroom.courses.readonly"))){
                    Log.e("TAP4", "2. true");
                } else Log.e("TAP4", "2. false");

                if (GoogleSignIn.hasPermissions(account, new Scope("https://www.googleapis.com/auth/classroom.profile.emails"))){
                    Log.e("TAP4", "3. true");
                } else Log.e("TAP4", "3. false");

                if (GoogleSignIn.hasPermissions(account, new Scope("https://www.googleapis.com/auth/classroom.profile.photos"))){
                    Log.e("TAP4", "4. true");
                } else Log.e("TAP4", "4. false");

                if (GoogleSignIn.hasPermissions(account, new Scope("https://www.googleapis.com/auth/classroom.student-submissions.students.readonly"))){
                    Log.e("TAP4", "5. true");
                } else Log.e("TAP4", "5. false");

                if (GoogleSignIn.hasPermissions(account, new Scope("https://www.googleapis.com/auth/classroom.coursework.students"))){
                    Log.e("TAP4", "6. true");
                } else Log.e("TAP4", "6. false");

                if (GoogleSignIn.hasPermissions(account, new Scope("https://www.googleapis.com/auth/classroom.coursework.me"))){
                    Log.e("RUB3", "7. true");
                } else Log.e("RUB3", "7. false");

                if (GoogleSignIn.hasPermissions(account, new Scope("https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly"))){
                    Log.e("RUB3", "8. true");
                } else Log.e("RUB3", "8. false");

        // A cached account fills in the account line, services and switches. Otherwise only the
        // button text is reset and the onCreate defaults stay.
        if(account != null) {
            updateAccountUi(account);
        } else {
            signInButton.setText(getText(R.string.lib_google_sign_in));
        }
    }
    /**
     * Brings the Drive app-data photo folder down into the local RubricPhotos directory.
     * onPreExecute shows a horizontal progress dialog, doInBackground runs downloadPhotos on a
     * worker thread, and onPostExecute closes the dialog and reports any error.
     */
    private class PhotoDownloadTask extends AsyncTask {
        ProgressDialog progressDialog = new ProgressDialog(SettingsGoogleServices.this);
        /**
         * Stays empty on success. Any IOException in downloadPhotos puts its text here, and
         * dismissPhotoDialog shows it.
         */
        String errorMessage = "";
        boolean folderFound = false;
        String folderId = "";
        /**
         * Written by the worker thread and read by updateProgress on the UI thread. It always
         * holds a whole-number percentage as text.
         */
        String progressPercent = "0";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.lib_intro_screen_downloading_photos_msg));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object[] objects) {
            return downloadPhotos((String[])objects);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((String[])values);
        }

        @Override
        protected void onPostExecute(Object result) { dismissPhotoDialog((String)result); }

        protected String downloadPhotos(String... params) {
            String pageToken = null;
            // The local names and sizes are captured once, before any download. Files written
            // during this run are not added to these arrays.
            File fileList[] = new File(getExternalFilesDir(null)+"/RubricPhotos").listFiles();
            long[] fileSize = new long[fileList.length];
            String[] fileName = new String[fileList.length];
            for (int i = 0; i < fileList.length; i++) {
                fileName[i] = fileList[i].getName();
                fileSize[i] = fileList[i].length();
            }
            try {
                // Pages through app-data folders named "Student Photos" that are not in the trash.
                // If more than one matches, the last one listed sets folderId.
                do {
                    FileList photoListFolder = drive.files().list()
                            .setQ("name='Student Photos' and mimeType='application/vnd.google-apps.folder' and trashed = false")
                            .setSpaces("appDataFolder")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : photoListFolder.getFiles()) {
                        folderId = file.getId();
                        folderFound = true;
                    }
                    pageToken = photoListFolder.getNextPageToken();
                } while (pageToken != null);

                // With no folder found, one is created at the app-data root using the
                // "appDataFolder" alias as parent, and its new id is used for the listing below.
                if(!folderFound) {
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Arrays.asList("appDataFolder"));
                    fileMetadata.setName("Student Photos");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = drive.files().create(fileMetadata)
                            .setFields("id")
                            .execute();
                    folderId = file.getId();
                }
                // The token is reset so the child listing starts at its first page, not where the
                // folder search stopped.
                pageToken = null;
                do {
                    FileList result = drive.files().list()
                            .setQ("'"+folderId+"' in parents")
                            .setSpaces("appDataFolder")
                            .setFields("nextPageToken, files(id, name, size)")
                            .setPageToken(pageToken)
                            .execute();
                    // The count starts again on each page, so the percentage covers only the
                    // current page. With 8 files the values run 0, 12, 25, ... 87, because integer
                    // division is applied before each file is handled.
                    int count = 0;
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        progressPercent = (count)*100/result.getFiles().size()+"";
                        // publishProgress passes the value to onProgressUpdate, which runs on the
                        // UI thread.
                        publishProgress(new String[]{progressPercent});

                        Log.e("TAP4", "percentCompleted: " + progressPercent);
                        String name = file.getName();
                        Long size = file.getSize();

                        // skip files that already exist locally with the same size
                        boolean found = false;
                        for (int i = 0; i < fileList.length; i++) {
                            if(fileName[i].equals(name)) {
                                if (fileSize[i] == size) {
                                    found = true;
                                }
                            }
                        }
                        if(!found) {
                            File photoDir = new File(getExternalFilesDir(null), "RubricPhotos");
                            File filePath = new File(getExternalFilesDir(null), "/RubricPhotos/"+name);
                            // A file is saved only if its canonical path falls inside the
                            // RubricPhotos directory. A Drive name that resolves elsewhere, for example through
                            // "..", is skipped with no error.
                            if (filePath.getCanonicalPath().startsWith(photoDir.getCanonicalPath() + File.separator)) {
                                // try-with-resources closes the local file even when the download
                                // throws. The IOException still goes to the outer catch, which
                                // ends the whole run, so later files are not fetched.
                                try (OutputStream outputStream = new FileOutputStream(filePath)) {
                                    drive.files().get(file.getId())
                                            .executeMediaAndDownloadTo(outputStream);
                                }
                            }
                        }
                        count++;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);
            } catch (IOException e) {
                errorMessage = e.toString();
            }
            // The outcome is carried by errorMessage, not by this return value.
            return null;
        }

        protected void updateProgress(String... progress) {
            // The progress comes from the field progressPercent, not from the argument, so it
            // shows the latest value the worker wrote.
            progressDialog.setProgress(Integer.parseInt(progressPercent));
        }
        /**
         * Runs on the UI thread after the worker ends, so the alert can be shown directly.
         */
        protected void dismissPhotoDialog(String result) {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            if (!errorMessage.isEmpty()) {
                showAlert(getString(R.string.general_error), errorMessage);
            }
        }

    }

    /**
     * Sends one test mail from the signed-in account to that same address and shows a spinner
     * while it runs. Errors are shown by sendEmail itself, not by this task.
     */
    public class TestEmailTask extends AsyncTask {
        ProgressDialog progressDialog = new ProgressDialog(SettingsGoogleServices.this);

        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setMessage(getString(R.string.menu_course_uploading));
            // The spinner cannot be dismissed by the user. It closes only in onPostExecute or
            // onCancelled.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            if(progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Long doInBackground(Object[] objects) {
            return sendTestEmail((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) { dismissEmailDialog((Long) result); }

        protected Long sendTestEmail(String...params) {
            long result = 0;

            // Pattern: two-digit day, short month name, four-digit year and 24-hour time, with
            // month names in the device's default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.getDefault());
            String currentDateandTime = sdf.format(new Date(System.currentTimeMillis()));

            try {
                //send message using service object
                sendEmail(gmail, account.getEmail(), createEmail(account.getEmail(), account.getEmail(),
                        getString(R.string.lib_intro_screen_sent_subject),
                        getString(R.string.lib_intro_screen_sent_msg) + "\n\n" + currentDateandTime));
            } catch (Exception e) {
                // Only failures from building the message end up here, such as a malformed
                // address. Send failures are handled inside sendEmail.
                e.printStackTrace();
            }

            // The result is always 0 and only travels to dismissEmailDialog.
            return result;
        }

        /**
         * Runs on the UI thread through onPostExecute and closes the spinner once sending has
         * finished or failed.
         */
        protected void dismissEmailDialog(Long result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
        }
    }
}
