/*
 * Seeds one teacher's database through AppStart, opens the main screen, picks a rubric and a
 * student from its popups and follows the activity each menu starts, then reads every TextView
 * under a layout in tree order and compares the non-blank texts with the numbers the seed implies.
 * The histogram is read from the minimum heights of its blank bars, scaled back to counts with the
 * activity's density and maxBucketCount. Subscription lives in the GlobalVar singleton and the
 * selection in GlobalVar.selection, so both carry across screens; subscription is reset before and
 * after every test because it outlives the activities.
 */
package com.apps.ips.rubricscorer3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Statistics, StudentSummary and EditGeneralComments on one class of three students and three
 * rubrics. Cy has only a general comment on the Essay (a scores node without a rating), Ben has
 * nothing on the Lab: both must read as not attempted.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    /**
     * Returned by AppStart.signIn; every seeded path is under it.
     */
    private String uid;
    /**
     * Kept so the teardown can take the main screen through to destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        AppStart.reset();
        // Each test starts unsubscribed; only the picker test turns subscription on.
        GlobalVar.getInstance().setSubscribed(false);
        uid = AppStart.signIn("teacher");
        seed();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        GlobalVar.getInstance().setSubscribed(false);
    }

    // ---- the teacher's data as the app stores it ----

    /** A teacher on a trial with one class. */
    private void seed() {
        // Seconds since the epoch plus 20 days (20 × 24 × 3600 = 1,728,000 s), so the trial is
        // still running.
        AppStart.write(uid, "expireDate", System.currentTimeMillis() / 1000 + 20 * 24 * 3600);
        // With upper 80 and mid 60 the colours follow in the statistics test: 100% is green, 62.5%
        // yellow and 50% red.
        AppStart.write(uid, "settings", AppStart.node("scoreLetterGrade", true, "scoreAverage", true, "scorePercent", true, "scoreTotal", true,
                "scoreUpperRange", 80, "scoreMidRange", 60,
                "classes", AppStart.node("c1", AppStart.node("className", "Period 1", "creationTime", 1))));
        AppStart.write(uid, "masterList", AppStart.node(
                "s1", AppStart.node("fName", "Ann", "lName", "Lee", "id", "101"),
                "s2", AppStart.node("fName", "Ben", "lName", "Moss", "id", "102"),
                "s3", AppStart.node("fName", "Cy", "lName", "Nash", "id", "103")));
        // creationDate orders the rubrics: Essay 1, Lab 2, Quiz 3, and a Draft added at 0 comes
        // first in the summary.
        AppStart.write(uid, "classInfo/c1", AppStart.node("title", "Period 1",
                "studentList", AppStart.node("s1", "a", "s2", "a", "s3", "a"),
                "rubricList", AppStart.node("r1", AppStart.node("title", "Essay", "creationDate", 1),
                        "r2", AppStart.node("title", "Lab", "creationDate", 2),
                        "r3", AppStart.node("title", "Quiz", "creationDate", 3))));
        // Lists are stored as comma-joined strings padded with a blank item at each end; columns
        // take their points by position from this longer list, so Essay and Lab rows are out of 4.
        String points = " ,1,2,3,4,5,6,7,8,9,10, ";
        // Essay: s1 rates 4 and 4 (8/8, mean 4), s2 rates 3 and 2 (5/8, mean 2.5), so Ideas
        // averages (4+3)/2 = 3.50 and Style (4+2)/2 = 3.00; s3's node holds a comment only.
        AppStart.write(uid, "rubricDetails/r1", AppStart.node("forClass", "c1", "rowTitles", " ,Ideas,Style, ", "columnTitles", " ,Low,Mid,High,Top, ", "cellTitles", " ,i1,i2,i3,i4,s1,s2,s3,s4, ",
                "columnPoints", points, "scores", AppStart.node(
                        "s1", AppStart.node("score", " ,0,3,1,3, ", "scoreValues", " ,4,4, "),
                        "s2", AppStart.node("score", " ,0,2,1,1, ", "scoreValues", " ,3,2, "),
                        "s3", AppStart.node("generalComments", "See me*! please#!soon"))));
        // Lab: s1 rates 3, 3, 3, 4 (13/16, mean 3.25, 81.25% shown as 81.2%); s3 rates row A with
        // 2 and the rows marked -100 are left out, as the expected 2/4 shows; s2 has no node.
        AppStart.write(uid, "rubricDetails/r2", AppStart.node("forClass", "c1", "rowTitles", " ,A,B,C,D, ", "columnTitles", " ,1,2,3,4, ", "cellTitles", " ,a,a,a,a,b,b,b,b,c,c,c,c,d,d,d,d, ",
                "columnPoints", points, "scores", AppStart.node(
                        "s1", AppStart.node("scoreValues", " ,3,3,3,4, "),
                        "s3", AppStart.node("scoreValues", " ,2,-100,-100,-100, "))));
        // Quiz: three columns take 0, 1 and 2 from this list, so a row is out of 2; s1 rates 2 and
        // 1 (3/4, mean 1.5, 75%), s2 rates 0 and 0, and no one rates Q3, whose average shows as
        // 0.00.
        AppStart.write(uid, "rubricDetails/r3", AppStart.node("forClass", "c1", "rowTitles", " ,Q1,Q2,Q3, ", "columnTitles", " ,No,Some,All, ", "cellTitles", " ,a,b,c,a,b,c,a,b,c, ",
                "columnPoints", " ,0,1,2,3,4,5,6,7,8,9, ", "scores", AppStart.node(
                        "s1", AppStart.node("scoreValues", " ,2,1,-100, "),
                        "s2", AppStart.node("scoreValues", " ,0,0,-100, "))));
        // Idle lets the writes reach the database before any screen reads them.
        AppStart.idle();
    }

    /** Opens the main screen as the teacher and picks a rubric and a student there. */
    private void startMain(String rubric, String student) {
        controller = AppStart.launch();
        main = controller.get();
        // Each button opens a popup that choose then answers.
        main.rubricButton.performClick();
        choose(rubric, -1);
        main.studentButton.performClick();
        choose(student, -1);
    }

    /** Picks a popup item by its title, or by its id when the id is not -1. */
    private static void choose(String title, int id) {
        // Only the popup shown last is searched.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // With an id given the title is never read, so openSummary can pass null.
            if (id == -1 ? item.getTitle().toString().equals(title) : item.getItemId() == id) {
                // The listener is called directly, as a tap on the item would.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                AppStart.idle();
                return;
            }
        }
        // Title and id are joined in the message, so a failed id search reads "no popup item
        // null2".
        throw new AssertionError("no popup item " + title + id);
    }

    /** Rubric options, then statistics. */
    private Statistics openStatistics() {
        ((View) main.arrowRight.getParent()).performClick();
        // The arrow's parent, tapped first, holds the rubric options click; this picks statistics
        // from that popup.
        choose(main.getString(R.string.rubric_options3), -1);
        return AppStart.follow(main, Statistics.class).get();
    }

    /** Student options, then the class table. */
    private StudentSummary openSummary() {
        // Item id 2 of the student options popup is the class table.
        main.arrowLeft.performClick();
        choose(null, 2);
        return AppStart.follow(main, StudentSummary.class).get();
    }

    // ---- reading the screen ----

    private static List<TextView> texts(View root) {
        List<TextView> result = new ArrayList<>();
        // Pre-order over the whole tree; Buttons, EditTexts and CheckBoxes count too, as TextView
        // subclasses.
        if (root instanceof TextView) {
            result.add((TextView) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return result;
    }

    private static List<String> lines(View root) {
        List<String> result = new ArrayList<>();
        for (TextView view : texts(root)) {
            // Blank texts are dropped, which leaves out the histogram bars, whose text is a single
            // space.
            if (!view.getText().toString().trim().isEmpty()) {
                result.add(view.getText().toString());
            }
        }
        return result;
    }

    /** Bar heights of the histogram as counts of the fullest bar (no attempt first). */
    private static List<Integer> bars(Statistics statistics) {
        List<Integer> heights = new ArrayList<>();
        for (TextView view : texts(statistics.summaryLayout)) {
            // Bars are the TextViews whose text is exactly one space, and their tree order is the
            // bin order.
            if (view.getText().toString().equals(" ")) {
                heights.add(view.getMinHeight());
            }
        }
        // The fullest bin's bar is 150 dp high; with density 1 and a top count of 1, a 150 px bar
        // reads 150 × 1 / 150 = 1 and an empty bar 0.
        int full = (int) (150 * statistics.density);
        List<Integer> counts = new ArrayList<>();
        for (int height : heights) {
            // Multiplying before the integer division keeps small counts from rounding to 0.
            counts.add(height * statistics.maxBucketCount / full);
        }
        return counts;
    }

    private static TextView line(View root, String text) {
        for (TextView view : texts(root)) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        // The failure lists every non-blank line, so a changed format shows at once.
        throw new AssertionError("no \"" + text + "\" in " + lines(root));
    }

    private static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // android.R.id.message is the AlertDialog's message view.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Closed after reading so it does not stay open over the screen.
        dialog.dismiss();
        return message;
    }

    private static void tap(View view, int id) {
        view.findViewById(id).performClick();
        // Idle lets the screen finish the redraw the click starts.
        AppStart.idle();
    }

    // ---- Statistics ----

    @Test
    public void statisticsShowsTheClassOnTheRubricAndItsNeighbours() {
        startMain("Essay", "Lee, Ann");
        Statistics statistics = openStatistics();

        assertEquals("Essay", statistics.rubricSelector.getText().toString());
        // The counts axis reads 1 down to 0; the four bins split 1 to 4 in steps of 0.75 (1, 1.75,
        // 2.5, 3.25, 4), shown to one decimal.
        assertEquals(Arrays.asList("Counts", "1", "0", "No attempt", "1 - 1.8", "1.8 - 2.5", "2.5 - 3.3", "3.3 - 4"),
                lines(statistics.summaryLayout));
        // no attempt, then the four level bins: Ann 4 on top, Ben 2.5 in the third, Cy none
        assertEquals(Arrays.asList(1, 0, 0, 1, 1), bars(statistics));
        assertEquals(Arrays.asList(statistics.getString(R.string.criteria_averages), "Ideas", "3.50", "Style", "3.00"),
                lines(statistics.criteriaLayout));
        // Each line is grade, mean of the top row points, percent and total; for s2, (3+2)/2 = 2.5
        // of 4 and 5/8 = 62.5%.
        assertEquals(Arrays.asList(statistics.getString(R.string.student_scores),
                "Ann Lee", "A+   4/4   100%   8/8",
                "Ben Moss", "D-   2.5/4   62.5%   5/8",
                "Cy Nash", "Not attempted"), lines(statistics.studentsLayout));
        // 100% is at or above the upper range 80, so green; 62.5% lies between 60 and 80, so
        // yellow.
        assertEquals(statistics.greenColor, line(statistics.studentsLayout, "A+   4/4   100%   8/8").getCurrentTextColor());
        assertEquals(statistics.yellowColor, line(statistics.studentsLayout, "D-   2.5/4   62.5%   5/8").getCurrentTextColor());

        tap(statistics.bottomNav, R.id.nextIcon);
        assertEquals("Lab", statistics.rubricSelector.getText().toString());
        // The arrow also moves the shared selection, which the main screen reads.
        assertEquals(1, GlobalVar.selection.rubricIndex);
        // Ann's mean 3.25 sits on the lower edge of the top bin
        assertEquals(Arrays.asList(1, 0, 1, 0, 1), bars(statistics));
        assertEquals(Arrays.asList(statistics.getString(R.string.student_scores),
                "Ann Lee", "B-   3.25/4   81.2%   13/16",
                "Ben Moss", "Not attempted",
                "Cy Nash", "F   2/4   50%   2/4"), lines(statistics.studentsLayout));
        // 50% is under the mid range 60, so red.
        assertEquals(statistics.redColor, line(statistics.studentsLayout, "F   2/4   50%   2/4").getCurrentTextColor());

        tap(statistics.bottomNav, R.id.nextIcon);
        tap(statistics.bottomNav, R.id.nextIcon);
        // Quiz is the last rubric, so the third next shows rubric_limit and keeps Quiz.
        assertEquals(statistics.getString(R.string.rubric_limit), alertMessage());
        assertEquals("Quiz", statistics.rubricSelector.getText().toString());
        tap(statistics.bottomNav, R.id.previousIcon);
        tap(statistics.bottomNav, R.id.previousIcon);
        tap(statistics.bottomNav, R.id.previousIcon);
        // From Quiz two backs reach Essay; the third shows rubric_start.
        assertEquals(statistics.getString(R.string.rubric_start), alertMessage());
        assertEquals("Essay", statistics.rubricSelector.getText().toString());
    }

    @Test
    public void rubricPickerIsForSubscribers() {
        startMain("Essay", "Lee, Ann");
        Statistics statistics = openStatistics();

        statistics.rubricSelector.performClick();
        // Unsubscribed, the picker shows a message and leaves the rubric as it was.
        assertEquals(statistics.getString(R.string.no_dlog), alertMessage());
        assertEquals("Essay", statistics.rubricSelector.getText().toString());

        GlobalVar.getInstance().setSubscribed(true);
        statistics.rubricSelector.performClick();
        // newest first
        assertEquals("Quiz", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle().toString());
        // The picker lists the newest rubric first.
        choose("Quiz", -1);
        assertEquals("Quiz", statistics.rubricSelector.getText().toString());
        // nobody rated Q3
        assertEquals(Arrays.asList(statistics.getString(R.string.criteria_averages), "Q1", "1.00", "Q2", "0.50", "Q3", "0.00"),
                lines(statistics.criteriaLayout));
        // Quiz has three columns and three bins after no attempt: s3 has none, s2 at 0 falls in
        // the first bin, s1 at 1.5 in the last.
        assertEquals(Arrays.asList(1, 1, 0, 1), bars(statistics));
    }

    @Test
    public void statisticsOfARubricWhoseDetailsWereNeverSaved() {
        // r0 is listed for the class but has no rubricDetails node.
        AppStart.write(uid, "classInfo/c1/rubricList/r0", AppStart.node("title", "Draft", "creationDate", 0));
        AppStart.idle();
        controller = AppStart.launch();
        main = controller.get();
        main.rubricButton.performClick();
        choose("Draft", -1);
        Statistics statistics = openStatistics();
        // With no details every student reads as not attempted, and the screen still opens.
        assertEquals(Arrays.asList(statistics.getString(R.string.student_scores), "Ann Lee", "Not attempted",
                "Ben Moss", "Not attempted", "Cy Nash", "Not attempted"), lines(statistics.studentsLayout));
    }

    @Test
    public void statisticsExportsTheTableAsCsvAndSharesIt() throws Exception {
        startMain("Essay", "Lee, Ann");
        Statistics statistics = openStatistics();

        shadowOf(statistics).clickMenuItem(R.id.action_export_csv);
        // The file name joins class and rubric; the space before CSVExport is part of the name
        // written.
        File file = new File(statistics.getExternalFilesDir(null), "CSVExport/Period 1_Essay_ CSVExport.csv");
        List<String> csv = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // Scores are quoted and fixed to two places, the percentage left as computed; each row
        // ends with a comma, and s3, not attempted, has only name and id.
        assertEquals(Arrays.asList("Rubric Data", "\"Period 1\",\"Essay\"", "",
                "First Name,Last Name,Student ID,Grade,Average Score,Percentage,Total Score,\"Ideas\",\"Style\",",
                "Ann,Lee,101,\"A+\",\"4.00\",\"100\",\"8.00\",\"4.00\",\"4.00\",",
                "Ben,Moss,102,\"D-\",\"2.50\",\"62.5\",\"5.00\",\"3.00\",\"2.00\",",
                "Cy,Nash,103,,,,,,,"), csv);

        Intent chooser = shadowOf(statistics).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent rides inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        assertEquals("Period 1 - Essay CSV file", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under the app's provider authority, not a file path.
        assertEquals("com.apps.ips.rubricscorer3.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("CSVExport/Period 1_Essay_ CSVExport.csv"));

        // Ben has no Lab scores: his criterion cells stay blank, not the Essay's
        tap(statistics.bottomNav, R.id.nextIcon);
        shadowOf(statistics).clickMenuItem(R.id.action_export_csv);
        // Lab has four criteria, so its rows are longer; index 5 is s2's row, after the title, the
        // class line, the blank line, the column names and s1.
        csv = Files.readAllLines(new File(statistics.getExternalFilesDir(null), "CSVExport/Period 1_Lab_ CSVExport.csv").toPath(), StandardCharsets.UTF_8);
        assertEquals("Ben,Moss,102,,,,,,,,,", csv.get(5));
    }

    // ---- StudentSummary ----

    @Test
    public void summaryShowsOneStudentOnEveryRubricAndTheTotal() {
        // a rubric listed for the class whose details were never saved
        AppStart.write(uid, "classInfo/c1/rubricList/r0", AppStart.node("title", "Draft", "creationDate", 0));
        // Idle lets the Draft entry land before the main screen reads the rubric list.
        AppStart.idle();
        startMain("Essay", "Lee, Ann");
        StudentSummary summary = openSummary();

        assertEquals("Lee, Ann", summary.studentView.getText().toString());
        assertEquals("Period 1", summary.classNameView.getText().toString());
        // Rows follow creationDate with Draft at 0 first; a rubric without a rating shows N/A
        // alone. Total counts rated rubrics only: 8+13+3 = 24 of 8+16+4 = 28, 85.7%.
        assertEquals(Arrays.asList("PDF", "Draft", "N/A",
                "PDF", "Essay", "A+", "4/4", "100%", "8/8",
                "PDF", "Lab", "B-", "3.25/4", "81.2%", "13/16",
                "PDF", "Quiz", "C", "1.5/2", "75%", "3/4",
                "Total:", "B   85.7%   24/28   "), lines(summary.rowsLayout));

        tap(summary.bottomNav, R.id.moveForward);
        // Moving forward changes the shared selected index from 0 to 1.
        assertEquals(1, GlobalVar.selection.selectedIndex);
        assertEquals("Moss, Ben", summary.studentView.getText().toString());
        // s2: Essay 5 plus Quiz 0 gives 5 of 8+4 = 12, 41.7%; the Lab, with no node, adds nothing.
        assertEquals(Arrays.asList("PDF", "Draft", "N/A",
                "PDF", "Essay", "D-", "2.5/4", "62.5%", "5/8",
                "PDF", "Lab", "N/A",
                "PDF", "Quiz", "F", "0/2", "0%", "0/4",
                "Total:", "F   41.7%   5/12   "), lines(summary.rowsLayout));

        tap(summary.bottomNav, R.id.moveForward);
        // Cy's Essay node holds only a general comment
        assertEquals(Arrays.asList("PDF", "Draft", "N/A",
                "PDF", "Essay", "N/A",
                "PDF", "Lab", "F", "2/4", "50%", "2/4",
                "PDF", "Quiz", "N/A",
                "Total:", "F   50%   2/4   "), lines(summary.rowsLayout));
        // s3's total is the Lab alone, 2 of 4; a further forward past the last student shows
        // endOfList.
        tap(summary.bottomNav, R.id.moveForward);
        assertEquals(summary.getString(R.string.endOfList), alertMessage());

        summary.studentView.performClick();
        // The student picker lists last and first name without a comma.
        choose("Lee Ann", -1);
        assertEquals("Lee, Ann", summary.studentView.getText().toString());
        // Back from the first student shows top_of_list.
        tap(summary.bottomNav, R.id.moveBack);
        assertEquals(summary.getString(R.string.top_of_list), alertMessage());
        // the Lab's PDF button builds Ann's Lab report (the PDF itself is the printer's job)
        summary.rowsLayout.findViewWithTag(2).performClick();
        // The PDF buttons are tagged by row position, Draft 0 to Quiz 3, so tag 2 was the Lab's;
        // this idle only has to run its work without error.
        AppStart.idle();
    }

    @Test
    public void summaryMenuHidesAndShowsTheCumulativeTotal() {
        startMain("Essay", "Lee, Ann");
        StudentSummary summary = openSummary();
        assertTrue(lines(summary.rowsLayout).contains("Total:"));

        // resultsSettings opens a dialog with one CheckBox for the cumulative total.
        summary.onOptionsItemSelected(new RoboMenuItem(R.id.resultsSettings));
        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox show = findCheckBox(dialog.getWindow().getDecorView());
        assertTrue(show.isChecked());
        show.setChecked(false);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle lets the table redraw after the positive button stores the choice.
        AppStart.idle();

        assertFalse(lines(summary.rowsLayout).contains("Total:"));
        // The choice is stored in the UserDB preferences under showCumulativeTotal.
        assertFalse(summary.getSharedPreferences("UserDB", 0).getBoolean("showCumulativeTotal", true));
        // the choice holds the next time the table opens
        StudentSummary again = openSummary();
        // The table opened again from the main screen reads the stored choice.
        assertFalse(lines(again.rowsLayout).contains("Total:"));
    }

    private static CheckBox findCheckBox(View root) {
        // Depth-first like texts; gives the first CheckBox, or null when the tree has none.
        if (root instanceof CheckBox) {
            return (CheckBox) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                CheckBox found = findCheckBox(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- EditGeneralComments ----

    @Test
    public void generalCommentIsSavedOnUpAndOnBack() {
        startMain("Essay", "Nash, Cy");
        // rowLayouts2Box opens the comment editor for the selected rubric and student.
        main.rowLayouts2Box.performClick();
        EditGeneralComments edit = AppStart.follow(main, EditGeneralComments.class).get();
        List<String> shown = lines(edit.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Nash, Cy", "Essay")));
        EditText field = edit.commentField;
        // The stored *! comes back as a comma and #! as a line break.
        assertEquals("See me, please\nsoon", field.getText().toString());

        field.setText("Good work, Cy");
        // Up saves before the editor closes.
        edit.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(edit.isFinishing());
        // The saved value is read back from the database exactly as typed.
        assertEquals("Good work, Cy", AppStart.read(uid, "rubricDetails/r1/scores/s3/generalComments").getValue());

        // Ben has nothing on the Lab yet; Back (the API 33+ callback) saves his first comment
        ApplicationProvider.getApplicationContext().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        // The back flag was set on the application above, before this editor opens, so its back
        // callback is registered.
        main.rubricButton.performClick();
        choose("Lab", -1);
        main.studentButton.performClick();
        choose("Moss, Ben", -1);
        main.rowLayouts2Box.performClick();
        edit = AppStart.follow(main, EditGeneralComments.class).get();
        // s2 has no node on the Lab yet, so the field starts empty.
        assertEquals("", edit.commentField.getText().toString());
        edit.commentField.setText("Lab report missing");
        // The top registered back callback is invoked directly, as a system back gesture would.
        edit.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
        assertTrue(edit.isFinishing());
        // The save creates s2's node under r2 holding only generalComments.
        assertEquals("Lab report missing", AppStart.read(uid, "rubricDetails/r2/scores/s2/generalComments").getValue());
        // still not attempted: a comment is no rating
        Statistics statistics = openStatistics();
        // Index 4 is s2's score line, after the header, s1's name and line, and s2's name.
        assertEquals("Not attempted", lines(statistics.studentsLayout).get(4));
    }
}
