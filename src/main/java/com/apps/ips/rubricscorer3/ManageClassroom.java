/*
 * Lets a teacher link local classes, students and rubric assignments to Google Classroom courses,
 * roster entries and coursework, and then send rubric-based grades to Classroom. Local data is
 * read from Firebase Realtime Database into the GlobalVar lists. Classroom data is fetched by
 * AsyncTasks into fixed-size arrays, each with a count. The update methods join the two sides by
 * id into parallel display arrays, and refreshList draws rows from those arrays for the current
 * viewMode. The synced flags stop a repeat fetch and are saved with the instance state. Sending
 * grades runs from a popup item, through the grading-mode dialog and loadRubricDetails, to
 * CreateAssignmentTask or PushGradesTask.
 */
package com.apps.ips.rubricscorer3;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.classroom.Classroom;
import com.google.api.services.classroom.model.Course;
import com.google.api.services.classroom.model.CourseWork;
import com.google.api.services.classroom.model.ListCourseWorkResponse;
import com.google.api.services.classroom.model.ListCoursesResponse;
import com.google.api.services.classroom.model.ListStudentSubmissionsResponse;
import com.google.api.services.classroom.model.ListStudentsResponse;
import com.google.api.services.classroom.model.Student;
import com.google.api.services.classroom.model.StudentSubmission;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Each screen mode ("classes", "students", "assignments") reuses the same list container; the
 * bottom navigation and onStart decide which data is loaded and drawn.
 */
public class ManageClassroom extends AppCompatActivity {

    /**
     * Opened on "UserDB" in onCreate. CreateAssignmentTask reads its "percentPoints" string to set
     * the maximum points in total mode.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Passed as the mode to getSharedPreferences; 0 is the value of Context.MODE_PRIVATE.
     */
    int prefsMode = 0;

    /**
     * Resolved in onCreate from selectableItemBackgroundBorderless. Its resourceId is the
     * background of every row's three-dot button, which gives the touch ripple.
     */
    TypedValue selectableBackground;

    /**
     * Both are used to build every "users/<uid>/..." path, so reads and writes always stay under
     * the signed-in Firebase user.
     */
    FirebaseDatabase database;
    FirebaseAuth auth;
    /**
     * The application context cast to GlobalVar. Its selection object holds the current class
     * index, the selected student index and the show flags for the grading modes.
     */
    GlobalVar globals;

    BottomNavigationView bottomNavigation;

    /**
     * Taken from the "scale" intent extra, not from the display metrics. paddingPx (5 × density)
     * and widthDp (screen px / density) both derive from it.
     */
    float density;
    /**
     * widthDp above 600 switches every list row and the header bars to the wide single-line
     * layout.
     */
    int screenWidth, screenHeight, widthDp;
    String deviceType;
    int paddingPx;

    /**
     * Set in onStart from the last signed-in account. It only sets credential's account name when
     * all the checked scopes are granted.
     */
    GoogleSignInAccount account;
    /**
     * Built in onCreate with classroomScopes and exponential backoff. A null selected account name
     * keeps onStart from starting any fetch.
     */
    GoogleAccountCredential credential;
    /**
     * Scopes handed to the credential. onStart checks its own scope list before it uses the
     * account.
     */
    private static final String[] classroomScopes = {
            "https://www.googleapis.com/auth/classroom.rosters.readonly",
            "https://www.googleapis.com/auth/classroom.courses.readonly",
            "https://www.googleapis.com/auth/classroom.profile.emails",
            "https://www.googleapis.com/auth/classroom.student-submissions.students.readonly",
            "https://www.googleapis.com/auth/classroom.coursework.me",
            "https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly",
            "https://www.googleapis.com/auth/classroom.coursework.students"
    };


    /**
     * The transport and JSON factory used to build classroomService. The service stays null until
     * onStart builds it.
     */
    final HttpTransport httpTransport = new NetHttpTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    Classroom classroomService;

    /**
     * Picks which block of refreshList runs. It comes from the "mode" extra, is replaced by the
     * saved state on recreation, and is changed by the bottom navigation.
     */
    String viewMode = "classes";
    // classes,students,assignments

    ScrollView scrollView;
    /**
     * Lives inside scrollView. refreshList empties and refills it on every redraw.
     */
    LinearLayout listContainer;

    /**
     * titleView shows the mode heading. classTitleView shows the current class label and opens the
     * class selector, and it is hidden in classes mode.
     */
    TextView titleView,classTitleView;

    /**
     * Set by loadRubricDetails before it starts an upload task. CreateAssignmentTask reads author,
     * levels, comments and criteria from it.
     */
    RubricData rubricData;


    /**
     * gradingMode is "average", "total" or "percent" and is set by the grading dialog.
     * pendingAction "add" makes loadRubricDetails create new coursework, and any other value
     * pushes grades to the linked coursework.
     */
    String gradingMode,pendingAction;
    /**
     * Index into GlobalVar.rubrics of the rubric whose grades are being sent. Both upload tasks
     * read it.
     */
    int selectedRubricIndex;

    /**
     * Each flag is set true at the start of its fetch task's doInBackground, so later visits reuse
     * the arrays, even after a failed fetch. selectClassPopup clears the student and assignment
     * flags when the class changes.
     */
    boolean syncedWithClasses = false;
    boolean syncedWithStudents = false;
    boolean syncedWithAssignments = false;

    /**
     * Indexed like GlobalVar.studentList. It is filled by loadRubricDetails and read by both upload
     * tasks.
     */
    double[] computedGrades = new double[200];

    /**
     * Parallel to GlobalVar.classList and holds the linked course name, or "" when there is
     * none.
     */
    String[] classCourseNames = new String[20];

    /**
     * Holds up to 100 active courses taught by the account. Only the first googleClassroomCount
     * entries are valid.
     */
    int googleClassroomCount = 0;
    String[] googleClassroomNames = new String[100];
    String[] googleClassroomIds = new String[100];

    /**
     * Sizes studentMatchNames.
     */
    int studentCapacity = 200;
    /**
     * Parallel to GlobalVar.studentList and holds the matched Classroom student name, or "".
     */
    String[] studentMatchNames = new String[studentCapacity];

    /**
     * Parallel arrays of roster entries for the linked course. Only the first googleStudentCount
     * entries are valid, and googleStudentIds is what updateStudentMatches compares against.
     */
    int googleStudentCount = 0;
    String[] googleStudentNames = new String[200];
    String[] googleStudentEmails = new String[200];
    String[] googleStudentIds = new String[200];

    /**
     * assignmentLinkTitles and assignmentByApp are parallel to GlobalVar.rubrics and are filled by
     * updateAssignmentLinks for the assignment rows.
     */
    int assignmentCapacity = 200;
    String[] assignmentLinkTitles = new String[assignmentCapacity];
    boolean[] assignmentByApp = new boolean[assignmentCapacity];

    /**
     * Coursework of the linked course. googleAssignmentByApp holds associatedWithDeveloper, or
     * false when Classroom leaves it unset.
     */
    int googleAssignmentCount = 0;
    String[] googleAssignmentTitles = new String[assignmentCapacity];
    String[] googleAssignmentIds = new String[assignmentCapacity];
    boolean[] googleAssignmentByApp = new boolean[assignmentCapacity];

