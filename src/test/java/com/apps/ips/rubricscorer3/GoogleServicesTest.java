/*
 * Drives the app's Google screens under Robolectric and checks what they send to Google and what
 * they write to the database. Each test first calls start, which resets the app, signs the teacher
 * in and holds every AsyncTask in the background list. The test then seeds data, records a Play
 * services sign-in and opens a screen through the main screen's menus. Before the held tasks run,
 * it replaces the screen's Gmail, Drive or Classroom field with a client built over a Server, so
 * every request lands in that Server's list. runBackground then runs the tasks, the test asserts
 * on the recorded requests, the database and the views, and stop tears the main screen down.
 */
package com.apps.ips.rubricscorer3;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.classroom.Classroom;
import com.google.api.services.drive.Drive;
import com.google.api.services.gmail.Gmail;
import com.google.common.io.BaseEncoding;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Google services: SettingsGoogleServices (sign in, link, sign out, test e-mail, Drive photos),
 * ManageClassroom with StudentMenuListener and ClassroomPickListener, and the main screen's
 * Google accounts. Play services and Google's servers are the host: the tests stand in for them
 * only, with the sign-in result Play services returns (its account, recorded in the app's process
 * and on the device) and with google-http-client's testing transport answering the requests the
 * app makes, put into the service field the screen built. Play services answer as installed
 * ({@link PdfTest.PlayServicesAvailable}), so the screens show their Google rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfTest.PlayServicesAvailable.class)
public class GoogleServicesTest {
    /**
     * One address serves as the device account, the signed-in Google account and the teacher's
     * mail, so the test e-mail's To and From lines can both be checked against it.
     */
    private static final String EMAIL = "teacher@example.com";
    private static final String GMAIL = "https://www.googleapis.com/auth/gmail.send";
    private static final String DRIVE = "https://www.googleapis.com/auth/drive.appdata";
    /**
     * All eight Classroom scopes. The linking test expects the grant request to carry every one,
     * and plus puts GMAIL in front of them for an account that holds both.
     */
    private static final String[] CLASSROOM = {
            "https://www.googleapis.com/auth/classroom.rosters.readonly",
            "https://www.googleapis.com/auth/classroom.courses.readonly",
            "https://www.googleapis.com/auth/classroom.profile.emails",
            "https://www.googleapis.com/auth/classroom.profile.photos",
            "https://www.googleapis.com/auth/classroom.student-submissions.students.readonly",
            "https://www.googleapis.com/auth/classroom.coursework.students",
            "https://www.googleapis.com/auth/classroom.coursework.me",
            "https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly"};

    /** The app's AsyncTasks wait here, so a test can put the server in before they run. */
    private final List<Runnable> background = new ArrayList<>();
    /**
     * Set by launch and reused by main, so one test opens at most one main screen. It stays null
     * until the first launch, and then stop has nothing to tear down.
     */
    private ActivityController<MainActivity> mainScreen;

    /** Stops the main screen, so its database listeners leave before the next test writes. */
    @After
    public void stop() {
        if (mainScreen != null) {
            // The controller steps run in lifecycle order: pause, then stop, then destroy.
            mainScreen.pause().stop().destroy();
        }
    }

    private MainActivity launch() {
        mainScreen = AppStart.launch();
        return mainScreen.get();
    }

    // ---- SettingsGoogleServices ----

    @Test
    public void signInAsksForTheCheckedServicesAndLocksThemOn() {
        // start must come first, since it resets the app and installs the held executor that the
        // later clicks' AsyncTasks go to.
        String uid = start();
        SettingsGoogleServices screen = openGoogleSettings();

        // A harmless mistake first: no service checked.
        screen.signInButton.performClick();
        // With no switch on, the click shows a dialog instead of starting sign-in; idle lets the
        // dialog appear before its message is read.
        AppStart.idle();
        assertEquals(screen.getString(R.string.util_select_service), dialogMessage());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        // Gmail and Drive are turned on but Classroom is not, so the asked scopes can be checked
        // both ways below.
        screen.gmailSwitch.performClick();
        screen.driveSwitch.performClick();
        screen.signInButton.performClick();
        // Each call removes the next recorded start, so this is the sign-in request made by the
        // click just above.
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        List<Scope> asked = requestedScopes(signIn.intent);
        assertTrue(asked.toString(), asked.containsAll(Arrays.asList(scopes(GMAIL, DRIVE))));
        // Classroom's first scope stands for the whole set: Classroom was not switched on, so none
        // of its scopes should be asked for.
        assertFalse(asked.toString(), asked.contains(new Scope(CLASSROOM[0])));

        GoogleSignInAccount account = googleAccount(GMAIL, DRIVE);
        // The account is recorded as Play services would record it before its result comes back,
        // so the last sign-in agrees with the returned intent.
        playServicesSignedIn(account);
        // Hands the result back on the same intent with RESULT_OK, as the sign-in screen would.
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, signInResult(account));
        AppStart.idle();

