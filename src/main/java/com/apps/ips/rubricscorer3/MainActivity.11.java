package com.apps.ips.rubricscorer3;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.google.api.services.gmail.Gmail;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import javax.mail.MessagingException;

public class MainActivity extends AppCompatActivity {

    SharedPreferences prefs;
    FirebaseDatabase database;
    DatabaseReference databaseRef;
    GlobalVar globalVar;
    private FirebaseAuth auth;

    int columnCount = 3, maxStudents = 20, maxRows = 10;
    Query masterListQuery;
    private ValueEventListener masterListListenerRef;

    int basePadding, counter = 0;
    LinearLayout bottomBar, contentLayout3, contentLayout4, classLayout;
    LinearLayout headerLayout2, detailRow, buttonLayout, buttonLayout2, gridLayout;
    ImageView classOptionsIcon, arrowLeft, arrowRight;
    String[] labels = new String[maxStudents];
    TextView titleText, commentsText;
    boolean emailPrimary, emailSecondary;
    String accountName, accountType = "Google";
    String pendingText;

    Gmail gmailService;
    boolean autoAdvance, gmailReady2, busy = false, busy2, busy3, dirty = false;
    double[] scores = new double[maxStudents];
    boolean[][] cellChecked;
    int activeCount, activeRow, activeColumn;

    TextView[] rowButtons, addSlotLabels;
    LinearLayout[][] cellGrid;
    TextView[][] cellTexts;

    static List<StudentScores> studentScores = new ArrayList<>();

