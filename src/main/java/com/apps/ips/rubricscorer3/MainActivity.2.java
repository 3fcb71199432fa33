package com.apps.ips.rubricscorer3;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.button.MaterialButton;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import java.util.ArrayList;
import java.util.Comparator;
import ui.CustomScrollView;

// Rubric and settings loading, student navigation, score grid saving,
// and the reset and copy-to-students dialogs.
// Members used here but declared elsewhere in the class:
//   static FirebaseAuth getFirebaseAuth(MainActivity activity)
//   public void updateScoreText()
//   public void updateExportButton()
//   public void resetFabAnimation()
//   public void observeRubric()
//   public void refreshScoreGrid()
//   public void subscribeMasterList()
public class MainActivity extends AppCompatActivity{

    boolean dirty,busy,dialogVisible=false,gmailReady=false;
    String accountType="Google";
    String accountName;

    LinearLayout contentLayout,headerLayout2,buttonLayout2,commentsLayout,detailRow;
    MaterialButton rubricButton,classButton,studentButton;
    TextView titleText,noStudentsText,commentsText;
    ImageView arrowLeft,arrowRight;

    FirebaseDatabase database;
    DatabaseReference rubricRef,scoreRef,classRef;

    private FirebaseAuth auth;
    private ValueEventListener rubricListener,classListener;
    final JsonFactory jsonFactory;
    final HttpTransport httpTransport;
    Gmail gmailService;

    boolean gmailReady2;

    int columnCount=3;
    int maxStudents = 20;
    int maxRows= 10;
    LinearLayout rowLayouts[];
    LinearLayout cellLayouts[];
    LinearLayout rowLayouts2[];
    LinearLayout cellLayouts2[];
    LinearLayout criteriaLayout;
    GlobalVar globalVar;

    int counter = 0;
    String [] labels = new String[maxStudents];
    double [] scores = new double[maxStudents];

    int activeColumn,activeRow,activeCount;
    int screenWidth;

    int colorGood,baseTextSize;
    boolean [][]cellChecked;

    private Animation animSlideInLeft,animSlideOutLeft,animSlideInRight;
    private Animation animFadeIn,animFadeOut,animScaleIn;
    private CustomScrollView adapter;
    int availableHeight;
    boolean editingEnabled;
    boolean editMode;
    LinearLayout fabOverlay;
    SharedPreferences prefs;

    String exportFileName;
    String decimalSeparator;

    public void loadRubrics() {
        // Only one rubric-list listener is kept. Without removing it, updates from a previously
        // selected class would keep rebuilding rubricList.
        if (scoreRef != null && rubricListener != null)
            scoreRef.removeEventListener(rubricListener);

        // The path uses minIndex, so classList must already be loaded and minIndex must not be -1.
        scoreRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + globalVar.classList.get(globalVar.settings.minIndex).id + "/rubricList");
        rubricListener = scoreRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // rebuild the rubric list
                globalVar.rubricList = new ArrayList<>();

                if(dataSnapshot.hasChildren())
                    for (DataSnapshot childDataSnapshot : dataSnapshot.getChildren()) {
                        // Children without a title are skipped entirely.
                        if (childDataSnapshot.hasChild("title")) {
                            String criterionId = childDataSnapshot.getKey();
                            String criterionName = childDataSnapshot.child("title").getValue().toString();
                            double criterionTime =(double)(System.currentTimeMillis());

                            if (childDataSnapshot.hasChild("creationDate")){
                                // Stored creationDate is scaled by 1000, e.g. 1.5 becomes 1500.0,
                                // matching the millisecond fallback from currentTimeMillis.
                                criterionTime =Double.parseDouble(childDataSnapshot.child("creationDate").getValue().toString())*1000.0;

                                Log.e("RUB3",criterionTime+"");
                            }
                            CriterionScore criterionItem = new CriterionScore(criterionId, criterionName, criterionTime);
                            if (childDataSnapshot.hasChild("classroomId"))
                                criterionItem.feedback = childDataSnapshot.child("classroomId").getValue().toString();
                            if (childDataSnapshot.hasChild("classroomByApp"))
                                criterionItem.graded = Boolean.valueOf(childDataSnapshot.child("classroomByApp").getValue().toString());

                            globalVar.rubricList.add(criterionItem);
                        }
                    }