        assertEquals(EMAIL, screen.accountText.getText().toString());
        // Granted services stay checked and become disabled; the unrequested Classroom switch
        // stays off and usable.
        assertTrue(screen.gmailSwitch.isChecked() && !screen.gmailSwitch.isEnabled());
        assertTrue(screen.driveSwitch.isChecked() && !screen.driveSwitch.isEnabled());
        assertTrue(!screen.classroomSwitch.isChecked() && screen.classroomSwitch.isEnabled());
        assertEquals(View.VISIBLE, screen.gmailStatusView.getVisibility());
        assertNotNull(screen.gmail);
        assertNotNull(uid);
    }

    /**
     * The account starts with Gmail only, so the Classroom switch must still be open for linking.
     */
    @Test
    public void linkingClassroomAsksForItsScopesAndSigningOutClearsEverything() {
        start();
        playServicesSignedIn(googleAccount(GMAIL));
        SettingsGoogleServices screen = openGoogleSettings();
        assertTrue(screen.classroomSwitch.isEnabled());

        // Turning Classroom on starts a grant request with its own request code rather than a
        // fresh sign-in.
        screen.classroomSwitch.performClick();
        ShadowActivity.IntentForResult grant = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(9002, grant.requestCode);
        assertTrue(requestedScopes(grant.intent).containsAll(Arrays.asList(scopes(CLASSROOM))));

        // The granted account holds Gmail plus all eight Classroom scopes, as the grant would
        // leave it.
        GoogleSignInAccount granted = googleAccount(plus(GMAIL, CLASSROOM));
        playServicesSignedIn(granted);
        shadowOf(screen).receiveResult(grant.intent, Activity.RESULT_OK, signInResult(granted));
        AppStart.idle();
        assertTrue(screen.classroomSwitch.isChecked() && !screen.classroomSwitch.isEnabled());

        // While signed in, the same button signs out, as the assertions below expect.
        screen.signInButton.performClick();
        AppStart.idle();
        assertEquals(screen.getString(R.string.menu_option_google_signed_out_all), screen.accountText.getText().toString());
        assertNull(screen.account);
        assertNull(screen.gmail);
        assertFalse(screen.gmailSwitch.isChecked() || screen.classroomSwitch.isChecked());
        assertTrue(screen.gmailSwitch.isEnabled() && screen.classroomSwitch.isEnabled());
        assertEquals(View.GONE, screen.gmailStatusView.getVisibility());
        // The last signed-in account is gone, so the sign-out reached Play services' record and
        // not just the screen's fields.
        assertNull(GoogleSignIn.getLastSignedInAccount(screen));
    }

    @Test
    public void testEmailIsSentToTheTeacherThroughGmail() throws Exception {
        start();
        playServicesSignedIn(googleAccount(GMAIL));
        SettingsGoogleServices screen = openGoogleSettings();
        // Any POST under users/ gets a message id back; the send is the only request expected.
        Server google = new Server().answer("POST /gmail/v1/users/", url -> "{\"id\":\"M1\"}");
        // Replaces the client the screen built with one over the Server, before the click queues
        // the send task.
        screen.gmail = new Gmail.Builder(google, GsonFactory.getDefaultInstance(), null).setApplicationName("test").build();

        screen.gmailStatusView.performClick();
        runBackground();

        assertEquals(1, google.requests.size());
        String body = google.requests.get(0).body;
        // Pulls the raw field out of the JSON body. (?s) lets the leading and trailing .* cross
        // line breaks, and the capture stops at the closing quote.
        String raw = body.replaceAll("(?s).*\"raw\"\\s*:\\s*\"([^\"]+)\".*", "$1");
        // Gmail's raw field carries the MIME message in URL-safe base64, so decoding it yields the
        // headers and text checked below.
        String mime = new String(BaseEncoding.base64Url().decode(raw), StandardCharsets.UTF_8);
        assertTrue(mime, mime.contains("To: " + EMAIL));
        assertTrue(mime, mime.contains("From: " + EMAIL));
        assertTrue(mime, mime.contains("Subject: " + screen.getString(R.string.lib_intro_screen_sent_subject)));
        assertTrue(mime, mime.contains(screen.getString(R.string.lib_intro_screen_sent_msg)));
        assertTrue(google.requests.get(0).url.endsWith("/messages/send"));
        // The latest dialog is the progress dialog the send opened, and it must be dismissed once
        // the task ends.
        assertFalse("the progress dialog closes", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void drivePhotosLandInTheFolderTheReportsRead() throws Exception {
        start();
        playServicesSignedIn(googleAccount(DRIVE));
        SettingsGoogleServices screen = openGoogleSettings();
        // RubricPhotos under the app's external files directory is where downloads must land.
        File photos = new File(screen.getExternalFilesDir(null), "RubricPhotos");
        assertTrue("the main screen makes the reports' photo folder", photos.isDirectory());
        // A two-byte local file whose name and size match the second listed file.
        Files.write(new File(photos, "kept.jpg").toPath(), new byte[]{1, 2});

        // No "Student Photos" folder yet: the app makes it, under the name it looks for.
        Server google = new Server()
                .answer("GET /drive/v3/files?", url -> url.contains("in+parents") || url.contains("in%20parents")
                        ? "{\"files\":[{\"id\":\"P1\",\"name\":\"AnnLee1_Class1_Lab.jpg\",\"size\":\"3\"},"
                        + "{\"id\":\"P2\",\"name\":\"kept.jpg\",\"size\":\"2\"}]}"
                        : "{\"files\":[]}")
                .answer("POST /drive/v3/files", url -> "{\"id\":\"F1\"}")
                .answer("GET /drive/v3/files/P1", url -> "abc");
        // The file listing answers with two photos only when the query asks for a folder's
        // children, with the space encoded as + or %20. Any other listing, such as the folder
        // search, comes back empty, which makes the app create the folder; that POST returns F1.
        screen.drive = new Drive.Builder(google, GsonFactory.getDefaultInstance(), null).setApplicationName("test").build();

        screen.driveStatusView.performClick();
        runBackground();

        // find returns the first request that matches the prefix, here the folder creation.
        Request create = google.find("POST /drive/v3/files");
        assertTrue(create.body, create.body.contains("\"name\":\"Student Photos\""));
        assertTrue("the photos are listed from the new folder", google.requests.stream().anyMatch(r -> r.url.contains("F1")));
        // The download of P1 answers with the three bytes abc, which matches its listed size of 3.
        assertEquals("abc", new String(Files.readAllBytes(new File(photos, "AnnLee1_Class1_Lab.jpg").toPath()), StandardCharsets.UTF_8));
        // find returns null when no request matched, which shows P2 was skipped.
        assertNull("same name and size: not downloaded again", google.find("GET /drive/v3/files/P2"));
        String photo = new File(photos, "AnnLee1_Class1_Lab.jpg").getCanonicalPath();
        // Every open file descriptor of this process is resolved to its path. None may point at
        // the downloaded photo, so its output stream was closed.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals("the downloaded photo is closed", photo, fd.getCanonicalPath());
        }
    }

    // ---- ManageClassroom ----

    @Test
    public void classesTabLinksRenamesAndUnlinksAClass() {
        String uid = start();
        // No course id, so the class starts unlinked and Ann gets no Classroom id.
        seedClass(uid, null);
        playServicesSignedIn(googleAccount(CLASSROOM));
        ManageClassroom screen = openManageClassroom();
        Server google = new Server().answer("GET /v1/courses?", url ->
                "{\"courses\":[{\"id\":\"K1\",\"name\":\"Biology\\nA\",\"courseState\":\"ACTIVE\"},"
                        + "{\"id\":\"K0\",\"name\":\"Old\",\"courseState\":\"ARCHIVED\"}]}");
        // The course list is fetched by the task queued when the screen opened, so the client is
        // swapped before runBackground lets that task run.
        screen.classroomService = classroom(google);
        runBackground();
        assertTrue(google.find("GET /v1/courses?").url.contains("teacherId=me"));
        // Each class row shows the class name and then its link status.
        assertEquals(Arrays.asList("Period 1", screen.getString(R.string.not_linked)), rowTexts(screen));

        pickMenu(screen, 0, screen.getString(R.string.link_classroom));
        // The first entry of the course picker is K1, as the stored id shows.
        pickItem(0);
        assertEquals("K1", AppStart.read(uid, "settings/classes/C1/classroomId").getValue());
        // The line break in the course name is shown as a space.
        assertEquals(Arrays.asList("Period 1", "Biology A"), rowTexts(screen));

        pickMenu(screen, 0, screen.getString(R.string.rename_class));
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The new name is typed with a newline and a following space, and the stored name shows
        // them reduced to one space.
        find(rename.getWindow().getDecorView(), EditText.class).setText("Bio\n 2");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // The rename is written both under settings and under classInfo.
        assertEquals("Bio 2", AppStart.read(uid, "settings/classes/C1/className").getValue());
        assertEquals("Bio 2", AppStart.read(uid, "classInfo/C1/className").getValue());

        pickMenu(screen, 0, screen.getString(R.string.unlink_classroom));
        // Unlinking removes the classroomId node rather than blanking it.
        assertFalse(AppStart.read(uid, "settings/classes/C1/classroomId").exists());
        assertEquals(Arrays.asList("Bio 2", screen.getString(R.string.not_linked)), rowTexts(screen));
    }

    @Test
    public void studentsTabMatchesStudentsFromEveryRosterPage() {
        String uid = start();
        seedClass(uid, "K1");
        playServicesSignedIn(googleAccount(CLASSROOM));
        ManageClassroom screen = openManageClassroom();
        // Like the real server, the answer holds nextPageToken only when the field mask asks for it.
        Server google = new Server()
                .answer("GET /v1/courses?", url -> "{\"courses\":[{\"id\":\"K1\",\"name\":\"Bio\",\"courseState\":\"ACTIVE\"}]}")
                .answer("GET /v1/courses/K1/students?", url -> url.contains("pageToken=p2")
                        ? "{\"students\":[{\"profile\":{\"id\":\"G2\",\"name\":{\"givenName\":\"Bob\",\"familyName\":\"Ray\"}}}]}"
                        : "{\"students\":[{\"profile\":{\"id\":\"G1\",\"name\":{\"givenName\":\"Ann\",\"familyName\":\"Lee\"}}}]"
                        + (url.contains("nextPageToken") ? ",\"nextPageToken\":\"p2\"}" : "}"));
        // The first roster page answers with Ann, and with the token p2 when the field mask names
        // nextPageToken; the request carrying pageToken=p2 answers with Bob. A reader of the first
        // page alone would offer one student in the picker.
        screen.classroomService = classroom(google);
        runBackground();

        // Switching tabs queues the roster fetch, so the background runs again.
        screen.bottomNavigation.setSelectedItemId(R.id.navigation_students);
        runBackground();
        String noMatch = screen.getString(R.string.no_match);
        // Each student row shows the app's name and then the matched Classroom name. Ann is
        // matched to G1 by the seed, and Bob matches nothing.
        assertEquals(Arrays.asList("Ann Lee", "Ann Lee", "Bob Ray", noMatch), rowTexts(screen));

        pickMenu(screen, 1, screen.getString(R.string.match_student));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Two entries means both roster pages were read.
        assertEquals(2, picker.getListView().getAdapter().getCount());
        // Entry 1 is Bob, whose profile id G2 is stored on S2.
        pickItem(1);
        assertEquals("G2", AppStart.read(uid, "masterList/S2/classroomId").getValue());
        assertEquals(Arrays.asList("Ann Lee", "Ann Lee", "Bob Ray", "Bob Ray"), rowTexts(screen));

        pickMenu(screen, 1, screen.getString(R.string.unlink_match));
        assertFalse(AppStart.read(uid, "masterList/S2/classroomId").exists());
        assertEquals(Arrays.asList("Ann Lee", "Ann Lee", "Bob Ray", noMatch), rowTexts(screen));

        // The first row's notes item opens EditStudent with S1's key.
        pickMenu(screen, 0, screen.getString(R.string.make_notes));
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditStudent.class.getName(), edit.getComponent().getClassName());
        assertEquals("S1", edit.getStringExtra("sKey"));
    }

    @Test
    public void rubricOptionsOpenAssignmentsWhereARubricLinksAndUnlinks() {
        String uid = start();
        seedClass(uid, "K1");
        playServicesSignedIn(googleAccount(plus(GMAIL, CLASSROOM)));
        MainActivity main = launch();
        assertNotNull("refreshAccounts builds Gmail", main.gmailService);
        assertNotNull("refreshAccounts builds Classroom", main.classroomService);

        ManageClassroom screen = openFromRubricOptions(main);
        // Course work W1 has a line break in its title and is not marked as made by the app.
        Server google = new Server().answer("GET /v1/courses/K1/courseWork?", url ->
                "{\"courseWork\":[{\"id\":\"W1\",\"title\":\"Old\\nlab\",\"associatedWithDeveloper\":false}]}");
        screen.classroomService = classroom(google);
        runBackground();
        // Each rubric row shows its title and then its linked assignment's title, which is empty
        // when there is none.
        assertEquals(Arrays.asList("Essay", "", "Lab", ""), rowTexts(screen));

        pickMenu(screen, 0, screen.getString(R.string.link_assignment));
        pickItem(0);
        assertEquals("W1", AppStart.read(uid, "classInfo/C1/rubricList/R1/classroomId").getValue());
        // Only the Essay row changes, and the break in the title becomes a space.
        assertEquals(Arrays.asList("Essay", "Old lab", "Lab", ""), rowTexts(screen));

        pickMenu(screen, 0, screen.getString(R.string.unlink_classroom));
        assertFalse(AppStart.read(uid, "classInfo/C1/rubricList/R1/classroomId").exists());
        assertEquals(Arrays.asList("Essay", "", "Lab", ""), rowTexts(screen));
    }

    @Test
    public void sendGradesCreatesTheAssignmentAndGradesFromThePushedRubric() {
        String uid = start();
        seedClass(uid, "K1");
        playServicesSignedIn(googleAccount(CLASSROOM));
        MainActivity main = launch();
        assertEquals("the main screen has the other rubric open", "R2", GlobalVar.rubricData.key);

        ManageClassroom screen = openFromRubricOptions(main);
        // The course work listing is empty, so sending grades must create W9; the submissions come
        // from classroomWithSubmissions.
        Server google = classroomWithSubmissions()
                .answer("GET /v1/courses/K1/courseWork?", url -> "{}")
                .answer("POST /v1/courses/K1/courseWork", url ->
                        "{\"id\":\"W9\",\"title\":\"Essay\",\"associatedWithDeveloper\":true}");
        screen.classroomService = classroom(google);
        runBackground();

        pickMenu(screen, 0, screen.getString(R.string.send_grades));
        // Picks the percent form of the grade from the dialog the menu item opened.
        pickItem(screen.getString(R.string.percent_packet));
        runBackground();

        Request created = google.find("POST /v1/courses/K1/courseWork");
        // The created work is named after the rubric and, for percent grades, is worth 100 points.
        assertTrue(created.body, created.body.contains("\"title\":\"Essay\"") && created.body.contains("\"maxPoints\":100"));
        assertEquals("W9", AppStart.read(uid, "classInfo/C1/rubricList/R1/classroomId").getValue());
        // classroomByApp marks the linked work as made by the app.
        assertEquals(Boolean.TRUE, AppStart.read(uid, "classInfo/C1/rubricList/R1/classroomByApp").getValue());
        // Ann: 2 + 1 of 2 × 2 points on the Essay rubric (not the open Lab rubric) = 75 %.
        Request ann = google.find("PATCH /v1/courses/K1/courseWork/W9/studentSubmissions/SUB-G1");
        assertNotNull(google.toString(), ann);
        // The grade goes into both draftGrade and assignedGrade, as the update mask names them.
        assertTrue(ann.body, ann.body.contains("\"assignedGrade\":75.0") && ann.url.contains("updateMask=draftGrade,assignedGrade"));
        assertEquals(screen.getString(R.string.google_classroom_created), dialogMessage());
    }

    @Test
    public void pushGradesSendsNoGradeForAStudentWithoutRatings() {
        String uid = start();
        seedClass(uid, "K1");
        // R1 is already linked to W9 and Bob to G2, so both students get a submission patch.
        FirebaseDatabase.getInstance().getReference("users/" + uid + "/classInfo/C1/rubricList/R1/classroomId").setValue("W9");
        FirebaseDatabase.getInstance().getReference("users/" + uid + "/masterList/S2/classroomId").setValue("G2");
        playServicesSignedIn(googleAccount(CLASSROOM));
        MainActivity main = launch();

        ManageClassroom screen = openFromRubricOptions(main);
        Server google = classroomWithSubmissions().answer("GET /v1/courses/K1/courseWork?", url ->
                "{\"courseWork\":[{\"id\":\"W9\",\"title\":\"Essay\",\"associatedWithDeveloper\":true}]}");
        screen.classroomService = classroom(google);
        runBackground();
        // The Essay row shows W9's title because the rubric is linked.
        assertEquals(Arrays.asList("Essay", "Essay", "Lab", ""), rowTexts(screen));

        pickMenu(screen, 0, screen.getString(R.string.update_grades));
        // With Ann's scoreValues 2 and 1, the average form gives (2 + 1) / 2 = 1.5.
        pickItem(screen.getString(R.string.average_packet));
        runBackground();

        Request ann = google.find("PATCH /v1/courses/K1/courseWork/W9/studentSubmissions/SUB-G1");
        assertTrue(ann.body, ann.body.contains("\"assignedGrade\":1.5"));
        // Bob has a comment but no ratings: no grade, never -100.
        Request bob = google.find("PATCH /v1/courses/K1/courseWork/W9/studentSubmissions/SUB-G2");
        // Checking for the word Grade covers both draftGrade and assignedGrade.
        assertFalse(bob.body, bob.body.contains("Grade"));
        assertEquals(screen.getString(R.string.google_grades_updated), dialogMessage());
    }

    @Test
    public void aRefusedClassroomRequestShowsItsErrorNotSuccess() {
        String uid = start();
        seedClass(uid, "K1");
        // R1 is linked to W9, so updating grades patches submissions instead of creating work.
        FirebaseDatabase.getInstance().getReference("users/" + uid + "/classInfo/C1/rubricList/R1/classroomId").setValue("W9");
        playServicesSignedIn(googleAccount(CLASSROOM));
        ManageClassroom screen = openFromRubricOptions(launch());
        // Classroom lists the work and Ann's submission, but takes no grade and no new course work.
        Server google = new Server()
                .answer("GET /v1/courses/K1/courseWork?", url -> "{\"courseWork\":[{\"id\":\"W9\",\"title\":\"Essay\"}]}")
                .answer("GET /v1/courses/K1/courseWork/W9/studentSubmissions", url -> "{\"studentSubmissions\":[{\"id\":\"SUB-G1\"}]}");
        // PATCH and POST have no answer, so the Server returns its 404 error body for them.
        screen.classroomService = classroom(google);
        runBackground();

        pickMenu(screen, 0, screen.getString(R.string.update_grades));
        pickItem(screen.getString(R.string.average_packet));
        runBackground();
        // The patch is still sent, and the dialog then carries the 404 from the error.
        assertNotNull(google.find("PATCH /v1/courses/K1/courseWork/W9/studentSubmissions/SUB-G1"));
        assertTrue(dialogMessage(), dialogMessage().contains("404"));

        // Row 1 is the unlinked Lab rubric, so sending grades tries to create course work, which
        // is refused as well.
        pickMenu(screen, 1, screen.getString(R.string.send_grades));
        pickItem(screen.getString(R.string.percent_packet));
        runBackground();
        assertNotNull(google.find("POST /v1/courses/K1/courseWork"));
        assertTrue(dialogMessage(), dialogMessage().contains("404"));
    }

    // ---- ManageStudents ----

    @Test
    public void classroomRosterImportAddsStudentsWithGuardiansAndLinksTheClass() {
        String uid = start();
        seedClass(uid, null);
        // Cara is in the master list with her Classroom id, not in this class yet.
        student(FirebaseDatabase.getInstance().getReference("users/" + uid), "S3", "Cara", "Diaz", "3", "G3");
        playServicesSignedIn(googleAccount(CLASSROOM));
        ManageStudents screen = openManageStudents();
        // Guardian lookups answer two invited addresses for any profile. The archived K0 is listed
        // first, so the filter must skip it.
        Server google = new Server()
                .answer("GET /v1/courses?", url -> "{\"courses\":[{\"id\":\"K0\",\"name\":\"Old\",\"courseState\":\"ARCHIVED\"},"
                        + "{\"id\":\"K1\",\"name\":\"Biology\",\"courseState\":\"ACTIVE\"}]}")
                .answer("GET /v1/courses/K1/students?", url -> "{\"students\":["
                        + "{\"profile\":{\"id\":\"G1\",\"name\":{\"givenName\":\"Dan\",\"familyName\":\"Abel\"},\"emailAddress\":\"dan@example.com\"}},"
                        + "{\"profile\":{\"id\":\"G3\",\"name\":{\"givenName\":\"Cara\",\"familyName\":\"Diaz\"}}}]}")
                .answer("GET /v1/userProfiles/", url -> "{\"guardians\":[{\"invitedEmailAddress\":\"mum@example.com\"},"
                        + "{\"invitedEmailAddress\":\"dad@example.com\"}]}");
        screen.classroomService = classroom(google);

        // The add button opens the choices, and the Classroom row queues the course fetch.
        screen.addFab.performClick();
        screen.classroomRow.performClick();
        runBackground();
        // Only K1 is offered, because the archived course is left out.
        assertEquals("active courses only", 1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        pickItem("Biology");
        runBackground();

        assertEquals("K1", AppStart.read(uid, "settings/classes/C1/classroomId").getValue());
        // Dan's key is made by the app, so he is found by his Classroom id.
        DataSnapshot dan = null;
        for (DataSnapshot s : AppStart.read(uid, "masterList").getChildren()) {
            if ("G1".equals(s.child("classroomId").getValue())) {
                dan = s;
            }
        }
        assertNotNull(google.toString(), dan);
        assertEquals("Dan", dan.child("fName").getValue());
        assertEquals("Abel", dan.child("lName").getValue());
        assertEquals("dan@example.com", dan.child("sEmail").getValue());
        // The two guardian addresses fill p1Email and p2Email in the order they came.
        assertEquals("mum@example.com", dan.child("p1Email").getValue());
        assertEquals("dad@example.com", dan.child("p2Email").getValue());
        // S1, S2 and S3 plus Dan make four: Cara, already known by G3, is reused rather than
        // copied.
        assertEquals("Cara is not added twice", 4, count(AppStart.read(uid, "masterList")));
        DataSnapshot roster = AppStart.read(uid, "classInfo/C1/studentList");
        // The class roster held S1 and S2 before the import; Dan and S3 join it.
        assertEquals(4, count(roster));
        assertTrue(roster.hasChild(dan.getKey()) && roster.hasChild("S3"));
        List<TextView> shown = new ArrayList<>();
        collect(screen.enrolledListLayout, TextView.class, shown);
        List<String> names = new ArrayList<>();
        for (TextView t : shown) {
            names.add(t.getText().toString());
        }
        // Enrolled names are shown last name first.
        assertTrue(names.toString(), names.contains("Abel, Dan") && names.contains("Diaz, Cara"));
    }

    // ---- the app's start and its data ----

    /** A new device: empty database, the teacher signed in to the app, nothing from Google yet. */
    private String start() {
        AppStart.reset();
        zbn.zba(RuntimeEnvironment.getApplication()).zbb();
        // From here on every AsyncTask is added to background instead of running, until
        // runBackground runs it.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Returns the teacher's uid, the root under users/ that seeding and AppStart.read use.
        return AppStart.signIn("teacher-token");
    }

    /** One class "Period 1" (optionally linked to a course) with two students and two rubrics. */
    private static void seedClass(String uid, String courseId) {
        // Every write goes under users/<uid>, the same root the assertions read from.
        DatabaseReference user = FirebaseDatabase.getInstance().getReference("users/" + uid);
        // Thirty days ahead in epoch seconds: now / 1000 plus 30 × 86400 = 2,592,000 seconds.
        user.child("expireDate").setValue(System.currentTimeMillis() / 1000 + 30 * 86400L);
        user.child("settings/classes/C1/className").setValue("Period 1");
        user.child("settings/classes/C1/creationTime").setValue(1700000000L);
        // Only a linked seed gets a course id, and with it Ann's Classroom id G1.
        if (courseId != null) {
            user.child("settings/classes/C1/classroomId").setValue(courseId);
        }
        user.child("classInfo/C1/studentList/S1").setValue("a");
        user.child("classInfo/C1/studentList/S2").setValue("a");
        student(user, "S1", "Ann", "Lee", "1", courseId == null ? null : "G1");
        // Bob never gets a Classroom id from the seed.
        student(user, "S2", "Bob", "Ray", "2", null);
        user.child("classInfo/C1/rubricList/R1/title").setValue("Essay");
        user.child("classInfo/C1/rubricList/R1/creationDate").setValue(1700000000L);
        user.child("classInfo/C1/rubricList/R2/title").setValue("Lab");
        user.child("classInfo/C1/rubricList/R2/creationDate").setValue(1700000100L);
        user.child("rubricDetails/R1/rowTitles").setValue(" ,Design,Data, ");
        user.child("rubricDetails/R1/columnTitles").setValue(" ,Low,High, ");
        user.child("rubricDetails/R1/cellTitles").setValue(" ,a,b,c,d, ");
        // Only S1 has scores on R1; S2 has only a general comment, and R2 has no scores at all.
        user.child("rubricDetails/R1/scores/S1/score").setValue(" ,0,1,1,0, ");
        user.child("rubricDetails/R1/scores/S1/scoreValues").setValue(" ,2,1, ");
        user.child("rubricDetails/R1/scores/S2/generalComments").setValue("absent");
        user.child("rubricDetails/R2/rowTitles").setValue(" ,Ideas,Style,Grammar, ");
        user.child("rubricDetails/R2/columnTitles").setValue(" ,One,Two,Three,Four, ");
        user.child("rubricDetails/R2/cellTitles").setValue(" ,a,b,c,d,e,f,g,h,i,j,k,l, ");
        // Lets the queued database writes settle before the test goes on.
        AppStart.idle();
    }

    /**
     * Counts direct children only, not deeper descendants.
     */
    private static int count(DataSnapshot snapshot) {
        int n = 0;
        for (DataSnapshot ignored : snapshot.getChildren()) {
            n++;
        }
        return n;
    }

    /**
     * classroomId is written only when one is given, so an absent node means no link.
     */
    private static void student(DatabaseReference user, String key, String first, String last, String id, String classroomId) {
        user.child("masterList/" + key + "/fName").setValue(first);
        user.child("masterList/" + key + "/lName").setValue(last);
        user.child("masterList/" + key + "/id").setValue(id);
        if (classroomId != null) {
            user.child("masterList/" + key + "/classroomId").setValue(classroomId);
        }
    }

    // ---- the host: Play services ----

    private static Scope[] scopes(String... names) {
        // One Scope per name, in the same order.
        Scope[] result = new Scope[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = new Scope(names[i]);
        }
        return result;
    }

    /** The account Play services signs in, with the scopes it granted. */
    private static GoogleSignInAccount googleAccount(String... granted) {
        // The first scope goes in its own argument and the rest go in the varargs tail, so at
        // least one scope is needed. For example, googleAccount(GMAIL, DRIVE) passes GMAIL and
        // then [DRIVE].
        Scope[] all = scopes(granted);
        return GoogleSignInAccount.fromAccountAndScopes(new Account(EMAIL, "com.google"), all[0], Arrays.copyOfRange(all, 1, all.length));
    }

    /**
     * Joins one scope and an array: plus(GMAIL, CLASSROOM) gives nine names with GMAIL first.
     */
    private static String[] plus(String first, String... rest) {
        List<String> all = new ArrayList<>(Arrays.asList(rest));
        all.add(0, first);
        return all.toArray(new String[0]);
    }

    /** What Play services leaves behind: the device's Google account and the app's last sign-in. */
    private static void playServicesSignedIn(GoogleSignInAccount account) {
        Context app = RuntimeEnvironment.getApplication();
        // The device account uses the same address and the com.google type as the signed-in
        // account.
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
        zbn.zba(app).zbc(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
    }

    /** The result Play services' sign-in screen returns. */
    private static Intent signInResult(GoogleSignInAccount account) {
        // Puts the account and a success status under the extra names the sign-in result is read
        // from.
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    /** The scopes the app asked Play services' sign-in screen for. */
    private static List<Scope> requestedScopes(Intent signIn) {
        // Reads the configuration parcel carried by the sign-in intent and returns the scopes of
        // the options it holds.
        SignInConfiguration config = signIn.getBundleExtra("config").getParcelable("config");
        return config.zba().getScopes();
    }

    // ---- the host: Google's servers ----

    private static final class Request {
        /**
         * The method, the full URL with its host and query, and the body as text.
         */
        final String method, url, body;

        Request(String method, String url, String body) {
            this.method = method;
            this.url = url;
            this.body = body;
        }
    }

    /** Answers by "METHOD path" prefix; records every request it gets. */
    private static final class Server extends MockHttpTransport {
        /**
         * Every request in arrival order; find and execute both lock this list while they use it.
         */
        final List<Request> requests = new ArrayList<>();
        /**
         * Kept in insertion order, so the first added prefix that matches wins.
         */
        private final Map<String, Function<String, String>> answers = new LinkedHashMap<>();

        Server answer(String methodAndPath, Function<String, String> json) {
            answers.put(methodAndPath, json);
            return this;
        }

        @Override
        public String toString() {
            // One line per recorded request, used as a failure message to show what was actually
            // sent.
            StringBuilder all = new StringBuilder();
            for (Request r : requests) {
                all.append(r.method).append(' ').append(r.url).append(' ').append(r.body).append('\n');
            }
            return all.toString();
        }

        Request find(String methodAndPath) {
            synchronized (requests) {
                for (Request r : requests) {
                    // Returns the first recorded request whose key starts with the prefix, or null
                    // when none does.
                    if (key(r.method, r.url).startsWith(methodAndPath)) {
                        return r;
                    }
                }
            }
            return null;
        }

        private static String key(String method, String url) {
            return method + " " + url.replaceFirst("^https://[^/]+", "");
        }

        @Override
        public LowLevelHttpRequest buildRequest(String method, String url) {
            return new MockLowLevelHttpRequest(url) {
                @Override
                public LowLevelHttpResponse execute() throws java.io.IOException {
                    synchronized (requests) {
                        // The request is recorded before it is answered, so refused requests also
                        // show up in find.
                        requests.add(new Request(method, url, getContentAsString()));
                    }
                    for (Map.Entry<String, Function<String, String>> a : answers.entrySet()) {
                        // The answer function gets the full URL, so it can vary its reply by
                        // query.
                        if (key(method, url).startsWith(a.getKey())) {
                            return new MockLowLevelHttpResponse().setContentType("application/json")
                                    .setContent(a.getValue().apply(url));
                        }
                    }
                    // Anything unmatched fails with a 404 and a JSON error body.
                    return new MockLowLevelHttpResponse().setStatusCode(404).setContentType("application/json")
                            .setContent("{\"error\":{\"code\":404,\"message\":\"not found\"}}");
                }
            };
        }
    }

    /** Classroom's submissions of two students, G1 and G2, each answering its own. */
    private static Server classroomWithSubmissions() {
        // A submission listing filtered by userId answers with one submission named after that
        // user, so userId=G2 gives SUB-G2; an unfiltered listing gives both. Any PATCH of a
        // submission succeeds with an empty object.
        return new Server()
                .answer("GET /v1/courses/K1/courseWork/W9/studentSubmissions", url ->
                        url.contains("userId=") ? "{\"studentSubmissions\":[{\"id\":\"SUB-" + url.replaceAll(".*userId=([^&]+).*", "$1") + "\"}]}"
                                : "{\"studentSubmissions\":[{\"id\":\"SUB-G1\"},{\"id\":\"SUB-G2\"}]}")
                .answer("PATCH /v1/courses/K1/courseWork/W9/studentSubmissions/", url -> "{}");
    }

    private static Classroom classroom(Server server) {
        // A Classroom client over the test transport, with no request initializer.
        return new Classroom.Builder(server, GsonFactory.getDefaultInstance(), null).setApplicationName("test").build();
    }

    // ---- driving the screens ----

    private void runBackground() {
        // Settles the main thread first. It then runs held tasks one at a time from the front,
        // settling after each, so their results post and any task they queue joins the list and
        // runs in turn.
        AppStart.idle();
        while (!background.isEmpty()) {
            background.remove(0).run();
            AppStart.idle();
        }
    }

    /** The main screen, opened once per test. */
    private MainActivity main() {
        return mainScreen != null ? mainScreen.get() : launch();
    }

    /** The main screen's options menu → settings → its Google services row. */
    private SettingsGoogleServices openGoogleSettings() {
        MainActivity main = main();
        // Selects the settings item as the options menu would.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        AppStart.idle();
        SettingsMain hub = AppStart.follow(main, SettingsMain.class).get();
        tap(hub, hub.getString(R.string.google_settings_title));
        SettingsGoogleServices screen = AppStart.follow(hub, SettingsGoogleServices.class).get();
        // The starts that led here are followed; the screen's own requests come next.
        while (shadowOf(screen).getNextStartedActivityForResult() != null) {
            continue;
        }
        return screen;
    }

    /** The main screen's options menu → ManageStudents. */
    private ManageStudents openManageStudents() {
        MainActivity main = main();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_class));
        AppStart.idle();
        return AppStart.follow(main, ManageStudents.class).get();
    }

    /** ManageStudents' resync row → ManageClassroom in Classes mode. */
    private ManageClassroom openManageClassroom() {
        ManageStudents students = openManageStudents();
        tap(students, students.getString(2131886489));
        return AppStart.follow(students, ManageClassroom.class).get();
    }

    /** Taps the text on screen, or the row that holds it. */
    private static void tap(Activity screen, String text) {
        List<TextView> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), TextView.class, texts);
        for (TextView t : texts) {
            // contentEquals compares with the shown text whatever its CharSequence type.
            if (text.contentEquals(t.getText())) {
                View v = t;
                // Climbs from the label to the nearest view with a click listener, since the rows,
                // not their labels, handle taps.
                while (!v.hasOnClickListeners()) {
                    v = (View) v.getParent();
                }
                v.performClick();
                AppStart.idle();
                return;
            }
        }
        throw new AssertionError("no text " + text);
    }

    /** The main screen's rubric options → Google Classroom. */
    private static ManageClassroom openFromRubricOptions(MainActivity main) {
        ((View) main.arrowRight.getParent()).performClick();
        // Clicking the arrow's parent opens the rubric options popup, which is then the latest one
        // shown.
        PopupMenu options = ShadowPopupMenu.getLatestPopupMenu();
        click(options, main.getString(R.string.assignment_options5));
        return AppStart.follow(main, ManageClassroom.class).get();
    }

    /** Opens the ⋮ menu of a row and picks the item with that title. */
    private static void pickMenu(ManageClassroom screen, int row, String title) {
        List<ImageView> menus = new ArrayList<>();
        // Each row has one ⋮ ImageView, so the row index picks its menu in layout order.
        collect(screen.listContainer, ImageView.class, menus);
        menus.get(row).performClick();
        click(ShadowPopupMenu.getLatestPopupMenu(), title);
    }

    private static void click(PopupMenu popup, String title) {
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                // Calls the popup's listener directly with the matching item, the path a user's
                // choice takes.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                AppStart.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Taps an entry of the list dialog on screen. */
    private static void pickItem(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Builds the row view from the adapter and passes the position as the id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppStart.idle();
    }

    private static void pickItem(String text) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by each item's toString.
            if (text.equals(list.getAdapter().getItem(i).toString())) {
                pickItem(i);
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** The texts of the list's rows, in order. */
    private static List<String> rowTexts(ManageClassroom screen) {
        List<TextView> texts = new ArrayList<>();
        // Pre-order traversal keeps the on-screen order, which the row assertions depend on.
        collect(screen.listContainer, TextView.class, texts);
        List<String> result = new ArrayList<>();
        for (TextView t : texts) {
            result.add(t.getText().toString());
        }
        return result;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        // Returns the first match in pre-order; with no match, get(0) throws.
        return found.get(0);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // Checks the view itself before its children, which gives depth-first pre-order.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
