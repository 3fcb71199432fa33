/*
 * Shows one student's results across every rubric of the selected class and exports them as PDF
 * reports. onCreate builds the screen and starts loadRubricDetails, which reads all rubric details
 * once from Firebase, parses every rubric and student score, fills the score arrays and totals,
 * and then calls renderTable. renderTable, buildReportHtml and the per-rubric export all read
 * those arrays at app.selection.selectedIndex, which the footer buttons and the name popup move
 * before redrawing. The summary PDF comes from buildReportHtml. A per-rubric PDF goes through
 * showPreview, whose PreviewClient measures the page, sets pageSize and then calls exportItemPdf.
 */
package com.apps.ips.rubricscorer3;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationBarView;
import com.google.common.io.BaseEncoding;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The launching intent must supply the string extras deviceType and mode, because onCreate
 * compares both with equals. The class shown is the one at app.selection.classIndex.
 */
public class StudentSummary extends AppCompatActivity {

    /**
     * Passed to getSharedPreferences so that the UserDB preferences file is private to this app.
     */
    int privateMode=MODE_PRIVATE;
    /**
     * Row bound for the score arrays and totals. app.studentList must not hold more students than
     * this, or loadRubricDetails writes past the end of the arrays.
     */
    int maxStudents = 200;
    /**
     * Column bound for the score arrays. app.rubrics must not hold more entries than this.
     */
    int maxItems = 100;

    //Instance State Variables
    SharedPreferences.Editor prefsEditor;
    /**
     * Holds the showCumulativeTotal flag so it persists between visits. prefsEditor is taken from
     * it in onCreate and writes the flag back.
     */
    SharedPreferences prefs;

    /**
     * Entries are appended rubric by rubric and, within each rubric, student by student, one per
     * student whether or not a score node exists. The entry for rubric r and student s therefore
     * sits at r * studentList.size() + s; with 30 students, rubric 2 and student 5 sit at 65.
     */
    List studentResults = new ArrayList<>();  //StudentScores objects for each rubric and student
    /**
     * Holds one RubricData per entry of app.rubrics, in the same order, so a rubric index from
     * renderTable is also an index here.
     */
    List rubricItems = new ArrayList<>();  //Object to hold parsed rubric data

    /**
     * These arrays are sized from maxStudents and maxItems when the instance is created, and Java
     * runs field initializers in textual order, so those two fields must stay declared above this
     * line. Rows are students, indexed like app.studentList, and columns are rubrics, indexed like
     * app.rubrics. The value -100 in any cell means the student has no stored score for that
     * rubric.
     */
    String[][] gradeLabels = new String[maxStudents][maxItems];

    /**
     * Points earned, taken from results[0] of computeResults, or -100 when there is no score. The
     * screen shows it over maxScores, for example 7.5/10.
     */
    double[][] rawScores = new double[maxStudents][maxItems];

    /**
     * Percentages on a 0 to 100 scale, taken from results[1]. They are compared directly with
     * app.selection.highScore and lowScore for colouring, and divided by 100 before percent
     * formatting.
     */
    double[][] percentScores = new double[maxStudents][maxItems];

    /**
     * Weighted points, taken from results[2]. Only cells that are not -100 are added into a
     * student's cumulative total.
     */
    double[][] weightedScores = new double[maxStudents][maxItems];

    /**
     * Weighted maximum, taken from results[4]. It is paired with weightedScores both in the
     * weighted column and in the cumulative denominator.
     */
    double[][] weightedMaxes = new double[maxStudents][maxItems];

    /**
     * Unweighted maximum, taken from results[3]. It is the denominator shown beside rawScores.
     */
    double[][] maxScores = new double[maxStudents][maxItems];

    /**
     * One preformatted cumulative line per student, written at the end of loadRubricDetails. An
     * entry stays null until that load succeeds, which exportPdf uses as its ready check. It is an
     * empty string when the student has no weighted maximum.
     */
    String[] totals = new String[maxStudents];

    /**
     * Launch mode from the intent. "class" makes the student name tappable to pick another
     * student, and "search" hides the footer; any other value keeps the footer and leaves the name
     * untappable.
     */
    String mode = "";
    String extraText = "";

    /**
     * Device class from the intent; "phone" and "stablet" lock the screen to portrait.
     */
    String deviceType;

    /**
     * Display size in pixels, used for label widths and for the padding of the centred column.
     */
    int screenWidth;
    int screenHeight;

    int widthDp;
    int heightDp;

    boolean pending;

    GlobalVar app;
    /**
     * Both handles are used only by loadRubricDetails, to read the rubricDetails node of the
     * signed-in user.
     */
    FirebaseDatabase database;
    FirebaseAuth auth;

