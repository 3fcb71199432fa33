/*
 * Drives three screens end to end through the app's own buttons, menus and back handling, each
 * started from the screen that opens it in the app. Every test starts from reset and a fresh
 * sign-in, then checks three things: what is shown, what is written under the user's database
 * node, and, for the PDF header, what the report builder turns the header into. The fingerprint
 * tests set a shared preference and the shadow biometric manager before launch, because the main
 * screen decides in onResume whether to start the lock screen. Private helpers find views by their
 * text, read student keys from the database, and walk the flows for adding students and opening
 * settings rows.
 */
package com.apps.ips.rubricscorer3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * EditStudent, SettingsPDFHeader and BiometricAuthentication, each from the screen that starts
 * it: EditStudent from ManageStudents, SettingsPDFHeader from SettingsMain,
 * BiometricAuthentication from the main screen's onResume.
 */
@RunWith(RobolectricTestRunner.class)
public class EditStudentPdfHeaderBiometricTest {
    /**
     * Uid of the teacher signed in by setUp, used to build every database path the test checks.
     */
    private String uid;

    @Before
    public void setUp() {
        // The manifest turns on the platform's Back callbacks; Robolectric does not read that flag.
        ApplicationProvider.getApplicationContext().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        // Clears what a previous test left before signing in, so each test starts with an empty
        // database.
        AppStart.reset();
        uid = AppStart.signIn("teacher-token");
    }

