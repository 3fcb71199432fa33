/*
 * Shows a seven-field student form. On Save it writes the form to Firebase and patches the
 * in-memory lists that the previous screen shows. onCreate fills the fields in one of three ways:
 * from saved state, from the "loadNameString" extra for a new student, or from the matching
 * GlobalVar.pendingRefs row when editing. saveStudent checks the names, makes a key for a new
 * student, sets each child, joins a new student to the selected class, and then updates the
 * matching ReportRow and GradeRecord before finishing. onSaveInstanceState keeps the key and the
 * typed text across recreation.
 */
package com.apps.ips.rubricscorer3;

import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Adds a student to, or edits one in, users/<uid>/masterList/<key> (children fName, lName, id,
 * prefName, sEmail, p1Email, p2Email; classroomId is left as it is). A new student gets a push()
 * key and joins the selected class's studentList. The rows in GlobalVar.pendingRefs and
 * GlobalVar.studentList are updated as subscribeMasterList and observeStudents build them, so the
 * screen underneath shows the new values on return. Back and Up leave without saving.
 */
public class EditStudent extends AppCompatActivity {
    private FirebaseAuth auth;
    FirebaseDatabase database;

    String deviceType;
    float scale;
    /**
     * Comes from the "newStudent" extra. It chooses the title and the prefill, and whether
     * saveStudent makes a key and joins the class.
     */
    boolean newStudent;
    // The masterList key: from "sKey" when editing, from push() when a new student is saved.
    String studentKey;
    /**
     * Five scale units in pixels; for example, 13 px at scale 2.625.
     */
    int spacing;

