/*
 * Robolectric tests that drive the student screens as a user would and check both the rows on
 * screen and the stored data. Each test seeds a teacher's data under users/<uid>, opens
 * ManageStudents from the main screen, taps views, answers dialogs and popups, then reads the
 * database back. Setup signs in and writes a future expireDate before any screen opens. Teardown
 * walks both controllers back through pause, stop and destroy according to their lifecycle state.
 * Navigation helpers keep one screen in front at a time: follow stops the main screen, leaveFor
 * stops ManageStudents, and comeBack or backToMain restart whichever screen is behind.
 */
package com.apps.ips.rubricscorer3;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Students and classes: ManageStudents (master list | class roster), EditStudent reached from it,
 * and ImportCSVView for pasted spreadsheet rows.
 */
@RunWith(RobolectricTestRunner.class)
public class StudentsTest {
    /**
     * Id of the signed-in user; every put and read is rooted at users/<uid>, so it must be set
     * before any data is written.
     */
    private String uid;
    /**
     * Controller for the main screen; stays null in a test that never opens it, which close()
     * checks for.
     */
    private ActivityController<MainActivity> main;
    /**
     * Controller for ManageStudents, set by follow(); it is null until then.
     */
    private ActivityController<ManageStudents> screen;
    /**
     * The ManageStudents instance the helpers act on; each follow() call replaces it with the
     * newly started screen.
     */
    private ManageStudents ms;

    /** A returning teacher within the trial (the first start writes now + 30 days). */
    @Before
    public void start() {
        // The order matters: reset, then sign in, then put, because put builds its path from uid.
        AppStart.reset();
        uid = AppStart.signIn("teacher-token");
        // expireDate is in seconds: now / 1000 plus 20 × 86400 = 1,728,000 seconds, which is
        // twenty days ahead. At now = 1,700,000,000 s it stores 1,701,728,000.
        put("expireDate", System.currentTimeMillis() / 1000 + 20 * 86400L);
    }

