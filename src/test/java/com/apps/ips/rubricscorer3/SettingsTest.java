/*
 * Drives the settings screens through a real MainActivity under Robolectric. Each change is
 * checked on screen, in the values stored under settings/ for the signed-in uid, and after
 * restart(), which closes every screen and launches again so that only stored values come back.
 * Every activity a test reaches is recorded in opened, and tearDown closes them in reverse order
 * and clears the subscribed flag. The helpers find views by exact text through a breadth-first
 * walk of the window, tap the nearest clickable ancestor, fill the latest dialog's fields in order
 * and pick popup items by position, idling the main looper after each action. Tests that depend on
 * the store pause in short steps so the billing SDK's background callbacks can arrive.
 */
package com.apps.ips.rubricscorer3;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screens from the app's start: the hub (main menu), display and grading (also the
 * main screen's score text), the grade scale, the subscription, What's New and the other apps.
 * A new account starts with one class and an example student scored 3, 3, 4, 4 of 4, whose
 * score text reads "3.5/4   87.5%   14/16".
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set in setUp; stored() reads settings under it.
     */
    private String uid;
    /**
     * The current main screen, replaced by each launch().
     */
    private MainActivity main;
    /**
     * Every controller in creation order, so closeAll can tear them down newest first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        AppStart.reset();
        uid = AppStart.signIn("teacher-settings");
        // A device has a keyboard set; the grade dialog reads it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD, "com.android.inputmethod.latin/.LatinIME");
    }

    /** Closes every screen, so their database listeners leave before the next test. */
    @After
    public void tearDown() {
        closeAll();
        // The subscribed flag lives on the application object; clearing it means a test that set
        // it true ends with it false.
        app().setSubscribed(false);
    }

    // ---------------------------------------------------------------- helpers

    private static GlobalVar app() {
        // The application class is GlobalVar, which holds the subscribed flag.
        return (GlobalVar) RuntimeEnvironment.getApplication();
    }

    private void launch() {
        ActivityController<MainActivity> controller = AppStart.launch();
        opened.add(controller);
        main = controller.get();
    }

    private void closeAll() {
        // Reversing the list closes each screen before the one that started it, so the main screen
        // goes last.
        Collections.reverse(opened);
        // The full pause, stop and destroy sequence runs each screen's teardown as the system
        // would.
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
        opened.clear();
        // Idling runs any work the teardown posted before the next step starts.
        AppStart.idle();
    }

    /** Quits the app and starts it again; the database keeps what was saved. */
    private void restart() {
        closeAll();
        // The same uid is still signed in, so the new main screen reloads from the stored
        // settings.
        launch();
    }

    private <T extends Activity> T follow(Activity from, Class<T> type) {
        // Registering the controller in opened makes sure the screen is closed at the end.
        ActivityController<T> controller = AppStart.follow(from, type);
        opened.add(controller);
        return controller.get();
    }

    private void menu(int id) {
        MenuItem item = main.toolbar.getMenu().findItem(id);
        // The visibility check makes a hidden item fail instead of being triggered anyway.
        assertTrue(item.isVisible());
        // Called directly rather than by tapping the toolbar; the idle that follows lets any
        // screen it starts be queued.
        main.onOptionsItemSelected(item);
        AppStart.idle();
    }

    /** The hub, from the main screen's options menu. */
    private SettingsMain openHub() {
        menu(R.id.action_settings);
        return follow(main, SettingsMain.class);
    }

    /** Display and grading, from a tap on the main screen's score text. */
    private SettingsMainDisplay openDisplay() {
        main.noStudentsText.performClick();
        AppStart.idle();
        return follow(main, SettingsMainDisplay.class);
    }

    private SettingsGradeScale openGradeScale() {
        SettingsMainDisplay display = openDisplay();
        click(display, display.getString(R.string.settings_grade_scale));
        return follow(display, SettingsGradeScale.class);
    }

    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        // The index runs over a list that grows inside the loop, so children appended are visited
        // later: a breadth-first walk with the root first.
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) all.get(i);
                for (int c = 0; c < group.getChildCount(); c++) all.add(group.getChildAt(c));
            }
        }
        return all;
    }

    private static TextView text(Activity activity, String text) {
        for (View v : views(activity.getWindow().getDecorView())) {
            // contentEquals compares characters against any CharSequence, so styled text still
            // matches; only an exact match counts, and the first one in breadth-first order wins.
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        }
        throw new AssertionError("no text \"" + text + "\" on screen");
    }

    /** Taps the text, or the row that holds it. */
    private static void click(Activity activity, String label) {
        View v = text(activity, label);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // isShown also requires every ancestor to be visible, so a row hidden by another setting
        // fails here.
        assertTrue(label + " is not on screen", v.isShown());
        v.performClick();
        AppStart.idle();
    }

    private static Intent started(Activity from, Class<?> type) {
        // getNextStartedActivity takes the oldest intent not yet read, so each call checks the
        // next screen started, in order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Intent view(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    private static AlertDialog dialog() {
        // Takes the most recently created dialog, which must still be showing; the cast requires
        // an appcompat AlertDialog.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        return (AlertDialog) d;
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Types the values into the latest dialog's fields in order and presses OK. */
    private static void fill(String... values) {
        AlertDialog d = dialog();
        int n = 0;
        // Fields are filled in breadth-first view order; in the grade dialog that is name first,
        // then score.
        for (View v : views(d.getWindow().getDecorView())) {
            if (v instanceof EditText) ((EditText) v).setText(values[n++]);
        }
        // Comparing the counts makes too few or too many values fail.
        assertEquals(values.length, n);
        // The positive button runs the dialog's checks; a refused value opens a new alert, which
        // message() then reads.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
    }

    private static void choose(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item is picked by position, not id, and its listener is called directly because no
        // real popup exists.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
        AppStart.idle();
    }

    private Object stored(String key) {
        // getValue returns whole numbers as Long and a missing key as null, hence 65L and
        // assertNull below.
        return AppStart.read(uid, "settings/" + key).getValue();
    }

    private String scoreText() {
        return main.noStudentsText.getText().toString();
    }

    // ---------------------------------------------------------------- the hub

    @Test
    public void hubRowsOpenTheirScreensWithTheExtrasTheyRead() {
        launch();
        SettingsMain hub = openHub();
        // The hub is expected to pass this density as the "scale" extra.
        float density = hub.getResources().getDisplayMetrics().density;

        click(hub, hub.getString(R.string.subscription_title));
        // Subscription is really opened; sign-in is only checked through its intent.
        assertTrue(follow(hub, SettingsSubscription.class).monthlyCard.isShown());

        click(hub, hub.getString(R.string.sign_in_gplus));
        // started() reads the intent only, so the sign-in screen is never built.
        assertEquals("Google", started(hub, SignIn.class).getStringExtra("market"));

        click(hub, hub.getString(R.string.display));
        assertTrue(follow(hub, SettingsMainDisplay.class).letterGradeSwitch.isShown());

        click(hub, hub.getString(R.string.pdf_header));
        assertEquals(density, started(hub, SettingsPDFHeader.class).getFloatExtra("scale", 0), 0);

        click(hub, hub.getString(R.string.cross_promo_title));
        assertNotNull(follow(hub, OtherApps.class));

        click(hub, hub.getString(R.string.fb));
        // Without the app installed, the page row opens a web page.
        assertTrue(view(hub).getDataString().startsWith("http://www.facebook.com/"));

        click(hub, hub.getString(R.string.yt));
        assertTrue(view(hub).getDataString().startsWith("http://www.youtube.com/playlist"));
    }

    /** Play services reporting SUCCESS, as on a device that has them. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            // Always reporting SUCCESS makes the hub show the rows that need Play services.
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void hubRowsThatDependOnTheDevice() {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        // With this package installed, the row below uses the app's own link scheme instead of the
        // web page.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
        launch();
        SettingsMain hub = openHub();

        click(hub, hub.getString(R.string.google_settings_title));
        Intent services = started(hub, SettingsGoogleServices.class);
        assertEquals(hub.getResources().getDisplayMetrics().density, services.getFloatExtra("scale", 0), 0);
        // The deviceType extra is passed on from the main screen's value.
        assertEquals(main.deviceType, services.getStringExtra("deviceType"));

        click(hub, hub.getString(R.string.fb));
        assertTrue(view(hub).getDataString().startsWith("fb://page/"));
    }

    // ---------------------------------------------------------------- display and grading

    @Test
    public void displaySettingsAreSavedAndComeBackAfterRestart() {
        launch();
        // The defaults are average, percent and total on with letter grade off, separated by three
        // spaces.
        assertEquals("3.5/4   87.5%   14/16", scoreText());
        SettingsMainDisplay display = openDisplay();
        assertTrue(display.pdfPhotoSwitch.isShown());

        // Each click flips its switch from the default, so the stored values below are the
        // opposites.
        display.letterGradeSwitch.performClick();
        display.averageSwitch.performClick();
        display.percentSwitch.performClick();
        display.totalSwitch.performClick();
        display.minPercentSwitch.performClick();
        display.pdfColorSwitch.performClick();
        display.pdfPhotoSwitch.performClick();
        display.minPercentText.performClick();
        // Each value is stored as soon as OK is pressed, as the checks before the restart show.
        fill("65");
        display.upperRangeText.performClick();
        fill("95");
        display.midRangeText.performClick();
        fill("60");
        assertEquals(true, stored("scoreLetterGrade"));
        assertEquals(false, stored("scoreAverage"));
        assertEquals(false, stored("scorePercent"));
        assertEquals(false, stored("scoreTotal"));
        assertEquals(true, stored("minPercentBool"));
        // Whole numbers come back from the database as Long.
        assertEquals(65L, stored("minPercentInt"));
        assertEquals(false, stored("pdfColor"));
        assertEquals(false, stored("pdfIncludePhoto"));
        assertEquals(95L, stored("scoreUpperRange"));
        assertEquals(60L, stored("scoreMidRange"));

        restart();
        // the letter grade only; 14 of 16 with a 65% minimum: 65 + 10/12 * 35 = 94.2%, an A
        assertEquals("A   ", scoreText());
        // 94.2% is below the 95 upper cut-off and not below 60, so the box takes the middle color.
        assertEquals(new PorterDuffColorFilter(main.colorMid, PorterDuff.Mode.MULTIPLY), main.noStudentsText.getBackground().getColorFilter());
        display = openDisplay();
        assertTrue(display.letterGradeSwitch.isChecked());
        assertFalse(display.averageSwitch.isChecked());
        assertFalse(display.percentSwitch.isChecked());
        assertFalse(display.totalSwitch.isChecked());
        assertTrue(display.minPercentSwitch.isChecked());
        assertEquals("65%", display.minPercentText.getText().toString());
        assertFalse(display.pdfColorSwitch.isChecked());
        assertFalse(display.pdfPhotoSwitch.isChecked());
        assertEquals(">= 95.0%", display.upperRangeText.getText().toString());
        // The mid range of 60 is shown as the lower range's bound: anything below 60 is low.
        assertEquals("< 60.0%", display.lowerRangeText.getText().toString());
    }

    @Test
    public void averagingMethodAndAppDetails() {
        launch();
        SettingsMainDisplay display = openDisplay();
        display.averageMethodText.performClick();
        // The second item of the averaging popup is stored as "power" and shown with its label.
        choose(1);
        assertEquals("power", stored("scoreAverageMethod"));
        assertEquals(display.getString(R.string.general_power), display.averageMethodText.getText().toString());

        // Matched as literal text rather than a string resource.
        click(display, "App Settings");
        Intent details = shadowOf(display).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details screen is opened for this app's own package.
        assertEquals("package:" + display.getPackageName(), details.getDataString());

        restart();
        display = openDisplay();
        assertEquals(display.getString(R.string.general_power), display.averageMethodText.getText().toString());
    }

    @Test
    public void dialogsRefuseWhatTheyCheck() {
        launch();
        SettingsMainDisplay display = openDisplay();

        display.minPercentText.performClick();
        fill("");
        // An empty value and a non-number are refused with the same message.
        assertEquals(display.getString(R.string.general_must_be_number), message());
        display.upperRangeText.performClick();
        fill("x");
        assertEquals(display.getString(R.string.general_must_be_number), message());

        // the upper cut-off must stay above the lower one (50), the lower below the upper (70)
        display.upperRangeText.performClick();
        fill("50");
        assertEquals(display.getString(R.string.settings_percentage_too_high), message());
        display.midRangeText.performClick();
        fill("70");
        assertEquals(display.getString(R.string.settings_percentage_too_low), message());

        // Every value was refused, so none of the three keys exists, and the upper bound keeps its
        // default of 70.
        assertNull(stored("minPercentInt"));
        assertNull(stored("scoreUpperRange"));
        assertNull(stored("scoreMidRange"));
        assertEquals(">= 70.0%", display.upperRangeText.getText().toString());
    }

    // ---------------------------------------------------------------- grade scale

    @Test
    public void gradeScaleIsSavedAndLetterGradesFollowIt() {
        launch();
        SettingsMainDisplay display = openDisplay();
        // Letter grades are switched on before the scale is opened; after the restart the main
        // screen shows the new grade because of this.
        display.letterGradeSwitch.performClick();
        AppStart.idle();
        click(display, display.getString(R.string.settings_grade_scale));
        SettingsGradeScale scale = follow(display, SettingsGradeScale.class);
        // the loader's 13 grades, A+ to F, with their score column
        assertTrue(text(scale, scale.getString(R.string.score)).isShown());
        // The rows come from a fixed pool: 13 are shown and the 14th is hidden.
        assertTrue(scale.rowWrappers[12].isShown());
        assertFalse(scale.rowWrappers[13].isShown());
        // Labels drop the ".0" that the stored score 97.0 carries.
        assertEquals("97", scale.scoreLabels[0].getText().toString());
        assertTrue(scale.scoreLabels[0].isShown());

        scale.addButton.performClick();
        // Gold at 87.5 sorts between A- at 90 and B+ at 87, so it lands at index 3; the scale is
        // stored as name and score pairs with one decimal.
        fill("Gold", "87.5");
        String saved = (String) stored("gradeScale");
        assertTrue(saved, saved.startsWith(" ,A+,97.0,A,93.0,A-,90.0,Gold,87.5,B+,87.0,"));
        assertTrue(saved, saved.endsWith(",F,0.0, "));
        assertEquals("87.5", scale.scoreLabels[3].getText().toString());

        restart();
        // 87.5% meets Gold's 87.5, while B+ needs only 87, so the grade is Gold, shown before the
        // score parts.
        assertEquals("Gold   3.5/4   87.5%   14/16", scoreText());
    }

    @Test
    public void gradeScaleEditDeleteAndMistakes() {
        launch();
        SettingsGradeScale scale = openGradeScale();

        // a tap on a row edits it: B+ (87) becomes B+ at 88
        scale.rowLayouts[3].performClick();
        // Index 3 is B+ in the order A+, A, A-, B+.
        fill("B+", "88");
        assertTrue((String) stored("gradeScale"), ((String) stored("gradeScale")).contains(",A-,90.0,B+,88.0,B,83.0,"));

        // a score that is not a number: an alert, the scale stays
        scale.addButton.performClick();
        fill("Z", "seventy");
        assertEquals(scale.getString(R.string.error2), message());
        // The refused entry leaves the scale at 13 grades.
        assertEquals(13, GlobalVar.selection.gradeScale.size());

        // delete from the row's menu
        scale.menuIcons[0].performClick();
        // The second item of row 0's menu deletes that row, which is A+, so the stored scale now
        // begins with A.
        choose(1);
        assertTrue((String) stored("gradeScale"), ((String) stored("gradeScale")).startsWith(" ,A,93.0,"));
        // With 12 grades left, the 13th row wrapper is hidden.
        assertFalse(scale.rowWrappers[12].isShown());

        restart();
        scale = openGradeScale();
        assertEquals(12, GlobalVar.selection.gradeScale.size());
        // After the deletion B+ moves to index 2 (A, A-, B+), and its label shows 88 without the
        // decimal.
        assertEquals("88", scale.scoreLabels[2].getText().toString());
    }

    // ---------------------------------------------------------------- subscription

    private SettingsSubscription openSubscription() {
        SettingsMain hub = openHub();
        click(hub, hub.getString(R.string.subscription_title));
        return follow(hub, SettingsSubscription.class);
    }

    /** Lets the billing SDK's background work (a closed port here) report back. */
    private static void waitForStore() {
        // Twenty rounds of 100 ms, about two seconds in all, idling in between so callbacks posted
        // to the main looper run.
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure.
                throw new AssertionError(e);
            }
            AppStart.idle();
        }
    }

    @Test
    public void unpaidUserStaysUnpaidWhenTheStoreDoesNotAnswer() {
        launch();
        SettingsSubscription sub = openSubscription();
        waitForStore();
        // no offerings: no prices, no products
        assertEquals("", sub.monthlyPriceText.getText().toString());
        // With no offerings, both products stay null.
        assertNull(sub.monthlyProduct);
        assertNull(sub.annualProduct);
        assertEquals(View.GONE, sub.premiumLabel.getVisibility());
        assertTrue(sub.monthlyCard.isShown());
        assertTrue(sub.annualCard.isShown());

        // each goes through canMakePayments, which the store does not grant
        for (View button : new View[]{sub.monthlyCard, sub.annualCard, sub.restoreButton}) {
            button.performClick();
            waitForStore();
            assertEquals(sub.getString(R.string.FiltersAlert), message());
            // Dismissing makes the next dialog() pass only on a dialog opened by the next click.
            dialog().dismiss();
        }

        // None of the refused attempts set the subscribed flag.
        assertFalse(app().isSubscribed());
        assertEquals(View.GONE, sub.premiumLabel.getVisibility());
    }

    @Test
    public void subscribedStateAndManageButton() {
        launch();
        // The flag is set before the screen opens so the screen reads it when it is created.
        app().setSubscribed(true);
        SettingsSubscription sub = openSubscription();
        assertTrue(sub.premiumLabel.isShown());
        assertFalse(sub.monthlyCard.isShown());
        assertFalse(sub.annualCard.isShown());

        // The button shows its label in upper case, and text() matches exactly.
        click(sub, sub.getString(R.string.SubscriptionManage).toUpperCase());
        // Manage opens the store's subscription page for this app's package.
        assertEquals("https://play.google.com/store/account/subscriptions?package=" + sub.getPackageName(),
                view(sub).getDataString());
    }

    // ---------------------------------------------------------------- What's New, other apps

    private static void assertWhatsNewItems(WhatsNew whatsNew) {
        // Each item's text ends with a newline, which the exact match needs.
        assertTrue(text(whatsNew, whatsNew.getString(R.string.whats_new_item1) + "\n").isShown());
        assertTrue(text(whatsNew, whatsNew.getString(R.string.whats_new_item6) + "\n").isShown());
    }

    @Test
    public void whatsNewFromTheMenuAndAfterAnUpgrade() {
        launch();
        menu(R.id.action_whats_new);
        assertWhatsNewItems(follow(main, WhatsNew.class));
        // Closing everything first makes the next launch a fresh start.
        closeAll();

        // a stored run count below the current one is an upgrade
        RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", Context.MODE_PRIVATE)
                .edit().putInt("firstRunInt", 1).commit();
        launch();
        // This time WhatsNew is started by the launch itself, without the menu.
        assertWhatsNewItems(follow(main, WhatsNew.class));
    }

    @Test
    public void otherAppsCardsOpenTheirStorePages() {
        launch();
        SettingsMain hub = openHub();
        click(hub, hub.getString(R.string.cross_promo_title));
        OtherApps other = follow(hub, OtherApps.class);
        int[] titles = {R.string.teaching_aide_pro_4, R.string.plan_a_year, R.string.random_student,
                R.string.tablet_notepad, R.string.task_tracker};
        for (int title : titles) {
            // Card labels begin with two spaces.
            click(other, "  " + other.getString(title));
            String page = view(other).getDataString();
            // Each card opens a store details page for an app under the same package prefix.
            assertTrue(page, page.startsWith("market://details?id=com.apps.ips."));
        }
    }
}
