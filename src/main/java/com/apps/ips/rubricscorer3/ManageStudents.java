/*
 * Lets a teacher keep a master list of students, sort them into class rosters, and pull rosters in
 * from Google Classroom. onCreate builds the whole layout in code. onStart creates a row view for
 * every master and roster record, and refreshStudentLists fills and attaches those positional
 * views. buildStudentRows adds views only for records appended later, so it must run before any
 * refresh that follows growth. Each edit writes to the Firebase Realtime Database and patches the
 * shared GlobalVar lists in the same call, then redraws; deleting a master student runs in three
 * asynchronous steps, and the Classroom sync runs in AsyncTasks that feed each fetched student
 * through addStudent.
 */
package com.apps.ips.rubricscorer3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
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
import com.google.api.services.classroom.model.Guardian;
import com.google.api.services.classroom.model.ListCoursesResponse;
import com.google.api.services.classroom.model.ListGuardiansResponse;
import com.google.api.services.classroom.model.ListStudentsResponse;
import com.google.api.services.classroom.model.Student;
import com.google.api.services.drive.Drive;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Screen with two columns: the master list of students (GlobalVar.pendingRefs) and the roster of
 * the selected class (GlobalVar.studentList). Classes live in GlobalVar.classList, and
 * GlobalVar.selection.classIndex picks one, with -1 meaning none. Every change is written under
 * users/<uid> in Firebase and mirrored in those lists.
 */
public class ManageStudents extends AppCompatActivity {
   /**
    * OAuth scopes requested by the Classroom credential built in onCreate. onStart checks the same
    * eight scopes again as separate Scope literals before building classroomService, so the two
    * lists must change together for the permission check to match what the credential asks for.
    */
   private static final String[] classroomScopes = new String[]{"https://www.googleapis.com/auth/classroom.rosters.readonly", "https://www.googleapis.com/auth/classroom.courses.readonly", "https://www.googleapis.com/auth/classroom.profile.emails", "https://www.googleapis.com/auth/classroom.profile.photos", "https://www.googleapis.com/auth/classroom.student-submissions.students.readonly", "https://www.googleapis.com/auth/classroom.coursework.students", "https://www.googleapis.com/auth/classroom.coursework.me", "https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly"};
   /**
    * Column containers that refreshStudentLists empties with removeAllViews and refills on every
    * redraw; the row views themselves live in the arrays below and survive between redraws.
    */
   LinearLayout masterListLayout;
   LinearLayout enrolledListLayout;
   EditText searchField;
   /**
    * Five density-independent pixels converted to whole pixels in onCreate and used as the unit
    * for padding throughout; a density of 2.625, for example, gives (int)13.125 = 13 px.
    */
   int spacingUnit;
   /**
    * Display density from DisplayMetrics; multiplying a dp value by it gives pixels, and it is
    * also passed to other screens as the "scale" extra.
    */
   float density;
   TextView emptyView;
   TextView addStudentLabel;
   TextView importLabel;
   TextView classroomLabel;
   LinearLayout addStudentRow;
   LinearLayout importRow;
   LinearLayout classroomRow;
   LinearLayout fabContainer;
   LinearLayout classroomFabRow;
   LinearLayout importFabRow;
   FloatingActionButton addFab;
   LinearLayout tipOverlay;
   /**
    * Built in onStart only when the signed-in account has granted every Classroom scope. The sync
    * row reaches LoadCoursesTask and LoadStudentsTask only after checking that classroomCredential
    * has an account name, which onStart sets in the same branch that builds this client.
    */
   Classroom classroomService;
   Drive driveService;
   /**
    * OAuth2 credentials created in onCreate with exponential back-off. getSelectedAccountName
    * stays null until onStart finds an account with the needed scopes, and the Classroom buttons
    * treat that null as not signed in and open the Google services settings instead.
    */
   GoogleAccountCredential classroomCredential;
   GoogleAccountCredential driveCredential;
   /**
    * Index into courseIds of the course to sync. The course picker sets it to the chosen row, and
    * it is set to 0 when a class already linked to a course reuses slot 0.
    */
   int selectedCourseIndex;
   int studentCount;
   /**
    * Count of filled slots in courseNames and courseIds. LoadCoursesTask appends at this index,
    * which is why the Classroom row click resets it to 0 before each fetch.
    */
   int courseCount;
   TextView masterCountLabel;
   /**
    * How many master row views buildStudentRows has created; it builds only indexes from this
    * count up to pendingRefs.size() - 1 and then raises it to the list size.
    */
   int masterRowsBuilt;
   TextView enrolledCountLabel;
   /**
    * Same as masterRowsBuilt for the roster column. onStart sets it to the roster size as it
    * rebuilds every roster row, so later buildStudentRows calls add only new positions.
    */
   int enrolledRowsBuilt;
   TextView classNameLabel;
   private FloatingActionButton importFab;
   SharedPreferences prefs;
   private FloatingActionButton classroomFab;
   SharedPreferences.Editor prefsEditor;
   private Animation addLabelIn;
   /**
    * Device class from the launching Intent. "phone" and "stablet" lock the orientation, and the
    * value is forwarded to every screen opened from here.
    */
   String deviceType;
   private Animation addLabelOut;
   /**
    * Screen size in pixels, read once in onCreate. On narrow screens half of the width sizes each
    * column.
    */
   int screenWidth;
   private Animation importRowIn;
   int screenHeight;
   private Animation importRowOut;
   /**
    * Store identifier from the launching Intent. It picks the import label text, decides whether
    * the store install prompt appears, and is forwarded to the import and subscription screens.
    */
   String market;
   private Animation classroomRowIn;
   /**
    * Number of rows that passed the search filter in the last refreshStudentLists; when it ends at
    * 0, the shared emptyView is shown in the master column.
    */
   int visibleMasterCount;
   private Animation classroomRowOut;
   /**
    * Screen width in dp, truncated. Layout sizes switch at 450, 480, 500, 650, 720, 800 and 900
    * dp.
    */
   int screenWidthDp;
   LinearLayout rootLayout;
   /**
    * The theme's selectableItemBackground, resolved once in onCreate. Its resourceId is given as
    * the background of tappable icons and buttons for touch feedback.
    */
   TypedValue selectableBackground;
   ImageView classMoreButton;
   /**
    * Name text size in sp: 14 below 450 dp of width, else 16. The second line of each row uses
    * four less, so 10 or 12.
    */
   int rowTextSize;
   FirebaseDatabase database;
   FirebaseAuth auth;
   GoogleSignInAccount account;
   /**
    * Database key of the master student being deleted. checkStudentInClass, removeStudent and
    * removeStudentRubricScores all read it after asynchronous reads, so it must not change until
    * the delete flow has finished. A tap on another delete icon in the meantime overwrites it.
    */
   String selectedStudentKey;
   /**
    * Position of that same student in GlobalVar.pendingRefs, used by removeStudent,
    * checkRemoveStudent and the confirmation sheet. It is only correct while the master list keeps
    * its order.
    */
   int selectedMasterIndex;
   /**
    * Caps for the master list and for one roster. They equal the lengths of the row-view arrays
    * below, so raising one without enlarging its arrays leads to ArrayIndexOutOfBoundsException
    * when rows are built.
    */
   int maxStudents = 3000;
   int maxEnrolled = 200;
   int maxClasses = 20;
   /**
    * Mode for getSharedPreferences. 0 is Context.MODE_PRIVATE, so the "UserDB" file is readable
    * only by this app.
    */
   int prefsMode = 0;
   /**
    * Master row parts, indexed by position in GlobalVar.pendingRefs. The 3000 slots match
    * maxStudents.
    */
   LinearLayout[] masterRows = new LinearLayout[3000];
   LinearLayout[] masterInfoCells = new LinearLayout[3000];
   TextView[] masterNameViews = new TextView[3000];
   TextView[] masterEmailViews = new TextView[3000];
   ImageView[] masterDeleteIcons = new ImageView[3000];
   ImageView[] masterAddIcons = new ImageView[3000];
   /**
    * Roster row parts, indexed by position in GlobalVar.studentList. The 200 slots match
    * maxEnrolled, which is why the add paths check the roster size against maxEnrolled first.
    */
   LinearLayout[] enrolledInfoCells = new LinearLayout[200];
   TextView[] enrolledNameViews = new TextView[200];
   TextView[] enrolledEmailViews = new TextView[200];
   ImageView[] enrolledMoreIcons = new ImageView[200];
   LinearLayout[] enrolledRows = new LinearLayout[200];
   /**
    * True while the add menu is expanded. onAddPressed uses it to tell a first tap, which opens
    * the menu, from a second, which opens the editor. A tap on the scrim clears it.
    */
   boolean fabMenuOpen = false;
   /**
    * True while the tip overlay is visible. The toolbar tip item toggles on it, and tapping the
    * overlay clears it.
    */
   boolean tipShowing = false;
   /**
    * HTTP transport and JSON factory shared by the Classroom and Drive clients that onStart
    * builds.
    */
   final HttpTransport httpTransport = new NetHttpTransport();
   final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
   /**
    * Names and ids of the teacher's active courses, filled in parallel by LoadCoursesTask at index
    * courseCount. There are 50 slots, so a 51st active course raises
    * ArrayIndexOutOfBoundsException; the task's catch-all reports it as a toast and keeps the
    * first 50.
    */
   String[] courseNames = new String[50];
   String[] courseIds = new String[50];
   /**
    * Singleton used for the purchase and subscription checks that decide scrollbars and class
    * creation.
    */
   GlobalVar globals = GlobalVar.getInstance();
   /**
    * Indexes into GlobalVar.classList of the classes whose roster holds selectedStudentKey, in
    * ascending order. Each delete tap replaces it with a new empty list before checkStudentInClass
    * refills it.
    */
   List classesContainingStudent = new ArrayList<>();

   /**
    * True only when an active network reports connected. getActiveNetworkInfo returns null when
    * there is no default network, and that gives false.
    */
   private boolean isNetworkConnected() {
      ConnectivityManager cm = (ConnectivityManager)this.getSystemService("connectivity");
      NetworkInfo ni = cm.getActiveNetworkInfo();
      return ni != null && ni.isConnected();
   }

   /**
    * Passes only for status 0, ConnectionResult.SUCCESS. The answer decides whether the Classroom
    * section, row and animations exist, so onCreate, showAddMenu and hideFabMenuButtons each call
    * it and rely on getting the same result.
    */
   private boolean isPlayServicesAvailable() {
      int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
      return !GooglePlayServicesUtil.isUserRecoverableError(status) && status == 0;
   }

   /**
    * Toast.makeText needs the UI thread; background code goes through showToastOnUiThread instead.
    */
   private void showToast(String message) {
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
   }

   /**
    * Guards the photo download in LoadStudentsTask, whose file name is built from Classroom names
    * and email. Canonical paths resolve ".." and links, so ".../Photos/../x.jpg" becomes
    * ".../x.jpg" and fails the test. Appending the separator to the base stops a sibling such as
    * ".../PhotosOld/a.jpg" from matching. An IOException counts as outside, which skips the
    * download.
    */
   private boolean isInsidePhotosFolder(File file) {
      try {
         String base = new File(this.getExternalFilesDir(null) + "/Photos").getCanonicalPath();
         return file.getCanonicalPath().startsWith(base + File.separator);
      } catch (IOException ex) {
         return false;
      }
   }

