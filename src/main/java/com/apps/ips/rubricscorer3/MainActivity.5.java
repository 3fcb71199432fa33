package com.apps.ips.rubricscorer3;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.b0_2;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import com.google.api.services.classroom.Classroom;
import com.google.common.io.BaseEncoding;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class MainActivity extends AppCompatActivity {

    private Animation animFadeOut1;

    static List<StudentScores> studentScores=new ArrayList<>();
    FirebaseDatabase database;
    DatabaseReference databaseRef;
    String currentKey;
    TypedValue typedValue;
    GlobalVar globalVar;
    LinearLayout headerLayout2;
    LinearLayout contentLayout4;
    LinearLayout buttonLayout2;

    LinearLayout[] rowLayouts;
    LinearLayout[] cellLayouts2;
    LinearLayout classLayout;
    int basePadding;

    TextView titleText,noStudentsText;
    ImageView arrowIcon;
    boolean busy = false;
    boolean dirty = false;
    int rowCount, columnCount = 3;
    int maxStudents = 20;
    int maxRows = 10;
    int counter = 0;
    float density;

    int activeRow, activeColumn;

    String[] labels = new String[maxStudents];
    double[] scores = new double[maxStudents];
    int screenWidth2;
    int colorIndex, colorGood;
    int highScoreLimit;
    Classroom classroomService;
    boolean autoAdvance;
    boolean emailPrimary;
    boolean emailSecondary;
    String deviceType;
    boolean gmailReady2, busy2, busy3;
    boolean editingEnabled;
    boolean docsInstalled;
    String optionString;
    boolean takePhotos;
    String exportFileName;

    /*
    Show comments dialog for the given rubric row
    */
    public void showCommentDialog(int studentRow) {
        String message = "";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.comment));
        // Only the text before the first "#!" of the rubric row is shown, and "*!" is turned back
        // into a comma.
        message = globalVar.rubricData.rows.get(studentRow).split("#!")[0].replace("*!", ",");
        builder.setMessage(message);
        builder.setCancelable(false);

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(basePadding, basePadding * 2, basePadding, basePadding);

        // Half the screen width, capped at 400 dp. With density 2, a 2000 px screen gives 1000 px
        // (500 dp), so the width is capped at 800 px.
        int width = screenWidth2 / 2;
        if ((int) (width / density) > 400) {
            width = (int) (400 * density);
        }

        LinearLayout actionLayout = new LinearLayout(this);
        actionLayout.setOrientation(LinearLayout.HORIZONTAL);

        EditText commentEdit = new EditText(this);
        commentEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        commentEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        commentEdit.setWidth(width);
        commentEdit.setSingleLine(false);
        commentEdit.setHint(getString(R.string.comment));

        ImageView loadTextFileView = new ImageView(this);
        loadTextFileView.setImageDrawable(getDrawable(R.drawable.openfile35));
        loadTextFileView.setColorFilter(ContextCompat.getColor(this, R.color.lightblue), PorterDuff.Mode.MULTIPLY);
        loadTextFileView.setPadding(basePadding * 2, basePadding, basePadding * 2, basePadding);
        loadTextFileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View setNmOfOptions) {
                showCommentMenu(loadTextFileView, commentEdit, studentRow);
            }
        });

        ImageView commentView = new ImageView(this);
        commentView.setImageDrawable(getDrawable(R.drawable.comments2));
        commentView.setColorFilter(ContextCompat.getColor(this, R.color.lightblue), PorterDuff.Mode.MULTIPLY);
        commentView.setPadding(basePadding * 2, basePadding, basePadding * 2, basePadding);
        commentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View setNmOfOptions) {
                showPhrasesMenu(commentView, commentEdit, studentRow);
            }
        });

        actionLayout.addView(commentEdit);
        actionLayout.addView(loadTextFileView);
        actionLayout.addView(commentView);

        contentLayout.addView(actionLayout);

        // Stored labels encode commas as "*!" and line breaks as "#!". Both are decoded here for
        // editing.
        commentEdit.setText(labels[studentRow].replace("*!", ",").replace("#!", "\n"));
        commentEdit.setSelection(commentEdit.getText().length());

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced open before the dialog shows. Both buttons hide it again.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);


        builder.setView(contentLayout);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int setNmOfOptions) {
                // The label is re-encoded so the comma-joined line below still splits into one
                // field per rubric row.
                labels[studentRow] = commentEdit.getText().toString();
                labels[studentRow] = labels[studentRow].replace(",", "*!");
                labels[studentRow] = labels[studentRow].replace("\n", "#!");
                // The saved line starts with a blank field and ends with a space, e.g. two rows
                // "a","b" give " ,a,b, ".
                String line = " ,";
                for (int i = 0; i < globalVar.rubricData.rows.size(); i++) {
                    line += labels[i] + ",";
                }
                line += " ";
                // Written to users/<uid>/rubricDetails/<rubric id>/scores/<criteria id at
                // studentIndex>/comments. This replaces the whole comments line.
                database.getReference("users/" + MainActivity.getFirebaseAuth(MainActivity.this).getUid() + "/rubricDetails/" + globalVar.rubrics.get(GlobalVar.selection.rubricIndex).id + "/scores/" + globalVar.criteria.get(GlobalVar.selection.studentIndex).id + "/comments").setValue(line);
                inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int setNmOfOptions) {
                inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            }
        });
        Dialog dialog1 = builder.create();
        // ADJUST_RESIZE keeps the dialog above the soft keyboard instead of behind it.
        dialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog1.show();
        commentEdit.requestFocus();
    }

    /*
    Shows the total score of the student
    If student score is not available display "N/A"
    */
    public void updateScoreText() {
        ReportGenerator reporting = new ReportGenerator();
        double[] scoreArray;
        String scoreString = "";
        // Up to two decimals, rounded half up, with grouping: 1234.5 gives "1,234.5" and 10 gives
        // "10".
        DecimalFormat f4 = new DecimalFormat("###,###.##");
        f4.setRoundingMode(RoundingMode.HALF_UP);
        f4.setMaximumFractionDigits(2);
        f4.setMinimumFractionDigits(0);

        // One decimal with the default half-even rounding: 85.25 gives "85.2".
        DecimalFormat nc = new DecimalFormat("#.#");

        scoreArray = reporting.computeResults(globalVar.rubricData, scores);

        // computeResults returns -100 in slot 0 when there is no score. Otherwise [0]/[3] are
        // points out of maximum, [1] is the percent, and [2]/[4] are alternate points out of their
        // maximum.
        if (scoreArray[0] == -100) // no score
        {
            scoreString = getString(R.string.NA);
            noStudentsText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.lightblue7), PorterDuff.Mode.MULTIPLY);
        } else {
            if (globalVar.selection.showGrade) {
                scoreString = reporting.getGradeLabel(scoreArray[1]) + "   ";
            }
            if (globalVar.selection.showPoints) {
                scoreString = scoreString + f4.format(scoreArray[0]) + "/" + f4.format(scoreArray[3]) + "   ";
            }
            if (globalVar.selection.showPercent) {
                scoreString = scoreString + nc.format(scoreArray[1]) + "%   ";
            }
            if (globalVar.selection.showAltPoints) {
                scoreString = scoreString + f4.format(scoreArray[2]) + "/" + f4.format(scoreArray[4]);
            }
            // The checks run from the highest band down. The percent is compared with
            // highScoreLimit, then with activeRow. Below both, activeColumn is used as the colour
            // value.
            if (scoreArray[1] >= highScoreLimit) {
                noStudentsText.getBackground().setColorFilter(colorGood, PorterDuff.Mode.MULTIPLY);
            } else if (scoreArray[1] >= activeRow) {
                noStudentsText.getBackground().setColorFilter(colorIndex, PorterDuff.Mode.MULTIPLY);
            } else {
                noStudentsText.getBackground().setColorFilter(activeColumn, PorterDuff.Mode.MULTIPLY);
            }
        }
        noStudentsText.setText(scoreString);
    }

    /**
     * Scores entry dialog
     */
    public void showScoreDialog(int cellPosition) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.score));
        builder.setMessage(globalVar.rubricData.rows.get(cellPosition).split("#!")[0]);

        int width = (int) (180 * density);

        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        String separatingChar = String.valueOf(symbols.getDecimalSeparator());

        final EditText editText = new EditText(this);
        editText.setWidth(width);
        editText.setSingleLine(true);


        // -100 marks "no score" and leaves the field empty. Double's text always uses a point, so
        // with a comma locale 7.5 is shown as "7,5". Whole numbers appear as "7.0" or "7,0".
        if (scores[cellPosition] != -100) {
            if (separatingChar.equals(",")) {
                editText.setText(("" + scores[cellPosition]).replace(".", ","));
            } else {
                editText.setText("" + scores[cellPosition]);
            }
        }
        editText.setHint(getString(R.string.enterScore));


        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setSelection(editText.getText().length());
        editText.requestFocus();


        String defaultInputMethod = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);

        // The Samsung keyboard is recognised by its package prefix in the default input method id.
        // Other keyboards are limited to digits, minus and the locale's decimal separator.
        if (!defaultInputMethod.contains("com.sec.android.inputmethod")) {
            // Other input methods: allow only digits, minus and the decimal separator
            editText.setKeyListener(DigitsKeyListener.getInstance("-0123456789" + symbols.getDecimalSeparator()));
        } else {
            // Samsung keyboard with a decimal comma: turn typed points into commas
            if (String.valueOf(symbols.getDecimalSeparator()).equals(",")) {
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // A point typed after an existing comma is dropped,
                        // otherwise points are replaced with commas
                        String tmp = editText.getText().toString();
                        // Calling setText here fires this watcher again. On that second pass no
                        // point is left, so it stops. "3,5." becomes "3,5" (a second separator is
                        // dropped) and "3." becomes "3,". The cursor is moved back to the end
                        // because setText resets it.
                        if (tmp.endsWith(".") && tmp.contains(",")) {
                            tmp = tmp.replace(".", "");
                            editText.setText(tmp.replace(".", ","));
                            editText.setSelection(tmp.length());
                        } else if (tmp.contains(".")) {
                            editText.setText(tmp.replace(".", ","));
                            editText.setSelection(tmp.length());
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable charSequence) {
                    }
                });
            }
        }
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(basePadding * 4, basePadding, basePadding * 4, basePadding);

        contentLayout.addView(editText);

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
        builder.setView(contentLayout);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // An empty or unparsable entry stores -100. A typed -100 is therefore
                // indistinguishable from no score. Commas are turned back into points because
                // parseDouble accepts only a point.
                String scoreString = editText.getText().toString().trim();
                if (scoreString.equals("")) {
                    scores[cellPosition] = -100;
                } else {
                    try {
                        if (separatingChar.equals(",")) {
                            scoreString = scoreString.replace(",", ".");
                        }
                        scores[cellPosition] = Double.parseDouble(scoreString);
                    } catch (NumberFormatException e) {
                        scores[cellPosition] = -100;
                    }
                }
                // Saved after scores[] is updated, so the stored values include this entry.
                saveScoreValues();
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });
        Dialog dialog1 = builder.create();
        dialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog1.show();
    }

    public void parseSettings() {
        // currentKey is comma-separated. Field 0 is not read, and fields 1 to 3 must exist. Field
        // 4 is read only when there are more than five fields. With exactly five, editingEnabled
        // keeps its previous value.
        String[] parts = currentKey.split(",");
        if (parts[1].equals("true"))
            gmailReady2 = true;
        else gmailReady2 = false;
        if (parts[2].equals("true"))
            busy2 = true;
        else busy2 = false;
        if (parts[3].equals("true"))
            busy3 = true;
        else busy3 = false;
        if (parts.length > 5) {
            if (parts[4].equals("true"))
                editingEnabled = true;
            else editingEnabled = false;
        }
    }

    /*

    Opens the dialog for email options

    */
    public void showEmailDialog() {
        // The flags are reset each time the dialog opens, so only boxes checked this time are
        // applied.
        autoAdvance = false;
        emailPrimary = false;
        emailSecondary = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.selectEmailOption));

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout autoAdvanceLayout = new LinearLayout(this);
        autoAdvanceLayout.setOrientation(LinearLayout.HORIZONTAL);
        autoAdvanceLayout.setPadding(basePadding * 3, basePadding, basePadding, basePadding);

        CheckBox autoAdvanceCheck = new CheckBox(this);
        autoAdvanceCheck.setChecked(false);
        TextView autoAdvanceText = new TextView(this);
        autoAdvanceText.setText(getString(R.string.autoAdvance));
        autoAdvanceText.setTextColor(ContextCompat.getColor(this, R.color.white));
        autoAdvanceText.setPadding(basePadding * 2, basePadding, basePadding, basePadding);


        autoAdvanceLayout.addView(autoAdvanceCheck);
        autoAdvanceLayout.addView(autoAdvanceText);
        contentLayout.addView(autoAdvanceLayout);

        LinearLayout linearLayout2 = new LinearLayout(this);
        linearLayout2.setOrientation(LinearLayout.VERTICAL);
        linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout2.setPadding(basePadding * 3, basePadding, basePadding * 2, basePadding);

        b0_2 primaryButton = new b0_2(this);
        primaryButton.setText(getString(R.string.emailPrimary) + "   ");
        b0_2 secondaryButton = new b0_2(this);
        secondaryButton.setText(getString(R.string.emailSecondary) + "   ");

        linearLayout2.addView(primaryButton);
        linearLayout2.addView(secondaryButton);
        contentLayout.addView(linearLayout2);


        builder.setView(contentLayout);
        builder.setTitle(getString(R.string.emailAllStudents)).
                setCancelable(true).
                setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ;
                    }
                }).
                setPositiveButton(getString(R.string.select), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (autoAdvanceCheck.isChecked()) {
                            autoAdvance = true;
                        }
                        if (primaryButton.isChecked()) {
                            emailPrimary = true;
                        }
                        if (secondaryButton.isChecked()) {
                            emailSecondary = true;
                        }
                        // A studentIndex of -1 means no student is selected.
                        if (globalVar.selection.studentIndex != -1) // student selected
                        {
                            File pdfFile;
                            String fileName;
                            String className = GlobalVar.pendingNames.get(globalVar.selection.classIndex).name.replace("*!", "").replaceAll("[\\\\/?:\"*><|]", "-");
                            String rubricName = globalVar.rubrics.get(globalVar.selection.rubricIndex).name.replace("*!", "").replaceAll("[\\\\/?:\"*><|]", "-");
                            for (int i = 0; i < globalVar.criteria.size(); i++) {
                                String lastName = globalVar.criteria.get(i).lastName.replaceAll("[\\\\/?:\"*><|]", "-");
                                String firstName = globalVar.criteria.get(i).firstName.replaceAll("[\\\\/?:\"*><|]", "-");
                                String email = globalVar.criteria.get(i).email.replaceAll("[\\\\/?:\"*><|]", "-");

                                fileName = lastName + "_" + firstName + "_" + email;

                                // Each student's PDF is named
                                // lastName_firstName_email_class_rubric.pdf, sanitised like the
                                // names above. Any existing file with that name is removed before
                                // the preview is shown.
                                pdfFile = new File(getExternalFilesDir(null) + "/PDF/" + fileName + "_" + className + "_" + rubricName + ".pdf");
                                if (pdfFile.exists()) {
                                    pdfFile.delete();
                                }
                            }
                            showPreview("emailAll");
                        } else {
                            showMessage(getString(R.string.attention), getString(R.string.NoStudentSelected));
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /*
    Builds one HTML report for all students, renders it in an offscreen WebView
    and exports it as a PDF
    */
    public void exportReport(boolean sendByEmail) {

        // Class and rubric names drop "*!" and turn characters not allowed in file names into "-",
        // e.g. "Math/P1?" becomes "Math-P1-". Any earlier all-students PDF with this name is
        // deleted first.
        final File pdfFile = new File(getExternalFilesDir(null) + "/PDF/" + GlobalVar.pendingNames.get(globalVar.selection.classIndex).name.replace("*!", "").replaceAll("[\\\\/?:\"*><|]", "-") +
                "_All_Students_" +
                globalVar.rubrics.get(globalVar.selection.rubricIndex).name.replace("*!", "").replaceAll("[\\\\/?:\"*><|]", "-") + ".pdf");

        if (pdfFile.exists()) {
            pdfFile.delete();
        }
        ReportGenerator reporting = new ReportGenerator();
        String html = "";

        for (int i = 0; i < globalVar.criteria.size(); i++) {
            int intForLambda = i;
            // A student gets a report section only when exactly one StudentScores entry has their
            // id. With no match or duplicate matches the section is empty, but the photo page and
            // page break are still added.
            List<StudentScores> filtered = studentScores.stream().filter(r -> {
                return r.studentId.equals(globalVar.criteria.get(intForLambda).id);
            }).collect(Collectors.toList());
            String html2 = "";
            if (filtered.size() == 1) {

                 html2 = reporting.buildReportHtml(this, GlobalVar.pendingNames.get(globalVar.selection.classIndex).name, globalVar.rubricData, filtered.get(0));
            }
            html += html2;

            if (takePhotos) {
                String lastName = globalVar.criteria.get(i).lastName.replaceAll("[\\\\/?:\"*><|]", "-");
                String firstName = globalVar.criteria.get(i).firstName.replaceAll("[\\\\/?:\"*><|]", "-");
                String email = globalVar.criteria.get(i).email.replaceAll("[\\\\/?:\"*><|]", "-");
                // Unlike the PDF names, the photo name turns "*!" into "," before sanitising. The
                // file name has the form lastName + firstName + email + "_Class1_" + rubric +
                // ".jpg", with no separators between the name parts.
                String rubricName = globalVar.rubrics.get(globalVar.selection.rubricIndex).name.replace("*!", ",").replaceAll("[\\\\/?:\"*><|]", "-");
                String fileName = lastName + firstName + email + "_Class1_" + rubricName + ".jpg";

                String path = getExternalFilesDir(null) + "/RubricPhotos/" + fileName;
                if (new File(path).exists()) {
                    Drawable d = new BitmapDrawable(getResources(), getExternalFilesDir(null) + "/RubricPhotos/" + fileName);
                    Bitmap imBitmap = ((BitmapDrawable) d).getBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The photo is re-encoded as PNG (the quality value has no effect for PNG) and
                    // embedded as a base64 data URI, so the offscreen WebView needs no file
                    // access.
                    imBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    String encodedImage = BaseEncoding.base64().encode(byteArray);

                    // fit the image into a 600 x 600 box
                    int newX = 600;
                    int newY;
                    // Fits the photo into a 600 x 600 box with integer math. For 1200 x 800,
                    // scaledWidth = 900 > 600, so the photo is shown at 600 x 400. For 800 x 1200,
                    // scaledWidth = 400, so it is shown at 400 x 600.
                    int scaledWidth = imBitmap.getWidth() * 600 / imBitmap.getHeight();
                    if (scaledWidth > 600) {
                        newY = imBitmap.getHeight() * 600 / imBitmap.getWidth();
                    } else {
                        newX = scaledWidth;
                        newY = 600;
                    }

                    html = html + "<p style=\"page-break-before: always\">";
                    html = html + "<center><font size=\"4\" color=\"black\">" + (globalVar.criteria.get(i).displayName + "&nbsp" + globalVar.criteria.get(i).firstName + "&nbsp-&nbsp" +
                            globalVar.rubrics.get(globalVar.selection.rubricIndex).name.replace("*!", ",")) + "</font></center>";

                    html = html + "<BR>";
                    html = html + "<BR>";
                    html = html + "<div style=\"display: flex; justify-content: center;\">";
                    html = html + "<img src=\"data:image/png;base64," + encodedImage + "\" width=\"" + newX + "\" height=\"" + newY + "\">";
                    html = html + "</div>";
                }
            }
            // A page break is added between students only, so the PDF does not end with a blank
            // page.
            if (i < globalVar.criteria.size() - 1) // not last student
            {
                html = html + "<P style=\"page-break-before: always\">";
            }
        }

        // create an offscreen WebView with the html report
        WebView webView = new WebView(this);

        //set margin of the Webview
        webView.setPadding(basePadding * 2, basePadding * 2, basePadding * 2, basePadding * 2);
        // determine webview width
        if (globalVar.rubricData.columns.size() >= globalVar.rubricData.rows.size() + 2)
            webView.layout(0, 0, 1300, 500);
        else webView.layout(0, 0, 1000, 500);
        // A wide viewport with overview mode scales the page to the layout width set above.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // The PDF is written only after the page finishes loading, because the WebView has to
        // render the HTML first.
        webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load any link itself instead of handing it to
                // another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // This path must stay identical to the one built for pdfFile above, because the
                // error fallback opens pdfFile, not this name.
                String fileName = "/PDF/" + GlobalVar.pendingNames.get(globalVar.selection.classIndex).name.replace("*!", "").replaceAll("[\\\\/?:\"*><|]", "-") +
                        "_All_Students_" +
                        globalVar.rubrics.get(globalVar.selection.rubricIndex).name.replace("*!", "").replaceAll("[\\\\/?:\"*><|]", "-") + ".pdf";

                PdfExporter.exportPdf(MainActivity.this, webView, MainActivity.this.getExternalFilesDir(null), fileName, sendByEmail, exportFileName, new PdfExporter.PdfCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(String message) {
                        // If the export reports an error, the file at pdfFile is opened with a
                        // viewer through the FileProvider authority "<package>.provider". The Docs
                        // app is preferred when checkDocsApp finds it installed.
                        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content
                        // URI.
                        Uri contentUri = FileProvider.getUriForFile(MainActivity.this, getApplicationContext().getPackageName() + ".provider", pdfFile);
                        checkDocsApp();
                        Intent shareIntent = new Intent(Intent.ACTION_VIEW);
                        shareIntent.setDataAndType(contentUri, "application/pdf");
                        if (docsInstalled) {
                            shareIntent.setPackage("com.google.android.apps.docs");
                        }
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(shareIntent);
                    }
                });
            }
        });
    }
}
