package com.apps.ips.rubricscorer3;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.common.io.BaseEncoding;
import com.google.firebase.database.DatabaseReference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Activity that builds rubric reports as HTML and renders them in WebViews for preview and PDF
 * export.
 */
public class MainActivity extends AppCompatActivity {

// Data

    static List<StudentScores> studentScores = new ArrayList<>();
    boolean includePhotos;
    boolean autoAdvance;
    boolean editMode;

    ExtendedFloatingActionButton actionFab;
    boolean busy = false;
    /**
     * Builds the blank rubric for the selected rubric: an optional logo and header, then a table
     * with one column per level and one row per criterion, with no student scores.
     */
    public String buildReportHtml() {

        // Shows at most two decimals, none for whole numbers, rounding half up. For example, 3
        // gives "3", 2.5 gives "2.5" and 1234.567 gives "1,234.57".
        DecimalFormat df = new DecimalFormat( "###,###.##");
        df.setRoundingMode( RoundingMode.HALF_UP );
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(0);

        String styleSheet = buildStyleSheet();
        StringBuilder html = new StringBuilder();
        File file = new File(getExternalFilesDir(null) + "/Logo.png");
        String headerText = prefs.getString("pdfHeaderText", "");
        if (file.exists()) {
            Bitmap bitmap = new BitmapDrawable(getResources(), getExternalFilesDir(null) + "/Logo.png").getBitmap();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] b = baos.toByteArray();
            String encodedImage = BaseEncoding.base64().encode(b);
            int height = 50;
            // Scales the logo to a fixed height of 50 and keeps its aspect ratio. For example, a
            // 200x100 logo is drawn at 100x50.
            int width = height * bitmap.getWidth() / bitmap.getHeight();
            html.append("<TABLE BORDER=\"0\">");
            html.append("<TR><TD>");
            html.append("<img src=\"data:image/png;base64," + encodedImage + "\" width=\"" + width + "\" height=\"" + height + "\"></TD>");
            html.append("<TD><I>" + baseTextSize);
            // Stored header text uses "#!" as a line break and "*!" for a comma. For example, "A*!
            // B#!C" becomes "A, B<BR>C<BR>".
            String[] hlines = headerText.split("#!");
            for (int n = 0; n < hlines.length; n++) {
                html.append(hlines[n].replace("*!", ",") + "<BR>");
            }
            html.append("</I></TD></TR>");
            html.append("</TABLE>");
            html.append("____________________________________________________________________________________________________________________________________________<BR><BR>");
        } else {
            if (!headerText.equals("")) {
                String[] hlines = headerText.split("#!");
                for (int n=0; n < hlines.length; n++) {
                    html.append(hlines[n].replace("*!", ",") + "<BR>");
                }
                html.append("____________________________________________________________________________________________________________________________________________<BR><BR>");
            }
        }
        html.append("<body style='margin:20;'>");
        html.append("<html><head>" + styleSheet + "</head>");
        html.append(((Rubric) GlobalVar.rubrics.get(GlobalVar.selection.criterionIndex)).comment.replace("*!", ",") + "<br><br>");

        // The watermark appears only when the user is not subscribed and busy is false.
        if (!busy && !globalVar.isSubscribed()) {
            html.append("<div class = \"watermark\">" + getString(R.string.common_trial_version) + "</div>");
        }

        html.append("<TABLE BORDER=\"1\" cellpadding=\"10\" style=\"border-collapse:collapse;\">");
        html.append("<FONT SIZE=" + 1 + ">");

        html.append("<TR><TD width=\"20%\">&nbsp</TD>");

        int colWidth;

        if (GlobalVar.rubricData.editable) {
            // The first column takes 20% and the level columns share the other 80%, plus one more
            // share when an editable comment column is added. For example, 4 levels with editable
            // gives 80/5 = 16. When editable is false, comments must not be empty, or this divides
            // by zero.
            colWidth = 80 / (GlobalVar.rubricData.comments.size() + 1);
        } else {
            colWidth = 80 / (GlobalVar.rubricData.comments.size());
        }