    /**
     * Shows only the grading modes whose show flag is on, then starts the grade upload through
     * loadRubricDetails once the teacher picks one.
     */
    public void showGradingModeDialog() {
        // The flags are counted first so the choices array has no empty slots. With showAverage
        // and showPercent set, menuCount is 2 and the array is {average, percent}.
        int menuCount = 0;

        if (globals.selection.showAverage) {
            menuCount++;
        }
        if (globals.selection.showTotal) {
            menuCount++;
        }
        if (globals.selection.showPercent) {
            menuCount++;
        }
        // When no show flag is set the array is empty, the dialog has no items, and no load
        // starts.
        String[] choices = new String[menuCount];
        int index = 0;
        if (globals.selection.showAverage) {
            choices[index] = getString(R.string.average_packet);
            index++;
        }
        if (globals.selection.showTotal) {
            choices[index] = getString(R.string.total_points);
            index++;
        }
        if (globals.selection.showPercent) {
            // index is not advanced because percent is always the last possible entry.
            choices[index] = getString(R.string.percent_packet);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ManageClassroom.this);

        builder.setTitle(getString(R.string.select_grading_mode));
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Choices are matched by text, not by which, because a mode's position shifts with
                // the show flags. With only showTotal and showPercent set, "total" is at 0 and
                // "percent" at 1.
                if (choices[which].equals(getString(R.string.average_packet))) {
                    gradingMode="average";
                }
                if (choices[which].equals(getString(R.string.total_points))) {
                    gradingMode="total";
                }
                if (choices[which].equals(getString(R.string.percent_packet))) {
                    gradingMode="percent";
                }
                // gradingMode must be set before this call, because loadRubricDetails reads it to
                // pick which computed score to keep.
                loadRubricDetails();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Rebuilds classCourseNames by looking up each class's linked course id among the fetched
     * courses.
     */
    public void updateClassCourseNames () {
        for (int i=0; i<GlobalVar.classList.size(); i++) {
            // The reset is needed so that a class unlinked since the last pass, or linked to a
            // course not in the fetched list, shows "not linked". Only ACTIVE courses are fetched,
            // so a class linked to a course that is no longer active also ends up with "".
            classCourseNames[i]="";
            if (!GlobalVar.classList.get(i).comment.equals("")) {
                // googleClassroomCount bounds the search. When it is 0 (no fetch yet or none
                // found), every class keeps "".
                for (int j=0; j<googleClassroomCount; j++) {
                    if (GlobalVar.classList.get(i).comment.equals(googleClassroomIds[j])) {
                        classCourseNames[i]=googleClassroomNames[j];
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the whole list for viewMode. Each row holds a title, a link status text and a
     * three-dot button that opens the mode's popup with the row's index. Above 600dp a row is one
     * line with 300dp columns. Otherwise the title and button share a line and the status sits
     * below. With density 2 (paddingPx 10) on a 1080px screen, widthDp is 540, so the narrow
     * layout is used and the title is 1080 − 100 = 980px wide.
     */
    public void refreshList() {


        // Clearing first lets every caller redraw after any change without leaving duplicate rows.
        listContainer.removeAllViews();

        if (viewMode.equals("classes")) {

            LinearLayout layoutV = new LinearLayout(ManageClassroom.this);
            layoutV.setOrientation(LinearLayout.VERTICAL);

            // The horizontal wrapper with centred gravity keeps the column of rows centred on wide
            // screens.
            LinearLayout layout = new LinearLayout(ManageClassroom.this);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            layout.setGravity(Gravity.CENTER_HORIZONTAL);

            for (int i=0; i<GlobalVar.classList.size(); i++) {
                LinearLayout conLayout1 = new LinearLayout(ManageClassroom.this);
                conLayout1.setPadding(0,0,0,paddingPx);
                if (widthDp>600) {
                    conLayout1.setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    conLayout1.setOrientation(LinearLayout.VERTICAL);
                }
                LinearLayout conLayout2 = new LinearLayout(ManageClassroom.this);
                conLayout2.setOrientation(LinearLayout.HORIZONTAL);

                TextView txtTitle1 = new TextView(ManageClassroom.this);
                txtTitle1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
                txtTitle1.setText(GlobalVar.classList.get(i).label);
                txtTitle1.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

                if (widthDp>600) {
                    txtTitle1.setWidth((int)(300*density));
                } else {
                    // 10 × paddingPx is left for the button and the container padding, so the
                    // title and the button fit on one line.
                    txtTitle1.setWidth(screenWidth-(10*paddingPx));
                }

                TextView txtTitle2 = new TextView(ManageClassroom.this);
                // classCourseNames must already hold an entry for every class index. Each path
                // that reaches refreshList in classes mode runs updateClassCourseNames first.
                if (!classCourseNames[i].equals("")) {
                    // Every "*!" in the stored course name is shown as a comma.
                    txtTitle2.setText(classCourseNames[i].replace("*!",","));
                    // Green marks a linked class, and the secondary text colour marks an unlinked
                    // one.
                    txtTitle2.setTextColor(Color.rgb(71,176,69));
                } else {
                    txtTitle2.setText(getString(R.string.not_linked));
                    txtTitle2.setTextColor(ContextCompat.getColor(ManageClassroom.this, R.color.abc_secondary_text_material_light));
                }
                txtTitle2.setPadding(paddingPx*3, paddingPx, paddingPx, paddingPx);
                if (widthDp>600) {
                    txtTitle2.setWidth((int)(300*density));
                }

                ImageView btnAction = new ImageView(ManageClassroom.this);
                btnAction.setImageResource(R.drawable.three_vert);
                btnAction.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
                btnAction.setBackgroundResource(selectableBackground.resourceId);
                // A final copy of the loop index, so each button's listener keeps its own row
                // position.
                final int position = i;
                btnAction.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showClassPopup(btnAction,position);
                    }});

                txtTitle1.setTextColor(ContextCompat.getColor(ManageClassroom.this, R.color.dark_grey1));
                btnAction.setColorFilter(ContextCompat.getColor(ManageClassroom.this, R.color.grey_text1), PorterDuff.Mode.MULTIPLY);

                if (widthDp>600) {
                    conLayout1.addView(txtTitle1);
                    conLayout1.addView(txtTitle2);
                    conLayout1.addView(btnAction);
                } else {
                    conLayout2.addView(txtTitle1);
                    conLayout2.addView(btnAction);
                    conLayout1.addView(conLayout2);
                    conLayout1.addView(txtTitle2);
                }
                layoutV.addView(conLayout1);
            }
            layout.addView(layoutV);
            listContainer.addView(layout);
        }

        if (viewMode.equals("students")) {

            LinearLayout layoutV = new LinearLayout(ManageClassroom.this);
            layoutV.setOrientation(LinearLayout.VERTICAL);

            LinearLayout layout = new LinearLayout(ManageClassroom.this);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            layout.setGravity(Gravity.CENTER_HORIZONTAL);

            for (int i=0; i<GlobalVar.studentList.size(); i++) {
                LinearLayout conLayout1 = new LinearLayout(ManageClassroom.this);
                conLayout1.setPadding(0,0,0,paddingPx);
                if (widthDp>600) {
                    conLayout1.setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    conLayout1.setOrientation(LinearLayout.VERTICAL);
                }
                LinearLayout conLayout2 = new LinearLayout(ManageClassroom.this);
                conLayout2.setOrientation(LinearLayout.HORIZONTAL);

                TextView txtTitle1 = new TextView(ManageClassroom.this);
                txtTitle1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
                // The title is first and last name. The matched Classroom name goes in the second
                // column.
                txtTitle1.setText(GlobalVar.studentList.get(i).firstName+" "+GlobalVar.studentList.get(i).lastName);
                txtTitle1.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

                if (widthDp>600) {
                    txtTitle1.setWidth((int)(300*density));
                } else {
                    txtTitle1.setWidth(screenWidth-(10*paddingPx));
                }

                TextView txtTitle2 = new TextView(ManageClassroom.this);
                // studentMatchNames must be filled for every student index by updateStudentMatches
                // before this runs, which loadStudents and FetchStudentsTask do.
                if (!studentMatchNames[i].equals("")) {
                    txtTitle2.setText(studentMatchNames[i]);
                } else {
                    txtTitle2.setText(getString(R.string.no_match));
                }
                txtTitle2.setPadding(paddingPx*3, paddingPx, paddingPx, paddingPx);
                if (widthDp>600) {
                    txtTitle2.setWidth((int)(300*density));
                }

                ImageView btnAction = new ImageView(ManageClassroom.this);
                btnAction.setImageResource(R.drawable.three_vert);
                btnAction.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
                btnAction.setBackgroundResource(selectableBackground.resourceId);
                final int position = i;
                btnAction.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showStudentPopup(btnAction,position);
                    }});

                txtTitle1.setTextColor(ContextCompat.getColor(ManageClassroom.this, R.color.dark_grey1));

                if (studentMatchNames[i].equals("")) {
                    txtTitle2.setTextColor(ContextCompat.getColor(ManageClassroom.this, R.color.abc_secondary_text_material_light));
                } else {
                    txtTitle2.setTextColor(Color.rgb(71,176,69));
                }
                btnAction.setColorFilter(ContextCompat.getColor(ManageClassroom.this, R.color.grey_text1), PorterDuff.Mode.MULTIPLY);

                if (widthDp>600) {
                    conLayout1.addView(txtTitle1);
                    conLayout1.addView(txtTitle2);
                    conLayout1.addView(btnAction);
                } else {
                    conLayout2.addView(txtTitle1);
                    conLayout2.addView(btnAction);
                    conLayout1.addView(conLayout2);
                    conLayout1.addView(txtTitle2);
                }
                layoutV.addView(conLayout1);
            }
            layout.addView(layoutV);
            listContainer.addView(layout);
        }

        if (viewMode.equals("assignments")) {

            LinearLayout layoutV = new LinearLayout(ManageClassroom.this);
            layoutV.setOrientation(LinearLayout.VERTICAL);

            LinearLayout layout = new LinearLayout(ManageClassroom.this);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            layout.setGravity(Gravity.CENTER_HORIZONTAL);

            for (int i=0; i<GlobalVar.rubrics.size(); i++) {
                LinearLayout conLayout1 = new LinearLayout(ManageClassroom.this);
                conLayout1.setPadding(0,0,0,paddingPx);
                if (widthDp>600) {
                    conLayout1.setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    conLayout1.setOrientation(LinearLayout.VERTICAL);
                }
                LinearLayout conLayout2 = new LinearLayout(ManageClassroom.this);
                conLayout2.setOrientation(LinearLayout.HORIZONTAL);

                TextView txtTitle1 = new TextView(ManageClassroom.this);
                txtTitle1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
                // The assignment row's title is the rubric's comment text.
                txtTitle1.setText(GlobalVar.rubrics.get(i).comment);
                txtTitle1.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

                if (widthDp>600) {
                    txtTitle1.setWidth((int)(300*density));
                } else {
                    txtTitle1.setWidth(screenWidth-(10*paddingPx));
                }

                TextView txtTitle2 = new TextView(ManageClassroom.this);
                // feedback holds the linked coursework id. A linked rubric whose id matches no
                // fetched coursework shows the "no grades" text. An unlinked rubric shows
                // assignmentLinkTitles[i], which is "" after updateAssignmentLinks, so its status
                // line is blank.
                if (!GlobalVar.rubrics.get(i).feedback.equals("") && assignmentLinkTitles[i].equals("")) {
                    txtTitle2.setText(getString(R.string.no_grades));
                } else {
                    txtTitle2.setText(assignmentLinkTitles[i]);
                }
                txtTitle2.setPadding(paddingPx*3, paddingPx, paddingPx, paddingPx);

                if (widthDp>600) {
                    txtTitle2.setWidth((int)(300*density));
                }

                ImageView btnAction = new ImageView(ManageClassroom.this);
                btnAction.setImageResource(R.drawable.three_vert);
                btnAction.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
                btnAction.setBackgroundResource(selectableBackground.resourceId);
                final int position = i;
                btnAction.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showAssignmentPopup(btnAction,position);
                    }});

