package com.apps.ips.rubricscorer3;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.classroom.Classroom;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class MainActivity extends AppCompatActivity {

    static List<StudentScores> studentScores = new ArrayList<>();
    GlobalVar globalVar;

    private FirebaseAuth auth;
    FirebaseDatabase database;
    DatabaseReference databaseRef;
    private ValueEventListener gradesListener;
    DatabaseReference rubricRef;
    private ValueEventListener dataListener;

    int columnCount=3;

    int maxStudents=20;
    int maxRows=10;

    int counter = 0;

    float density;
    String deviceType;//device type identifier

    String currentKey;

    /**
     * Field initializers run in textual order, so maxStudents must stay declared above these
     * arrays. If it is moved below them, the arrays are created with length 0.
     */
    String [] labels = new String[maxStudents];
    double [] scores = new double[maxStudents];

    LinearLayout[] rowLayouts2;
    int[] columnWidths;

    int activeRow;
    int activeColumn;

    int availableHeight;

    int basePadding;

    boolean busy = false;
    boolean dirty = false;
    int colorGood;
    boolean emailPrimary;
    String exportFileName;
    boolean editingEnabled;
    boolean firstLoad;

    Classroom classroomService;
    String accountName;
    GoogleAccountCredential accountCredential;
    String accountType = "Google";

    LinearLayout headerLayout;
    LinearLayout footerLayout;
    LinearLayout headerLayout2;
    TextView titleText;
    ImageView arrowLeft;
    ImageView arrowIcon;
    MaterialButton studentButton;
    LinearLayout chartRow;
    LinearLayout classLayout;
    TextView noStudentsText;
    ExtendedFloatingActionButton actionFab;
    LinearLayout contentLayout4;
    LinearLayout buttonLayout2;

    //defines custom popup menu
    public void selectStudentPopup(View v) {
        //generate a report object
        ReportGenerator reportGenerator = new ReportGenerator();
        PopupMenu popupMenu = new PopupMenu(MainActivity.this, v);
        // The menu item id is the index into GlobalVar.criteria, and the click handler uses it
        // directly as selectedIndex. studentScores.get(i) assumes the score list is aligned with
        // criteria.
        for (int i = 0; i < GlobalVar.criteria.size(); i++) {

            popupMenu.getMenu().add(0, i, 0, GlobalVar.criteria.get(i).school + ", " + GlobalVar.criteria.get(i).weaknesses);
            //mark students with an invalid result in a different color

            if (GlobalVar.rubrics.size() > 0) {

                //create temporary scores array
                int size = studentScores.get(i).scores.size();
                double[] tempScores2 = new double[size];
                for (int l = 0; l < size; l++) {

                    tempScores2[l] = studentScores.get(i).scores.get(l);
                }
                double[] summary = reportGenerator.computeResults(GlobalVar.rubricData, tempScores2);

                // -100 is the same value stored for every unscored row when empty score sets are
                // built. Any change to that value must be made in both places.
                if (summary[0] == -100) {//display red text

                    // Items are added in index order, so the item at position i is the one with id
                    // i.
                    MenuItem menuItem = popupMenu.getMenu().getItem(i);
                    SpannableString spanString = new SpannableString(menuItem.getTitle().toString());
                    spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MainActivity.this, 2131099737)), 0, spanString.length(), 0);
                    menuItem.setTitle(spanString);
                }
            }
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The item.getItemId() returns the ID that was assigned to each menu item
                GlobalVar.selection.selectedIndex = item.getItemId();
                // selection.comment holds the student key (the firstName field). It is the value
                // used to restore the selection after the list is reloaded and re-sorted.
                GlobalVar.selection.comment = GlobalVar.criteria.get(GlobalVar.selection.selectedIndex).firstName;

                //set the button text
                studentButton.setTypeface(null, Typeface.NORMAL);
                studentButton.setText(GlobalVar.criteria.get(GlobalVar.selection.selectedIndex).school + ", " + GlobalVar.criteria.get(GlobalVar.selection.selectedIndex).weaknesses);
                if (GlobalVar.rubrics.size() > 0 && MainActivity.studentScores != null) {
                    refreshScoreGrid();
                    //force the visibility
                    noStudentsText.setVisibility(View.VISIBLE);
                } else {
                    noStudentsText.setVisibility(View.INVISIBLE);
                }

                return true;
            }
        });

        popupMenu.show();
    }

    public void studentOptionsDropdown(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        String[] mainLabels = new String[]{getString(2131886864), getString(2131886301), getString(2131886785), getString(2131886137)};
        for (int i = 0; i < mainLabels.length; i++) {
            popupMenu.getMenu().add(0, i, 0, mainLabels[i]);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {//view data
                    // When not busy, users without a subscription are limited to the class at
                    // minIndex 0.
                    if (!busy && !globalVar.isSubscribed() && GlobalVar.selection.minIndex != 0) {
                        showAlert(getString(2131886102), getString(R.string.prompt_registration_unavailable2));
                    }else if (GlobalVar.selection.selectedIndex != -1) {
                        showPreview("view");
                    } else {
                        showMessage(getString(2131886102), getString(R.string.prompt_select_student));
                    }
                }

                if (item.getItemId() == 1) {//email student
                    if (!busy && !globalVar.isSubscribed() && GlobalVar.selection.minIndex != 0) {
                        showAlert(getString(2131886102), getString(R.string.prompt_registration_unavailable2));
                    }else if (GlobalVar.selection.selectedIndex != -1) {
                        showEmailDialog2();
                    } else {
                        showMessage(getString(2131886102), getString(R.string.prompt_select_student));
                    }
                }

                if (item.getItemId() == 2) {//batch view data as table
                    Intent intent = new Intent(MainActivity.this, StudentSummary.class);
                    // The extra keys are plain strings. Renaming one here needs the same change
                    // where the extras are read.
                    intent.putExtra("scale", density);
                    intent.putExtra("deviceType", deviceType);
                    intent.putExtra("mode", "class");
                    startActivity(intent);
                }
                if (item.getItemId() == 3) {//copy selected student to other students in class
                    // Copying needs at least one student other than the selected one.
                    if (GlobalVar.criteria.size() > 1) {
                        showCopyToStudentsDialog();
                    } else {//no targets to copy to
                        showMessage(getString(2131886102), getString(R.string.prompt_no_targets));
                    }
                }
                return true;
            }
        });
        popupMenu.show();
    }

    //wrapper for loading the firebase scores
    public void loadStudentScores(DataSnapshot ds) {
        // The list is always replaced. If the snapshot does not exist, it stays empty.
        studentScores = new ArrayList<>();
        if (ds.exists()) {//transfer the data into the score table
            //parse entire db node by student id
            //generate a report instance
            ReportGenerator reporter = new ReportGenerator();
            // This builds exactly one entry per criteria entry, in the same order. The popup menu
            // and the score grid rely on studentScores.get(i) matching criteria.get(i).
            for (int i = 0; i < GlobalVar.criteria.size(); i++) {
                if (ds.hasChild(GlobalVar.criteria.get(i).firstName)) {

                    DataSnapshot row = ds.child(GlobalVar.criteria.get(i).firstName);
                    StudentScores parsedData = reporter.parseScores(GlobalVar.criteria.get(i).weaknesses, GlobalVar.criteria.get(i).school, GlobalVar.criteria.get(i).grade, GlobalVar.rubricData.rows.size(), GlobalVar.rubricData.columns.size(), row);
                    //set the id
                    parsedData.studentId = GlobalVar.criteria.get(i).firstName;
                    //set the weaknesses
                    parsedData.weaknesses = GlobalVar.criteria.get(i).weaknesses;
                    //set the strengths
                    parsedData.strengths = GlobalVar.criteria.get(i).strengths;
                    //add the data to the list
                    studentScores.add(parsedData);
                } else {//student with missing grades
                    //generate an empty, unchecked score set
                    List<List<Boolean>> gradeContainer = new ArrayList<>();
                    List<Double> scoreContainer = new ArrayList<>();
                    List<String> commentContainer = new ArrayList<>();
                    // Each rubric row gets one unchecked box per column, a -100 score marking it
                    // as unscored, and an empty comment.
                    for (int r = 0; r < GlobalVar.rubricData.rows.size(); r++) {
                        List<Boolean> row = new ArrayList<>();
                        for (int c = 0; c < GlobalVar.rubricData.columns.size(); c++) {
                            row.add(false);
                        }
                        gradeContainer.add(row);
                        scoreContainer.add(-100.0);
                        commentContainer.add("");
                    }

                    // The constructor takes weaknesses, school and grade in that order, which is
                    // the same order used for parseScores above.
                    StudentScores parsedData = new StudentScores(GlobalVar.criteria.get(i).weaknesses, GlobalVar.criteria.get(i).school, GlobalVar.criteria.get(i).grade);
                    //set the id
                    parsedData.studentId = GlobalVar.criteria.get(i).firstName;
                    //set the strengths
                    parsedData.strengths = GlobalVar.criteria.get(i).strengths;
                    //set the weaknesses
                    parsedData.weaknesses = GlobalVar.criteria.get(i).weaknesses;
                    //assign the dataholder

                    parsedData.graded = gradeContainer;
                    parsedData.scores = scoreContainer;
                    parsedData.comments = commentContainer;
                    parsedData.feedback = "";
                    //add the data to the list
                    studentScores.add(parsedData);

                }
            }
        }
    }

    //wrapper for loading the student names
    public void observeStudents() {
        // The previous listener is detached before a new path is observed. Otherwise the old class
        // would keep replacing GlobalVar.criteria whenever its data changes.
        if (databaseRef != null && gradesListener != null) {
            databaseRef.removeEventListener(gradesListener);
        }
        // The path is built from the class selected by minIndex, so minIndex must be a valid index
        // into pendingNames when this runs.
        databaseRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.pendingNames.get(GlobalVar.selection.minIndex).key + "/studentList");
        gradesListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                //rebuild the student list of the selected class

                GlobalVar.criteria = new ArrayList<>();


                if (dataSnapshot.hasChildren()) {
                    for (DataSnapshot snap : dataSnapshot.getChildren()) {
                        String key = snap.getKey();
                        //create a grade record instance
                        //display the data only if the names exist
                        List<ReportRow> matchedCollection = GlobalVar.pendingRefs
                                .stream()
                                .filter(row -> row.firstName.equals(key))
                                .collect(Collectors.toList());


                        // A key is kept only when exactly one pending record matches it. Keys with
                        // no match or with duplicate matches are skipped.
                        if (matchedCollection.size() == 1) {//verified name
                            GradeRecord gradeRecord = new GradeRecord(key, matchedCollection.get(0).lastName, matchedCollection.get(0).school, matchedCollection.get(0).grade);
                            gradeRecord.strengths = matchedCollection.get(0).strengths;
                            gradeRecord.weaknesses = matchedCollection.get(0).weaknesses;
                            gradeRecord.improvements = matchedCollection.get(0).improvements;
                            gradeRecord.summary = matchedCollection.get(0).summary;
                            gradeRecord.advice = matchedCollection.get(0).advice;
                            gradeRecord.teacherNote = matchedCollection.get(0).teacherNote;


                            GlobalVar.criteria.add(gradeRecord);
                        }
                    }
                }
                //implement alphabetical ordering for all
                if (GlobalVar.criteria.size() > 1) {
                    // List.sort is stable, so the second sort sets the primary key and the first
                    // only breaks ties. Here the result is ordered by weaknesses, then by school.
                    // Swapping the two sorts swaps the meaning.
                    if (GlobalVar.selection.scoreSource.equals("first")) {//order by weakness, then school
                        GlobalVar.criteria.sort(new Comparator<GradeRecord>() {
                            @Override
                            public int compare(GradeRecord e1, GradeRecord e2) {
                                return (e1.school.compareTo(e2.school));
                            }
                        });

                        GlobalVar.criteria.sort(new Comparator<GradeRecord>() {
                            @Override
                            public int compare(GradeRecord e1, GradeRecord e2) {
                                return (e1.weaknesses.compareTo(e2.weaknesses));
                            }
                        });

                    } else if (GlobalVar.selection.scoreSource.equals("last")) {
                        //order by school, then weakness
                        GlobalVar.criteria.sort(new Comparator<GradeRecord>() {
                            @Override
                            public int compare(GradeRecord e1, GradeRecord e2) {
                                return (e1.weaknesses.compareTo(e2.weaknesses));
                            }
                        });

                        GlobalVar.criteria.sort(new Comparator<GradeRecord>() {
                            @Override
                            public int compare(GradeRecord e1, GradeRecord e2) {
                                return (e1.school.compareTo(e2.school));
                            }
                        });

                    } else {//order by grade

                        GlobalVar.criteria.sort(new Comparator<GradeRecord>() {
                            @Override
                            public int compare(GradeRecord e1, GradeRecord e2) {
                                return (e1.grade.compareTo(e2.grade));
                            }
                        });
                    }
                }

                //assign the selected student information

                if (!GlobalVar.selection.comment.equals("")) {//restore the selected student by its key
                    // Sorting changes positions, so the selection is found again by its stored key
                    // rather than kept by index. If the key is no longer present, selectedIndex
                    // keeps its old value and is range-checked below.
                    for (int i = 0; i < GlobalVar.criteria.size(); i++) {
                        if (GlobalVar.criteria.get(i).firstName.equals(GlobalVar.selection.comment)) {
                            GlobalVar.selection.selectedIndex = i;
                        }
                    }
                }
                if (GlobalVar.criteria.size() > 0) {
                    chartRow.setVisibility(View.VISIBLE);
                    classLayout.setVisibility(View.VISIBLE);
                    arrowLeft.setVisibility(View.VISIBLE);
                    // A selectedIndex of -1 means no student is selected. With at least one
                    // student present, the first one becomes the default.
                    if (GlobalVar.selection.selectedIndex == -1) {//assign default selected index to first element
                        GlobalVar.selection.selectedIndex = 0;
                        GlobalVar.selection.comment = GlobalVar.criteria.get(0).firstName;
                    } else if (GlobalVar.selection.selectedIndex >= GlobalVar.criteria.size()) {//index out of range, reset to first element
                        GlobalVar.selection.selectedIndex = 0;
                        GlobalVar.selection.comment = GlobalVar.criteria.get(GlobalVar.selection.selectedIndex).firstName;
                    } else {//keep the current index
                        GlobalVar.selection.comment = GlobalVar.criteria.get(GlobalVar.selection.selectedIndex).firstName;

                    }
                } else {//empty the student key and selected index
                    // An empty class resets the selection to -1 and an empty key, which is the
                    // state the option handlers check before acting.
                    GlobalVar.selection.selectedIndex = -1;
                    GlobalVar.selection.comment = "";
                    classLayout.setVisibility(View.INVISIBLE);
                    arrowLeft.setVisibility(View.INVISIBLE);
                }
                // The action button shows its label only when the class has more than five
                // students.
                if (GlobalVar.criteria.size() > 5) {
                    actionFab.extend();
                } else {
                    actionFab.shrink();
                }
                // The rubric scores are reloaded only after the student list is rebuilt, so that
                // scores are matched against the current students.
                updateStudentButton();
                //trigger the update of the rubric grades
                loadRubrics();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        databaseRef.addValueEventListener(gradesListener);
    }

    //listen for changes to the selected rubric and its scores
    public void observeRubric() {
        // A maxIndex of -1 means no rubric is selected. Without this check the lookup below would
        // fail.
        if (GlobalVar.selection.maxIndex == -1) {
            return;
        }
        // Only one rubric listener is kept at a time, for the same reason as in observeStudents.
        if (rubricRef != null && dataListener != null) {
            rubricRef.removeEventListener(dataListener);
        }
        rubricRef = database.getReference("users/" + auth.getUid() + "/rubricDetails/" + GlobalVar.rubrics.get(GlobalVar.selection.maxIndex).criterion);
        dataListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot ds) {
                //assign the rubric to the global array
                GlobalVar.rubricData = null;

                if (!ds.exists()) {
                    return;
                }
                ReportGenerator reporter = new ReportGenerator();
                GlobalVar.rubricData = reporter.parseRubric(GlobalVar.rubrics.get(GlobalVar.selection.maxIndex).comment, GlobalVar.rubrics.get(GlobalVar.selection.maxIndex).criterion, ds);

                //layout the score views
                layoutScoreViews();
                //without stored scores every student gets an empty score set
                if (!ds.hasChild("scores")) {
                    // Every student receives the same three list instances built below.
                    // loadStudentScores instead builds new lists for each student, so here a
                    // change made through one student's lists appears for all of them.
                    studentScores = new ArrayList<>();
                    List<List<Boolean>> gradeContainer = new ArrayList<>();
                    List<Double> scoreContainer = new ArrayList<>();
                    List<String> commentContainer = new ArrayList<>();
                    for (int i = 0; i < GlobalVar.rubricData.rows.size(); i++) {
                        List<Boolean> row = new ArrayList<>();
                        for (int j = 0; j < GlobalVar.rubricData.columns.size(); j++) {
                            row.add(false);
                        }
                        gradeContainer.add(row);
                        scoreContainer.add(-100.0);
                        commentContainer.add("");
                    }
                    for (int i = 0; i < GlobalVar.criteria.size(); i++) {
                        StudentScores parsedData = new StudentScores(GlobalVar.criteria.get(i).weaknesses, GlobalVar.criteria.get(i).school, GlobalVar.criteria.get(i).grade);
                        //set the id
                        parsedData.studentId = GlobalVar.criteria.get(i).firstName;
                        //set the strengths
                        parsedData.strengths = GlobalVar.criteria.get(i).strengths;
                        //set the weaknesses
                        parsedData.weaknesses = GlobalVar.criteria.get(i).weaknesses;

                        parsedData.graded = gradeContainer;
                        parsedData.scores = scoreContainer;
                        parsedData.comments = commentContainer;
                        parsedData.feedback = "";

                        //add the data to the list
                        studentScores.add(parsedData);
                    }
                } else {//transfer the data into the score table
                    loadStudentScores(ds.child("scores"));
                }

                if (GlobalVar.rubricData != null && studentScores != null) {
                    noStudentsText.setVisibility(View.VISIBLE);
                    refreshScoreGrid();
                } else {
                    noStudentsText.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value

            }
        };
        rubricRef.addValueEventListener(dataListener);
    }
}
