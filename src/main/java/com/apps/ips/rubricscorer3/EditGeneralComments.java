/*
 * An activity that edits one free-text general comment for the student and rubric currently
 * selected in GlobalVar and writes it to Firebase Realtime Database under the signed-in user's
 * node. onCreate takes the starting text from the "comments" extra, turning "*!" into commas and
 * "#!" into line breaks. It shows the student's name and the rubric's comment above the field and
 * restores text that has not been saved from instance state. The up arrow and both back paths call
 * saveComments and then finish, so leaving by any of them writes the field's value.
 * onSaveInstanceState keeps the raw text across recreation.
 */
package com.apps.ips.rubricscorer3;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.EdgeToEdge;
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

public class EditGeneralComments extends AppCompatActivity {
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    int privateMode = MODE_PRIVATE;
    /**
     * Read from the display metrics in onCreate; widthDp, heightDp and paddingPx are derived from
     * it.
     */
    float density;
    GlobalVar globals;
    String deviceType, comments;
    int screenWidth, screenHeight, widthDp, heightDp, paddingPx;

    /**
     * database and auth are assigned in onCreate, so saveComments works only after onCreate has
     * run.
     */
    FirebaseDatabase database;
    private FirebaseAuth auth;

    TextInputLayout commentLayout;
    EditText commentField;

    public EditGeneralComments(){
        globals = GlobalVar.getInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_main_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden while the focused view still has its window token, then the
        // comment is saved and the screen closes.
        if (item.getItemId() == android.R.id.home) {
            View view = EditGeneralComments.this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            saveComments();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the field's text as typed to
     * users/<uid>/rubricDetails/<criterion>/scores/<student key>/generalComments. No "#!" or "*!"
     * encoding is applied on the way out.
     */
    public void saveComments() {
        // Reads the live field, not the comments extra, so whatever is on screen is what gets
        // written.
        String comments = commentField.getText().toString();
        // The path segments come from the current selection in GlobalVar, so selection.rubricIndex
        // and selection.selectedIndex must still point at valid entries when this runs.
        DatabaseReference myRef = database.getReference("users/" + auth.getUid() + "/rubricDetails/"
                + globals.rubrics.get(globals.selection.rubricIndex).criterion + "/scores/"
                + globals.studentList.get(globals.selection.selectedIndex).id + "/generalComments");
        // setValue replaces whatever was stored at that path. With persistence turned on in
        // GlobalVar.onCreate, the write is kept locally and synced when the device is online.
        myRef.setValue(comments);
    }

    public void saveAndClose() {
        saveComments();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        // 33 is Android 13. From there on the platform back dispatcher is used, and older versions
        // use the androidx one; both save before finishing.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    saveAndClose();
                }
            });
        }
        else {
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    saveAndClose();
                }
            });
        }

        prefs = getSharedPreferences("UserDB", privateMode);
        prefsEditor = prefs.edit();

        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();
        GlobalVar globals = GlobalVar.getInstance();

        // The extras must carry non-null deviceType and comments strings, because both have
        // methods called on them.
        final Bundle extras = getIntent().getExtras();
        deviceType = extras.getString("deviceType");
        comments = extras.getString("comments");

        this.density = this.getResources().getDisplayMetrics().density;
        paddingPx = (int) (5 * this.density);

        // Phones and "stablet" devices are locked to portrait, which can still flip with the
        // sensor; other device types keep the default orientation.
        if(deviceType.equals("phone") || deviceType.equals("stablet")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // For example, a 1080 px wide screen at density 2.625 gives widthDp 411.
        widthDp = (int) (screenWidth / density);
        heightDp = (int) (screenHeight / density);

        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.lightbar));
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setElevation(10);
        // Moves the toolbar below the status bar, which EdgeToEdge otherwise lets it draw under,
        // and consumes the insets.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            Log.e("TAP4", "" + systemBars.top);
            Log.e("TAP4", "" + insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.topMargin = systemBars.top;
            v.setLayoutParams(params);

            return WindowInsetsCompat.CONSUMED;
        });

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackgroundColor(ContextCompat.getColor(this, R.color.lightbar));
        ll.addView(toolbar);

        ScrollView sv = new ScrollView(this);
        ll.addView(sv);

        LinearLayout all = new LinearLayout(this);
        all.setOrientation(LinearLayout.HORIZONTAL);
        all.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout split = new LinearLayout(this);
        split.setOrientation(LinearLayout.VERTICAL);
        split.setGravity(Gravity.CENTER_HORIZONTAL);
        split.setPadding(paddingPx * 2, paddingPx, paddingPx * 2, paddingPx);
        // Wide screens get a 600 dp column centered by the horizontal gravity of all; others use
        // the full screen width in pixels.
        if (widthDp > 700) {
            split.setLayoutParams(new LinearLayout.LayoutParams((int) (600 * density), ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            split.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        all.addView(split);
        sv.addView(all);

        TextView name = new TextView(this);
        name.setGravity(Gravity.CENTER);
        name.setTextSize(18);
        // Shown as "Last, First" for the student at selection.selectedIndex, the same entry whose
        // id saveComments uses in the path.
        name.setText(globals.studentList.get(globals.selection.selectedIndex).lastName + ", " + globals.studentList.get(globals.selection.selectedIndex).firstName);
        TextView rubric = new TextView(this);
        rubric.setGravity(Gravity.CENTER);
        rubric.setTextSize(16);
        // The selected rubric's comment text is the heading above the field, with extra bottom
        // padding of 15 dp.
        rubric.setText(globals.rubrics.get(globals.selection.rubricIndex).comment);
        rubric.setPadding(0, 0, 0, paddingPx * 3);
        name.setTextColor(ContextCompat.getColor(this, R.color.darkText1));
        rubric.setTextColor(ContextCompat.getColor(this, R.color.darkText1));

        commentLayout = new TextInputLayout(this);
        commentLayout.setHint(getString(R.string.generalComments));
        commentLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
        commentField = new EditText(this);
        commentField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        commentField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        commentField.setSingleLine(false);
        commentField.requestFocus();
        commentLayout.addView(commentField);

        split.addView(name);
        split.addView(rubric);
        split.addView(commentLayout);

        // Saved state takes priority over the extra, so text typed before a rotation is kept.
        if(savedInstanceState != null) {
            commentField.setText(savedInstanceState.getString("comments"));
        }
        else {
            commentField.setText(comments.replace("*!", ",").replace("#!", "\n"));
        }

        this.setContentView(ll);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("comments", commentField.getText().toString());
    }
}