    /**
     * Returning true makes the inflated summary_menu visible. onPrepareOptionsMenu then tints its
     * settings icon, and onOptionsItemSelected handles its items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.summary_menu, menu);
        return true;
    }

    /**
     * Builds the whole view tree in code on top of the student_summary layout, then starts the
     * asynchronous score load. The table stays empty until loadRubricDetails finishes and calls
     * renderTable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Content draws behind the system bars after this call. That is why the toolbar inset
        // listener below adds the status bar height as a top margin.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        // UserDB is read for showCumulativeTotal below and written back by the settings dialog.
        prefs = getSharedPreferences("UserDB",privateMode);
        prefsEditor=prefs.edit();

        database=FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();

        // Resolves the theme's selectable background, which gives the student name touch feedback
        // in class mode.
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        // getExtras must not return null here, and both deviceType and mode must be present for
        // the equals calls further down.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        this.deviceType=bundle.getString("deviceType");

        this.mode=bundle.getString("mode");

        app=(GlobalVar)getApplicationContext();

        // Defaults to true, so the cumulative row shows until the user turns it off in the
        // settings dialog.
        showCumulativeTotal=prefs.getBoolean("showCumulativeTotal",true);

        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // spacing is 5 dp converted to pixels; at a density of 2 it is 10 px. Every padding below
        // is a multiple of it.
        density = metrics.density;

        spacing = (int)(5 * density);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // widthDp is the pixel width divided by density, truncated. The 450, 600 and 900 dp
        // breakpoints used throughout compare against it.
        widthDp = (int)(screenWidth / density);
        heightDp=(int)(screenHeight / density);

        // The toolbar is created in code and set as the action bar. It is added as the first child
        // of contentLayout once the content view exists.
        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        setSupportActionBar(toolbar);
        toolbar.setTitle("");

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The up arrow raises android.R.id.home, and onOptionsItemSelected answers it by finishing
        // the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs whenever insets are applied to the toolbar. Its top margin becomes the status bar
        // height, and the insets are reported as consumed.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets statusBarInsets = insets.getInsets(
                    WindowInsetsCompat.Type.statusBars()
            );

            Log.e("TAP4", statusBarInsets.top+"");
            Insets nav=insets.getInsets(
                    WindowInsetsCompat.Type.navigationBars()
            );

            Log.e("TAP4", nav.bottom+"");

            // Apply top margin dynamically
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) v.getLayoutParams();

            // The cast above needs margin-capable layout params. The toolbar has them because it
            // sits in contentLayout, a LinearLayout, whose params extend MarginLayoutParams.
            params.topMargin = statusBarInsets.top;
            v.setLayoutParams(params);

            return WindowInsetsCompat.CONSUMED;
        });

        // The layout must contain summaryContentLayout and summaryFooter; everything else on the
        // screen is added in code.
        setContentView(R.layout.student_summary);

        contentLayout=(LinearLayout)findViewById(R.id.summaryContentLayout);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        contentLayout.addView(toolbar);

        bottomNav = (BottomNavigationView)findViewById(R.id.summaryFooter);
        bottomNav.setBackgroundColor(ContextCompat.getColor(this, R.color.light_gray));

        bottomNav.setElevation(20);

        bottomNav.inflateMenu(R.menu.summary_footer);
        // Makes group 0 non-checkable, so neither footer button stays highlighted after a tap.
        bottomNav.getMenu().setGroupCheckable(0, false, true);
        bottomNav.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Both buttons return false so the footer never marks an item as selected.
                // Movement is kept between 0 and studentList.size()-1, and an alert is shown at
                // either end.
                switch (item.getItemId()) {
                    case R.id.moveForward:
                        // Only the index moves here. The arrays already hold every student, so
                        // renderTable can redraw without reading the database again.
                        if (app.selection.selectedIndex<app.studentList.size()-1) {
                            app.selection.selectedIndex++;
                            renderTable();
                        }
                        else {
                            showAlert(getString(R.string.noMoreStudents), getString(R.string.endOfList));
                        }
                        return false;

                    case R.id.moveBack:
                        if (app.selection.selectedIndex>0) {
                            app.selection.selectedIndex--;
                            renderTable();
                        }
                        else {
                            showAlert(getString(R.string.noMoreStudents), getString(R.string.top_of_list));
                        }
                        return false;
                }
                return true;
            }
        });

        // In search mode both the footer and the name popup are inactive, so the selected student
        // cannot change on this screen.
        if (mode.equals("search")) {
            bottomNav.setVisibility(View.GONE);
        }

        //Set light color scheme
        Drawable overflowIcon = toolbar.getOverflowIcon();
        if (overflowIcon != null) {
            // The drawable is wrapped and mutated before tinting, so the tint applies to this copy
            // rather than to a drawable shared elsewhere.
            Drawable wrapped = DrawableCompat.wrap(overflowIcon);
            DrawableCompat.setTint(wrapped.mutate(), Color.DKGRAY);
            toolbar.setOverflowIcon(wrapped);
        }

        ScrollView scrollView=new ScrollView(this);

        LinearLayout innerLayout = new LinearLayout(this);
        innerLayout.setOrientation(LinearLayout.VERTICAL);
        innerLayout.setClipToPadding(false);

        // Above 600 dp the content is held to a centred 600 dp column. At 1600 px wide and density
        // 2, widthDp is 800 and the column is 1200 px, so 200 px pads each side.
        if (widthDp>600) {
            innerLayout.setPadding((screenWidth - (int)(600 * density))/2, spacing, (screenWidth - (int)(600 * density))/2, spacing*2);
        }
        else {
            innerLayout.setPadding(spacing*2, spacing, spacing*2, spacing*2);
        }

        scrollView.addView(innerLayout);

        // Holds the "Last, First" name that renderTable writes. Its colour and tap behaviour
        // depend on mode.
        studentView=new TextView(this);
        if (mode.equals("class")) {
            studentView.setTextColor(ContextCompat.getColor(this, R.color.purple));
        }
        else {
            studentView.setTextColor(ContextCompat.getColor(this, R.color.navy));
        }

        // The name and class labels share one row. Each is half the screen wide on narrow
        // displays, a third above 600 dp and a quarter above 900 dp.
        if (widthDp > 900) {
            studentView.setWidth(screenWidth/4);
        }
        else if (widthDp>600) {
            studentView.setWidth(screenWidth/3);
        }
        else {
            studentView.setWidth(screenWidth/2);
        }

        studentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        studentView.setPadding(spacing*2, spacing*2, spacing, spacing*2);

        // Only class mode gets the touch background, matching the only mode in which the click
        // handler below does anything.
        if (mode.equals("class")) {
            studentView.setBackgroundResource(outValue.resourceId);
        }

        studentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode.equals("class")) {
                    selectStudentPopup(studentView);
                }
            }
        });

        classNameView=new TextView(this);
        if (widthDp > 900) {
            classNameView.setWidth(screenWidth/4);
        }
        else if (widthDp>600) {
            classNameView.setWidth(screenWidth/3);
        }
        else {
            classNameView.setWidth(screenWidth/2);
        }

        classNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        classNameView.setPadding(spacing*2, spacing*2, spacing, spacing*2);

        LinearLayout nameLayout=new LinearLayout(this);
        nameLayout.setOrientation(LinearLayout.HORIZONTAL);
        nameLayout.addView(studentView);
        nameLayout.addView(classNameView);

        // app.selection.classIndex must index a valid entry in app.classList. That entry's name
        // labels the portfolio here and in every report.
        classNameView.setText(app.classList.get(app.selection.classIndex).label);

        // Card that renderTable clears and refills with one row per rubric, plus the optional
        // total row.
        rowsLayout=new LinearLayout(this);
        rowsLayout.setOrientation(LinearLayout.VERTICAL);
        rowsLayout.setBackgroundResource(R.drawable.rounded_card);
        rowsLayout.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.light_blue2), PorterDuff.Mode.MULTIPLY);
        rowsLayout.setClipToPadding(false);

        rowsLayout.setElevation(5);

        innerLayout.addView(nameLayout);
        innerLayout.addView(rowsLayout);

        contentLayout.addView(scrollView);

        // Called last so the views that renderTable writes into already exist when the load
        // completes.
        loadRubricDetails();
    }

    /**
     * Handles the settings, export and up items. Every case, including up after finish, still
     * reaches super, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.resultsSettings:
                showCumulativeDialog();
                break;
            case R.id.exportPdf:
                exportPdf();
                break;
            case android.R.id.home:
                finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * summary_menu must contain resultsSettings with an icon, since both are dereferenced every
     * time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //Set light color scheme
        MenuItem settingsItem = menu.findItem(R.id.resultsSettings);
        settingsItem.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.dark_blue), PorterDuff.Mode.MULTIPLY);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Lets the user toggle the cumulative total row. The checkbox starts from showCumulativeTotal,
     * and only Save changes anything.
     */
    public void showCumulativeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LinearLayout alertLayout = new LinearLayout(this);
        alertLayout.setOrientation(LinearLayout.VERTICAL);
        alertLayout.setPadding(spacing, spacing, spacing, spacing);

        LinearLayout layoutCheckBox = new LinearLayout(this);
        layoutCheckBox.setOrientation(LinearLayout.HORIZONTAL);
        layoutCheckBox.setPadding(spacing, spacing, spacing, spacing);

        final CheckBox showCumulative=new CheckBox (this);

        LinearLayout layoutText = new LinearLayout(this);
        layoutText.setOrientation(LinearLayout.VERTICAL);

        TextView showCumulativeText=new TextView(this);
        showCumulativeText.setText(getString(R.string.showCumulativeCaption));
        showCumulativeText.setPadding(spacing*2, spacing, spacing, spacing);
        showCumulativeText.setSingleLine(false);
        showCumulativeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        showCumulativeText.setTextColor(ContextCompat.getColor(this, R.color.dark_blue3));

        layoutText.addView(showCumulativeText);
        layoutCheckBox.addView(showCumulative);
        layoutCheckBox.addView(layoutText);

        if (showCumulativeTotal) {
            showCumulative.setChecked(true);
        }
        else {
            showCumulative.setChecked(false);
        }

        alertLayout.addView(layoutCheckBox);

        builder.setTitle(getString(R.string.settingsHeading));
        builder.setView(alertLayout);
        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (showCumulative.isChecked()) {
                    showCumulativeTotal=true;
                }
                else {
                    showCumulativeTotal=false;
                }