   /**
    * Adds a student read from Classroom, matched by Classroom id, which is held in improvements. A
    * known student is only enrolled in the selected class, and only if not there yet. A new
    * student gets a pushed key, a master-list node, a local row and a roster entry.
    * GlobalVar.selection.classIndex must point at a class, because every roster path is built from
    * it.
    */
   public void addStudent(String firstName, String lastName, String email, String studentId, String guardianEmail1, String guardianEmail2) {
      // Both checks match on the Classroom id stored in improvements, so an empty studentId would
      // match any record whose improvements is also empty.
      boolean studentExists = GlobalVar.pendingRefs.stream().anyMatch((row) -> {
         return row.improvements.equals(studentId);
      });
      boolean studentAlreadyInThisClass = GlobalVar.studentList.stream().anyMatch((rec) -> {
         return rec.improvements.equals(studentId);
      });
      if (studentExists) {
         // A full class (maxEnrolled, the length of the enrolled slot arrays) takes nobody more.
         if (!studentAlreadyInThisClass && GlobalVar.studentList.size() < this.maxEnrolled) {
            // Exactly one master match is required. If two records share the Classroom id, nothing
            // is enrolled.
            List match = (List)GlobalVar.pendingRefs.stream().filter((row) -> {
               return row.improvements.equals(studentId);
            }).collect(Collectors.toList());
            if (match.size() == 1) {
               // id on these rows holds the database key, the same value loadClassStudents
               // matches roster keys against. It is used here as the roster child name.
               DatabaseReference studentList = this.database.getReference("users/" + this.auth.getUid() + "/classInfo/" + ((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).key + "/studentList/" + ((ReportRow)match.get(0)).id);
               // The roster node holds only a placeholder value. Membership is the child key
               // itself, which loadClassStudents reads back with getKey.
               studentList.setValue("a");
               // The roster copy takes its fields from the stored master record rather than from
               // the values just fetched, so edits made in the app are kept.
               GradeRecord thisStudent = new GradeRecord(((ReportRow)match.get(0)).id, ((ReportRow)match.get(0)).firstName, ((ReportRow)match.get(0)).lastName, ((ReportRow)match.get(0)).studentNumber);
               thisStudent.displayName = ((ReportRow)match.get(0)).displayName;
               thisStudent.strengths = ((ReportRow)match.get(0)).strengths;
               thisStudent.advice = ((ReportRow)match.get(0)).advice;
               thisStudent.teacherNote = ((ReportRow)match.get(0)).teacherNote;
               thisStudent.improvements = ((ReportRow)match.get(0)).improvements;
               thisStudent.summary = ((ReportRow)match.get(0)).summary;
               GlobalVar.studentList.add(thisStudent);
            }
         }
      } else {
         // push().getKey() makes a new unique key on the device without writing anything. The same
         // key names the master node and the roster child, which keeps the two linked.
         String newKey = this.database.getReference("users/" + this.auth.getUid() + "/masterList").push().getKey();
         // Both records get an empty fourth constructor argument. For GradeRecord that argument is
         // the student number, so the roster row hides its second line.
         ReportRow masterRecord = new ReportRow(newKey, firstName, lastName, "");
         masterRecord.displayName = firstName;
         // On these records, summary carries the email and improvements the Classroom id, while
         // advice and teacherNote carry the first and second guardian emails. The database
         // children fName, lName, classroomId, sEmail, p1Email and p2Email hold the same values.
         masterRecord.summary = email;
         masterRecord.improvements = studentId;
         GradeRecord gradeRecord = new GradeRecord(newKey, firstName, lastName, "");
         gradeRecord.displayName = firstName;
         gradeRecord.summary = email;
         gradeRecord.improvements = studentId;
         DatabaseReference studentRef = this.database.getReference("users/" + this.auth.getUid() + "/masterList/" + newKey);
         studentRef.child("fName").setValue(firstName);
         studentRef.child("lName").setValue(lastName);
         studentRef.child("classroomId").setValue(studentId);
         studentRef.child("sEmail").setValue(email);
         // An empty guardian email writes no child at all, so the node has p1Email or p2Email only
         // when Classroom returned that guardian.
         if (!guardianEmail1.equals("")) {
            studentRef.child("p1Email").setValue(guardianEmail1);
            masterRecord.advice = guardianEmail1;
            gradeRecord.advice = guardianEmail1;
         }

         if (!guardianEmail2.equals("")) {
            studentRef.child("p2Email").setValue(guardianEmail2);
            masterRecord.teacherNote = guardianEmail2;
            gradeRecord.teacherNote = guardianEmail2;
         }

         // The new master record is appended, so its row index is the old list size. A row view
         // must be built for it with buildStudentRows before the next refreshStudentLists, which
         // onStudentsLoaded does after the sync.
         GlobalVar.pendingRefs.add(masterRecord);
         // A full class leaves the new student in the master list only.
         if (GlobalVar.studentList.size() < this.maxEnrolled) {
            DatabaseReference studentList = this.database.getReference("users/" + this.auth.getUid() + "/classInfo/" + ((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).key + "/studentList/" + newKey);
            studentList.setValue("a");
            GlobalVar.studentList.add(gradeRecord);
         }
      }

   }

   /**
    * The first tap opens the menu and turns on the scrim. A second tap closes it and opens the
    * new-student editor, unless the selected class holds maxEnrolled students.
    */
   public void onAddPressed() {
      if (!this.fabMenuOpen) {
         this.fabMenuOpen = true;
         this.fabContainer.setClickable(true);
         // Making the full-screen fabContainer clickable lets it catch taps outside the menu,
         // which its listener turns into a close. The color shades the screen behind the menu.
         this.fabContainer.setBackgroundColor(ContextCompat.getColor(this, 2131099651));
         this.showAddMenu();
      } else {
         // closeAddMenu clears fabMenuOpen first, so the next tap after returning from the editor
         // opens the menu again.
         this.closeAddMenu();
         if (GlobalVar.studentList.size() < this.maxEnrolled) {
            Intent intent = new Intent(this, EditStudent.class);
            intent.putExtra("scale", this.density);
            intent.putExtra("deviceType", this.deviceType);
            // EditStudent gets newStudent true and an empty loadNameString here. showStudentPopup
            // instead passes newStudent false with the record's key as sKey.
            intent.putExtra("newStudent", true);
            intent.putExtra("loadNameString", "");
            this.startActivity(intent);
         } else {
            this.showToast(this.getString(2131886498));
         }
      }
   }

   /**
    * Enrolls the master record at position index in the selected class. The add icon is hidden
    * when no class is selected or the student is already enrolled, and its click handler checks
    * maxEnrolled, so this method checks none of these itself.
    */
   public void addMasterStudentToClass(int index) {
      DatabaseReference roster = this.database.getReference("users/" + this.auth.getUid() + "/classInfo/" + ((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).key + "/studentList");
      roster.child(((ReportRow)GlobalVar.pendingRefs.get(index)).id).setValue("a");
      // Only the id, names, student number and displayName are copied. The other fields are filled
      // when loadClassStudents next rebuilds the roster from the master list.
      GradeRecord studentRecord = new GradeRecord(((ReportRow)GlobalVar.pendingRefs.get(index)).id, ((ReportRow)GlobalVar.pendingRefs.get(index)).firstName, ((ReportRow)GlobalVar.pendingRefs.get(index)).lastName, ((ReportRow)GlobalVar.pendingRefs.get(index)).studentNumber);
      studentRecord.displayName = ((ReportRow)GlobalVar.pendingRefs.get(index)).displayName;
      GlobalVar.studentList.add(studentRecord);
      // The roster grew by one, so buildStudentRows must create the row view at the new position
      // before refreshStudentLists reads enrolledNameViews at that index.
      this.buildStudentRows();
      this.refreshStudentLists(this.searchField.getText().toString());
   }

   // Walks the classes one after another and collects those whose roster holds the selected student.
   public void checkStudentInClass(final int index) {
      // Each class is read only after the previous read completes, so the indexes land in
      // ascending order and checkRemoveStudent runs once, after the last class. A failed read
      // counts as not enrolled. For three classes with the student only in class 1, the list ends
      // as [1] and the sheet names that class. The caller makes sure classList is not empty.
      this.database.getReference("users/" + this.auth.getUid() + "/classInfo/" + ((ScoreRecord)GlobalVar.classList.get(index)).key + "/studentList/" + this.selectedStudentKey).get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
         @Override
         public void onComplete(Task<DataSnapshot> task) {
            if (task.isSuccessful()) {
               if (((DataSnapshot)task.getResult()).exists()) {
                  ManageStudents.this.classesContainingStudent.add(index);

                  if (index < GlobalVar.classList.size() - 1) {
                     ManageStudents.this.checkStudentInClass(index + 1);
                  } else {
                     ManageStudents.this.checkRemoveStudent();
                  }
               } else if (index < GlobalVar.classList.size() - 1) {
                  ManageStudents.this.checkStudentInClass(index + 1);
               } else {
                  ManageStudents.this.checkRemoveStudent();
               }
            } else if (index < GlobalVar.classList.size() - 1) {
               ManageStudents.this.checkStudentInClass(index + 1);
            } else {
               ManageStudents.this.checkRemoveStudent();
            }

         }
      });
   }

   /**
    * Item id 0 opens EditStudent for the record at studentIndex in GlobalVar.studentList; id 1
    * asks for confirmation before removing that record from the class.
    */
   public void showStudentPopup(View button, final int studentIndex) {
      PopupMenu popup = new PopupMenu(this, button);
      String[] items = new String[]{this.getString(2131886298), this.getString(2131886630)};
      popup.getMenu().add(0, 0, 0, items[0]);
      popup.getMenu().add(0, 1, 0, items[1]);
      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
         @Override
         public boolean onMenuItemClick(MenuItem item) {
            Intent intent;
            if (item.getItemId() == 0) {
               intent = new Intent(ManageStudents.this, EditStudent.class);
               intent.putExtra("scale", ManageStudents.this.density);
               intent.putExtra("deviceType", ManageStudents.this.deviceType);
               intent.putExtra("newStudent", false);
               intent.putExtra("sKey", ((GradeRecord)GlobalVar.studentList.get(studentIndex)).id);
               ManageStudents.this.startActivity(intent);
            }

            if (item.getItemId() == 1) {
               ManageStudents.this.showRemoveEnrolledDialog(studentIndex);
            }

            return true;
         }
      });
      popup.show();
   }

   /**
    * Deletes the selected class after confirmation. Master-list students and their rubric scores
    * are kept; only the class's own nodes are removed.
    */
   public void showDeleteClassDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setCancelable(false);
      builder.setTitle(this.getString(2131886103) + " " + ((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).label);
      builder.setMessage(this.getString(2131886246));
      builder.setPositiveButton(this.getString(2131886243), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int id) {
            // Both nodes go because showAddClassDialog writes each new class under
            // settings/classes and under classInfo with the same key.
            ManageStudents.this.database.getReference("users/" + ManageStudents.this.auth.getUid() + "/classInfo/" + ((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).key).removeValue();
            ManageStudents.this.database.getReference("users/" + ManageStudents.this.auth.getUid() + "/settings/classes/" + ((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).key).removeValue();
            // Removing shifts later classes down one. If the deleted class was last, the selection
            // moves to the new last class: with three classes, deleting index 2 leaves two, and
            // classIndex 2 becomes 1. Deleting index 0 keeps classIndex 0, which now names the
            // former second class.
            GlobalVar.classList.remove(GlobalVar.selection.classIndex);
            if (GlobalVar.classList.size() > 0) {
               if (GlobalVar.selection.classIndex > GlobalVar.classList.size() - 1) {
                  GlobalVar.selection.classIndex = GlobalVar.classList.size() - 1;
               }

               ManageStudents.this.classNameLabel.setText(((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).label);
               // The roster on screen still belongs to the deleted class, so it is reloaded for
               // the class now selected.
               ManageStudents.this.loadClassStudents();
               ManageStudents.this.classNameLabel.setVisibility(View.VISIBLE);
               ManageStudents.this.classMoreButton.setVisibility(View.VISIBLE);
            } else {
               // Deleting the last class leaves no selection. The roster is emptied and the header
               // hidden, and refreshStudentLists then hides every add icon.
               GlobalVar.selection.classIndex = -1;
               GlobalVar.studentList = new ArrayList();
               ManageStudents.this.refreshStudentLists(ManageStudents.this.searchField.getText().toString());
               ManageStudents.this.classNameLabel.setVisibility(View.INVISIBLE);
               ManageStudents.this.classMoreButton.setVisibility(View.INVISIBLE);
               ManageStudents.this.enrolledCountLabel.setText("");
            }

         }
      });
      builder.setNegativeButton(this.getString(2131886172), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {

         }
      });
      Dialog dialog = builder.create();
      dialog.show();
   }

   /**
    * Empties the selected class's roster after confirmation. Only the studentList child is
    * removed, so the class name stays and master students are untouched.
    */
   public void showClearRosterDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setCancelable(false);
      builder.setTitle(this.getString(2131886247) + " " + ((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).label);
      builder.setMessage(this.getString(2131886105));
      builder.setPositiveButton(this.getString(2131886631), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int id) {
            ManageStudents.this.database.getReference("users/" + ManageStudents.this.auth.getUid() + "/classInfo/" + ((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).key).child("studentList").removeValue();

            for(int i = 0; i < GlobalVar.rubrics.size(); ++i) {
            }

            // An empty list makes buildStudentRows build nothing and refreshStudentLists attach no
            // roster rows. Every master row then loses its highlight and shows its add icon.
            GlobalVar.studentList = new ArrayList();
            ManageStudents.this.buildStudentRows();
            ManageStudents.this.refreshStudentLists(ManageStudents.this.searchField.getText().toString());
            ManageStudents.this.buildStudentRows();
            ManageStudents.this.refreshStudentLists(ManageStudents.this.searchField.getText().toString());
         }
      });
      builder.setNegativeButton(this.getString(2131886172), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {

         }
      });
      Dialog dialog = builder.create();
      dialog.show();
   }

   /**
    * Deletes the master student picked by the last delete tap, both in memory and in the database.
    * It relies on selectedMasterIndex, selectedStudentKey and classesContainingStudent, which were
    * set by that tap and by checkStudentInClass.
    */
   public void removeStudent() {
      // Removing shifts later master records down one. Because rows are positional, the redraw at
      // the end of removeStudentRubricScores relabels each row from its new record.
      GlobalVar.pendingRefs.remove(this.selectedMasterIndex);
      DatabaseReference masterStudentRef = this.database.getReference("users/" + this.auth.getUid() + "/masterList/" + this.selectedStudentKey);
      masterStudentRef.removeValue();

      // Each class found holding the student loses its roster child. Only the selected class is
      // also patched in memory, since GlobalVar.studentList holds that roster alone.
      for(int i = 0; i < this.classesContainingStudent.size(); ++i) {
         DatabaseReference studentList = this.database.getReference("users/" + this.auth.getUid() + "/classInfo/" + ((ScoreRecord)GlobalVar.classList.get((Integer)this.classesContainingStudent.get(i))).key + "/studentList/" + this.selectedStudentKey);
         studentList.removeValue();
         if ((Integer)this.classesContainingStudent.get(i) == GlobalVar.selection.classIndex) {
            int enrolledIndex = -1;

            // A scan by key. With unique keys at most one position matches, and -1 means the
            // student was not in the in-memory roster.
            for(int z = 0; z < GlobalVar.studentList.size(); ++z) {
               if (this.selectedStudentKey.equals(((GradeRecord)GlobalVar.studentList.get(z)).id)) {
                  enrolledIndex = z;
               }
            }

            if (enrolledIndex != -1) {
               // If the removed student is the one held in selection.studentKey, that selection is
               // cleared so it no longer refers to a record that is gone.
               if (GlobalVar.selection.studentKey.equals(((GradeRecord)GlobalVar.studentList.get(enrolledIndex)).id)) {
                  GlobalVar.selection.selectedIndex = -1;
                  GlobalVar.selection.studentKey = "";
               }

               GlobalVar.studentList.remove(enrolledIndex);
            }
         }
      }

      // Scores are removed, and the screen redrawn, in that method's callback after the rubric
      // data has been read.
      this.removeStudentRubricScores();
   }

   /**
    * Reads the whole rubricDetails tree once and deletes the scores entry keyed by
    * selectedStudentKey in every rubric that has one. The read is asynchronous, so the redraw
    * happens in its callback. A failed read skips the deletions and only redraws.
    */
   public void removeStudentRubricScores() {
      DatabaseReference rubricsRef = this.database.getReference("users/" + this.auth.getUid() + "/rubricDetails/");
      rubricsRef.get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
         @Override
         public void onComplete(Task<DataSnapshot> task) {
            if (task.isSuccessful()) {
               DataSnapshot snapshot = (DataSnapshot)task.getResult();
               if (snapshot.hasChildren()) {
                  for(DataSnapshot rubricSnapshot : snapshot.getChildren()) {
                     // hasChild accepts a relative path, so this checks the nested scores/<key>
                     // entry in one call.
                     if (rubricSnapshot.hasChild("scores/" + ManageStudents.this.selectedStudentKey)) {
                        String rubricID = rubricSnapshot.getKey();
                        DatabaseReference rubricStudent = ManageStudents.this.database.getReference("users/" + ManageStudents.this.auth.getUid() + "/rubricDetails/" + rubricID + "/scores/" + ManageStudents.this.selectedStudentKey);
                        rubricStudent.removeValue();
                     }
                  }
               }

               // With a class selected, the roster is reloaded from the database, which ends in
               // buildStudentRows and refreshStudentLists. Otherwise the lists are just rebuilt
               // and redrawn.
               if (GlobalVar.selection.classIndex != -1) {
                  ManageStudents.this.loadClassStudents();
               } else {
                  ManageStudents.this.buildStudentRows();
                  ManageStudents.this.refreshStudentLists(ManageStudents.this.searchField.getText().toString());
               }
            } else {
               ManageStudents.this.buildStudentRows();
               ManageStudents.this.refreshStudentLists(ManageStudents.this.searchField.getText().toString());
            }

         }
      });
   }

   /**
    * Runs after every class has been probed, or straight from the delete tap when there are no
    * classes.
    */
   public void checkRemoveStudent() {
      // A student in any class needs confirmation through the sheet. A student in no class is
      // deleted at once, with the same master-node delete as removeStudent followed by the score
      // cleanup.
      if (this.classesContainingStudent.size() > 0) {
         this.showRemoveStudentSheet();
      } else {
         GlobalVar.pendingRefs.remove(this.selectedMasterIndex);
         DatabaseReference masterStudentRef = this.database.getReference("users/" + this.auth.getUid() + "/masterList/" + this.selectedStudentKey);
         masterStudentRef.removeValue();
         this.refreshStudentLists(this.searchField.getText().toString());
         this.removeStudentRubricScores();
      }

   }

   /**
    * Precondition: a row view exists for every index of studentList and pendingRefs, which means
    * buildStudentRows or onStart must have run since the lists last grew. Rows are positional, so
    * view i shows whatever record now sits at index i.
    */
   public void refreshStudentLists(String searchString) {
      // Lowercasing twice gives the same result, so the already lowercased text passed by the
      // search watcher yields the same term.
      String searchTerm = searchString.toLowerCase(Locale.getDefault());
      // A view can have only one parent, so every row is detached before being added again.
      // Without this, addView throws IllegalStateException on the second refresh.
      this.enrolledListLayout.removeAllViews();

      for(int i = 0; i < GlobalVar.studentList.size(); ++i) {
         // The roster column ignores the search term and shows every enrolled student in list
         // order.
         this.enrolledNameViews[i].setText(((GradeRecord)GlobalVar.studentList.get(i)).lastName + ", " + ((GradeRecord)GlobalVar.studentList.get(i)).displayName);
         if (((GradeRecord)GlobalVar.studentList.get(i)).studentNumber.equals("")) {
            this.enrolledEmailViews[i].setVisibility(View.GONE);
         } else {
            this.enrolledEmailViews[i].setText(((GradeRecord)GlobalVar.studentList.get(i)).studentNumber);
            this.enrolledEmailViews[i].setVisibility(View.VISIBLE);
         }

         this.enrolledListLayout.addView(this.enrolledRows[i]);
      }

      // The roster count label uses the full roster size, for example "12 " followed by the label
      // string.
      this.enrolledCountLabel.setText(GlobalVar.studentList.size() + " " + this.getString(2131886787));
      this.masterListLayout.removeAllViews();
      this.visibleMasterCount = 0;

      // This second pass over the roster sets the final name text and drops the comma when
      // lastName is empty: lastName "" with displayName "Sam" shows "Sam" rather than ", Sam".
      for(int i = 0; i < GlobalVar.studentList.size(); ++i) {
         if (((GradeRecord)GlobalVar.studentList.get(i)).lastName.equals("")) {
            this.enrolledNameViews[i].setText(((GradeRecord)GlobalVar.studentList.get(i)).displayName);
         } else {
            this.enrolledNameViews[i].setText(((GradeRecord)GlobalVar.studentList.get(i)).lastName + ", " + ((GradeRecord)GlobalVar.studentList.get(i)).displayName);
         }

         if (((GradeRecord)GlobalVar.studentList.get(i)).studentNumber.equals("")) {
            this.enrolledEmailViews[i].setVisibility(View.GONE);
         } else {
            this.enrolledEmailViews[i].setText(((GradeRecord)GlobalVar.studentList.get(i)).studentNumber);
            this.enrolledEmailViews[i].setVisibility(View.VISIBLE);
         }
      }

      // One drawable with a 10 px corner radius is created per refresh and set as the background
      // of every master row whose student is in the current class.
      GradientDrawable highlightDrawable = new GradientDrawable();
      highlightDrawable.setCornerRadius(10.0F);
      highlightDrawable.setColor(ContextCompat.getColor(this, 2131099729));

      for(int i = 0; i < GlobalVar.pendingRefs.size(); ++i) {
         // An empty term shows every row. Otherwise a row is shown when displayName, lastName or
         // studentNumber contains the term, ignoring case. For example "an" matches "Brandt". Both sides
         // are lowercased with the default locale so they compare alike.
         if (searchTerm.equals("") || ((ReportRow)GlobalVar.pendingRefs.get(i)).displayName.toLowerCase(Locale.getDefault()).contains(searchTerm) || ((ReportRow)GlobalVar.pendingRefs.get(i)).lastName.toLowerCase(Locale.getDefault()).contains(searchTerm) || ((ReportRow)GlobalVar.pendingRefs.get(i)).studentNumber.toLowerCase(Locale.getDefault()).contains(searchTerm)) {
            // Each visible master row scans the whole roster by database key, so the cost grows
            // with master size times roster size.
            boolean isInClass = false;

            for(int x = 0; x < GlobalVar.studentList.size(); ++x) {
               if (((ReportRow)GlobalVar.pendingRefs.get(i)).id.equals(((GradeRecord)GlobalVar.studentList.get(x)).id)) {
                  isInClass = true;
               }
            }

            if (((ReportRow)GlobalVar.pendingRefs.get(i)).lastName.equals("")) {
               this.masterNameViews[i].setText(((ReportRow)GlobalVar.pendingRefs.get(i)).displayName);
            } else {
               this.masterNameViews[i].setText(((ReportRow)GlobalVar.pendingRefs.get(i)).lastName + ", " + ((ReportRow)GlobalVar.pendingRefs.get(i)).displayName);
            }

            if (((ReportRow)GlobalVar.pendingRefs.get(i)).studentNumber.equals("")) {
               this.masterEmailViews[i].setVisibility(View.GONE);
            } else {
               this.masterEmailViews[i].setText(((ReportRow)GlobalVar.pendingRefs.get(i)).studentNumber);
               this.masterEmailViews[i].setVisibility(View.VISIBLE);
            }

            // Matching rows are attached in master-list order. Rows that fail the filter stay
            // detached but keep their views for later.
            this.masterListLayout.addView(this.masterRows[i]);
            this.masterNameViews[i].setTextColor(ContextCompat.getColor(this, 2131100480));
            this.masterEmailViews[i].setTextColor(ContextCompat.getColor(this, 2131099741));
            // A classIndex of -1 means no class is selected. Rows then get no highlight and no add
            // icon, as there is no roster to add to.
            if (GlobalVar.selection.classIndex == -1) {
               this.masterInfoCells[i].setBackgroundColor(0);
               this.masterAddIcons[i].setVisibility(View.INVISIBLE);
            } else if (isInClass) {
               this.masterInfoCells[i].setBackground(highlightDrawable);
               this.masterAddIcons[i].setVisibility(View.INVISIBLE);
            } else {
               this.masterInfoCells[i].setBackgroundColor(0);
               this.masterAddIcons[i].setVisibility(View.VISIBLE);
            }

            ++this.visibleMasterCount;
         }
      }

      // The master count is the full list size, not the filtered count: 40 students with 3
      // matching still reads 40.
      this.masterCountLabel.setText(GlobalVar.pendingRefs.size() + " " + this.getString(2131886787));
      // removeAllViews above also detaches emptyView, so it appears only while no row matches.
      if (this.visibleMasterCount == 0) {
         this.masterListLayout.addView(this.emptyView);
      }

   }

   /**
    * Renames the selected class. The field starts with the current label and the caret at its end.
    */
   public void showRenameClassDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(this.getString(2131886288));
      LinearLayout dialogLayout = new LinearLayout(this);
      dialogLayout.setOrientation(LinearLayout.VERTICAL);
      dialogLayout.setPadding(this.spacingUnit * 2, this.spacingUnit, this.spacingUnit * 2, this.spacingUnit);
      int inputWidth = (int)(180.0F * this.density);
      final EditText input = new EditText(this);
      input.setInputType(8193);
      input.setWidth(inputWidth);
      input.setText(((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).label);
      // The hint uses the default label format: a string plus the 1-based class number, so index 0
      // gives "<string> 1". showCoursePicker compares labels against this same format to decide
      // whether a default name should become the course name.
      input.setHint(this.getString(2131886181) + " " + (GlobalVar.selection.classIndex + 1));
      input.setSelection(input.getText().length());
      dialogLayout.addView(input);
      InputMethodManager imm = (InputMethodManager)this.getSystemService("input_method");
      // Forces the soft keyboard open. Both buttons hide it again through the input's window
      // token, because it would otherwise stay up after the dialog closes.
      imm.toggleSoftInput(2, 1);
      builder.setView(dialogLayout);
      builder.setPositiveButton(this.getString(2131886669), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int id) {
            ((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).label = input.getText().toString();
            // The new name goes to the in-memory class, the header label and the className under
            // settings/classes. An empty entry is stored as an empty name.
            ManageStudents.this.classNameLabel.setText(input.getText().toString());
            ManageStudents.this.database.getReference("users/" + ManageStudents.this.auth.getUid() + "/settings/classes/" + ((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).key).child("className").setValue(input.getText().toString());
            InputMethodManager imm = (InputMethodManager)ManageStudents.this.getSystemService("input_method");
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
         }
      });
      builder.setNegativeButton(this.getString(2131886172), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            InputMethodManager imm = (InputMethodManager)ManageStudents.this.getSystemService("input_method");
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
         }
      });
      Dialog dialog = builder.create();
      // SOFT_INPUT_ADJUST_RESIZE makes the dialog resize instead of sitting behind the
      // keyboard.
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      dialog.show();
      // Focus is requested after show so the caret is in the field when the dialog appears.
      input.requestFocus();
   }

   /**
    * Reverses showAddMenu: it plays the out animations and turns clicks off on the label and rows
    * so they stop responding while hidden.
    */
   public void hideFabMenuButtons() {
      this.addStudentLabel.startAnimation(this.addLabelOut);
      this.addStudentLabel.setClickable(false);
      Drawable fabIconDrawable = this.getDrawable(2131231010);
      this.addFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, 2131099728)));
      fabIconDrawable.setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
      this.addFab.setImageDrawable(fabIconDrawable);
      this.importFabRow.startAnimation(this.importRowOut);
      this.importRow.setClickable(false);
      // The Classroom row is in the layout only when Play services are available, matching the
      // same test in onCreate.
      if (this.isPlayServicesAvailable()) {
         this.classroomFabRow.startAnimation(this.classroomRowOut);
         this.classroomRow.setClickable(false);
      }

   }

   /**
    * Rebuilds GlobalVar.studentList for the selected class from one read of its roster keys. Each
    * key is looked up in the master list, so the master list must already be loaded. onCancelled
    * leaves the current roster in place.
    */
   public void loadClassStudents() {
      DatabaseReference studentListRef = this.database.getReference("users/" + this.auth.getUid() + "/classInfo/" + ((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).key + "/studentList");
      // A single-value listener fires once with the current data and then detaches, so later
      // database changes do not update this screen by themselves.
      studentListRef.addListenerForSingleValueEvent(new ValueEventListener() {
         @Override
         public void onCancelled(DatabaseError error) {
         }

         @Override
         public void onDataChange(DataSnapshot snapshot) {
            // A key with no matching master record, or with more than one, is skipped. It drops
            // from the screen, while its roster child stays in the database.
            GlobalVar.studentList = new ArrayList();
            if (snapshot.hasChildren()) {
               for(DataSnapshot child : snapshot.getChildren()) {
                  String studentKey = child.getKey();
                  List match = (List)GlobalVar.pendingRefs.stream().filter((row) -> {
                     return row.id.equals(studentKey);
                  }).collect(Collectors.toList());
                  if (match.size() == 1) {
                     GradeRecord studentRecord = new GradeRecord(studentKey, ((ReportRow)match.get(0)).firstName, ((ReportRow)match.get(0)).lastName, ((ReportRow)match.get(0)).studentNumber);
                     studentRecord.strengths = ((ReportRow)match.get(0)).strengths;
                     studentRecord.displayName = ((ReportRow)match.get(0)).displayName;
                     studentRecord.improvements = ((ReportRow)match.get(0)).improvements;
                     studentRecord.summary = ((ReportRow)match.get(0)).summary;
                     studentRecord.advice = ((ReportRow)match.get(0)).advice;
                     studentRecord.teacherNote = ((ReportRow)match.get(0)).teacherNote;
                     GlobalVar.studentList.add(studentRecord);
                  }
               }

               // List.sort is stable, so sorting by firstName first and then by lastName gives lastName
               // order with firstName breaking ties. For example (B,x),(A,y),(A,x) ends as
               // (A,x),(A,y),(B,x). Swapping the two passes would reverse which field takes
               // precedence.
               GlobalVar.studentList.sort(new Comparator<GradeRecord>() {
                  @Override
                  public int compare(GradeRecord student1, GradeRecord student2) {
                     return student1.firstName.compareTo(student2.firstName);
                  }
               });
               // String.compareTo orders by UTF-16 code, so both sorts are case-sensitive: "Zane"
               // comes before "adams" because uppercase letters sort first.
               GlobalVar.studentList.sort(new Comparator<GradeRecord>() {
                  @Override
                  public int compare(GradeRecord student1, GradeRecord student2) {
                     return student1.lastName.compareTo(student2.lastName);
                  }
               });
            }

            // The new list may be longer than any roster seen before, so missing row views are
            // created before the refresh fills them. Shorter lists reuse the first views.
            ManageStudents.this.buildStudentRows();
            ManageStudents.this.refreshStudentLists(ManageStudents.this.searchField.getText().toString());
         }
      });
   }

   /**
    * Confirms deleting a master student who is in one or more classes and names those classes;
    * confirm runs removeStudent. It reads classesContainingStudent and selectedMasterIndex, both
    * set by the delete tap and checkStudentInClass.
    */
   public void showRemoveStudentSheet() {
      final View bottomSheetView = this.getLayoutInflater().inflate(2131492892, (ViewGroup)null);
      LinearLayout linearLayout = (LinearLayout)bottomSheetView.findViewById(2131296563);
      linearLayout.setBackgroundColor(ContextCompat.getColor(this, 2131099734));
      final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(this);
      mBottomSheetDialog.setContentView(bottomSheetView);
      mBottomSheetDialog.setCanceledOnTouchOutside(true);
      mBottomSheetDialog.setCancelable(true);
      TextView titleView = (TextView)bottomSheetView.findViewById(2131296820);
      titleView.setText(this.getString(2131886211));
      titleView.setGravity(17);
      titleView.setTextSize(17.0F);
      titleView.setTextColor(Color.rgb(130, 130, 130));
      String classNames = "";

      // Labels are joined with ", " in classesContainingStudent order: indexes [0, 2] for classes
      // labelled "A" and "C" give "A, C".
      for(int i = 0; i < this.classesContainingStudent.size(); ++i) {
         if (!classNames.equals("")) {
            classNames = classNames + ", ";
         }

         classNames = classNames + ((ScoreRecord)GlobalVar.classList.get((Integer)this.classesContainingStudent.get(i))).label;
      }

      TextView messageView = (TextView)bottomSheetView.findViewById(2131296819);
      messageView.setVisibility(View.VISIBLE);
      messageView.setGravity(17);
      messageView.setText(((ReportRow)GlobalVar.pendingRefs.get(this.selectedMasterIndex)).firstName + " " + ((ReportRow)GlobalVar.pendingRefs.get(this.selectedMasterIndex)).lastName + " " + this.getString(2131886458) + "\n" + classNames + "\n" + this.getString(2131886254));
      messageView.setTextColor(Color.rgb(130, 130, 130));
      LinearLayout buttonContainer = (LinearLayout)bottomSheetView.findViewById(2131296543);
      buttonContainer.setVisibility(View.VISIBLE);
      TextView confirmButton = (TextView)bottomSheetView.findViewById(2131296821);
      confirmButton.setBackgroundResource(this.selectableBackground.resourceId);
      confirmButton.setText(this.getString(2131886243));
      confirmButton.setGravity(17);
      confirmButton.setTextColor(ContextCompat.getColor(this, 2131099737));
      confirmButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            ManageStudents.this.removeStudent();
            mBottomSheetDialog.dismiss();
         }
      });
      TextView cancelButton = (TextView)bottomSheetView.findViewById(2131296818);
      cancelButton.setText(this.getString(2131886172));
      cancelButton.setVisibility(View.VISIBLE);
      cancelButton.setBackgroundResource(this.selectableBackground.resourceId);
      cancelButton.setGravity(17);
      cancelButton.setTypeface((Typeface)null, 1);
      cancelButton.setTextColor(ContextCompat.getColor(this, 2131099736));
      cancelButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            mBottomSheetDialog.dismiss();
         }
      });
      mBottomSheetDialog.show();
      // On screens wider than 500 dp the sheet is limited to 500 dp wide. -1 is MATCH_PARENT for
      // the height.
      if (this.screenWidthDp > 500) {
         int bottomSheetWidth = (int)(500.0F * this.density);
         mBottomSheetDialog.getWindow().setLayout(bottomSheetWidth, -1);
      }

   }

   /**
    * Creates a class from the entered name, selects it and loads its empty roster. The add-class
    * button has already applied the free-tier and 20-class limits before this dialog opens.
    */
   public void showAddClassDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      LinearLayout dialogLayout = new LinearLayout(this);
      dialogLayout.setOrientation(LinearLayout.VERTICAL);
      dialogLayout.setPadding(spacingUnit * 2, spacingUnit, spacingUnit * 2, spacingUnit);

      LinearLayout inputLayout = new LinearLayout(this);
      int width = (int)(300.0F * density);

      final EditText input = new EditText(this);
      input.setInputType(8193);
      input.setWidth(width);
      input.setHint(getString(2131886186));
      input.setSelection(input.getText().length());
      input.requestFocus();

      inputLayout.addView(input);
      dialogLayout.addView(inputLayout);

      builder.setTitle(getString(2131886528));
      builder.setView(dialogLayout);
      builder.setPositiveButton(getString(2131886083), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int id) {
            // Carriage returns and line feeds are removed from the name shown in the header.
            String newClassName = input.getText().toString();
            newClassName = newClassName.replace("\n", "");
            newClassName = newClassName.replace("\r", "");
            classNameLabel.setText(newClassName);
            classNameLabel.setTextColor(ContextCompat.getColor(ManageStudents.this, 2131099736));
            classNameLabel.setVisibility(View.VISIBLE);
            classMoreButton.setVisibility(View.VISIBLE);
            addFab.setVisibility(View.VISIBLE);
            DatabaseReference classesRef = database.getReference("users/" + auth.getUid() + "/settings/classes");
            // push().getKey() makes the class key. The same key is used under settings/classes and
            // classInfo, so showDeleteClassDialog can remove both.
            String newID = classesRef.push().getKey();
            classesRef.child(newID + "/className").setValue(input.getText().toString());
            // creationTime is Unix seconds, milliseconds divided by 1000. The in-memory record
            // keeps the same value in score.
            classesRef.child(newID + "/creationTime").setValue(System.currentTimeMillis() / 1000L);
            database.getReference("users/" + auth.getUid() + "/classInfo/" + newID).child("className").setValue(input.getText().toString());

            ScoreRecord newRecord = new ScoreRecord(newID, input.getText().toString());
            newRecord.score = System.currentTimeMillis() / 1000L;

            // The new class is appended and becomes the selection, so its index is size - 1.
            // loadClassStudents then reads its roster, which ends empty.
            GlobalVar.classList.add(newRecord);
            GlobalVar.selection.classIndex = GlobalVar.classList.size() - 1;

            loadClassStudents();

            ((InputMethodManager)getSystemService("input_method")).hideSoftInputFromWindow(input.getWindowToken(), 0);

         }
      });
      builder.setNegativeButton(this.getString(2131886172), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {

         }
      });
      Dialog dialog = builder.create();
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      dialog.show();
   }

   /**
    * Removes one student from the selected class after confirmation. The master record and the
    * rubric scores stay.
    */
   public void showRemoveEnrolledDialog(final int studentIndex) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(this.getString(2131886630) + " " + ((GradeRecord)GlobalVar.studentList.get(studentIndex)).firstName + " " + ((GradeRecord)GlobalVar.studentList.get(studentIndex)).lastName).setMessage(this.getString(2131886634)).setCancelable(true).setPositiveButton(this.getString(2131886630), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int id) {
            // Setting a node to null deletes it, as removeValue does.
            ManageStudents.this.database.getReference("users/" + ManageStudents.this.auth.getUid() + "/classInfo/" + ((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).key + "/studentList").child(((GradeRecord)GlobalVar.studentList.get(studentIndex)).id).setValue((Object)null);
            // Later roster entries shift down one. The existing row views keep their positions,
            // and the refresh relabels them.
            GlobalVar.studentList.remove(studentIndex);
            ManageStudents.this.buildStudentRows();
            ManageStudents.this.refreshStudentLists(ManageStudents.this.searchField.getText().toString());
         }
      }).setNegativeButton(this.getString(2131886275), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {

         }
      });
      AlertDialog alert = builder.create();
      alert.show();
   }

   public void showRemoveHelp() {
      this.showAlert(this.getString(2131886102), this.getString(2131886106));
   }

   /**
    * Its confirm button deletes nothing: it closes the sheet and shows the showRemoveHelp alert.
    */
   public void showDeleteMasterSheet() {
      View bottomSheetView = this.getLayoutInflater().inflate(2131492892, (ViewGroup)null);
      LinearLayout linearLayout = (LinearLayout)bottomSheetView.findViewById(2131296563);
      linearLayout.setBackgroundColor(ContextCompat.getColor(this, 2131099734));

      final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(this);
      mBottomSheetDialog.setContentView(bottomSheetView);
      mBottomSheetDialog.setCanceledOnTouchOutside(true);
      mBottomSheetDialog.setCancelable(true);
      TextView titleView = (TextView)bottomSheetView.findViewById(2131296820);
      titleView.setText(this.getString(2131886637));
      titleView.setTextColor(Color.rgb(130, 130, 130));
      TextView messageView = (TextView)bottomSheetView.findViewById(2131296819);
      messageView.setVisibility(View.VISIBLE);
      messageView.setText(this.getString(2131886636));
      messageView.setTextColor(Color.rgb(130, 130, 130));
      LinearLayout buttonContainer = (LinearLayout)bottomSheetView.findViewById(2131296543);
      buttonContainer.setVisibility(View.VISIBLE);
      TextView confirmButton = (TextView)bottomSheetView.findViewById(2131296821);
      confirmButton.setTextColor(ContextCompat.getColor(this, 2131099736));
      confirmButton.setText(this.getString(2131886635));
      confirmButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            ManageStudents.this.showRemoveHelp();
            mBottomSheetDialog.dismiss();
         }
      });
      TextView cancelButton = (TextView)bottomSheetView.findViewById(2131296818);
      cancelButton.setText(this.getString(2131886172));
      cancelButton.setVisibility(View.VISIBLE);
      cancelButton.setTypeface((Typeface)null, 1);
      cancelButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            mBottomSheetDialog.dismiss();
         }
      });
      mBottomSheetDialog.show();
      if (this.screenWidthDp > 500) {
         int bottomSheetWidth = (int)(500.0F * this.density);
         mBottomSheetDialog.getWindow().setLayout(bottomSheetWidth, -1);
      }

   }

   /**
    * Builds the class menu. A class linked to a Classroom course, meaning its comment is not
    * empty, gets an extra item in second place.
    */
   public void classMorePopup(View button) {
      PopupMenu popup = new PopupMenu(this, button);
      String[] menuItems;
      if (((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).comment.equals("")) {
         menuItems = new String[]{this.getString(2131886288), this.getString(2131886631), this.getString(2131886640), this.getString(2131886243)};
      } else {
         menuItems = new String[]{this.getString(2131886288), this.getString(2131886842), this.getString(2131886631), this.getString(2131886640), this.getString(2131886243)};
      }

      // Item ids are positions, so only the first item keeps a fixed id. The handler matches the
      // rest by title, because their ids shift by one when the extra item is present.
      for(int i = 0; i < menuItems.length; ++i) {
         popup.getMenu().add(0, i, 0, menuItems[i]);
      }

      // The last two titles are colored with a ForegroundColorSpan, which turns them into
      // SpannableStrings.
      MenuItem deleteItem = popup.getMenu().getItem(popup.getMenu().size() - 1);
      SpannableString spanString = new SpannableString(menuItems[popup.getMenu().size() - 1]);
      spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, 2131099737)), 0, spanString.length(), 0);
      deleteItem.setTitle(spanString);
      MenuItem deleteRosterItem = popup.getMenu().getItem(popup.getMenu().size() - 2);
      SpannableString rosterSpanString = new SpannableString(menuItems[popup.getMenu().size() - 2]);
      rosterSpanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, 2131099737)), 0, rosterSpanString.length(), 0);
      deleteRosterItem.setTitle(rosterSpanString);
      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
         @Override
         public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == 0) {
               ManageStudents.this.showRenameClassDialog();
            }

            // The comparisons after this one use toString(). The two spanned titles need it
            // because a SpannableString never equals a String.
            if (item.getTitle().equals(ManageStudents.this.getString(2131886842))) {
               ((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).comment = "";
               // Clearing comment unlinks the class from its course. The next Classroom sync of
               // this class will fetch the course list and show the picker again.
               ManageStudents.this.showAlert(ManageStudents.this.getString(2131886102), ManageStudents.this.getString(2131886841));
            }

            if (item.getTitle().toString().equals(ManageStudents.this.getString(2131886631))) {
               ManageStudents.this.showClearRosterDialog();
            }

            if (item.getTitle().toString().equals(ManageStudents.this.getString(2131886640))) {
               ManageStudents.this.showResetStudentsDialog();
            }

            if (item.getTitle().toString().equals(ManageStudents.this.getString(2131886243))) {
               ManageStudents.this.showDeleteClassDialog();
            }

            return true;
         }
      });
      popup.show();
   }

   public void showResetStudentsDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setCancelable(false);
      builder.setTitle(this.getString(2131886103) + " " + ((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).label);
      builder.setMessage(this.getString(2131886641));
      builder.setPositiveButton(this.getString(2131886640), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int id) {
            ManageStudents.this.buildStudentRows();
            ManageStudents.this.refreshStudentLists(ManageStudents.this.searchField.getText().toString());
         }
      });
      builder.setNegativeButton(this.getString(2131886172), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {

         }
      });
      Dialog dialog = builder.create();
      dialog.show();
   }

   /**
    * Closes the add menu and drops the scrim. Afterwards, taps pass through the non-clickable
    * container to the lists below.
    */
   public void closeAddMenu() {
      this.fabMenuOpen = false;
      this.fabContainer.setClickable(false);
      this.fabContainer.setBackgroundColor(Color.TRANSPARENT);
      this.hideFabMenuButtons();
   }

   /**
    * Runs on the UI thread after LoadCoursesTask. With courses, it lists the first courseCount
    * names, and a choice links the selected class to that course and starts the roster sync. With
    * none, it shows an alert instead.
    */
   public void showCoursePicker() {
      if (this.courseCount > 0) {
         final String[] coursesArray = new String[this.courseCount];

         for(int i = 0; i < this.courseCount; ++i) {
            coursesArray[i] = this.courseNames[i];
         }

         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle(this.getString(2131886719));
         builder.setItems(coursesArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               // The choice is stored as the class's comment and saved as classroomId, so a later
               // sync of this class goes straight to LoadStudentsTask.
               ManageStudents.this.selectedCourseIndex = which;
               ((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).comment = ManageStudents.this.courseIds[which];
               DatabaseReference classRef = ManageStudents.this.database.getReference("users/" + ManageStudents.this.auth.getUid() + "/settings/classes/" + ((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).key);
               classRef.child("classroomId").setValue(ManageStudents.this.courseIds[which]);
               // A class still carrying its default label, the string plus its 1-based number,
               // takes the course name. The class at index 2 labelled "<string> 3" is renamed,
               // while a class the teacher has named is left alone.
               if (((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).label.equals(ManageStudents.this.getString(2131886181) + " " + (GlobalVar.selection.classIndex + 1))) {
                  classRef.child("className").setValue(coursesArray[which]);
                  ((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).label = coursesArray[which];
                  ManageStudents.this.classNameLabel.setText(coursesArray[which]);
               }

               // LoadStudentsTask reads courseIds[selectedCourseIndex], which was set just above.
               ManageStudents.LoadStudentsTask loadStudentsTask = ManageStudents.this.new LoadStudentsTask();
               String[] params = new String[]{"hi", null, null};
               loadStudentsTask.execute(params);
            }
         });
         builder.show();
      } else {
         this.showAlert(this.getString(2131886102), this.getString(2131886539));
      }

   }

   /**
    * One-button alert used for limits, errors and notices. The button only closes it.
    */
   public void showAlert(String title, String message) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(title).setMessage(message).setCancelable(true).setPositiveButton(this.getString(2131886275), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {

         }
      });
      AlertDialog alert = builder.create();
      alert.show();
   }

   /**
    * Opens the add menu: it enables the label and rows and plays their in animations. The
    * Classroom row is included only when Play services are available, since only then is it in the
    * layout.
    */
   public void showAddMenu() {
      Drawable fabIconDrawable = this.getDrawable(2131231010);
      this.addFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, 2131099728)));
      fabIconDrawable.setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
      this.addFab.setImageDrawable(fabIconDrawable);
      this.addStudentLabel.setClickable(true);
      this.importRow.setClickable(true);
      this.addStudentLabel.startAnimation(this.addLabelIn);
      this.importFabRow.startAnimation(this.importRowIn);
      if (this.isPlayServicesAvailable()) {
         this.classroomFabRow.startAnimation(this.classroomRowIn);
         this.classroomRow.setClickable(true);
      }

   }

   /**
    * Called from LoadCoursesTask's worker thread, so the Play services error dialog is shown
    * through runOnUiThread.
    */
   void showPlayServicesError(final int connectionStatusCode) {
      this.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, ManageStudents.this, 1002);
            dialog.show();
         }
      });
   }

   public void showInfoAlert(String title, String message) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(title).setMessage(message).setCancelable(true).setPositiveButton(this.getString(2131886275), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
         }
      });
      AlertDialog alert = builder.create();
      alert.show();
   }

   /**
    * Offers the subscription screen and forwards scale, deviceType and market to it. Shown when a
    * user with no purchase or subscription tries to add a second class.
    */
   public void showSubscriptionPrompt(String title, String message) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(title).setMessage(message).setCancelable(true).setPositiveButton(this.getString(2131886394), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int id) {
            Intent intent = new Intent(ManageStudents.this, SettingsSubscription.class);
            intent.putExtra("scale", ManageStudents.this.density);
            intent.putExtra("deviceType", ManageStudents.this.deviceType);
            intent.putExtra("market", ManageStudents.this.market);
            ManageStudents.this.startActivity(intent);
         }
      }).setNegativeButton(this.getString(2131886275), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {

         }
      });
      AlertDialog alert = builder.create();
      alert.show();
   }

   /**
    * Each call adds a new overlay on top of the whole content with addContentView. Tapping it
    * hides it with GONE but leaves it attached.
    */
   public void showTipOverlay() {
      this.tipShowing = true;
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
      this.tipOverlay = new LinearLayout(this);
      this.tipOverlay.setOrientation(LinearLayout.VERTICAL);
      this.tipOverlay.setBackgroundColor(ContextCompat.getColor(this, 2131099668));
      this.tipOverlay.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            ManageStudents.this.tipOverlay.setVisibility(View.GONE);
            ManageStudents.this.tipShowing = false;
         }
      });
      this.tipOverlay.setPadding(this.spacingUnit * 4, this.spacingUnit * 12, this.spacingUnit * 4, this.spacingUnit * 2);
      // Wider screens get wider side padding. Above 800 dp a fifth of the width goes on each side,
      // so a 2000 px screen at density 2 (1000 dp) gets 400 px; above 480 dp an eighth goes on the
      // left and a fifth on the right.
      if (this.screenWidthDp > 800) {
         this.tipOverlay.setPadding(this.screenWidth / 5, this.spacingUnit * 12, this.screenWidth / 5, this.spacingUnit * 2);
      } else if (this.screenWidthDp > 480) {
         this.tipOverlay.setPadding(this.screenWidth / 8, this.spacingUnit * 12, this.screenWidth / 5, this.spacingUnit * 2);
      }

      TextView tipText = new TextView(this);
      tipText.setText(this.getString(2131886098));
      tipText.setTextColor(-1);
      tipText.setTextSize(1, 16.0F);
      TextView staticText = new TextView(this);
      staticText.setText(this.getString(2131886099));
      staticText.setTextSize(1, 22.0F);
      staticText.setTextColor(-1);
      staticText.setTypeface((Typeface)null, 1);
      staticText.setPadding(this.spacingUnit * 4, this.spacingUnit * 3, this.spacingUnit, this.spacingUnit);
      // The bold line opens an external page with ACTION_VIEW.
      staticText.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            ManageStudents.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://www.youtube.com/watch?v=ETg9Hvnk-Vg")));
         }
      });
      this.tipOverlay.addView(tipText);
      this.tipOverlay.addView(staticText);
      this.addContentView(this.tipOverlay, params);
   }

   /**
    * Shown when importing on one particular market without a needed app installed. The positive
    * button opens that market's page for the app through ACTION_VIEW.
    */
   public void showStoreInstallPrompt() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(this.getString(2131886102)).setMessage(this.getString(2131886887)).setCancelable(true).setPositiveButton(this.getString(2131886385), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int id) {
            Uri uri = Uri.parse("amzn://apps/android?p=com.zoho.sheet.android");
            ManageStudents.this.startActivity(new Intent("android.intent.action.VIEW", uri));
         }
      }).setNegativeButton(this.getString(2131886275), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {

         }
      });
      AlertDialog alert = builder.create();
      alert.show();
   }

   /**
    * Master column menu with a single item, id 0, which opens showDeleteMasterSheet.
    */
   public void masterListOptionsPopup(View button) {
      PopupMenu popup = new PopupMenu(this, button);
      String[] menuItems = new String[]{this.getString(2131886632)};
      popup.getMenu().add(0, 0, 0, menuItems[0]);

      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
         @Override
         public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == 0) {
               ManageStudents.this.showDeleteMasterSheet();
            }

            return true;
         }
      });
      popup.show();
   }

   // Creates the row views for students added since the last build.
   public void buildStudentRows() {
      int rowWidth;
      // Roster name width: under 650 dp it is half the screen minus 80 dp, so 1080 px at density
      // 2.625 gives 540 - 210 = 330 px; otherwise it is a fixed 240 dp.
      if (this.screenWidthDp < 650) {
         rowWidth = this.screenWidth / 2 - (int)(80.0F * this.density);
      } else {
         rowWidth = (int)(240.0F * this.density);
      }

      int rowHeight = (int)(50.0F * this.density);
      // Only positions from enrolledRowsBuilt upward are built, and a shorter list keeps its
      // surplus views for reuse. Positions past 199 would overflow the 200-slot arrays, which the
      // add paths prevent through maxEnrolled.
      if (GlobalVar.studentList.size() > this.enrolledRowsBuilt) {
         for(int i = this.enrolledRowsBuilt; i < GlobalVar.studentList.size(); ++i) {
            this.enrolledInfoCells[i] = new LinearLayout(this);
            this.enrolledInfoCells[i].setOrientation(LinearLayout.VERTICAL);
            this.enrolledInfoCells[i].setGravity(16);
            this.enrolledInfoCells[i].setLayoutParams(new LinearLayout.LayoutParams(-2, rowHeight));
            this.enrolledMoreIcons[i] = new ImageView(this);
            this.enrolledMoreIcons[i].setImageResource(2131231034);
            this.enrolledMoreIcons[i].setPadding(this.spacingUnit, this.spacingUnit, this.spacingUnit, this.spacingUnit);
            this.enrolledMoreIcons[i].setBackgroundResource(this.selectableBackground.resourceId);
            this.enrolledMoreIcons[i].setColorFilter(ContextCompat.getColor(this, 2131099736), PorterDuff.Mode.MULTIPLY);
            // The handler captures the position, not the record. It reads studentList.get(index) when
            // tapped, so it acts on whichever student occupies that slot at that moment, not the
            // one present when the view was built.
            final int index = i;
            this.enrolledMoreIcons[i].setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  ManageStudents.this.showStudentPopup(ManageStudents.this.enrolledMoreIcons[index], index);
               }
            });
            this.enrolledNameViews[i] = new TextView(this);
            this.enrolledNameViews[i].setTextSize(1, (float)this.rowTextSize);
            this.enrolledNameViews[i].setWidth(rowWidth);
            this.enrolledNameViews[i].setPadding(this.spacingUnit * 2, 0, this.spacingUnit, 0);
            this.enrolledNameViews[i].setSingleLine(true);
            this.enrolledEmailViews[i] = new TextView(this);
            this.enrolledEmailViews[i].setTextSize(1, (float)(this.rowTextSize - 4));
            this.enrolledEmailViews[i].setWidth(rowWidth);
            this.enrolledEmailViews[i].setPadding(this.spacingUnit * 4, 0, this.spacingUnit, this.spacingUnit);
            this.enrolledEmailViews[i].setSingleLine(true);
            this.enrolledNameViews[i].setTextColor(ContextCompat.getColor(this, 2131100480));
            this.enrolledEmailViews[i].setTextColor(ContextCompat.getColor(this, 2131099741));
            this.enrolledInfoCells[i].addView(this.enrolledNameViews[i]);
            this.enrolledInfoCells[i].addView(this.enrolledEmailViews[i]);
            this.enrolledRows[i] = new LinearLayout(this);
            this.enrolledRows[i].setOrientation(LinearLayout.HORIZONTAL);
            this.enrolledRows[i].setGravity(16);
            this.enrolledRows[i].setPadding(0, 0, 0, this.spacingUnit);
            this.enrolledRows[i].addView(this.enrolledInfoCells[i]);
            this.enrolledRows[i].addView(this.enrolledMoreIcons[i]);
         }

         // Raised to the list size so the next call starts after the views just built.
         this.enrolledRowsBuilt = GlobalVar.studentList.size();
      }

      // Master rows use their own width: half the screen minus 70 dp, or a fixed 230 dp from 650
      // dp up.
      if (this.screenWidthDp < 650) {
         rowWidth = this.screenWidth / 2 - (int)(70.0F * this.density);
      } else {
         rowWidth = (int)(230.0F * this.density);
      }

      if (GlobalVar.pendingRefs.size() > this.masterRowsBuilt) {
         for(int i = this.masterRowsBuilt; i < GlobalVar.pendingRefs.size(); ++i) {
            this.masterInfoCells[i] = new LinearLayout(this);
            this.masterInfoCells[i].setOrientation(LinearLayout.VERTICAL);
            this.masterInfoCells[i].setGravity(16);
            this.masterInfoCells[i].setLayoutParams(new LinearLayout.LayoutParams(-2, rowHeight));
            this.masterNameViews[i] = new TextView(this);
            this.masterNameViews[i].setTextSize(1, (float)this.rowTextSize);
            this.masterNameViews[i].setPadding(this.spacingUnit * 2, 0, this.spacingUnit, 0);
            this.masterNameViews[i].setWidth(rowWidth);
            this.masterNameViews[i].setSingleLine(true);
            this.masterEmailViews[i] = new TextView(this);
            this.masterEmailViews[i].setTextSize(1, (float)(this.rowTextSize - 4));
            this.masterEmailViews[i].setPadding(this.spacingUnit * 4, 0, this.spacingUnit, 0);
            this.masterEmailViews[i].setSingleLine(true);
            this.masterInfoCells[i].addView(this.masterNameViews[i]);
            this.masterInfoCells[i].addView(this.masterEmailViews[i]);
            this.masterRows[i] = new LinearLayout(this);
            this.masterRows[i].setOrientation(LinearLayout.HORIZONTAL);
            this.masterRows[i].setGravity(16);
            this.masterRows[i].setPadding(0, 0, 0, this.spacingUnit);
            this.masterDeleteIcons[i] = new ImageView(this);
            this.masterDeleteIcons[i].setImageResource(2131231022);
            this.masterDeleteIcons[i].setPadding(this.spacingUnit, this.spacingUnit, this.spacingUnit, this.spacingUnit);
            this.masterDeleteIcons[i].setColorFilter(ContextCompat.getColor(this, 2131099736), PorterDuff.Mode.MULTIPLY);
            final int index = i;
            this.masterDeleteIcons[i].setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  // A delete tap starts the three-step delete. It clears the class list left by
                  // any earlier tap and records the student's key and position. It then probes
                  // class rosters from index 0, or goes straight to checkRemoveStudent when there
                  // are no classes.
                  ManageStudents.this.classesContainingStudent = new ArrayList();
                  ManageStudents.this.selectedStudentKey = ((ReportRow)GlobalVar.pendingRefs.get(index)).id;
                  ManageStudents.this.selectedMasterIndex = index;
                  if (GlobalVar.classList.size() > 0) {
                     ManageStudents.this.checkStudentInClass(0);
                  } else {
                     ManageStudents.this.checkRemoveStudent();
                  }

               }
            });
            this.masterAddIcons[i] = new ImageView(this);
            this.masterAddIcons[i].setPadding(this.spacingUnit, this.spacingUnit, this.spacingUnit, this.spacingUnit);
            this.masterAddIcons[i].setImageResource(2131231014);
            this.masterAddIcons[i].setColorFilter(ContextCompat.getColor(this, 2131099736), PorterDuff.Mode.MULTIPLY);
            this.masterAddIcons[i].setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  // The roster cap is checked here because addMasterStudentToClass does not check
                  // it. A full class shows a toast with the limit.
                  if (GlobalVar.studentList.size() < ManageStudents.this.maxEnrolled) {
                     ManageStudents.this.addMasterStudentToClass(index);
                  } else {
                     ManageStudents.this.showToast(ManageStudents.this.getString(2131886497) + " " + ManageStudents.this.maxEnrolled);
                  }
               }
            });
            this.masterRows[i].addView(this.masterDeleteIcons[i]);
            this.masterRows[i].addView(this.masterInfoCells[i]);
            this.masterRows[i].addView(this.masterAddIcons[i]);
         }

         this.masterRowsBuilt = GlobalVar.pendingRefs.size();
      }

   }

   /**
    * Builds the screen in code: the toolbar, the Classroom section, the search bar, the two list
    * columns and the floating add menu, layered in a FrameLayout. It needs the deviceType and
    * market extras from the launching Intent. Row views are not made here; onStart creates them.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Enabled before super.onCreate so the window draws behind the system bars. The insets
      // listeners below then move the toolbar and the add row clear of those bars.
      EdgeToEdge.enable(this);
      super.onCreate(savedInstanceState);
      // The editor is kept in a field for onStart's first-run tip flag.
      this.prefs = this.getSharedPreferences("UserDB", this.prefsMode);
      this.prefsEditor = this.prefs.edit();
      this.database = FirebaseDatabase.getInstance();
      this.auth = FirebaseAuth.getInstance();
      this.selectableBackground = new TypedValue();
      // resolveAttribute with resolveRefs true fills resourceId with the drawable used for touch
      // feedback.
      this.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, this.selectableBackground, true);
      this.addLabelIn = AnimationUtils.loadAnimation(this.getApplicationContext(), 2130772011);
      this.addLabelOut = AnimationUtils.loadAnimation(this.getApplicationContext(), 2130772009);
      this.importRowIn = AnimationUtils.loadAnimation(this.getApplicationContext(), 2130772014);
      this.importRowOut = AnimationUtils.loadAnimation(this.getApplicationContext(), 2130772012);
      this.classroomRowIn = AnimationUtils.loadAnimation(this.getApplicationContext(), 2130772018);
      this.classroomRowOut = AnimationUtils.loadAnimation(this.getApplicationContext(), 2130772017);
      this.classroomCredential = GoogleAccountCredential.usingOAuth2(this.getApplicationContext(), Arrays.asList(classroomScopes)).setBackOff(new ExponentialBackOff());
      this.driveCredential = GoogleAccountCredential.usingOAuth2(this.getApplicationContext(), Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive.appdata"})).setBackOff(new ExponentialBackOff());
      // getExtras is used directly, so the launching Intent must carry extras. deviceType and
      // market must both be present, because equals is called on them.
      Bundle extras = this.getIntent().getExtras();
      this.deviceType = extras.getString("deviceType");
      this.market = extras.getString("market");
      // SENSOR_PORTRAIT keeps phones and the "stablet" type in portrait
      // either way up. Other device types may rotate.
      if (this.deviceType.equals("phone") || this.deviceType.equals("stablet")) {
         this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
      }

      // Worked example: a 1080 px wide screen at density 2.625 gives spacingUnit 13 px and
      // screenWidthDp 411, so rowTextSize is 14.
      this.density = this.getResources().getDisplayMetrics().density;
      this.spacingUnit = (int)(this.density * 5.0F);
      Display display = this.getWindowManager().getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      this.screenWidth = size.x;
      this.screenHeight = size.y;
      this.screenWidthDp = (int)(this.screenWidth / this.density);
      if (this.screenWidthDp < 450) {
         this.rowTextSize = 14;
      } else {
         this.rowTextSize = 16;
      }

      FrameLayout rootFrame = new FrameLayout(this);
      this.rootLayout = new LinearLayout(this);
      this.rootLayout.setOrientation(LinearLayout.VERTICAL);
      this.rootLayout.setBackgroundColor(ContextCompat.getColor(this, 2131099731));
      this.rootLayout.setGravity(1);
      this.rootLayout.setPadding(0, 0, 0, this.spacingUnit);
      this.rootLayout.setClipToPadding(false);
      LinearLayout contentLayout = new LinearLayout(this);
      contentLayout.setOrientation(LinearLayout.VERTICAL);
      contentLayout.setGravity(1);
      contentLayout.setPadding(this.spacingUnit, this.spacingUnit * 2, this.spacingUnit, this.spacingUnit);
      contentLayout.setClipToPadding(false);
      LinearLayout classroomClassActionSection = new LinearLayout(this);
      classroomClassActionSection.setOrientation(LinearLayout.VERTICAL);
      classroomClassActionSection.setPadding(0, 0, 0, this.spacingUnit * 3);
      classroomClassActionSection.setGravity(17);
      LinearLayout classroomActionButtonRow = new LinearLayout(this);
      classroomActionButtonRow.setGravity(16);
      classroomActionButtonRow.setOrientation(LinearLayout.HORIZONTAL);
      classroomActionButtonRow.setLayoutParams(new LinearLayout.LayoutParams((int)(250.0F * this.density), -2));
      // The top Classroom button. With a network and a signed-in account it opens ManageClassroom
      // in "classes" mode; with no account it opens the Google services settings; offline it shows
      // a toast.
      classroomActionButtonRow.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (ManageStudents.this.isNetworkConnected()) {
               if (ManageStudents.this.classroomCredential.getSelectedAccountName() != null) {
                  Intent classroomIntent = new Intent(ManageStudents.this, ManageClassroom.class);
                  classroomIntent.putExtra("scale", ManageStudents.this.density);
                  classroomIntent.putExtra("deviceType", ManageStudents.this.deviceType);
                  classroomIntent.putExtra("mode", "classes");
                  ManageStudents.this.startActivity(classroomIntent);
               } else {
                  Intent intent = new Intent(ManageStudents.this, SettingsGoogleServices.class);
                  intent.putExtra("scale", ManageStudents.this.density);
                  intent.putExtra("deviceType", ManageStudents.this.deviceType);
                  ManageStudents.this.startActivity(intent);
               }
            } else {
               ManageStudents.this.showToast("No network connection available.");
            }
         }
      });
      ImageView resyncIconButton = new ImageView(this);
      resyncIconButton.setPadding(this.spacingUnit, this.spacingUnit, this.spacingUnit, this.spacingUnit);
      resyncIconButton.setImageDrawable(this.getDrawable(2131230907));
      TextView resyncActionText = new TextView(this);
      resyncActionText.setText(this.getString(2131886489));
      resyncActionText.setPadding(this.spacingUnit, this.spacingUnit, this.spacingUnit, this.spacingUnit);
      resyncActionText.setTextSize(1, 16.0F);
      resyncActionText.setTextColor(ContextCompat.getColor(this, 2131099736));
      classroomActionButtonRow.addView(resyncIconButton);
      classroomActionButtonRow.addView(resyncActionText);
      classroomClassActionSection.addView(classroomActionButtonRow);
      int searchBarWidth;
      // Search bar width: under 450 dp it is half the screen, under 900 dp two fifths, else a
      // quarter. The 1080 px, 411 dp example gets 540 px.
      if (this.screenWidthDp < 450) {
         searchBarWidth = this.screenWidth / 2;
      } else if (this.screenWidthDp < 900) {
         searchBarWidth = this.screenWidth * 2 / 5;
      } else {
         searchBarWidth = this.screenWidth / 4;
      }

      LinearLayout searchBar = new LinearLayout(this);
      searchBar.setPadding(this.spacingUnit * 2, 0, this.spacingUnit * 2, this.spacingUnit);
      searchBar.setGravity(16);
      searchBar.setBackgroundResource(2131231052);
      searchBar.getBackground().setColorFilter(ContextCompat.getColor(this, 2131099734), PorterDuff.Mode.MULTIPLY);
      searchBar.setElevation(5.0F);
      searchBar.setLayoutParams(new LinearLayout.LayoutParams(searchBarWidth, -2));

      ImageView searchIcon = new ImageView(this);
      searchIcon.setPadding(this.spacingUnit, this.spacingUnit, this.spacingUnit * 2, this.spacingUnit);
      searchIcon.setImageDrawable(this.getDrawable(2131231043));
      searchIcon.setColorFilter(ContextCompat.getColor(this, 2131099736), PorterDuff.Mode.MULTIPLY);
      final ImageView clearTextIcon = new ImageView(this);
      clearTextIcon.setPadding(this.spacingUnit, this.spacingUnit, this.spacingUnit, this.spacingUnit);
      clearTextIcon.setImageDrawable(this.getDrawable(2131231019));
      clearTextIcon.setColorFilter(ContextCompat.getColor(this, 2131099736), PorterDuff.Mode.MULTIPLY);
      clearTextIcon.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            ManageStudents.this.searchField.setText("");
         }
      });
      this.searchField = new EditText(this);
      this.searchField.setTextSize(1, 16.0F);
      this.searchField.setBackgroundResource(android.R.color.transparent);
      this.searchField.setHint(this.getString(2131886689));
      // The text field leaves 18 spacing units of the bar for the search icon, the clear icon and
      // their padding.
      this.searchField.setWidth(searchBarWidth - this.spacingUnit * 18);
      this.searchField.setInputType(8193);
      this.searchField.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }

         @Override
         public void afterTextChanged(Editable s) {
            // Every edit redraws both columns with the new term, so filtering follows each
            // keystroke. The clear icon shows only while there is text.
            ManageStudents.this.refreshStudentLists(ManageStudents.this.searchField.getText().toString().toLowerCase(Locale.getDefault()));
            if (s.length() > 0) {
               clearTextIcon.setVisibility(View.VISIBLE);
            } else {
               clearTextIcon.setVisibility(View.INVISIBLE);
            }

         }
      });
      searchBar.addView(searchIcon);
      searchBar.addView(this.searchField);
      searchBar.addView(clearTextIcon);
      clearTextIcon.setVisibility(View.INVISIBLE);
      int columnWidth;
      // Column header width: under 650 dp it is half the screen minus one spacing unit, else 230
      // dp.
      if (this.screenWidthDp < 650) {
         columnWidth = this.screenWidth / 2 - this.spacingUnit;
      } else {
         columnWidth = (int)(230.0F * this.density);
      }

      LinearLayout listsPanel = new LinearLayout(this);
      listsPanel.setOrientation(LinearLayout.HORIZONTAL);
      listsPanel.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
      listsPanel.setPadding(0, this.spacingUnit * 2, 0, this.spacingUnit * 2);
      listsPanel.setGravity(1);
      listsPanel.setBackgroundResource(2131231052);
      listsPanel.getBackground().setColorFilter(ContextCompat.getColor(this, 2131099734), PorterDuff.Mode.MULTIPLY);
      listsPanel.setElevation(5.0F);
      LinearLayout masterColumn = new LinearLayout(this);
      masterColumn.setOrientation(LinearLayout.VERTICAL);
      masterColumn.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
      masterColumn.setPadding(this.spacingUnit * 2, 0, this.spacingUnit * 2, 0);
      LinearLayout masterHeaderRow = new LinearLayout(this);
      masterHeaderRow.setOrientation(LinearLayout.HORIZONTAL);
      masterHeaderRow.setGravity(16);
      TextView masterTitle = new TextView(this);
      masterTitle.setGravity(17);
      masterTitle.setTextSize(1, 18.0F);
      masterTitle.setText(this.getString(2131886492));
      masterTitle.setSingleLine(true);
      masterTitle.setWidth(columnWidth - this.spacingUnit * 9);
      masterTitle.setPadding(this.spacingUnit, this.spacingUnit, this.spacingUnit, 0);
      masterTitle.setTextColor(ContextCompat.getColor(this, 2131100480));
      final ImageView masterOptionsButton = new ImageView(this);
      masterOptionsButton.setPadding(this.spacingUnit * 2, this.spacingUnit * 2, this.spacingUnit * 2, this.spacingUnit * 2);
      masterOptionsButton.setClickable(true);
      masterOptionsButton.setBackgroundResource(this.selectableBackground.resourceId);
      masterOptionsButton.setImageDrawable(this.getDrawable(2131231034));
      masterOptionsButton.setColorFilter(ContextCompat.getColor(this, 2131099736), PorterDuff.Mode.MULTIPLY);
      masterOptionsButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            ManageStudents.this.masterListOptionsPopup(masterOptionsButton);
         }
      });
      masterHeaderRow.addView(masterTitle);
      masterHeaderRow.addView(masterOptionsButton);
      this.masterCountLabel = new TextView(this);
      this.masterCountLabel.setGravity(17);
      this.masterCountLabel.setPadding(this.spacingUnit, 0, this.spacingUnit, this.spacingUnit * 3);
      this.masterCountLabel.setTextColor(ContextCompat.getColor(this, 2131099741));
      this.masterCountLabel.setTextSize(1, 15.0F);
      LinearLayout masterHeaderSection = new LinearLayout(this);
      masterHeaderSection.setOrientation(LinearLayout.VERTICAL);
      masterHeaderSection.setBackgroundResource(2131230998);
      masterColumn.addView(searchBar);
      masterHeaderSection.addView(masterHeaderRow);
      masterHeaderSection.addView(this.masterCountLabel);
      masterColumn.addView(masterHeaderSection);
      ScrollView masterScroll = new ScrollView(this);
      // Scrollbars are hidden on devices that report this system feature, or when
      // globals.isPurchased() is true.
      if (this.getPackageManager().hasSystemFeature("org.chromium.arc.device_management") || this.globals.isPurchased()) {
         masterScroll.setVerticalScrollBarEnabled(false);
      }

      this.masterListLayout = new LinearLayout(this);
      this.masterListLayout.setOrientation(LinearLayout.VERTICAL);
      this.masterListLayout.setPadding(0, this.spacingUnit, 0, 0);
      masterScroll.addView(this.masterListLayout);
      masterColumn.addView(masterScroll);
      LinearLayout enrolledColumn = new LinearLayout(this);
      enrolledColumn.setOrientation(LinearLayout.VERTICAL);
      enrolledColumn.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
      enrolledColumn.setPadding(this.spacingUnit * 2, 0, this.spacingUnit * 2, 0);
      final LinearLayout classActionButtonRow = new LinearLayout(this);
      classActionButtonRow.setOrientation(LinearLayout.HORIZONTAL);
      classActionButtonRow.setGravity(16);
      MaterialButton addClassButton = new MaterialButton(this);
      addClassButton.setText(" + " + this.getString(2131886528));
      addClassButton.setTextColor(-1);
      addClassButton.setBackgroundColor(ContextCompat.getColor(this, 2131099736));
      addClassButton.setTextSize(1, 16.0F);
      // Without a purchase or a subscription only the first class can be made, so a free user who
      // already has one class gets the subscription prompt. Everyone else can have up to 20
      // classes before the limit alert appears.
      addClassButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (!ManageStudents.this.globals.isPurchased() && !ManageStudents.this.globals.isSubscribed() && GlobalVar.classList.size() != 0) {
               ManageStudents.this.showSubscriptionPrompt(ManageStudents.this.getString(2131886102), ManageStudents.this.getString(2131886789));
            } else if (GlobalVar.classList.size() < 20) {
               ManageStudents.this.showAddClassDialog();
            } else {
               ManageStudents.this.showAlert(ManageStudents.this.getString(2131886102), ManageStudents.this.getString(2131886496));
            }

         }
      });
      enrolledColumn.addView(addClassButton);
      this.classNameLabel = new TextView(this);
      this.classNameLabel.setWidth(columnWidth - this.spacingUnit * 9);
      this.classNameLabel.setTextSize(1, 18.0F);
      this.classNameLabel.setPadding(this.spacingUnit, this.spacingUnit, this.spacingUnit, 0);
      this.classNameLabel.setTextColor(ContextCompat.getColor(this, 2131099736));
      this.classNameLabel.setClickable(true);
      this.classNameLabel.setSingleLine(true);
      this.classNameLabel.setBackgroundResource(this.selectableBackground.resourceId);
      // Tapping the class name opens the list of classes to switch between.
      this.classNameLabel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            ManageStudents.this.selectClassPopup(ManageStudents.this.classNameLabel);
         }
      });
      // The label is held at one width, half the screen minus 90 dp under 650 dp or 230 dp above,
      // and set to a single line, so long names do not widen the column.
      if (this.screenWidthDp < 650) {
         this.classNameLabel.setMinWidth((int)(this.screenWidth / 2 - this.density * 90.0F));
         this.classNameLabel.setMaxWidth((int)(this.screenWidth / 2 - this.density * 90.0F));
      } else {
         this.classNameLabel.setMinWidth((int)(this.density * 230.0F));
         this.classNameLabel.setMaxWidth((int)(this.density * 230.0F));
      }

      this.classMoreButton = new ImageView(this);
      this.classMoreButton.setPadding(this.spacingUnit * 2, this.spacingUnit * 2, this.spacingUnit * 2, this.spacingUnit * 2);
      this.classMoreButton.setClickable(true);
      this.classMoreButton.setBackgroundResource(this.selectableBackground.resourceId);
      this.classMoreButton.setImageDrawable(this.getDrawable(2131231034));
      this.classMoreButton.setColorFilter(ContextCompat.getColor(this, 2131099736), PorterDuff.Mode.MULTIPLY);
      this.classMoreButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            ManageStudents.this.classMorePopup(ManageStudents.this.classMoreButton);
         }
      });
      classActionButtonRow.addView(this.classNameLabel);
      classActionButtonRow.addView(this.classMoreButton);
      this.enrolledCountLabel = new TextView(this);
      this.enrolledCountLabel.setGravity(17);
      this.enrolledCountLabel.setPadding(this.spacingUnit, 0, this.spacingUnit, this.spacingUnit * 3);
      this.enrolledCountLabel.setTextColor(ContextCompat.getColor(this, 2131099741));
      this.enrolledCountLabel.setTextSize(1, 15.0F);
      LinearLayout classHeaderSection = new LinearLayout(this);
      classHeaderSection.setOrientation(LinearLayout.VERTICAL);
      classHeaderSection.setBackgroundResource(2131230998);
      classHeaderSection.addView(classActionButtonRow);
      classHeaderSection.addView(this.enrolledCountLabel);
      enrolledColumn.addView(classHeaderSection);
      ScrollView enrolledScroll = new ScrollView(this);
      if (this.getPackageManager().hasSystemFeature("org.chromium.arc.device_management") || this.globals.isPurchased()) {
         enrolledScroll.setVerticalScrollBarEnabled(false);
      }

      this.enrolledListLayout = new LinearLayout(this);
      this.enrolledListLayout.setOrientation(LinearLayout.VERTICAL);
      this.enrolledListLayout.setPadding(0, this.spacingUnit, 0, this.spacingUnit * 12);
      this.enrolledListLayout.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
      enrolledScroll.addView(this.enrolledListLayout);
      enrolledColumn.addView(enrolledScroll);
      // A 1 px, full-height line between the two columns.
      View columnSeparator = new LinearLayout(this);
      columnSeparator.setBackgroundColor(ContextCompat.getColor(this, 2131099727));
      columnSeparator.setLayoutParams(new LinearLayout.LayoutParams(1, -1));
      listsPanel.addView(masterColumn);
      listsPanel.addView(columnSeparator);
      listsPanel.addView(enrolledColumn);
      // A single TextView reused as the master column's no-match message; refreshStudentLists
      // attaches it.
      this.emptyView = new TextView(this);
      this.emptyView.setTextSize(1, 18.0F);
      this.emptyView.setText(this.getString(2131886543));
      this.emptyView.setPadding(this.spacingUnit, this.spacingUnit, this.spacingUnit, this.spacingUnit);
      Toolbar toolbar = new Toolbar(this);
      toolbar.setBackgroundColor(ContextCompat.getColor(this, 2131099731));
      // The toolbar becomes the action bar with its title hidden and an up arrow, which
      // onOptionsItemSelected turns into finish().
      this.setSupportActionBar(toolbar);
      toolbar.setTitle("");
      this.getSupportActionBar().setDisplayShowTitleEnabled(false);
      this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      toolbar.setElevation(10.0F);
      // Pushes the toolbar below the status bar by setting its top margin to that inset. Returning
      // CONSUMED stops the insets from reaching the toolbar's children.
      ViewCompat.setOnApplyWindowInsetsListener(toolbar, (insetView, windowInsets) -> {
         Insets topInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
         Log.e("TAP4", "" + topInsets.top);
         Log.e("TAP4", "" + windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
         ViewGroup.MarginLayoutParams toolbarLayoutParams = (ViewGroup.MarginLayoutParams)insetView.getLayoutParams();
         toolbarLayoutParams.topMargin = topInsets.top;
         insetView.setLayoutParams(toolbarLayoutParams);
         return WindowInsetsCompat.CONSUMED;
      });
      this.rootLayout.addView(toolbar);
      // ViewCompat keeps one insets listener per view, so this one replaces the one set above. The
      // cast works because the toolbar sits in the LinearLayout rootLayout, whose layout params
      // are margin params.
      ViewCompat.setOnApplyWindowInsetsListener(toolbar, (insetView, windowInsets) -> {
         Insets topInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
         Log.e("TAP4", "" + topInsets.top);
         Log.e("TAP4", "" + windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
         ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)insetView.getLayoutParams();
         layoutParams.topMargin = topInsets.top;
         insetView.setLayoutParams(layoutParams);
         return WindowInsetsCompat.CONSUMED;
      });
      // The Classroom sync section is added only when Play services are available.
      if (this.isPlayServicesAvailable()) {
         contentLayout.addView(classroomClassActionSection);
      }

      TextView spacer = new TextView(this);
      spacer.setTextSize(1, 12.0F);
      spacer.setText(" ");
      contentLayout.addView(spacer);
      contentLayout.addView(listsPanel);
      this.addStudentRow = new LinearLayout(this);
      this.addStudentRow.setOrientation(LinearLayout.HORIZONTAL);
      this.addStudentRow.setGravity(8388629);
      // Above 720 dp the padding grows, so the button sits further from the screen edges.
      if (this.screenWidthDp > 720) {
         this.addStudentRow.setPadding(this.spacingUnit, this.spacingUnit, this.spacingUnit * 5, this.spacingUnit * 6);
      } else {
         this.addStudentRow.setPadding(this.spacingUnit, this.spacingUnit, this.spacingUnit * 3, this.spacingUnit * 3);
      }

      this.addStudentRow.setClipChildren(false);
      this.addStudentRow.setClipToPadding(false);
      this.addStudentRow.setClickable(false);
      // Under edge-to-edge drawing, the bottom margin is set to the navigation bar inset so the
      // add button stays above that bar.
      ViewCompat.setOnApplyWindowInsetsListener(this.addStudentRow, (insetView, windowInsets) -> {
         Insets bottomInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
         ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)insetView.getLayoutParams();
         layoutParams.bottomMargin = bottomInsets.bottom;
         insetView.setLayoutParams(layoutParams);
         return WindowInsetsCompat.CONSUMED;
      });
      this.addFab = new FloatingActionButton(this);
      Drawable fabIconDrawable = this.getDrawable(2131231010);
      fabIconDrawable.setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
      this.addFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, 2131099728)));
      this.addFab.setImageDrawable(fabIconDrawable);
      // Both the button and its label call onAddPressed. Either one opens the menu, or opens the
      // editor when the menu is already open.
      this.addFab.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            ManageStudents.this.onAddPressed();
         }
      });
      this.addStudentLabel = new TextView(this);
      this.addStudentLabel.setText(this.getString(2131886531));
      this.addStudentLabel.setTypeface(Typeface.create("sans-serif-medium", 0));
      this.addStudentLabel.setTextSize(1, 14.0F);
      this.addStudentLabel.setTextColor(ContextCompat.getColor(this, 2131100480));
      this.addStudentLabel.setPadding(this.spacingUnit, this.spacingUnit, this.spacingUnit, this.spacingUnit);
      this.addStudentLabel.setClickable(false);
      this.addStudentLabel.setElevation(3.0F);
      this.addStudentLabel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            ManageStudents.this.onAddPressed();
         }
      });
      TextView fabMargin = new TextView(this);
      fabMargin.setText("");
      fabMargin.setPadding(0, 0, this.spacingUnit * 5, 0);
      this.addStudentRow.addView(this.addStudentLabel);
      this.addStudentRow.addView(fabMargin);
      this.addStudentRow.addView(this.addFab);
      LinearLayout fabInnerContainer = new LinearLayout(this);
      fabInnerContainer.setOrientation(LinearLayout.HORIZONTAL);
      fabInnerContainer.setGravity(8388629);
      fabInnerContainer.addView(this.addStudentRow);
      this.importRow = new LinearLayout(this);
      this.importRow.setOrientation(LinearLayout.HORIZONTAL);
      this.importRow.setGravity(8388629);
      if (this.screenWidthDp > 720) {
         this.importRow.setPadding(this.spacingUnit, this.spacingUnit, this.spacingUnit * 6, this.spacingUnit * 4);
      } else {
         this.importRow.setPadding(this.spacingUnit, 0, this.spacingUnit * 4, this.spacingUnit * 4);
      }

      this.importRow.setClipToPadding(false);
      this.importRow.setClipChildren(false);
      this.importRow.setClickable(false);
      // Import row: it closes the menu, then checks whether a particular package is installed. On
      // one market without that package the store prompt appears; otherwise ImportCSVView opens
      // with fromAnotherApp false and no incoming data.
      this.importRow.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            ManageStudents.this.closeAddMenu();
            boolean zohoInstalled = false;

            try {
               // getApplicationInfo throws NameNotFoundException when the package is absent, which
               // leaves the flag false.
               ManageStudents.this.getPackageManager().getApplicationInfo("com.zoho.sheet.android", 0);
               zohoInstalled = true;
            } catch (PackageManager.NameNotFoundException notFound) {
            }

            if (ManageStudents.this.market.equals("Amazon") && !zohoInstalled) {
               ManageStudents.this.showStoreInstallPrompt();
            } else {
               Intent intent = new Intent(ManageStudents.this, ImportCSVView.class);
               intent.putExtra("scale", ManageStudents.this.density);
               intent.putExtra("deviceType", ManageStudents.this.deviceType);
               intent.putExtra("market", ManageStudents.this.market);
               intent.putExtra("fromAnotherApp", false);
               intent.putExtra("otherAppData", "");
               ManageStudents.this.startActivity(intent);
            }
         }
      });
      this.importFabRow = new LinearLayout(this);
      this.importFabRow.setOrientation(LinearLayout.HORIZONTAL);
      this.importFabRow.setGravity(8388693);
      this.importFabRow.addView(this.importRow);
      this.importFab = new FloatingActionButton(this);
      Drawable icon = this.getDrawable(2131231027);
      icon.setColorFilter(ContextCompat.getColor(this, 2131100480), PorterDuff.Mode.MULTIPLY);
      this.importFab.setImageDrawable(icon);
      this.importFab.setSize(1);
      this.importFab.setClickable(false);
      this.importLabel = new TextView(this);
      this.importLabel.setTextSize(1, 14.0F);
      this.importLabel.setTypeface(Typeface.create("sans-serif-medium", 0));
      // The import label text depends on the market: the two listed values get one string, and any
      // other market gets the other.
      if (!this.market.equals("Google") && !this.market.equals("SS")) {
         this.importLabel.setText(this.getString(2131886830));
      } else {
         this.importLabel.setText(this.getString(2131886382));
      }

      this.importLabel.setTextColor(ContextCompat.getColor(this, 2131100480));
      this.importFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, 2131099730)));
      this.importLabel.setPadding(this.spacingUnit, this.spacingUnit, this.spacingUnit, this.spacingUnit);
      this.importLabel.setElevation(3.0F);
      TextView importMargin = new TextView(this);
      importMargin.setText("");
      importMargin.setPadding(0, 0, this.spacingUnit * 6, 0);
      this.importRow.addView(this.importLabel);
      this.importRow.addView(importMargin);
      this.importRow.addView(this.importFab);
      this.classroomRow = new LinearLayout(this);
      this.classroomRow.setOrientation(LinearLayout.HORIZONTAL);
      this.classroomRow.setGravity(8388629);
      if (this.screenWidthDp > 720) {
         this.classroomRow.setPadding(this.spacingUnit, this.spacingUnit, this.spacingUnit * 6, this.spacingUnit * 4);
      } else {
         this.classroomRow.setPadding(this.spacingUnit, 0, this.spacingUnit * 4, this.spacingUnit * 4);
      }

      this.classroomRow.setClipToPadding(false);
      this.classroomRow.setClipChildren(false);
      // Classroom menu row: it needs a network and an account name set by onStart. An unlinked
      // class fetches the teacher's courses and shows the picker; a linked class syncs its stored
      // course directly.
      this.classroomRow.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            ManageStudents.this.closeAddMenu();
            if (ManageStudents.this.isNetworkConnected()) {
               if (ManageStudents.this.classroomCredential.getSelectedAccountName() != null) {
                  // GlobalVar.selection.classIndex must point at a class here, because its comment
                  // decides whether to fetch courses or reuse the link.
                  if (((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).comment.equals("")) {
                     // LoadCoursesTask appends at courseCount, so without this reset a second
                     // fetch would add its courses after the first fetch's entries.
                     ManageStudents.this.courseCount = 0;
                     ManageStudents.LoadCoursesTask loadCoursesTask = ManageStudents.this.new LoadCoursesTask();
                     String[] params = new String[]{"hi", null, null};
                     loadCoursesTask.execute(params);
                  } else {
                     // The linked course id is placed in slot 0 and selected, so LoadStudentsTask
                     // reads it the same way as a picked course.
                     ManageStudents.this.selectedCourseIndex = 0;
                     ManageStudents.this.courseIds[0] = ((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).comment;
                     ManageStudents.LoadStudentsTask loadStudentsTask = ManageStudents.this.new LoadStudentsTask();
                     String[] params = new String[]{"hi", null, null};
                     loadStudentsTask.execute(params);
                  }
               } else {
                  Intent intent = new Intent(ManageStudents.this, SettingsGoogleServices.class);
                  intent.putExtra("scale", ManageStudents.this.density);
                  intent.putExtra("deviceType", ManageStudents.this.deviceType);
                  ManageStudents.this.startActivity(intent);
               }
            } else {
               ManageStudents.this.showInfoAlert(ManageStudents.this.getString(2131886102), "No network connection available.");
            }

         }
      });
      this.classroomFabRow = new LinearLayout(this);
      this.classroomFabRow.setOrientation(LinearLayout.HORIZONTAL);
      this.classroomFabRow.setGravity(8388693);
      this.classroomFabRow.addView(this.classroomRow);
      this.classroomFab = new FloatingActionButton(this);
      // The Classroom button reuses the import button's Drawable object, so both show the color
      // filter set on it above.
      this.classroomFab.setImageDrawable(icon);
      this.classroomFab.setSize(1);
      this.classroomFab.setClickable(false);
      this.classroomFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, 2131099730)));
      this.classroomLabel = new TextView(this);
      this.classroomLabel.setTextSize(1, 14.0F);
      this.classroomLabel.setTypeface(Typeface.create("sans-serif-medium", 0));
      this.classroomLabel.setText("Google Classroom");
      this.classroomLabel.setMaxWidth(this.screenWidth * 2 / 3);
      this.classroomLabel.setTextColor(ContextCompat.getColor(this, 2131100480));
      this.classroomLabel.setPadding(this.spacingUnit, this.spacingUnit, this.spacingUnit, this.spacingUnit);
      this.classroomLabel.setElevation(3.0F);
      TextView classroomMargin = new TextView(this);
      classroomMargin.setText("");
      classroomMargin.setPadding(0, 0, this.spacingUnit * 6, 0);
      this.classroomRow.addView(this.classroomLabel);
      this.classroomRow.addView(classroomMargin);
      this.classroomRow.addView(this.classroomFab);
      // Full-screen layer over rootLayout, drawn on top because it is added to the FrameLayout
      // second. It stacks the Classroom row, the import row and the add row in that order, top to
      // bottom.
      this.fabContainer = new LinearLayout(this);
      this.fabContainer.setOrientation(LinearLayout.VERTICAL);
      this.fabContainer.setGravity(8388693);
      this.fabContainer.setClipToPadding(false);
      this.fabContainer.setClipChildren(false);
      // A tap on the scrim while the menu is open closes it.
      this.fabContainer.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (ManageStudents.this.fabMenuOpen) {
               ManageStudents.this.fabMenuOpen = false;
               ManageStudents.this.closeAddMenu();
            }

         }
      });
      // setOnClickListener makes a view clickable, so clicking is switched off afterwards. While
      // the menu is closed, the layer lets taps through to the lists.
      this.fabContainer.setClickable(false);
      if (this.isPlayServicesAvailable()) {
         this.fabContainer.addView(this.classroomFabRow);
      }

      this.fabContainer.addView(this.importFabRow);
      this.fabContainer.addView(fabInnerContainer);
      this.importFabRow.setVisibility(View.INVISIBLE);
      this.classroomFabRow.setVisibility(View.INVISIBLE);
      this.addStudentLabel.setVisibility(View.INVISIBLE);
      this.rootLayout.addView(contentLayout);
      rootFrame.addView(this.rootLayout);
      rootFrame.addView(this.fabContainer);
      this.setContentView(rootFrame);
      // SOFT_INPUT_STATE_ALWAYS_HIDDEN keeps the keyboard closed for the search field
      // when the screen appears.
      this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      this.getMenuInflater().inflate(2131623944, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The tip item toggles the overlay, hiding it if it is showing. The up arrow closes the
      // screen.
      switch(item.getItemId()) {
         case 2131296290:
            if (!this.tipShowing) {
               this.showTipOverlay();
               break;
            } else {
               this.tipOverlay.setVisibility(View.GONE);
               this.tipShowing = false;
               break;
            }
         case android.R.id.home:
            this.finish();
      }

      return super.onOptionsItemSelected(item);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // The tip icon is tinted each time the menu is prepared.
      menu.findItem(2131296290).getIcon().setColorFilter(ContextCompat.getColor(this, 2131100480), PorterDuff.Mode.MULTIPLY);
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Runs on first show and on every return, for example from EditStudent or the import screen. It
    * rebuilds the class header and every row view from the current GlobalVar lists and draws them.
    * It also rebuilds the Classroom and Drive clients from the last signed-in account.
    */
   @Override
   protected void onStart() {
      super.onStart();
      if (GlobalVar.selection.classIndex != -1) {
         this.classNameLabel.setText(((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).label);
         this.classMoreButton.setVisibility(View.VISIBLE);
      } else {
         this.classNameLabel.setText("");
         this.classMoreButton.setVisibility(View.INVISIBLE);
      }

      // Each client is built only when all of its scopes are granted. Without the Classroom
      // scopes, classroomCredential has no account name, and the sync buttons open the Google
      // services settings instead.
      this.account = GoogleSignIn.getLastSignedInAccount(this);
      if (this.account != null) {
         if (GoogleSignIn.hasPermissions(this.account, new Scope("https://www.googleapis.com/auth/classroom.rosters.readonly"), new Scope("https://www.googleapis.com/auth/classroom.courses.readonly"), new Scope("https://www.googleapis.com/auth/classroom.profile.emails"), new Scope("https://www.googleapis.com/auth/classroom.profile.photos"), new Scope("https://www.googleapis.com/auth/classroom.student-submissions.students.readonly"), new Scope("https://www.googleapis.com/auth/classroom.coursework.students"), new Scope("https://www.googleapis.com/auth/classroom.coursework.me"), new Scope("https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly"))) {
            this.classroomCredential.setSelectedAccountName(this.account.getEmail());
            this.classroomService = new Classroom.Builder(this.httpTransport, this.jsonFactory, this.classroomCredential).setApplicationName(this.getString(2131886918)).build();
         }

         if (GoogleSignIn.hasPermissions(this.account, new Scope("https://www.googleapis.com/auth/drive.appdata"))) {
            this.driveCredential.setSelectedAccountName(this.account.getEmail());
            this.driveService = new Drive.Builder(this.httpTransport, this.jsonFactory, this.driveCredential).setApplicationName(this.getString(2131886918)).build();
         }
      }

      // The tip overlay shows once. The flag defaults to true and is stored as false with commit,
      // which writes synchronously.
      if (this.prefs.getBoolean("addStudentsToClassTips", true)) {
         this.showTipOverlay();
         this.prefsEditor.putBoolean("addStudentsToClassTips", false);
         this.prefsEditor.commit();
      }

      // Every roster view is rebuilt below, so the built count is set to the roster size for later
      // buildStudentRows calls.
      this.enrolledRowsBuilt = GlobalVar.studentList.size();
      int rowWidth;
      if (this.screenWidthDp < 650) {
         rowWidth = this.screenWidth / 2 - (int)(80.0F * this.density);
      } else {
         rowWidth = (int)(240.0F * this.density);
      }

      int rowHeight = (int)(50.0F * this.density);

      for(int i = 0; i < GlobalVar.studentList.size(); ++i) {
         this.enrolledInfoCells[i] = new LinearLayout(this);
         this.enrolledInfoCells[i].setOrientation(LinearLayout.VERTICAL);
         this.enrolledInfoCells[i].setGravity(16);
         this.enrolledInfoCells[i].setLayoutParams(new LinearLayout.LayoutParams(-2, rowHeight));
         this.enrolledMoreIcons[i] = new ImageView(this);
         this.enrolledMoreIcons[i].setImageResource(2131231034);
         this.enrolledMoreIcons[i].setPadding(this.spacingUnit, this.spacingUnit, this.spacingUnit, this.spacingUnit);
         this.enrolledMoreIcons[i].setBackgroundResource(this.selectableBackground.resourceId);
         this.enrolledMoreIcons[i].setColorFilter(ContextCompat.getColor(this, 2131099736), PorterDuff.Mode.MULTIPLY);
         final int index = i;
         this.enrolledMoreIcons[i].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               ManageStudents.this.showStudentPopup(ManageStudents.this.enrolledMoreIcons[index], index);
            }
         });
         this.enrolledNameViews[i] = new TextView(this);
         this.enrolledNameViews[i].setTextSize(1, (float)this.rowTextSize);
         this.enrolledNameViews[i].setWidth(rowWidth);
         this.enrolledNameViews[i].setPadding(this.spacingUnit * 2, 0, this.spacingUnit, 0);
         this.enrolledNameViews[i].setSingleLine(true);
         this.enrolledEmailViews[i] = new TextView(this);
         this.enrolledEmailViews[i].setTextSize(1, (float)(this.rowTextSize - 4));
         this.enrolledEmailViews[i].setWidth(rowWidth);
         this.enrolledEmailViews[i].setPadding(this.spacingUnit * 4, 0, this.spacingUnit, this.spacingUnit);
         this.enrolledEmailViews[i].setSingleLine(true);
         this.enrolledNameViews[i].setTextColor(ContextCompat.getColor(this, 2131100480));
         this.enrolledEmailViews[i].setTextColor(ContextCompat.getColor(this, 2131099741));
         this.enrolledInfoCells[i].addView(this.enrolledNameViews[i]);
         this.enrolledInfoCells[i].addView(this.enrolledEmailViews[i]);
         this.enrolledRows[i] = new LinearLayout(this);
         this.enrolledRows[i].setOrientation(LinearLayout.HORIZONTAL);
         this.enrolledRows[i].setGravity(16);
         this.enrolledRows[i].setPadding(0, 0, 0, this.spacingUnit);
         this.enrolledRows[i].addView(this.enrolledInfoCells[i]);
         this.enrolledRows[i].addView(this.enrolledMoreIcons[i]);
      }

      // Same master width rule as buildStudentRows: half the screen minus 70 dp under 650 dp, else
      // 230 dp.
      int masterWidth = (int)(this.screenWidthDp < 650 ? this.screenWidth / 2 - this.density * 70.0F : this.density * 230.0F);

      // Recreates a row view for every master record, replacing any views left from an earlier
      // start.
      for(int i = 0; i < GlobalVar.pendingRefs.size(); ++i) {
         this.masterInfoCells[i] = new LinearLayout(this);
         this.masterInfoCells[i].setOrientation(LinearLayout.VERTICAL);
         this.masterInfoCells[i].setGravity(16);
         this.masterInfoCells[i].setLayoutParams(new LinearLayout.LayoutParams(-2, rowHeight));
         this.masterNameViews[i] = new TextView(this);
         this.masterNameViews[i].setTextSize(1, (float)this.rowTextSize);
         this.masterNameViews[i].setPadding(this.spacingUnit * 2, 0, this.spacingUnit, 0);
         this.masterNameViews[i].setWidth(masterWidth);
         this.masterNameViews[i].setSingleLine(true);
         this.masterEmailViews[i] = new TextView(this);
         this.masterEmailViews[i].setTextSize(1, (float)(this.rowTextSize - 4));
         this.masterEmailViews[i].setPadding(this.spacingUnit * 4, 0, this.spacingUnit, this.spacingUnit);
         this.masterEmailViews[i].setWidth(masterWidth);
         this.masterEmailViews[i].setSingleLine(true);
         this.masterInfoCells[i].addView(this.masterNameViews[i]);
         this.masterInfoCells[i].addView(this.masterEmailViews[i]);
         this.masterDeleteIcons[i] = new ImageView(this);
         this.masterDeleteIcons[i].setImageResource(2131231022);
         this.masterDeleteIcons[i].setBackgroundResource(this.selectableBackground.resourceId);
         this.masterDeleteIcons[i].setPadding(this.spacingUnit, this.spacingUnit, this.spacingUnit, this.spacingUnit);
         this.masterDeleteIcons[i].setColorFilter(ContextCompat.getColor(this, 2131099736), PorterDuff.Mode.MULTIPLY);
         final int index = i;
         this.masterDeleteIcons[i].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               ManageStudents.this.classesContainingStudent = new ArrayList();
               ManageStudents.this.selectedStudentKey = ((ReportRow)GlobalVar.pendingRefs.get(index)).id;
               ManageStudents.this.selectedMasterIndex = index;
               if (GlobalVar.classList.size() > 0) {
                  ManageStudents.this.checkStudentInClass(0);
               } else {
                  ManageStudents.this.checkRemoveStudent();
               }

            }
         });
         this.masterAddIcons[i] = new ImageView(this);
         this.masterAddIcons[i].setPadding(this.spacingUnit, this.spacingUnit, this.spacingUnit, this.spacingUnit);
         this.masterAddIcons[i].setImageResource(2131231014);
         this.masterAddIcons[i].setColorFilter(ContextCompat.getColor(this, 2131099736), PorterDuff.Mode.MULTIPLY);
         this.masterAddIcons[i].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (GlobalVar.studentList.size() < ManageStudents.this.maxEnrolled) {
                  ManageStudents.this.addMasterStudentToClass(index);
               } else {
                  ManageStudents.this.showToast(ManageStudents.this.getString(2131886497) + " " + ManageStudents.this.maxEnrolled);
               }
            }
         });
         this.masterRows[i] = new LinearLayout(this);
         this.masterRows[i].setOrientation(LinearLayout.HORIZONTAL);
         this.masterRows[i].setGravity(16);
         this.masterRows[i].setPadding(0, 0, 0, this.spacingUnit);
         this.masterRows[i].addView(this.masterDeleteIcons[i]);
         this.masterRows[i].addView(this.masterInfoCells[i]);
         this.masterRows[i].addView(this.masterAddIcons[i]);
      }

      // Fills and attaches the freshly built rows, using the current search text.
      this.refreshStudentLists(this.searchField.getText().toString());
   }

   /**
    * Lets the background tasks show a toast by posting it to the UI thread.
    */
   public void showToastOnUiThread(final String s) {
      this.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            ManageStudents.this.showToast(s);
         }
      });
   }

   /**
    * Lists every class with its index as the item id, so the chosen id becomes
    * GlobalVar.selection.classIndex directly.
    */
   public void selectClassPopup(View button) {
      PopupMenu popup = new PopupMenu(this, button);

      for(int i = 0; i < GlobalVar.classList.size(); ++i) {
         popup.getMenu().add(0, i, 0, ((ScoreRecord)GlobalVar.classList.get(i)).label);
      }

      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
         @Override
         public boolean onMenuItemClick(MenuItem item) {
            GlobalVar.selection.classIndex = item.getItemId();
            ManageStudents.this.prefsEditor.commit();
            ManageStudents.this.classNameLabel.setText(((ScoreRecord)GlobalVar.classList.get(GlobalVar.selection.classIndex)).label);
            // The roster shown must match the new class, so it is reloaded from the database.
            ManageStudents.this.loadClassStudents();
            return true;
         }
      });
      popup.show();
   }

   /**
    * Fetches the teacher's active Classroom courses off the UI thread into courseNames and
    * courseIds, then shows the picker. An AsyncTask runs only once and the progress dialog is
    * created with the task, so each fetch needs a new instance, which the Classroom row click
    * creates.
    */
   public class LoadCoursesTask extends AsyncTask<String, Void, String> {
      ProgressDialog progressDialog = new ProgressDialog(ManageStudents.this);

      @Override
      protected String doInBackground(String... args) {
         try {
            // Lists the courses where the signed-in user is a teacher, asking only for name, id
            // and state. Only the first page of results is read; a nextPageToken is not followed.
            List<Course> courses = ((ListCoursesResponse)ManageStudents.this.classroomService.courses().list().setPageSize(0).setTeacherId("me").setFields("courses(name,id,courseState)").execute()).getCourses();
            if (courses != null) {
               for(Course course : courses) {
                  // Only courses in the ACTIVE state are offered; all others are skipped.
                  if (course.getCourseState().equals("ACTIVE")) {
                     ManageStudents.this.courseNames[ManageStudents.this.courseCount] = course.getName();
                     ManageStudents.this.courseIds[ManageStudents.this.courseCount] = course.getId();
                     ++ManageStudents.this.courseCount;
                  }
               }
            }
         } catch (GooglePlayServicesAvailabilityIOException availabilityException) {
            // A failure ends the fetch and keeps whatever courses were read. A Play services
            // problem shows its error dialog, a missing consent launches the consent Intent with
            // request code 1001, and anything else shows its message as a toast.
            ManageStudents.this.showPlayServicesError(availabilityException.getConnectionStatusCode());
         } catch (UserRecoverableAuthIOException authIOException) {
            ManageStudents.this.startActivityForResult(authIOException.getIntent(), 1001);
         } catch (Exception error) {
            ManageStudents.this.showToastOnUiThread("The following error occurred:\n" + error.getMessage());
         }

         return null;
      }

      @Override
      protected void onPreExecute() {
         this.progressDialog.setProgressStyle(0);
         this.progressDialog.setMessage(ManageStudents.this.getString(2131886196));
         this.progressDialog.setCancelable(false);
         this.progressDialog.show();
      }

      @Override
      protected void onPostExecute(String s) {
         if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
         }

         // The picker runs even after an error. With courseCount still 0, it shows an alert
         // instead of a list.
         ManageStudents.this.showCoursePicker();
      }
   }

   /**
    * Reads every student of courseIds[selectedCourseIndex] page by page and looks up guardian
    * emails for each. Each named student goes to addStudent, and a profile photo is downloaded
    * when none exists yet. onStudentsLoaded then redraws, or reports an empty course.
    */
   public class LoadStudentsTask extends AsyncTask<String, Void, Long> {
      ProgressDialog progressDialog = new ProgressDialog(ManageStudents.this);
      String statusText = "";
      /**
       * Set once any page returns a student list. Still false after the loop means the course had
       * no students or the first request failed.
       */
      boolean hasStudents = false;

      @Override
      protected Long doInBackground(String... args) {
         // A failed first request is logged and leaves response null, so no pages are read and the
         // empty-course alert follows.
         ListStudentsResponse response = null;
         try {
            // The first page asks for up to 80 students, and the follow-up pages of up to 50 each
            // are requested below.
            response = ManageStudents.this.classroomService.courses().students()
                    .list(ManageStudents.this.courseIds[ManageStudents.this.selectedCourseIndex]).setPageSize(80).execute();
         } catch (IOException ex) {
            Log.e("RUB33", ex.toString());
            ex.printStackTrace();
         }
         if (response != null) {
            List<Student> students = response.getStudents();
            if (students != null) {
               this.hasStudents = true;
               for (Student student : students) {
                  // A student without a profile is skipped.
                  if (student.getProfile() != null) {
                     String first = "";
                     String last = "";
                     String email = "";
                     String id = "";
                     String photoUrl = "";
                     String guardianEmail1 = "";
                     String guardianEmail2 = "";
                     if (student.getProfile().getName().getGivenName() != null) {
                        first = student.getProfile().getName().getGivenName();
                     }
                     if (student.getProfile().getName().getFamilyName() != null) {
                        last = student.getProfile().getName().getFamilyName();
                     }
                     if (student.getProfile().getEmailAddress() != null) {
                        email = student.getProfile().getEmailAddress();
                     }
                     if (student.getProfile().getId() != null) {
                        id = student.getProfile().getId();
                     }
                     // Only a photo URL without ".jpg" in it is kept, and "https:" is put in
                     // front, so a value starting with "//" becomes an https URL.
                     if (student.getProfile().getPhotoUrl() != null && !student.getProfile().getPhotoUrl().contains(".jpg")) {
                        photoUrl = "https:" + student.getProfile().getPhotoUrl();
                     }
                     // Guardians are looked up by student email. The guardians at list positions 0
                     // and 1 supply guardian emails 1 and 2 when they carry an invited email.
                     // Later guardians are ignored, and a failed lookup leaves both emails empty.
                     if (!email.equals("")) {
                        try {
                           ListGuardiansResponse guardianResponse = (ListGuardiansResponse) ManageStudents.this.classroomService.userProfiles().guardians().list(email).execute();
                           List<Guardian> guardians = guardianResponse.getGuardians();
                           if (guardians != null) {
                              int count = 0;
                              for (Guardian guardian : guardians) {
                                 if (count == 0 && guardian != null && guardian.getInvitedEmailAddress() != null) {
                                    guardianEmail1 = guardian.getInvitedEmailAddress();
                                 }
                                 if (count == 1 && guardian != null && guardian.getInvitedEmailAddress() != null) {
                                    guardianEmail2 = guardian.getInvitedEmailAddress();
                                 }
                                 ++count;
                              }
                           }
                        } catch (IOException ex) {
                           ex.printStackTrace();
                        }
                     }
                     // A student with neither a first nor a last name is not added.
                     if (!first.equals("") || !last.equals("")) {
                        ManageStudents.this.addStudent(first, last, email, id, guardianEmail1, guardianEmail2);
                        // The photo file name joins first name, last name and email with
                        // underscores, so "A", "B" and an empty email give Photos/A_B_.jpg.
                        String localImagePath = ManageStudents.this.getExternalFilesDir(null) + "/Photos/" + first + "_" + last + "_" + email + ".jpg";
                        File imageFile = new File(localImagePath);
                        // The download runs only when there is a URL, no file by that name exists
                        // yet, and the path stays inside Photos, so an existing photo is never
                        // replaced. Bytes are copied one at a time through buffered streams, and
                        // any failure is ignored.
                        if (!photoUrl.equals("") && !imageFile.exists() && ManageStudents.this.isInsidePhotosFolder(imageFile)) {
                           try (InputStream inputStream = new BufferedInputStream(new URL(photoUrl).openStream());
                                OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(localImagePath))) {
                              int data;
                              while ((data = inputStream.read()) != -1) {
                                 outputStream.write(data);
                              }
                           } catch (Exception ex) {
                           }
                        }
                     }
                  }
               }
            }
            // Follow-up pages of up to 50 students are requested while the server returns a
            // nextPageToken. A failed page sets response to null, which ends the loop.
            while (response != null && response.getNextPageToken() != null) {
               try {
                  response = ManageStudents.this.classroomService.courses().students()
                          .list(ManageStudents.this.courseIds[ManageStudents.this.selectedCourseIndex])
                          .setPageSize(50).setPageToken(response.getNextPageToken()).execute();
               } catch (IOException ex) {
                  ex.printStackTrace();
                  response = null;
               }
               if (response != null) {
                  List<Student> nextStudents = response.getStudents();
                  if (nextStudents != null) {
                     this.hasStudents = true;
                     // Each student on a later page goes through the same steps as on the first
                     // page, so any change to that handling must be made in both places.
                     for (Student student : nextStudents) {
                        if (student.getProfile() != null) {
                           String first = "";
                           String last = "";
                           String email = "";
                           String id = "";
                           String photoUrl = "";
                           String guardianEmail1 = "";
                           String guardianEmail2 = "";
                           if (student.getProfile().getName().getGivenName() != null) {
                              first = student.getProfile().getName().getGivenName();
                           }
                           if (student.getProfile().getName().getFamilyName() != null) {
                              last = student.getProfile().getName().getFamilyName();
                           }
                           if (student.getProfile().getEmailAddress() != null) {
                              email = student.getProfile().getEmailAddress();
                           }
                           if (student.getProfile().getId() != null) {
                              id = student.getProfile().getId();
                           }
                           if (student.getProfile().getPhotoUrl() != null && !student.getProfile().getPhotoUrl().contains(".jpg")) {
                              photoUrl = "https:" + student.getProfile().getPhotoUrl();
                           }
                           if (!email.equals("")) {
                              try {
                                 ListGuardiansResponse guardianResponse = (ListGuardiansResponse) ManageStudents.this.classroomService.userProfiles().guardians().list(email).execute();
                                 List<Guardian> guardians = guardianResponse.getGuardians();
                                 if (guardians != null) {
                                    int count = 0;
                                    for (Guardian guardian : guardians) {
                                       if (count == 0 && guardian != null && guardian.getInvitedEmailAddress() != null) {
                                          guardianEmail1 = guardian.getInvitedEmailAddress();
                                       }
                                       if (count == 1 && guardian != null && guardian.getInvitedEmailAddress() != null) {
                                          guardianEmail2 = guardian.getInvitedEmailAddress();
                                       }
                                       ++count;
                                    }
                                 }
                              } catch (IOException ex) {
                                 ex.printStackTrace();
                              }
                           }
                           if (!first.equals("") || !last.equals("")) {
                              ManageStudents.this.addStudent(first, last, email, id, guardianEmail1, guardianEmail2);
                              String localImagePath = ManageStudents.this.getExternalFilesDir(null) + "/Photos/" + first + "_" + last + "_" + email + ".jpg";
                              File imageFile = new File(localImagePath);
                              if (!photoUrl.equals("") && !imageFile.exists() && ManageStudents.this.isInsidePhotosFolder(imageFile)) {
                                 try (InputStream inputStream = new BufferedInputStream(new URL(photoUrl).openStream());
                                      OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(localImagePath))) {
                                    int data;
                                    while ((data = inputStream.read()) != -1) {
                                       outputStream.write(data);
                                    }
                                 } catch (Exception ex) {
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
         return 0L;
      }

      /**
       * Runs on the UI thread through onPostExecute. addStudent appended records without creating
       * views, so buildStudentRows must run before the refresh. With no students, an alert
       * explains instead.
       */
      protected void onStudentsLoaded(Long result) {
         this.progressDialog.dismiss();
         if (this.hasStudents) {
            ManageStudents.this.closeAddMenu();
            ManageStudents.this.buildStudentRows();
            ManageStudents.this.refreshStudentLists(ManageStudents.this.searchField.getText().toString());
         } else {
            ManageStudents.this.showAlert(ManageStudents.this.getString(2131886102), ManageStudents.this.getString(2131886552));
            ManageStudents.this.closeAddMenu();
         }
      }

      @Override
      protected void onPreExecute() {
         super.onPreExecute();
         // A spinner that cannot be cancelled blocks the screen while the roster is fetched.
         this.progressDialog.setMessage(ManageStudents.this.getString(2131886152));
         this.progressDialog.setCancelable(false);
         this.progressDialog.setProgressStyle(0);
         this.progressDialog.show();
      }

      @Override
      protected void onPostExecute(Long result) {
         this.onStudentsLoaded(result);
      }
   }
}
