/*
 * Loads one rubric's saved scores for the current class from Firebase Realtime Database, turns
 * them into per-row score arrays, and shows a bucketed histogram, per-criterion averages and a
 * coloured score line for each student. Control runs from onCreate, the bottom navigation arrows
 * or the rubric popup into loadScores, whose asynchronous callback fills the parallel arrays and
 * then calls computeHistogramCounts, buildHistogram, buildCriteriaView and buildStudentList in
 * that order. The same arrays feed buildCsv for CSV sharing and buildReportHtml for a PDF rendered
 * through an off-screen WebView and PdfExporter. The selected class and rubric, the display
 * switches and the score thresholds all come from the shared GlobalVar application object. Setting
 * globals.selection.rubricIndex and then calling loadScores is how the screen switches rubric.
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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.common.io.BaseEncoding;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows statistics for the selected rubric: a score histogram, per-criterion averages and a score
 * line for each entry of globals.studentList, with CSV and PDF export. The per-row arrays below run
 * parallel to globals.studentList by index, and -100 in any of them marks a row with no attempt.
 */
public class Statistics extends AppCompatActivity {

    /**
     * Passed to getSharedPreferences in onCreate so the "UserDB" preferences file stays private to
     * this app.
     */
    int privateMode = MODE_PRIVATE;
    SharedPreferences preferences;
    GlobalVar globals;
    String deviceType;
    /**
     * Holds the user's chosen decimal separator. The format helpers treat "." as point-decimal and
     * any other value as comma-decimal.
     */
    String decimalSeparator;
    float density;
    /**
     * Five density-independent pixels converted to pixels in onCreate, e.g. 15 at density 3. Most
     * padding and sizing below is a multiple of it.
     */
    int smallSpacing;

    // UI elements
    LinearLayout rootLayout, summaryLayout, criteriaLayout, studentsLayout;
    TextView rubricSelector;
    ImageView logoView;
    SharedPreferences.Editor preferencesEditor;

    // firebase elements
    FirebaseDatabase database;
    FirebaseAuth auth;

    /**
     * Capacity of the per-row arrays. globals.studentList must not hold more entries than this, or
     * loadScores writes past the ends of these arrays.
     */
    int maxStudents = 200;
    /**
     * Capacity of criteriaAverages and of each criteriaScores row, so a rubric may have at most
     * this many criteria.
     */
    int maxCriteria = 20;
    /**
     * Bucket 0 plus one bucket per comment must fit in bucketCounts, so a rubric may have at most
     * this many comments.
     */
    int maxLevels = 10;
    /**
     * Index 0 counts rows with no attempt, and indices 1 to comments.size() count scores by bin.
     * computeHistogramCounts fills it.
     */
    int bucketCounts[] = new int[maxLevels + 1];
    /**
     * Ready-made score line for each row, built in loadScores from the display switches or set to
     * the not-attempted string. buildStudentList shows it and compares it with that string to
     * choose the brown colour.
     */
    String[] studentScoreTexts = new String[maxStudents];
    /**
     * Count in the fullest bucket. computeHistogramCounts keeps it at 1 or more so buildHistogram
     * can divide by it.
     */
    int maxBucketCount;
    /**
     * Mean of each criterion over the rows that were scored on it, reset and refilled on every
     * load. A criterion that nobody was scored on stays 0.0.
     */
    double criteriaAverages[] = new double[maxCriteria];
    /**
     * Read once in onCreate. A screenWidthDp above 600 switches the histogram, criteria and
     * student list to their wide-screen widths.
     */
    int screenWidth, screenHeight, screenWidthDp;
    /**
     * Denominator of each row's total score, printed after the slash in the PDF total column.
     */
    double[] maxRawScores = new double[maxStudents];
    /**
     * Label for each row from ReportGenerator.getGradeLabel, shown when
     * globals.selection.showLetterGrade is on.
     */
    String[] gradeLetters = new String[maxStudents];
    BottomNavigationView bottomNav;
    /**
     * Average score for each row from computeResults, or -100 with no attempt. It decides the
     * histogram bucket and gates the grade and average columns.
     */
    double[] overallScores = new double[maxStudents];
    /**
     * Raw total for each row, or -100 with no attempt. It gates the total columns in the CSV and
     * the PDF.
     */
    double[] rawScores = new double[maxStudents];
    /**
     * Percentage for each row, or -100 with no attempt. It is compared with the high and low
     * thresholds to choose green, yellow or red.
     */
    double percentages[] = new double[maxStudents];
    /**
     * Indexed [row][criterion]. -100 marks a criterion that was not scored for that row; the CSV
     * writes it as an empty field and the PDF as not attempted.
     */
    double[][] criteriaScores = new double[maxStudents][maxCriteria];
    /**
     * Set by showPdfOptions before exportPdf runs. It adds one column per criterion to the PDF and
     * changes which header cell gets the rounded corner.
     */
    boolean includeCriteria;
    /**
     * Filled by checkPdfViewers just before the exported PDF is opened, and used to pick a viewer
     * package.
     */
    boolean hasAdobeReader = false, hasGooglePdfViewer = false;
    int[] bucketBounds= new int[maxLevels];
    /**
     * These three colours mark high, middle and low percentages, both on screen and, converted to
     * hex, in the PDF.
     */
    int greenColor = Color.rgb(71, 176, 69);
    int yellowColor = Color.rgb(225, 211, 46);
    int redColor = Color.rgb(232, 41, 30);

    /**
     * Sorts each row into a bucket and records the largest count. Rows with no attempt go to
     * bucket 0. For the others, the span from the first level to the level at index
     * comments.size()-1 is cut into comments.size() equal bins. Example: levels start at 0, the
     * level at index 3 is 4 and there are four comments, so binSize is 1. An average of 2.5 fails
     * the tests against 1 and 2, passes the test against 3 and lands in bucket 3, while 3.0 or
     * more reaches the top bucket, 4. At least one comment is needed.
     */
    public void computeHistogramCounts() {
        // Starting at 1 rather than 0 keeps the height division in buildHistogram from dividing by
        // zero when every bucket is empty.
        maxBucketCount = 1;
        for (int i = 0; i < maxLevels; i++) {
            bucketBounds[i] = i * 10;
        }
        // The counts are cleared on each call because a reload for another rubric reuses the same
        // array.
        for (int i = 0; i < maxLevels + 1; i++) {
            bucketCounts[i] = 0;
        }
        // Only the listed rows are counted. Array entries beyond studentList.size() may still hold
        // values from an earlier rubric and are ignored.
        for (int i = 0; i < globals.studentList.size(); i++) {
            if (percentages[i] == -100) {
                bucketCounts[0]++;
                continue;
            }
            // binSize depends only on the rubric's levels and comment count, so it is the same for
            // every row.
            double binSize = (globals.rubricData.levels.get(globals.rubricData.comments.size() - 1) - globals.rubricData.levels.get(0)) / globals.rubricData.comments.size();
            Log.e("RUB3", "average: " + overallScores[i]);
            boolean flag = false;
            // Walks the bins from the bottom. flag stops further increments after the first bin
            // whose upper edge is above the score, so each row is counted once. The loop stops one
            // bin short of the top and leaves that bin to the check after it.
            for (int j = 0; j < globals.rubricData.comments.size() - 1; j++) {
                if ((!flag) && (overallScores[i] < globals.rubricData.levels.get(0) + (j + 1) * binSize)) {
                    bucketCounts[j + 1]++;
                    flag = true;
                }
            }
            // Scores from the last bin's lower edge up go to the top bucket, whose index equals
            // comments.size(). Bucket 0 is reserved for no-attempt rows.
            if (!flag && (overallScores[i] >= globals.rubricData.levels.get(0) + (globals.rubricData.comments.size() -1 ) * binSize)) {
                bucketCounts[globals.rubricData.comments.size()]++;
            }
        }
        // judge the maximum bucket count so we can draw the charts with an appropriate scale
        for (int i = 0; i < globals.rubricData.comments.size() + 1; i++) {
            // Only buckets 0 to comments.size() are scanned, the same range that buildHistogram
            // draws, so unused higher buckets do not affect the scale.
            if (maxBucketCount < bucketCounts[i]) {
                maxBucketCount = bucketCounts[i];
            }
        }
    }

    /**
     * Looks up two PDF viewer packages by name. getApplicationInfo throws NameNotFoundException
     * when a package is not installed, so each flag becomes true only if its lookup returns
     * normally.
     */
    public void checkPdfViewers() {

        // Both flags are reset first so that a viewer removed since the last export is not used
        // again.
        hasAdobeReader = false;
        hasGooglePdfViewer = false;

        try {
            getPackageManager()
                    .getApplicationInfo("com.adobe.reader", 0);
            hasAdobeReader = true;
        } catch (PackageManager.NameNotFoundException exception) {
        }

        try {
            getPackageManager()
                    .getApplicationInfo("com.google.android.apps.pdfviewer", 0);
            hasGooglePdfViewer = true;
        } catch (PackageManager.NameNotFoundException exception) {
        }
    }

    /**
     * Formats with grouping every three digits and zero or one fraction digit, rounding half up,
     * using the user's separator rather than the locale's. Example: 1234.56 gives "1,234.6" when
     * decimalSeparator is "." and "1.234,6" otherwise, and 87.0 gives "87".
     */
    public String formatOneDecimal(double value) {

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        // The grouping mark is set to the opposite character so a number never uses the same
        // character for both roles.
        if (decimalSeparator.equals(".")) {
            otherSymbols.setDecimalSeparator('.');
            otherSymbols.setGroupingSeparator(',');
        }
        else {
            otherSymbols.setDecimalSeparator(',');
            otherSymbols.setGroupingSeparator('.');
        }

        DecimalFormat formatter = new DecimalFormat("###,###.###", otherSymbols);
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumFractionDigits(1);

        return formatter.format(value);
    }

