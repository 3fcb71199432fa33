/*
 * Drives MainActivity under Robolectric through the sign-in gate, a new account's first run, the
 * trial label and its expiry, and the picking of classes, rubrics and students and the scoring of
 * criteria. Each test resets the app through AppStart, signs a user in, writes data under
 * users/<uid>/ in the database, and then launches the screen and reads its public views, GlobalVar
 * and the stored values. The @After step tears the screen down and clears the subscription flag,
 * which lives on a shared singleton and would otherwise carry into the next test. The helpers that
 * choose popup items, press bottom bar items or type into a score box all idle the app afterwards,
 * so posted work and database listeners have run before anything is asserted.
 */
package com.apps.ips.rubricscorer3;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen from the app's start: the sign-in gate, a new account's first run, and a
 * teacher's class, rubric, student and score jobs on data seeded in the shapes the loaders read.
 */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {
    /**
     * Seconds, not milliseconds, because every expireDate in these tests is compared with
     * currentTimeMillis() / 1000; for example, 20 * DAY is 1,728,000.
     */
    private static final long DAY = 24 * 3600;

    /**
     * Set by AppStart.signIn. put() builds its paths from it, so a test must sign in before its
     * first put, or the writes go under "users/null/".
     */
    private String uid;
    /**
     * Stays null until launch() runs, which is why stop() checks it before tearing the screen
     * down.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void start() {
        AppStart.reset();
    }

    /** Stops the screen, so its database listeners leave before the next test writes. */
    @After
    public void stop() {
        if (controller != null) {
            // Pause, stop and destroy follow Android's teardown order; a screen left alive would
            // keep listening to the database while the next test seeds its data.
            controller.pause().stop().destroy();
        }
        // The subscription flag lives on the GlobalVar singleton and outlasts the test. Tests that
        // call setSubscribed(true) rely on this reset, so that the next test starts unpaid.
        GlobalVar.getInstance().setSubscribed(false);
    }

    private void launch() {
        // AppStart.launch hands back the controller. The tests keep the activity itself because
        // they read its public view fields directly.
        controller = AppStart.launch();
        main = controller.get();
    }

    private void put(String path, Object value) {
        // Writes one node under the signed-in user, so put("expireDate", x) writes
        // users/<uid>/expireDate. Nothing waits for the write here: the later launch() or
        // AppStart.idle() is what lets it land.
        FirebaseDatabase.getInstance().getReference("users/" + uid + "/" + path).setValue(value);
    }

    /**
     * A teacher with a trial of 20 days, classes "Period 1" (Adams, Brown, Clark; rubrics Essay
     * and Lab) and "Period 2" (Dunn; rubric Poster). Levels are the loader's default 1, 2, 3...
     */
    private void seedTeacher() {
        uid = AppStart.signIn("teacher");
        // Twenty days ahead keeps the trial running and stays above the 15 days under which
        // newAccountFirstRun says the trial label appears.
        put("expireDate", System.currentTimeMillis() / 1000 + 20 * DAY);
        put("settings/classes/c1/className", "Period 1");
        // The creation times order the classes: with 100 against 200, "Period 1" is the class the
        // screen opens first.
        put("settings/classes/c1/creationTime", 100);
        put("settings/classes/c2/className", "Period 2");
        put("settings/classes/c2/creationTime", 200);
        // Each row holds the student key, first name, last name and id; the same keys s1..s4 are
        // reused in the class member lists below.
        String[][] students = {{"s1", "Ann", "Adams", "1"}, {"s2", "Ben", "Brown", "2"},
                {"s3", "Cal", "Clark", "3"}, {"s4", "Dee", "Dunn", "4"}};
        for (String[] s : students) {
            put("masterList/" + s[0] + "/fName", s[1]);
            put("masterList/" + s[0] + "/lName", s[2]);
            put("masterList/" + s[0] + "/id", s[3]);
        }
        // Membership is a key under studentList; the value stored for each member is "a".
        put("classInfo/c1/studentList/s1", "a");
        put("classInfo/c1/studentList/s2", "a");
        put("classInfo/c1/studentList/s3", "a");
        put("classInfo/c2/studentList/s4", "a");
        // Each list sits between a leading " ," and a trailing ", ". The cells run row by row, one
        // for each row and column: Essay has 2 rows × 3 columns = 6 cells (t1..t3 for Thesis,
        // e1..e3 for Evidence).
        rubric("c1", "r1", "Essay", 100, " ,Thesis,Evidence, ", " ,Low,Mid,High, ", " ,t1,t2,t3,e1,e2,e3, ");
        // Lab is 3 rows × 2 columns = 6 cells. Its creationDate of 200 is later than Essay's 100,
        // which is why pickRubric expects Lab to be open at launch.
        rubric("c1", "r2", "Lab", 200, " ,Method,Data,Safety, ", " ,No,Yes, ", " ,m1,m2,d1,d2,s1,s2, ");
        // Poster is 1 row × 2 columns = 2 cells, and it is the only rubric of the second class.
        rubric("c2", "r3", "Poster", 300, " ,Design, ", " ,Weak,Strong, ", " ,w,s, ");
    }

    /**
     * Writes the class's list entry (title, creationDate) and the grid text under
     * rubricDetails/<key> as separate nodes; rubricWithoutDetailsStillListsTheStudents writes only
     * the first pair, to leave a rubric with no details.
     */
    private void rubric(String classKey, String key, String title, long created, String rows, String columns, String cells) {
        put("classInfo/" + classKey + "/rubricList/" + key + "/title", title);
        put("classInfo/" + classKey + "/rubricList/" + key + "/creationDate", created);
        put("rubricDetails/" + key + "/rowTitles", rows);
        put("rubricDetails/" + key + "/columnTitles", columns);
        put("rubricDetails/" + key + "/cellTitles", cells);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static String dialogMessage() {
        // Checks that the latest dialog is still showing, so that a dialog left from an earlier
        // step cannot pass the check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // android.R.id.message is the framework's message view inside an AlertDialog.
        return text((TextView) dialog.findViewById(android.R.id.message));
    }

    private static void choose(String title) {
        // The latest popup is the one opened by the click just before. An item that does not match
        // fails with an AssertionError that names the missing title, instead of doing nothing.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                // Calls the screen's own item listener with the matched item, the same handler a
                // tap would reach, and then idles so its work has run.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                AppStart.idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    private void bottomBar(int itemId) {
        // The bottom navigation view finds the item view by its menu id; clicking that view goes
        // through the same handler as a tap.
        main.bottomNav.findViewById(itemId).performClick();
        AppStart.idle();
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null if there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens a criterion's score box, types the entry and presses OK. */
    private void typeScore(int row, String entry) {
        // The row's button opens the criterion's score box. The check on the "Data" message makes
        // sure the dialog read next is that box and not an older one.
        main.rowButtons[row].performClick();
        AppStart.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Data", text((TextView) dialog.findViewById(android.R.id.message)));
        // The entry field sits inside the dialog's custom content, so it is found by walking the
        // window's decor view.
        findEditText(dialog.getWindow().getDecorView()).setText(entry);
        // The positive button is OK: it submits the entry, and the following idle lets the stored
        // score and the screen update.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
    }

    @Test
    public void signInGate() {
        launch();
        // With no one signed in, launching starts SignIn.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SignIn.class.getName(), next.getComponent().getClassName());
        // The first screen is torn down before a user signs in, so that only the second launch
        // sees the signed-in state.
        controller.pause().stop().destroy();

        uid = AppStart.signIn("teacher");
        launch();
        Intent started = shadowOf(main).getNextStartedActivity();
        // Once signed in, the screen may start nothing or some other activity, but never SignIn.
        assertTrue(started == null || !SignIn.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(View.VISIBLE, main.classButton.getVisibility());
    }

    @Test
    public void newAccountFirstRun() {
        uid = AppStart.signIn("new-teacher");
        launch();
        // Read back as a Number, because the database can hand back whole numbers as Long or as
        // Double.
        long expire = ((Number) AppStart.read(uid, "expireDate").getValue()).longValue();
        // Expects now + 30 days in seconds, with 60 seconds of tolerance for the clock moving
        // between the write and this check.
        assertEquals(System.currentTimeMillis() / 1000 + 30 * DAY, expire, 60);
        // The test treats selectedIndex as the days left: 30 here, and below zero once expired
        // (see trialLabelShowsDaysLeftAndExpiry).
        assertEquals(30, GlobalVar.selectedIndex);

        assertEquals(main.getString(R.string.my_class) + " 1", text(main.classButton));
        // The student button shows "last, first". The example student is expected with an empty
        // last name, which leaves the leading ", ".
        assertEquals(", " + main.getString(R.string.example_student), text(main.studentButton));
        assertEquals(main.getString(R.string.title_rubric1), text(main.rubricButton));
        assertEquals("Ideas", text(main.rowTitles[0]));
        assertEquals("Conventions", text(main.rowTitles[3]));
        // the levels rise from Poor (1 point) to Excellent (4 points)
        assertEquals("Poor", text(main.cellTitles[0]));
        assertEquals("Excellent", text(main.cellTitles[3]));
        // createDefaultClass's scores for the example student: Good, Good, Excellent, Excellent
        assertEquals("3", text(main.rowButtons[0]));
        // A white level text marks the checked cell: column 2 of the first row, the third level,
        // which is worth 3 points.
        assertEquals(Color.WHITE, main.cellTexts[0][2].getCurrentTextColor());
        assertEquals("\u2022 Clear ideas", text(main.cellTexts[0][2]));
        // The four rows score 3 + 3 + 4 + 4 = 14 of 16 points: a mean of 3.5 of 4, which is 87.5%.
        assertEquals("3.5/4   87.5%   14/16", text(main.noStudentsText));

        // 30 days left: above 15, the trial label stays hidden
        MenuItem trial = main.toolbar.getMenu().findItem(R.id.action_send_feedback);
        // The item with the id action_send_feedback serves as the trial label in the toolbar.
        assertFalse(trial.isVisible());
    }

    @Test
    public void trialLabelShowsDaysLeftAndExpiry() {
        uid = AppStart.signIn("teacher");
        // The extra hour keeps the time left clear of an exact day boundary while the clock moves,
        // so the label is expected to read "10 days".
        put("expireDate", System.currentTimeMillis() / 1000 + 10 * DAY + 3600);
        launch();
        MenuItem trial = main.toolbar.getMenu().findItem(R.id.action_send_feedback);
        assertTrue(trial.isVisible());
        assertEquals("10 days", trial.getTitle().toString());
        // The first screen goes before the second launch, so only one screen reacts to the changed
        // expireDate.
        controller.pause().stop().destroy();

        // expired: the label tells so, and the stored date is set back to the cut-off
        put("expireDate", System.currentTimeMillis() / 1000 - 2 * DAY);
        launch();
        trial = main.toolbar.getMenu().findItem(R.id.action_send_feedback);
        assertTrue(GlobalVar.selectedIndex < 0);
        assertEquals(main.getString(R.string.options_clear_updates), trial.getTitle().toString());
        // After an expiry, the test expects this fixed value to be stored back, compared exactly
        // with a delta of 0.
        assertEquals(9.467136E08, ((Number) AppStart.read(uid, "expireDate").getValue()).doubleValue(), 0);
    }

    @Test
    public void pickRubric() {
        seedTeacher();
        launch();
        // the latest rubric of the first class opens first
        assertEquals("Period 1", text(main.classButton));
        assertEquals("Lab", text(main.rubricButton));
        // Method is Lab's first row, which shows that the grid belongs to the rubric that opened.
        assertEquals("Method", text(main.rowTitles[0]));

        main.rubricButton.performClick();
        choose("Essay");
        assertEquals("Essay", text(main.rubricButton));
        assertEquals("Essay", GlobalVar.rubricData.name);
        assertEquals("Thesis", text(main.rowTitles[0]));
        assertEquals("High", text(main.cellTitles[2]));
        // One row header for each of Essay's two criteria; Lab's three headers must be gone.
        assertEquals(2, main.rowHeaderColumn.getChildCount());
    }

    @Test
    public void rubricWithoutDetailsStillListsTheStudents() {
        seedTeacher();
        // Only the class's list entry is written, with no rubricDetails node. Its creationDate of
        // 400 makes it the newest, so it is the rubric that opens first.
        put("classInfo/c1/rubricList/r4/title", "Quiz");
        put("classInfo/c1/rubricList/r4/creationDate", 400);
        launch();
        assertEquals("Quiz", text(main.rubricButton));
        main.studentButton.performClick();
        choose("Brown, Ben");
        assertEquals("Brown, Ben", text(main.studentButton));

        // Switching to Essay and back to Quiz reloads the rubric without details; the student
        // popup must still offer the class's students afterwards.
        main.rubricButton.performClick();
        choose("Essay");
        main.rubricButton.performClick();
        choose("Quiz");
        main.studentButton.performClick();
        choose("Clark, Cal");
        assertEquals("Clark, Cal", text(main.studentButton));
    }

    @Test
    public void pickAndStepStudents() {
        seedTeacher();
        launch();
        // With no student chosen yet, the first student by last name is shown.
        assertEquals("Adams, Ann", text(main.studentButton));

        main.studentButton.performClick();
        choose("Clark, Cal");
        assertEquals("Clark, Cal", text(main.studentButton));
        // The selection keeps the student's key as well as the shown name.
        assertEquals("s3", GlobalVar.selection.studentKey);

        bottomBar(R.id.forwardStudent);
        // Going forward from the last student only shows a message; the selection stays where it
        // was.
        assertEquals("This is the last student.", dialogMessage());
        assertEquals("Clark, Cal", text(main.studentButton));

        bottomBar(R.id.backStudent);
        assertEquals("Brown, Ben", text(main.studentButton));
        // the key goes with the student, so sorting and reloading keep Ben
        assertEquals("s2", GlobalVar.selection.studentKey);
        bottomBar(R.id.backStudent);
        assertEquals("Adams, Ann", text(main.studentButton));
        bottomBar(R.id.backStudent);
        assertEquals("This is the first student.", dialogMessage());
        bottomBar(R.id.forwardStudent);
        assertEquals("Brown, Ben", text(main.studentButton));
    }

    @Test
    public void scoreByTappingCell() {
        seedTeacher();
        launch();
        // No cell is scored yet, so the score text shows the NA string.
        assertEquals(main.getString(R.string.NA), text(main.noStudentsText));

        // Row 0 is Lab's Method and column 1 is its second level, "Yes". With the default levels
        // 1, 2, that level is worth 2 points.
        main.cellGrid[0][1].performClick();
        AppStart.idle();
        assertTrue(main.cellChecked[0][1]);
        assertEquals(Color.WHITE, main.cellTexts[0][1].getCurrentTextColor());
        assertEquals("2", text(main.rowButtons[0]));
        // Only the one scored row counts: 2 of 2 gives a mean of 2/2, 100% and a total of 2/2.
        assertEquals("2/2   100%   2/2", text(main.noStudentsText));
        // The stored score lists the checked cells as row,column pairs; " ,0,1, " is row 0, column
        // 1.
        assertEquals(" ,0,1, ", AppStart.read(uid, "rubricDetails/r2/scores/s1/score").getValue());
        // One value per criterion; -100.0 stands in the rows that have no score yet.
        assertEquals(" ,2.0,-100.0,-100.0, ", AppStart.read(uid, "rubricDetails/r2/scores/s1/scoreValues").getValue());

        // a second level in the row: the row scores the mean of the two
        main.cellGrid[0][0].performClick();
        AppStart.idle();
        assertEquals("1.5", text(main.rowButtons[0]));
        assertEquals(" ,0,0,0,1, ", AppStart.read(uid, "rubricDetails/r2/scores/s1/score").getValue());
    }

    @Test
    public void tapScoringStopsWhenTheTrialHasExpired() {
        seedTeacher();
        // A day past the cut-off, so the trial has expired when the screen starts.
        put("expireDate", System.currentTimeMillis() / 1000 - DAY);
        launch();
        main.cellGrid[0][1].performClick();
        AppStart.idle();
        assertEquals(main.getString(R.string.message_8), dialogMessage());
        // The blocked tap writes nothing: the scores node is absent.
        assertFalse(AppStart.read(uid, "rubricDetails/r2/scores").exists());

        // a subscription set by the test's own call opens it again
        GlobalVar.getInstance().setSubscribed(true);
        main.cellGrid[0][1].performClick();
        AppStart.idle();
        assertEquals(" ,0,1, ", AppStart.read(uid, "rubricDetails/r2/scores/s1/score").getValue());
    }

    @Test
    public void typeScoreInCriterionBox() {
        // Registers a default input method in the secure settings before the screen starts and the
        // score box opens.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD, "com.android.inputmethod.latin/.LatinIME");
        seedTeacher();
        launch();
        // Row 1 is Lab's Data criterion.
        typeScore(1, "1.5");
        assertEquals(" ,-100.0,1.5,-100.0, ", AppStart.read(uid, "rubricDetails/r2/scores/s1/scoreValues").getValue());
        assertEquals("1.5", text(main.rowButtons[1]));
        // Only Data is scored: 1.5 of 2 gives 75%, and the total is 1.5/2.
        assertEquals("1.5/2   75%   1.5/2", text(main.noStudentsText));

        // an empty entry clears the score
        typeScore(1, "");
        assertFalse(AppStart.read(uid, "rubricDetails/r2/scores/s1/scoreValues").exists());
        assertEquals("", text(main.rowButtons[1]));
        assertEquals(main.getString(R.string.NA), text(main.noStudentsText));
    }

    @Test
    public void scoreTextShowsGradeTotalAndPercent() {
        seedTeacher();
        put("settings/scoreLetterGrade", true);
        // The mid-range setting is read into selection.lowScore, which the assertion below checks.
        put("settings/scoreMidRange", 50.5);
        // Three checked cells, (0,1), (1,0) and (2,1), with row values 2, 1 and 2: a total of 5 of
        // 6, a mean of 5/3 ≈ 1.67 of 2, and 83.3%.
        put("rubricDetails/r2/scores/s1/score", " ,0,1,1,0,2,1, ");
        put("rubricDetails/r2/scores/s1/scoreValues", " ,2,1,2, ");
        launch();
        // 5 of 6 points: mean 1.67 of 2, 83.3 %, grade B on the default scale
        assertEquals("B   1.67/2   83.3%   5/6", text(main.noStudentsText));
        assertEquals(50.5, GlobalVar.selection.lowScore, 0);

        // These settings change after launch; the idle lets the screen's listener rebuild the
        // text, which keeps the grade and the percent and ends in the separator spaces.
        put("settings/scoreTotal", false);
        put("settings/scoreAverage", false);
        AppStart.idle();
        assertEquals("B   83.3%   ", text(main.noStudentsText));
    }

    @Test
    public void pickClassNeedsSubscription() {
        seedTeacher();
        launch();
        // An unpaid account gets a message instead of the class popup, and the class stays the
        // same.
        main.classButton.performClick();
        AppStart.idle();
        assertEquals("Switching classes needs a subscription.", dialogMessage());
        assertEquals("Period 1", text(main.classButton));

        GlobalVar.getInstance().setSubscribed(true);
        main.classButton.performClick();
        choose("Period 2");
        assertEquals("Period 2", text(main.classButton));
        // Switching classes reloads the student list: Period 2 has one student, and its only
        // rubric, Poster, opens.
        assertEquals(1, GlobalVar.studentList.size());
        assertEquals("Dunn, Dee", text(main.studentButton));
        assertEquals("Poster", text(main.rubricButton));
        assertEquals("Design", text(main.rowTitles[0]));
    }
}