                // ascending sort by creation time
                if (globalVar.rubricList.size() > 0 && globalVar.rubricList.size() > 1)
                    globalVar.rubricList.sort(new Comparator<CriterionScore>() {
                        @Override
                        public int compare(CriterionScore lhs, CriterionScore rhs) {
                            return Double.compare(lhs.score, rhs.score);
                        }
                    });

                // if rubrics available
                if (globalVar.rubricList.size() > 0) {
                    // select the last rubric or keep the selection within range
                   if (globalVar.settings.maxIndex == -1)
                        globalVar.settings.maxIndex = globalVar.rubricList.size() - 1;
                    else if (globalVar.settings.maxIndex > globalVar.rubricList.size() - 1)
                        globalVar.settings.maxIndex = globalVar.rubricList.size() - 1;

                    detailRow.setVisibility(View.VISIBLE);
                    arrowRight.setVisibility(View.VISIBLE);
                    rubricButton.setText(globalVar.rubricList.get(globalVar.settings.maxIndex).title);

                    headerLayout2.setVisibility(View.GONE);

                    observeRubric();
                } else {
                    globalVar.currentRubric = null;
                    arrowRight.setVisibility(View.INVISIBLE);

                    detailRow.setVisibility(View.INVISIBLE);
                    // -1 marks "no rubric selected", so the next non-empty load selects the last
                    // rubric.
                    globalVar.settings.maxIndex=-1;
                    noStudentsText.setVisibility(View.INVISIBLE);

                    //delete grid elements
                    criteriaLayout.removeAllViews();
                    buttonLayout2.removeAllViews();
                    // Clears the full fixed capacity (maxRows and maxStudents), not just the cells
                    // in use.
                    for(int i=0;i<maxRows;i++){
                        cellLayouts[i].removeAllViews();
                    }
                    for(int i=0;i<maxStudents;i++){
                        cellLayouts2[i].removeAllViews();
                        rowLayouts2[i].removeAllViews();
                    }

                    headerLayout2.setVisibility(View.GONE);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public void loadSettings() {
        // remove old listener
        if (classRef != null && classListener != null)
            classRef.removeEventListener(classListener);

        // read from sharedPreferences
        String sortMethod = prefs.getString("sortOptions", "last");
        // The local preference is read once per call, with "last" as the default. It is not
        // updated by the listener.
        globalVar.settings.scoreSource = sortMethod;

        // Settings and the class list share one node, so any settings change also rebuilds
        // classList and resubscribes the master list.
        classRef = database.getReference("users/" + auth.getUid() + "/settings");

        // subscribe to changes of the user's settings and class list
        classListener = classRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // rebuild the class list and grade scale
                globalVar.classList = new ArrayList<>();

                // Recreated on every update so the grade scale is not appended a second time.
                globalVar.settings.items = new ArrayList<>();

                // read settings
                if(dataSnapshot.hasChild("scoreTotal")){
                    Object value=dataSnapshot.child("scoreTotal").getValue();
                    globalVar.settings.autoCalc=Boolean.valueOf(value.toString());
                }

                if(dataSnapshot.hasChild("scoreAverage")){
                    Object value=dataSnapshot.child("scoreAverage").getValue();
                    globalVar.settings.visible=Boolean.valueOf(value.toString());
                }
                if(dataSnapshot.hasChild("scoreLetterGrade")){
                    Object value=dataSnapshot.child("scoreLetterGrade").getValue();
                    globalVar.settings.archived=Boolean.valueOf(value.toString());
                }
                if(dataSnapshot.hasChild("scorePercent")){
                    Object value=dataSnapshot.child("scorePercent").getValue();
                    globalVar.settings.enabled=Boolean.valueOf(value.toString());
                }

                if(dataSnapshot.hasChild("scoreAverageMethod")){
                    Object value=dataSnapshot.child("scoreAverageMethod").getValue();
                    globalVar.settings.aggregateMethod =value.toString();
                }
                if(dataSnapshot.hasChild("minPercentBool")){
                    Object value=dataSnapshot.child("minPercentBool").getValue();
                    globalVar.settings.required=Boolean.valueOf(value.toString());
                }
                if(dataSnapshot.hasChild("minPercentInt")){
                    Object value=dataSnapshot.child("minPercentInt").getValue();
                    // Integer.parseInt throws on a non-integer value such as "50.5", and nothing
                    // here catches it.
                    globalVar.settings.passThreshold=Integer.parseInt(value.toString());
                }
                if(dataSnapshot.hasChild("pdfColor")){
                    Object value=dataSnapshot.child("pdfColor").getValue();
                    globalVar.settings.showScores=Boolean.valueOf(value.toString());
                }
                if(dataSnapshot.hasChild("pdfIncludePhoto")){
                    Object value=dataSnapshot.child("pdfIncludePhoto").getValue();
                    globalVar.settings.showComments=Boolean.valueOf(value.toString());
                }
                if(dataSnapshot.hasChild("scoreUpperRange")){
                    Object value=dataSnapshot.child("scoreUpperRange").getValue();
                    globalVar.settings.highScore=Double.parseDouble(value.toString());
                }
                if(dataSnapshot.hasChild("scoreMidRange")){
                    Object value=dataSnapshot.child("scoreMidRange").getValue();
                    globalVar.settings.lowScore=Double.parseDouble(value.toString());
                }
                if(dataSnapshot.hasChild("pdfHeader")){
                    Object value=dataSnapshot.child("pdfHeader").getValue();
                    globalVar.settings.note=value.toString();
                }

                if(dataSnapshot.hasChild("averageDecimalPoint")){
                    Object value=dataSnapshot.child("averageDecimalPoint").getValue();
                    globalVar.settings.precision=Integer.parseInt(value.toString());
                }
                if(dataSnapshot.hasChild("percentDecimalPoint")){
                    Object value=dataSnapshot.child("percentDecimalPoint").getValue();
                    globalVar.settings.minItems=Integer.parseInt(value.toString());
                }

                if(dataSnapshot.hasChild("scoreMidRange")){
                    Object value=dataSnapshot.child("scoreMidRange").getValue();
                    globalVar.settings.lowScore=Integer.parseInt(value.toString());
                }

                // grade scale is stored as " ,letter,minimum,letter,minimum,..., "
                if (dataSnapshot.hasChild("gradeScale")) {
                    DataSnapshot dS=dataSnapshot.child("gradeScale");
                    String gradeScaleString = dataSnapshot.child("gradeScale").getValue().toString();

                    String [] parts =gradeScaleString.split(",");

                    // The stored string is padded with " " at both ends, so a scale of n pairs
                    // splits into 2n+2 parts. Letter i is at 2i+1 and its minimum at 2i+2. "
                    // ,A+,97,A,93, " gives 6 parts and (6-2)/2 = 2 pairs.
                    for(int i=0;i<(parts.length-2)/2;i++){
                        double assigned = Double.parseDouble(parts[i * 2 + 2]);
                        NamedScore item=new NamedScore(parts[i * 2 + 1],assigned);
                        globalVar.settings.items.add(item);
                    }
                }
                else{
                    // Used when no scale is stored: 13 letter/minimum pairs, 28 parts after
                    // splitting, ending with F at 0.
                    String gradeScaleString=" ,A+,97,A,93,A-,90,B+,87,B,83,B-,80,C+,77,C,73,C-,70,D+,67,D,63,D-,60,F,0, ";
                    String [] parts =gradeScaleString.split(",");

                    for(int i=0;i<(parts.length-2)/2;i++){
                        double assigned = Double.parseDouble(parts[i * 2 + 2]);
                        NamedScore item=new NamedScore(parts[i * 2 + 1],assigned);
                        globalVar.settings.items.add(item);
                    }
                }


                if (dataSnapshot.hasChild("classes")) {
                    for (DataSnapshot childDataSnapshot : dataSnapshot.child("classes").getChildren()) {
                        String classId = childDataSnapshot.getKey();
                        // Every class child is expected to have className. Its value is converted
                        // with toString without a check.
                        String className = childDataSnapshot.child("className").getValue().toString();
                        ScoreRecord classRecord = new ScoreRecord(classId, className);
                        if (childDataSnapshot.hasChild("creationTime"))
                            classRecord.score = Double.parseDouble(childDataSnapshot.child("creationTime").getValue().toString());
                        if (childDataSnapshot.hasChild("classroomId"))
                            classRecord.comment = childDataSnapshot.child("classroomId").getValue().toString();

                        globalVar.classList.add(classRecord);
                    }

                    // ascending sort by creation time
                    globalVar.classList.sort(new Comparator<ScoreRecord>() {
                        @Override
                        public int compare(ScoreRecord lhs, ScoreRecord rhs) {
                            return Double.compare(lhs.score, rhs.score);
                        }
                    });
                }
                // select the first class or keep the selection within range
                if (globalVar.settings.minIndex == -1 && globalVar.classList.size() > 0)
                    globalVar.settings.minIndex = 0;
                else if (globalVar.settings.minIndex >= globalVar.classList.size())
                    globalVar.settings.minIndex = globalVar.classList.size() - 1;

                // if a class is selected
                if (globalVar.settings.minIndex != -1) {
                    classButton.setVisibility(View.VISIBLE);
                    classButton.setText(globalVar.classList.get(globalVar.settings.minIndex).name);
                }
                else {
                    // no classes available
                    classButton.setVisibility(View.INVISIBLE);
                }

                // Called only after classList and minIndex are settled, so the subscription sees
                // the current class.
                subscribeMasterList();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public void nextStudent() {
        // No bounds check: the caller must ensure selectedIndex + 1 is within studentList.
        globalVar.settings.selectedIndex++;
        studentButton.setTypeface(null, Typeface.NORMAL);
        studentButton.setText(globalVar.studentList.get(globalVar.settings.selectedIndex).lastName + " " + globalVar.studentList.get(globalVar.settings.selectedIndex).firstName);

        refreshScoreGrid();
    }

    public void previousStudent() {
        // No bounds check: the caller must ensure selectedIndex is at least 1.
        globalVar.settings.selectedIndex--;
        studentButton.setTypeface(null, Typeface.NORMAL);
        studentButton.setText(globalVar.studentList.get(globalVar.settings.selectedIndex).lastName + " " + globalVar.studentList.get(globalVar.settings.selectedIndex).firstName);
        refreshScoreGrid();
    }

    public void dismissEditOverlay() {
        editMode = false;
        fabOverlay.setBackgroundColor(Color.TRANSPARENT);
        fabOverlay.setClickable(false);
        updateExportButton();
    }

    /**
     * Unlike dismissEditOverlay, this resets the fab animation and does not update the export
     * button.
     */
    public void dismissEditOverlayAndReset() {
        editMode = false;
        fabOverlay.setBackgroundColor(Color.TRANSPARENT);
        fabOverlay.setClickable(false);
        resetFabAnimation();
    }

    /**
     * While editing, back only closes the edit overlay. The activity finishes only outside edit
     * mode.
     */
    public void handleBack() {
        if (editMode) {
            editMode = false;
            dismissEditOverlay();
        } else {
            finish();
        }
    }

    public void saveScoreValues() {
        String txt = " ,";
        boolean itemAdded=false;
        // Rows index into scores, which has maxStudents (20) slots, so a rubric can have at most
        // 20 rows here.
        for (int i = 0; i < globalVar.currentRubric.rows.size(); i++)
        {
            // -100 marks a row with no checked cells. If every row is -100, the node is removed
            // instead of storing a string of empty markers.
            if(scores[i]!=-100) itemAdded=true;
            // Values are written with Java's double formatting, e.g. " ,2.5,-100.0, ".
            txt += scores[i] + ",";
        }
        txt += " ";
        // Write score values
        final DatabaseReference settingsScoreValuesRef = database.getReference("users/" + auth.getUid() + "/rubricDetails/" +
                globalVar.rubricList.get(globalVar.settings.maxIndex).id + "/scores/"+
                globalVar.studentList.get(globalVar.settings.selectedIndex).id+ "/scoreValues");

        if(itemAdded)
            settingsScoreValuesRef.setValue(txt);
        else settingsScoreValuesRef.removeValue();

    }

    public void saveScoreGrid() {
        // -1 means no student is selected, and nothing is written.
        if(globalVar.settings.selectedIndex!=-1){
            // save the checked cells of the student's score grid as "row,column," pairs
            String txt = " ,";
            for (int i = 0; i < globalVar.currentRubric.rows.size(); i++)
                for (int j = 0; j < globalVar.currentRubric.columns.size(); j++)
                    if (cellChecked[i][j])
                        txt += i + "," + j + ",";

            txt += " ";

            final DatabaseReference rubricScopeRef = database.getReference("users/" + auth.getUid() + "/rubricDetails/" +
                    globalVar.rubricList.get(globalVar.settings.maxIndex).id + "/scores/" + globalVar.studentList.get(globalVar.settings.selectedIndex).id + "/score");
            // if all cells are unchecked
            if(txt.equals(" , "))
                rubricScopeRef.removeValue();
            else rubricScopeRef.setValue(txt);

        }

    }

    /**
     * A row's score is the mean weight of its checked columns. With weights 4 and 2 checked, the
     * row scores 3.
     */
    public void toggleScoreCell(int rowIndex,int columnIndex) {
        // toggle the cell, then store the average weight of the row's checked columns
        cellChecked[rowIndex][columnIndex] = !cellChecked[rowIndex][columnIndex];

        double rowScore=0;
        int rowCount=0;
        for (int j = 0; j < globalVar.currentRubric.columns.size(); j++)
            if (cellChecked[rowIndex][j])
            {
                rowScore+= globalVar.currentRubric.columnWeights.get(j);
                rowCount++;
            }
        // -100 marks a row with no checked cells
        if(rowCount==0) scores[rowIndex]=-100;
        else scores[rowIndex]=rowScore/rowCount;

        // Both the cell list and the row values are written on every toggle, under the current
        // rubric (maxIndex) and student (selectedIndex).
        saveScoreGrid();
        saveScoreValues();
    }


    public void showResetDialog() {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through one of its buttons.
        dlgBuilder.setCancelable(false);
        dlgBuilder.setTitle(getString(R.string.reset_item));
        dlgBuilder.setMessage(getString(R.string.reset_item_info));
        dlgBuilder.setPositiveButton(getString(R.string.reset), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int row;
                for (row = 0; row < globalVar.studentList.size(); row++) {
                }
                updateScoreText();
            }
        });
        dlgBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dlg = dlgBuilder.create();
        dlg.show();
    }