    /** Closes the screens so that no listener of this test hears the next test's data. */
    @After
    public void close() {
        // addsClassesWithinTheLicence sets the subscribed flag on the shared GlobalVar instance,
        // so it is cleared here before the next test runs.
        GlobalVar.getInstance().setSubscribed(false);
        // ManageStudents is closed before the main screen that lies under it.
        for (ActivityController<?> controller : new ActivityController<?>[]{screen, main}) {
            if (controller != null) {
                // The state is read once and every check below tests it. A main screen that
                // follow() already stopped is in CREATED, so it skips pause and stop and is only
                // destroyed.
                Lifecycle.State state = ((AppCompatActivity) controller.get()).getLifecycle().getCurrentState();
                if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                    controller.pause();
                }
                if (state.isAtLeast(Lifecycle.State.STARTED)) {
                    controller.stop();
                }
                // A screen that backToMain already destroyed is skipped here.
                if (state != Lifecycle.State.DESTROYED) {
                    controller.destroy();
                }
            }
        }
    }

    // ---------------------------------------------------------------- data and navigation

    private void put(String path, Object value) {
        // A path containing slashes writes a nested child, e.g. "masterList/s1/fName" below the
        // user's node.
        FirebaseDatabase.getInstance().getReference("users/" + uid + "/" + path).setValue(value);
    }

    /**
     * Writes the class name and creation time under settings/classes/<key>, then enrols each given
     * student key by storing "a" in classInfo/<key>/studentList. Tests later read "a" back as the
     * enrolment marker.
     */
    private void addClass(String key, String name, long created, String... students) {
        put("settings/classes/" + key + "/className", name);
        put("settings/classes/" + key + "/creationTime", created);
        for (String student : students) {
            put("classInfo/" + key + "/studentList/" + student, "a");
        }
    }

    /**
     * Stores a master-list record under masterList/<key> with the fields fName, lName and id.
     */
    private void addStudent(String key, String first, String last, String id) {
        put("masterList/" + key + "/fName", first);
        put("masterList/" + key + "/lName", last);
        put("masterList/" + key + "/id", id);
    }

    /** Ann Lee and Bob Brandt in Math; Cara Diaz in no class. */
    private void seedOneClass() {
        // Lists sort by last name, so the master rows come out as Brandt (s2), Diaz (s3), Lee (s1)
        // at rows 0, 1 and 2. The tests index the icon arrays by these positions.
        addStudent("s1", "Ann", "Lee", "101");
        addStudent("s2", "Bob", "Brandt", "102");
        addStudent("s3", "Cara", "Diaz", "103");
        addClass("c1", "Math", 100L, "s1", "s2");
    }

    /** Opens the main screen and ManageStudents from its options menu (action_new_class). */
    private ManageStudents open() {
        main = AppStart.launch();
        // The options item is invoked directly on the activity rather than through a displayed
        // menu.
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_new_class));
        return follow();
    }

    /** Opens the main screen and ManageStudents from the edit overlay's add-students row. */
    private ManageStudents openFromOverlay() {
        main = AppStart.launch();
        // The label tap opens the edit overlay, which has to happen before its add-students row
        // can be clicked.
        main.get().addLabelText.performClick();
        main.get().addStudentRow.performClick();
        return follow();
    }

    private ManageStudents follow() {
        // Picks up the ManageStudents that the main screen started, then stops the main screen so
        // only ManageStudents is resumed.
        screen = AppStart.follow(main.get(), ManageStudents.class);
        main.pause().stop();
        ms = screen.get();
        return ms;
    }

    /** Back to the main screen, which loads everything again. */
    private MainActivity backToMain() {
        // The home item must finish ManageStudents; this is asserted before the controllers are
        // moved on.
        ms.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(ms.isFinishing());
        // ManageStudents is destroyed before the main screen restarts, so the main screen comes
        // back as the only live screen.
        screen.pause().stop().destroy();
        main.restart().resume();
        AppStart.idle();
        return main.get();
    }

    /** The names the main screen's student picker offers. */
    private static List<String> mainStudents(MainActivity activity) {
        // The titles are collected in menu order, so callers can compare them with an ordered
        // list.
        activity.studentButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            names.add(popup.getMenu().getItem(i).getTitle().toString());
        }
        popup.dismiss();
        return names;
    }

    /** ManageStudents starts another screen and comes back to the front when it finishes. */
    private <T extends android.app.Activity> ActivityController<T> leaveFor(Class<T> type) {
        // ManageStudents is paused and stopped first, as when another screen covers it; comeBack()
        // later restarts it.
        screen.pause().stop();
        return AppStart.follow(ms, type);
    }

    private void comeBack() {
        // restart then resume runs the return path the screen takes when a child screen finishes;
        // aFullClassTakesNoMoreStudents relies on the rows being built again here.
        screen.restart().resume();
        AppStart.idle();
    }

    // ---------------------------------------------------------------- what the user sees

    private String text(int id) {
        // Looks up an app string by resource id; the numeric ids in the tests are used as they
        // stand.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Each child of a list column is either a plain TextView, such as the single no-match row at
     * the end of the search test, or a row group whose first TextView holds the "Last, First"
     * name.
     */
    private static List<String> rows(LinearLayout column) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < column.getChildCount(); i++) {
            View row = column.getChildAt(i);
            if (row instanceof TextView) {
                names.add(((TextView) row).getText().toString());
            } else {
                names.add(firstText((ViewGroup) row));
            }
        }
        return names;
    }

    /**
     * Searches depth-first and returns the first TextView's text it meets; returns null when the
     * group has none, and rows() then adds that null.
     */
    private static String firstText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                return ((TextView) child).getText().toString();
            }
            if (child instanceof ViewGroup) {
                String found = firstText((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Searches depth-first with the root checked first. A null withText matches any view of the
     * type. A non-null withText casts to TextView, so it only suits TextView types such as Button,
     * EditText and MaterialButton.
     */
    private static <V extends View> V find(View root, Class<V> type, String withText) {
        if (type.isInstance(root) && (withText == null || ((TextView) root).getText().toString().equals(withText))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type, withText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void clickAddClass() {
        // The button's text must equal " + " followed by the string exactly, spaces included, for
        // find to match it.
        find(ms.getWindow().getDecorView(), MaterialButton.class, " + " + text(2131886528)).performClick();
        AppStart.idle();
    }

    private static AlertDialog latestAlert() {
        // Only called right after an action that shows an AlertDialog, so the cast holds.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is the platform id of an AlertDialog's message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(AlertDialog dialog, int which) {
        // which is one of AlertDialog's button constants, such as BUTTON_POSITIVE.
        dialog.getButton(which).performClick();
        AppStart.idle();
    }

    private static void pickItem(AlertDialog dialog, int position) {
        // Passes the position as both the position and the item id, with no item view.
        dialog.getListView().performItemClick(null, position, position);
        AppStart.idle();
    }

    /**
     * Calls the popup's click listener with the item whose title matches exactly. If no item
     * matches, it throws an AssertionError naming the title, so the test fails there.
     */
    private static void pickPopup(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                AppStart.idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    private void classMenu(int titleId) {
        // classMoreButton opens the class menu whose items classMenu picks by title.
        ms.classMoreButton.performClick();
        pickPopup(text(titleId));
    }

    private String count(int n) {
        // For example, count(3) gives "3 " followed by the string, which is the form the count
        // labels show.
        return n + " " + text(2131886787);
    }

    private DataSnapshot read(String path) {
        // Reads a path below users/<uid>, returning a snapshot that tests check with exists(),
        // getValue() or getChildren().
        return AppStart.read(uid, path);
    }

    private int children(String path) {
        // Counts the direct children of the snapshot, e.g. the enrolled keys under a studentList.
        int n = 0;
        for (DataSnapshot ignored : read(path).getChildren()) {
            n++;
        }
        return n;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void browsesAndSearchesTheMasterListAndTheRoster() {
        seedOneClass();
        openFromOverlay();

        assertEquals("Math", ms.classNameLabel.getText().toString());
        assertEquals(count(3), ms.masterCountLabel.getText().toString());
        assertEquals(count(2), ms.enrolledCountLabel.getText().toString());
        // Both lists sort by last name and show "Last, First", whatever order the keys were
        // written in.
        assertEquals(List.of("Brandt, Bob", "Diaz, Cara", "Lee, Ann"), rows(ms.masterListLayout));
        assertEquals(List.of("Brandt, Bob", "Lee, Ann"), rows(ms.enrolledListLayout));
        // enrolled rows have no "+"; the one not in the class has
        assertEquals(View.INVISIBLE, ms.masterAddIcons[0].getVisibility());
        assertEquals(View.VISIBLE, ms.masterAddIcons[1].getVisibility());

        // The search ignores case, so "BRA" finds Brandt. It also matches the id field: "103"
        // finds Diaz.
        ms.searchField.setText("BRA");
        assertEquals(List.of("Brandt, Bob"), rows(ms.masterListLayout));
        ms.searchField.setText("103");
        assertEquals(List.of("Diaz, Cara"), rows(ms.masterListLayout));
        // While a filter is active, the count label still shows the full master list, 3 rather
        // than 1.
        assertEquals(count(3), ms.masterCountLabel.getText().toString());
        ms.searchField.setText("zz");
        // A search with no match leaves a single row holding a message string.
        assertEquals(List.of(text(2131886543)), rows(ms.masterListLayout));
    }

    @Test
    public void selectsAnotherClass() {
        seedOneClass();
        addClass("c2", "Art", 200L, "s3");
        open();

        // The class popup lists classes by name; Math, created at 100, and Art, created at 200,
        // leave Art at index 1.
        ms.classNameLabel.performClick();
        pickPopup("Art");

        assertEquals(1, GlobalVar.selection.classIndex);
        assertEquals("Art", ms.classNameLabel.getText().toString());
        assertEquals(List.of("Diaz, Cara"), rows(ms.enrolledListLayout));
        assertEquals(count(1), ms.enrolledCountLabel.getText().toString());
    }

    @Test
    public void addsClassesWithinTheLicence() {
        open();
        // With no class stored, the selection index is -1.
        assertEquals(-1, GlobalVar.selection.classIndex);

        // the first class is free
        clickAddClass();
        AlertDialog dialog = latestAlert();
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText("Math");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Math", ms.classNameLabel.getText().toString());
        assertEquals(count(0), ms.enrolledCountLabel.getText().toString());
        // The new class gets a generated key, so the key is read back from the class list before
        // the stored fields are checked.
        String key = GlobalVar.classList.get(0).key;
        assertEquals("Math", read("settings/classes/" + key + "/className").getValue());
        assertNotNull(read("settings/classes/" + key + "/creationTime").getValue());

        // a second one asks the unpaid user to subscribe
        clickAddClass();
        AlertDialog prompt = latestAlert();
        // An unpaid user who already has one class gets a prompt instead of the name dialog.
        // Accepting it starts SettingsSubscription, and the class list stays at one.
        assertEquals(text(2131886789), message(prompt));
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        assertEquals(SettingsSubscription.class.getName(), shadowOf(ms).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, GlobalVar.classList.size());

        // Once subscribed, the same button adds a second class and selects it, which moves the
        // selection to index 1.
        GlobalVar.getInstance().setSubscribed(true);
        clickAddClass();
        dialog = latestAlert();
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText("Art");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, GlobalVar.classList.size());
        assertEquals(1, GlobalVar.selection.classIndex);
        assertEquals("Art", ms.classNameLabel.getText().toString());
    }

    @Test
    public void renamesClearsResetsAndDeletesClasses() {
        seedOneClass();
        addClass("c2", "Art", 200L, "s3");
        put("rubricDetails/r1/scores/s1/score", "4");
        open();

        // A class-menu item found by its string opens a name dialog; the new name shows on the
        // label and is saved under className.
        classMenu(2131886288);
        AlertDialog dialog = latestAlert();
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText("Algebra");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Algebra", ms.classNameLabel.getText().toString());
        assertEquals("Algebra", read("settings/classes/c1/className").getValue());

        // reset: its body redraws only; nothing changes
        classMenu(2131886640);
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("Brandt, Bob", "Lee, Ann"), rows(ms.enrolledListLayout));
        assertTrue(read("classInfo/c1/studentList/s1").exists());

        // This item asks for confirmation first. It then removes only classInfo/c1/studentList,
        // while the class entry, the master records and the rubric scores all stay.
        classMenu(2131886631);
        assertEquals(text(2131886105), message(latestAlert()));
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(count(0), ms.enrolledCountLabel.getText().toString());
        assertFalse(read("classInfo/c1/studentList").exists());
        assertTrue(read("settings/classes/c1").exists());
        assertTrue(read("masterList/s1").exists());
        assertTrue(read("rubricDetails/r1/scores/s1").exists());

        // After Math is deleted, the selection moves to the remaining class, Art, and its roster
        // of Cara is shown.
        classMenu(2131886243);
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(read("settings/classes/c1").exists());
        assertEquals("Art", ms.classNameLabel.getText().toString());
        assertEquals(List.of("Diaz, Cara"), rows(ms.enrolledListLayout));

        // deleting the last class leaves no class and no roster on screen
        classMenu(2131886243);
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(read("settings/classes/c2").exists());
        assertFalse(read("classInfo/c2").exists());
        assertEquals(-1, GlobalVar.selection.classIndex);
        assertEquals(View.INVISIBLE, ms.classNameLabel.getVisibility());
        assertEquals(View.INVISIBLE, ms.classMoreButton.getVisibility());
        assertEquals(0, ms.enrolledListLayout.getChildCount());
        assertEquals(View.INVISIBLE, ms.masterAddIcons[0].getVisibility());
        assertEquals(count(3), ms.masterCountLabel.getText().toString());

        // so does the main screen; a class added from there is shown again
        MainActivity home = backToMain();
        assertEquals(View.INVISIBLE, home.classButton.getVisibility());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_class));
        follow();
        assertEquals(count(0), ms.enrolledCountLabel.getText().toString());
        // Adding a class from this empty state makes the label visible again and selects the new
        // class.
        clickAddClass();
        AlertDialog add = latestAlert();
        find(add.getWindow().getDecorView(), EditText.class, null).setText("Music");
        press(add, AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, ms.classNameLabel.getVisibility());
        assertEquals("Music", ms.classNameLabel.getText().toString());
    }

    @Test
    public void enrolsAndRemovesAStudent() {
        seedOneClass();
        open();

        // Cara (master row 1) joins Math
        ms.masterAddIcons[1].performClick();
        AppStart.idle();
        assertEquals("a", read("classInfo/c1/studentList/s3").getValue());
        assertEquals(List.of("Brandt, Bob", "Lee, Ann", "Diaz, Cara"), rows(ms.enrolledListLayout));
        assertEquals(View.INVISIBLE, ms.masterAddIcons[1].getVisibility());

        // Bob (roster row 0) leaves it; his master record stays
        ms.enrolledMoreIcons[0].performClick();
        pickPopup(text(2131886630));
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(read("classInfo/c1/studentList/s2").exists());
        assertTrue(read("masterList/s2").exists());
        assertEquals(List.of("Lee, Ann", "Diaz, Cara"), rows(ms.enrolledListLayout));
        assertEquals(count(2), ms.enrolledCountLabel.getText().toString());
    }

    @Test
    public void deletesAStudentEverywhere() {
        seedOneClass();
        addClass("c2", "Art", 200L, "s1");
        put("rubricDetails/r1/scores/s1/score", "4");
        put("rubricDetails/r1/scores/s2/score", "3");
        put("rubricDetails/r2/scores/s1/score", "2");
        open();

        // Ann Lee, master row 2, is in both classes: the sheet names them and asks
        ms.masterDeleteIcons[2].performClick();
        AppStart.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) sheet.findViewById(2131296819)).getText().toString().contains("Math, Art"));
        sheet.findViewById(2131296821).performClick();
        AppStart.idle();

        // The delete reaches the master record, every class roster and the scores in every rubric,
        // while other students' scores are left as they were.
        assertFalse(read("masterList/s1").exists());
        assertFalse(read("classInfo/c1/studentList/s1").exists());
        assertFalse(read("classInfo/c2/studentList/s1").exists());
        assertFalse(read("rubricDetails/r1/scores/s1").exists());
        assertFalse(read("rubricDetails/r2/scores/s1").exists());
        assertTrue(read("rubricDetails/r1/scores/s2").exists());
        assertEquals(List.of("Brandt, Bob", "Diaz, Cara"), rows(ms.masterListLayout));
        assertEquals(List.of("Brandt, Bob"), rows(ms.enrolledListLayout));

        // a student in no class goes at once
        ms.masterDeleteIcons[1].performClick();
        AppStart.idle();
        assertFalse(read("masterList/s3").exists());
        assertEquals(List.of("Brandt, Bob"), rows(ms.masterListLayout));
        assertEquals(count(1), ms.masterCountLabel.getText().toString());
    }

    @Test
    public void addsAStudentByHandAndEditsOne() {
        seedOneClass();
        open();

        // the first tap opens the speed dial, the second the editor for a new student
        ms.addFab.performClick();
        ms.addFab.performClick();
        ActivityController<EditStudent> editor = leaveFor(EditStudent.class);
        assertTrue(editor.getIntent().getBooleanExtra("newStudent", false));
        editor.get().firstNameField.setText("Dan");
        editor.get().lastNameField.setText("Abel");
        editor.get().idField.setText("104");
        // The save button is found by its text; saving finishes the editor.
        find(editor.get().getWindow().getDecorView(), Button.class, text(R.string.save)).performClick();
        assertTrue(editor.get().isFinishing());
        comeBack();
        // The rows are sorted before comparing because the new row's place is not checked. A
        // student added while a class is selected is enrolled in that class too, which brings the
        // master count to 4.
        assertEquals(List.of("Abel, Dan", "Brandt, Bob", "Lee, Ann"), sorted(rows(ms.enrolledListLayout)));
        assertEquals(count(4), ms.masterCountLabel.getText().toString());
        // The editor's studentKey holds the key generated for the new record, so it is used to
        // read that record back.
        String key = editor.get().studentKey;
        assertEquals("Dan", read("masterList/" + key + "/fName").getValue());
        assertEquals("a", read("classInfo/c1/studentList/" + key).getValue());

        // edit Bob (roster row 0) from the roster's menu
        ms.enrolledMoreIcons[0].performClick();
        // The roster popup's edit item starts the editor with sKey set to Bob's key, and the
        // fields come filled from his record.
        pickPopup(text(2131886298));
        editor = leaveFor(EditStudent.class);
        assertEquals("s2", editor.getIntent().getStringExtra("sKey"));
        assertEquals("Bob", editor.get().firstNameField.getText().toString());
        editor.get().prefNameField.setText("Bobby");
        find(editor.get().getWindow().getDecorView(), Button.class, text(R.string.save)).performClick();
        comeBack();
        assertEquals("Bobby", read("masterList/s2/prefName").getValue());
        // Once a preferred name is set, it takes the place of the first name in the "Last, First"
        // row.
        assertTrue(rows(ms.enrolledListLayout).contains("Brandt, Bobby"));

        // The main screen's picker shows the same preferred name, in sorted order.
        assertEquals(List.of("Abel, Dan", "Brandt, Bobby", "Lee, Ann"), mainStudents(backToMain()));
    }

    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        // A null comparator sorts the copy in natural String order; the caller's list is left
        // unchanged.
        copy.sort(null);
        return copy;
    }

    private ActivityController<ImportCSVView> openImport() {
        // The first tap opens the speed dial; the import row then starts ImportCSVView.
        ms.addFab.performClick();
        ms.importRow.performClick();
        return leaveFor(ImportCSVView.class);
    }

    private static void paste(ImportCSVView view, String rows) {
        // Puts the text on the clipboard and then presses paste, which reads rows from the
        // clipboard.
        ClipboardManager clipboard = (ClipboardManager) view.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("sheet", rows));
        view.pasteButton.performClick();
        AppStart.idle();
    }

    /** Taps header j and picks the field with that label. */
    private void map(ImportCSVView view, int column, int labelId) {
        // Opens the field picker for that column and picks the entry whose text equals the label.
        // It throws an AssertionError if the picker has no such entry.
        view.headerCells[column].performClick();
        AlertDialog picker = latestAlert();
        String label = text(labelId);
        for (int i = 0; i < picker.getListView().getAdapter().getCount(); i++) {
            if (label.equals(picker.getListView().getAdapter().getItem(i).toString())) {
                pickItem(picker, i);
                return;
            }
        }
        throw new AssertionError("no field " + label);
    }

    @Test
    public void importsPastedRowsIntoTheClass() {
        seedOneClass();
        open();
        ActivityController<ImportCSVView> importer = openImport();
        ImportCSVView view = importer.get();

        // a second paste with more columns and rows takes the place of the first
        paste(view, "Eve\tStone");
        // Fay's trailing tab leaves her fourth cell, the e-mail column, empty.
        paste(view, "Eve\tStone\t201\teve@school.org\nFay\tUrban\t202\t");
        assertEquals("Stone", view.cells[0][1].getText().toString());
        map(view, 0, R.string.student_first_name);
        map(view, 1, R.string.student_last_name);
        map(view, 2, R.string.student_id);
        map(view, 3, R.string.student_email);
        view.importButton.performClick();
        AppStart.idle();
        // where to: the master list, or also the selected class
        pickItem(latestAlert(), 1);
        assertTrue(view.isFinishing());

        comeBack();
        // 3 seeded students plus 2 imported gives 5.
        assertEquals(count(5), ms.masterCountLabel.getText().toString());
        assertTrue(rows(ms.enrolledListLayout).containsAll(List.of("Stone, Eve", "Urban, Fay")));
        Map<String, String> byName = new HashMap<>();
        // Imported records get generated keys, so they are mapped by first name before their
        // fields are checked.
        for (DataSnapshot student : read("masterList").getChildren()) {
            byName.put(student.child("fName").getValue().toString(), student.getKey());
        }
        assertEquals("eve@school.org", read("masterList/" + byName.get("Eve") + "/sEmail").getValue());
        assertEquals("202", read("masterList/" + byName.get("Fay") + "/id").getValue());
        assertEquals("a", read("classInfo/c1/studentList/" + byName.get("Fay")).getValue());

        assertEquals(List.of("Brandt, Bob", "Lee, Ann", "Stone, Eve", "Urban, Fay"), mainStudents(backToMain()));
    }

    @Test
    public void importsToTheMasterListOnly() {
        seedOneClass();
        open();
        ImportCSVView view = openImport().get();

        paste(view, "Gus\tVance\nHal\tWest");
        map(view, 0, R.string.student_first_name);
        map(view, 1, R.string.student_last_name);
        view.importButton.performClick();
        AppStart.idle();
        // With item 0 the master list grows to 5, while the roster stays at 2 both on screen and
        // in storage.
        pickItem(latestAlert(), 0);

        comeBack();
        assertEquals(count(5), ms.masterCountLabel.getText().toString());
        assertEquals(count(2), ms.enrolledCountLabel.getText().toString());
        assertEquals(2, children("classInfo/c1/studentList"));
    }

    @Test
    public void aPasteStillImportsAfterTheScreenIsRecreated() {
        seedOneClass();
        open();
        ActivityController<ImportCSVView> importer = openImport();
        paste(importer.get(), "Gus\tVance");
        map(importer.get(), 0, R.string.student_first_name);
        map(importer.get(), 1, R.string.student_last_name);
        // a tablet turned on its side
        importer.recreate();
        AppStart.idle();
        importer.get().importButton.performClick();
        AppStart.idle();
        pickItem(latestAlert(), 0);
        assertTrue(importer.get().isFinishing());
        comeBack();
        assertEquals(count(4), ms.masterCountLabel.getText().toString());
    }

    @Test
    public void aLongPasteFillsTheTableAndTheClassUpToTheirSizes() {
        seedOneClass();
        open();
        ImportCSVView view = openImport().get();
        // 450 rows; the second one with 60 columns
        StringBuilder sheet = new StringBuilder("Kid0\nKid1" + "\tx".repeat(60));
        for (int i = 2; i < 450; i++) {
            sheet.append("\nKid").append(i);
        }
        paste(view, sheet.toString());
        // Of the 450 pasted rows, the table takes 399.
        assertEquals(399, view.studentCount);
        map(view, 0, R.string.student_first_name);
        view.importButton.performClick();
        AppStart.idle();
        pickItem(latestAlert(), 1);
        comeBack();
        // The master list takes all 399 table rows, giving 3 + 399 = 402. The class stops at 200,
        // even though its 2 existing students plus 399 would come to 401.
        assertEquals(count(3 + 399), ms.masterCountLabel.getText().toString());
        assertEquals(count(200), ms.enrolledCountLabel.getText().toString());
    }

    @Test
    public void aFullClassTakesNoMoreStudents() {
        // Keys run from k000 to k199; for example, i = 7 gives "k007". Each key is also used as
        // that student's last name.
        String[] keys = new String[200];
        for (int i = 0; i < 200; i++) {
            keys[i] = String.format("k%03d", i);
            addStudent(keys[i], "Kid", keys[i], "");
        }
        addStudent("s1", "Ann", "Lee", "101");
        addClass("c1", "Math", 100L, keys);
        open();
        // back from another app: the rows are built again
        screen.pause().stop();
        comeBack();

        // Ann's row index is looked up by name rather than assumed.
        int ann = rows(ms.masterListLayout).indexOf("Lee, Ann");
        ms.masterAddIcons[ann].performClick();
        // The toast text ends with " 200", the class limit.
        assertEquals(text(2131886497) + " 200", ShadowToast.getTextOfLatestToast());
        // nor from a Classroom roster; Ivy still joins the master list
        ms.addStudent("Ivy", "Young", "", "g9", "", "");
        // These two calls rebuild and redraw the rows, with an empty filter, after students are
        // added.
        ms.buildStudentRows();
        ms.refreshStudentLists("");
        assertEquals(count(200), ms.enrolledCountLabel.getText().toString());
        assertEquals(count(202), ms.masterCountLabel.getText().toString());
        assertEquals(200, children("classInfo/c1/studentList"));
    }

    @Test
    public void importChecksTheClipboardAndTheNameColumns() {
        seedOneClass();
        open();
        ImportCSVView view = openImport().get();

        // nothing copied yet: the help dialog, and import has no data
        view.pasteButton.performClick();
        AppStart.idle();
        assertEquals(text(R.string.csv_help), message(latestAlert()));
        view.importButton.performClick();
        assertEquals(text(R.string.no_data_for_import), ShadowToast.getTextOfLatestToast());
        // a copied picture is no text either
        ((ClipboardManager) view.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newRawUri("photo", Uri.parse("content://media/external/images/1")));
        view.pasteButton.performClick();
        AppStart.idle();
        assertEquals(text(R.string.csv_help), message(latestAlert()));

        // an unset header, then only an e-mail column mapped
        paste(view, "x@school.org\tnote");
        view.importButton.performClick();
        AppStart.idle();
        assertEquals(text(R.string.import_header_error), message(latestAlert()));
        map(view, 0, R.string.student_email);
        map(view, 1, R.string.empty);
        view.importButton.performClick();
        AppStart.idle();
        assertEquals(text(R.string.must_map_two_for_import), message(latestAlert()));
        // In both cases the screen stays open and nothing is written, so the master list still
        // holds 3 students.
        assertFalse(view.isFinishing());
        assertEquals(3, children("masterList"));
    }

    @Test
    public void tipsShowOnceAndTheMenuTogglesThem() {
        seedOneClass();
        open();
        // On the first visit the tips show, and the preference that stops them from showing again
        // is written at once.
        assertTrue(ms.tipShowing);
        assertEquals(View.VISIBLE, ms.tipOverlay.getVisibility());
        assertFalse(ms.getSharedPreferences("UserDB", 0).getBoolean("addStudentsToClassTips", true));

        // a tap on the overlay hides it; the menu item brings it back and hides it again
        ms.tipOverlay.performClick();
        assertEquals(View.GONE, ms.tipOverlay.getVisibility());
        shadowOf(ms).clickMenuItem(2131296290);
        assertTrue(ms.tipShowing);
        assertEquals(View.VISIBLE, ms.tipOverlay.getVisibility());
        shadowOf(ms).clickMenuItem(2131296290);
        assertFalse(ms.tipShowing);
        assertEquals(View.GONE, ms.tipOverlay.getVisibility());

        // the next visit starts without them
        backToMain().onOptionsItemSelected(new RoboMenuItem(R.id.action_new_class));
        follow();
        assertFalse(ms.tipShowing);
        assertNull(ms.tipOverlay);
    }

    /** The step of the Classroom roster import that adds each student. */
    @Test
    public void classroomRosterStudentsAreAddedOnceWithBothGuardians() {
        seedOneClass();
        // Cara is given a roster id and a preferred name, so the roster-import step can match her
        // to her existing record.
        put("masterList/s3/classroomId", "g3");
        put("masterList/s3/prefName", "Cee");
        open();

        // Ivy is new, so she is created with both guardian e-mails. Cara is matched by her roster
        // id and is enrolled instead of being duplicated.
        ms.addStudent("Ivy", "Young", "ivy@school.org", "g9", "mum@home.org", "dad@home.org");
        ms.addStudent("Cara", "Diaz", "", "g3", "", "");
        // as onStudentsLoaded does
        ms.buildStudentRows();
        ms.refreshStudentLists("");
        // a second pass over the same roster adds nobody twice
        ms.addStudent("Ivy", "Young", "ivy@school.org", "g9", "mum@home.org", "dad@home.org");
        ms.addStudent("Cara", "Diaz", "", "g3", "", "");

        // 3 seeded students plus Ivy gives 4; running the roster import a second time adds nobody.
        assertEquals(4, GlobalVar.studentList.size());
        String ivy = GlobalVar.studentList.get(2).id;
        assertEquals("mum@home.org", read("masterList/" + ivy + "/p1Email").getValue());
        assertEquals("dad@home.org", read("masterList/" + ivy + "/p2Email").getValue());
        // a known student is enrolled under the preferred name
        assertEquals("Cee", GlobalVar.studentList.get(3).displayName);
        // The roster holds 4: Ann and Bob from the seed, plus Ivy and Cara from the roster import.
        assertEquals(4, children("classInfo/c1/studentList"));
    }
}