    /**
     * Uses the same separators and rounding as formatOneDecimal but always shows exactly two
     * fraction digits, so 2.5 becomes "2.50" and 3 becomes "3.00". Used for averages and criterion
     * scores.
     */
    public String formatTwoDecimals(double value) {

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        if (decimalSeparator.equals(".")) {
            otherSymbols.setDecimalSeparator('.');
            otherSymbols.setGroupingSeparator(',');
        }
        else {
            otherSymbols.setDecimalSeparator(',');
            otherSymbols.setGroupingSeparator('.');
        }

        DecimalFormat formatter = new DecimalFormat("###,###.###", otherSymbols);
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        return formatter.format(value);
    }

    /**
     * Uses the same separators and rounding, with up to two fraction digits and no trailing zeros:
     * 2.456 gives "2.46", 2.5 gives "2.5" and 3 gives "3". Used for the score fractions in the
     * PDF.
     */
    public String formatFlexible(double value) {

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        if (decimalSeparator.equals(".")) {
            otherSymbols.setDecimalSeparator('.');
            otherSymbols.setGroupingSeparator(',');
        }
        else {
            otherSymbols.setDecimalSeparator(',');
            otherSymbols.setGroupingSeparator('.');
        }

        DecimalFormat formatter = new DecimalFormat("###,###.###", otherSymbols);
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumFractionDigits(2);

        return formatter.format(value);
    }