    public void showCopyToStudentsDialog() {
        // The option arrays hold one entry fewer than studentList because the selected student is
        // left out. A selected student must therefore exist; with an empty list the size would be
        // -1.
        final boolean[] checkedStudents = new boolean[globalVar.studentList.size()-1];
        for (int i = 0; i < globalVar.studentList.size()-1; i++)
            checkedStudents[i] = false;
        String[] studentCheckOptions=new String[globalVar.studentList.size()-1];
        int[]    studentOptionIndeces=new int[globalVar.studentList.size()-1];
        int j=0;
        for (int i = 0; i < globalVar.studentList.size(); i++)
            if (i!= globalVar.settings.selectedIndex){
                studentCheckOptions[j]=globalVar.studentList.get(i).lastName+", "+globalVar.studentList.get(i).firstName;
                // Maps a dialog position back to its studentList index, since the selected student
                // is skipped. With 4 students and student 1 selected, positions 0,1,2 map to
                // students 0,2,3.
                studentOptionIndeces[j]=i;
                j++;
            }


        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.copy_rubric_to_students));
        builder.setMultiChoiceItems(studentCheckOptions, checkedStudents,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
                        if (isChecked) {
                            checkedStudents[indexSelected] = true;
                        } else {
                            checkedStudents[indexSelected] = false;
                        }
                    }
                });
        // Set the action buttons Positive
        builder.setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                int student;
                // checked cells
                String txt = " ,";
                for (int i = 0; i < globalVar.currentRubric.rows.size(); i++)
                    for (int j = 0; j < globalVar.currentRubric.columns.size(); j++)
                        if (cellChecked[i][j])
                            txt += i + "," + j + ",";

                txt += " ";

                // row score values
                String txt2 = " ,";
                for (int i = 0; i < globalVar.currentRubric.rows.size(); i++)
                    txt2 += scores[i]+ ",";
                txt2 += " ";

                // row comments
                String txt3 = " ,";
                // Per-row comments come from labels. They are written only if the rubric includes
                // comments.
                for (int i = 0; i < globalVar.currentRubric.rows.size(); i++)
                    txt3 += labels[i]+ ",";
                txt3 += " ";

                // Write the scores for each checked student
                for (student = 0; student < globalVar.studentList.size()-1; student++)
                    if(checkedStudents[student] ==true) {


                        // The target is the current rubric's id, taken from currentRubric rather
                        // than rubricList.
                        final DatabaseReference settingsScoreRef = database.getReference("users/" + getFirebaseAuth(MainActivity.this).getUid() + "/rubricDetails/" +
                                globalVar.currentRubric.id + "/scores/" + globalVar.studentList.get(studentOptionIndeces[student]).id );

                        settingsScoreRef.child("score").setValue(txt);

                        settingsScoreRef.child("scoreValues").setValue(txt2);

                        // if the rubric includes comments
                        if(globalVar.currentRubric.includeComments){
                        settingsScoreRef.child("comments").setValue(txt3);

                        // write general comment
                        settingsScoreRef.child("generalComments").setValue(commentsText.getText().toString());
                        }
                    }


            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }


}