    /**
     * With no student selected (index -1), this only blanks the row scores and restores the
     * default cell colours. Otherwise it rebuilds cellChecked and scores from the StudentScores
     * entry for the selected student. rowButtons, cellGrid and cellTexts must hold at least rows ×
     * columns entries.
     */
    public void refreshScoreGrid() {
        if (globalVar.selection.studentIndex == -1) {
            for (int I = 0; I < globalVar.rubricData.rows.size(); I++) {
                rowButtons[I].setText("");
                for (int J = 0; J < globalVar.rubricData.columns.size(); J++) {
                    cellGrid[I][J].getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorBackground), PorterDuff.Mode.MULTIPLY);
                    cellTexts[I][J].setTextColor(ContextCompat.getColor(this, R.color.colorText));
                }
            }
        } else {
            for (int I = 0; I < globalVar.rubricData.rows.size(); I++) {
                for (int J = 0; J < globalVar.rubricData.columns.size(); J++) {
                    cellChecked[I][J] = false;
                }
            }
            // -100 marks a row without a score
            for (int I = 0; I < 10; I++) {
                scores[I] = -100d;
            }
            // The entry is matched by comparing studentKey with the selected criteria entry's
            // firstName.
            List target = (List) studentScores.stream().filter(x -> ((StudentScores) x).studentKey.equals(globalVar.criteria.get(globalVar.selection.studentIndex).firstName)).collect(Collectors.toList());
            // With zero or several matches nothing is redrawn. The views keep the previous
            // student's values even though cellChecked and scores were already reset above.
            if (target.size() == 1) {
                for (int I = 0; I < globalVar.rubricData.rows.size(); I++) {
                    // scoreValues, rowComments and cellSelections need one entry per rubric row,
                    // and each cellSelections row needs one per column. Shorter lists throw
                    // IndexOutOfBoundsException.
                    scores[I] = ((StudentScores) target.get(0)).scoreValues.get(I);
                    labels[I] = ((StudentScores) target.get(0)).rowComments.get(I);
                    for (int J = 0; J < globalVar.rubricData.columns.size(); J++) {
                        if (((List<Boolean>) ((StudentScores) target.get(0)).cellSelections.get(I)).get(J)) {
                            cellChecked[I][J] = true;
                        }
                    }
                }

                if (globalVar.rubricData.commentsEnabled) {
                    for (int I = 0; I < globalVar.rubricData.rows.size(); I++) {
                        // Row comments are shown only when the rubric has at least one column.
                        if (globalVar.rubricData.columns.size() > 0) {
                            if (labels[I].equals("")) {
                                addSlotLabels[I].setText("");
                            } else {
                                // Stored comments use "*!" for a comma and "#!" for a line break.
                                // For example, "good*! clear#!redo" shows as "good, clear", then
                                // "redo" on a new line.
                                addSlotLabels[I].setText(labels[I].replace("*!", ",").replace("#!", "\n"));
                            }
                        }
                    }
                    if (!((StudentScores) target.get(0)).comment.equals("")) {
                        commentsText.setText(((StudentScores) target.get(0)).comment);
                    } else {
                        commentsText.setText("");
                    }
                }

                for (int I = 0; I < globalVar.rubricData.rows.size(); I++) {
                    // Every row was just copied from scoreValues, so a button is blank only when
                    // the stored value itself is -100.
                    if (scores[I] != -100d) {
                        rowButtons[I].setText(formatNumber(scores[I]));
                    } else {
                        rowButtons[I].setText("");
                    }
                    for (int J = 0; J < globalVar.rubricData.columns.size(); J++) {
                        if (cellChecked[I][J]) {
                            // MULTIPLY tints the cell with its column colour. Unchecked cells get
                            // colorBackground so a tint left from a previous student is replaced.
                            cellGrid[I][J].getBackground().setColorFilter(globalVar.rubricData.columnColors.get(J), PorterDuff.Mode.MULTIPLY);
                            cellTexts[I][J].setTextColor(Color.WHITE);
                        } else {
                            // not highlighted
                            cellGrid[I][J].getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorBackground), PorterDuff.Mode.MULTIPLY);
                            cellTexts[I][J].setTextColor(ContextCompat.getColor(this, R.color.colorText));
                        }
                    }
                }
                // This runs only after a unique match, so the score text is not refreshed when no
                // entry matched.
                updateScoreText();
            }
        }
    }

    public void clearPlaceholder() {
    }

    /**
     * Seeds a new account with one example student, one class with its settings entry, and one
     * rubric linked to that class. push() creates the keys on the client, so later writes can
     * reference them straight away. Each setValue is a separate write, not one atomic update.
     */
    public void createDefaultClass() {
        DatabaseReference dbRef1 = database.getReference("users/" + auth.getUid() + "/masterList");
        String placeholderKey = dbRef1.push().getKey();
        dbRef1.child(placeholderKey + "/fName").setValue(getString(R.string.example_student));

        DatabaseReference dbRef2 = database.getReference("users/" + auth.getUid() + "/classInfo");
        String defaultClassKey = dbRef2.push().getKey();
        dbRef2.child(defaultClassKey + "/title").setValue(getString(R.string.my_class) + " 1");

        DatabaseReference dbRef3 = database.getReference("users/" + auth.getUid() + "/settings/classes/" + defaultClassKey);
        dbRef3.child("className").setValue(getString(R.string.my_class) + " 1");
        // Stored in seconds, e.g. 1700000000123 ms becomes 1700000000.
        dbRef3.child("creationTime").setValue(System.currentTimeMillis() / 1000);

        // The link lives in the student key under studentList. The value is the fixed string "a".
        dbRef2.child(defaultClassKey + "/studentList/" + placeholderKey).setValue("a");

        DatabaseReference dbRef4 = database.getReference("users/" + auth.getUid() + "/rubricDetails");
        String defaultRubricKey = dbRef4.push().getKey();
        dbRef2.child(defaultClassKey + "/rubricList/" + defaultRubricKey + "/title").setValue(getString(R.string.title_rubric1));
        dbRef2.child(defaultClassKey + "/rubricList/" + defaultRubricKey + "/creationDate").setValue(System.currentTimeMillis() / 1000);

        dbRef4.child(defaultRubricKey + "/forClass").setValue(defaultClassKey);
        dbRef4.child(defaultRubricKey + "/rowTitles").setValue(getString(R.string.list_rubric1_rows));
        dbRef4.child(defaultRubricKey + "/columnTitles").setValue(getString(R.string.list_rubric1_columns));
        // The list starts with " ," and every one of the 16 entries is followed by a comma.
        // Splitting on commas therefore gives a blank first element.
        String cellTitles = " ," + getString(R.string.list_rubric1_cells1) + "," + getString(R.string.list_rubric1_cells2) + "," + getString(R.string.list_rubric1_cells3) + "," + getString(R.string.list_rubric1_cells4) + "," + getString(R.string.list_rubric1_cells5) + "," + getString(R.string.list_rubric1_cells6) + "," + getString(R.string.list_rubric1_cells7) + "," + getString(R.string.list_rubric1_cells8) + "," + getString(R.string.list_rubric1_cells9) + "," + getString(R.string.list_rubric1_cells10) + "," + getString(R.string.list_rubric1_cells11) + "," + getString(R.string.list_rubric1_cells12) + "," + getString(R.string.list_rubric1_cells13) + "," + getString(R.string.list_rubric1_cells14) + "," + getString(R.string.list_rubric1_cells15) + "," + getString(R.string.list_rubric1_cells16) + ",";
        dbRef4.child(defaultRubricKey + "/cellTitles").setValue(cellTitles);

        dbRef4.child(defaultRubricKey + "/scores/" + placeholderKey + "/score").setValue(" ,0,2,1,2,2,3,3,3, ");
        dbRef4.child(defaultRubricKey + "/scores/" + placeholderKey + "/scoreValues").setValue(" ,3,3,4,4, ");
    }

    /**
     * The previous listener is removed before a new one is attached. Otherwise repeated calls
     * would stack listeners, each rebuilding pendingNames.
     */
    public void subscribeMasterList() {
        if (masterListQuery != null && masterListListenerRef != null) {
            masterListQuery.removeEventListener(masterListListenerRef);
        }
        masterListQuery = database.getReference("users/" + auth.getUid() + "/masterList").orderByChild("lName");

        masterListListenerRef = new ValueEventListener() {
            public void onCancelled(DatabaseError error) {
            }

            public void onDataChange(DataSnapshot snapshot) {
                // The list is replaced on every change rather than appended to, so deleted
                // students drop out.
                globalVar.pendingNames = new ArrayList<>();
                if (snapshot.hasChildren()) {
                    Iterator children = snapshot.getChildren().iterator();
                    while (children.hasNext()) {
                        DataSnapshot entry = (DataSnapshot) children.next();
                        String key = entry.getKey();
                        // A missing fName, lName or id becomes "" so ReportRow never receives null
                        // for these.
                        String fName = "";
                        if (entry.hasChild("fName")) {
                            fName = entry.child("fName").getValue().toString();
                        }
                        String lName = "";
                        if (entry.hasChild("lName")) {
                            lName = entry.child("lName").getValue().toString();
                        }
                        String refID = "";
                        if (entry.hasChild("id")) {
                            refID = entry.child("id").getValue().toString();
                        }
                        ReportRow pendingRow = new ReportRow(key, fName, lName, refID);
                        // A non-empty prefName takes the place of fName in this field; an empty or
                        // absent one falls back to fName.
                        if (entry.hasChild("prefName")) {
                            pendingRow.strengths = entry.child("prefName").getValue().toString();
                            if (!pendingRow.strengths.equals("")) {
                                pendingRow.weaknesses = pendingRow.strengths;
                            } else {
                                pendingRow.weaknesses = fName;
                            }
                        } else {
                            pendingRow.weaknesses = fName;
                        }

                        if (entry.hasChild("classroomId")) {
                            pendingRow.improvements = entry.child("classroomId").getValue().toString();
                        }

                        if (entry.hasChild("sEmail")) {
                            pendingRow.summary = entry.child("sEmail").getValue().toString();
                        }
                        if (entry.hasChild("p1Email")) {
                            pendingRow.advice = entry.child("p1Email").getValue().toString();
                        }
                        if (entry.hasChild("p2Email")) {
                            pendingRow.teacherNote = entry.child("p2Email").getValue().toString();
                        }
                        globalVar.pendingNames.add(pendingRow);
                    }
                }

                if (globalVar.pendingNames.size() > 0) {
                    // Re-sorts by the school field, replacing the lName order from the query.
                    // school must be non-null on every row or compareTo throws.
                    globalVar.pendingNames.sort(new Comparator<ReportRow>() {
                        public int compareBySchool(ReportRow student1, ReportRow student2) {
                            return student1.school.compareTo(student2.school);
                        }

                        @Override
                        public int compare(ReportRow student1, ReportRow student2) {
                            return compareBySchool(student1, student2);
                        }
                    });
                }
                // With no classes, criteria is emptied and the class views are hidden.
                // observeStudents runs only when at least one class exists.
                if (!(globalVar.classes.size() > 0)) {
                    globalVar.criteria = new ArrayList();
                    contentLayout3.setVisibility(View.INVISIBLE);
                    classOptionsIcon.setVisibility(View.INVISIBLE);
                    classLayout.setVisibility(View.INVISIBLE);
                    arrowLeft.setVisibility(View.INVISIBLE);
                    detailRow.setVisibility(View.INVISIBLE);
                    arrowRight.setVisibility(View.INVISIBLE);
                } else {
                    contentLayout3.setVisibility(View.VISIBLE);
                    classOptionsIcon.setVisibility(View.VISIBLE);
                    observeStudents();
                }
            }
        };

        masterListQuery.addValueEventListener(masterListListenerRef);
    }

    /**
     * Emails PDFs that already exist on disk; it does not create them. The work runs off the UI
     * thread, and the dialog cannot be cancelled while messages are sent.
     */
    class PdfExportTask extends AsyncTask<String, Integer, String> {
        ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.rank_select_message));
            // 1 is ProgressDialog.STYLE_HORIZONTAL, which shows the percentage set below.
            progressDialog.setProgressStyle(1);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected String doInBackground(String... args) {
            return exportPdfs(args);
        }

        protected void onPostExecute(String result) {
            dismissProgress(result);
        }

        protected String exportPdfs(String... params) {
            String timeStamp = new SimpleDateFormat("d-MMM-yyyy hh:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
            // The characters \ / ? : " * > < | become "-" so names are usable in file paths, e.g.
            // "Math 7/8" becomes "Math 7-8".
            String className = globalVar.classes.get(globalVar.selection.classIndex).label.replaceAll("[\\\\/?:\"*><|]", "-");
            String rubricName = globalVar.rubrics.get(globalVar.selection.rubricIndex).comment.replaceAll("[\\\\/?:\"*><|]", "-");

            for (int cntr = 0; cntr < globalVar.criteria.size(); ++cntr) {
                ReportGenerator grader = new ReportGenerator();

                // studentScores is read by the same index as criteria. Both lists must be in the
                // same order, and studentScores must be at least as long.
                int count2 = studentScores.get(cntr).scoreValues.size();
                double[] scoreArray = new double[count2];
                for (int c2 = 0; c2 < count2; ++c2) {
                    scoreArray[c2] = studentScores.get(cntr).scoreValues.get(c2);
                }
                double[] results = grader.computeResults(globalVar.rubricData, scoreArray);

                // With autoAdvance set, a student whose first result is -100 is skipped and gets
                // no email. The progress bar also does not advance for that student.
                if (autoAdvance && results[0] == -100) {
                    continue;
                }

                // Integer percentage, e.g. student 3 of 12 gives 3*100/12 = 25.
                progressDialog.setProgress(cntr * 100 / globalVar.criteria.size());
                String cleanName = globalVar.criteria.get(cntr).weaknesses.replaceAll("[\\\\/?:\"*><|]", "-");
                String schoolName = globalVar.criteria.get(cntr).school;
                String schoolName2 = schoolName.replaceAll("[\\\\/?:\"*><|]", "-");
                String courseName = globalVar.criteria.get(cntr).grade;
                String courseName2 = courseName.replaceAll("[\\\\/?:\"*><|]", "-");
                cleanName = cleanName + "_" + schoolName2 + "_" + courseName2;
                // Gives e.g. <files>/PDF/Ann_Smith_7_Math-1_Essay.pdf. It must match the name the
                // PDF was saved under, or exists() is false.
                String attachName = getExternalFilesDir(null) + "/PDF/" + cleanName + "_" + className + "_" + rubricName + ".pdf";
                File pdfFile = new File(attachName);

                if (pdfFile.exists()) {
                    Log.e("RUB3", "pdf exists " + cntr);
                    try {
                        // The primary address comes from sEmail. The secondary ones, p1Email and
                        // p2Email, get their own subject and body and each receive a separate
                        // message.
                        if (emailPrimary && isValidEmail(globalVar.criteria.get(cntr).summary)) {
                            courseName = getString(R.string.msg_rubric_header);
                            String emailSubject = courseName + " " + globalVar.classes.get(globalVar.selection.classIndex).label.replace("*!", ",");
                            String emailBody = globalVar.criteria.get(cntr).weaknesses + " " + globalVar.criteria.get(cntr).school + ",\n\n" + getString(R.string.msg_attached_nscore1) + " " + globalVar.classes.get(globalVar.selection.classIndex).label + ".\n\n" + timeStamp;
                            sendMessage(gmailService, accountName, createEmail(globalVar.criteria.get(cntr).summary, accountName, emailSubject, emailBody, attachName));
                        }
                        if (emailSecondary) {
                            courseName = getString(R.string.msg_rubric_header);
                            courseName2 = globalVar.criteria.get(cntr).weaknesses;
                            schoolName2 = globalVar.criteria.get(cntr).school;
                            String emailSubject = courseName + " " + courseName2 + " " + schoolName2;
                            courseName = getString(R.string.msg_attached_nscore1);
                            String emailBody = courseName + " " + globalVar.classes.get(globalVar.selection.classIndex).label + ".\n\n" + timeStamp;
                            if (isValidEmail(globalVar.criteria.get(cntr).advice)) {
                                sendMessage(gmailService, accountName, createEmail(globalVar.criteria.get(cntr).advice, accountName, emailSubject, emailBody, attachName));
                            }
                            if (isValidEmail(globalVar.criteria.get(cntr).teacherNote)) {
                                sendMessage(gmailService, accountName, createEmail(globalVar.criteria.get(cntr).teacherNote, accountName, emailSubject, emailBody, attachName));
                            }
                        }
                    } catch (MessagingException | IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e("RUB3", "pdf does not exist " + cntr);
                }
            }
            // Always returns null; onPostExecute only dismisses the dialog.
            return null;
        }

        protected void dismissProgress(String result) {
            progressDialog.dismiss();
        }
    }
}