        // Caps each column at 20%. For example, 3 levels that are not editable would otherwise get
        // 26.
        if (colWidth > 20) {
            colWidth = 20;
        }

        for (int n = 0; n < GlobalVar.rubricData.comments.size(); n++) {

            int m;

            // Exported rubrics list their levels in reverse. The cell loop below must use the same
            // index mapping, or the cells will not line up under their headers.
            if (GlobalVar.rubricData.exported) {
                m = GlobalVar.rubricData.comments.size()-1-n;
            } else {
                m = n;
            }

            // The first "#!" segment is the bold level title. Any later segments become
            // description lines joined with <br>.
            String[] comments=((String) GlobalVar.rubricData.comments.get(m)).replace("*!", ",").split("#!");
            if (comments.length > 1) {
                String label = "";
                for (int i=1; i<comments.length; i++) {
                    if (i>1) {label += "<br>";}
                    label += comments[i];
                }
                html.append("<TD width=\"" + colWidth + "%\" BGCOLOR=\"#E6E6E6\" align=\"center\" valign=\"bottom\"><FONT SIZE=2><B>" + comments[0] + "</B><FONT SIZE=" + 1 + "><br>" + label + "<br>" + df.format(GlobalVar.rubricData.levels.get(m)) + " ");
                // Uses the singular "point" string only when the level value is exactly 1.
                if (((Double) GlobalVar.rubricData.levels.get(m)) == 1) {
                    html.append(getString(R.string.common_count_point));
                } else {
                    html.append(getString(R.string.common_count_points));
                }
                html.append("</TD>");
            } else {
                html.append("<TD width=\"" + colWidth + "%\"BGCOLOR=\"#E6E6E6\" align=\"center\" valign=\"bottom\"><FONT SIZE=2><B>" + comments[0] + "</B><FONT SIZE=" + 1 + "><br>" + df.format(GlobalVar.rubricData.levels.get(m)) + " ");
                if (((Double) GlobalVar.rubricData.levels.get(m)) == 1) {
                    html.append(getString(R.string.common_count_point) + "</TD>");
                } else {
                    html.append(getString(R.string.common_count_points) + "</TD>");
                }
            }
        }
        // This extra header column must match the empty comment cell added to each row below.
        if (GlobalVar.rubricData.editable) {
            html.append("<TD width=\"" + colWidth + "%\"BGCOLOR=\"#E6E6E6\"><FONT SIZE=" + 2 + "><B>" + getString(R.string.common_comment) + "</B></TD>");
        }
        html.append("</TR>");

