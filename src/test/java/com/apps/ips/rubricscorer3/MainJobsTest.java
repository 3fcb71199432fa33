/*
 * Drives the main screen through Robolectric with the teacher's data written under users/<uid>/
 * before each launch, then checks what the screen shows, what it stores back in the database and
 * shared preferences, and which intents and dialogs it opens. Helpers seed the data, open popups
 * and dialogs and pick their items, and walk view trees. Every click that can start asynchronous
 * work is followed by AppStart.idle before asserting. A fresh harness before each test, plus the
 * teardown of the activity and the subscription flag after it, keeps one test's state from
 * reaching the next.
 */
package com.apps.ips.rubricscorer3;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's other jobs from the app's start: criterion and general comments, sorting,
 * text size, long-press notes, the rubric and student options, the export to the importer app,
 * the options menu, the first run and the subscription prompts of the licence gates. A teacher
 * has class "Period 1" (Adams, Brown, Clark) with the rubrics Essay and Lab, and "Period 2"
 * (Dunn) with Poster.
 */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    /**
     * Seconds in a day (86400): expireDate is stored in seconds, so trialDays * DAY moves it by
     * whole days, and the review test multiplies by 1000 for the millisecond preference.
     */
    private static final long DAY = 24 * 3600;
    /** The importer app that MainActivity sends class scores to. */
    private static final String IMPORTER = "com.apps.ips.teacheraidepro4";

    /**
     * Set by AppStart.signIn, so seedTeacher or signIn must run before put or stored, or paths
     * read users/null/.
     */
    private String uid;
    /**
     * Kept so stop() can tear the activity down, and replaced with a new controller on each
     * restart.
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
        // A restart has already destroyed the previous activity and launched a new one, so only a
        // live activity is paused, stopped and destroyed here, and tests that never launch leave
        // the controller null.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Subscription lives in a global singleton, so a test that sets it true would otherwise
        // leak it into later tests.
        GlobalVar.getInstance().setSubscribed(false);
    }

    // ---- the teacher's data ----

    private void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference("users/" + uid + "/" + path).setValue(value);
    }

    private Object stored(String path) {
        return AppStart.read(uid, path).getValue();
    }

    /**
     * trialDays may be negative: -1 puts expireDate one day in the past (an ended trial), while 20
     * leaves the trial running.
     */
    private void seedTeacher(long trialDays) {
        uid = AppStart.signIn("teacher");
        put("expireDate", System.currentTimeMillis() / 1000 + trialDays * DAY);
        put("settings/classes/c1/className", "Period 1");
        put("settings/classes/c1/creationTime", 100);
        put("settings/classes/c2/className", "Period 2");
        put("settings/classes/c2/creationTime", 200);
        student("c1", "s1", "Ann", "Adams", "1");
        student("c1", "s2", "Ben", "Brown", "2");
        student("c1", "s3", "Cal", "Clark", "3");
        student("c2", "s4", "Dee", "Dunn", "4");
        // Each list keeps a blank field at both ends (" ," and ", "), with "#!" for a line break
        // and "*!" for a comma inside a title. The six cells fill two rows of three levels, so
        // t1#!second is row 0, column 0.
        rubric("c1", "r1", "Essay", 300, " ,Thesis#!states a claim*! clearly,Evidence, ", " ,Low,Mid#!meets the goal,High, ",
                " ,t1#!second,t2,t3,e1,e2,e3, ");
        put("rubricDetails/r1/useComments", true);
        // Ten quick comments a row: row 0 holds Clear claim at 0 and Revise at 5, and row 1 holds
        // Uses sources at 0 with nine blanks, so row 1's second icon finds nothing.
        put("rubricDetails/r1/quickComments", " ,Clear claim,,,,,Revise,,,,,Uses sources,,,,,,,,,, ");
        rubric("c1", "r2", "Lab", 200, " ,Method,Data, ", " ,No,Yes, ", " ,m1,m2,d1,d2, ");
        rubric("c2", "r3", "Poster", 300, " ,Design, ", " ,Weak,Strong, ", " ,w,s, ");
    }

    /**
     * The student's name and id go in masterList, and the class's studentList holds only the key,
     * with the value "a".
     */
    private void student(String classKey, String key, String first, String last, String id) {
        put("masterList/" + key + "/fName", first);
        put("masterList/" + key + "/lName", last);
        put("masterList/" + key + "/id", id);
        put("classInfo/" + classKey + "/studentList/" + key, "a");
    }

    /**
     * Title and creation date sit in the class's rubricList, while the grid strings sit in
     * rubricDetails under the same key.
     */
    private void rubric(String classKey, String key, String title, long created, String rows, String columns, String cells) {
        put("classInfo/" + classKey + "/rubricList/" + key + "/title", title);
        put("classInfo/" + classKey + "/rubricList/" + key + "/creationDate", created);
        put("rubricDetails/" + key + "/rowTitles", rows);
        put("rubricDetails/" + key + "/columnTitles", columns);
        put("rubricDetails/" + key + "/cellTitles", cells);
    }

    /**
     * The same "UserDB" preferences where the screen keeps sortOptions, firstRunInt and
     * lastReviewPromptMS.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", Context.MODE_PRIVATE);
    }

    // ---- driving the screen ----

    private void launch() {
        controller = AppStart.launch();
        main = controller.get();
    }

    /**
     * A full teardown and a new activity, so the screen reloads everything from the database and
     * preferences.
     */
    private void restart() {
        controller.pause().stop().destroy();
        launch();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /**
     * Fails unless the latest dialog is still showing, and the cast throws if that dialog is a
     * bottom sheet rather than an AlertDialog.
     */
    private static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String dialogMessage() {
        return text(dialog().findViewById(android.R.id.message));
    }

    /**
     * Idles after the click so the button's listener and any database callbacks finish before the
     * caller asserts.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        AppStart.idle();
    }

    /**
     * Titles in menu order, including every item the popup was built with.
     */
    private static List<String> popupTitles() {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            titles.add(popup.getMenu().getItem(i).getTitle().toString());
        }
        return titles;
    }

    /**
     * Calls the popup's click listener directly, as a tap would. A missing title fails with the
     * titles that were offered.
     */
    private static void choose(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                AppStart.idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title + " in " + popupTitles());
    }

    /**
     * The rubric options popup opens from the view that holds the right arrow, and the item is
     * matched by its string resource.
     */
    private void rubricOption(int title) {
        ((View) main.arrowRight.getParent()).performClick();
        choose(main.getString(title));
    }

    /**
     * Student options are picked by position, so the indices depend on the order the popup adds
     * its items.
     */
    private void studentOption(int position) {
        main.arrowLeft.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(position));
        AppStart.idle();
    }

    /**
     * Goes straight to onOptionsItemSelected with the toolbar's own item, so the id must exist in
     * the inflated menu.
     */
    private void menu(int id) {
        main.onOptionsItemSelected(main.toolbar.getMenu().findItem(id));
        AppStart.idle();
    }

    /**
     * getNextStartedActivity consumes the intent, so each call sees the next one.
     * peekNextStartedActivity elsewhere leaves it for AppStart.follow.
     */
    private Intent started() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /**
     * Breadth-first walk that uses the list as its queue: i moves forward while children are
     * appended behind it, so every view under root, root included, is visited without recursion.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; i < all.size(); i++) {
            View v = all.get(i);
            if (type.isInstance(v)) {
                found.add(type.cast(v));
            }
            if (v instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) {
                    all.add(((ViewGroup) v).getChildAt(c));
                }
            }
        }
        return found;
    }

    private static List<String> texts(View root) {
        List<String> result = new ArrayList<>();
        for (TextView t : find(root, TextView.class)) {
            result.add(text(t));
        }
        return result;
    }

    // ---- 1. criterion comment, 2. general comment ----

    @Test
    public void criterionCommentWithQuickComments() {
        seedTeacher(20);
        launch();
        rubricOnScreen("Essay");
        // Tapping the first criterion's row opens the comment box titled with that criterion.
        main.rowLayouts[0].performClick();
        AppStart.idle();
        AlertDialog box = dialog();
        assertEquals("Thesis", dialogMessage());
        EditText field = find(box.getWindow().getDecorView(), EditText.class).get(0);
        List<ImageView> icons = icons(box);

        // the first icon lists the row's first five quick comments, the second the other five
        icons.get(0).performClick();
        // Blank entries are left out, so of row 0's first five only Clear claim is offered.
        assertEquals(List.of("Clear claim"), popupTitles());
        choose("Clear claim");
        icons.get(1).performClick();
        choose("Revise");
        // Each chosen comment goes on its own line after what the field already holds.
        assertEquals("Clear claim\nRevise", text(field));
        field.setText(text(field) + ", see me");
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();

        // commas and line breaks are encoded so the line keeps one field per row
        assertEquals(" ,Clear claim#!Revise*! see me,, ", stored("rubricDetails/r1/scores/s1/comments"));
        assertEquals("Clear claim\nRevise, see me", text(main.addSlotLabels[0]));

        // the second row has no comments in its other five
        main.rowLayouts[1].performClick();
        AppStart.idle();
        icons(dialog()).get(1).performClick();
        AppStart.idle();
        // An empty half of the quick comments brings up the phrasene notice instead of a popup.
        assertEquals(main.getString(R.string.phrasene), dialogMessage());
    }

    /** The comment box's two quick-comment icons. */
    private static List<ImageView> icons(AlertDialog box) {
        List<ImageView> icons = new ArrayList<>();
        for (ImageView icon : find(box.getWindow().getDecorView(), ImageView.class)) {
            // Only the clickable images count, which leaves out the box's decorative ones.
            if (icon.hasOnClickListeners()) {
                icons.add(icon);
            }
        }
        assertEquals(2, icons.size());
        return icons;
    }

    @Test
    public void generalCommentShowsBackOnTheMainScreen() {
        seedTeacher(20);
        // Written before launch, so the comment is already in the first load.
        put("rubricDetails/r1/scores/s1/generalComments", "See me, please");
        launch();
        rubricOnScreen("Essay");
        assertEquals("See me, please", text(main.commentsText));

        main.rowLayouts2Box.performClick();
        // Peeked, not taken, so AppStart.follow can still start the edit screen from it.
        Intent intent = shadowOf(main).peekNextStartedActivity();
        assertEquals("See me, please", intent.getStringExtra("comments"));
        EditGeneralComments edit = AppStart.follow(main, EditGeneralComments.class).get();
        assertEquals("See me, please", text(edit.commentField));
        edit.commentField.setText("Well done");
        // Home on the edit screen hands the new text back, and the main screen shows it without a
        // reload.
        edit.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AppStart.idle();
        assertEquals("Well done", text(main.commentsText));
    }

    /** Picks the rubric with this title unless it is already open. */
    private void rubricOnScreen(String title) {
        // The rubric button shows the open rubric's title, so no popup is needed when it already
        // matches.
        if (!title.equals(text(main.rubricButton))) {
            main.rubricButton.performClick();
            choose(title);
        }
        assertEquals(title, GlobalVar.rubricData.name);
    }

    // ---- 3. sorting, 4. text size, 5. long-press notes ----

    @Test
    public void sortOrderIsKeptForTheNextLoad() {
        uid = AppStart.signIn("teacher");
        put("expireDate", System.currentTimeMillis() / 1000 + 20 * DAY);
        put("settings/classes/c1/className", "Period 1");
        // The ids 2, 3, 1 give an order that differs from both the last-name and the first-name
        // order.
        student("c1", "s1", "Ann", "Young", "2");
        student("c1", "s2", "Ben", "Adams", "3");
        student("c1", "s3", "Cal", "Moss", "1");
        rubric("c1", "r1", "Essay", 100, " ,Thesis, ", " ,Low,High, ", " ,a,b, ");
        // Only Cal has a score, so it shows whether scores move with their student when the order
        // changes.
        put("rubricDetails/r1/scores/s3/scoreValues", " ,2, ");
        launch();
        // The default order is by last name.
        assertEquals(List.of("Adams, Ben", "Moss, Cal", "Young, Ann"), students());

        ((View) main.bottomBar.getParent()).performClick();
        choose(main.getString(R.string.enroll_id));
        assertEquals("id", prefs().getString("sortOptions", ""));
        // Ids 1, 2, 3 give Moss, Young, Adams.
        assertEquals(List.of("Moss, Cal", "Young, Ann", "Adams, Ben"), students());
        // the selection stays on Ben, and each score set moved with its student (by the id key)
        assertEquals("Adams, Ben", text(main.studentButton));
        assertScoresFollowTheStudents();

        restart();
        assertEquals(List.of("Moss, Cal", "Young, Ann", "Adams, Ben"), students());
        assertScoresFollowTheStudents();
        main.studentButton.performClick();
        choose("Moss, Cal");
        // Cal's first criterion shows his stored 2 after the reload, in the new position.
        assertEquals("2", text(main.rowButtons[0]));

        ((View) main.bottomBar.getParent()).performClick();
        // First-name order gives Ann, Ben, Cal.
        choose(main.getString(R.string.first_last));
        assertEquals(List.of("Young, Ann", "Adams, Ben", "Moss, Cal"), students());
        assertScoresFollowTheStudents();
    }

    private List<String> students() {
        main.studentButton.performClick();
        List<String> names = popupTitles();
        ShadowPopupMenu.getLatestPopupMenu().dismiss();
        return names;
    }

    private static void assertScoresFollowTheStudents() {
        for (int i = 0; i < GlobalVar.studentList.size(); i++) {
            // studentList and studentScores are parallel by index, so after any sort entry i of
            // both must name the same student.
            assertEquals(GlobalVar.studentList.get(i).id, MainActivity.studentScores.get(i).studentId);
        }
    }

    @Test
    public void textSizeButtonsResizeTheGrid() {
        seedTeacher(20);
        launch();
        // The footer's first child holds the size buttons: child 1 enlarges and child 0 shrinks.
        ViewGroup sizeButtons = (ViewGroup) ((ViewGroup) main.findViewById(R.id.footerLayout)).getChildAt(0);
        float density = main.getResources().getDisplayMetrics().density;
        float title = main.rowTitles[0].getTextSize();
        float cell = main.cellTexts[0][0].getTextSize();

        sizeButtons.getChildAt(1).performClick();
        sizeButtons.getChildAt(1).performClick();
        // Each step changes both the criterion titles and the cells by one density unit, so two
        // enlargements and one reduction leave them one unit larger.
        assertEquals(title + 2 * density, main.rowTitles[0].getTextSize(), 0.01);
        assertEquals(cell + 2 * density, main.cellTexts[0][0].getTextSize(), 0.01);
        sizeButtons.getChildAt(0).performClick();
        assertEquals(title + density, main.rowTitles[0].getTextSize(), 0.01);
        assertEquals(cell + density, main.cellTexts[0][0].getTextSize(), 0.01);
    }

    @Test
    public void longPressShowsTheFullTextOfALevelACriterionAndACell() {
        seedTeacher(20);
        launch();
        rubricOnScreen("Essay");
        // The second level header holds "Mid#!meets the goal", and the notice shows it with "#!"
        // as a line break.
        main.cellLayouts[1].performLongClick();
        AppStart.idle();
        assertEquals("Mid\nmeets the goal", dialogMessage());
        main.rowLayouts2[0].performLongClick();
        AppStart.idle();
        // "*!" comes back as a comma in the criterion's full text.
        assertEquals("Thesis\nstates a claim, clearly", dialogMessage());
        main.cellGrid[0][0].performLongClick();
        AppStart.idle();
        // A cell's text is split at "#!" into bulleted lines.
        assertEquals("\u2022 t1\n\u2022 second", dialogMessage());
    }

    // ---- 6. rubric options: copy and reset ----

    @Test
    public void copyRubricInTheFirstClass() {
        // The trial has ended, yet copying works in the first class. The gate test shows the copy
        // prompt in a second class instead.
        seedTeacher(-1);
        launch();
        rubricOnScreen("Essay");
        rubricOption(R.string.rubric_options2);
        assertEquals(main.getString(R.string.copyrubric2), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.copyrubric3), dialogMessage());

        String copy = "Essay (" + main.getString(R.string.copy5) + ")";
        assertEquals(copy, text(main.rubricButton));
        assertEquals(copy, GlobalVar.rubricData.name);
        assertEquals("Thesis", text(main.rowTitles[0]));
        assertEquals("High", text(main.cellTitles[2]));
        // The copy's database key is read from the selected rubric's entry.
        String key = GlobalVar.rubrics.get(GlobalVar.selection.rubricIndex).criterion;
        DataSnapshot details = AppStart.read(uid, "rubricDetails/" + key);
        assertEquals(stored("rubricDetails/r1/cellTitles"), details.child("cellTitles").getValue());
        assertEquals(copy, details.child("title").getValue());
        assertEquals(copy, stored("classInfo/c1/rubricList/" + key + "/title"));
        // Period 1's Essay and Lab plus the new copy.
        assertEquals(3, GlobalVar.rubrics.size());
    }

    @Test
    public void resetClearsEveryStudentsScoresOnThisRubric() {
        seedTeacher(20);
        // Scores for s1 and s2 on Essay and one Lab score for s1, so the reset can be seen to
        // reach only Essay's score and scoreValues.
        put("rubricDetails/r1/scores/s1/score", " ,0,2,1,1, ");
        put("rubricDetails/r1/scores/s1/scoreValues", " ,3,2, ");
        put("rubricDetails/r1/scores/s1/comments", " ,good,, ");
        put("rubricDetails/r1/scores/s2/scoreValues", " ,1,1, ");
        put("rubricDetails/r2/scores/s1/scoreValues", " ,2,2, ");
        launch();
        rubricOnScreen("Essay");
        assertEquals("3", text(main.rowButtons[0]));

        rubricOption(R.string.rubric_options5);
        assertEquals(main.getString(R.string.reset_item_info), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(AppStart.read(uid, "rubricDetails/r1/scores/s1/score").exists());
        assertFalse(AppStart.read(uid, "rubricDetails/r1/scores/s1/scoreValues").exists());
        assertFalse(AppStart.read(uid, "rubricDetails/r1/scores/s2/scoreValues").exists());
        // Comments survive the reset, and the other rubric is untouched.
        assertEquals(" ,good,, ", stored("rubricDetails/r1/scores/s1/comments"));
        assertEquals(" ,2,2, ", stored("rubricDetails/r2/scores/s1/scoreValues"));
        assertEquals("", text(main.rowButtons[0]));
        // With the scores gone, the criterion button is blank and noStudentsText shows the NA
        // string.
        assertEquals(main.getString(R.string.NA), text(main.noStudentsText));
    }

    // ---- 7. copy scores to other students ----

    @Test
    public void copyScoresToOtherStudents() {
        seedTeacher(20);
        put("rubricDetails/r1/scores/s1/score", " ,0,2,1,1, ");
        put("rubricDetails/r1/scores/s1/scoreValues", " ,3,2, ");
        put("rubricDetails/r1/scores/s1/comments", " ,good,, ");
        put("rubricDetails/r1/scores/s1/generalComments", "Well done");
        launch();
        rubricOnScreen("Essay");

        // Item 3 of the student options copies the open student's scores.
        studentOption(3);
        AlertDialog picker = dialog();
        ListView list = picker.getListView();
        // Only the other students are offered, so Adams, the source, is missing and Brown is
        // first.
        assertEquals("Brown, Ben", list.getAdapter().getItem(0).toString());
        assertEquals("Clark, Cal", list.getAdapter().getItem(1).toString());
        // Clicking position 1 checks Clark alone.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(" ,0,2,1,1, ", stored("rubricDetails/r1/scores/s3/score"));
        // The copied values are written as decimals (3 becomes 3.0), while score and comments are
        // copied as they were.
        assertEquals(" ,3.0,2.0, ", stored("rubricDetails/r1/scores/s3/scoreValues"));
        assertEquals(" ,good,, ", stored("rubricDetails/r1/scores/s3/comments"));
        assertEquals("Well done", stored("rubricDetails/r1/scores/s3/generalComments"));
        // Brown was not checked, so nothing is written for him.
        assertFalse(AppStart.read(uid, "rubricDetails/r1/scores/s2").exists());
        main.studentButton.performClick();
        choose("Clark, Cal");
        assertEquals("3", text(main.rowButtons[0]));
        assertEquals("good", text(main.addSlotLabels[0]));
        assertEquals("Well done", text(main.commentsText));
    }

    // ---- 8. export to the importer app ----

    private static void importer(boolean installed) {
        // Installs or removes a package with the importer's name in Robolectric's package manager,
        // so the app's lookup sees it.
        if (installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = IMPORTER;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = IMPORTER;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        } else {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(IMPORTER);
        }
    }

    private static void tapInSheet(int id) {
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(id).performClick();
        AppStart.idle();
    }

    @Test
    public void classScoresGoToTheImporterApp() {
        seedTeacher(20);
        put("rubricDetails/r1/scores/s1/scoreValues", " ,3,2, ");
        put("rubricDetails/r1/scores/s3/scoreValues", " ,1,1, ");
        launch();
        rubricOnScreen("Essay");
        ((View) main.arrowRight.getParent()).performClick();
        // The export item is left out of the popup while the importer is not installed.
        assertFalse(popupTitles().contains(main.getString(R.string.assignment_options4)));

        importer(true);
        rubricOption(R.string.assignment_options4);
        // The sheet's option 5 sends points, option 6 percentages.
        tapInSheet(R.id.smallFontOption5);
        Intent send = started();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(IMPORTER, send.getComponent().getPackageName());
        assertEquals(IMPORTER + ".ImportAssignmentsCSVAuto", send.getComponent().getClassName());
        // title, the most points, then one row a student: first, last, id, total points
        assertEquals("Essay\n6.0\n\n ,Ann,Adams,1,5, \n ,Ben,Brown,2,0, \n ,Cal,Clark,3,2, ",
                send.getStringExtra("rubricData"));

        rubricOption(R.string.assignment_options4);
        tapInSheet(R.id.smallFontOption6);
        String percent = started().getStringExtra("rubricData");
        // In percent the most is 100, and Ann's 5 of 6 becomes 83.3.
        assertTrue(percent, percent.startsWith("Essay\n100\n\n ,Ann,Adams,1,83.3, "));

        // the importer is gone by the time the entry is tapped: the rate sheet instead
        ((View) main.arrowRight.getParent()).performClick();
        // Removed after the popup was built but before the item is chosen, so the app checks again
        // on the tap.
        importer(false);
        choose(main.getString(R.string.assignment_options4));
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.rate), text(sheet.findViewById(R.id.titleText)));
        tapInSheet(R.id.determineText);
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details?id="));
    }

    // ---- 9. options menu and the rating ----

    @Test
    public void shareRateFeedbackAndHelp() throws Exception {
        // FileProvider keeps the folders it resolved in a static map; each test has new ones
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Written with the teacher's data; each test builds a new application, so cached provider
        // folders would point at an old one.
        seedTeacher(20);
        launch();
        menu(R.id.action_share);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.share_text_google), share.getStringExtra(Intent.EXTRA_TEXT));
        Uri graphic = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.apps.ips.rubricscorer3.provider", graphic.getAuthority());
        assertTrue(graphic.getPath().endsWith("sharegraphic.jpg"));
        // Without the read grant, the receiving app could not open the provider's file.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = main.getContentResolver().openInputStream(graphic)) {
            // a JPEG starts with FF D8
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }

        menu(R.id.action_rate);
        assertEquals("market://details?id=com.apps.ips.rubricscorer3", started().getDataString());
        menu(R.id.action_feedback);
        assertTrue(started().getDataString().startsWith("https://docs.google.com/forms/"));
        menu(R.id.toolbar_btn_new_feedback);
        assertTrue(started().getDataString().startsWith("http://eepurl.com/"));
        menu(R.id.action_help);
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The help mail is addressed to exactly one recipient.
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
    }

    @Test
    public void signInItemOpensSignIn() {
        seedTeacher(20);
        launch();
        MenuItem signIn = main.toolbar.getMenu().findItem(R.id.action_sign_in);
        // shown only while the database is not connected
        assertFalse(signIn.isVisible());
        // The connected flag drives the item's visibility, and invalidateOptionsMenu rebuilds the
        // menu so the change shows.
        GlobalVar.selection.connected = false;
        main.invalidateOptionsMenu();
        AppStart.idle();
        assertTrue(main.toolbar.getMenu().findItem(R.id.action_sign_in).isVisible());
        menu(R.id.action_sign_in);
        Intent intent = started();
        assertEquals(SignIn.class.getName(), intent.getComponent().getClassName());
        assertEquals("Google", intent.getStringExtra("market"));
    }

    /** Play's review service, as Play's own test double answers for it. */
    @Implements(ReviewManagerFactory.class)
    public static class PlayReviewHost {
        /**
         * Static, so each test that uses this shadow resets it to 0 first.
         */
        static int asked;

        @Implementation
        protected static ReviewManager create(Context context) {
            asked++;
            return new FakeReviewManager(context);
        }
    }

    @Test
    @Config(shadows = PlayReviewHost.class)
    public void aSubscriberIsAskedForARatingAfterSixtyDays() {
        PlayReviewHost.asked = 0;
        seedTeacher(20);
        long now = System.currentTimeMillis();
        // Fifty-nine days ago is under the sixty-day wait, so even a subscriber is not asked yet.
        prefs().edit().putLong("lastReviewPromptMS", now - 59 * DAY * 1000).commit();
        launch();
        // not subscribed: never asked
        assertEquals(0, PlayReviewHost.asked);

        // the teacher subscribes and comes back to the main screen
        GlobalVar.getInstance().setSubscribed(true);
        // Coming back from stop runs restart and resume, where the screen checks for a review
        // prompt again.
        controller.pause().stop().restart().resume();
        AppStart.idle();
        assertEquals(0, PlayReviewHost.asked);
        // The prompt time is left unchanged when no review is asked for.
        assertEquals(now - 59 * DAY * 1000, prefs().getLong("lastReviewPromptMS", 0));

        prefs().edit().putLong("lastReviewPromptMS", now - 61 * DAY * 1000).commit();
        controller.pause().stop().restart().resume();
        AppStart.idle();
        // Sixty-one days ago passes the wait, so the review manager is created once.
        assertEquals(1, PlayReviewHost.asked);
        // The prompt time is reset to now, within a minute.
        assertEquals(System.currentTimeMillis(), prefs().getLong("lastReviewPromptMS", 0), 60000);
    }

    // ---- 10. first run ----

    @Test
    public void firstRunNoticeOpensTheHelpOverlayAndTheMenuTogglesIt() {
        seedTeacher(20);
        launch();
        // A fresh harness makes this launch a first run, so the intro notice shows.
        assertEquals(main.getString(R.string.alert_intro), dialogMessage());
        assertNull(main.helpOverlay);
        // closed with Back, the notice leaves the overlay to the menu item
        dialog().cancel();
        menu(R.id.action_screenshot);
        assertTrue(main.helpOverlay.isShown());
        menu(R.id.action_screenshot);
        assertFalse(main.helpOverlay.isShown());

        // on the next first run, the notice's OK opens the overlay
        prefs().edit().putInt("firstRunInt", 0).commit();
        restart();
        // The notice's negative button is its OK, and it opens the overlay.
        press(DialogInterface.BUTTON_NEGATIVE);
        LinearLayout overlay = main.helpOverlay;
        assertTrue(overlay.isShown());
        List<String> shown = texts(overlay);
        for (int tip : new int[]{R.string.tap_here_add, R.string.tap_here_score, R.string.tap_here_switch,
                R.string.tap_here_del, R.string.tap_here_hint, R.string.text_intro_long}) {
            assertTrue(main.getString(tip), shown.contains(main.getString(tip)));
        }
        assertTrue(shown.contains(main.getString(R.string.text_pics_1) + "\n" + main.getString(R.string.text_pics_2)));
        // Tapping anywhere on the overlay hides it.
        overlay.performClick();
        assertFalse(overlay.isShown());
    }

    @Test
    public void oldScoresAreMigratedOnUpgrade() {
        // firstRunInt 2 with an old score under the student's key makes this launch migrate it.
        // Afterwards the same key holds the new form and firstRunInt is 3.
        prefs().edit().putInt("firstRunInt", 2)
                .putString("classStudentNames0", " ,Ann,Adams,1, ")
                .putString("rubricNames0", " ,Rubric 1, ")
                .putString("columnHeaders0", " ,Low,Mid,High, ")
                .putString("rowHeaders0", " ,Ideas,Style, ")
                // the old flag grid: ten flags a row, row 0 column 2 and row 1 column 0 set
                .putString("score0AnnAdams1", " ,f,f,t,f,f,f,f,f,f,f,t,f, ").commit();
        seedTeacher(20);
        launch();
        assertEquals(" ,0,2,1,0, ", prefs().getString("score0AnnAdams1", ""));
        assertEquals(3, prefs().getInt("firstRunInt", 0));
    }

    // ---- 11. the subscription prompts of the licence gates ----

    /** Play services reporting SUCCESS, as on a device that has them. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            // With Play services present, the gates take the Google path, as the "Google" market
            // extra shows.
            return ConnectionResult.SUCCESS;
        }
    }

    /** The gate's alert shows the message; Subscribe opens SettingsSubscription with its extras. */
    private void subscribeFrom(String message) {
        // Each gate's alert must carry this message before Subscribe is pressed.
        assertEquals(message, dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(main).peekNextStartedActivity();
        assertEquals(SettingsSubscription.class.getName(), intent.getComponent().getClassName());
        // The scale extra is the display density, and deviceType is copied from the main screen.
        assertEquals(main.getResources().getDisplayMetrics().density, intent.getFloatExtra("scale", 0), 0);
        assertEquals(main.deviceType, intent.getStringExtra("deviceType"));
        assertEquals("Google", intent.getStringExtra("market"));
        SettingsSubscription subscription = AppStart.follow(main, SettingsSubscription.class).get();
        assertTrue(subscription.monthlyCard.isShown());
        // Finished so the next gate's alert is the latest dialog again.
        subscription.finish();
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void everyLicenceGatePromptOpensTheSubscription() {
        seedTeacher(-1);
        launch();
        // trial ended: the trial item, e-mail to every student, view all students, switch class
        menu(R.id.action_send_feedback);
        // The trial item's message is two strings joined by a line break.
        subscribeFrom(main.getString(R.string.server_lock) + "\n" + main.getString(R.string.options_next2));
        ((View) main.classOptionsIcon.getParent()).performClick();
        choose(main.getString(R.string.share_rubric));
        subscribeFrom(main.getString(R.string.share_upgrade));
        ((View) main.classOptionsIcon.getParent()).performClick();
        choose(main.getString(R.string.preview_rubric));
        subscribeFrom(main.getString(R.string.preview_upgrade));
        main.classButton.performClick();
        AppStart.idle();
        subscribeFrom(main.getString(R.string.string_7f120066));

        // in a second class (reached while subscribed): new rubric, copy rubric, one student's report
        GlobalVar.getInstance().setSubscribed(true);
        main.classButton.performClick();
        choose("Period 2");
        GlobalVar.getInstance().setSubscribed(false);
        main.actionFab.performClick();
        main.actionFab.performClick();
        // The floating button is clicked twice before idling, and the new-rubric gate's alert then
        // shows.
        AppStart.idle();
        subscribeFrom(main.getString(R.string.string_7f1201ec));
        rubricOption(R.string.rubric_options2);
        subscribeFrom(main.getString(R.string.free_copying));
        // Student options 0 and 1 both end at the same report gate.
        studentOption(0);
        subscribeFrom(main.getString(R.string.prompt_registration_unavailable2));
        studentOption(1);
        subscribeFrom(main.getString(R.string.prompt_registration_unavailable2));
    }
}
