package com.apps.ips.rubricscorer3;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.classroom.Classroom;
import com.google.common.io.BaseEncoding;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class MainActivity extends AppCompatActivity {

    /**
     * This list is static, so it is shared by every instance of this activity.
     */
    static List<records> studentScores = new ArrayList<>();

    GlobalVar globalVar;
    boolean autoAdvance;
    boolean emailPrimary;
    boolean emailSecondary;
    int basePadding;
    String exportFileName;
    MaterialButton materialButton;
    LinearLayout cellGroup;
    LinearLayout headerLayout;
    LinearLayout chartRow;
    LinearLayout footerLayout;
    LinearLayout actionRow;
    LinearLayout contentLayout3;
    LinearLayout contentLayout4;
    LinearLayout fabOverlay;
    LinearLayout classLayout;
    LinearLayout headerLayout2;
    LinearLayout buttonLayout2;
    TextView titleText;
    TextView commentsText;
    LinearLayout[] cellLayouts;
    boolean docsInstalled;
    int screenWidth;
    float density;
    int columnCount = 3;
    int maxStudents = 20;
    int maxRows = 10;
    int counter = 0;
    String deviceType;
    boolean isHorizontal;
    /**
     * These arrays are sized once, from maxStudents at construction (20). Later changes to
     * maxStudents do not resize them.
     */
    String[] labels = new String[maxStudents];
    double[] scores = new double[maxStudents];
    boolean includePhotos;
    SharedPreferences prefs;
    String currentFileId;
    boolean dirty = false;
    boolean biometricAuthenticated;
    GoogleAccountCredential accountCredential;
    GoogleAccountCredential classroomCredential;
    String accountType = "Google";
    Classroom classroomService;

    boolean busy = false;

    int[] columnWidths;

    int activeColumn;

    public void classOptionsPopup(View v ) {
        PopupMenu popup = new PopupMenu(this, v);
        String[] options;
        if ( checkPlayServices() == false ) options = new String[]{getString(R.string.preview_rubric)};
        else options = new String[]{getString(R.string.preview_rubric), getString(R.string.share_rubric)};
        for (int i = 0; i < options.length; i++) {
            // The item id equals its index, so id 0 is always the preview. Share is matched by
            // title because it exists only when Play Services is available.
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, options[i]);
        }
        // For users who are neither busy nor subscribed, the items are shown in red, and selecting
        // them shows an upgrade alert instead.
        if ( !busy && !globalVar.isSubscribed() ) {
            MenuItem mi = popup.getMenu().getItem(0);
            SpannableString mNewTitle = new SpannableString(options[0]);
            int textColor = ContextCompat.getColor(this, R.color.red);
            mNewTitle.setSpan(new ForegroundColorSpan(textColor), 0, mNewTitle.length(), 0);
            mi.setTitle(mNewTitle);
            if ( checkPlayServices() == true ) {
                mi = popup.getMenu().getItem(1);
                mNewTitle = new SpannableString(options[1]);
                textColor = ContextCompat.getColor(this, R.color.red);
                mNewTitle.setSpan(new ForegroundColorSpan(textColor), 0, mNewTitle.length(), 0);
                mi.setTitle(mNewTitle);
            }
        }
        popup.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        if( item.getItemId() == 0 ) {
                            if ( globalVar.criteria.size() > 0 ) {
                                if ( busy || globalVar.isSubscribed() ) {
                                    showPreview("viewAll");
                                } else {
                                    showAlert(getString(R.string.attention), getString(R.string.preview_upgrade));
                                }
                            } else {
                                showMessage( getString(R.string.attention), getString(R.string.please_grade) );
                            }
                        }
                        if( item.getTitle().toString().equals( getString(R.string.share_rubric) ) ) {
                            // Sharing is also allowed when selectedIndex is 0 or more, even
                            // without a subscription.
                            if ( busy || globalVar.isSubscribed() || globalVar.selectedIndex >= 0 ) {
                                if ( globalVar.criteria.size() > 0 ) {
                                    //CHECK SIGNED IN FOR EMAIL OPTIONS
                                    if ( accountCredential.getSelectedAccount() != null) showEmailDialog();
                                    else showGoogleServicesPrompt(getString(R.string.attention), getString(R.string.must_sign_on) );
                                } else {
                                    showMessage( getString(R.string.attention), getString(R.string.please_grade) );
                                }
                            } else {
                                showAlert(getString(R.string.attention), getString(R.string.share_upgrade));
                                if ( item.getTitle().toString().equals( getString(R.string.share_rubric) ) ) {
                                    return true;
                                }
                            }
                        }
                        if ( item.getTitle().toString().equals( getString(R.string.post_rubric) ) ) {
                        }
                        return true;
                    }
                }
        );
        popup.show();
    }

    public void showEmailDialog2() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LinearLayout lSelectType = new LinearLayout(this); lSelectType.setOrientation(LinearLayout.VERTICAL); lSelectType.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout lTypes = new LinearLayout(this); lTypes.setOrientation(LinearLayout.VERTICAL); lTypes.setLayoutParams(new LinearLayout.LayoutParams(-2, -2)); lTypes.setPadding(3 * basePadding, basePadding, 2 * basePadding, basePadding);
        AppCompatCheckBox primary = new AppCompatCheckBox(this );
        primary.setText(globalVar.criteria.get(globalVar.selection.studentIndex).weaknesses + " " + globalVar.criteria.get(globalVar.selection.studentIndex).school + "     ");
        AppCompatCheckBox secondary = new AppCompatCheckBox(this );
        secondary.setText(getString(R.string.submit_additional) + "        ");
        lTypes.addView(primary); lTypes.addView(secondary); lSelectType.addView(lTypes);
        builder.setView(lSelectType);

        builder.setTitle(getString(R.string.to_whom)).setCancelable(true).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){ public void onClick(DialogInterface dialog, int which) { } });
        builder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // An unchecked box leaves the flag as it was. The flags are read later when the
                // email recipients are built.
                if ( primary.isChecked() ) emailPrimary = true;
                if ( secondary.isChecked() ) emailSecondary = true;
                // A studentIndex of -1 has no student addresses to email, so sending is blocked.
                if ( globalVar.selection.studentIndex != -1 ) showPreview("email");
                else showMessage(getString(R.string.attention), getString(R.string.post_blocked));
            }
        });
        AlertDialog dialog = builder.create();dialog.show();
    }

    public void saveBlankPdf(boolean viewPdf) {
        String report = buildReportHtml();
        // The blank PDF is named after the rubric, with file-name-unsafe characters replaced by
        // "-".
        String pdfFilename = globalVar.rubrics.get(globalVar.selection.rubricIndex).comment.replaceAll("[\\\\/?:\"*><|]", "-" )  + "_" + "Blank" + ".pdf";

        final File pdfFile = new File( getExternalFilesDir( null ) + "/PDF/" + pdfFilename);
        // An existing file is removed so the exporter writes a fresh copy under the same name.
        if ( pdfFile.exists() ) pdfFile.delete();

        WebView mWebView = new WebView(this);
        if ( globalVar.rubricData.comments.size() >= (globalVar.rubricData.criteria.size() + 2)  ) mWebView.layout(0, 0, 1300, 500); //make wider for long rubrics
        else mWebView.layout(0, 0, 1000, 500);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.loadDataWithBaseURL( null , report, "text/HTML", "UTF-8", null);

        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {

                PdfExporter.exportPdf(MainActivity.this, mWebView, getExternalFilesDir( null ), "/PDF/" + pdfFilename , viewPdf, exportFileName, new PdfExporter.PdfCallback() {
                    @Override
                    public void onSuccess(String path) {
                        Uri uri = FileProvider.getUriForFile(MainActivity.this, MainActivity.this.getApplicationContext().getPackageName() + ".provider", pdfFile);
                        checkDocsApp();
                        Intent shareIntent = new Intent( Intent.ACTION_VIEW);
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.setDataAndType(uri, "application/pdf");
                        if ( docsInstalled ) shareIntent.setPackage("com.google.android.apps.docs");
                        startActivity(shareIntent);
                    }
                    @Override
                    public void onFailure() {
                    }
                });
            }

            // Returning false keeps any link inside the WebView instead of handing it to another
            // app.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { // Prevent 3rd party intents
                return false;
            }
        });
    }

    public void showExportOptions(){
        final View customView = getLayoutInflater().inflate(R.layout.export_transfer_picklist, null);
        ((LinearLayout)customView.findViewById(R.id.resultsListLayout)).setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog (MainActivity.this);
        mBottomSheetDialog.setContentView(customView);
        mBottomSheetDialog.setCanceledOnTouchOutside(true);
        mBottomSheetDialog.setCancelable(true);

        TextView v = ((TextView)customView.findViewById(R.id.title)); v.setText(getString(R.string.transfer_grade)); v.setTextColor(Color.rgb(130,130,130));
        TextView v2 = ((TextView)customView.findViewById(R.id.objective));
        v2.setVisibility(View.VISIBLE);
        v2.setText(getString(R.string.aide_grading_tip));
        v2.setTextColor(Color.rgb(130,130,130));
        ((LinearLayout)customView.findViewById(R.id.smallFontOption4Layout)).setVisibility(View.VISIBLE);
        v2 = ((TextView)customView.findViewById(R.id.smallFontOption4));
        v2.setText(getString(R.string.enter_percent)); v2.setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        // currentFileId must be set before sendToImporter runs, because it picks the header format
        // from this value.
        v2.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { currentFileId = "custom";
                mBottomSheetDialog.dismiss(); sendToImporter(); }});
        ((LinearLayout)customView.findViewById(R.id.smallFontOption5Layout)).setVisibility(View.VISIBLE);
        v2 = ((TextView)customView.findViewById(R.id.smallFontOption5));
        v2.setText(getString(R.string.enter_total_points)); v2.setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        v2.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { currentFileId = "total";
            mBottomSheetDialog.dismiss(); sendToImporter(); }});
        ((LinearLayout)customView.findViewById(R.id.smallFontOption6Layout)).setVisibility(View.VISIBLE);
        v2 = ((TextView)customView.findViewById(R.id.smallFontOption6));
        v2.setText(getString(R.string.enter_highest_percent)); v2.setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        v2.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { currentFileId = "percent";
            sendToImporter(); mBottomSheetDialog.dismiss(); }});
        ((LinearLayout)customView.findViewById(R.id.smallFontOption7Layout)).setVisibility(View.VISIBLE);
        v2 = ((TextView)customView.findViewById(R.id.smallFontOption7));
        v2.setText(getString(R.string.enter_highest_points)); v2.setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        v2.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { currentFileId = "average";
            sendToImporter(); mBottomSheetDialog.dismiss(); }});
        v = ((TextView)customView.findViewById(R.id.done));
        v.setText(getString(R.string.cancel));
        v.setVisibility(View.VISIBLE);
        v.setTypeface(null, Typeface.BOLD);
        v.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { mBottomSheetDialog.dismiss(); }});
        mBottomSheetDialog.show();
        if ( screenWidth > 500 ) {
            // When screenWidth exceeds 500, the sheet is capped at 500dp. At a density of 2.0 that
            // is 1000 pixels.
            int maxAllowedWidth = (int)(500 * density); // 500dp in pixels
            mBottomSheetDialog.getWindow().setLayout(maxAllowedWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    //EXPORTS RUBRIC AS PDF THEN VIEWS OR SHARES IT
    public void exportRubricPdf(String directive, boolean viewPdf) {

        ReportGenerator reportGenerator = new ReportGenerator();
        String report = "";

        // Scores are matched to the selected entry by first name alone. A report is built only
        // when exactly one record matches. Otherwise the report stays empty and only the photo
        // page, if any, is added.
        List<records> studentList2 = studentScores.stream().filter(q -> q.firstName.equals(globalVar.criteria.get(globalVar.selection.studentIndex).firstName)).collect(Collectors.toList());
        if ( studentList2.size() == 1 ) {
            records student = studentList2.get( 0 );
            report = reportGenerator.buildStudentReport(MainActivity.this, globalVar.pendingNames.get(globalVar.selection.classIndex).label, globalVar.rubricData, student);
        }

        String photoFileName = globalVar.criteria.get(globalVar.selection.studentIndex).weaknesses.replaceAll("[\\\\/?:\"*><|]", "-" )
                + globalVar.criteria.get(globalVar.selection.studentIndex).school.replaceAll("[\\\\/?:\"*><|]", "-" )
                + globalVar.criteria.get(globalVar.selection.studentIndex).grade.replaceAll("[\\\\/?:\"*><|]", "-" )
                + "_Class" + (globalVar.selection.classIndex + 1)
                + "_" + globalVar.rubrics.get(globalVar.selection.rubricIndex).comment.replace("*!", "," ).replaceAll("[\\\\/?:\"*><|]", "-" ) + ".jpg";
        String imgUri = getExternalFilesDir( null ) + "/RubricPhotos/" + photoFileName;
        File file = new File(imgUri);
        // The photo is appended only when a file exists under this exact name and photos are
        // enabled.
        if ( file.exists() && includePhotos)  {
            BitmapDrawable d = new BitmapDrawable( getResources(), getExternalFilesDir( null ) + "/RubricPhotos/" + photoFileName );
            Bitmap bitmap = d.getBitmap();

            // fit the photo within maxSize x maxSize
            final int maxSize = 600;
            int outWidth = maxSize;
            int outHeight;
            // Fit the longer side to 600 and scale the other in proportion, with integer division
            // truncating. A 1200x800 photo gives 1200*600/800 = 900, which is over 600, so the
            // height becomes 800*600/1200 = 400 and the size is 600x400. An 800x1200 photo gives
            // 400, so the size is 400x600.
            int scaledWidth = (bitmap.getWidth() * maxSize) / bitmap.getHeight();
            if ( scaledWidth > maxSize ) {
                outHeight = (bitmap.getHeight() * maxSize) / bitmap.getWidth();
            } else {
                outWidth = scaledWidth;
                outHeight = maxSize;
            }

            byte[] byteArray ;
            ByteArrayOutputStream byteArrayOutputStream ;
            byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value is ignored. The full-size bitmap is embedded,
            // and outWidth/outHeight only scale how it is drawn.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byteArray = byteArrayOutputStream.toByteArray();
            String encoded = BaseEncoding.base64().encode(byteArray);
            String Html = "";
            // The photo starts on a new page, after the report.
            Html += "<p style=\"page-break-before: always\">";
            Html += "<center><font size=\"4\" color=\"black\">" + globalVar.criteria.get(globalVar.selection.studentIndex).weaknesses + "&nbsp" +
                    globalVar.criteria.get(globalVar.selection.studentIndex).school + "&nbsp-&nbsp" +
                    globalVar.rubrics.get(globalVar.selection.rubricIndex).comment.replace("*!", ",") + "</font></center>";
            Html += "<BR><BR>";
            Html += "<div style=\"display: flex; justify-content: center;\">";
            Html += "<img src=\"data:image/png;base64," + encoded + "\" width=\"" + outWidth + "\" height=\"" + outHeight + "\">";
            Html += "</div>";
            report += Html;
        }

        String pdfFilename;
        String pdfFilename2;
        // In the class label "*!" is removed, not turned into a comma as it is in the rubric name.
        pdfFilename2 = globalVar.pendingNames.get(globalVar.selection.classIndex).label.replace("*!","" ).replaceAll("[\\\\/?:\"*><|]", "-" );
        // A studentIndex of -1 means no single student is selected, so the file is named after the
        // class and rubric only.
        if ( globalVar.selection.studentIndex == -1 ) pdfFilename = pdfFilename2 + "_" + globalVar.rubrics.get(globalVar.selection.rubricIndex).comment.replace("*!", "," ).replaceAll("[\\\\/?:\"*><|]", "-" ) + ".pdf";
        else {
            pdfFilename = globalVar.criteria.get(globalVar.selection.studentIndex).weaknesses.replaceAll("[\\\\/?:\"*><|]", "-" ) + "_"
                    + globalVar.criteria.get(globalVar.selection.studentIndex).school.replaceAll("[\\\\/?:\"*><|]", "-" ) + "_"
                    + globalVar.criteria.get(globalVar.selection.studentIndex).grade.replaceAll("[\\\\/?:\"*><|]", "-" ) + "_"
                    + pdfFilename2 + "_" + globalVar.rubrics.get(globalVar.selection.rubricIndex).comment.replace("*!", "," ).replaceAll("[\\\\/?:\"*><|]", "-" ) + ".pdf"; }

        // Any earlier file with the same name is deleted before the new export is written to that
        // path.
        final File pdfFile = new File( getExternalFilesDir( null ) + "/PDF/" + pdfFilename);
        if ( pdfFile.exists() ) pdfFile.delete();

        LinearLayout mContentView;
        mContentView = new LinearLayout(this);
        // The WebView is never attached to a window, so it gets an explicit size and a manual
        // layout for the PDF rendering.
        mContentView.setLayoutParams(new LinearLayout.LayoutParams(1000, 500));
        final WebView mWebView = new WebView(this);
        mContentView.addView(mWebView);
        // A rubric with at least two more comment entries than criteria is rendered 1300 wide
        // instead of 1000. For example, 3 criteria and 5 comments give 1300.
        if ( globalVar.rubricData.comments.size() >= (globalVar.rubricData.criteria.size() + 2)  ) mWebView.layout(0, 0, 1300, 500); //make wider for long rubrics
        else mWebView.layout(0, 0, 1000, 500);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        // Scale 100 renders the page at 1:1 rather than letting the WebView fit it to the 1000 or
        // 1300 layout.
        mWebView.setInitialScale(100);
        mWebView.loadDataWithBaseURL( null , report, "text/HTML", "UTF-8", null);
        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {

                // The PDF is written only after the HTML has finished loading, so the export sees
                // the full report.
                PdfExporter.exportPdf(MainActivity.this, mWebView, getExternalFilesDir( null ), "/PDF/" + pdfFilename, viewPdf, exportFileName, new PdfExporter.PdfCallback() {

                    @Override
                    public void onSuccess(String path) {
                        // The authority must match a FileProvider declared under the package name
                        // plus ".provider", or getUriForFile throws.
                        Uri uri = FileProvider.getUriForFile(MainActivity.this, MainActivity.this.getApplicationContext().getPackageName() + ".provider", pdfFile);

                        if (directive.equals("view")) {

                            // checkDocsApp runs first so docsInstalled is current when the package
                            // is chosen below.
                            checkDocsApp();
                            Intent shareIntent = new Intent(Intent.ACTION_VIEW);
                            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.setDataAndType(uri, "application/pdf");
                            // When Docs is installed, the intent goes only to it. Otherwise any
                            // PDF viewer may handle it.
                            if ( docsInstalled ) shareIntent.setPackage("com.google.android.apps.docs");
                            startActivity(shareIntent);
                        }

                        if ( directive.equals("email") ) {

                            String primaryEmail = globalVar.criteria.get(globalVar.selection.studentIndex).summary;
                            String secondaryEmail = globalVar.criteria.get(globalVar.selection.studentIndex).advice;
                            String teacherNote = globalVar.criteria.get(globalVar.selection.studentIndex).teacherNote;

                            // Each recipient is counted under the same condition that fills its
                            // slot below, so the array length always equals the number of filled
                            // slots. The teacher note is gated by the secondary checkbox, not by
                            // its own flag.
                            int recipients = 0; if ( emailPrimary == true && !primaryEmail.equals("") ) recipients++;
                            if ( emailSecondary == true && !secondaryEmail.equals("") ) recipients++;
                            if ( emailSecondary == true && !teacherNote.equals("") ) recipients++;
                            String emailAddresses[] = new String[recipients];
                            // When an address is skipped, "i--" followed by "i++" leaves i where
                            // it was, so the next address takes that slot. With the primary blank
                            // and the secondary set, i goes 0, -1, 0 and the secondary lands in
                            // slot 0.
                            int i = 0; if ( emailPrimary == true && !primaryEmail.equals("") ) emailAddresses[i] = primaryEmail;
                            else i--;i++;if ( emailSecondary == true && !secondaryEmail.equals("") ) emailAddresses[i] = secondaryEmail;
                            else i--;i++;if ( emailSecondary == true && !teacherNote.equals("") ) emailAddresses[i] = teacherNote;
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("pdf/application");
                            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The recipient list is added only when there is at least one address.
                            // The subject, body and attachment are always set, and the user fills
                            // in recipients in the chosen app.
                            if ( recipients > 0 ) emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);emailIntent.putExtra(
                                    Intent.EXTRA_SUBJECT, getString(R.string.assignment) + " " + globalVar.pendingNames.get(globalVar.selection.classIndex).label.replace("*!","," ) );

                            emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.attached_is) + " " +
                                    globalVar.rubrics.get(globalVar.selection.rubricIndex).comment.replace("*!", "," ) + " for " + globalVar.criteria.get(globalVar.selection.studentIndex).weaknesses + " "
                                    + globalVar.criteria.get(globalVar.selection.studentIndex).school);
                            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(emailIntent, getString(R.string.send)));
                        }
                    }
                    @Override
                    public void onFailure() {
                    }
                });
            }

            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { // Prevent 3rd party intents
                return false;
            }
        });
    }

    public void sendToImporter() {

        String csvString = "";

        String criterionTitle = globalVar.rubrics.get(globalVar.selection.rubricIndex).comment;

        // The header has the rubric title, then the maximum points for the chosen mode. "total"
        // uses the saved or computed total, "percent" sends 100, and "custom" and "average" send
        // the top level value.
        csvString += criterionTitle + "\n";

        String points = prefs.getString("percentPoints","");
        if ( currentFileId.equals("total") ) {
            // With no saved "percentPoints", the total is the value of the last level (index
            // comments.size() - 1) times the number of criteria. A top level of 4 with 5 criteria
            // gives 20. This needs at least one comment entry.
            if ( points.equals("") ) points = (GlobalVar.rubricData.levels.get(GlobalVar.rubricData.comments.size() - 1) * GlobalVar.rubricData.criteria.size()) + "";
            csvString += points + "\n";
        }
        else if ( currentFileId.equals("percent") ) csvString += "100" + "\n";
        else csvString += GlobalVar.rubricData.levels.get(GlobalVar.rubricData.comments.size() - 1) + "\n";

        for ( int k = 0; k < globalVar.criteria.size() ; k++ ) {
            csvString += "\n";
            String studentEntry = globalVar.criteria.get(k).weaknesses + "," + globalVar.criteria.get(k).school + "," + globalVar.criteria.get(k).grade + ",";
            // Each student row starts on a new line with a blank first column. Then come the three
            // fields of criteria entry k and its formatted score, ending in ", ".
            String score = " ," + studentEntry + formatScore(k) + ", ";
            csvString += score;
        }

        //SEND THIS RUBRIC TO THE NEW APP
        ComponentName componentName = new ComponentName("com.apps.ips.teacheraidepro4", "com.apps.ips.teacheraidepro4.ImportAssignmentsCSVAuto");
        // An explicit component sends the data straight to the importer activity in the other
        // package. checkImporterInstalled confirms that package exists before the export options
        // can lead here.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra("scale", density );
        intent.putExtra("rubricData", csvString );
        intent.setComponent(componentName);
        startActivity(intent);

    }

    public void checkImporterInstalled() {
        // If the importer package is absent, the rate sheet is shown instead of the export
        // options.
        try { getPackageManager().getApplicationInfo("com.apps.ips.teacheraidepro4", 0) ; showExportOptions();
        } catch(PackageManager.NameNotFoundException e) { showRateSheet(); }
    }

}