    /**
     * Rebuilds the criteria card: a bold heading, then one row per criterion with its name and its
     * criteriaAverages entry at two decimals. It must run after loadScores has refilled
     * criteriaAverages for the current globals.rubricData, because both are read by the same
     * index.
     */
    public void buildCriteriaView() {

        int i;
        // Clearing first lets a reload replace the old card instead of adding a second one below
        // it.
        criteriaLayout.removeAllViews();
        LinearLayout mainCriteriaLayout = new LinearLayout(Statistics.this);
        mainCriteriaLayout.setOrientation(LinearLayout.VERTICAL);
        mainCriteriaLayout.setPadding(smallSpacing * 2, smallSpacing * 2, smallSpacing * 2, smallSpacing * 2);
        mainCriteriaLayout.setClipToPadding(false);
        mainCriteriaLayout.setBackgroundResource(R.drawable.rounded_layout_plain);
        // MULTIPLY tints the rounded background drawable with the dialog background colour and
        // keeps its shape.
        mainCriteriaLayout.getBackground().setColorFilter(ContextCompat.getColor(Statistics.this, R.color.dialogBackground), PorterDuff.Mode.MULTIPLY);
        mainCriteriaLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mainCriteriaLayout.setElevation(5);

        LinearLayout criteriaItemLayout[] = new LinearLayout[globals.rubricData.criteria.size()];

        TextView criteriaNameTxt[] = new TextView[globals.rubricData.criteria.size()];
        TextView criteriaScoreTxt[] = new TextView[globals.rubricData.criteria.size()];

        TextView headerCriteriaName = new TextView(Statistics.this);
        headerCriteriaName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        headerCriteriaName.setTextColor(ContextCompat.getColor(Statistics.this, R.color.dialogText));
        headerCriteriaName.setText(getString(R.string.criteria_averages));
        headerCriteriaName.setGravity(Gravity.CENTER);
        headerCriteriaName.setPadding(smallSpacing, smallSpacing, smallSpacing, smallSpacing);
        headerCriteriaName.setTypeface(null, Typeface.BOLD);
        mainCriteriaLayout.addView(headerCriteriaName);

        // Names take half the screen width. On screens wider than 600dp they take 30%, so the card
        // does not stretch; for example, a screen 1600px wide gives 480px.
        int textWidth = screenWidth / 2;
        int scoreWidth = (int)(100 * density);
        if (screenWidthDp > 600) {
            textWidth = (int)(screenWidth * 0.6 / 2.0);
        }
        for (i = 0; i < globals.rubricData.criteria.size(); i++) {

            criteriaItemLayout[i] = new LinearLayout(Statistics.this);
            criteriaItemLayout[i].setOrientation(LinearLayout.HORIZONTAL);
            criteriaItemLayout[i].setGravity(Gravity.CENTER_HORIZONTAL);

            // Stored criterion text uses "*!" for a comma and "#!" between parts. Only the part
            // before the first "#!" is shown as the name.
            String[] splitText = globals.rubricData.criteria.get(i).replace("*!", ",").split("#!");
            criteriaNameTxt[i] = new TextView(Statistics.this);
            criteriaNameTxt[i].setText(splitText[0]);
            criteriaNameTxt[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            criteriaNameTxt[i].setWidth(textWidth);
            criteriaNameTxt[i].setTextColor(ContextCompat.getColor(Statistics.this, R.color.dialogText));
            criteriaNameTxt[i].setPadding(smallSpacing, smallSpacing, smallSpacing, smallSpacing);

            criteriaScoreTxt[i] = new TextView(Statistics.this);
            criteriaScoreTxt[i].setText(formatTwoDecimals(criteriaAverages[i]));
            criteriaScoreTxt[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            criteriaScoreTxt[i].setTextColor(ContextCompat.getColor(Statistics.this, R.color.panel2Text));
            criteriaScoreTxt[i].setWidth(scoreWidth);
            criteriaScoreTxt[i].setPadding(smallSpacing, smallSpacing, smallSpacing, smallSpacing);

            criteriaItemLayout[i].addView(criteriaNameTxt[i]);
            criteriaItemLayout[i].addView(criteriaScoreTxt[i]);
            mainCriteriaLayout.addView(criteriaItemLayout[i]);
        }

        criteriaLayout.addView(mainCriteriaLayout);
    }

    /**
     * Draws the counts histogram from bucketCounts and maxBucketCount, so computeHistogramCounts
     * must run first. The card holds a title, then a row with a three-label count axis and one
     * coloured bar per bucket, then a divider and a row of bin-range labels. When
     * globals.studentList is empty, the cleared summary area stays empty.
     */
    public void buildHistogram() {

        summaryLayout.removeAllViews();
        LinearLayout mainSummaryLayout = new LinearLayout(Statistics.this);
        mainSummaryLayout.setOrientation(LinearLayout.VERTICAL);
        mainSummaryLayout.setPadding(smallSpacing * 2, smallSpacing * 2, smallSpacing * 2, smallSpacing * 2);
        mainSummaryLayout.setClipToPadding(false);
        mainSummaryLayout.setBackgroundResource(R.drawable.rounded_layout_plain);
        mainSummaryLayout.getBackground().setColorFilter(ContextCompat.getColor(Statistics.this, R.color.dialogBackground), PorterDuff.Mode.MULTIPLY);
        mainSummaryLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mainSummaryLayout.setElevation(5);

        // maxHeight below is the pixel height of a bar whose count equals maxBucketCount, e.g.
        // 450px at density 3.
        int i;
        // set the main height for all histogram elements
        int maxHeight = (int)(150 * density);

        // One colour per bucket, including bucket 0, which is always brown for no attempt.
        int[] chartColors = new int[globals.rubricData.comments.size() + 1];
        // set up bucket colors based on number of comments
        chartColors[0] = ContextCompat.getColor(Statistics.this, R.color.chartBrown);
        // Each branch runs from red for the lowest bin to green for the highest, adding more
        // in-between colours as the comment count grows.
        if (globals.rubricData.comments.size() == 2) {
            chartColors[1] = ContextCompat.getColor(Statistics.this, R.color.chartRed);
            chartColors[2] = ContextCompat.getColor(Statistics.this, R.color.chartGreen);
        }
        else if (globals.rubricData.comments.size() == 3) {
            chartColors[1] = ContextCompat.getColor(Statistics.this, R.color.chartRed);
            chartColors[2] = ContextCompat.getColor(Statistics.this, R.color.chartOrange);
            chartColors[3] = ContextCompat.getColor(Statistics.this, R.color.chartGreen);
        }
        else if (globals.rubricData.comments.size() == 4) {
            chartColors[1] = ContextCompat.getColor(Statistics.this, R.color.chartRed);
            chartColors[2] = ContextCompat.getColor(Statistics.this, R.color.chartOrange);
            chartColors[3] = ContextCompat.getColor(Statistics.this, R.color.chartYellow);
            chartColors[4] = ContextCompat.getColor(Statistics.this, R.color.chartGreen);
        }
        else if (globals.rubricData.comments.size() == 5) {
            chartColors[1] = ContextCompat.getColor(Statistics.this, R.color.chartRed);
            chartColors[2] = ContextCompat.getColor(Statistics.this, R.color.chartOrange);
            chartColors[3] = ContextCompat.getColor(Statistics.this, R.color.chartSalmon);
            chartColors[4] = ContextCompat.getColor(Statistics.this, R.color.chartYellow);
            chartColors[5] = ContextCompat.getColor(Statistics.this, R.color.chartGreen);
        }
        else if (globals.rubricData.comments.size() == 6) {
            chartColors[1] = ContextCompat.getColor(Statistics.this, R.color.chartRed);
            chartColors[2] = ContextCompat.getColor(Statistics.this, R.color.chartCrimson);
            chartColors[3] = ContextCompat.getColor(Statistics.this, R.color.chartOrange);
            chartColors[4] = ContextCompat.getColor(Statistics.this, R.color.chartSalmon);
            chartColors[5] = ContextCompat.getColor(Statistics.this, R.color.chartYellow);
            chartColors[6] = ContextCompat.getColor(Statistics.this, R.color.chartGreen);
        }
        else if (globals.rubricData.comments.size() == 7) {
            chartColors[1] = ContextCompat.getColor(Statistics.this, R.color.chartRed);
            chartColors[2] = ContextCompat.getColor(Statistics.this, R.color.chartCrimson);
            chartColors[3] = ContextCompat.getColor(Statistics.this, R.color.chartOrange);
            chartColors[4] = ContextCompat.getColor(Statistics.this, R.color.chartSalmon);
            chartColors[5] = ContextCompat.getColor(Statistics.this, R.color.chartTeal);
            chartColors[6] = ContextCompat.getColor(Statistics.this, R.color.chartYellow);
            chartColors[7] = ContextCompat.getColor(Statistics.this, R.color.chartGreen);
        }
        else if (globals.rubricData.comments.size() == 8) {
            chartColors[1] = ContextCompat.getColor(Statistics.this, R.color.chartRed);
            chartColors[2] = ContextCompat.getColor(Statistics.this, R.color.chartCrimson);
            chartColors[3] = ContextCompat.getColor(Statistics.this, R.color.chartOrange);
            chartColors[4] = ContextCompat.getColor(Statistics.this, R.color.chartSalmon);
            chartColors[5] = ContextCompat.getColor(Statistics.this, R.color.chartTeal);
            chartColors[6] = ContextCompat.getColor(Statistics.this, R.color.chartDarkGreen);
            chartColors[7] = ContextCompat.getColor(Statistics.this, R.color.chartYellow);
            chartColors[8] = ContextCompat.getColor(Statistics.this, R.color.chartGreen);
        }
        else if (globals.rubricData.comments.size() == 9) {
            chartColors[1] = ContextCompat.getColor(Statistics.this, R.color.chartRed);
            chartColors[2] = ContextCompat.getColor(Statistics.this, R.color.chartCrimson);
            chartColors[3] = ContextCompat.getColor(Statistics.this, R.color.chartOrange);
            chartColors[4] = ContextCompat.getColor(Statistics.this, R.color.chartSalmon);
            chartColors[5] = ContextCompat.getColor(Statistics.this, R.color.chartTeal);
            chartColors[6] = ContextCompat.getColor(Statistics.this, R.color.chartDarkGreen);
            chartColors[7] = ContextCompat.getColor(Statistics.this, R.color.chartYellow);
            chartColors[8] = ContextCompat.getColor(Statistics.this, R.color.chartBrightYellow);
            chartColors[9] = ContextCompat.getColor(Statistics.this, R.color.chartGreen);
        }
        else {
            // The final branch fills ten bins, indices 1 to 10. This is the ten-comment case, the
            // largest that maxLevels allows.
            chartColors[1] = ContextCompat.getColor(Statistics.this, R.color.chartRed);
            chartColors[2] = ContextCompat.getColor(Statistics.this, R.color.chartDarkRed);
            chartColors[3] = ContextCompat.getColor(Statistics.this, R.color.chartCrimson);
            chartColors[4] = ContextCompat.getColor(Statistics.this, R.color.chartOrange);
            chartColors[5] = ContextCompat.getColor(Statistics.this, R.color.chartSalmon);
            chartColors[6] = ContextCompat.getColor(Statistics.this, R.color.chartTeal);
            chartColors[7] = ContextCompat.getColor(Statistics.this, R.color.chartDarkGreen);
            chartColors[8] = ContextCompat.getColor(Statistics.this, R.color.chartYellow);
            chartColors[9] = ContextCompat.getColor(Statistics.this, R.color.chartBrightYellow);
            chartColors[10] = ContextCompat.getColor(Statistics.this, R.color.chartGreen);
        }

        // Bars are built only when there are rows. barSize shares 80% of the screen width among
        // comments.size()+1 bars after taking two spacings per bar. Example: 1080px wide, density
        // 3 (spacing 15) and four comments give (864 - 150) / 5 = 142px. Wide screens use 60% of
        // the width and six spacings per bar.
        if (globals.studentList.size() > 0) {
            // compute appropriate bar size
            int barSize = (int) ((screenWidth * 0.80 - (smallSpacing * (globals.rubricData.comments.size() + 1) * 2)) / (globals.rubricData.comments.size() + 1));
            if (screenWidthDp > 600) {
                barSize = (int) ((screenWidth * 0.60 - (smallSpacing * (globals.rubricData.comments.size() + 1) * 6)) / (globals.rubricData.comments.size() + 1));
            }
            // Each bar column has one spacing of padding on each side, so a label of this width
            // sits under its bar: 142 + 30 = 172px in the example.
            int spacerSize = smallSpacing * 2 + barSize;

            // set up the layout for left side counts and total bars
            LinearLayout barLayout = new LinearLayout(Statistics.this);
            barLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Aligning to the bottom makes bars of different heights rise from a common baseline.
            barLayout.setGravity(Gravity.START | Gravity.BOTTOM);
            barLayout.setPadding(0, smallSpacing, 0, smallSpacing);
            barLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

            TextView histogramTxt = new TextView(Statistics.this);
            histogramTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            histogramTxt.setPadding(smallSpacing * 2, smallSpacing, smallSpacing, smallSpacing * 3);
            histogramTxt.setText(getString(R.string.counts));
            histogramTxt.setGravity(Gravity.CENTER);
            histogramTxt.setTextColor(ContextCompat.getColor(Statistics.this, R.color.dialogText));
            histogramTxt.setTypeface(null, Typeface.BOLD);
            mainSummaryLayout.addView(histogramTxt);

            LinearLayout barTitleLayout = new LinearLayout(Statistics.this);
            barTitleLayout.setOrientation(LinearLayout.VERTICAL);

            TextView barTopText = new TextView(Statistics.this);
            barTopText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            barTopText.setTextColor(ContextCompat.getColor(Statistics.this, R.color.dialogText));
            barTopText.setGravity(Gravity.TOP);
            if (maxBucketCount > 0) {
                barTopText.setText("" + maxBucketCount);
            }
            else {
                barTopText.setText("");
            }
            // The three axis labels split maxHeight into thirds, so they sit at the top, middle
            // and bottom of the tallest bar. The top label is five pixels taller.
            barTopText.setHeight(maxHeight / 3 + 5);

            TextView barMiddleText = new TextView(Statistics.this);
            barMiddleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            barMiddleText.setTextColor(ContextCompat.getColor(Statistics.this, R.color.dialogText));
            barMiddleText.setGravity(Gravity.CENTER);
            // The midpoint is labelled only when maxBucketCount is even, so the label is a whole
            // count at exactly half height, e.g. 3 for a maximum of 6.
            if (maxBucketCount % 2 == 0 && maxBucketCount > 0) {
                barMiddleText.setText("" + maxBucketCount/2);
            }
            else {
                barMiddleText.setText("");
            }
            barMiddleText.setHeight(maxHeight / 3);

            TextView barBottomText = new TextView(Statistics.this);
            barBottomText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            barBottomText.setTextColor(ContextCompat.getColor(Statistics.this, R.color.dialogText));
            barBottomText.setGravity(Gravity.BOTTOM);
            if (maxBucketCount > 0) {
                barBottomText.setText("0");
            }
            else {
                barBottomText.setText("");
            }
            barBottomText.setHeight(maxHeight / 3);

            barTitleLayout.addView(barTopText);
            barTitleLayout.addView(barMiddleText);
            barTitleLayout.addView(barBottomText);

            barLayout.addView(barTitleLayout);

            // add the horizontal score label layout
            LinearLayout labelLayout = new LinearLayout(Statistics.this);
            labelLayout.setOrientation(LinearLayout.HORIZONTAL);
            labelLayout.setPadding(smallSpacing * 2, 0, 0, 0);
            if (screenWidthDp > 600) {
                labelLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth * 6 / 10, LinearLayout.LayoutParams.MATCH_PARENT));
            }

            // Sized for the largest bucket count the rubric can have, although only
            // comments.size()+1 entries are created.
            LinearLayout columnLayout[] = new LinearLayout[maxLevels + 1];
            TextView barTxt[] = new TextView[maxLevels + 1];
            TextView barLabelTxt[] = new TextView[maxLevels + 1];
            // Uses the same formula as computeHistogramCounts, so each label matches the range its
            // bar counted.
            double binSize = (globals.rubricData.levels.get(globals.rubricData.comments.size() - 1) - globals.rubricData.levels.get(0)) / globals.rubricData.comments.size();
            for (i = 0; i < globals.rubricData.comments.size() + 1; i++) {

                columnLayout[i] = new LinearLayout(Statistics.this);
                columnLayout[i].setOrientation(LinearLayout.VERTICAL);
                columnLayout[i].setPadding(smallSpacing, 0, smallSpacing, smallSpacing);
                columnLayout[i].setClipToPadding(false);

                barTxt[i] = new TextView(Statistics.this);
                barTxt[i].setWidth(barSize);
                barTxt[i].setText(" ");
                barTxt[i].setElevation(5);

                if (i == 0) { // this is for the 'No Attempt' bucket
                    // Multiplying before dividing keeps integer precision. With maxHeight 450, a
                    // count of 3 against a maximum of 7 gives 1350 / 7 = 192px, and the largest
                    // bucket always gets the full 450px.
                    barTxt[i].setHeight(bucketCounts[0] * maxHeight / maxBucketCount);
                }
                else {
                    barTxt[i].setHeight(bucketCounts[i] * maxHeight / maxBucketCount);
                }
                barTxt[i].setBackgroundColor(chartColors[i]);

                barLabelTxt[i] = new TextView(Statistics.this);
                barLabelTxt[i].setWidth(spacerSize);
                barLabelTxt[i].setPadding(smallSpacing, 0, smallSpacing, 0);
                if (i == 0) { // this is for the 'Not attempted' bucket
                    barLabelTxt[i].setText(getString(R.string.no_attempt));
                }
                else {
                    // Bucket i covers levels[0] + (i-1)*binSize up to levels[0] + i*binSize. With
                    // levels starting at 0 and binSize 1, bucket 3 is labelled "2 - 3".
                    barLabelTxt[i].setText(formatOneDecimal(globals.rubricData.levels.get(0) + (i - 1) * binSize) + " - " + formatOneDecimal(globals.rubricData.levels.get(0) + i * binSize));
                }
                barLabelTxt[i].setGravity(Gravity.CENTER);
                barLabelTxt[i].setTextColor(ContextCompat.getColor(Statistics.this, R.color.dialogText));
                barLabelTxt[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);

                // Bars go into barLayout beside the axis and labels go into labelLayout, both in
                // the same index order, so column i lines up with label i.
                columnLayout[i].addView(barTxt[i]);
                barLayout.addView(columnLayout[i]);
                labelLayout.addView(barLabelTxt[i]);
            }

            // add the bar layout to the main layout for this view
            mainSummaryLayout.addView(barLayout);
            // add a divider line
            LinearLayout dividerLayout = new LinearLayout(Statistics.this);
            dividerLayout.setOrientation(LinearLayout.HORIZONTAL);
            dividerLayout.setBackgroundColor(ContextCompat.getColor(Statistics.this, R.color.dialogText));
            // The divider spans 80% of the screen width, or 60% on wide screens, the same
            // fractions used to size the bars.
            dividerLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth * 8 / 10, 2));
            if (screenWidthDp > 600) {
                dividerLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth * 6 / 10, 2));
            }
            mainSummaryLayout.addView(dividerLayout);
            mainSummaryLayout.addView(labelLayout);
            summaryLayout.addView(mainSummaryLayout);
        }
    }

    // add student list to the report layout
    public void buildStudentList() {

        // Clears and rebuilds the student card. studentScoreTexts and percentages must already
        // hold this rubric's values from loadScores, and they are read at the same index as
        // globals.studentList.
        studentsLayout.removeAllViews();
        LinearLayout mainStudentLayout = new LinearLayout(Statistics.this);
        mainStudentLayout.setOrientation(LinearLayout.VERTICAL);
        mainStudentLayout.setPadding(smallSpacing * 2, smallSpacing * 2, smallSpacing * 2, smallSpacing * 2);
        mainStudentLayout.setClipToPadding(false);
        mainStudentLayout.setBackgroundResource(R.drawable.rounded_layout_plain);
        mainStudentLayout.getBackground().setColorFilter(ContextCompat.getColor(Statistics.this, R.color.dialogBackground), PorterDuff.Mode.MULTIPLY);
        mainStudentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mainStudentLayout.setElevation(5);

        TextView studentTxt = new TextView(Statistics.this);
        studentTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        studentTxt.setTextColor(Color.rgb(30, 30, 30));
        studentTxt.setText(getString(R.string.student_scores));
        studentTxt.setTextColor(ContextCompat.getColor(Statistics.this, R.color.dialogText));
        studentTxt.setGravity(Gravity.CENTER);
        studentTxt.setPadding(smallSpacing, smallSpacing, smallSpacing, smallSpacing);
        studentTxt.setTypeface(null, Typeface.BOLD);
        mainStudentLayout.addView(studentTxt);

        // create the types of items that can be added to the student list
        LinearLayout studentItemLayout[] = new LinearLayout[globals.studentList.size()];
        // Rows are sized to the list while the name and score arrays are sized to maxStudents. All
        // three are used only at indexes below studentList.size().
        TextView studentNameTxt[] = new TextView[maxStudents];
        TextView studentScoreTxt[] = new TextView[maxStudents];
        // On narrow screens the name and the score each take about half the width, with the score
        // losing eight spacings. On wide screens the name takes a third of the width and the score
        // a fixed 220dp.
        int textWidth = screenWidth / 2;
        int scoreWidth = screenWidth / 2 - smallSpacing * 8;

        if (screenWidthDp > 600) {
            textWidth = screenWidth / 3;
            scoreWidth = (int) (220 * density);
        }

        int i;
        for (i = 0; i < globals.studentList.size(); i++) {

            studentItemLayout[i] = new LinearLayout(Statistics.this);
            studentItemLayout[i].setOrientation(LinearLayout.HORIZONTAL);
            studentItemLayout[i].setGravity(Gravity.CENTER_HORIZONTAL);

            // add individual student name and scores
            studentNameTxt[i] = new TextView(Statistics.this);
            studentNameTxt[i].setText(globals.studentList.get(i).displayName + " " + globals.studentList.get(i).lastName);
            studentNameTxt[i].setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            studentNameTxt[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            studentNameTxt[i].setWidth(textWidth);
            studentNameTxt[i].setTextColor(ContextCompat.getColor(Statistics.this, R.color.dialogText));
            studentNameTxt[i].setPadding(smallSpacing, smallSpacing, smallSpacing, smallSpacing);

            studentScoreTxt[i] = new TextView(Statistics.this);
            studentScoreTxt[i].setText(studentScoreTexts[i]);
            // make sure color is green, yellow, or red based on score percentage versus pass and low thresholds
            if (studentScoreTexts[i].equals(getString(R.string.not_attempted))) {
                studentScoreTxt[i].setTextColor(ContextCompat.getColor(Statistics.this, R.color.chartBrown));
            }
            else if (percentages[i] >= globals.selection.highScore) {
                studentScoreTxt[i].setTextColor(greenColor);
            }
            else if (percentages[i] >= globals.selection.lowScore) {
                studentScoreTxt[i].setTextColor(yellowColor);
            }
            else {
                studentScoreTxt[i].setTextColor(redColor);
            }
            studentScoreTxt[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            studentScoreTxt[i].setWidth(scoreWidth);
            studentScoreTxt[i].setPadding(smallSpacing, smallSpacing, smallSpacing, smallSpacing);

            studentItemLayout[i].addView(studentNameTxt[i]);
            studentItemLayout[i].addView(studentScoreTxt[i]);
            mainStudentLayout.addView(studentItemLayout[i]);
        }

        studentsLayout.addView(mainStudentLayout);

    }

    /**
     * Writes the text from buildCsv to a file in the app's external files directory and offers it
     * to any app that accepts ACTION_SEND. If the write fails, the error is shown in an alert and
     * nothing is shared.
     */
    public void exportCsv() {

        String csvData = buildCsv();

        // clean up the title
        String title = globals.rubrics.get(globals.selection.rubricIndex).comment;
        // Commas become "*!", and then any of \ / ? : " * > < | become a hyphen, so the name is
        // usable as a file name. The star in "*!" is also replaced, so "A,B" turns into "A-!B".
        title = title.replace(",", "*!");;
        title = title.replaceAll("[\\\\/?:\"*><|]","-");
        // clean up the heading
        String heading = globals.classList.get(globals.selection.classIndex).label;
        heading = heading.replace(",", "*!");;
        heading = heading.replaceAll("[\\\\/?:\"*><|]","-");
        // define file name and where to put the file
        File file = new File((this.getExternalFilesDir(null)) + "/CSVExport/" + heading + "_" +  title + "_ CSVExport.csv");

        // The file goes in a CSVExport folder under getExternalFilesDir(null). If that folder does
        // not exist, FileWriter throws and the catch reports it. Try-with-resources closes the
        // writer even when the write fails, and an existing file with the same name is
        // overwritten.
        try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file))) {

            bufferedWriter.write(csvData);
            bufferedWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
            showAlert(getString(R.string.error), e.toString());
            return;
        }
        // send information to any app on phone capable of receiving SEND intents

        SimpleDateFormat dateFormat = new SimpleDateFormat("d-MMM-yyyy hh:mm", Locale.getDefault());
        // The current date and time are formatted for the message body, placed below the sharing
        // text.
        Date d = new Date(System.currentTimeMillis());
        String strDate = dateFormat.format(d);

        // FileProvider turns the private file into a content URI. The authority must match a
        // provider declared as packageName + ".provider", or getUriForFile throws.
        Uri fileUri = FileProvider.getUriForFile(Statistics.this, getApplicationContext().getPackageName() + ".provider", file);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, globals.classList.get(globals.selection.classIndex).label + " - " + globals.rubrics.get(globals.selection.rubricIndex).comment + " CSV file");
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.androidSharing) + "\n\n" + strDate);
        emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        emailIntent.setType("text/csv");
        // Grants the receiving app read access to the content URI for this share.
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser lets the user pick the receiving app each time.
        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_csv)));
    }

    /**
     * Returns a fixed CSS block that goes in the report head. buildReportHtml uses its roundLeft,
     * roundRight and straight classes on header cells, and its watermark class for the overlay
     * shown when the app is neither purchased nor subscribed.
     */
    public String buildHtmlStyles() {

        String htmlStyles = "<style>\n" +
                "th.straight {color: #FFFFFF;}\n" +
                "th.roundRight {border-radius: 0 10px 0 0;\n" +
                "    color: #FFFFFF}\n" +
                "th.roundLeft {border-radius: 10px 0 0 0;\n" +
                "color: #FFFFFF}\n" +
                "td.roundBottomRight {border-radius: 0 0 10px 0}\n" +
                "td.roundBottomLeft {border-radius: 0 0 0 10px}\n" +
                ".watermark {\n" +
                "    position: absolute;\n" +
                "    color: #929292;\n" +
                "    opacity: 0.25;\n" +
                "    font-size: 130;\n" +
                "    width: 100%;\n" +
                "    transform: rotate(-15deg);\n" +
                "    height: 70%;\n" +
                "    top: 10%;    \n" +
                "    text-align: center;\n" +
                "    z-index: 0;\n" +
                "}" +
                "</style>\n\n";

        return htmlStyles;
    }

    /**
     * Builds the CSV text: a title line, a quoted class-and-rubric line, a blank line, a header
     * row and one row per student. The optional columns appear in a fixed order (grade, average,
     * percentage, total), and the same globals.selection flags switch them in the header and in
     * each row, so fields stay aligned. Every field ends with a comma, so each row has a trailing
     * empty field.
     */
    public String buildCsv() {

        String csvData = "";

        csvData = getString(R.string.rubric_data) + "\n";
        csvData = csvData + "\"" + globals.classList.get(globals.selection.classIndex).label + "\",\"" + globals.rubrics.get(globals.selection.rubricIndex).comment + "\"\n\n";

        csvData = csvData + getString(R.string.first_name) + ",";
        csvData = csvData + getString(R.string.last_name) + ",";
        csvData = csvData + getString(R.string.student_id) + ",";
        if (globals.selection.showLetterGrade) {
            csvData = csvData + getString(R.string.grade) + ",";
        }
        if (globals.selection.showAverage) {
            csvData = csvData + getString(R.string.avg_score) + ",";
        }
        if (globals.selection.showPercent) {
            csvData = csvData + getString(R.string.percentage) + ",";
        }
        if (globals.selection.showTotal) {
            csvData = csvData + getString(R.string.total_score) + ",";
        }

        // Criterion headers are the stored text in quotes, markers included, so a header
        // containing a comma is not split into two fields.
        for (int i = 0; i < globals.rubricData.criteria.size(); i++ ) {
            csvData = csvData + "\"" + globals.rubricData.criteria.get(i) + "\",";
        }

        csvData = csvData + "\n";

        int i, j;
        String item;

        for (i = 0; i < globals.studentList.size(); i++) {

            csvData = csvData + globals.studentList.get(i).displayName + ",";
            csvData = csvData + globals.studentList.get(i).lastName + ",";
            csvData = csvData + globals.studentList.get(i).studentNumber + ",";

            // show grade letter
            if (globals.selection.showLetterGrade) {
                // Rows with no attempt get an empty field instead of a value, which keeps the
                // later columns in place.
                if (overallScores[i] != -100) {
                    csvData = csvData +  "\"" + gradeLetters[i] + "\",";
                }
                else {
                    csvData = csvData + ",";
                }
            }

            if (globals.selection.showAverage) {
                if (overallScores[i] != -100) {
                    // Numbers are quoted because, with a comma decimal separator, "2,50" would
                    // otherwise be read as two fields.
                    csvData = csvData + "\"" + formatTwoDecimals(overallScores[i]) + "\",";
                }
                else {
                    csvData = csvData + ",";
                }
            }

            // show score as percentage
            if (globals.selection.showPercent) {
                if (percentages[i] != -100) {
                    // The percentage is written with one decimal, e.g. 87.5, and no percent sign.
                    csvData = csvData + "\"" + formatOneDecimal(percentages[i]) + "\",";
                }
                else {
                    csvData = csvData + ",";
                }
            }

            // show total score
            if (globals.selection.showTotal) {
                // rawScore is -100 if student has not attempted the rubric
                if (rawScores[i] != -100) {
                    item = formatTwoDecimals(rawScores[i]);
                    csvData = csvData + "\"" + item + "\",";
                }
                else {
                    csvData = csvData + ",";
                }
            }

            // print the scoring for this student
            for (j = 0; j < globals.rubricData.criteria.size(); j++) {
                // Each criterion gets its own field, which is left empty when that criterion was
                // not scored for the row.
                if (criteriaScores[i][j] == -100) {
                    csvData = csvData + ",";
                }
                else {
                    csvData = csvData + "\"" + formatTwoDecimals(criteriaScores[i][j]) + "\",";
                }
            }
            csvData = csvData + "\n";
        }

        return csvData;

    }

    public String buildReportHtml() {

        // 0 means none of average, percentage or total is on. 1, 2 and 3 stand for those columns
        // in that order.
        int lastScoreColumn = 0;

        // lastScoreColumn ends up as the last score column that is switched on, because each later
        // check overwrites the earlier ones. That column's header gets the rounded right corner,
        // unless criterion columns follow.
        if (globals.selection.showAverage == true) {
            lastScoreColumn = 1;
        }
        if (globals.selection.showPercent == true) {
            lastScoreColumn = 2;
        }
        // Example: with average and percentage on and total off, the value ends at 2, so the
        // percentage header is the rounded one when criteria are excluded.
        if (globals.selection.showTotal) {
            lastScoreColumn = 3;
        }

        String htmlBody, logoString = "";

        // see if header logo exists in app directory, if so, add it to the header
        File logo = new File((this.getExternalFilesDir(null)) + "/Logo.png");
        // If a Logo.png exists in the app's external files directory, it is placed in a two-cell
        // table beside this header text.
        String headerText = GlobalVar.selection.pdfHeader;
        htmlBody = "";
        if (logo.exists()) {
            // The logo is re-encoded as PNG and embedded as a base64 data URI, so the HTML carries
            // the image inline.
            Drawable d = new BitmapDrawable(getResources(), (this.getExternalFilesDir(null) + "/Logo.png"));
            Bitmap bitmap =((BitmapDrawable)d).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            String encodedImageString = BaseEncoding.base64().encode(byteArray);
            int logoHeight = 50;
            // The width keeps the image's aspect ratio at a fixed height of 50px, so a 200 by 100
            // image gets a width of 100. Integer division drops any fraction.
            int logoWidth = logoHeight * bitmap.getWidth() / bitmap.getHeight();
            htmlBody = htmlBody + "";
            htmlBody = htmlBody + "<TABLE BORDER=\"0\">";
            logoString = "<TR><TD>";
            logoString = logoString + "<img src=\"data:image/png;base64," + encodedImageString + "\" width=\"" + logoWidth + "\" height=\"" + logoHeight + "\"></TD>";
            logoString = logoString + "<TD><I><FONT SIZE=2>";
            // The header text uses "#!" between lines and "*!" for commas. Each part becomes one
            // line ending in <BR>.
            String[] splitText = headerText.split("#!");
            for (int i = 0; i < splitText.length; i++) {
                logoString = logoString + splitText[i].replace("*!", ",") + "<BR>";
            }
            logoString = logoString + "</I></TD></TR>";
            logoString = logoString + "</TABLE>";

            htmlBody = htmlBody + logoString;
            htmlBody = htmlBody + "<BR><BR>";
        }
        else if (!headerText.equals("")) {
            // Without a logo, non-empty header text is still printed as plain lines. An empty
            // header adds nothing.
            String[] splitText = headerText.split("#!");
            for (int i = 0; i < splitText.length; i++) {
                htmlBody = htmlBody + splitText[i].replace("*!", ",") + "<BR>";
            }
            htmlBody = htmlBody + "<BR><BR>";
        }

        htmlBody = htmlBody + "<body style='margin:20;'>";
        htmlBody = htmlBody + "<html>" +
                "<head>" + buildHtmlStyles() + "</head>";
        // The title line is the class label, the rubric_data string, a dash and then the rubric
        // name.
        htmlBody = htmlBody + globals.classList.get(globals.selection.classIndex).label + " " + getString(R.string.rubric_data) + " - " + globals.rubrics.get(globals.selection.rubricIndex).comment + "<br><br>";

        htmlBody = htmlBody + "<TABLE BORDER=\"0\" cellpadding=\"4\" style=\"border-collapse:collapse;\">";
        htmlBody = htmlBody + "<FONT SIZE=2>";
        // add header row
        htmlBody = htmlBody + "<TR>";
        // The averages table has only two headers, so one is rounded on the left and the other on
        // the right.
        htmlBody = htmlBody + "<th class=\"roundLeft\" bgcolor=\"303AA6\">&nbsp<FONT SIZE=2><B>&nbsp" + getString(R.string.criteria) + "&nbsp</B></th>";
        htmlBody = htmlBody + "<th class=\"roundRight\" bgcolor=\"303AA6\">&nbsp<FONT SIZE=2><B>&nbsp" + getString(R.string.avg_score) + "&nbsp</B></th>";
        htmlBody = htmlBody + "</tr>";

        int i, j;
        String item;
        // Rows alternate between two light greys by index parity, starting with #F5F5F5 for the
        // first criterion.
        for (i = 0; i < globals.rubricData.criteria.size(); i++) {
            // add criteria label
            item = "<TR ";
            if (i % 2 == 0) {
                item = item + "BGCOLOR=\"#F5F5F5\">";
            }
            else {
                item = item + "BGCOLOR=\"#EBEBEB\">";
            }

            String[] splitText = globals.rubricData.criteria.get(i).replace("*!", ",").split("#!");
            item = item + "<TD><FONT SIZE=2>" + splitText[0] + "</TD>";
            htmlBody = htmlBody + item;
            item = "<TD><FONT SIZE=2>" + "&nbsp&nbsp&nbsp&nbsp&nbsp" + formatTwoDecimals(criteriaAverages[i]) + "</TD>";
            item = item + "</tr>";
            htmlBody = htmlBody + item;
        }
        htmlBody = htmlBody + "</TABLE>";
        htmlBody = htmlBody + "<BR>";

        htmlBody = htmlBody + "<TABLE BORDER=\"0\" cellpadding=\"4\" style=\"border-collapse:collapse;\">";
        htmlBody = htmlBody + "<FONT SIZE=2>";
        // add watermark
        if (!globals.isPurchased() && !globals.isSubscribed()) {
            // The watermark div is added only when the app is neither purchased nor subscribed.
            // Its CSS places it over the page at a slant.
            htmlBody = htmlBody + "<div class = \"watermark\"><I>" + getString(R.string.watermark) + "</I></div>";
        }

        // add header row
        htmlBody = htmlBody + "<TR>";
        // First name always starts the header row, so it always gets the rounded left corner.
        htmlBody = htmlBody + "<th class=\"roundLeft\" bgcolor=\"303AA6\">&nbsp<FONT SIZE=2><B>&nbsp" + getString(R.string.first_name) + "&nbsp</B></th>";
        htmlBody = htmlBody + "<th class=\"straight\" BGCOLOR=\"303AA6\"><FONT SIZE=2><B>&nbsp" + getString(R.string.last_name) + "&nbsp</B></th>";
        htmlBody = htmlBody + "<th class=\"straight\" BGCOLOR=\"303AA6\"><FONT SIZE=2><B>&nbsp" + getString(R.string.student_id) + "&nbsp</B></th>";
        if (globals.selection.showLetterGrade) {
            // The grade header is rounded only when it is the last column. That means no later
            // score column is on (lastScoreColumn 0) and criteria are not included.
            if (lastScoreColumn != 0 || includeCriteria) {
                htmlBody = htmlBody + "<Th class=\"straight\" BGCOLOR=\"303AA6\"><FONT SIZE=2 FONT COLOR=\"FFFFFF\"><B>&nbsp" + getString(R.string.grade) + "&nbsp</B></Th>";
            }
            else {
                htmlBody = htmlBody + "<Th class=\"roundRight\" BGCOLOR=\"303AA6\"><FONT SIZE=2 FONT COLOR=\"FFFFFF\"><B>&nbsp" + getString(R.string.grade) + "&nbsp</B></Th>";
            }
        }
        // Each score header is rounded on the right only if it is the lastScoreColumn and no
        // criterion headers follow.
        if (globals.selection.showAverage) {
            if (lastScoreColumn != 1 || includeCriteria) {
                htmlBody = htmlBody + "<Th class=\"straight\" BGCOLOR=\"303AA6\"><FONT SIZE=2 FONT COLOR=\"FFFFFF\"><B>&nbsp" + getString(R.string.avg_score) + "&nbsp</B></Th>";
            }
            else {
                htmlBody = htmlBody + "<Th class=\"roundRight\" BGCOLOR=\"303AA6\"><FONT SIZE=2 FONT COLOR=\"FFFFFF\"><B>&nbsp" + getString(R.string.avg_score) + "&nbsp</B></Th>";
            }
        }
        if (globals.selection.showPercent) {
            if (lastScoreColumn != 2 || includeCriteria) {
                htmlBody = htmlBody + "<Th class=\"straight\" BGCOLOR=\"303AA6\"><FONT SIZE=2 FONT COLOR=\"FFFFFF\"><B>&nbsp" + getString(R.string.percentage) + "&nbsp</B></Th>";
            }
            else {
                htmlBody = htmlBody + "<Th class=\"roundRight\" BGCOLOR=\"303AA6\"><FONT SIZE=2 FONT COLOR=\"FFFFFF\"><B>&nbsp" + getString(R.string.percentage) + "&nbsp</B></Th>";
            }
        }
        if (globals.selection.showTotal) {
            if (lastScoreColumn != 3 || includeCriteria) {
                htmlBody = htmlBody + "<th class=\"straight\" bgcolor=\"303AA6\"><FONT SIZE=2 FONT COLOR=\"FFFFFF\"><B>&nbsp" + getString(R.string.total_score) + "&nbsp</B></TH>";
            }
            else {
                htmlBody = htmlBody + "<th class=\"roundRight\" bgcolor=\"303AA6\"><FONT SIZE=2 FONT COLOR=\"FFFFFF\"><B>&nbsp" + getString(R.string.total_score) + "&nbsp</B></TH>";
            }
        }
        if (includeCriteria) {
            for (i = 0; i < globals.rubricData.criteria.size(); i++) {
                String[] splitText = globals.rubricData.criteria.get(i).replace("*!", ",").split("#!");
                // With criteria included, the last criterion header takes the rounded right corner
                // instead.
                if (i == globals.rubricData.criteria.size() - 1) {
                    htmlBody = htmlBody + "<th class=\"roundRight\" bgcolor=\"303AA6\">&nbsp<FONT SIZE=2><B>&nbsp" + splitText[0] + "&nbsp</B></TH>";
                }
                else {
                    htmlBody = htmlBody + "<Th class=\"straight\" BGCOLOR=\"303AA6\"><FONT SIZE=2 FONT COLOR=\"FFFFFF\"><B>&nbsp" + splitText[0] + "&nbsp</B></Th>";
                }
            }
        }
        htmlBody = htmlBody + "</TR>";

        // add data rows
        String dataJustify = "center";
        // Every score cell is centred, while the name and id cells keep the default alignment.
        for (i = 0; i < globals.studentList.size(); i++) {
            item = "<TR ";
            if (i % 2 == 0) {
                item = item + "BGCOLOR=\"#F5F5F5\">";
            }
            else {
                item = item + "BGCOLOR=\"#EBEBEB\">";
            }
            item = item + "<TD><FONT SIZE=2>" + globals.studentList.get(i).displayName + "</TD>";
            htmlBody = htmlBody + item;
            item = "<TD><FONT SIZE=2>" + globals.studentList.get(i).lastName + "</TD>";
            item = item + "<TD><FONT SIZE=2>"+ globals.studentList.get(i).studentNumber + "</TD>";
            htmlBody = htmlBody + item;
            if (globals.selection.showLetterGrade == true) {
                item = "";
                // Grade and average depend on overallScores, while the percentage and total
                // columns test their own arrays. loadScores sets all three to -100 together.
                if (overallScores[i] != -100) {
                    if (percentages[i] >= globals.selection.highScore) {
                        // The colour is the ARGB int masked to its low 24 bits and printed as six
                        // hex digits, so rgb(71, 176, 69) becomes #47B045.
                        item = item + "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & greenColor)) + "\">";
                    }
                    else if (percentages[i] >= globals.selection.lowScore) {
                        item = item + "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & yellowColor)) + "\">";
                    }
                    else {
                        item = item + "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & redColor)) + "\">";
                    }
                    item = item + "<FONT SIZE=2>" + gradeLetters[i] + "</TD>";
                    htmlBody = htmlBody + "<TD align=\"" + dataJustify + "\">" + item;
                }
                else {
                    item = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & redColor)) + "\">";
                    item = item + "<FONT SIZE=2>" + getString(R.string.not_attempted) + "</TD>";
                    htmlBody = htmlBody + "<TD align=\"" + dataJustify + "\">" + item;
                }
            }
            if (globals.selection.showAverage == true) {
                if (overallScores[i] != -100) {
                    if (percentages[i] >= globals.selection.highScore) {
                        item = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & greenColor)) + "\">";
                    }
                    else if (percentages[i] >= globals.selection.lowScore) {
                        item = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & yellowColor)) + "\">";
                    }
                    else {
                        item = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & redColor)) + "\">";
                    }
                    // The average is shown over the top level of the scale, e.g. 3.5/4 when the
                    // level at index comments.size()-1 is 4.
                    item = item + "<FONT SIZE=2>" + formatFlexible(overallScores[i]) + "/" + formatFlexible(globals.rubricData.levels.get(globals.rubricData.comments.size() - 1)) + "</TD>";
                    htmlBody = htmlBody + "<TD align=\"" + dataJustify + "\">" + item;
                }
                else {
                    item = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & redColor)) + "\">";
                    item = item + "<FONT SIZE=2>" + getString(R.string.not_attempted) + "</TD>";
                    htmlBody = htmlBody + "<TD align=\"" + dataJustify + "\">" + item;
                }
            }
            if (globals.selection.showPercent == true) {
                if (percentages[i] != -100) {
                    if (percentages[i] >= globals.selection.highScore) {
                        item = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & greenColor)) + "\">";
                    }
                    else if (percentages[i] >= globals.selection.lowScore) {
                        item = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & yellowColor)) + "\">";
                    }
                    else {
                        item = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & redColor)) + "\">";
                    }
                    item = item + "<FONT SIZE=2>" + formatOneDecimal(percentages[i]) + "%</TD>";
                    htmlBody = htmlBody + "<TD align=\"" + dataJustify + "\">" + item;
                }
                else {
                    item = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & redColor)) + "\">";
                    item = item + "<FONT SIZE=2>" + getString(R.string.not_attempted) + "</TD>";
                    htmlBody = htmlBody + "<TD align=\"" + dataJustify + "\">" + item;
                }
            }
            if (globals.selection.showTotal == true) {
                if (rawScores[i] != -100) {
                    // The total column is also coloured by percentage, so every coloured score
                    // cell in a row shares one colour.
                    if (percentages[i] >= globals.selection.highScore) {
                        item = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & greenColor)) + "\">";
                    }
                    else if (percentages[i] >= globals.selection.lowScore) {
                        item = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & yellowColor)) + "\">";
                    }
                    else {
                        item = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & redColor)) + "\">";
                    }
                    // The total is printed over that row's maxRawScores entry, e.g. 14/20.
                    item = item + "<FONT SIZE=2>" + formatFlexible(rawScores[i]) + "/" + formatFlexible(maxRawScores[i]) + "</TD>";
                    htmlBody = htmlBody + "<TD align=\"" + dataJustify + "\">" + item;
                }
                else {
                    item = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & redColor)) + "\">";
                    item = item + "<FONT SIZE=2>" + getString(R.string.not_attempted) + "</TD>";
                    htmlBody = htmlBody + "<TD align=\"" + dataJustify + "\">" + item;
                }
            }
            if (includeCriteria) {
                for (j = 0; j < globals.rubricData.criteria.size(); j++) {
                    if (criteriaScores[i][j] != -100) {
                        // Scored criterion cells keep the default text colour. Only unscored ones
                        // are red.
                        item = "<FONT SIZE=2>" + formatTwoDecimals(criteriaScores[i][j]) + "</TD>";
                        htmlBody = htmlBody + "<TD align=\"" + dataJustify + "\">" + item;
                    }
                    else {
                        item = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & redColor)) + "\">";
                        item = item + "<FONT SIZE=2>" + getString(R.string.not_attempted) + "</TD>";
                        htmlBody = htmlBody + "<TD align=\"" + dataJustify + "\">" + item;
                    }
                }
            }
            htmlBody = htmlBody + "</TR>";
        }
        htmlBody = htmlBody + "</TABLE>";

        return htmlBody;
    }

    /**
     * Reloads every score for the rubric at globals.selection.rubricIndex, then rebuilds the
     * histogram, averages and student list.
     */
    public void loadScores() {

        // database path of the selected rubric
        DatabaseReference reference =  database.getReference("users/" + auth.getUid() + "/rubricDetails/" + globals.rubrics.get(globals.selection.rubricIndex).criterion);
        // The index is captured here, before the read starts, for the comparison inside the
        // callback.
        final int rubricIndex = globals.selection.rubricIndex;
        // The read is asynchronous. Every view is rebuilt only inside the callback, after the new
        // scores arrive, and only while the rubric read is still the selected one.
        reference.get().addOnCompleteListener(new OnCompleteListener() {

            // The snapshot holds the whole rubric node. Its scores child has one child per student
            // id.
            public void onComplete(Task task) {

                int i, j;

                if (!task.isSuccessful() || rubricIndex != globals.selection.rubricIndex) {
                    // On a failed or superseded read nothing is updated here, and the views keep
                    // the previous rubric's data.
                    return;
                }
                // These formatters use the device locale's symbols, not the decimalSeparator
                // preference used by the format helpers, so the on-screen score lines follow the
                // locale.
                DecimalFormat decimalFormat = new DecimalFormat("###,###.##");
                decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                decimalFormat.setMaximumFractionDigits(2);
                decimalFormat.setMinimumFractionDigits(0);
                NumberFormat percentageFormat;
                // "#.#" gives at most one decimal and no grouping: 87.0 becomes "87" and 66.67
                // becomes "66.7".
                percentageFormat = new DecimalFormat("#.#");

                DataSnapshot dataSnapshot = (DataSnapshot) task.getResult();
                // parse the database for information
                ReportGenerator reportGenerator = new ReportGenerator();

                // The sums and counts for each criterion are local to this load and become
                // criteriaAverages after the loop.
                double[] criteriaTotals = new double[maxCriteria];
                int[] criteriaCounts = new int[maxCriteria];
                double[] usedScores;

                // initialize criteria averages
                for (i = 0; i < maxCriteria; i++) {
                    // All maxCriteria slots are cleared, so averages from a rubric with more
                    // criteria do not carry over.
                    criteriaAverages[i] = 0.0;
                    criteriaTotals[i] = 0.0;
                    criteriaCounts[i] = 0;
                }

                // break out the rubric data for easy access
                globals.rubricData = reportGenerator.parseRubric(globals.rubrics.get(globals.selection.rubricIndex).comment, globals.rubrics.get(globals.selection.rubricIndex).criterion,  dataSnapshot);
                // rubricData was replaced just above because parseScores, computeResults and the
                // builders all read the new rubric's criteria, comments and levels.
                for (i = 0; i < globals.studentList.size(); i++) {
                    // scores node exists
                    if (dataSnapshot.hasChild("scores/" + globals.studentList.get(i).id)) {
                        // tabulate scores for each student
                        DataSnapshot snapshot = dataSnapshot.child("scores/" + globals.studentList.get(i).id);
                        // Only students with a scores/<id> child reach here. The others have never
                        // been scored and go to the else branch below.
                        StudentScores studentScoreData = reportGenerator.parseScores(globals.studentList.get(i).displayName, globals.studentList.get(i).lastName, globals.studentList.get(i).studentNumber, globals.rubricData.criteria.size(), globals.rubricData.comments.size(), snapshot);
                        studentScoreData.studentId = globals.studentList.get(i).id;
                        studentScoreData.weaknesses = globals.studentList.get(i).displayName;
                        studentScoreData.strengths = globals.studentList.get(i).strengths;
                        // sum criteria scores
                        usedScores = new double[globals.rubricData.criteria.size()];
                        // usedScores holds one value per criterion, and -100 means that criterion
                        // was not scored for this student.
                        for (j = 0; j < globals.rubricData.criteria.size(); j++) {
                            usedScores[j] = studentScoreData.scoreValues.get(j);
                        }
                        for (j = 0; j < globals.rubricData.criteria.size(); j++) {
                            // Only scored criteria join the totals and counts, so a criterion's
                            // average covers just the students scored on it. Scores of 3, unscored
                            // and 2 average 2.5, not 1.67.
                            if (usedScores[j] != -100) {
                                criteriaScores[i][j] = usedScores[j];
                                criteriaTotals[j] += usedScores[j];
                                criteriaCounts[j]++;
                            }
                            else {
                                criteriaScores[i][j] = -100;
                            }
                        }
                        // compute raw score, percentage score, and overall score of this student
                        double[] results = reportGenerator.computeResults(globals.rubricData, usedScores);

                        // computeResults returns, at indices 0 to 4, the overall average, the
                        // percentage, the raw total, the denominator for the average and the
                        // maximum for the total.
                        overallScores[i] = results[0];
                        percentages[i] = results[1];
                        rawScores[i] = results[2];
                        // The label is computed from the percentage and shown in the on-screen
                        // line, the CSV and the PDF.
                        gradeLetters[i] = reportGenerator.getGradeLabel(percentages[i]);
                        maxRawScores[i] = results[4];
                        studentScoreTexts[i] = "";
                        // fill in the score text - if score is -100 then this student hasn't attempted the rubric
                        if (results[0] != -100) {
                            // The enabled parts are joined with three spaces in the order grade,
                            // average, percentage, total, e.g. the grade followed by "3.5/4
                            // 87.5%   14/16".
                            if (globals.selection.showLetterGrade) {
                                studentScoreTexts[i] = studentScoreTexts[i] + gradeLetters[i] + "   ";
                            }
                            if (globals.selection.showAverage) {
                                studentScoreTexts[i] = studentScoreTexts[i] + decimalFormat.format(results[0]) + "/" + decimalFormat.format(results[3]) + "   ";
                            }
                            if (globals.selection.showPercent) {
                                studentScoreTexts[i] = studentScoreTexts[i] + percentageFormat.format(results[1]) + "%" + "   ";
                            }
                            if (globals.selection.showTotal) {
                                studentScoreTexts[i] = studentScoreTexts[i] + decimalFormat.format(results[2]) + "/" + decimalFormat.format(results[4]);
                            }
                        }
                        else {
                            // A parsed record whose overall result is -100 counts as no attempt,
                            // so the percentage and total are forced to -100 to match the
                            // histogram and the exports.
                            percentages[i] = -100;
                            rawScores[i] = -100;
                            studentScoreTexts[i] = getString(R.string.not_attempted);
                        }
                    }
                    else {
                        // Every per-row array gets -100, so the histogram, the CSV and the PDF all
                        // treat this student as not attempted.
                        for (j = 0; j < globals.rubricData.criteria.size(); j++) {
                            criteriaScores[i][j] = -100;
                        }
                        overallScores[i] = -100;
                        percentages[i] = -100;
                        rawScores[i] = -100;
                        gradeLetters[i] = reportGenerator.getGradeLabel(-100d);
                        studentScoreTexts[i] = getString(R.string.not_attempted);
                    }
                }
                for (i = 0; i < globals.rubricData.criteria.size(); i++) {
                    // A criterion that nobody was scored on keeps the 0.0 set above instead of
                    // dividing by zero.
                    if (criteriaCounts[i] > 0) {
                        criteriaAverages[i] = criteriaTotals[i] / criteriaCounts[i];
                    }
                }
                // after scores are pulled from Firebase, the results need to be processed for the report
                computeHistogramCounts();
                // The count step must come first because buildHistogram reads bucketCounts and
                // divides by maxBucketCount.
                buildHistogram();
                buildCriteriaView();
                buildStudentList();
            }
        });
    }


    /**
     * Shows a cancelable message with a single OK button that only dismisses it. Used for export
     * errors and navigation limits.
     */
    public void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Statistics.this);
        builder.setTitle(title).setMessage(message).setCancelable(true)
                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.create().show();
    }


    /**
     * Renders the page from buildReportHtml in an off-screen WebView, hands it to PdfExporter once
     * loading finishes, and then opens the resulting file. The output goes in the PDF folder under
     * the app's external files directory and is named from the class label and rubric name.
     */
    public void exportPdf() {

        // create the PDF export file
        String heading = globals.classList.get(globals.selection.classIndex).label.replaceAll("[\\\\/?:\"*><|]", "-");
        // Characters not allowed in file names become hyphens. Commas are kept here, unlike in the
        // CSV file name.
        String title = globals.rubrics.get(globals.selection.rubricIndex).comment.replaceAll("[\\\\/?:\"*><|]", "-");
        final String fileName = heading + "_" + title + "_Statistics.pdf";
        final File pdfFile = new File(this.getExternalFilesDir(null) + "/PDF/" + fileName);

        // An earlier export of the same rubric is deleted so the new file takes its place.
        if (pdfFile.exists()) {
            pdfFile.delete();
        }

        String htmlBody = buildReportHtml();
        WebView mWebView = new WebView(this);
        // The WebView is never attached to the screen, so it is given a size by hand before it
        // loads.
        mWebView.layout( 0, 0, 1000, 500);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        // A null base URL is used because the logo, the only image, is embedded as a data URI.
        mWebView.loadDataWithBaseURL(null, htmlBody, "text/HTML", "UTF-8", null);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView webView, String url) {

                // PdfExporter is called from onPageFinished, after the WebView has loaded the
                // report. The criteria flag and "A" are passed through unchanged.
                PdfExporter.exportPdf(Statistics.this, mWebView, getExternalFilesDir(null), ("/PDF/" + fileName), includeCriteria, "A", new PdfExporter.PdfCallback() {
                    @Override
                    public void onError(String error) {
                        showAlert(getString(R.string.error), error);
                    }

                    @Override
                    public void onSuccess() {
                        // open the PDF in a viewer app
                        Uri fileUri = FileProvider.getUriForFile(Statistics.this, getApplicationContext().getPackageName() + ".provider", pdfFile);
                        // A URI for the saved file is made through the same FileProvider authority
                        // used for the CSV share.
                        checkPdfViewers();

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(fileUri, "application/pdf");

                        // Adobe Reader is preferred, then the Google PDF viewer. If neither is
                        // installed, the intent names no package and the system resolves a viewer.
                        if (hasAdobeReader) {
                            intent.setPackage("com.adobe.reader");
                        }
                        else if (hasGooglePdfViewer) {
                            intent.setPackage("com.google.android.apps.pdfviewer");
                        }
                        startActivity(intent);

                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, @NonNull WebResourceRequest request) {
                // Returning false lets the WebView handle any navigation itself rather than
                // sending it to another app.
                return false;
            }
        });
    }

    /**
     * Asks whether criterion columns go in the PDF, then starts exportPdf when Proceed is pressed.
     * Cancel just closes the dialog.
     */
    public void showPdfOptions() {

        // Reset each time the dialog opens, so a choice from an earlier export is not reused when
        // the switch is left off.
        includeCriteria = false;
        androidx.appcompat.app.AlertDialog.Builder alert = new AlertDialog.Builder(Statistics.this);

        LinearLayout layout = new LinearLayout(Statistics.this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(smallSpacing, smallSpacing, smallSpacing, smallSpacing);

        // This local layout shadows the criteriaLayout field, so the on-screen criteria card is
        // not touched.
        LinearLayout criteriaLayout = new LinearLayout(Statistics.this);
        criteriaLayout.setOrientation(LinearLayout.HORIZONTAL);
        criteriaLayout.setPadding(smallSpacing, smallSpacing, smallSpacing, smallSpacing);

        TextView criteriaTxt = new TextView(Statistics.this);
        criteriaTxt.setPadding(smallSpacing, smallSpacing, smallSpacing * 3, smallSpacing);
        criteriaTxt.setText(getString(R.string.includeCriteria));
        criteriaTxt.setTextSize(16);
        criteriaTxt.setTextColor(ContextCompat.getColor(Statistics.this, R.color.dialogText));

        SwitchCompat criteriaCheckBox = new SwitchCompat(Statistics.this);

        criteriaLayout.addView(criteriaTxt);
        criteriaLayout.addView(criteriaCheckBox);
        layout.addView(criteriaLayout);

        alert.setTitle(getString(R.string.pdfOptions));
        alert.setView(layout);

        alert.setPositiveButton(getString(R.string.proceed), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The switch is read only when Proceed is pressed.
                if (criteriaCheckBox.isChecked()) {
                    includeCriteria = true;
                }
                exportPdf();
            }
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int whichButton){

            }
        });

        alert.show();

    }

    /**
     * Reads app-wide state and preferences, builds the toolbar, the bottom navigation and a
     * scrolling column of header, histogram, criteria and student cards, and then starts the first
     * loadScores for globals.selection.rubricIndex.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // EdgeToEdge is enabled before super.onCreate so the window draws behind the system bars.
        // The inset listener below makes room for the status bar.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        // declare globals used for all the information
        globals = (GlobalVar) getApplicationContext();
        // get shared preferences
        preferences = getSharedPreferences("UserDB", privateMode);
        preferencesEditor = preferences.edit();
        // connect to Firebase
        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();
        // declare global variables and linear layouts for the report view
        TypedValue tv = new TypedValue();
        // Resolves the theme's selectable background so rubricSelector can use it for touch
        // feedback.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
        density = getResources().getDisplayMetrics().density;
        smallSpacing = (int) (5 * density);

        // The starting intent must carry a deviceType extra. Phones and "stablet" devices are
        // locked to portrait.
        deviceType = getIntent().getExtras().getString("deviceType");
        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // get the user's decimal separator
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        // A stored "dseparator" preference takes priority; otherwise the locale's decimal
        // separator is used.
        decimalSeparator = preferences.getString("dseparator", "" + symbols.getDecimalSeparator());

        // need the screen dimensions for this screen
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Width in dp decides the layout tiers. For example, 1080px at density 3 is 360dp, below
        // every wide-screen threshold.
        screenWidthDp = (int)(screenWidth / density);

        // build the layout in a handful steps
        Toolbar myToolbar = new Toolbar(Statistics.this);
        myToolbar.setBackgroundColor(ContextCompat.getColor(Statistics.this, R.color.appBackground));
        setSupportActionBar(myToolbar);
        myToolbar.setTitle("");
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The home arrow is handled in onOptionsItemSelected, where it finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myToolbar.setElevation(10);

        getSupportActionBar().setTitle(globals.classList.get(globals.selection.classIndex).label + " " + getString(R.string.rubric_data));

        // push the toolbar below the status bar
        ViewCompat.setOnApplyWindowInsetsListener(myToolbar, (v, insets) -> {
            Insets inset = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            Log.e("TAP4", "" + inset.top);
            Log.e("TAP4", "" + insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // Moves the toolbar down by the status bar height and consumes the insets so they are
            // not applied again further down.
            mlp.topMargin = inset.top;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });

        // build the view
        setContentView(R.layout.a_statistics);
        rootLayout = (LinearLayout)findViewById(R.id.mainRoot);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        rootLayout.setBackgroundColor(ContextCompat.getColor(Statistics.this, R.color.appBackground));

        rootLayout.addView(myToolbar);

        bottomNav = (BottomNavigationView)findViewById(R.id.bottom_navigation);
        bottomNav.setBackgroundColor(ContextCompat.getColor(Statistics.this, R.color.appBackgroundFinal));
        bottomNav.setElevation(20);
        bottomNav.inflateMenu(R.menu.previous_next_menu);
        // The menu group is made non-checkable so next and previous act as buttons rather than
        // tabs.
        bottomNav.getMenu().setGroupCheckable(0, false, true);

        bottomNav.setOnItemSelectedListener
                (new NavigationBarView.OnItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.nextIcon:
                                // Next moves one rubric forward and reloads. At the last rubric an
                                // alert is shown and nothing changes.
                                if (globals.selection.rubricIndex < globals.rubrics.size() - 1){
                                    globals.selection.rubricIndex++;
                                    rubricSelector.setText(globals.rubrics.get(globals.selection.rubricIndex).comment);
                                    loadScores();
                                }
                                else {
                                    showAlert(getString(R.string.error_title), getString(R.string.rubric_limit));
                                }
                                break;
                            case R.id.previousIcon:
                                // Previous stops at index 0 in the same way.
                                if (globals.selection.rubricIndex > 0) {
                                    globals.selection.rubricIndex--;
                                    rubricSelector.setText(globals.rubrics.get(globals.selection.rubricIndex).comment);
                                    loadScores();
                                }
                                else {
                                    showAlert(getString(R.string.error_title), getString(R.string.rubric_start));
                                }
                                break;
                            default:
                                return true;
                        }
                        // Returning false keeps the tapped item from being shown as selected.
                        return false;
                    }
                });

        ScrollView scrollView = new ScrollView(Statistics.this);
        LinearLayout mainLayout = new LinearLayout(Statistics.this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        // Side padding grows with width: a fifth of the screen above 1000dp, a tenth above 700dp,
        // and otherwise two spacings.
        if (screenWidthDp > 1000) {
            mainLayout.setPadding(screenWidth / 5, smallSpacing, screenWidth / 5, smallSpacing);
        }
        else if (screenWidthDp > 700) {
            mainLayout.setPadding(screenWidth / 10, smallSpacing, screenWidth / 10, smallSpacing * 2);
        }
        else {
            mainLayout.setPadding(smallSpacing * 2, smallSpacing, smallSpacing * 2, smallSpacing * 2);
        }

        LinearLayout headerLayout = new LinearLayout(Statistics.this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);

        // add the logo to the header
        LinearLayout logoLayout = new LinearLayout(Statistics.this);
        logoLayout.setGravity(Gravity.CENTER);
        logoLayout.setLayoutParams(new LinearLayout.LayoutParams(smallSpacing * 5, LinearLayout.LayoutParams.MATCH_PARENT));

        logoView = new ImageView(Statistics.this);
        logoView.setImageResource(R.drawable.ic_logo2);
        logoView.setColorFilter(ContextCompat.getColor(Statistics.this, R.color.darkGray), PorterDuff.Mode.MULTIPLY);
        logoLayout.addView(logoView);

        // add the rubric selector to the header
        rubricSelector = new TextView(Statistics.this);
        rubricSelector.setTextColor(ContextCompat.getColor(Statistics.this, R.color.darkBlue));
        // selectorWidth is a fixed 250dp, whatever the screen width.
        int selectorWidth = (int)(250 * density);
        rubricSelector.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        rubricSelector.setWidth(selectorWidth);
        rubricSelector.setPadding(smallSpacing, smallSpacing * 2, smallSpacing, smallSpacing * 2);
        rubricSelector.setClickable(true);
        rubricSelector.setBackgroundResource(tv.resourceId);

        rubricSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching rubrics through the popup needs a purchase or subscription. The
                // bottom-bar arrows do not check this.
                if (!globals.isPurchased() && !globals.isSubscribed()) {
                    showAlert(getString(R.string.error_title), getString(R.string.no_dlog));
                    return;
                }

                selectRubricPopup(rubricSelector);
            }
        });

        // The logo column is added only for users who have neither purchased nor subscribed.
        if (!globals.isPurchased() && !globals.isSubscribed()) {
            headerLayout.addView(logoLayout);
        }
        headerLayout.addView(rubricSelector);

        summaryLayout = new LinearLayout(Statistics.this);
        summaryLayout.setOrientation(LinearLayout.VERTICAL);
        summaryLayout.setPadding(smallSpacing, smallSpacing * 2, smallSpacing, smallSpacing * 2);
        summaryLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        summaryLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        summaryLayout.setClipToPadding(false);

        criteriaLayout = new LinearLayout(Statistics.this);
        criteriaLayout.setOrientation(LinearLayout.VERTICAL);
        criteriaLayout.setPadding(smallSpacing, smallSpacing * 3, smallSpacing, smallSpacing * 2);
        criteriaLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        criteriaLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        criteriaLayout.setClipToPadding(false);

        studentsLayout = new LinearLayout(Statistics.this);
        studentsLayout.setOrientation(LinearLayout.VERTICAL);
        studentsLayout.setPadding(smallSpacing, smallSpacing * 3, smallSpacing, smallSpacing * 2);
        studentsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        studentsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        studentsLayout.setClipToPadding(false);

        // Card order on screen is header, histogram, criteria averages, then student list.
        mainLayout.addView(headerLayout);
        mainLayout.addView(summaryLayout);
        mainLayout.addView(criteriaLayout);
        mainLayout.addView(studentsLayout);

        scrollView.addView(mainLayout);
        rootLayout.addView(scrollView);

        // loadScores returns before the data arrives, so the selector text is set right away and
        // the cards fill in later.
        loadScores();
        // show the selected rubric
        rubricSelector.setText(globals.rubrics.get(globals.selection.rubricIndex).comment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.statistics_menu, menu);
        // Returning true shows the statistics menu with its export items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {

            // Home finishes this screen. The export items open the PDF options or share the CSV
            // directly.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_export_pdf:
                showPdfOptions();
                break;
            case R.id.action_export_csv:
                exportCsv();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        // charts and messages initialized only if saved instance state exists
        if (savedInstanceState != null) {
            // Reloads only when there is saved state to restore. onCreate has already started one
            // load, so a second rebuild follows.
            loadScores();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // select rubric popup
    public void selectRubricPopup(View v) {

        // Lists every rubric with its index as the item id, so a click maps straight to
        // globals.selection.rubricIndex.
        PopupMenu popupMenu = new PopupMenu(Statistics.this, v);
        int i;

        // Items are added from the highest index down, so the popup lists rubrics in reverse index
        // order.
        for (i = globals.rubrics.size() - 1; i >= 0; i--) {
            popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, globals.rubrics.get(i).comment);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {


                // get the selected rubric
                int id = item.getItemId();
                globals.selection.rubricIndex = id;
                rubricSelector.setText(globals.rubrics.get(globals.selection.rubricIndex).comment);
                // Reloading follows the same path as the arrows. The callback's index check
                // discards any earlier read still in flight.
                loadScores();
                return true;
            }

        });

        popupMenu.show();
    }

}