    EditText firstNameField, lastNameField, idField, prefNameField, emailField, parent1Field, parent2Field;
    /**
     * The index of each field names its "field0" to "field6" state key. This order differs from
     * the screen order, and only saving and restoring use it, so both must keep the same array.
     */
    EditText[] fields;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(EditStudent.this);
        super.onCreate(savedInstanceState);
        // 33 is the API level that has OnBackInvokedDispatcher; both paths finish and discard the
        // edits.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    finish();
                }
            });
        } else {
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    finish();
                }
            });
        }

        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();
        Bundle bundle = this.getIntent().getExtras();
        deviceType = bundle.getString("deviceType");
        scale = bundle.getFloat("scale");
        newStudent = bundle.getBoolean("newStudent");
        studentKey = bundle.getString("sKey");
        // Phones and "stablet" devices stay in portrait.
        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        spacing = (int) (scale * 5);

        LinearLayout vertical = new LinearLayout(this);
        vertical.setOrientation(LinearLayout.VERTICAL);
        vertical.setBackgroundColor(ContextCompat.getColor(this, R.color.lightest));

        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.lightest));
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        vertical.addView(toolbar);
        // Keeps the toolbar clear of the status bar, which EdgeToEdge lets content draw under.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = insets.top;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });

        ScrollView scrollView = new ScrollView(this);
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(2 * spacing, spacing, 2 * spacing, spacing);
        // Wider than 480 dp the column is fixed at 450 dp; narrower screens use the full width.
        if (getResources().getDisplayMetrics().widthPixels / scale > 480) {
            // For example, 1080 px at scale 2.625 is about 411 dp, so the column fills the width
            // instead.
            content.setLayoutParams(new LinearLayout.LayoutParams((int) (450 * scale), LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        wrapper.addView(content);
        scrollView.addView(wrapper);
        vertical.addView(scrollView);

        TextView title = new TextView(this);
        title.setText(getString(newStudent ? R.string.new_student : R.string.edit));
        title.setTypeface(null, Typeface.BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        title.setTextColor(ContextCompat.getColor(this, R.color.dark));
        title.setPadding(spacing, spacing, spacing, 2 * spacing);
        content.addView(title);

        firstNameField = addField(content, R.string.student_first_name, InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        lastNameField = addField(content, R.string.student_last_name, InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        prefNameField = addField(content, R.string.student_preferred_name, InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // A variation of 0 leaves plain TYPE_CLASS_TEXT for the id.
        idField = addField(content, R.string.student_id, 0);
        emailField = addField(content, R.string.student_email, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        parent1Field = addField(content, R.string.student_parent1_email, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        parent2Field = addField(content, R.string.student_parent2_email, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        fields = new EditText[]{firstNameField, lastNameField, idField, prefNameField, emailField, parent1Field, parent2Field};

        Button saveButton = new Button(this);
        saveButton.setText(getString(R.string.save));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveStudent();
            }
        });
        content.addView(saveButton);

        if (savedInstanceState != null) {
            // Views made in code have no ids, so the platform keeps none of their text. The text
            // is put back here from onSaveInstanceState, ahead of the extras.
            studentKey = savedInstanceState.getString("sKey");
            for (int i = 0; i < fields.length; i++) {
                fields[i].setText(savedInstanceState.getString("field" + i));
            }
        } else if (newStudent) {
            // The prefill is empty when the extra is absent.
            firstNameField.setText(bundle.getString("loadNameString", ""));
        } else {
            // The row as subscribeMasterList built it: firstName = fName, lastName = lName, studentNumber = id.
            for (ReportRow row : GlobalVar.pendingRefs) {
                // Every row is checked and the last match wins; with no match the fields stay
                // blank.
                if (row.id.equals(studentKey)) {
                    firstNameField.setText(row.firstName);
                    lastNameField.setText(row.lastName);
                    // prefName, email and the two parent fields take strengths, summary, advice
                    // and teacherNote, the same fields that saveStudent writes them back to.
                    idField.setText(row.studentNumber);
                    prefNameField.setText(row.strengths);
                    emailField.setText(row.summary);
                    parent1Field.setText(row.advice);
                    parent2Field.setText(row.teacherNote);
                }
            }
        }

        setContentView(vertical);
    }

    EditText addField(LinearLayout parent, int hint, int variation) {
        TextInputLayout layout = new TextInputLayout(this);
        layout.setHint(getString(hint));
        layout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
        EditText field = new EditText(this);
        field.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // variation is ORed into TYPE_CLASS_TEXT, so callers pass only flags or variations, and
        // every field is a single line.
        field.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        field.setSingleLine(true);
        layout.addView(field);
        parent.addView(layout);
        return field;
    }

    /**
     * Writes the fields and finishes. With both names empty it only says so and stays open.
     */
    public void saveStudent() {
        String fName = firstNameField.getText().toString().trim();
        String lName = lastNameField.getText().toString().trim();
        // The trimmed names are joined, so one name alone is enough, and blank-only input such as
        // "  " counts as empty.
        if ((fName + lName).equals("")) {
            Toast.makeText(this, getString(R.string.student_name_missing), Toast.LENGTH_LONG).show();
            return;
        }
        // All the other values are trimmed before being stored as well.
        String id = idField.getText().toString().trim();
        String prefName = prefNameField.getText().toString().trim();
        String sEmail = emailField.getText().toString().trim();
        String p1Email = parent1Field.getText().toString().trim();
        String p2Email = parent2Field.getText().toString().trim();

        if (newStudent) {
            // The key is made only now, so leaving a new form without saving creates nothing.
            studentKey = database.getReference("users/" + auth.getUid() + "/masterList").push().getKey();
        }
        DatabaseReference studentRef = database.getReference("users/" + auth.getUid() + "/masterList/" + studentKey);
        // Each setValue is a separate write and touches only its own child of the student node.
        studentRef.child("fName").setValue(fName);
        studentRef.child("lName").setValue(lName);
        studentRef.child("id").setValue(id);
        studentRef.child("prefName").setValue(prefName);
        studentRef.child("sEmail").setValue(sEmail);
        studentRef.child("p1Email").setValue(p1Email);
        studentRef.child("p2Email").setValue(p2Email);
        // A classIndex of -1 means no class is selected, so a new student then goes only into
        // masterList.
        boolean joinClass = newStudent && GlobalVar.selection.classIndex != -1;
        if (joinClass) {
            database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.selection.classIndex).key + "/studentList/" + studentKey).setValue("a");
        }

        // Looked up after the writes: a live masterList listener may have replaced the lists.
        ReportRow row = null;
        for (ReportRow r : GlobalVar.pendingRefs) {
            if (r.id.equals(studentKey)) {
                row = r;
            }
        }
        if (row == null) {
            // A new row made by the constructor; all its fields are overwritten just below.
            row = new ReportRow(studentKey, fName, lName, id);
            GlobalVar.pendingRefs.add(row);
        }
        row.firstName = fName;
        row.lastName = lName;
        row.studentNumber = id;
        row.strengths = prefName;
        // For example, a preferred name "" and first name "Ann" give "Ann".
        row.displayName = prefName.equals("") ? fName : prefName;
        row.summary = sEmail;
        row.advice = p1Email;
        row.teacherNote = p2Email;

        GradeRecord record = null;
        // An edited student's record changes only if the student is already in the class list; a
        // record is added only for a new student joining the class.
        for (GradeRecord g : GlobalVar.studentList) {
            if (g.id.equals(studentKey)) {
                record = g;
            }
        }
        if (record == null && joinClass) {
            record = new GradeRecord(studentKey, fName, lName, id);
            GlobalVar.studentList.add(record);
        }
        if (record != null) {
            // Copied from row, so both lists end up with the same values.
            record.firstName = row.firstName;
            record.lastName = row.lastName;
            record.studentNumber = row.studentNumber;
            record.strengths = row.strengths;
            record.displayName = row.displayName;
            record.summary = row.summary;
            record.advice = row.advice;
            record.teacherNote = row.teacherNote;
        }
        // finish() does not wait for the Firebase writes, which complete asynchronously.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is saved too, because a new student's key exists only in this field once made.
        outState.putString("sKey", studentKey);
        for (int i = 0; i < fields.length; i++) {
            outState.putString("field" + i, fields[i].getText().toString());
        }
    }
}