                // commit writes synchronously before the redraw. buildReportHtml reads the same
                // field, so later PDFs follow the new setting too.
                prefsEditor.putBoolean("showCumulativeTotal", showCumulativeTotal);
                prefsEditor.commit();
                renderTable();
            }
        });

        // Cancel leaves both the flag and the stored preference untouched.
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        builder.show();
    }

    /**
     * Rebuilds the score card for app.selection.selectedIndex from the arrays filled by
     * loadRubricDetails, reading only that row. The visible columns follow app.selection's
     * showLetterGrade, showAverage, showPercent and showTotal flags.
     */
    public void renderTable() {

        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        LinearLayout layoutRow;
        LinearLayout layoutCell;
        TextView itemName;
        TextView itemScore;

        // selectedIndex must be a valid index into app.studentList, which the nav buttons and the
        // popup enforce.
        studentView.setText(app.studentList.get(app.selection.selectedIndex).lastName + ", " + app.studentList.get(app.selection.selectedIndex).displayName);
        // Clearing first keeps rows from piling up on repeated calls from the footer, the popup
        // and the settings dialog.
        rowsLayout.removeAllViews();

        // Column widths in pixels: 180 dp for the rubric name and 75 dp for each score column. At
        // density 2 these are 360 and 150 px.
        int nameWidth=(int)(180*density);
        int scoreWidth=(int)(75*density);
        int finalWidth=(int)(75*density);
        int ratioWidth=(int)(75*density);

        // roundedFormat drops trailing zeros, so 8.0 prints as 8, 7.5 as 7.5 and 2.333 as 2.33.
        // percentFormat multiplies by 100 and keeps one decimal, so 0.875 prints as 87.5%.
        DecimalFormat roundedFormat = new DecimalFormat("#.##");
        roundedFormat.setMaximumFractionDigits(2);
        roundedFormat.setMinimumFractionDigits(0);

        DecimalFormat percentFormat = new DecimalFormat("#.#%");
        percentFormat.setMaximumFractionDigits(1);

        // One row per rubric in app.rubrics order, so column i of every array belongs to the
        // rubric shown in this row.
        for (int i=0; i<app.rubrics.size(); i++) {

            layoutRow=new LinearLayout(this);
            layoutRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Below 600 dp the score cells drop under the rubric name instead of sitting beside
            // it.
            if (widthDp<600) {
                layoutRow.setOrientation(LinearLayout.VERTICAL);
            }
            else {
                layoutRow.setOrientation(LinearLayout.HORIZONTAL);
            }

            layoutRow.setPadding(spacing*3, spacing, spacing, spacing);

            LinearLayout nameLayout=new LinearLayout(this);
            nameLayout.setOrientation(LinearLayout.HORIZONTAL);
            nameLayout.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout buttonLayout=new LinearLayout(this);
            MaterialButton pdfButton = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
            // The tag carries the rubric index, so the shared pdfClickListener knows which rubric
            // to export.
            pdfButton.setTag(i);
            pdfButton.setInsetBottom(spacing*2);
            pdfButton.setInsetTop(spacing*2);
            pdfButton.setText("PDF");
            pdfButton.setOnClickListener(pdfClickListener);
            buttonLayout.addView(pdfButton);
            itemName = new TextView(this);
            itemName.setText(app.rubrics.get(i).comment);
            itemName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            itemName.setTextColor(ContextCompat.getColor(this, R.color.dark_blue3));

            // Under 450 dp the name keeps its natural width instead of the fixed 180 dp column.
            if (widthDp>=450) {
                itemName.setWidth(nameWidth);
            }

            itemName.setPadding(spacing*2, spacing, spacing, spacing);
            nameLayout.addView(buttonLayout);
            nameLayout.addView(itemName);
            layoutRow.addView(nameLayout);

            layoutCell=new LinearLayout(this);
            layoutCell.setOrientation(LinearLayout.HORIZONTAL);

            // A percent of -100 means the rubric has no score. A single red placeholder three
            // score columns wide then replaces every column.
            if (percentScores[app.selection.selectedIndex][i] == -100) {
                itemScore = new TextView(this);
                itemScore.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                itemScore.setWidth(3 * scoreWidth);
                itemScore.setPadding(spacing, spacing, spacing, spacing);
                itemScore.setGravity(Gravity.CENTER);
                itemScore.setText(getString(R.string.notArchivedShort));
                itemScore.setTextColor(ContextCompat.getColor(this, R.color.light_red));
                layoutCell.addView(itemScore);
                layoutRow.addView(layoutCell);
            }
            else {
                // Enabled columns are added in the fixed order grade, points, percent, weighted.
                // buildReportHtml uses the same order for its header and cells.
                if (app.selection.showLetterGrade) {
                    itemScore = new TextView(this);
                    itemScore.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    itemScore.setWidth(scoreWidth);
                    itemScore.setPadding(spacing, spacing, spacing, spacing);
                    itemScore.setGravity(Gravity.END);

                    if (rawScores[app.selection.selectedIndex][i] == -100) {
                        itemScore.setText("");
                    } else {
                        // Colour tiers compare the 0 to 100 percent with app.selection's
                        // thresholds: at or above highScore is green, at or above lowScore is
                        // yellow, and anything lower is red. With thresholds of 80 and 60, a score
                        // of 72 shows yellow.
                        if (percentScores[app.selection.selectedIndex][i] >= app.selection.highScore) {
                            itemScore.setTextColor(greenColor);
                        } else if (percentScores[app.selection.selectedIndex][i] >= app.selection.lowScore) {
                            itemScore.setTextColor(yellowColor);
                        } else {
                            itemScore.setTextColor(ContextCompat.getColor(this, R.color.light_red));
                        }

                        itemScore.setText(gradeLabels[app.selection.selectedIndex][i]);
                    }

                    layoutCell.addView(itemScore);
                }

                if (app.selection.showAverage) {
                    itemScore = new TextView(this);
                    itemScore.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    itemScore.setWidth(scoreWidth);
                    itemScore.setPadding(spacing, spacing, spacing, spacing);
                    itemScore.setGravity(Gravity.END);
                    if (rawScores[app.selection.selectedIndex][i] == -100) {
                        itemScore.setText("");
                    } else {
                        if (percentScores[app.selection.selectedIndex][i] >= app.selection.highScore) {
                            itemScore.setTextColor(greenColor);
                        } else if (percentScores[app.selection.selectedIndex][i] >= app.selection.lowScore) {
                            itemScore.setTextColor(yellowColor);
                        } else {
                            itemScore.setTextColor(ContextCompat.getColor(this, R.color.light_red));
                        }

                        // Shown as points earned over the unweighted maximum, for example 7.5/10.
                        itemScore.setText(roundedFormat.format(rawScores[app.selection.selectedIndex][i]) + "/" + roundedFormat.format(maxScores[app.selection.selectedIndex][i]));
                    }

                    layoutCell.addView(itemScore);
                }

                if (app.selection.showPercent) {
                    itemScore = new TextView(this);
                    itemScore.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    // The percent column is narrowed by two spacings and the weighted column
                    // widened by the same amount, so together they still take two 75 dp widths.
                    itemScore.setWidth(ratioWidth - spacing * 2);
                    itemScore.setPadding(spacing, spacing, spacing, spacing);
                    itemScore.setGravity(Gravity.END);
                    if (percentScores[app.selection.selectedIndex][i] == -100) {
                        itemScore.setText("");
                    } else {
                        if (percentScores[app.selection.selectedIndex][i] >= app.selection.highScore) {
                            itemScore.setTextColor(greenColor);
                        } else if (percentScores[app.selection.selectedIndex][i] >= app.selection.lowScore) {
                            itemScore.setTextColor(yellowColor);
                        } else {
                            itemScore.setTextColor(ContextCompat.getColor(this, R.color.light_red));
                        }

                        // The value is divided by 100 because percentFormat multiplies by 100:
                        // 87.5 becomes 0.875 and prints as 87.5%.
                        itemScore.setText(percentFormat.format(percentScores[app.selection.selectedIndex][i] / 100));
                    }

                    layoutCell.addView(itemScore);
                }

                if (app.selection.showTotal) {
                    itemScore = new TextView(this);
                    itemScore.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    itemScore.setWidth(finalWidth + spacing * 2);
                    itemScore.setPadding(spacing, spacing, spacing, spacing);
                    itemScore.setGravity(Gravity.END);
                    // This column tests weightedScores for the unscored marker, while its colour
                    // still follows the percent.
                    if (weightedScores[app.selection.selectedIndex][i] == -100) {
                        itemScore.setText("");
                    } else {
                        if (percentScores[app.selection.selectedIndex][i] >= app.selection.highScore) {
                            itemScore.setTextColor(greenColor);
                        } else if (percentScores[app.selection.selectedIndex][i] >= app.selection.lowScore) {
                            itemScore.setTextColor(yellowColor);
                        } else {
                            itemScore.setTextColor(ContextCompat.getColor(this, R.color.light_red));
                        }

                        // Weighted points over weighted maximum, the same pair that is added into
                        // the cumulative total.
                        itemScore.setText(roundedFormat.format(weightedScores[app.selection.selectedIndex][i]) + "/" + roundedFormat.format(weightedMaxes[app.selection.selectedIndex][i]));
                    }

                    layoutCell.addView(itemScore);
                }

                layoutRow.addView(layoutCell);
            }

            rowsLayout.addView(layoutRow);
        }

        //New row to render cumulative score if marked as visible
        if (app.selection.showTotal && showCumulativeTotal) {
            LinearLayout layoutFinal=new LinearLayout(this);
            layoutFinal.setOrientation(LinearLayout.HORIZONTAL);
            layoutFinal.setPadding(spacing*3, spacing, spacing, spacing);

            TextView finalLabel=new TextView(this);
            finalLabel.setText(getString(R.string.total) + ":");
            finalLabel.setGravity(Gravity.END);
            finalLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            finalLabel.setWidth(nameWidth);
            finalLabel.setPadding(spacing, spacing, spacing, spacing);

            TextView finalValue = new TextView(this);
            finalValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            finalValue.setPadding(spacing, spacing, spacing, spacing);
            // totals holds an empty string when the student has no weighted maximum, in which case
            // the label shows with no value after it.
            finalValue.setText(totals[app.selection.selectedIndex]);

            finalLabel.setTextColor(ContextCompat.getColor(this, R.color.dark_blue3));
            finalValue.setTextColor(ContextCompat.getColor(this, R.color.dark_blue3));

            layoutFinal.addView(finalLabel);
            layoutFinal.addView(finalValue);
            rowsLayout.addView(layoutFinal);
        }
    }

    /**
     * Reads back the rubric index that renderTable stored as the button tag, then starts the
     * measured preview that leads to a per-rubric PDF.
     */
    View.OnClickListener pdfClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int rubricIndex=(int)v.getTag();
            showPreview(rubricIndex);
        }
    };

    /**
     * This loads one rubric's report into an off-screen WebView. Once the page has settled, it
     * picks a page size from the measured layout and starts the per-rubric PDF export.
     */
    class PreviewClient extends WebViewClient {
        /**
         * The rubric being exported, and the WebView whose content height is measured once the
         * page has settled.
         */
        final int rubricIndex;
        final WebView webView;

        /**
         * Runs after the delay posted in onPageFinished. It reads rubricItems at rubricIndex,
         * writes the shared pageSize field and then calls exportItemPdf, which reads that field.
         */
        class PageReadyTask implements Runnable {
            final WebView view;

            PageReadyTask(WebView v) {
                this.view = v;
            }

            @Override
            public void run() {
                // An editable rubric counts as one extra column, alongside the comment columns, in
                // the orientation test below.
                boolean freeTextEnabled =
                        ((RubricData)rubricItems.get(rubricIndex)).editable;
                int commentCount =
                        ((RubricData)rubricItems.get(rubricIndex)).comments.size();

                // Landscape is used when the comment count, plus one if free text is enabled,
                // reaches the number of criteria.
                boolean landscape =
                        (freeTextEnabled ? 1 : 0) + commentCount
                                >= ((RubricData)rubricItems.get(rubricIndex)).criteria.size();

                // Determine page size: "B" for larger layouts, "A" for smaller
                if (((RubricData)rubricItems.get(rubricIndex)).comments.size() > 7) {
                    // More than seven comment columns always selects size B, whatever the
                    // orientation.
                    pageSize = "B";
                } else if (landscape) {
                    // In landscape the limit is the width divided by 1.3. With a 1000 px wide
                    // view, content taller than about 769 picks B.
                    pageSize = webView.getContentHeight() > view.getWidth() / 1.3 ? "B" : "A";
                } else {
                    // In portrait the limit is the width times 1.3. With a 1000 px view, content
                    // taller than 1300 picks B and anything shorter picks A.
                    pageSize = webView.getContentHeight() > view.getWidth() * 1.3 ? "B" : "A";
                }

                // The WebView measured here is used only for sizing; exportItemPdf renders the
                // same report again in a new WebView.
                exportItemPdf(rubricIndex, landscape);
            }
        }

        PreviewClient(int rubricIndex, WebView webView) {
            this.rubricIndex = rubricIndex;
            this.webView = webView;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Handler() binds to the calling thread's looper, and onPageFinished runs on the main
            // thread, so PageReadyTask runs there 500 ms later.
            super.onPageFinished(view, url);

            // Delay 500ms before measuring the WebView content
            Handler handler = new Handler();
            handler.postDelayed(new PageReadyTask(view), 500);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning false lets the WebView handle any navigation itself instead of passing it
            // to another app.
            return false;
        }
    }

    /**
     * Builds the single-rubric report for the selected student and loads it into a WebView that is
     * never shown. PreviewClient takes over once the page finishes.
     */
    public void showPreview(int rubricIndex) {

        // The StudentScores entry sits at the same rubric-major position that exportItemPdf uses.
        String src=new ReportGenerator().buildReportHtml(this, app.classList.get(app.selection.classIndex).label, (RubricData)rubricItems.get(rubricIndex), (StudentScores)studentResults.get((app.studentList.size() * rubricIndex) + app.selection.selectedIndex));

        //Create dummy container to host the WebView
        LinearLayout dummy = new LinearLayout(this);
        // The container is never attached to a window. The explicit layout call below is what
        // gives the WebView a size to render at.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1000, 500);
        dummy.setLayoutParams(params);

        //Create the WebView
        final WebView webView = new WebView(this);

        //Add the WebView to the dummy container
        dummy.addView(webView);

        //Set dimensions for initial loading
        //Use a wider layout when the comment count exceeds the criteria count by two or more
        if (((RubricData)rubricItems.get(rubricIndex)).comments.size()>=((RubricData)rubricItems.get(rubricIndex)).criteria.size()+2) {
            // For example, 3 criteria and 5 comments give 5 >= 5, so the view is laid out 1300 px
            // wide; with 4 comments it stays at 1000 px.
            webView.layout(0, 0, 1300, 500);
        }
        else {
            webView.layout(0, 0, 1000, 500);
        }

        //Set Zoom Levels
        webView.getSettings().setLoadWithOverviewMode(true);
        // These settings and the initial scale of 100 fix how the page lays out against the 1000
        // or 1300 px width that PageReadyTask later compares with.
        webView.getSettings().setUseWideViewPort(true);
        webView.setInitialScale(100);

        webView.loadDataWithBaseURL(null, src, "text/HTML", "UTF-8", null);

        // PreviewClient receives onPageFinished for this load and schedules the delayed
        // measurement.
        webView.setWebViewClient(new PreviewClient(rubricIndex, webView));
    }

    /**
     * Reads the whole rubricDetails node of the signed-in user once. For each rubric and student
     * it then fills rubricItems, studentResults, the score arrays and totals, and draws the table.
     * A failed read returns without drawing, which leaves the lists empty and totals null.
     */
    public void loadRubricDetails() {
        Task<DataSnapshot> callResults;

        // get() fetches the node once rather than listening, so later database changes do not
        // update this screen.
        callResults=database.getReference("users/"+auth.getUid()+"/rubricDetails").get();
        callResults.addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {

                if (!task.isSuccessful()) {
                    return;
                }

                int i, j, k;
                // Per-student running sums of weighted scores and weighted maxima over all scored
                // rubrics, turned into totals after the loop.
                double[] rubricSums=new double[maxStudents];
                double[] rubricMaxes=new double[maxStudents];

                for (j=0; j<app.studentList.size(); j++) {
                    rubricSums[j]=0;
                    rubricMaxes[j]=0;
                }

                DataSnapshot dataSnapshot=(DataSnapshot)task.getResult();
                ReportGenerator reportGen=new ReportGenerator();

                for (i=0; i<app.rubrics.size(); i++) {
                    // A rubric with no node under rubricDetails is parsed from the empty node, so
                    // rubricItems and studentResults stay aligned with app.rubrics.
                    {
                        // The rubric's node is found by app.rubrics.get(i).criterion, and its
                        // comment text is also passed to parseRubric. Every later lookup for this
                        // rubric uses the same node.
                        RubricData currentRubricItem = reportGen.parseRubric(app.rubrics.get(i).comment, app.rubrics.get(i).criterion, dataSnapshot.child(app.rubrics.get(i).criterion));
                        rubricItems.add(currentRubricItem);

                        // Each student gets exactly one studentResults entry per rubric from
                        // whichever branch below applies. This keeps the rubric-major index
                        // arithmetic valid.
                        for (j=0; j<app.studentList.size(); j++) {
                            // A score exists only when the rubric node has a scores child keyed by
                            // the student's id.
                            if (dataSnapshot.child(app.rubrics.get(i).criterion).hasChild("scores/" + app.studentList.get(j).id)) {
                                DataSnapshot studentDataSnapshot=dataSnapshot.child(app.rubrics.get(i).criterion).child("scores/" + app.studentList.get(j).id);
                                // The criteria and comment counts of the parsed rubric tell
                                // parseScores how many entries to expect for this student.
                                StudentScores currentStudentScore = reportGen.parseScores(app.studentList.get(j).displayName, app.studentList.get(j).lastName, app.studentList.get(j).studentNumber, currentRubricItem.criteria.size(), currentRubricItem.comments.size(), studentDataSnapshot);
                                currentStudentScore.studentId=app.studentList.get(j).id;
                                currentStudentScore.firstName=app.studentList.get(j).displayName;
                                currentStudentScore.strengths=app.studentList.get(j).strengths;

                                studentResults.add(currentStudentScore);

                                //Compute all descriptive statistics
                                double[] selectedScores = new double[currentStudentScore.scoreValues.size()];

                                for (k=0; k<selectedScores.length; k++) {
                                    selectedScores[k]=currentStudentScore.scoreValues.get(k);
                                }

                                // The first five values of the result are used by position:
                                // earned, percent, weighted, maximum and weighted maximum. They
                                // are stored in the matching arrays below.
                                double[] results = reportGen.computeResults((RubricData)rubricItems.get(i), selectedScores);
                                rawScores[j][i]=results[0];
                                percentScores[j][i]=results[1];
                                weightedScores[j][i]=results[2];
                                gradeLabels[j][i] = reportGen.getGradeLabel(results[1]);
                                weightedMaxes[j][i]=results[4];
                                maxScores[j][i]=results[3];
                                // When the earned value is -100, the percent and weighted cells
                                // are set to -100 as well. renderTable then shows the wide
                                // placeholder, and the rubric stays out of the total.
                                if (results[0]==-100) {
                                    percentScores[j][i]=-100;
                                    weightedScores[j][i]=-100;
                                }
                                // Only scored rubrics add to both sums, so an unscored rubric
                                // changes neither the earned part nor the maximum. Scoring 8 of 10
                                // weighted points on one rubric and nothing on another totals
                                // 8/10, not 8/20.
                                if (weightedScores[j][i]!=-100) {
                                    rubricSums[j]+=weightedScores[j][i];
                                    rubricMaxes[j]+=weightedMaxes[j][i];
                                }
                            }
                            else {
                                // With no score node, every cell gets the -100 marker and the
                                // label that getGradeLabel gives for -100.
                                rawScores[j][i]=-100;
                                percentScores[j][i]=-100;
                                weightedScores[j][i]=-100;
                                gradeLabels[j][i] = reportGen.getGradeLabel(-100d);
                                weightedMaxes[j][i]=-100;
                                maxScores[j][i]=-100;

                                //Create dummy student scores instance
                                List priorChecks = new ArrayList();
                                List priorScores = new ArrayList();
                                List priorComments = new ArrayList();

                                //Build a blank settings list for each criterion
                                for (k=0; k<currentRubricItem.criteria.size(); k++) {
                                    List priorLevelChecks = new ArrayList();

                                    // Each criterion's check list has one false flag per comment
                                    // column, the same shape a parsed entry has.
                                    for (int m=0; m<currentRubricItem.comments.size(); m++) {
                                        priorLevelChecks.add(false);
                                    }

                                    priorChecks.add(priorLevelChecks);
                                    // A score of -100 and an empty comment mark every criterion of
                                    // this placeholder as unscored.
                                    priorScores.add((double)-100);
                                    priorComments.add("");
                                }

                                StudentScores currentStudentScore=new StudentScores(app.studentList.get(j).displayName, app.studentList.get(j).lastName, app.studentList.get(j).studentNumber);
                                currentStudentScore.studentId=app.studentList.get(j).id;
                                currentStudentScore.strengths=app.studentList.get(j).strengths;
                                currentStudentScore.firstName=app.studentList.get(j).displayName;
                                currentStudentScore.selected=priorChecks;
                                currentStudentScore.scoreValues=priorScores;
                                currentStudentScore.comments=priorComments;
                                currentStudentScore.generalComments="";

                                // Added in the slot a parsed entry would take, so showPreview and
                                // exportItemPdf still find this student by position.
                                studentResults.add(currentStudentScore);
                            }
                        }
                    }
                }

                // Totals use grouping and half-up rounding to two places, so 1234.567 prints as
                // 1,234.57.
                NumberFormat scoreFormat = new DecimalFormat("###,###.##");
                scoreFormat.setRoundingMode(RoundingMode.HALF_UP);
                scoreFormat.setMaximumFractionDigits(2);
                scoreFormat.setMinimumFractionDigits(0);

                // The percent inside the total keeps one decimal without a trailing zero: 18 of 24
                // gives 75.0, which prints as 75.
                DecimalFormat roundedFormat=new DecimalFormat("#.#");

                // Each total joins the enabled parts in grade, percent, points order, each
                // followed by three spaces. With 18 of 24 weighted points and percent and total
                // enabled, it reads "75%   18/24   ".
                for (j=0; j<app.studentList.size(); j++) {
                    totals[j]="";
                    // A student with no scored rubric has a maximum of zero and is skipped, which
                    // avoids dividing by zero and leaves the total empty.
                    if (rubricMaxes[j]>0) {
                        if (app.selection.showLetterGrade) {
                            totals[j] +=reportGen.getGradeLabel(100*rubricSums[j]/rubricMaxes[j]) + "   ";
                        }

                        if (app.selection.showPercent) {
                            totals[j] += roundedFormat.format(100*rubricSums[j]/rubricMaxes[j]) + "%   ";
                        }

                        if (app.selection.showTotal) {
                            totals[j] +=scoreFormat.format(rubricSums[j]) + "/" + scoreFormat.format(rubricMaxes[j]) + "   ";
                        }
                    }
                }

                // Runs only after every array and total has been filled.
                renderTable();
            }
        });
    }

    /**
     * Returns the CSS block placed in the head of the summary report. It gives white text to the
     * header cell classes, rounded corners to the outer header cells, and styles the faint rotated
     * watermark.
     */
    public String buildStyle() {
        StringBuilder builder;
        builder = new StringBuilder();
        builder.append("<style>\n");
        builder.append("th.straight {color: #FFFFFF;\n");
        builder.append("padding-top: 7px}\n");
        builder.append("th.roundRight {border-radius: 0 10px 0 0;\n");
        builder.append("    color: #FFFFFF}\n");
        builder.append("th.roundLeft {border-radius: 10px 0 0 0;\n");
        builder.append("color: #FFFFFF}\n");
        builder.append("td.roundBottomRight {border-radius: 0 0 10px 0}\n");
        builder.append("td.roundBottomLeft {border-radius: 0 0 0 10px}\n");
        // The watermark is absolutely positioned and rotated 15 degrees. buildReportHtml adds it
        // only when the app is neither purchased nor subscribed.
        builder.append(".watermark {\n");
        builder.append("    position: absolute;\n");
        builder.append("    color: #929292;\n");
        builder.append("    opacity: 0.25;\n");
        builder.append("    font-size: 130;\n");
        builder.append("    width: 100%;\n");
        builder.append("    transform: rotate(-15deg);\n");
        builder.append("    height: 70%;\n");
        builder.append("    top: 10%;    \n");
        builder.append("    text-align: center;\n");
        builder.append("    z-index: 0;\n");
        builder.append("}");
        builder.append("</style>\n\n");
        return builder.toString();
    }

    /**
     * Builds the summary report for the selected student as one HTML string. It holds an optional
     * logo and header block, the student and class names, a table with one row per rubric and the
     * columns enabled in app.selection, and optionally the cumulative total.
     */
    public String buildReportHtml() {
        int i;

        DecimalFormat roundedFormat=new DecimalFormat("#.##");
        roundedFormat.setMaximumFractionDigits(2);
        roundedFormat.setMinimumFractionDigits(0);

        DecimalFormat percentFormat = new DecimalFormat("#.#%");
        percentFormat.setMaximumFractionDigits(1);

        // The logo is optional and is used only when Logo.png exists in the app's external files
        // directory.
        File logoFile = new File(getExternalFilesDir(null) + "/Logo.png");
        // pdfHeader holds header lines joined by #!, with *! standing for a comma inside a line;
        // both loops below undo this.
        String headerText = GlobalVar.selection.pdfHeader;

        StringBuilder superBuilder=new StringBuilder();

        if (logoFile.exists()) {
            Drawable myIcon = new BitmapDrawable(getResources(), getExternalFilesDir(null) + "/Logo.png");
            Bitmap bitmap = ((BitmapDrawable) myIcon).getBitmap();

            //Encode the image
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            byte[] byteArray = outputStream.toByteArray();
            // The PNG bytes are Base64-encoded into a data URI, so the image travels inside the
            // HTML string itself.
            String encodedImage = BaseEncoding.base64().encode(byteArray);

            //Set image width dynamically
            int logoWidth = bitmap.getWidth()*50/bitmap.getHeight();
            superBuilder.append("<TABLE BORDER=\"0\">");
            superBuilder.append("<TR><TD>");
            superBuilder.append("<img src=\"data:image/png;base64," + encodedImage + "\" width=\"" + logoWidth + "\" height=\"50\">" + "</TD>");
            superBuilder.append("<TD><I>" + "<FONT SIZE=2>");

            // With a logo, the header lines sit in italics in a cell to the right of it.
            String[] headerLines=headerText.split("#!");

            for (int k=0; k<headerLines.length; k++) {
                superBuilder.append(headerLines[k].replace("*!", ",") + "<BR>");
            }

            superBuilder.append("</I></TD></TR>");
            superBuilder.append("</TABLE>");

            superBuilder.append("<BR><BR>");

        }
        else {
            // Without a logo, an empty header adds nothing, not even the blank lines.
            if (!headerText.equals("")) {
                String[] headerLines=headerText.split("#!");

                for (int k=0; k<headerLines.length; k++) {
                    superBuilder.append(headerLines[k].replace("*!", ",") + "<BR>");
                }

                superBuilder.append("<BR><BR>");
            }
        }

        superBuilder.append("<body style='margin:20;'>");
        superBuilder.append("<html><head>" + buildStyle() + "</head>");

        superBuilder.append(app.studentList.get(app.selection.selectedIndex).displayName + " " + app.studentList.get(app.selection.selectedIndex).lastName + "<BR>");
        superBuilder.append(app.classList.get(app.selection.classIndex).label + "<br><br>");

        {
            superBuilder.append("<TABLE BORDER=\"0\" cellpadding=\"6\" style=\"border-collapse:collapse;\">" + "<FONT SIZE=2>");

            // The watermark caption is added only when the app is neither purchased nor
            // subscribed.
            if (!app.isPurchased() && !app.isSubscribed()) {
                superBuilder.append("<div class = \"watermark\"><I>" + getString(R.string.unlicensedCaption) + "</I></div>");
            }

            // The first header cell gets the left rounded corner and the last enabled column gets
            // roundRight. With grade and percent on and points and weighted off, grade is straight
            // and percent is roundRight.
            superBuilder.append("<TR><TH class=\"roundLeft\" bgcolor=\"303AA6\"><B><FONT SIZE=2>" + getString(R.string.questionText) +  "</B></TH>");
            if (app.selection.showLetterGrade) {
                if (app.selection.showAverage || app.selection.showPercent || app.selection.showTotal) {
                    superBuilder.append("<Th class=\"straight\" BGCOLOR=\"303AA6\"><FONT SIZE=2 FONT COLOR=\"FFFFFF\"><B>&nbsp" + getString(R.string.gradeHeading) + "&nbsp</B></Th>");
                }
                else {
                    superBuilder.append("<th class=\"roundRight\" bgcolor=\"303AA6\">&nbsp<FONT SIZE=2><B>&nbsp" + getString(R.string.gradeHeading) + "&nbsp</B></TH>");
                }
            }

            if (app.selection.showAverage) {
                if (app.selection.showPercent || app.selection.showTotal) {
                    superBuilder.append("<Th class=\"straight\" BGCOLOR=\"303AA6\"><FONT SIZE=2 FONT COLOR=\"FFFFFF\"><B>&nbsp" + getString(R.string.outOfLabel) + "&nbsp</B></Th>");
                }
                else {
                    superBuilder.append("<th class=\"roundRight\" bgcolor=\"303AA6\">&nbsp<FONT SIZE=2><B>&nbsp" + getString(R.string.outOfLabel) + "&nbsp</B></TH>");
                }
            }

            if (app.selection.showPercent) {
                if (app.selection.showTotal) {
                    superBuilder.append("<Th class=\"straight\" BGCOLOR=\"303AA6\"><FONT SIZE=2 FONT COLOR=\"FFFFFF\"><B>&nbsp" + getString(R.string.percentHeading) + "&nbsp</B></Th>");
                }
                else {
                    superBuilder.append("<th class=\"roundRight\" bgcolor=\"303AA6\">&nbsp<FONT SIZE=2><B>&nbsp" + getString(R.string.percentHeading) + "&nbsp</B></TH>");
                }
            }

            if (app.selection.showTotal) {
                superBuilder.append("<th class=\"roundRight\" bgcolor=\"303AA6\"><FONT SIZE=2><B>&nbsp" + getString(R.string.scoreCaption) + "&nbsp</B></TH>");
            }

            superBuilder.append("</TR>");

            for (i=0; i<app.rubrics.size(); i++) {
                // Rows alternate between two grey shades by even and odd rubric index.
                if (i % 2 == 0) {
                    superBuilder.append("<TR " + "BGCOLOR=\"#F5F5F5\"" + ">" +"<TD>" + "<FONT SIZE=2>");
                }
                else {
                    superBuilder.append("<TR " + "BGCOLOR=\"#EBEBEB\"" + ">" +"<TD>" + "<FONT SIZE=2>");
                }

                superBuilder.append("&nbsp&nbsp" + app.rubrics.get(i).comment + "&nbsp&nbsp");
                superBuilder.append("</TD>");

                if (app.selection.showLetterGrade) {
                    // Unlike the screen, which shows a single placeholder, the report puts the red
                    // not-archived caption in every enabled column of an unscored rubric.
                    if (rawScores[app.selection.selectedIndex][i] == -100) {
                        // Masking with 0xFFFFFF drops the alpha byte, so the colour prints as six
                        // hex digits for the HTML font colour.
                        String colorhex = String.format("#%06X", (0xFFFFFF & redColor));
                        superBuilder.append("<TD align=\"center\"> " + "<FONT SIZE=2 FONT COLOR = \"" + colorhex + "\">" + getString(R.string.notArchivedShort) + "</TD>");
                    }
                    else {
                        if (percentScores[app.selection.selectedIndex][i] >= app.selection.highScore) {
                            String colorhex = String.format("#%06X", (0xFFFFFF & greenColor));
                            superBuilder.append("<TD align=\"center\">" + "<FONT SIZE=2 FONT COLOR = \"" + colorhex + "\">");
                        }
                        else if (percentScores[app.selection.selectedIndex][i] >= app.selection.lowScore) {
                            String colorhex = String.format("#%06X", (0xFFFFFF & yellowColor));
                            superBuilder.append("<TD align=\"center\">" + "<FONT SIZE=2 FONT COLOR = \"" + colorhex + "\">");
                        }
                        else {
                            String colorhex = String.format("#%06X", (0xFFFFFF & redColor));
                            superBuilder.append("<TD align=\"center\">" + "<FONT SIZE=2 FONT COLOR = \"" + colorhex + "\">");
                        }

                        superBuilder.append(gradeLabels[app.selection.selectedIndex][i] + "</TD>");
                    }
                }

                if (app.selection.showAverage) {
                    if (rawScores[app.selection.selectedIndex][i] == -100) {
                        String colorhex = String.format("#%06X", (0xFFFFFF & redColor));
                        superBuilder.append("<TD align=\"center\"> " + "<FONT SIZE=2 FONT COLOR = \"" + colorhex + "\">" + getString(R.string.notArchivedShort) + "</TD>");
                    }
                    else {
                        if (percentScores[app.selection.selectedIndex][i] >= app.selection.highScore) {
                            String colorhex = String.format("#%06X", (0xFFFFFF & greenColor));
                            superBuilder.append("<TD align=\"center\">" + "<FONT SIZE=2 FONT COLOR = \"" + colorhex + "\">");
                        }
                        else if (percentScores[app.selection.selectedIndex][i] >= app.selection.lowScore) {
                            String colorhex = String.format("#%06X", (0xFFFFFF & yellowColor));
                            superBuilder.append("<TD align=\"center\">" + "<FONT SIZE=2 FONT COLOR = \"" + colorhex + "\">");
                        }
                        else {
                            String colorhex = String.format("#%06X", (0xFFFFFF & redColor));
                            superBuilder.append("<TD align=\"center\">" + "<FONT SIZE=2 FONT COLOR = \"" + colorhex + "\">");
                        }

                        superBuilder.append(roundedFormat.format(rawScores[app.selection.selectedIndex][i]) + "/" + roundedFormat.format(maxScores[app.selection.selectedIndex][i]) + "</TD>");
                    }
                }

                if (app.selection.showPercent) {
                    if (percentScores[app.selection.selectedIndex][i] == -100) {
                        String colorhex = String.format("#%06X", (0xFFFFFF & redColor));
                        superBuilder.append("<TD align=\"center\"> " + "<FONT SIZE=2 FONT COLOR = \"" + colorhex + "\">" + getString(R.string.notArchivedShort) + "</TD>");
                    }
                    else {
                        if (percentScores[app.selection.selectedIndex][i] >= app.selection.highScore) {
                            String colorhex = String.format("#%06X", (0xFFFFFF & greenColor));
                            superBuilder.append("<TD align=\"center\">" + "<FONT SIZE=2 FONT COLOR = \"" + colorhex + "\">");
                        }
                        else if (percentScores[app.selection.selectedIndex][i] >= app.selection.lowScore) {
                            String colorhex = String.format("#%06X", (0xFFFFFF & yellowColor));
                            superBuilder.append("<TD align=\"center\">" + "<FONT SIZE=2 FONT COLOR = \"" + colorhex + "\">");
                        }
                        else {
                            String colorhex = String.format("#%06X", (0xFFFFFF & redColor));
                            superBuilder.append("<TD align=\"center\">" + "<FONT SIZE=2 FONT COLOR = \"" + colorhex + "\">");
                        }

                        superBuilder.append(percentFormat.format(percentScores[app.selection.selectedIndex][i] / 100) + "</TD>");
                    }
                }

                if (app.selection.showTotal) {
                    if (weightedScores[app.selection.selectedIndex][i] == -100) {
                        String colorhex = String.format("#%06X", (0xFFFFFF & redColor));
                        superBuilder.append("<TD align=\"center\">" + "<FONT SIZE=2 FONT COLOR = \"" + colorhex + "\">" + getString(R.string.notArchivedShort) + "</TD>");
                    }
                    else {
                        if (percentScores[app.selection.selectedIndex][i] >= app.selection.highScore) {
                            String colorhex = String.format("#%06X", (0xFFFFFF & greenColor));
                            superBuilder.append("<TD align=\"center\"> " + "<FONT SIZE=2 FONT COLOR = \"" + colorhex + "\">");
                        }
                        else if (percentScores[app.selection.selectedIndex][i] >= app.selection.lowScore) {
                            String colorhex = String.format("#%06X", (0xFFFFFF & yellowColor));
                            superBuilder.append("<TD align=\"center\"> " + "<FONT SIZE=2 FONT COLOR = \"" + colorhex + "\">");
                        }
                        else {
                            String colorhex = String.format("#%06X", (0xFFFFFF & redColor));
                            superBuilder.append("<TD align=\"center\"> " + "<FONT SIZE=2 FONT COLOR = \"" + colorhex + "\">");
                        }

                        superBuilder.append(roundedFormat.format(weightedScores[app.selection.selectedIndex][i]) + "/" + roundedFormat.format(weightedMaxes[app.selection.selectedIndex][i]) + "</TD>");
                    }
                }

                superBuilder.append("</TR>");
            }
            superBuilder.append("</TABLE>");

            // Same condition as the on-screen total row, so the PDF and the screen agree.
            if (app.selection.showTotal && showCumulativeTotal) {
                superBuilder.append("<br><br>&nbsp&nbsp" + getString(R.string.scoreCaption) + ":&nbsp&nbsp");
                // Spaces become &nbsp because HTML would otherwise collapse the three-space
                // separators built into totals.
                superBuilder.append("&nbsp&nbsp" + totals[app.selection.selectedIndex].replace(" ", "&nbsp") + "&nbsp&nbsp");
            }
        }

        return superBuilder.toString();
    }

    /**
     * Shows a cancelable message dialog whose single OK button only dismisses it.
     */
    public void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {@Override public void onClick(DialogInterface dialog, int id) {}});

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Written by PreviewClient.PageReadyTask as "A" or "B" just before exportItemPdf reads it.
     */
    String pageSize;
    float density;
    int spacing;

    /**
     * Score tier colours. The report converts all three to hex, while the screen uses yellow and
     * green directly and the light_red resource in place of redColor.
     */
    int redColor = Color.rgb(232, 41, 30);
    int yellowColor = Color.rgb(225, 211, 46);
    int greenColor = Color.rgb(71, 176, 69);

    /**
     * Set by checkDocsApp just before each PDF viewer intent is built.
     */
    boolean hasDocsApp;
    /**
     * Controls the cumulative total row on screen and in the summary PDF; loaded from UserDB in
     * onCreate and saved by the settings dialog.
     */
    boolean showCumulativeTotal;

    TextView studentView;
    TextView classNameView;
    LinearLayout rowsLayout;
    LinearLayout contentLayout;
    BottomNavigationView bottomNav;

    /**
     * Renders the summary report to a PDF named after the student, in portrait at size A, and
     * opens it in a viewer.
     */
    public void exportPdf() {

        // Until loadRubricDetails has filled the scores and totals there is nothing to export.
        if (totals[app.selection.selectedIndex] == null) {
            return;
        }

        // Characters not allowed in file names are removed, so a first name Ann/Marie and last
        // name O:Neil give AnnMarie_ONeil_Summary.pdf.
        String fileName = app.studentList.get(app.selection.selectedIndex).displayName.replaceAll("[\\\\/?:\"*><|]", "") + "_" +
                app.studentList.get(app.selection.selectedIndex).lastName.replaceAll("[\\\\/?:\"*><|]", "") + "_" +
                "Summary.pdf";

        String htmlDoc=buildReportHtml();
        File pdfFile = new File(getExternalFilesDir(null) + "/PDF/" + fileName);

        // Any earlier file with the same name is deleted, so the export replaces it.
        if (pdfFile.exists()) {
            pdfFile.delete();
        }

        WebView webView = new WebView(this);
        //Set dimensions for initial loading
        webView.layout(0, 0, 1000, 500);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        //Activate the report loader
        webView.loadDataWithBaseURL(null, htmlDoc, "text/HTML", "UTF-8", null);

        //Call the PDF converter when page is done
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs as soon as the page finishes, with no delay, unlike the per-rubric path,
                // which waits to measure first.
                PdfExporter.exportPdf(
                        StudentSummary.this,
                        webView,
                        getExternalFilesDir(null),
                        "/PDF/" + fileName,
                        false,
                        "A",
                        new PdfExporter.PdfCallback() {
                            @Override
                            public void onError(String error) {
                                showAlert(getString(R.string.error), error);
                            }

                            @Override
                            public void onSuccess() {
                                // getUriForFile needs a provider declared with this authority
                                // whose paths cover the PDF folder, or it throws.
                                Uri path = FileProvider.getUriForFile(
                                        StudentSummary.this,
                                        getApplicationContext().getPackageName() + ".provider",
                                        pdfFile
                                );

                                // The intent is pinned to the package checked in checkDocsApp only
                                // when that package is installed; otherwise the system picks any
                                // PDF viewer.
                                checkDocsApp();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The read grant lets the chosen viewer open the content URI.
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setDataAndType(path, "application/pdf");

                                if (hasDocsApp) {
                                    intent.setPackage("com.google.android.apps.docs");
                                }

                                startActivity(intent);
                            }
                        }
                );
            }
        });
    }

    /**
     * Renders the single-rubric report for the selected student to a PDF named after the student,
     * class and rubric. It uses the orientation and pageSize chosen by PreviewClient.
     */
    public void exportItemPdf(int rubricIndex, boolean landscape) {
        // Same rubric-major lookup as showPreview. The HTML is rebuilt here rather than reused
        // from the preview.
        String htmlDoc=new ReportGenerator().buildReportHtml(this, app.classList.get(app.selection.classIndex).label, (RubricData)rubricItems.get(rubricIndex), (StudentScores)studentResults.get((app.studentList.size() * rubricIndex) + app.selection.selectedIndex));

        //Replace the portfolio name to reconstruct
        String portfolioName=app.classList.get(app.selection.classIndex).label;
        // Here characters not allowed in file names become dashes instead of being removed, so a
        // class called 7/8 Math gives 7-8 Math.
        portfolioName=portfolioName.replaceAll("[\\\\/?:\"*><|]", "-");

        //Replace the rubric name to reconstruct
        String rubricName=app.rubrics.get(rubricIndex).comment;
        // *! is removed before the character replacement; otherwise its asterisk would become a
        // dash and leave -! in the name.
        rubricName=rubricName.replace("*!", "");
        rubricName=rubricName.replaceAll("[\\\\/?:\"*><|]", "-");

        // For a student Ann Lee with number S12, class Math and rubric Essay, the name is
        // Ann_Lee_S12_Math_Essay.pdf.
        String fileName = app.studentList.get(app.selection.selectedIndex).displayName.replaceAll("[\\\\/?:\"*><|]", "-") + "_" + app.studentList.get(app.selection.selectedIndex).lastName.replaceAll("[\\\\/?:\"*><|]", "-") + "_" + app.studentList.get(app.selection.selectedIndex).studentNumber.replaceAll("[\\\\/?:\"*><|]", "-") + "_" + portfolioName + "_" + rubricName + ".pdf";
        File pdfFile = new File(getExternalFilesDir(null) + "/PDF/" + fileName);

        if (pdfFile.exists()) {
            pdfFile.delete();
        }

        //Create the WebView
        final WebView webView = new WebView(this);

        //Set dimensions for initial loading
        webView.layout(0, 0, 1000, 500);

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Unlike the other loads in this class, this one passes a base URL, so relative URLs in
        // the report resolve against it.
        webView.loadDataWithBaseURL("http://www.gradebook.example", htmlDoc, "text/html", "utf-8", null);

        //Call the PDF converter when page is done
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The landscape flag and the page size chosen in PreviewClient are passed
                // through to the exporter.
                PdfExporter.exportPdf(StudentSummary.this, webView, getExternalFilesDir(null), "/PDF/" + fileName, landscape, pageSize, new PdfExporter.PdfCallback() {
                    @Override
                    public void onError(String error) {
                        showAlert(getString(R.string.error), error);
                    }

                    @Override
                    public void onSuccess() {
                        Uri path = FileProvider.getUriForFile(
                                StudentSummary.this,
                                getApplicationContext().getPackageName() + ".provider",
                                pdfFile);

                        // Same viewer hand-off as in exportPdf.
                        checkDocsApp();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(path, "application/pdf");

                        if (hasDocsApp) {
                            intent.setPackage("com.google.android.apps.docs");
                        }

                        startActivity(intent);
                    }
                });
            }
        });
    }

    /**
     * Each menu item id is the student's index in app.studentList, and the label is "Last First".
     * Picking an item moves the selection and redraws the table.
     */
    public void selectStudentPopup(View view) {
        PopupMenu popupMenuStudent = new PopupMenu(this, view);

        for (int i = 0; i < app.studentList.size(); i++) {
            popupMenuStudent.getMenu().add(0, i, 0, app.studentList.get(i).lastName + " " + app.studentList.get(i).displayName);
        }

        popupMenuStudent.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Item ids were assigned from 0 to size-1, so the selected id is always a valid
                // index into app.studentList.
                app.selection.selectedIndex = item.getItemId();
                renderTable();
                return true;
            }
        });

        popupMenuStudent.show();
    }

    /**
     * Asks the package manager for the docs app package. A NameNotFoundException means it is not
     * installed, and hasDocsApp stays false.
     */
    public void checkDocsApp() {
        pending=false;
        hasDocsApp=false;

        try {
            getPackageManager().
                    getApplicationInfo("com.google.android.apps.docs", 0);
            //ApplicationInfo found.
            hasDocsApp=true;
        }
        catch(PackageManager.NameNotFoundException e) {
            //ApplicationInfo not found.
        }
    }
}