        for (int m = 0; m < GlobalVar.rubricData.criteria.size(); m++) {
            String[] criteria = ((String) GlobalVar.rubricData.criteria.get(m)).replace("*!", ",").split("#!");
            // Finalized rubrics show each criterion's percentage from scores next to its title.
            if (GlobalVar.rubricData.finalized) {
                if (criteria.length > 1) {
                    String label = "";
                    for (int i = 1; i < criteria.length; i++) {
                        if (i > 1) {
                            label += "<br>";
                        }
                        label += criteria[i];
                    }
                    html.append("<TD BGCOLOR=\"#E6E6E6\" align=\"left\" valign=\"bottom\"><FONT SIZE=2><B>" + criteria[0] + " (" + GlobalVar.rubricData.scores.get(m) + "%)</B><br><FONT SIZE=" + 1 + ">" + label + "<BR><BR><FONT COLOR =\"#007F00\"></TD>");
                } else {
                    html.append("<TD BGCOLOR=\"#E6E6E6\" align=\"left\" valign=\"bottom\"><FONT SIZE=2><B>" + criteria[0] + " (" + GlobalVar.rubricData.scores.get(m) + "%)</B><BR><BR><FONT COLOR =\"#007F00\"></TD>");
                }
            } else {
                if (criteria.length > 1) {
                    String label = "";
                    for (int i = 1; i < criteria.length; i++) {
                        if (i > 1) {
                            label += "<br>";
                        }
                        label += criteria[i];
                    }
                    html.append("<TD BGCOLOR=\"#E6E6E6\" align=\"left\" valign=\"bottom\"><FONT SIZE=2><B>" + criteria[0] + "</B><br><FONT SIZE=" + 1 + ">" + label + "<BR><BR><FONT COLOR =\"#007F00\"></TD>");
                } else {
                    html.append("<TD BGCOLOR=\"#E6E6E6\" align=\"left\" valign=\"bottom\"><FONT SIZE=2><B>" + criteria[0] + "</B><BR><BR><FONT COLOR =\"#007F00\"></TD>");
                }
            }
            for (int n = 0; n < GlobalVar.rubricData.comments.size(); n++) {
                int c;

                if (GlobalVar.rubricData.exported) {
                    c = GlobalVar.rubricData.comments.size()-1-n;
                } else {
                    c = n;
                }

                // Each "#!" in a cell starts a new bullet. For example, "a#!b" becomes "• a<BR>•
                // b". Each entry in rows needs one entry for every level.
                String label = "\u2022 "+((String) ((List) GlobalVar.rubricData.rows.get(m)).get(c)).replace("#!", "<BR>\u2022 ");

                html.append("<TD ><FONT SIZE=" + 1 + ">" + label + "</TD>");

            }
            // Keeps each row the same width as the header when the comment column is shown.
            if (GlobalVar.rubricData.editable) {
                html.append("<TD><FONT SIZE=" + 1 + "><FONT COLOR =\"#007F00\"></TD>");
            }
            html.append("</TR>");
        }

        html.append("</TABLE>");

        return html.toString();

    }

    int baseTextSize;
    SharedPreferences prefs;
    GlobalVar globalVar;
    int columnCount = 3;
    int maxStudents = 20;
    int maxRows = 10;
    boolean dirty = false;
    DatabaseReference databaseRef;
    LinearLayout headerLayout2;
    LinearLayout contentLayout4;
    LinearLayout classLayout;
    LinearLayout buttonLayout2;
    LinearLayout fabOverlay;
    int counter = 0;
    String[] labels = new String[maxStudents];
    double[] scores = new double[maxStudents];
    TextView addLabelText;
    ImageView arrowLeft;
    LinearLayout addStudentRow;
    TextView titleText;
    private Animation animFadeOut;
    private Animation animSlideInRight;

    /**
     * Shared CSS for the report pages. The watermark class is the overlay used for trial versions.
     */
    public String buildStyleSheet() {

        StringBuilder html = new StringBuilder();

        html.append("<style>\n"+
                "th.roundRight {border-radius: 0 10px 0 0;\n    color: #FFFFFF}\n"+
                "th.roundLeft {border-radius: 10px 0 0 0;\n"+
                "color: #FFFFFF}\n"+
                "th.roundAll {border: 4px solid white; border-radius: 10px 10px 10px 10px}\n"+
                "th.roundBothLeft {border: 4px solid white; border-radius: 10px 0 0 10px}\n"+
                "th.roundBothRight {border: 4px solid white; border-radius: 0 10px 10px 0}\n"+
                "td.roundBottomRight {border-radius: 0 0 10px 0}\n"+
                "td.roundBottomLeft {border-radius: 0 0 0 10px}\n"+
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
                "</style>\n\n");

        return html.toString();

    }

