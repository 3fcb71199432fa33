package com.apps.ips.rubricscorer3;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.google.android.material.button.MaterialButton;
import com.google.api.services.classroom.Classroom;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Main screen. Holds the scoring lists, the sort choice and the first-run help overlay. Much of
 * its state is read from and written to static fields on GlobalVar.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static, so the list is shared by every instance of this activity and outlives a recreated
     * activity.
     */
    static List<StudentScores> studentScores = new ArrayList<>();
    GlobalVar mGlobalVar;
    int screenWidth;
    LinearLayout bottomBar;
    MaterialButton studentButton;
    Classroom classroomService;

    SharedPreferences mPrefs;
    SharedPreferences.Editor mPrefsEditor;

    float density;
    int screenWidth2;
    String deviceType;
    LinearLayout cellGroup;
    String decimalSeparator;

    private FirebaseAuth mAuth;
    FirebaseDatabase mFirebaseDatabase;

    int basePadding;
    String accountType = "Google";
    int counter = 0;
    boolean isHorizontal;
    boolean isFirstRun;
    int[] columnWidths;
    int[] levelColors;
    boolean isTablet;
    boolean isAchieve;
    int highScoreLimit;
    String exportFileName;

    /**
     * The positive button opens SettingsSubscription. The negative button only closes the dialog.
     */
    public void showAlert(String title, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.set_sub), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // These extra names ("scale", "deviceType", "market") must match what
                        // SettingsSubscription reads. Renaming one here means renaming it there
                        // too. "scale" is passed as a float.
                        Intent intent = new Intent(MainActivity.this, SettingsSubscription.class);
                        intent.putExtra("scale", density);
                        intent.putExtra("deviceType", deviceType);
                        intent.putExtra("market", accountType);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // nothing
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Builds the help overlay and lays it over the current content. Each call adds another overlay
     * view and does not remove an earlier one.
     */
    public void buildOverlay(){
        // Stays true while the overlay is visible. The tap handler below clears it.
        isHorizontal = true;
        LinearLayout.LayoutParams baseParms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cellGroup = new LinearLayout(this);
        cellGroup.setOrientation(LinearLayout.VERTICAL);
        // A tap anywhere on the overlay hides it with GONE. The view stays in the hierarchy but no
        // longer takes space or touches.
        cellGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cellGroup.setVisibility(View.GONE);
                isHorizontal = false;
            }
        });
        int baseMargin = (int) (density * 20);
        LinearLayout pointGroup = new LinearLayout(this);
        pointGroup.setGravity(Gravity.CENTER);
        pointGroup.setOrientation(LinearLayout.HORIZONTAL);
        int textMargin = 0;
        int separation = 0;
        int bodySize = 0;

        // Width tiers: below 480 is small, 720 and above is big, anything between is medium.
        // bodySize is the base text size in sp for that tier.
        if (screenWidth < 480) {
            // small
            bodySize = 10;
            // Example: screenWidth2 = 1080 px and density = 3 gives 540 - 114 = 426 px for the
            // callout text width.
            textMargin = screenWidth2 / 2 - (int) (density * 38);
        } else if (screenWidth >= 720) {
            // big
            bodySize = 16;
            textMargin = screenWidth2 / 4 - (int) (density * 38);
            // Only the big tier gets side fillers. Each filler is a sixth of the width, so 1080 px
            // gives 180 px on each side.
            separation = screenWidth2 / 6;
        } else {
            // medium

            textMargin = screenWidth2 / 2 - (int) (density * 38);
            separation = 0;
            bodySize = 12;
        }
        LinearLayout major1 = new LinearLayout(this);
        major1.setOrientation(LinearLayout.HORIZONTAL);
        major1.setGravity(Gravity.END | Gravity.BOTTOM);
        major1.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        LinearLayout.LayoutParams sizer1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        major1.setLayoutParams(sizer1);
        LinearLayout minor1 = new LinearLayout(this);
        minor1.setOrientation(LinearLayout.VERTICAL);
        minor1.setGravity(Gravity.BOTTOM);
        minor1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int topMargin = (int)(37 * density);
        LinearLayout line1 = new LinearLayout(this);
        line1.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams sizer = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topMargin);
        line1.setLayoutParams(sizer);
        line1.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        ImageView dot1 = new ImageView(this);
        dot1.setImageResource(R.drawable.arrow_down4);
        // MULTIPLY with the overlay colour tints the arrow image to match the overlay background.
        dot1.setColorFilter(ContextCompat.getColor(this, R.color.colorOverlay), PorterDuff.Mode.MULTIPLY);
        LinearLayout point1Layout = new LinearLayout(this);
        point1Layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams sizer3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        point1Layout.setLayoutParams(sizer3);
        point1Layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        minor1.addView(line1);
        minor1.addView(dot1);
        TextView point1 = new TextView(this);
        point1.setText(getString(R.string.tap_here_add));
        point1.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodySize + 2);
        point1.setTextColor(Color.WHITE);
        point1.setWidth(textMargin);
        point1.setGravity(Gravity.START | Gravity.CENTER);
        point1.setPadding(baseMargin, 0, 0, 0);
        major1.addView(point1);
        LinearLayout major2 = new LinearLayout(this);
        major2.setOrientation(LinearLayout.HORIZONTAL);

        ImageView dot2 = new ImageView(this);
        dot2.setImageResource(R.drawable.arrow_down4);
        dot2.setColorFilter(ContextCompat.getColor(this, R.color.colorOverlay), PorterDuff.Mode.MULTIPLY);

        LinearLayout minor2 = new LinearLayout(this);
        minor2.setOrientation(LinearLayout.HORIZONTAL);
        minor2.setGravity(Gravity.CENTER_VERTICAL);
        minor2.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        minor2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView point2 = new TextView(this);
        point2.setText(getString(R.string.tap_here_score));
        point2.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodySize + 2);
        point2.setTextColor(Color.WHITE);
        point2.setWidth(textMargin);
        point2.setGravity(Gravity.END);
        point2.setPadding(baseMargin, 0, baseMargin, 0);
        minor2.addView(point2);
        major2.addView(minor2);
        major2.addView(dot2);

        LinearLayout major3 = new LinearLayout(this);
        major3.setOrientation(LinearLayout.HORIZONTAL);

        ImageView dot3 = new ImageView(this);
        dot3.setImageResource(R.drawable.arrow_down4);
        dot3.setColorFilter(ContextCompat.getColor(this, R.color.colorOverlay), PorterDuff.Mode.MULTIPLY);

        LinearLayout minor3 = new LinearLayout(this);
        minor3.setOrientation(LinearLayout.HORIZONTAL);
        minor3.setGravity(Gravity.CENTER_VERTICAL);
        minor3.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        minor3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView point3 = new TextView(this);
        point3.setText(getString(R.string.tap_here_switch));
        point3.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodySize + 2);
        point3.setWidth(textMargin);
        point3.setTextColor(Color.WHITE);
        point3.setGravity(Gravity.END);
        point3.setPadding(baseMargin, 0, baseMargin, 0);
        minor3.addView(point3);
        major3.addView(minor3);
        major3.addView(dot3);

        LinearLayout rightColumn = new LinearLayout(this);
        rightColumn.setOrientation(LinearLayout.VERTICAL);
        rightColumn.addView(major2);
        rightColumn.addView(major3);

        View filler1 = new LinearLayout(this);
        filler1.setLayoutParams(new LinearLayout.LayoutParams(separation, ViewGroup.LayoutParams.MATCH_PARENT));
        filler1.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        View filler2 = new LinearLayout(this);
        filler2.setLayoutParams(new LinearLayout.LayoutParams(separation, ViewGroup.LayoutParams.MATCH_PARENT));
        filler2.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        // The fillers are added only in the big tier. In the other tiers separation is 0 anyway.
        if (screenWidth >= 720) pointGroup.addView(filler1);
        pointGroup.addView(major1);
        pointGroup.addView(minor1);
        pointGroup.addView(rightColumn);
        if (screenWidth >= 720) pointGroup.addView(filler2);
        LinearLayout print1 = new LinearLayout(this);
        print1.setOrientation(LinearLayout.HORIZONTAL);
        print1.setGravity(Gravity.CENTER);
        LinearLayout boxSpace1 = new LinearLayout(this);
        boxSpace1.setOrientation(LinearLayout.HORIZONTAL);
        boxSpace1.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        boxSpace1.setLayoutParams(new LinearLayout.LayoutParams(screenWidth2 / 2 - (int)(density * 100/2), ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView dot4 = new ImageView(this);
        dot4.setImageResource(R.drawable.arrow_down4);
        dot4.setColorFilter(ContextCompat.getColor(this, R.color.colorOverlay), PorterDuff.Mode.MULTIPLY);
        LinearLayout box1Layout = new LinearLayout(this);
        box1Layout.setOrientation(LinearLayout.HORIZONTAL);
        box1Layout.setGravity(Gravity.START | Gravity.CENTER);
        box1Layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        box1Layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView box1 = new TextView(this);
        box1.setText(getString(R.string.tap_here_del));
        box1.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodySize + 2);
        box1.setWidth((int) (density * 100));
        box1.setPadding(basePadding * 2, 0, 0, 0);
        box1.setTextColor(Color.WHITE);
        box1.setGravity(Gravity.START);
        box1Layout.addView(box1);
        LinearLayout filler3 = new LinearLayout(this);
        filler3.setOrientation(LinearLayout.HORIZONTAL);
        filler3.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        filler3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        print1.addView(boxSpace1);
        print1.addView(dot4);
        print1.addView(box1Layout);
        LinearLayout print2 = new LinearLayout(this);
        print2.setOrientation(LinearLayout.HORIZONTAL);
        print2.setGravity(Gravity.START);
        ImageView dot5 = new ImageView(this);
        dot5.setImageResource(R.drawable.arrow_down4);
        dot5.setColorFilter(ContextCompat.getColor(this, R.color.colorOverlay), PorterDuff.Mode.MULTIPLY);
        LinearLayout boxSpace2 = new LinearLayout(this);
        boxSpace2.setOrientation(LinearLayout.HORIZONTAL);
        boxSpace2.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        boxSpace2.setLayoutParams(new LinearLayout.LayoutParams(screenWidth2 / 3, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout box2Layout = new LinearLayout(this);
        box2Layout.setOrientation(LinearLayout.HORIZONTAL);
        box2Layout.setGravity(Gravity.CENTER_VERTICAL);
        box2Layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        box2Layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        TextView box2 = new TextView(this);
        box2.setText(getString(R.string.tap_here_hint));
        box2.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodySize + 2);
        box2.setTextColor(Color.WHITE);
        box2.setGravity(Gravity.START);
        box2Layout.addView(box2);
        print2.addView(boxSpace2);
        print2.addView(dot5);
        print2.addView(box2Layout);

        LinearLayout heading = new LinearLayout(this);
        heading.setOrientation(LinearLayout.HORIZONTAL);
        heading.setGravity(Gravity.START);
        heading.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        TextView headtext = new TextView(this);
        headtext.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodySize + 4);
        headtext.setTextColor(Color.WHITE);
        if (screenWidth >= 720) {
            // On big screens the quarter-width padding on each side keeps the heading text within
            // the middle half.
            headtext.setPadding(screenWidth2 / 4, basePadding * 4, screenWidth2 / 4, 0);
        } else headtext.setPadding(baseMargin, basePadding * 4, baseMargin, 0);
        headtext.setText(getString(R.string.text_intro_long));
        heading.addView(headtext);

        LinearLayout links = new LinearLayout(this);
        links.setOrientation(LinearLayout.HORIZONTAL);
        links.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sizer2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        links.setLayoutParams(sizer2);
        links.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));

        LinearLayout play1List = new LinearLayout(this);
        play1List.setOrientation(LinearLayout.VERTICAL);
        play1List.setGravity(Gravity.CENTER);

        TextView play1Note = new TextView(this);
        play1Note.setText(getString(R.string.view_videos));
        play1Note.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        play1Note.setPadding(basePadding * 2, 0, basePadding * 2, 0);

        play1Note.setTextColor(Color.WHITE);
        play1Note.setGravity(Gravity.CENTER_HORIZONTAL);
        play1Note.setTypeface(null, Typeface.BOLD);
        play1Note.setPadding(0, basePadding * 3, 0,0);
        play1Note.setOnClickListener(view -> {
            String url = "http://www.youtube.com/playlist?list=PLAYLIST_ID";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        });
        play1List.addView(play1Note);
        links.addView(play1List);

        LinearLayout oops = new LinearLayout(this);
        oops.setOrientation(LinearLayout.HORIZONTAL);
        oops.setGravity(Gravity.END | Gravity.BOTTOM);
        oops.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        oops.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView imgText = new TextView(this);
        imgText.setTextColor(Color.WHITE);
        String imgTag = getString(R.string.text_pics_1)
                + "\n"
                + getString(R.string.text_pics_2);
        imgText.setText(imgTag);
        imgText.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodySize + 2);
        imgText.setPadding(0, 0, basePadding * 6, basePadding * 6);
        oops.addView(imgText);

        // This blank strip, 140 dp tall, pushes the heading down from the top of the screen.
        int borderHeight = (int) (140 * density);
        View border = new LinearLayout(this);
        border.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        border.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, borderHeight));
        cellGroup.addView(border);
        cellGroup.addView(heading);
        cellGroup.addView(links);
        // The overlay is added on top of the existing content rather than replacing it, so the
        // screen stays underneath.
        addContentView(cellGroup, baseParms);

    }
    /**
     * Formats with the app's chosen decimal separator rather than the device locale. Any value
     * other than "." selects the comma style. decimalSeparator must be set before this is called.
     */
    public String formatNumber(double value){
        final String PATTERN = "###,###.###";
        DecimalFormatSymbols unusualSymbols = new DecimalFormatSymbols();
        // The grouping mark is always the other symbol, so the two never collide. For example,
        // 1234.5678 becomes "1,234.57" or "1.234,57".
        if (decimalSeparator.equals(".")) {
            unusualSymbols.setDecimalSeparator('.');
            unusualSymbols.setGroupingSeparator(',');
        } else {
            unusualSymbols.setDecimalSeparator(',');
            unusualSymbols.setGroupingSeparator('.');
        }
        DecimalFormat formatter = new DecimalFormat(PATTERN, unusualSymbols);
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        formatter.setMinimumFractionDigits(0);
        // This caps the output at 2 decimal places, even though the pattern allows 3. Minimum 0
        // means 3.0 prints as "3". HALF_UP turns 0.125 into "0.13", where the default half-even
        // would give "0.12".
        formatter.setMaximumFractionDigits(2);
        return formatter.format(value);
    }

    /**
     * The overlay is built only when the user presses OK.
     */
    public void showNoticeDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("")
                .setMessage(getString(R.string.alert_intro))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        buildOverlay();

                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Removes the rubric at settings.maxIndex from both Firebase locations keyed by its criterion.
     * Both locations must go, or the class list keeps pointing at a rubric with no details. The
     * in-memory rubrics list is not changed here.
     */
    public void deleteRubric(){
        // The index is captured before maxIndex is adjusted, so both removals below still address
        // the rubric being deleted.
        int currentIndex = GlobalVar.settings.maxIndex;
        // When the deleted rubric is the last entry, maxIndex steps back so it stays in range if
        // that entry leaves the list. With only one rubric it becomes -1.
        if (currentIndex == GlobalVar.rubrics.size()-1){
            GlobalVar.settings.maxIndex --;
        }
        mFirebaseDatabase.getReference().child("users").child(mAuth.getUid() +  "/rubricDetails/" + ((Rubric) GlobalVar.rubrics.get(currentIndex)).criterion).removeValue();
        // The class entry is the one selected by settings.minIndex.
        mFirebaseDatabase.getReference().child("users").child(mAuth.getUid() +  "/classInfo/" + ((ClassInfo) GlobalVar.pendingNames.get(GlobalVar.settings.minIndex)).key + "/rubricList/" + ((Rubric) GlobalVar.rubrics.get(currentIndex)).criterion).removeValue();
    }

    /**
     * Menu item ids 0, 1 and 2 map to the sort modes "first", "last" and "id". sortLists reads the
     * same strings.
     */
    public void showSortMenu() {
        PopupMenu sortMenu = new PopupMenu(this, bottomBar);
        sortMenu.getMenu().add(0, 0, 0, getString(R.string.first_last));
        sortMenu.getMenu().add(0, 1, 0, getString(R.string.last_first));
        sortMenu.getMenu().add(0, 2, 0, getString(R.string.enroll_id));
        sortMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                if (menuItem.getItemId() == 0) {
                    // settings is reached through the instance here, but it is the same static
                    // field that sortLists reads.
                    mGlobalVar.settings.scoreSource = "first";
                    mPrefsEditor.putString("sortOptions", "first");
                }
                if (menuItem.getItemId() == 1) {
                    mGlobalVar.settings.scoreSource = "last";
                    mPrefsEditor.putString("sortOptions", "last");
                }
                if (menuItem.getItemId() == 2) {
                    mGlobalVar.settings.scoreSource = "id";
                    mPrefsEditor.putString("sortOptions", "id");
                }
                // commit writes synchronously, so the "sortOptions" choice is saved before the
                // lists are re-sorted.
                mPrefsEditor.commit();
                // sortLists falls back to index 0 when no earlier selection matches, so an empty
                // list must not reach it.
                if (mGlobalVar.criteria.size() > 0) {
                    sortLists();
                } else showMessage(getString(R.string.no_changes), getString(R.string.no_students));
                return true;
            }
        });

        sortMenu.show();
    }
    /**
     * A selectedIndex of -1 means nothing is selected. Any other value must be a valid index into
     * criteria.
     */
    public void updateStudentButton(){
        if (GlobalVar.settings.selectedIndex != -1) {
            studentButton.setText(((GradeRecord) GlobalVar.criteria.get(GlobalVar.settings.selectedIndex)).school
                    + ", "
                    + ((GradeRecord) GlobalVar.criteria.get(GlobalVar.settings.selectedIndex)).weaknesses);
        } else studentButton.setText("No students");

    }
    /**
     * Re-sorts both lists by settings.scoreSource, then restores the selected row. Any mode other
     * than "first" or "last" uses the single-key sort in the last branch.
     */
    public void sortLists(){

        if (GlobalVar.settings.scoreSource.equals("first")){
            // List.sort is stable, so two passes give a two-key order: the later pass sets the
            // primary key and the earlier one breaks ties. Here criteria ends up ordered by
            // weaknesses, then school. studentScores ends up ordered by firstName, then lastName.
            // Swapping the passes swaps the keys.
            GlobalVar.criteria.sort(new Comparator<GradeRecord>() {
                @Override
                public int compare(GradeRecord a, GradeRecord b) {
                    return a.school.compareTo(b.school);
                }
            });
            GlobalVar.criteria.sort(new Comparator<GradeRecord>() {
                @Override
                public int compare(GradeRecord a, GradeRecord b) {
                    return a.weaknesses.compareTo(b.weaknesses);
                }
            });
            studentScores.sort(new Comparator<StudentScores>() {
                @Override
                public int compare(StudentScores a, StudentScores b) {
                    return a.lastName.compareTo(b.lastName);
                }
            });
            studentScores.sort(new Comparator<StudentScores>() {
                @Override
                public int compare(StudentScores a, StudentScores b) {
                    return a.firstName.compareTo(b.firstName);
                }
            });
        } else if (GlobalVar.settings.scoreSource.equals("last")){
            // The same two-pass scheme in reverse: criteria ends up by school, then weaknesses.
            // studentScores ends up by lastName, then firstName.
            GlobalVar.criteria.sort(new Comparator<GradeRecord>() {
                @Override
                public int compare(GradeRecord a, GradeRecord b) {
                    return a.weaknesses.compareTo(b.weaknesses);
                }
            });
            GlobalVar.criteria.sort(new Comparator<GradeRecord>() {
                @Override
                public int compare(GradeRecord a, GradeRecord b) {
                    return a.school.compareTo(b.school);
                }
            });
            studentScores.sort(new Comparator<StudentScores>() {
                @Override
                public int compare(StudentScores a, StudentScores b) {
                    return a.firstName.compareTo(b.firstName);
                }
            });
            studentScores.sort(new Comparator<StudentScores>() {
                @Override
                public int compare(StudentScores a, StudentScores b) {
                    return a.lastName.compareTo(b.lastName);
                }
            });
        } else {
            // A single key, so one pass per list is enough.
            GlobalVar.criteria.sort(new Comparator<GradeRecord>() {
                @Override
                public int compare(GradeRecord a, GradeRecord b) {
                    return a.grade.compareTo(b.grade);
                }
            });
            studentScores.sort(new Comparator<StudentScores>() {
                @Override
                public int compare(StudentScores a, StudentScores b) {
                    return a.sortKey.compareTo(b.sortKey);
                }
            });
        }

        // retain previous selection
        int spot = -1;
        // There is no break, so if several rows share the stored firstName, the last of them is
        // selected.
        for (int y = 0; y < GlobalVar.criteria.size(); y++) {
            if (((GradeRecord) GlobalVar.criteria.get(y)).firstName.equals(GlobalVar.settings.comment)) spot = y;
        }
        // When the earlier selection is found, only the index moves. The button and grid are not
        // redrawn on this path.
        if (spot != -1) {
            GlobalVar.settings.selectedIndex = spot;
        } else {
            // With no match, the first row is selected and its firstName becomes the stored
            // selection. This reads index 0, so criteria must not be empty here.
            GlobalVar.settings.selectedIndex = 0;
            GlobalVar.settings.comment = ((GradeRecord) GlobalVar.criteria.get(GlobalVar.settings.selectedIndex)).firstName;
            studentButton.setText(((GradeRecord) GlobalVar.criteria.get(GlobalVar.settings.selectedIndex)).school + " " +
                    ((GradeRecord) GlobalVar.criteria.get(GlobalVar.settings.selectedIndex)).weaknesses);
            refreshScoreGrid();
        }
    }

}