                txtTitle1.setTextColor(ContextCompat.getColor(ManageClassroom.this, R.color.dark_grey1));

                // The same test as for the status text, so the grey colour always goes with the
                // "no grades" text.
                if (!GlobalVar.rubrics.get(i).feedback.equals("") && assignmentLinkTitles[i].equals("")) {
                    txtTitle2.setTextColor(ContextCompat.getColor(ManageClassroom.this, R.color.abc_secondary_text_material_light));
                } else {
                    // Green marks coursework that Classroom reports as created by this app's
                    // developer project, and yellow marks other coursework. Only coursework in the
                    // first group has an id that CreateAssignmentTask stored itself.
                    if (assignmentByApp[i]) {
                        txtTitle2.setTextColor(Color.rgb(71, 176, 69));
                    } else {
                        txtTitle2.setTextColor(Color.rgb(193, 173, 53));
                    }
                }

                btnAction.setColorFilter(ContextCompat.getColor(ManageClassroom.this, R.color.grey_text1), PorterDuff.Mode.MULTIPLY);

                if (widthDp>600) {
                    conLayout1.addView(txtTitle1);
                    conLayout1.addView(txtTitle2);
                    conLayout1.addView(btnAction);
                } else {
                    conLayout2.addView(txtTitle1);
                    conLayout2.addView(btnAction);
                    conLayout1.addView(conLayout2);
                    conLayout1.addView(txtTitle2);
                }
                layoutV.addView(conLayout1);
            }
            layout.addView(layoutV);
            listContainer.addView(layout);
        }
    }

    /**
     * The new name is written to both Firebase nodes that hold the class name, so the class keeps
     * the same name in both places.
     */
    public void showRenameClassDialog(final int index) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.rename_class));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(paddingPx*2, paddingPx, paddingPx*2, paddingPx);

        int editWidth = (int)(180*density);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setWidth(editWidth);
        input.setText(GlobalVar.classList.get(index).label);
        // The hint is the default name pattern "<new_class> <n>". showGoogleClassroomPicker treats
        // a label equal to it as never renamed.
        input.setHint(getString(R.string.new_class)+" "+(index+1));
        input.setSelection(input.getText().length());
        layout.addView(input);

        builder.setView(layout);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Line breaks are stripped so a pasted name stays on one line in the rows and
                // menus.
                String newName=input.getText().toString().replace("\n","").replace("\r","");
                GlobalVar.classList.get(index).label=newName;
                // Both settings/classes/<key> and classInfo/<key> carry className, so both are
                // written. The local label is changed first so refreshList shows it at once.
                database.getReference("users/"+auth.getUid()+"/settings/classes/"+GlobalVar.classList.get(index).key).child("className").setValue(newName);
                database.getReference("users/"+auth.getUid()+"/classInfo/"+GlobalVar.classList.get(index).key).child("className").setValue(newName);
                refreshList();
                // The soft keyboard opened for the EditText is hidden on both buttons, because it
                // can stay up after the dialog closes.
                InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(ManageClassroom.this.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(ManageClassroom.this.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Replaces GlobalVar.rubrics with the rubricList of the selected class. Each child's key
     * becomes the criterion, its title is passed in, and its classroomId (the linked coursework)
     * goes into feedback. The list is then sorted and the coursework is joined.
     */
    public void loadAssignments() {

        // The list is replaced before the asynchronous read, so rows drawn in the meantime come
        // from an empty list.
        GlobalVar.rubrics=new ArrayList<>();

        DatabaseReference dataRef=database.getReference("users/"+auth.getUid()+"/classInfo/"+GlobalVar.classList.get(globals.selection.classIndex).key+"/rubricList");

        dataRef.get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DataSnapshot> task) {
                if (task.isSuccessful()) {
                    DataSnapshot objs = (DataSnapshot) task.getResult();
                    if (objs.hasChildren()) {
                        for (DataSnapshot obj : objs.getChildren()) {
                            String criterion = obj.getKey();
                            String title = obj.child("title").getValue().toString();

                            double dateEpoch;
                            if (obj.hasChild("creationDate")) {
                                // creationDate is stored in seconds and converted to milliseconds:
                                // 1,700,000,000 becomes 1.7e12.
                                dateEpoch = Double.parseDouble((obj.child("creationDate").getValue().toString())) * 1000;
                            } else {
                                // A rubric with no creationDate gets the current time instead.
                                dateEpoch = System.currentTimeMillis();
                            }

                            CriterionScore rubric = new CriterionScore(criterion,title, dateEpoch);

                            // Without a classroomId child, feedback keeps the value the
                            // CriterionScore constructor gave it. The popup and the row code treat
                            // "" as unlinked.
                            if (obj.hasChild("classroomId")) {
                                rubric.feedback=obj.child("classroomId").getValue().toString();
                            }

                            GlobalVar.rubrics.add(rubric);
                        }
                    }
                    if (GlobalVar.rubrics.size()>0) {
                        // Sorted ascending by each CriterionScore's score field. Lists of zero or
                        // one item skip the sort.
                        if (GlobalVar.rubrics.size() > 1) {
                            Collections.sort(GlobalVar.rubrics, new Comparator<CriterionScore>() {
                                public int compare(CriterionScore s1, CriterionScore s2) {
                                    return Double.compare(s1.score, s2.score);
                                }
                            });
                        }
                    }
                }

                // This runs even when the read failed, in which case the rubric list stays empty.
                // The coursework is fetched only for a linked class (comment holds the course id)
                // that has not been synced yet. Otherwise the cached coursework is joined and the
                // list drawn.
                if (!GlobalVar.classList.get(globals.selection.classIndex).comment.equals("") && !syncedWithAssignments) {
                    googleAssignmentCount=0;
                    new FetchCourseWorkTask().execute("hi");
                } else {
                    updateAssignmentLinks();
                    refreshList();
                }

            }
        });
    }

    /**
     * Reads rubricDetails/<criterion> for the selected rubric. It computes one grade per student
     * into computedGrades, indexed like GlobalVar.studentList, with -1 meaning no grade, and then
     * starts the upload task chosen by pendingAction. A failed read starts nothing.
     */
    public void loadRubricDetails() {
        String nodeName = GlobalVar.rubrics.get(selectedRubricIndex).criterion;
        DatabaseReference dataRef=database.getReference("users/"+auth.getUid()+"/rubricDetails/"+nodeName);

        dataRef.get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DataSnapshot> task) {
                if (task.isSuccessful()) {
                    DataSnapshot rubric = (DataSnapshot) task.getResult();

                    ReportGenerator reportGenerator=new ReportGenerator();
                    // rubricData is kept in a field because CreateAssignmentTask reads it later on
                    // its background thread.
                    rubricData =reportGenerator.parseRubric(GlobalVar.rubrics.get(selectedRubricIndex).comment, GlobalVar.rubrics.get(selectedRubricIndex).criterion,rubric);

                    if (rubric.hasChild("scores")) {
                        for (int i=0; i<GlobalVar.studentList.size(); i++) {
                            // Scores are stored per student id under scores/. A student without an
                            // entry gets -1 below.
                            if (rubric.hasChild("scores/"+GlobalVar.studentList.get(i).id)) {
                                DataSnapshot studentData=rubric.child("scores/"+GlobalVar.studentList.get(i).id);

                                StudentScores studentScores=reportGenerator.parseScores(GlobalVar.studentList.get(i).firstName,GlobalVar.studentList.get(i).lastName,GlobalVar.studentList.get(i).studentNumber,
                                        rubricData.criteria.size(), rubricData.comments.size(),studentData);
                                studentScores.studentId = GlobalVar.studentList.get(i).id;

                                // The student's displayName and strengths are copied onto
                                // studentScores' weaknesses and strengths fields.
                                studentScores.weaknesses=GlobalVar.studentList.get(i).displayName;
                                studentScores.strengths=GlobalVar.studentList.get(i).strengths;

                                // computeResults takes a primitive array, so the list of boxed
                                // scores is copied into one.
                                double[] rawScores = new double[studentScores.scoreValues.size()];
                                for (int j=0; j<rawScores.length; j++) {
                                    rawScores[j]= studentScores.scoreValues.get(j);
                                }

                                double[] scores = reportGenerator.computeResults(rubricData, rawScores);

                                // average keeps slot 0, percent keeps slot 1, and any other mode
                                // (total) keeps slot 2 of the computed results.
                                if (gradingMode.equals("average")) {
                                    computedGrades[i] = scores[0];
                                } else {
                                    if (gradingMode.equals("percent")) {
                                        computedGrades[i] = scores[1];
                                    } else {
                                        computedGrades[i] =  scores[2];
                                    }
                                }
                                // No ratings at all (-100 in slot 0) is no grade, as without scores.
                                if (scores[0] == -100) {
                                    computedGrades[i] = -1;
                                }
                            } else {
                                computedGrades[i]=-1;
                            }
                        }
                    } else {
                        // With no scores node at all, every student gets -1, and the upload tasks
                        // clear both grades for linked students.
                        for (int i=0; i<GlobalVar.studentList.size(); i++) {
                            computedGrades[i] = -1;
                        }
                    }
                    // "add" creates new coursework and grades it. The "sync" action from the popup
                    // pushes the grades to the coursework already linked in feedback.
                    if (pendingAction.equals("add")) {
                        new CreateAssignmentTask().execute("hi");
                    } else {
                        new PushGradesTask().execute("hi");
                    }
                }
            }
        });
    }

    /**
     * Rebuilds GlobalVar.studentList from the keys under the selected class's studentList. Each
     * key is joined with GlobalVar.pendingRefs, and the matching row's names, number and extra
     * fields are copied. The list is then sorted and the first student selected. improvements
     * carries the linked Classroom student id that updateStudentMatches compares.
     */
    public void loadStudents() {

        // The list is replaced before the read completes, so anything that reads it in the
        // meantime sees it empty.
        GlobalVar.studentList=new ArrayList<GradeRecord>();

        DatabaseReference dataRef=database.getReference("users/"+auth.getUid()+"/classInfo/"+GlobalVar.classList.get(globals.selection.classIndex).key+"/studentList");

        dataRef.get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DataSnapshot> task) {
                if (task.isSuccessful()) {
                    DataSnapshot objs = (DataSnapshot) task.getResult();
                    if (objs.hasChildren()) {
                        for (DataSnapshot obj : objs.getChildren()) {
                            String key = obj.getKey();

                            // A student key is kept only when exactly one pendingRefs row has it
                            // as id. Zero or several matches drop the student.
                            List<ReportRow> match = GlobalVar.pendingRefs.stream().filter(row->row.id.equals(key)).collect(Collectors.toList());

                            if (match.size()==1) {
                                GradeRecord record=new GradeRecord(key, match.get(0).firstName, match.get(0).lastName, match.get(0).studentNumber);

                                record.strengths=match.get(0).strengths;
                                record.displayName=match.get(0).displayName;
                                record.improvements=match.get(0).improvements;
                                record.summary=match.get(0).summary;
                                record.advice=match.get(0).advice;
                                record.teacherNote=match.get(0).teacherNote;

                                GlobalVar.studentList.add(record);
                            }
                        }
                    }

                    if (GlobalVar.studentList.size()>1) {

                        // This sorts by the tie-breaking key first. The lastName sort below must
                        // stay second, or the intended order is lost.
                        Collections.sort(GlobalVar.studentList, new Comparator<GradeRecord>() {
                            public int compare(GradeRecord s1, GradeRecord s2) {
                                return s1.displayName.compareTo(s2.displayName);
                            }
                        });

                        // Collections.sort is stable, so this second pass by lastName keeps the
                        // displayName order within each last name. lastName is the primary key and
                        // displayName breaks ties: (B,x),(A,y),(A,x) ends as (A,x),(A,y),(B,x).
                        Collections.sort(GlobalVar.studentList, new Comparator<GradeRecord>() {
                            public int compare(GradeRecord s1, GradeRecord s2) {
                                return s1.lastName.compareTo(s2.lastName);
                            }
                        });

                    }

                    // selectedIndex points at the first student, or is -1 when the class has no
                    // students left after the match.
                    if (GlobalVar.studentList.size()>0) {
                        globals.selection.selectedIndex=0;
                    } else {
                        globals.selection.selectedIndex=-1;
                    }
                }

                // As in loadAssignments, this runs even after a failed read. The roster is fetched
                // only for a linked class that is not synced yet, and otherwise cached entries are
                // joined.
                if (!GlobalVar.classList.get(globals.selection.classIndex).comment.equals("") && !syncedWithStudents) {
                    googleStudentCount=0;
                    new FetchStudentsTask().execute("hi");
                } else {
                    updateStudentMatches();
                    refreshList();
                }
            }
        });
    }

    /**
     * Joins each rubric's linked coursework id (feedback) with the fetched coursework ids and
     * copies the title and by-app flag. A rubric whose id is not fetched gets "" and false. For
     * example, feedback "X" with googleAssignmentIds {"A","X"} takes title 1.
     */
    public void updateAssignmentLinks() {
        for (int i=0; i<GlobalVar.rubrics.size(); i++) {
            assignmentLinkTitles[i]="";
            assignmentByApp[i]=false;
            for (int j=0; j<googleAssignmentCount; j++) {
                if (GlobalVar.rubrics.get(i).feedback.equals(googleAssignmentIds[j])) {
                    assignmentLinkTitles[i]=googleAssignmentTitles[j];
                    assignmentByApp[i]=googleAssignmentByApp[j];
                }
            }
        }
    }

    /**
     * Joins each student's stored Classroom id (improvements) with the fetched roster ids and
     * copies the display name. Students with "" are skipped, so the "" ids given to profile-less
     * roster entries never match.
     */
    public void updateStudentMatches() {
        for (int i=0; i<GlobalVar.studentList.size(); i++) {
            studentMatchNames[i]="";
            if (!GlobalVar.studentList.get(i).improvements.equals("")) {
                for (int j=0; j<googleStudentCount; j++) {
                    if (GlobalVar.studentList.get(i).improvements.equals(googleStudentIds[j])) {
                        studentMatchNames[i]=googleStudentNames[j];
                    }
                }
            }
        }
    }

    /**
     * The menu has two items. An unlinked rubric offers link and send (create new coursework). A
     * linked rubric offers unlink and update (push to the linked coursework).
     */
    public void showAssignmentPopup(View v, final int index) {

        PopupMenu popup = new PopupMenu(ManageClassroom.this, v);

        String[] choices = new String[2];

        if (GlobalVar.rubrics.get(index).feedback.equals("")) {
            choices[0] = getString(R.string.link_assignment);
            choices[1] = getString(R.string.send_grades);
        } else {
            choices[0] = getString(R.string.unlink_classroom);
            choices[1] = getString(R.string.update_grades);
        }

        for (int i=0; i<2; i++){
            popup.getMenu().add(0 , i , 0, choices[i] );
        }

        // Unlink is drawn in the secondary text colour. SpannableString.toString() returns the
        // plain text, so the title comparisons below still match.
        if (!GlobalVar.rubrics.get(index).feedback.equals("")) {
            MenuItem item = popup.getMenu().getItem(0);
            SpannableString string = new SpannableString(choices[0]);
            string.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.abc_secondary_text_material_light)), 0, string.length(), 0);
            item.setTitle(string);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // Items are matched by title text rather than id, because id 0 and id 1 mean
                // different actions depending on the link state.
                if (item.getTitle().toString().equals(getString(R.string.link_assignment))) {
                    showAssignmentPicker(index);
                }

                if (item.getTitle().toString().equals(getString(R.string.unlink_classroom))) {
                    // Only the local link and the stored classroomId are removed. The coursework
                    // in Classroom is left as it is.
                    GlobalVar.rubrics.get(index).feedback = "";
                    database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(globals.selection.classIndex).key + "/rubricList/" + GlobalVar.rubrics.get(index).criterion).child("classroomId").removeValue();
                    updateAssignmentLinks();
                    refreshList();
                }

                // Send is offered only for an unlinked rubric, and "add" makes loadRubricDetails
                // create new coursework and link the rubric to it.
                if (item.getTitle().toString().equals(getString(R.string.send_grades))) {
                    pendingAction="add";
                    selectedRubricIndex=index;
                    showGradingModeDialog();
                }

                // "sync" pushes grades to the coursework already in feedback through
                // PushGradesTask.
                if (item.getTitle().toString().equals(getString(R.string.update_grades))) {
                    pendingAction="sync";
                    selectedRubricIndex=index;
                    showGradingModeDialog();
                }
                return true;
            }});
        popup.show();
    }

    /**
     * Rename is always item 0. The second item links or unlinks the class depending on whether
     * comment holds a course id.
     */
    public void showClassPopup(View v, final int index) {

        PopupMenu popup = new PopupMenu(ManageClassroom.this, v);

        String[] choices = new String[2];

        if (GlobalVar.classList.get(index).comment.equals("")) {
            choices[0] = getString(R.string.rename_class);
            choices[1] = getString(R.string.link_classroom);
        } else {
            choices[0] = getString(R.string.rename_class);
            choices[1] = getString(R.string.unlink_classroom);
        }

        for (int i=0; i<choices.length; i++){
            popup.getMenu().add(0 , i , 0, choices[i] );
        }

        if (!GlobalVar.classList.get(index).comment.equals("")) {
            MenuItem item = popup.getMenu().getItem(1);
            SpannableString string = new SpannableString(choices[1]);
            string.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.abc_secondary_text_material_light)), 0, string.length(), 0);
            item.setTitle(string);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // Rename is matched by id because item 0 is rename in both layouts.
                if (item.getItemId()==0) {
                    showRenameClassDialog(index);
                }

                if (item.getTitle().toString().equals(getString(R.string.link_classroom))) {
                    // Linking needs the fetched course list. With none, whether from no fetch, an
                    // auth failure or no active courses, a message is shown instead of an empty
                    // picker.
                    if (googleClassroomCount > 0) {
                        showGoogleClassroomPicker(index);
                    } else {
                        showMessage(getString(R.string.popup_sorry),getString(R.string.google_classes_none));
                    }
                }
                if (item.getTitle().toString().equals(getString(R.string.unlink_classroom))) {
                    // Unlinking removes classroomId only from settings/classes. The row then shows
                    // "not linked" once the course names are rebuilt.
                    GlobalVar.classList.get(index).comment = "";
                    database.getReference("users/" + auth.getUid() + "/settings/classes/"+GlobalVar.classList.get(index).key).child("classroomId").removeValue();
                    updateClassCourseNames();
                    refreshList();
                }

                return true;
            }});
        popup.show();
    }

    /**
     * Make notes is always shown. A second item appears only when the selected class is linked to
     * a course: match student when the student has no Classroom id yet, and unlink match
     * otherwise. Clicks go to StudentMenuListener with the row index.
     */
    public void showStudentPopup(View v, final int index) {

        PopupMenu popup = new PopupMenu(ManageClassroom.this, v);

        String[] choices = new String[2];

        choices[0] = getString(R.string.make_notes);

        popup.getMenu().add(0 , 0 , 0, choices[0]);

        if (!GlobalVar.classList.get(globals.selection.classIndex).comment.equals("")) {
            if (GlobalVar.studentList.get(index).improvements.equals("")) {
                choices[1] = getString(R.string.match_student);
                popup.getMenu().add(0 , 1 , 0, choices[1]);

            } else {
                choices[1] = getString(R.string.unlink_match);
                popup.getMenu().add(0 , 1 , 0, choices[1]);
            }
        }

        popup.setOnMenuItemClickListener(new StudentMenuListener(ManageClassroom.this,index));
        popup.show();
    }

    /**
     * Lists the fetched coursework titles. Position `which` indexes the same entry in
     * googleAssignmentIds, and that id becomes the rubric's link both locally and in Firebase.
     */
    public void showAssignmentPicker(final int index) {

        String[] choiceList = new String[googleAssignmentCount];

        for (int i=0; i<googleAssignmentCount; i++) {
            choiceList[i]=googleAssignmentTitles[i];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ManageClassroom.this);

        builder.setTitle(getString(R.string.select_assignment));
        builder.setItems(choiceList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The local link is set first so updateAssignmentLinks and refreshList show the
                // new title at once, without waiting for the Firebase write.
                GlobalVar.rubrics.get(index).feedback=googleAssignmentIds[which];
                database.getReference("users/"+auth.getUid()+"/classInfo/"+GlobalVar.classList.get(globals.selection.classIndex).key+"/rubricList/"+GlobalVar.rubrics.get(index).criterion)
                        .child("classroomId").setValue(googleAssignmentIds[which]);
                updateAssignmentLinks();
                refreshList();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Links a class to a chosen course by storing the course id in the class's comment and in
     * settings/classes/<key>/classroomId.
     */
    public void showGoogleClassroomPicker(final int index) {

        String[] choiceList = new String[googleClassroomCount];

        for (int i=0; i<googleClassroomCount; i++) {
            choiceList[i]=googleClassroomNames[i];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ManageClassroom.this);

        builder.setTitle(getString(R.string.link_to_classroom));
        builder.setItems(choiceList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DatabaseReference settingsRef=database.getReference("users/"+auth.getUid()+"/settings/classes/"+GlobalVar.classList.get(index).key);
                DatabaseReference classInfoRef=database.getReference("users/"+auth.getUid()+"/classInfo/"+GlobalVar.classList.get(index).key);

                GlobalVar.classList.get(index).comment=googleClassroomIds[which];
                settingsRef.child("classroomId").setValue(googleClassroomIds[which]);

                // A class still carrying its default name takes the course name. For example, the
                // class at index 2 named "<new_class> 3" is renamed, while one the teacher renamed
                // keeps its name.
                if (GlobalVar.classList.get(index).label.equals(getString(R.string.new_class) + " " + (index + 1))) {
                    GlobalVar.classList.get(index).label=googleClassroomNames[which];
                    settingsRef.child("className").setValue(googleClassroomNames[which]);
                    classInfoRef.child("className").setValue(googleClassroomNames[which]);
                }

                updateClassCourseNames();
                refreshList();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The picker lists fetched roster names in order. ClassroomPickListener receives the local
     * student index, and `which` indexes the same entry in the googleStudent arrays.
     */
    public void showStudentPicker(final int index) {

        String[] choiceList = new String[googleStudentCount];

        for (int i=0; i<googleStudentCount; i++) {
            choiceList[i]=googleStudentNames[i];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ManageClassroom.this);

        builder.setTitle(getString(R.string.google_select_student));
        builder.setItems(choiceList,  new ClassroomPickListener(ManageClassroom.this,index));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A plain message dialog whose only button closes it.
     */
    public void showMessage(String title, String message) {
        AlertDialog.Builder builder=new AlertDialog.Builder(ManageClassroom.this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.dialog_ok),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
        AlertDialog alert=builder.create();
        alert.show();
    }

    /**
     * Sets up the activity: edge-to-edge drawing (enabled before super.onCreate), shared state,
     * metrics from intent extras, cached Classroom results restored from a saved state, the
     * credential, the bottom navigation, the toolbar, the header and the scrolling list. No rows
     * are drawn here; onStart or the navigation listener draws them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        EdgeToEdge.enable(ManageClassroom.this);

        super.onCreate(savedInstanceState);

        globals = (GlobalVar) getApplicationContext();
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor=prefs.edit();

        database=FirebaseDatabase.getInstance();
        auth=FirebaseAuth.getInstance();

        selectableBackground = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, selectableBackground, true);

        Bundle extras = getIntent().getExtras();
        // getExtras() is dereferenced directly, so the starting intent must carry "deviceType",
        // "scale" and "mode".
        deviceType = extras.getString("deviceType");
        density = extras.getFloat("scale");

        viewMode = extras.getString("mode");

        paddingPx = (int) (5 * density);

        // The keys mirror onSaveInstanceState. The counts are read first because they bound how
        // many numbered entries are restored.
        if (savedInstanceState!=null) {

            // The saved mode replaces the extra, so the user stays on the tab they were on after
            // recreation.
            viewMode = savedInstanceState.getString("mode");

            syncedWithClasses = savedInstanceState.getBoolean("syncedWithClasses");
            syncedWithStudents = savedInstanceState.getBoolean("syncedWithStudents");
            syncedWithAssignments =  savedInstanceState.getBoolean("syncedWithAssignments");

            googleClassroomCount = savedInstanceState.getInt("googleClassroomInt");
            for (int i = 0; i < googleClassroomCount; i++) {
                googleClassroomNames[i] = savedInstanceState.getString("googleClassroomName" + i);
                googleClassroomIds[i] = savedInstanceState.getString("googleClassroomId" + i);
            }

            googleStudentCount = savedInstanceState.getInt("googleStudentInt");
            for (int i = 0; i < googleStudentCount; i++) {
                googleStudentNames[i] = savedInstanceState.getString("googleStudentName" + i);
                googleStudentEmails[i] = savedInstanceState.getString("googleStudentEmail" + i);
                googleStudentIds[i] = savedInstanceState.getString("googleStudentId" + i);
            }

            googleAssignmentCount = savedInstanceState.getInt("googleAssignmentInt");
            for (int i = 0; i < googleAssignmentCount; i++) {
                googleAssignmentTitles[i] = savedInstanceState.getString("googleClassroomAssignmentTitle" + i);
                googleAssignmentIds[i] = savedInstanceState.getString("googleClassroomAssignmentId" + i);
                googleAssignmentByApp[i] = savedInstanceState.getBoolean("googleClassroomAssignmentByApp" + i);
            }
        }

        Point size = new Point();
        WindowManager w = getWindowManager();
        w.getDefaultDisplay().getSize(size);

        screenWidth = size.x;
        screenHeight = size.y;

        // For example, a 1080px-wide screen with scale 2.0 gives 540dp, which is under 600, so the
        // narrow layouts are used.
        widthDp=(int)(size.x/density);

        setContentView(R.layout.activity_manage_classroom);

        credential = GoogleAccountCredential.usingOAuth2(
                        getApplicationContext(), Arrays.asList(classroomScopes))
                        .setBackOff(new ExponentialBackOff());

        LinearLayout layout=findViewById(R.id.layout_COL);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(ContextCompat.getColor(this, R.color.default_background));

        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setBackgroundColor(ContextCompat.getColor(this, R.color.light_grey1));

        bottomNavigation.setElevation(20);

        bottomNavigation.inflateMenu(R.menu.menu_navigation_classroom);
        bottomNavigation.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Each case sets the heading and header visibility before loading, so the header
                // matches the list being drawn.
                switch (item.getItemId()) {
                    case R.id.navigation_assignments:
                        viewMode = "assignments";
                        classTitleView.setVisibility(View.VISIBLE);
                        titleView.setText(getString(R.string.assignments_upper));
                        // loadAssignments and the course work fetch run asynchronously, and both
                        // end in updateAssignmentLinks and refreshList. Whichever finishes last
                        // draws the final list.
                        loadAssignments();
                        // This fetch also needs a selected account name, which exists only after
                        // onStart granted the scopes. Without one, the cached coursework is joined
                        // and drawn.
                        if (credential.getSelectedAccountName()!=null && !GlobalVar.classList.get(globals.selection.classIndex).comment.equals("") && !syncedWithAssignments) {
                            googleAssignmentCount = 0;
                            new FetchCourseWorkTask().execute("hi");
                        } else {
                            updateAssignmentLinks();
                            refreshList();
                        }
                        break;
                    case R.id.navigation_classes:
                        viewMode = "classes";
                        titleView.setText(getString(R.string.classes_upper));
                        classTitleView.setVisibility(View.INVISIBLE);
                        // Switching to classes does not refetch courses. It rejoins the names from
                        // the arrays filled by FetchClassroomsTask.
                        updateClassCourseNames();
                        refreshList();
                        break;
                    case R.id.navigation_students:
                        viewMode = "students";
                        classTitleView.setVisibility(View.VISIBLE);
                        // The label is set again because the class may have been renamed or
                        // changed since the header was built.
                        classTitleView.setText(GlobalVar.classList.get(globals.selection.classIndex).label);
                        titleView.setText(getString(R.string.student_upper));
                        loadStudents();
                        // The roster fetch is started here beside loadStudents, and both end in
                        // updateStudentMatches and refreshList.
                        if (credential.getSelectedAccountName()!=null && !GlobalVar.classList.get(globals.selection.classIndex).comment.equals("") && !syncedWithStudents) {
                            googleStudentCount = 0;
                            new FetchStudentsTask().execute("hi");
                        } else {
                            updateStudentMatches();
                            refreshList();
                        }
                        break;
                }
                return true;
            }
        });

        Toolbar toolbar=new Toolbar(ManageClassroom.this);

        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.default_background));
        // The toolbar becomes the action bar so the up arrow appears and reaches
        // onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Push the toolbar below the status bar when drawing edge to edge
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            // The status bar and navigation bar inset sizes are written to the log on each inset
            // pass.
            Log.e("TAP4",""+insets.top);
            Log.e("TAP4",""+windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // The top margin equals the status bar height. Returning CONSUMED stops the insets
            // from being passed on to children.
            mlp.topMargin = insets.top;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });

        LinearLayout headerLayout = new LinearLayout(ManageClassroom.this);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setPadding(paddingPx, paddingPx, paddingPx,paddingPx*2);
        headerLayout.setGravity(Gravity.CENTER);

        LinearLayout titleLayout = new LinearLayout(ManageClassroom.this);
        titleLayout.setGravity(Gravity.CENTER_VERTICAL);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setBackgroundResource(R.drawable.slant_colors);
        // The slant background is tinted by multiplying it with the title background colour.
        titleLayout.getBackground().setColorFilter(ContextCompat.getColor(ManageClassroom.this, R.color.earns_title_background), PorterDuff.Mode.MULTIPLY);

        if (widthDp>600) {
            // On wide screens both header bars are capped at 600dp instead of filling the width.
            titleLayout.setLayoutParams(new LinearLayout.LayoutParams((int) (600 * density), LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        titleView = new TextView(ManageClassroom.this);
        titleView.setTextSize(16);
        titleView.setPadding(paddingPx, paddingPx, paddingPx,paddingPx);

        // The heading follows viewMode, so a restored or requested mode opens with the matching
        // title.
        if (viewMode.equals("classes")) {
            titleView.setText(getString(R.string.classes_upper));
        } else {
            if (viewMode.equals("students")) {
                titleView.setText(getString(R.string.student_upper));
            } else {
                titleView.setText(getString(R.string.assignments_upper));
            }
        }

        titleView.setTextColor(ContextCompat.getColor(this, R.color.title_text_color));

        titleLayout.addView(titleView);

        headerLayout.addView(titleLayout);


        LinearLayout titleLayout2 = new LinearLayout(ManageClassroom.this);
        titleLayout2.setGravity(Gravity.CENTER_VERTICAL);
        titleLayout2.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout2.setPadding(paddingPx, paddingPx, paddingPx,paddingPx*2);

        if (widthDp>600) {
            titleLayout2.setLayoutParams(new LinearLayout.LayoutParams((int) (600 * density), LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        classTitleView = new TextView(ManageClassroom.this);
        classTitleView.setTextSize(18);
        // globals.selection.classIndex must already be a valid index into GlobalVar.classList here
        // and in every later lookup.
        classTitleView.setText(GlobalVar.classList.get(globals.selection.classIndex).label);
        classTitleView.setTextColor(ContextCompat.getColor(this, R.color.grey_text1));

        classTitleView.setOnClickListener (new View.OnClickListener() {
            public void onClick(View v) {
                selectClassPopup(classTitleView);
        }});

        titleLayout2.addView(classTitleView);

        headerLayout.addView(titleLayout2);

        if (viewMode.equals("classes")) {
            // INVISIBLE, not GONE, keeps the class title's space, so the header height is the same
            // in all modes.
            classTitleView.setVisibility(View.INVISIBLE);
        }

        scrollView = new ScrollView(ManageClassroom.this);
        listContainer = new LinearLayout(ManageClassroom.this);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        listContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        listContainer.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        // Turning off clipping lets row content draw into the container's padding.
        listContainer.setClipToPadding(false);
        scrollView.addView(listContainer);

        layout.addView(toolbar);
        layout.addView(headerLayout);
        layout.addView(scrollView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_back, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes the activity.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the mode, the synced flags and the fetched Classroom arrays up to each count, under
     * numbered keys. Local data in GlobalVar is not saved here. It is reloaded from Firebase by
     * the load methods.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("mode", viewMode);

        outState.putBoolean("syncedWithClasses", syncedWithClasses);
        outState.putBoolean("syncedWithStudents", syncedWithStudents);
        outState.putBoolean("syncedWithAssignments", syncedWithAssignments);

        outState.putInt("googleClassroomInt", googleClassroomCount);

        for (int i = 0; i < googleClassroomCount; i++) {
            outState.putString("googleClassroomName" + i, googleClassroomNames[i]);
            outState.putString("googleClassroomId" + i, googleClassroomIds[i]);
        }

        outState.putInt("googleStudentInt", googleStudentCount);

        for (int i = 0; i < googleStudentCount; i++) {
            outState.putString("googleStudentName" + i, googleStudentNames[i]);
            outState.putString("googleStudentEmail" + i, googleStudentEmails[i]);
            outState.putString("googleStudentId" + i, googleStudentIds[i]);
        }

        outState.putInt("googleAssignmentInt", googleAssignmentCount);

        for (int i = 0; i < googleAssignmentCount; i++) {
            outState.putString("googleClassroomAssignmentTitle" + i, googleAssignmentTitles[i]);
            outState.putString("googleClassroomAssignmentId" + i, googleAssignmentIds[i]);
            outState.putBoolean("googleClassroomAssignmentByApp" + i, googleAssignmentByApp[i]);
        }

    }

    /**
     * Picks the last signed-in account and, if it holds all the checked scopes, selects it on the
     * credential and builds classroomService. It then loads and draws the current mode. With no
     * selected account name, nothing is fetched or drawn here.
     */
    @Override
    protected void onStart() {
        super.onStart();

        account = GoogleSignIn.getLastSignedInAccount(ManageClassroom.this);

        if (account!=null) {
            if (GoogleSignIn.hasPermissions(account,
                    new Scope("https://www.googleapis.com/auth/classroom.rosters.readonly"),
                    new Scope("https://www.googleapis.com/auth/classroom.courses.readonly"),
                    new Scope("https://www.googleapis.com/auth/classroom.profile.emails"),
                    new Scope("https://www.googleapis.com/auth/classroom.profile.photos"),
                    new Scope("https://www.googleapis.com/auth/classroom.student-submissions.students.readonly"),
                    new Scope("https://www.googleapis.com/auth/classroom.coursework.students"),
                    new Scope("https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly")
                    ))
            {
                // Setting the account name is what makes credential.getSelectedAccountName()
                // non-null, and the navigation listener's fetches test for that.
                credential.setSelectedAccountName(account.getEmail());
                Log.e("RUB3",account.getEmail());
                classroomService = new com.google.api.services.classroom.Classroom.Builder(httpTransport, jsonFactory, credential)
                        .setApplicationName(getString(R.string.app_name))
                        .build();
            }
        }

        if (credential.getSelectedAccountName()!=null) {
            if (viewMode.equals("classes")) {
                // Courses are fetched once per activity, and a restored synced flag reuses the
                // saved arrays.
                if (!syncedWithClasses) {
                    googleClassroomCount = 0;
                    new FetchClassroomsTask().execute("hi");
                } else {
                    updateClassCourseNames();
                    refreshList();
                }
            }
            if (viewMode.equals("students")) {
                loadStudents();
                if (!GlobalVar.classList.get(globals.selection.classIndex).comment.equals("") && !syncedWithStudents) {
                    googleStudentCount = 0;
                    new FetchStudentsTask().execute("hi");
                } else {
                    updateStudentMatches();
                    refreshList();
                }
            }
            if (viewMode.equals("assignments")) {
                // Selecting the item fires the navigation listener, which loads rubrics and
                // coursework in its assignments case.
                bottomNavigation.setSelectedItemId(R.id.navigation_assignments);
            }
        }

    }

    /**
     * The popup lists every class by label with its index as item id, and switches the screen to
     * the chosen class.
     */
    public void selectClassPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        for (int i=0; i<GlobalVar.classList.size();i++){
            popup.getMenu().add(0 , i , 0, GlobalVar.classList.get(i).label );
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // The item id is the index into GlobalVar.classList given when the menu was
                // built.
                globals.selection.classIndex=item.getItemId();
                classTitleView.setText(GlobalVar.classList.get(globals.selection.classIndex).label);
                // The fetched roster and coursework belong to the old course, so the flags are
                // cleared to force a refetch for the new one.
                syncedWithStudents=false;
                syncedWithAssignments=false;
                // Any mode other than students loads assignments.
                if (viewMode.equals("students")) {
                    loadStudents();
                } else {
                    loadAssignments();
                }
                return true;
            }});
        popup.show();
    }

    /**
     * Fetches the coursework of the selected class's linked course into the googleAssignment
     * arrays on a background thread. It then joins and redraws on the UI thread while a
     * non-cancelable spinner is shown.
     */
    public class FetchCourseWorkTask extends AsyncTask<String, Void, Long> {
        ProgressDialog progressDialog=new ProgressDialog(ManageClassroom.this);

        protected Long doInBackground(String... strings) {
            // The flag is set before the request, so a failed fetch also counts as synced until
            // selectClassPopup clears it.
            syncedWithAssignments=true;
            ListCourseWorkResponse response = null;
            try {
                // comment holds the linked course id. Page size 0 leaves the page size to the
                // server, and one list call is made.
                response = classroomService.courses().courseWork().list(GlobalVar.classList.get(globals.selection.classIndex).comment).setPageSize(0).execute();
            } catch (UserRecoverableAuthIOException e) {
                // For an auth error the user can resolve, the consent screen is started with
                // request code 1001. response stays null, so the count becomes 0.
                startActivityForResult(e.getIntent(), 1001);
                Log.e("RUS3", e.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
            List<CourseWork> courseWork = response != null ? response.getCourseWork() : null;
            Log.e("RUB33",String.valueOf(courseWork));
            if (courseWork != null) {
                int count=0;
                for (CourseWork assignment : courseWork) {
                    // Line breaks in titles become spaces so menu items and rows stay on one line.
                    googleAssignmentTitles[count]=assignment.getTitle().replace("\n"," ").replace("\r"," ");
                    googleAssignmentIds[count]=assignment.getId();
                    if (assignment.getAssociatedWithDeveloper()!=null) {
                        googleAssignmentByApp[count] = assignment.getAssociatedWithDeveloper();
                    } else {
                        googleAssignmentByApp[count] = false;
                    }
                    count++;
                }
                googleAssignmentCount=count;
            } else {
                googleAssignmentCount=0;
            }
            return 0L;
        }

        /**
         * Runs on the UI thread, so the shared arrays filled in the background are only joined and
         * drawn here.
         */
        protected void onPostExecute(Long lon) {
            progressDialog.dismiss();

            updateAssignmentLinks();
            refreshList();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.please_wait_with_dots));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

    }

    /**
     * Fetches the roster of the linked course, at most the first page and two follow-up pages,
     * into the googleStudent arrays. studentCount counts the entries, and googleStudentCount is
     * only updated from it in onPostExecute.
     */
    public class FetchStudentsTask extends AsyncTask<String, Void, Long> {
        ProgressDialog progressDialog=new ProgressDialog(ManageClassroom.this);
        int studentCount=0;
        String defaultText="";

        protected Long doInBackground(String... strings) {
            syncedWithStudents=true;
            String familyName;
            String givenName;
            String email;
            String id;

            ListStudentsResponse response = null;
            List<Student> students = null;
            try {
                // The field mask keeps profile id, name and email, and the next page token.
                response = classroomService.courses().students().list(GlobalVar.classList.get(globals.selection.classIndex).comment).setFields("nextPageToken,students(profile(id,name,emailAddress))").execute();
                // If the request throws, students stays null and no entries are added.
                students=response.getStudents();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (students != null) {
                for (Student student: students) {
                    if (student.getProfile()!=null) {
                        // Missing name parts become "", so a student with only a given name "Ann"
                        // is stored as "Ann " with a trailing space.
                        givenName = student.getProfile().getName().getGivenName() != null ? student.getProfile().getName().getGivenName() : "";
                        familyName = student.getProfile().getName().getFamilyName() != null ? student.getProfile().getName().getFamilyName() : "";
                        email = student.getProfile().getEmailAddress() != null ? student.getProfile().getEmailAddress() : "";
                        id = student.getProfile().getId() != null ? student.getProfile().getId() : "";
                    } else {
                        givenName="";
                        familyName="";
                        email="";
                        id="";
                    }
                    googleStudentNames[studentCount]=givenName+" "+familyName;
                    googleStudentEmails[studentCount]=email;
                    googleStudentIds[studentCount]=id;
                    studentCount++;
                }
                // A token means more students exist. The second page uses the same request and
                // field mask plus the token.
                if (response.getNextPageToken()!=null) {
                    try {
                        response = classroomService.courses().students().list(GlobalVar.classList.get(globals.selection.classIndex).comment).setFields("nextPageToken,students(profile(id,name,emailAddress))").setPageToken(response.getNextPageToken()).execute();
                        students=response.getStudents();
                    } catch (IOException e) {
                        e.printStackTrace();
                        response = null;
                        students = null;
                    }
                    if (students != null) {
                        for (Student student: students) {
                            if (student.getProfile()!=null) {
                                givenName = student.getProfile().getName().getGivenName() != null ? student.getProfile().getName().getGivenName() : "";
                                familyName = student.getProfile().getName().getFamilyName() != null ? student.getProfile().getName().getFamilyName() : "";
                                email = student.getProfile().getEmailAddress() != null ? student.getProfile().getEmailAddress() : "";
                                id = student.getProfile().getId() != null ? student.getProfile().getId() : "";
                            } else {
                                givenName="";
                                familyName="";
                                email="";
                                id="";
                            }
                            googleStudentNames[studentCount]=givenName+" "+familyName;
                            googleStudentEmails[studentCount]=email;
                            googleStudentIds[studentCount]=id;
                            studentCount++;
                        }
                    }
                    // response is set to null when the second page fails, which skips the third
                    // page.
                    if (response != null && response.getNextPageToken()!=null) {
                        try {
                            response = classroomService.courses().students().list(GlobalVar.classList.get(globals.selection.classIndex).comment).setFields("nextPageToken,students(profile(id,name,emailAddress))").setPageToken(response.getNextPageToken()).execute();
                            students = response.getStudents();
                        } catch (IOException e) {
                            e.printStackTrace();
                            students = null;
                        }
                        if (students != null) {
                            for (Student student : students) {
                                if (student.getProfile()!=null) {
                                    givenName = student.getProfile().getName().getGivenName() != null ? student.getProfile().getName().getGivenName() : "";
                                    familyName = student.getProfile().getName().getFamilyName() != null ? student.getProfile().getName().getFamilyName() : "";
                                    email = student.getProfile().getEmailAddress() != null ? student.getProfile().getEmailAddress() : "";
                                    id = student.getProfile().getId() != null ? student.getProfile().getId() : "";
                                } else {
                                    givenName="";
                                    familyName="";
                                    email="";
                                    id="";
                                }
                                googleStudentNames[studentCount]=givenName+" "+familyName;
                                googleStudentEmails[studentCount]=email;
                                googleStudentIds[studentCount]=id;
                                studentCount++;
                            }
                        }
                    }
                }
            }
            return 0L;
        }

        /**
         * Counts are published on the UI thread before the join, so updateStudentMatches reads
         * only entries written by this run.
         */
        protected void onPostExecute(Long lon) {
            progressDialog.dismiss();
            googleStudentCount=studentCount;
            updateStudentMatches();
            refreshList();
        }

        @Override
        protected void onPreExecute () {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.please_wait_with_dots));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * Lists courses where the account is a teacher ("me"), keeping only name, id and state, and
     * stores the ACTIVE ones, up to 100, in the googleClassroom arrays.
     */
    public class FetchClassroomsTask extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog=new ProgressDialog(ManageClassroom.this);

        protected String doInBackground(String... strings) {
            // As with the other fetches, the synced flag is set before the request, whatever its
            // outcome.
            syncedWithClasses=true;
            try {
                Log.e("RUS3","getting GClasses");
                ListCoursesResponse response = classroomService.courses().list().setPageSize(0).setTeacherId("me").setFields("courses(name,id,courseState)").execute();
                List<Course> courses=response.getCourses();
                if (courses != null) {
                    for (Course course : courses) {
                        Log.e("RUS3",course.getCourseState());
                        // Courses in any other state are skipped, so classes linked to them show
                        // as not linked.
                        if (course.getCourseState().equals("ACTIVE")) {
                            if (googleClassroomCount < 100) {
                                googleClassroomNames[googleClassroomCount] = course.getName().replace("\n", " ").replace("\r", " ");
                                googleClassroomIds[googleClassroomCount] = course.getId();
                                Log.e("TAPRO33",googleClassroomIds[googleClassroomCount]);
                                googleClassroomCount++;
                            }
                        }
                    }
                } else {
                    Log.e("RUB33","course are null");
                }
            } catch (GooglePlayServicesAvailabilityIOException availabilityException) {
                Log.e("RUS3",availabilityException.getMessage());
            } catch (UserRecoverableAuthIOException userRecoverableException) {
                startActivityForResult(userRecoverableException.getIntent(), 1001);
                Log.e("RUS3",userRecoverableException.toString());
            } catch (Exception e) {
                Log.e("RUS3",e.getMessage());
            }
            return null;
        }

        protected void onPostExecute(String string) {

            // The dialog is dismissed once and the reference dropped.
            if (progressDialog !=null) {
                progressDialog.dismiss();
                progressDialog =null;
            }

            updateClassCourseNames();
            refreshList();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The count is reset on the UI thread before the background thread starts adding.
            googleClassroomCount=0;
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.please_wait_with_dots));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Sends the grades in computedGrades to the coursework linked to the selected rubric. For each
     * student with a stored Classroom id, it finds that student's submission and patches its draft
     * and assigned grade.
     */
    public class PushGradesTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog=new ProgressDialog(ManageClassroom.this);
        String errorText="";
        String progressText="0";

        protected String doInBackground(String... strings) {
            try {
                for (int i = 0; i < GlobalVar.studentList.size(); i++) {
                    // The progress is the percentage of students done before this one. With 4
                    // students it goes 0, 25, 50, 75.
                    progressText="" + i * 100 / GlobalVar.studentList.size();
                    publishProgress(progressText);
                    // Students without a Classroom id (improvements "") are skipped without any
                    // request.
                    if (!GlobalVar.studentList.get(i).improvements.equals("")) {
                        StudentSubmission content = new StudentSubmission();
                        // -1 marks no grade, and sending null for both fields clears any grade
                        // already in Classroom.
                        if (computedGrades[i]!=-1) {
                            try {
                                content.setDraftGrade(computedGrades[i]);
                                content.setAssignedGrade(computedGrades[i]);
                            } catch (NumberFormatException ne) {
                                content.setDraftGrade(null);
                                content.setAssignedGrade(null);
                            }
                        } else {
                            content.setDraftGrade(null);
                            content.setAssignedGrade(null);
                        }

                        // The list is filtered to the one student by userId, for the course in
                        // comment and the coursework id in feedback.
                        ListStudentSubmissionsResponse studentSubmissions =classroomService.courses().courseWork().studentSubmissions().list(GlobalVar.classList.get(globals.selection.classIndex).comment, GlobalVar.rubrics.get(selectedRubricIndex).feedback).setUserId(GlobalVar.studentList.get(i).improvements).execute();

                        if (studentSubmissions != null) {
                            List<StudentSubmission> submissions = studentSubmissions.getStudentSubmissions();
                            if (submissions != null) {
                                // The first submission is patched. A student with no submission is
                                // passed over without an error.
                                if (submissions.size()>0) {
                                    String submissionId = submissions.get(0).getId();
                                    // The update mask limits the patch to the two grade fields.
                                    classroomService.courses().courseWork().studentSubmissions().patch(GlobalVar.classList.get(globals.selection.classIndex).comment, GlobalVar.rubrics.get(selectedRubricIndex).feedback, submissionId, content).setUpdateMask("draftGrade,assignedGrade").execute();
                                }
                            }
                        }
                    }
                }
            } catch(Exception e){
                errorText=errorText+e.toString();
                Log.e("RUB3",e.toString());
            }
            return null;
        }

        protected void onPostExecute(String word) {
            // A request that failed ended the loop: its error is shown instead of the success
            // message, as the students from it on have no grade.
            if (errorText.equals("")) {
                showMessage(getString(R.string.popup_sorry),getString(R.string.google_grades_updated));
            } else {
                showMessage(getString(R.string.error),errorText);
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute () {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.dialog_updating_grades));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }
    }

    /**
     * Creates a published assignment for the selected rubric in the linked course, stores its id
     * and developer flag locally and in Firebase, then grades each linked student's submission
     * from computedGrades the same way PushGradesTask does.
     */
    public class CreateAssignmentTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog=new ProgressDialog(ManageClassroom.this);
        String errorText="";
        String progressText="0";

        protected String doInBackground(String... strings) {
            CourseWork content = new CourseWork();

            // The coursework title is the rubric's comment text. The description is set only when
            // the rubric's author text is non-empty.
            content.setTitle(GlobalVar.rubrics.get(selectedRubricIndex).comment);

            if (!rubricData.author.equals("")) {
                content.setDescription(rubricData.author);
            }

            if (gradingMode.equals("average")) {
                // Average mode takes the levels entry at index comments.size() − 1 as the maximum
                // points.
                double ptsPossible = rubricData.levels.get(rubricData.comments.size() - 1);
                content.setMaxPoints(ptsPossible);
            }

            if (gradingMode.equals("total")) {
                // Total mode prefers the stored "percentPoints" value. Without it, the maximum is
                // that same top level times the criteria count: top level 4 with 5 criteria gives
                // 20.
                String totalPointsPossible = prefs.getString("percentPoints","");
                if (totalPointsPossible.equals("")) {
                    content.setMaxPoints(rubricData.levels.get(rubricData.comments.size() - 1)*rubricData.criteria.size());
                } else {
                    content.setMaxPoints(Double.parseDouble(totalPointsPossible));
                }
            }

            if (gradingMode.equals("percent")) {
                // Percent mode always has 100 maximum points.
                content.setMaxPoints(100.0);
            }

            content.setWorkType("ASSIGNMENT");
            content.setState("PUBLISHED");
            try {
                // The returned coursework replaces content, so getId and
                // getAssociatedWithDeveloper read what the server assigned.
                content = classroomService.courses().courseWork().create(GlobalVar.classList.get(globals.selection.classIndex).comment, content).execute();

                String work_id = content.getId();
                // The rubric is linked at once, so after creation the popup offers unlink and
                // update for it.
                GlobalVar.rubrics.get(selectedRubricIndex).feedback=work_id;
                GlobalVar.rubrics.get(selectedRubricIndex).graded=content.getAssociatedWithDeveloper();

                DatabaseReference rubricRef=database.getReference("users/"+auth.getUid()+"/classInfo/"+GlobalVar.classList.get(globals.selection.classIndex).key+"/rubricList/"+GlobalVar.rubrics.get(selectedRubricIndex).criterion);
                // classroomId makes the link survive the next loadAssignments. classroomByApp
                // records the developer flag.
                rubricRef.child("classroomId").setValue(work_id);
                rubricRef.child("classroomByApp").setValue(content.getAssociatedWithDeveloper());

                ListStudentSubmissionsResponse courseWorkSubmissions =classroomService.courses().courseWork().studentSubmissions().list(GlobalVar.classList.get(globals.selection.classIndex).comment, work_id).execute();

                // The submission list is requested but nothing is done per student here
                if (courseWorkSubmissions != null) {
                    for (int i=0; i<GlobalVar.studentList.size(); i++) {
                    }
                }

                // Any exception from a request ends the whole loop. Students after it get no
                // grade, and onPostExecute shows the error.
                for (int i=0; i<GlobalVar.studentList.size(); i++) {
                    progressText="" + i * 100 / GlobalVar.studentList.size();
                    publishProgress(progressText);
                    if (!GlobalVar.studentList.get(i).improvements.equals("")) {
                        StudentSubmission draftContent = new StudentSubmission();
                        if (computedGrades[i]!=-1) {
                            try {
                                draftContent.setDraftGrade(computedGrades[i]);
                                draftContent.setAssignedGrade(computedGrades[i]);
                            } catch (NumberFormatException ne) {
                                draftContent.setDraftGrade(null);
                                draftContent.setAssignedGrade(null);
                            }
                        } else {
                            draftContent.setDraftGrade(null);
                            draftContent.setAssignedGrade(null);
                        }

                        // Each student is looked up by stored Classroom id in the new coursework.
                        // The first submission found gets both grades, or null for -1.
                        ListStudentSubmissionsResponse studentSubmissions =classroomService.courses().courseWork().studentSubmissions().list(GlobalVar.classList.get(globals.selection.classIndex).comment, work_id).setUserId(GlobalVar.studentList.get(i).improvements).execute();
                        if (studentSubmissions != null) {
                            List<StudentSubmission> submissions = studentSubmissions.getStudentSubmissions();
                            if (submissions != null) {
                                if (submissions.size()>0) {
                                    String submissionId = submissions.get(0).getId();
                                    classroomService.courses().courseWork().studentSubmissions().patch(GlobalVar.classList.get(globals.selection.classIndex).comment, work_id, submissionId, draftContent).setUpdateMask("draftGrade,assignedGrade").execute();
                                }
                            }
                        }
                    }
                }
            } catch(Exception e){
                errorText=errorText+e.toString();
                Log.e("TAPRO33",e.toString());
            }
            return null;
        }

        protected void onPostExecute(String word) {

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The success message is shown only when no request failed.
            if (errorText.equals("")) {
                showMessage(getString(R.string.popup_sorry),getString(R.string.google_classroom_created));
            } else {
                showMessage(getString(R.string.error),errorText);
            }

        }

        /**
         * The dialog reads the progressText field, which holds the same percentage as the value
         * passed to publishProgress.
         */
        protected void onProgressUpdate(String... progress) {
            progressDialog.setProgress(Integer.parseInt(progressText));
        }

        @Override
        protected void onPreExecute () {
            super.onPreExecute();
            // A horizontal bar starting at 0 follows the per-student progress set in
            // onProgressUpdate.
            progressDialog.setMessage(getString(R.string.creating));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.show();
        }
    }
 }