// Builds one student's report HTML and hands it to a WebView client that renders it to PDF

    public void renderAndSavePdf(int n, boolean preview) {

        // With auto-advance on, a result of -100 skips this student

        ReportGenerator reportGenerator = new ReportGenerator();

        double[] results = reportGenerator.computeResults(GlobalVar.rubricData, scores);

        // A first result of -100 skips this student when auto-advance is on. The method then moves
        // to the next student, and after the last student it starts the export task.
        if (autoAdvance && results[0] == -100) {
            if (n < GlobalVar.students.size() - 1) {
                renderAndSavePdf(n + 1, preview);
                return;
            } else {
                new ExportTask().execute(new String[]{"hi", null, null});
                return;
            }
        }

        // Build the report HTML

        String html = "";

        // Students are matched by first name. HTML is built only when exactly one record matches,
        // so zero or duplicate matches leave the page empty.
        List<StudentScores> filteredScores = studentScores.stream()
                .filter(s -> s.firstName.equals(((Student) GlobalVar.students.get(n)).firstName))
                .collect(Collectors.toList());

        if (filteredScores.size() == 1) {
            StudentScores scoreRecord = filteredScores.get(0);
            html = reportGenerator.buildReportHtml(MainActivity.this, ((SchoolClass) GlobalVar.pendingNames.get(GlobalVar.selection.classIndex)).label, GlobalVar.rubricData, scoreRecord);
        }

// If photos are included, build the HTML for the photo page

        if (includePhotos) {

            // Replaces the characters \ / ? : " * > < | with "-" so the text can be used in a file
            // name.
            String weaknesses = ((Student) GlobalVar.students.get(n)).weaknesses.replaceAll("[\\\\/?:\"*><|]", "-");
            String school = ((Student) GlobalVar.students.get(n)).school.replaceAll("[\\\\/?:\"*><|]", "-");
            String grade = ((Student) GlobalVar.students.get(n)).grade.replaceAll("[\\\\/?:\"*><|]", "-");
            String myComment = ((Rubric) GlobalVar.rubrics.get(GlobalVar.selection.criterionIndex)).comment.replace("*!", ",").replaceAll("[\\\\/?:\"*><|]", "-");
            String classIndex = String.valueOf(GlobalVar.selection.classIndex + 1);
            // The photo name joins its fields without separators and uses the 1-based class
            // number. Its comment part has "*!" turned into commas, unlike the PDF name below.
            String fileName = weaknesses + school + grade + "_Class" + classIndex + "_" + myComment + ".jpg";

            String filePath = getExternalFilesDir(null) + "/RubricPhotos/" + fileName;

            File file = new File(filePath);

            if (file.exists()) {

                Bitmap bitmap = new BitmapDrawable(getResources(), getExternalFilesDir(null) + "/RubricPhotos/" + fileName).getBitmap();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] b = baos.toByteArray();
                String encodedImage = BaseEncoding.base64().encode(b);

                int height = bitmap.getHeight();
                int width = bitmap.getWidth();
                int newHeight;
                int newWidth;

                // Fits the photo inside a 600-pixel box. Wider-than-tall images are capped at a
                // width of 600, and all others at a height of 600. For example, 1200x800 becomes
                // 600x400 and 800x1200 becomes 400x600.
                if (bitmap.getWidth() * 600 / bitmap.getHeight() > 600) {
                    newWidth = 600;
                    newHeight = newWidth * bitmap.getHeight() / bitmap.getWidth();
                } else {
                    newHeight = 600;
                    newWidth = newHeight * width / height;
                }

                html += "";

// Page break styling
                html +=  "<p style=\"page-break-before: always\">";

                html += "<center><font size=\"4\" color=\"black\">" + ((Student) GlobalVar.students.get(n)).weaknesses + "&nbsp" + ((Student) GlobalVar.students.get(n)).school + "&nbsp-&nbsp" + ((Rubric) GlobalVar.rubrics.get(GlobalVar.selection.criterionIndex)).comment.replace("*!", ",") + "</font></center>";

                html += "<BR><BR>";
                html += "<div style=\"display: flex; justify-content: center;\">";
                html += "<img src=\"data:image/png;base64," + encodedImage + "\" width=\"" + newWidth + "\" height=\"" + newHeight + "\">";

                html += "</div>";
            }
        }

