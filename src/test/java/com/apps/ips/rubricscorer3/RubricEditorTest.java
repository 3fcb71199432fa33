/*
 * Exercises the rubric editor end to end under Robolectric. Each test opens EditRubric either from
 * the add button or from the current rubric's options menu, then opens EditCells on one grid cell
 * and leaves it by Back or by the toolbar's home item. Results are checked in three places: on the
 * editor's grid, in the text on the main screen, and in the comma-joined lists stored under
 * rubricDetails/<criterion key> for the signed-in uid. The helpers read the grid line by line,
 * gather every text on a window and split stored lists into items. Every test relies on setUp
 * running reset, sign-in and launch in that order.
 */
package com.apps.ips.rubricscorer3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rubric editor: EditRubric, started from the main screen, with EditCells for each
 * header and cell; what it saves is read back by the main screen and from the database.
 */
@RunWith(RobolectricTestRunner.class)
public class RubricEditorTest {
    /**
     * Id of the signed-in account; AppStart.read looks up rubricDetails under it.
     */
    private String uid;
    /**
     * Kept as a controller so tests can pass it to AppStart.open and AppStart.backTo.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // The manifest turns on the platform's Back callbacks; Robolectric does not read that flag.
        ApplicationProvider.getApplicationContext().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        // Reset runs before sign-in so no database or global state from an earlier test remains,
        // and launch comes last so the main screen loads the signed-in account.
        AppStart.reset();
        uid = AppStart.signIn("teacher-token");
        main = AppStart.launch();
    }

    @Test
    public void createdRubricShowsOnTheMainScreen() {
        MainActivity home = main.get();
        // The first tap on the add-rubric button opens the overlay, the second the editor.
        home.actionFab.performClick();
        home.actionFab.performClick();
        // Builds the EditRubric that the second tap started from the main screen; EditCells is
        // reached from the editor the same way below.
        ActivityController<EditRubric> editor = AppStart.open(main, EditRubric.class);
        EditRubric rubricEditor = editor.get();
        rubricEditor.titleField.setText("Lab report, week 3");
        // After one added level, the header line holds a corner cell plus three level headers (4
        // children), and the grid holds the header line plus two criterion lines (3 children).
        rubricEditor.addLevel.performClick();
        assertEquals(4, row(rubricEditor, 0).getChildCount());
        assertEquals(3, rubricEditor.gridLayout.getChildCount());

        row(rubricEditor, 1).getChildAt(1).performClick();
        ActivityController<EditCells> cells = AppStart.open(editor, EditCells.class);
        cells.get().textField.setText("States a hypothesis,\nnames the variables");
        // Back closes EditCells, and backTo resumes the editor so its grid can be read again.
        AppStart.pressBack(cells.get());
        AppStart.backTo(editor);
        assertEquals("States a hypothesis,\nnames the variables", text(row(rubricEditor, 1).getChildAt(1)));

        // The toolbar's home item is the second way out; it also finishes the editor and saves.
        rubricEditor.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(rubricEditor.isFinishing());
        AppStart.backTo(main);

        // Listed in the class's rubric list and shown as the selected rubric with its content.
        home.rubricButton.performClick();
        assertTrue(titles(ShadowPopupMenu.getLatestPopupMenu()).contains("Lab report, week 3"));
        assertEquals("Lab report, week 3", text(home.rubricButton));
        // Three comments match the three levels, and two criteria match the two criterion lines.
        assertEquals(3, GlobalVar.rubricData.comments.size());
        assertEquals(2, GlobalVar.rubricData.criteria.size());
        // The main screen shows each line after a break with a bullet prefix, so the second line
        // appears as "• names the variables".
        assertTrue(shows(home, "States a hypothesis,\n\u2022 names the variables"));
        String key = GlobalVar.rubrics.get(GlobalVar.selection.rubricIndex).criterion;
        DataSnapshot stored = AppStart.read(uid, "rubricDetails/" + key);
        // Cells are stored row by row, one per criterion and level: 2 criteria × 3 levels give 6
        // items between the padding. This edit was criterion 1, level 1, so it is item 0, with its
        // line break stored as the marker between the two phrases.
        assertEquals(" ,States a hypothesis*!#!names the variables,,,,,, ", stored.child("cellTitles").getValue());
        // Three untitled levels give three empty items between the padding.
        assertEquals(" ,,,, ", stored.child("columnTitles").getValue());
    }

    @Test
    public void editedLevelAndCellAreStored() {
        // The key is read before editing, from the rubric the main screen selected at launch.
        String key = GlobalVar.rubrics.get(GlobalVar.selection.rubricIndex).criterion;
        ActivityController<EditRubric> editor = editCurrentRubric();
        EditRubric rubricEditor = editor.get();

        row(rubricEditor, 0).getChildAt(2).performClick();
        ActivityController<EditCells> cells = AppStart.open(editor, EditCells.class);
        cells.get().textField.setText("Developing");
        cells.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AppStart.backTo(editor);

        row(rubricEditor, 2).getChildAt(3).performClick();
        cells = AppStart.open(editor, EditCells.class);
        cells.get().textField.setText("Mostly correct");
        AppStart.pressBack(cells.get());
        AppStart.backTo(editor);

        // Back on the editor finishes it and writes the details that the reads below check.
        AppStart.pressBack(rubricEditor);
        assertTrue(rubricEditor.isFinishing());
        List<String> levels = items(AppStart.read(uid, "rubricDetails/" + key + "/columnTitles"));
        assertEquals("Developing", levels.get(1));
        List<String> cellTexts = items(AppStart.read(uid, "rubricDetails/" + key + "/cellTitles"));
        // Row-major index: criterion 1 × levels.size() + level 2, so with three levels it is item
        // 5.
        assertEquals("Mostly correct", cellTexts.get(levels.size() + 2));
        AppStart.backTo(main);
        assertTrue(shows(main.get(), "Mostly correct"));
    }

    // Points are typed as the locale shows them; a blank or unreadable value takes the level's
    // position (level 2 -> 2 points).
    @Test
    public void levelPointsTakeACommaAndFallBackToTheDefaultWhenBlank() {
        String key = GlobalVar.rubrics.get(GlobalVar.selection.rubricIndex).criterion;
        ActivityController<EditRubric> editor = editCurrentRubric();
        row(editor.get(), 0).getChildAt(2).performClick();
        ActivityController<EditCells> cells = AppStart.open(editor, EditCells.class);
        cells.get().pointsField.setText("2,5");
        AppStart.pressBack(cells.get());
        AppStart.backTo(editor);
        // Column 2 is level index 1, and the comma is read as the decimal separator.
        assertEquals(2.5, GlobalVar.rubricData.levels.get(1), 0);

        row(editor.get(), 0).getChildAt(2).performClick();
        cells = AppStart.open(editor, EditCells.class);
        // The field shows the stored double with a point, not the comma that was typed.
        assertEquals("2.5", cells.get().pointsField.getText().toString());
        cells.get().pointsField.setText("");
        AppStart.pressBack(cells.get());
        AppStart.backTo(editor);
        AppStart.pressBack(editor.get());

        // Blank falls back to position 2, which is stored as the double's text "2.0".
        assertEquals("2.0", items(AppStart.read(uid, "rubricDetails/" + key + "/columnPoints")).get(1));
    }

    // A criterion's weight survives a rotation while weighting is off (its field hidden), so
    // turning weighting on later does not find it at 0.
    @Test
    public void rotatingACriterionEditorKeepsItsWeight() {
        String key = GlobalVar.rubrics.get(GlobalVar.selection.rubricIndex).criterion;
        ActivityController<EditRubric> editor = editCurrentRubric();
        assertFalse(GlobalVar.rubricData.useWeighting);
        row(editor.get(), 1).getChildAt(0).performClick();
        ActivityController<EditCells> cells = AppStart.open(editor, EditCells.class);
        cells.get().textField.setText("Method");
        // recreate destroys and rebuilds EditCells the way a rotation does; idle then runs the
        // posted work before the field is read.
        cells.recreate();
        AppStart.idle();
        assertEquals("Method", cells.get().textField.getText().toString());
        cells.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AppStart.backTo(editor);
        editor.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        assertEquals("Method", items(AppStart.read(uid, "rubricDetails/" + key + "/rowTitles")).get(0));
        // A stored weight of 50 rather than 0 shows the hidden value was carried through the
        // rebuild.
        assertEquals("50", items(AppStart.read(uid, "rubricDetails/" + key + "/rowWeighting")).get(0));
    }

    // Rubric options -> edit, on the rubric the main screen shows.
    private ActivityController<EditRubric> editCurrentRubric() {
        MainActivity home = main.get();
        ((View) home.arrowRight.getParent()).performClick();
        PopupMenu options = ShadowPopupMenu.getLatestPopupMenu();
        // findItem looks the entry up by id 0, not by position.
        MenuItem edit = options.getMenu().findItem(0);
        // Robolectric shows no real popup to tap, so the item's listener is called directly.
        shadowOf(options).getOnMenuItemClickListener().onMenuItemClick(edit);
        return AppStart.open(main, EditRubric.class);
    }

    // The grid's line n: 0 holds the level headers, then one line per criterion.
    private static ViewGroup row(EditRubric editor, int n) {
        return (ViewGroup) editor.gridLayout.getChildAt(n);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static List<String> titles(PopupMenu popup) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            titles.add(popup.getMenu().getItem(i).getTitle().toString());
        }
        return titles;
    }

    // Some text on the screen holds this text.
    private static boolean shows(Activity activity, String text) {
        List<String> texts = new ArrayList<>();
        // Starting at the decor view covers the toolbar as well as the content.
        collect(activity.getWindow().getDecorView(), texts);
        for (String shown : texts) {
            // This is a substring match, so text around the wanted text, such as a bullet, still
            // counts.
            if (shown.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the tree depth first and takes the text of every TextView, which includes buttons and
     * edit fields.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    // A stored list " ,a,b, " as its items.
    private static List<String> items(DataSnapshot stored) {
        // The -1 limit keeps trailing empty strings, so " ,,,, " splits into five parts.
        String[] parts = stored.getValue().toString().split(",", -1);
        // Dropping the first and last parts removes the padding: " ,,,, " leaves three empty items
        // and " ,a,b, " leaves a and b.
        return new ArrayList<>(Arrays.asList(parts).subList(1, parts.length - 1));
    }
}