    @Test
    public void studentsAreAddedAndEdited() {
        ActivityController<MainActivity> main = AppStart.launch();
        // Choosing the new-class menu item is expected to start ManageStudents; open fails the
        // test if another screen starts.
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_new_class));
        ActivityController<ManageStudents> students = AppStart.open(main, ManageStudents.class);
        // The class just created is the selected one, so its key locates the enrollment list
        // checked below.
        String classKey = GlobalVar.classList.get(GlobalVar.selection.classIndex).key;

        // Each call returns the database key of the one student it added.
        String ada = addStudent(students, "Ada", "Lovelace", "ada@example.org");
        // An empty email is accepted; only the name is checked, as the next test shows.
        String alan = addStudent(students, "Alan", "Turing", "");
        // The list shows students as "last, first".
        assertTrue(screenTexts(students.get()).contains("Lovelace, Ada"));
        assertTrue(screenTexts(students.get()).contains("Turing, Alan"));
        DataSnapshot stored = AppStart.read(uid, "masterList/" + ada);
        assertEquals("Ada", stored.child("fName").getValue());
        assertEquals("Lovelace", stored.child("lName").getValue());
        assertEquals("ada@example.org", stored.child("sEmail").getValue());
        // Adding a student from this screen also records an enrollment entry, whose value is "a",
        // under the class's studentList.
        assertEquals("a", AppStart.read(uid, "classInfo/" + classKey + "/studentList/" + alan).getValue());

        // Enrolled student's options -> edit.
        int index = enrolledIndex(ada);
        // enrolledMoreIcons is indexed in GlobalVar.studentList order, which is why enrolledIndex
        // searches that list.
        students.get().enrolledMoreIcons[index].performClick();
        PopupMenu options = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener directly with the menu item whose id is 0.
        shadowOf(options).getOnMenuItemClickListener().onMenuItemClick(options.getMenu().findItem(0));
        ActivityController<EditStudent> editor = AppStart.open(students, EditStudent.class);
        assertEquals("Ada", editor.get().firstNameField.getText().toString());
        assertEquals("ada@example.org", editor.get().emailField.getText().toString());
        editor.get().firstNameField.setText("Augusta Ada");
        editor.get().emailField.setText("augusta@example.org");
        button(editor.get(), R.string.save).performClick();
        // Saving finishes the editor; backTo then resumes ManageStudents so its list refreshes.
        assertTrue(editor.get().isFinishing());
        AppStart.backTo(students);

        stored = AppStart.read(uid, "masterList/" + ada);
        assertEquals("Augusta Ada", stored.child("fName").getValue());
        assertEquals("augusta@example.org", stored.child("sEmail").getValue());
        assertTrue(screenTexts(students.get()).contains("Lovelace, Augusta Ada"));
        // The edit replaces the old name rather than adding a second entry.
        assertFalse(screenTexts(students.get()).contains("Lovelace, Ada"));

        // Back (ManageStudents keeps the default) to the main screen: the class's student list
        // holds both.
        students.get().getOnBackPressedDispatcher().onBackPressed();
        // The default back handling finishes ManageStudents without any extra step.
        assertTrue(students.get().isFinishing());
        AppStart.backTo(main);
        // The main screen's student button opens a popup listing the selected class's students.
        main.get().studentButton.performClick();
        PopupMenu classList = ShadowPopupMenu.getLatestPopupMenu();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < classList.getMenu().size(); i++) {
            names.add(classList.getMenu().getItem(i).getTitle().toString());
        }
        assertTrue(names.contains("Lovelace, Augusta Ada"));
        assertTrue(names.contains("Turing, Alan"));
    }

    @Test
    public void aStudentWithoutANameIsRefused() {
        ActivityController<MainActivity> main = AppStart.launch();
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_new_class));
        ActivityController<ManageStudents> students = AppStart.open(main, ManageStudents.class);
        List<String> before = studentKeys();
        ActivityController<EditStudent> editor = newStudent(students);
        // A first name of only spaces counts as missing, and the last name is left empty.
        editor.get().firstNameField.setText("  ");
        editor.get().emailField.setText("nobody@example.org");
        button(editor.get(), R.string.save).performClick();

        assertEquals(editor.get().getString(R.string.student_name_missing), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.get().isFinishing());
        // Refusal writes nothing: the set of student keys is the same as before.
        assertEquals(before, studentKeys());
    }

    @Test
    public void pdfHeaderIsSetAndChanged() {
        ActivityController<MainActivity> main = AppStart.launch();
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        ActivityController<SettingsMain> settings = AppStart.open(main, SettingsMain.class);

        ActivityController<SettingsPDFHeader> header = openPdfHeader(settings);
        // Text with a comma and a line break, the two characters the stored form encodes.
        header.get().headerField.setText("Springfield High, Room 12\nMs. Rivera");
        // Up saves through saveAndClose just as Back does.
        header.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(header.get().isFinishing());
        AppStart.backTo(settings);
        // In the stored form the comma is "*!" and the line break "#!".
        assertEquals("Springfield High*! Room 12#!Ms. Rivera", AppStart.read(uid, "settings/pdfHeader").getValue());
        // The report builder turns each header line into text followed by "<BR>", using the
        // in-memory value set by saveHeader.
        assertTrue(report(main.get()).contains("Springfield High, Room 12<BR>Ms. Rivera<BR>"));

        header = openPdfHeader(settings);
        // Reopening decodes the stored form back to the text as typed.
        assertEquals("Springfield High, Room 12\nMs. Rivera", header.get().headerField.getText().toString());
        header.get().headerField.setText("Westside Academy");
        // Back through the API 33 callback also saves; setUp enables these callbacks for the app.
        AppStart.pressBack(header.get());
        assertTrue(header.get().isFinishing());
        // Text without commas or line breaks is stored unchanged.
        assertEquals("Westside Academy", AppStart.read(uid, "settings/pdfHeader").getValue());
        String html = report(main.get());
        assertTrue(html.contains("Westside Academy<BR>"));
        // The report reads only the new header; nothing of the old one remains.
        assertFalse(html.contains("Springfield"));
    }

    @Test
    public void fingerprintUnlocksTheMainScreen() {
        lockWithFingerprint(true);
        ActivityController<MainActivity> main = AppStart.launch();
        // Turning the lock on makes the main screen's onResume start BiometricAuthentication.
        ActivityController<BiometricAuthentication> lock = AppStart.open(main, BiometricAuthentication.class);

        // A finger that does not match leaves the prompt open for another try.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        AppStart.idle();
        assertFalse(lock.get().isFinishing());

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AppStart.idle();
        // A successful match finishes the lock screen.
        assertTrue(lock.get().isFinishing());
        // Back on the main screen, it does not ask again.
        AppStart.backTo(main);
        // Nothing new is started on resume, so the main screen does not lock again in the same
        // run.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    // finishAffinity() closes the lock screen and the task below it; Robolectric records only
    // that the lock screen finishes.
    @Test
    public void cancelledOrFailedFingerprintKeepsTheAppLocked() {
        lockWithFingerprint(true);
        ActivityController<MainActivity> main = AppStart.launch();
        ActivityController<BiometricAuthentication> lock = AppStart.open(main, BiometricAuthentication.class);
        ShadowBiometricPrompt.cancelCurrentSession();
        AppStart.idle();
        assertTrue(lock.get().isFinishing());

        // A new launch is needed because the lock screen finished with the first one.
        main = AppStart.launch();
        lock = AppStart.open(main, BiometricAuthentication.class);
        // A lockout error ends the prompt like a cancel: the lock screen finishes.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        AppStart.idle();
        assertTrue(lock.get().isFinishing());
    }

    @Test
    public void noLockWithoutUsableFingerprint() {
        lockWithFingerprint(false);
        ActivityController<MainActivity> main = AppStart.launch();
        // With the preference on but no usable fingerprint, the main screen never starts the lock
        // screen.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    // The teacher turned the fingerprint lock on; the device has (or lacks) an enrolled finger.
    private static void lockWithFingerprint(boolean enrolled) {
        Context context = ApplicationProvider.getApplicationContext();
        // commit writes synchronously, so the preference is set before the main screen reads it.
        context.getSharedPreferences("UserDB", Context.MODE_PRIVATE).edit().putBoolean("useFingerPrint", true).commit();
        ShadowBiometricManager biometrics = Shadow.extract(context.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(enrolled);
    }

    private String addStudent(ActivityController<ManageStudents> students, String first, String last, String email) {
        // Keys before the add; the new student is the key missing from this list.
        List<String> before = studentKeys();
        ActivityController<EditStudent> editor = newStudent(students);
        editor.get().firstNameField.setText(first);
        editor.get().lastNameField.setText(last);
        editor.get().emailField.setText(email);
        button(editor.get(), R.string.save).performClick();
        assertTrue(editor.get().isFinishing());
        AppStart.backTo(students);
        // Returns the first key not in the earlier list; the test adds one student per call.
        for (String key : studentKeys()) {
            if (!before.contains(key)) {
                return key;
            }
        }
        throw new AssertionError("no student added");
    }

    private List<String> studentKeys() {
        List<String> keys = new ArrayList<>();
        for (DataSnapshot child : AppStart.read(uid, "masterList").getChildren()) {
            keys.add(child.getKey());
        }
        return keys;
    }

    // The add button: the first tap opens its menu, the second the new-student editor.
    private static ActivityController<EditStudent> newStudent(ActivityController<ManageStudents> students) {
        students.get().addFab.performClick();
        students.get().addFab.performClick();
        return AppStart.open(students, EditStudent.class);
    }

    private static int enrolledIndex(String key) {
        // Linear search by database id through the enrolled students.
        for (int i = 0; i < GlobalVar.studentList.size(); i++) {
            if (GlobalVar.studentList.get(i).id.equals(key)) {
                return i;
            }
        }
        throw new AssertionError("not enrolled: " + key);
    }

    // The settings row titled "PDF header".
    private static ActivityController<SettingsPDFHeader> openPdfHeader(ActivityController<SettingsMain> settings) {
        // Finds the row's title text, then climbs to the nearest clickable ancestor, which is the
        // row itself.
        View row = find(settings.get().getWindow().getDecorView(), settings.get().getString(R.string.pdf_header));
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        return AppStart.open(settings, SettingsPDFHeader.class);
    }

    // The report of the main screen's current student, as printed to PDF.
    private static String report(MainActivity home) {
        // Uses the first StudentScores the main screen holds, under the selected class's label, so
        // the header change shows in a real report.
        StudentScores scores = MainActivity.studentScores.get(0);
        return new ReportGenerator().buildReportHtml(home, GlobalVar.classList.get(GlobalVar.selection.classIndex).label, GlobalVar.rubricData, scores);
    }

    private static Button button(Activity activity, int text) {
        // Casts the view found by its text; it fails if the text belongs to a non-button or is
        // missing.
        return (Button) find(activity.getWindow().getDecorView(), activity.getString(text));
    }

    private static View find(View view, String text) {
        // Depth-first search in child order; the first TextView whose whole text matches wins, and
        // null comes back when none does.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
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

    private static List<String> screenTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Buttons are TextViews too, so their labels are collected along with plain text.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