// Create the filename

        String weaknesses = ((Student) GlobalVar.students.get(n)).weaknesses.replaceAll("[\\\\/?:\"*><|]", "-");
        String school = ((Student) GlobalVar.students.get(n)).school.replaceAll("[\\\\/?:\"*><|]", "-");
        String grade = ((Student) GlobalVar.students.get(n)).grade.replaceAll("[\\\\/?:\"*><|]", "-");
        String myClass = ((SchoolClass) GlobalVar.pendingNames.get(GlobalVar.selection.classIndex)).label.replaceAll("[\\\\/?:\"*><|]", "-");
        String myComment = ((Rubric) GlobalVar.rubrics.get(GlobalVar.selection.criterionIndex)).comment.replaceAll("[\\\\/?:\"*><|]", "-");
        String fileName = weaknesses + "_" + school + "_" + grade + "_" + myClass + "_" + myComment+".pdf";

// Load to WebView and convert to PDF

        WebView wView = new WebView(MainActivity.this);

        // Uses a wider 1300-pixel layout when there are at least two more level columns than
        // criteria, so the extra columns still fit.
        if (GlobalVar.rubricData.comments.size() >= GlobalVar.rubricData.criteria.size() + 2) {
            wView.layout(0, 0, 1300, 500);
        } else {
            wView.layout(0, 0, 1000, 500);
        }

        wView.getSettings().setLoadWithOverviewMode(true);
        wView.getSettings().setUseWideViewPort(true);
        String baseURL = "http://www.company.example/rubric-scorer.html";
        String mimeType = "text/html";
        String encoding = "utf-8";
        wView.loadDataWithBaseURL(baseURL, html, mimeType, encoding, null);
        // The client receives the target file name, the preview flag and the student index, and
        // handles the finished page.
        wView.setWebViewClient(new PdfExportClient(MainActivity.this, wView, fileName, preview, n));

    }

// Shows a preview of the report, either blank or for the selected student

    public void showPreview(String previewType) {

        ReportGenerator reportGenerator = new ReportGenerator();

        String html = "";

        // "blank" shows the unscored rubric. Any other value shows the selected student's report,
        // or an empty page if that student does not have exactly one matching score record.
        if (previewType.equals ("blank")) {
            html = buildReportHtml();
        } else {
            List<StudentScores> filteredScores = studentScores.stream()
                    .filter(s -> s.firstName.equals(((Student) GlobalVar.students.get(GlobalVar.selection.studentIndex)).firstName))
                    .collect(Collectors.toList());
            if (filteredScores.size() == 1) {
                StudentScores scoreRecord = filteredScores.get(0);
                html = reportGenerator.buildReportHtml(MainActivity.this, ((SchoolClass) GlobalVar.pendingNames.get(GlobalVar.selection.classIndex)).label, GlobalVar.rubricData, scoreRecord);
            }
        }

// Put the WebView inside a container

        LinearLayout container = new LinearLayout(this);
        // A fixed 1000x500 container gives the WebView a size before it is shown.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                1000,
                500);

        container.setLayoutParams(lp);

        WebView wView = new WebView(this);
        container.addView(wView);

// Display page

        if (GlobalVar.rubricData.comments.size() >= GlobalVar.rubricData.criteria.size() + 2) {
            wView.layout(0, 0, 1300, 500);
        } else {
            wView.layout(0, 0, 1000, 500);
        }

        wView.getSettings().setLoadWithOverviewMode(true);
        wView.getSettings().setUseWideViewPort(true);
        // Starts at 100% zoom so the preview is not scaled to fit on first load.
        wView.setInitialScale(100);
        wView.loadDataWithBaseURL(null, html,"text/HTML", "UTF-8", null);

        wView.setWebViewClient(new PageLoadClient(MainActivity.this, wView, previewType));
    }

    /**
     * Switches the action button to the red document style and fades out the add-student row. Both
     * the label and the row stop taking clicks.
     */
    public void updateExportButton() {

        addLabelText.startAnimation(animSlideInRight);
        addLabelText.setClickable(false);
        actionFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorReddish)));
        Drawable myDrawable=getDrawable(R.drawable.ic_document_icon);
        myDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        actionFab.setIcon(myDrawable);
        actionFab.hide();
        actionFab.show();
        addStudentRow.startAnimation(animFadeOut);
        addStudentRow.setClickable(false);

    }

}
