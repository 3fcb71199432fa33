/*
 * Drives the sign-in screen under Robolectric from the main and settings screens that lead to it,
 * with AppStart resetting state, launching activities and following the activity each one starts.
 * Sign-in is checked at the request handed to AppAuth, and the answer is fed back by calling
 * SignIn's private result handler through reflection with an already completed task. Helpers find
 * views by their visible text with a depth-first walk of the window, and drain Robolectric's queue
 * of started activities so a test sees only what was started after a given point. The main
 * controller sits in a field so the teardown can stop it.
 */
package com.apps.ips.rubricscorer3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;

import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import net.openid.appauth.AuthorizationException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The account screen: signing in through A3L's AppAuth route, signing out, deleting the cloud data,
 * the fingerprint lock and leaving the screen. Google's browser page and its token and userinfo
 * endpoints (the sign-in service) are not here: the tests check the request the app sends to them
 * and go on from the account they would answer with.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Every token and account here carries this address, and the screen is searched for it to tell
     * the signed-in view from the signed-out one.
     */
    private static final String EMAIL = "teacher@example.com";
    /**
     * Set by each test; it stays null only if a test fails before launching, which the teardown
     * checks.
     */
    private ActivityController<MainActivity> main;

    /** Stops the main screen, so its database listeners leave before the next test. */
    @After
    public void stopMainScreen() {
        // Several tests stop the main screen themselves before moving on, so only a main screen
        // still started or resumed is paused and stopped here.
        if (main != null && main.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            main.pause().stop();
        }
    }

    @Test
    public void signInAsksGoogleThroughAppAuthAndTheAccountOpensTheMainScreen() throws Exception {
        // Clears what an earlier test left, so the app starts with no one signed in.
        AppStart.reset();
        main = AppStart.launch();
        // Signed out, the main screen starts SignIn at once, and follow builds that activity from
        // the intent it started.
        ActivityController<SignIn> signIn = AppStart.follow(main.get(), SignIn.class);
        // The main screen goes to the background, as it would under SignIn, and is restarted once
        // the account is in.
        main.pause().stop();

        ShadowActivity.IntentForResult request = tapSignIn(signIn.get());
        // AppAuth routes the request through its own management activity, which then opens the
        // browser.
        assertEquals("net.openid.appauth.AuthorizationManagementActivity", request.intent.getComponent().getClassName());
        // authIntent is the browser intent AppAuth will start, and its data is the full
        // authorization URL.
        Uri authorization = ((Intent) request.intent.getParcelableExtra("authIntent")).getData();
        // Clearing the query leaves the bare endpoint, so the parameters are checked one by one
        // below.
        assertEquals("https://accounts.google.com/o/oauth2/v2/auth", authorization.buildUpon().clearQuery().build().toString());
        assertEquals("YOUR_OAUTH_CLIENT_ID.apps.googleusercontent.com", authorization.getQueryParameter("client_id"));
        assertEquals("com.googleusercontent.apps.YOUR_OAUTH_CLIENT_ID:/oauth2redirect", authorization.getQueryParameter("redirect_uri"));
        assertEquals("openid profile email", authorization.getQueryParameter("scope"));
        assertEquals("code", authorization.getQueryParameter("response_type"));
        // authRequest is AppAuth's JSON form of the request; the discovery document its
        // configuration holds must offer the code response type.
        JSONObject discovery = new JSONObject(request.intent.getStringExtra("authRequest"))
                .getJSONObject("configuration").getJSONObject("discoveryDoc");
        assertEquals("code", discovery.getJSONArray("response_types_supported").getString(0));

        // Google's page, token and userinfo endpoints answer; A3L hands SignIn the account.
        accountArrives(signIn.get(), "1098765");
        // Once the account is handled, SignIn closes itself.
        assertTrue(signIn.get().isFinishing());
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals(EMAIL, user.getEmail());

        // Everything started before this point, the first SignIn included, is dropped so the check
        // below sees only what the restarted main screen starts.
        drainStarted();
        main.restart().resume();
        AppStart.idle();
        // No new SignIn after the restart means the main screen accepted the new Firebase user.
        assertNull(startedNext(SignIn.class));
        // The new account's first visit writes its expiry and class data under its uid.
        assertTrue(AppStart.read(user.getUid(), "expireDate").exists());
        assertTrue(AppStart.read(user.getUid(), "classInfo").exists());
    }

    @Test
    public void signedOutTheScreenStaysOnCancelAndOnBack() {
        AppStart.reset();
        // Runs before launch, so the activity registers the platform back callback that pressBack
        // then reaches.
        enableBackCallback();
        main = AppStart.launch();
        ActivityController<SignIn> signIn = AppStart.follow(main.get(), SignIn.class);
        // Reached at launch with no account, the screen has nowhere to go up to, so the up arrow
        // is off.
        assertEquals(0, signIn.get().getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // The teacher closes Google's page: AppAuth reports the cancelled flow.
        ShadowActivity.IntentForResult request = tapSignIn(signIn.get());
        // Robolectric delivers the result to SignIn as if AppAuth's activity had returned with the
        // cancel error intent.
        shadowOf(signIn.get()).receiveResult(request.intent, Activity.RESULT_CANCELED,
                AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.toIntent());
        AppStart.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The cancel leaves no user and the screen open, so the teacher can try again.
        assertFalse(signIn.get().isFinishing());

        AppStart.pressBack(signIn.get());
        // Back does not close the screen while no one is signed in.
        assertFalse(signIn.get().isFinishing());
    }

    @Test
    public void signOutShowsTheSignedOutScreen() {
        AppStart.reset();
        // Signing in before launch lets the main screen open normally, so SignIn is reached
        // through settings instead.
        AppStart.signIn(idToken("1098765"));
        main = AppStart.launch();
        ActivityController<SignIn> signIn = openFromSettings(main);
        assertTrue(shows(signIn.get(), EMAIL));

        button(signIn.get(), R.string.logout).performClick();
        AppStart.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        SignIn signedOut = signIn.get();
        // Having a parent means the Google button is attached to the layout again.
        assertNotNull(signedOut.signInButton.getParent());
        assertFalse(shows(signedOut, EMAIL));
        // Signed out, the screen drops its up arrow, like the screen reached with no account.
        assertEquals(0, signedOut.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void deleteRemovesTheCloudDataAndTheMainScreenStartsAFreshAccount() {
        AppStart.reset();
        // signIn returns the uid, used to read the account's nodes directly.
        String uid = AppStart.signIn(idToken("1098765"));
        main = AppStart.launch();
        // Launching the main screen for this account wrote its expiry.
        Object firstExpiry = AppStart.read(uid, "expireDate").getValue();
        assertNotNull(firstExpiry);
        ActivityController<SignIn> signIn = openFromSettings(main);

        button(signIn.get(), R.string.delete_data).performClick();
        // The delete button only asks; the data goes when the dialog's positive button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertFalse(AppStart.read(uid, "expireDate").exists());
        assertFalse(AppStart.read(uid, "classInfo").exists());

        // android.R.id.home is the up arrow, and choosing it closes SignIn.
        signIn.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(signIn.get().isFinishing());
        // On resume the main screen finds the account without data and writes a new expiry and
        // class node under the same uid.
        main.restart().resume();
        AppStart.idle();
        assertTrue(AppStart.read(uid, "expireDate").exists());
        assertTrue(AppStart.read(uid, "classInfo").exists());
    }

    @Test
    public void fingerprintSwitchLocksTheMainScreenNextTimeItResumes() {
        AppStart.reset();
        AppStart.signIn(idToken("1098765"));
        main = AppStart.launch();
        ActivityController<SignIn> signIn = openFromSettings(main);
        // With the shadow's default a fingerprint can be used, so the link to the security
        // settings is hidden.
        assertEquals(View.GONE, viewWithText(signIn.get(), R.string.security_settings).getVisibility());

        signIn.get().fingerPrintCheck.performClick();
        // The switch stores its state in the UserDB preferences, read by the main screen when it
        // resumes.
        assertTrue(signIn.get().getSharedPreferences("UserDB", Context.MODE_PRIVATE).getBoolean("useFingerPrint", false));
        signIn.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(signIn.get().isFinishing());

        main.restart().resume();
        AppStart.idle();
        // The resumed main screen is expected to have started BiometricAuthentication, which
        // follow takes from it.
        AppStart.follow(main.get(), BiometricAuthentication.class);
    }

    @Test
    public void withNoFingerprintEnrolledTheLinkOpensSecuritySettings() {
        AppStart.reset();
        // The shadow answers canAuthenticate with the "authenticator type" set here.
        ShadowBiometricManager biometric = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // Set before launch, so SignIn gets this error when it builds its view.
        biometric.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        AppStart.signIn(idToken("1098765"));
        main = AppStart.launch();
        ActivityController<SignIn> signIn = openFromSettings(main);
        // The whole row around the fingerprint switch is hidden, not only the switch.
        assertEquals(View.GONE, ((View) signIn.get().fingerPrintCheck.getParent()).getVisibility());

        viewWithText(signIn.get(), R.string.security_settings).performClick();
        // The link starts the system security settings for a result, not with a plain start.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(signIn.get()).getNextStartedActivityForResult().intent.getAction());
    }

    /** Main screen → settings → the account row, as a signed-in teacher reaches SignIn. */
    private static ActivityController<SignIn> openFromSettings(ActivityController<MainActivity> main) {
        // The settings item sits in the main screen's options menu.
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        ActivityController<SettingsMain> settings = AppStart.follow(main.get(), SettingsMain.class);
        // The main screen goes to the background under settings.
        main.pause().stop();
        View row = viewWithText(settings.get(), R.string.sign_in_gplus);
        // The row's label is a plain TextView; the click listener is on an ancestor, found by
        // walking up until a view has one.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        ActivityController<SignIn> signIn = AppStart.follow(settings.get(), SignIn.class);
        // Reached from settings, SignIn shows an up arrow back to them.
        assertNotEquals(0, signIn.get().getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        return signIn;
    }

    /** Taps Google's button with a browser on the device; returns the request SignIn starts. */
    private static ShadowActivity.IntentForResult tapSignIn(SignIn signIn) {
        // AppAuth only starts the flow when some browser handles browsable http and https views,
        // so one is installed in the shadow package manager first.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        // A signature is given because AppAuth's browser selection reads the signatures of the
        // packages it looks at.
        browser.signatures = new Signature[]{new Signature("0102")};
        packages.installPackage(browser);
        ComponentName browserActivity = new ComponentName(browser.packageName, "Browser");
        packages.addActivityIfNotPresent(browserActivity);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(browserActivity, web);

        // The tap goes to the first child of SignInButton, the button drawn inside the wrapper.
        signIn.signInButton.getChildAt(0).performClick();
        // Idle lets SignIn build and start the request before the started intent is read.
        AppStart.idle();
        ShadowActivity.IntentForResult request = shadowOf(signIn).getNextStartedActivityForResult();
        // 101 is the request code SignIn starts the flow with; the cancel test sends its result
        // back under the same intent.
        assertEquals(101, request.requestCode);
        return request;
    }

    /** SignIn's sign-in task completes with the A3L account that Google's answers make. */
    private static void accountArrives(SignIn signIn, String subject) throws Exception {
        // Holds the ID token, subject and address that Google's token and userinfo answers carry,
        // in the JSON A3LSignInAccount is built from here.
        JSONObject account = new JSONObject()
                .put("id_token", idToken(subject))
                .put("sub", subject)
                .put("email", EMAIL);
        // handleSignInResult is private, so reflection reaches it; a task that is already complete
        // lets the handler run at once, as if A3L had finished.
        Method handleSignInResult = SignIn.class.getDeclaredMethod("handleSignInResult", Task.class);
        handleSignInResult.setAccessible(true);
        handleSignInResult.invoke(signIn, Tasks.forResult(new A3LSignInAccount(account)));
        // Idle runs the Firebase sign-in and database work the handler starts.
        AppStart.idle();
    }

    /** An ID token in JWT form for the Google account with this subject. */
    private static String idToken(String subject) {
        // URL-safe Base64 without padding, the form JWT segments use.
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // The claims are built by concatenation, so the subject must hold no quotes.
        String claims = "{\"iss\":\"https://accounts.google.com\",\"sub\":\"" + subject + "\",\"email\":\"" + EMAIL + "\"}";
        // Header, claims and a fixed third segment are joined by dots, so equal subjects give
        // equal tokens.
        return base64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2lnbmF0dXJl";
    }

    /** The manifest asks for the API 33+ back callbacks; Robolectric doesn't read that flag. */
    private static void enableBackCallback() {
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
    }

    private static void drainStarted() {
        // Reads Robolectric's application-wide queue of started activities until it is empty; the
        // body stays empty because each read removes an entry.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // dropped
        }
    }

    private static Intent startedNext(Class<? extends Activity> type) {
        Intent intent;
        // Takes intents from the same queue up to and including the first one for type; those
        // before it are lost, and null means none was started since the last drain.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static Button button(Activity activity, int text) {
        // The cast fails if the view holding the text is not a Button.
        return (Button) viewWithText(activity, text);
    }

    private static View viewWithText(Activity activity, int text) {
        // The string resource is resolved in the activity, so the search matches the text as
        // shown.
        View view = find(activity.getWindow().getDecorView(), activity.getString(text));
        // The text itself is the failure message, naming what was missing.
        assertNotNull(activity.getString(text), view);
        return view;
    }

    private static boolean shows(Activity activity, String text) {
        // Unlike viewWithText, a missing text gives false instead of failing.
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    private static View find(View view, String text) {
        // Depth-first from the decor view, parent before children, first match wins; contentEquals
        // compares the characters of any CharSequence, so styled text matches a plain String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
