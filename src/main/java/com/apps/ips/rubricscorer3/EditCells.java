/*
 * An activity that edits one part of the shared rubric in GlobalVar.rubricData, chosen by the
 * "type" extra: a column header with its point level, a row header with its weight, one cell, or
 * the five comment slots of a row. onCreate reads the intent extras and builds the whole view tree
 * in code. It fills the fields from the saved instance state or, on a fresh start, from
 * rubricData, turning "#!" into line breaks and "*!" into commas. saveEdits writes the fields back
 * into rubricData in place, and it runs just before finish when the up arrow or back is used.
 * onSaveInstanceState stores the raw field text under the keys that onCreate reads back.
 */
package com.apps.ips.rubricscorer3;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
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

import java.text.DecimalFormat;

public class EditCells extends AppCompatActivity {
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    int defaultCount = 20;
    int privateMode = Context.MODE_PRIVATE;

    GlobalVar globals;
    /**
     * Pixels per dp, passed in by the caller as the "scale" extra rather than read from the
     * display; widthDp and paddingPx are derived from it.
     */
    float scale;
    /**
     * type is one of "columnHeader", "rowHeader", "cells" or "comments" and selects which editors
     * onCreate builds and which branch saveEdits and onSaveInstanceState take. For comments,
     * commentType "positive" selects quickComments and any other value selects phrases.
     */
    String type = "", deviceType, commentType;
    /**
     * columnIndex and rowIndex index straight into the rubricData lists without bounds checks, so
     * the caller must pass positions that exist.
     */
    int rubricIndex = 0, columnIndex = 0, rowIndex = 0, screenWidth, screenHeight, widthDp, paddingPx;

    TextInputLayout inputLayout, pointsLayout, weightLayout;
    EditText textField, pointsField, weightField;
    /**
     * Five slots, matching the five entries that saveEdits writes for each row of quickComments or
     * phrases.
     */
    TextInputLayout[] commentLayouts = new TextInputLayout[5];
    EditText[] commentFields = new EditText[5];

    public EditCells(){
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
        // The keyboard is hidden while the focused view still has its window token, before
        // saveEdits and finish tear the screen down.
        if (item.getItemId() == android.R.id.home) {
            View view = EditCells.this.getCurrentFocus();
            if (view != null) {  
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            saveEdits();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    // Line breaks are stored as "#!" in the rubric data
    public void saveEdits() {
        if(type.equals("columnHeader")) {
            // Text that is only whitespace is stored as an empty string; any other text is kept
            // untrimmed.
            if(textField.getText().toString().trim().equals("")) {
                globals.rubricData.comments.set(columnIndex, "");
            }
            else {
                // "\r\n" is replaced first so that a Windows line break becomes a single "#!" and
                // not two; for example "a\r\nb" is stored as "a#!b".
                globals.rubricData.comments.set(columnIndex, textField.getText().toString().replace("\r\n", "#!").replace("\n", "#!").replace("\r", "#!"));
            }
            // An empty points field falls back to the default level columnIndex + 1, so the third
            // column (index 2) gets 3.0. This check does not trim, so "  " goes on to the parse,
            // trims to "", throws, and also gets the default.
            if(pointsField.getText().toString().equals("")) {
                globals.rubricData.levels.set(columnIndex, Double.valueOf(columnIndex + 1));
            }
            else {
                try {
                    // A comma is accepted as the decimal separator, so "2,5" is stored as 2.5.
                    globals.rubricData.levels.set(columnIndex, Double.parseDouble(pointsField.getText().toString().trim().replace(",",".")));
                } catch (NumberFormatException e) {
                    globals.rubricData.levels.set(columnIndex, Double.valueOf(columnIndex + 1));
                }
            }
        }
        else if(type.equals("rowHeader")) {
            if(textField.getText().toString().trim().equals("")) {
                globals.rubricData.criteria.set(rowIndex, "");
            }
            else {
                globals.rubricData.criteria.set(rowIndex, textField.getText().toString().replace("\r\n", "#!").replace("\n", "#!").replace("\r", "#!"));
            }
            // A blank weight is stored as 0. The field only accepts digits, so parseInt fails only
            // on a value too large for an int.
            if(!weightField.getText().toString().equals("")) {
                try {
                    globals.rubricData.scores.set(rowIndex, Integer.parseInt(weightField.getText().toString() ));
                } catch (NumberFormatException e) {
                    // A weight too long for an int keeps the stored one.
                }
            }
            else {
                globals.rubricData.scores.set(rowIndex, 0);
            }
        }
        else if(type.equals("cells")) {
            // Cell text is stored even when it is empty or only whitespace; only the line breaks
            // are encoded.
            globals.rubricData.rows.get(rowIndex).set(columnIndex, textField.getText().toString().replace("\r\n", "#!").replace("\n", "#!").replace("\r", "#!"));
        }
        else if(type.equals("comments")) {
            // "positive" comments live in the quickComments list and all others in phrases. Every one of
            // the five slots is overwritten, blanks included.
            if(commentType.equals("positive")) {
                // Comment slots are stored on one line: "\r\n" and "\r" become two spaces and "\n"
                // becomes four spaces, with no "#!" marker.
                for (int j = 0; j < 5; j++) {
                    globals.rubricData.quickComments.get(rowIndex).set(j, commentFields[j].getText().toString().replace("\r\n", "  ").replace("\n", "    ").replace("\r", "  "));
                }
            }
            else {
                for (int j = 0; j < 5; j++) {
                    globals.rubricData.phrases.get(rowIndex).set(j, commentFields[j].getText().toString().replace("\r\n", "  ").replace("\n", "    ").replace("\r", "  "));
                }

            }
        }
    }

    /**
     * Shared by both back-navigation callbacks, so a back gesture saves the same way as the up
     * arrow but leaves the keyboard as it is.
     */
    public void saveAndClose() {
        saveEdits();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so that content draws behind the system bars; the toolbar's
        // insets listener below then pushes it down below the status bar.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        // API 33 and up uses the platform back dispatcher, and older versions use the androidx
        // one. Either way back saves before finishing, so an edit is not lost when the user leaves
        // with back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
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

        // The extras must be present, and deviceType and type must be non-null because equals is
        // called on them. commentType is read only on the comments path.
        Bundle extras = getIntent().getExtras();
        scale = extras.getFloat("scale");
        rubricIndex = extras.getInt("rubricID");
        deviceType = extras.getString("deviceType");
        type = extras.getString("type");
        columnIndex = extras.getInt("columnInt");
        rowIndex = extras.getInt("rowInt");
        commentType = extras.getString("commentType");

        // Phones and "stablet" devices are locked to portrait, which can still flip upside down
        // with the sensor; other device types keep the default orientation.
        if(deviceType.equals("phone") || deviceType.equals("stablet")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        Point size = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // For example, a 1440 px wide screen at scale 3.5 gives widthDp 411, and paddingPx is 5
        // dp, which is 17 px at that scale.
        widthDp = (int) (screenWidth / scale);
        paddingPx = (int) (5 * scale);

        Toolbar t = new Toolbar(this);
        t.setBackgroundColor(ContextCompat.getColor(this, R.color.lightbar));
        setSupportActionBar(t);
        t.setTitle("");
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackgroundColor(ContextCompat.getColor(this, R.color.lightbar));
        ll.addView(t);
        // Sets the toolbar's top margin to the status bar height. Returning CONSUMED stops the
        // insets from reaching other views.
        ViewCompat.setOnApplyWindowInsetsListener(t, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            Log.e("TAP4", "" + systemBars.top);
            Log.e("TAP4", "" + insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);

            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = systemBars.top;
            v.setLayoutParams(mlp);

            return WindowInsetsCompat.CONSUMED;
        });

        ScrollView sv = new ScrollView(this);
        ll.addView(sv);

        LinearLayout all = new LinearLayout(this);
        all.setOrientation(LinearLayout.HORIZONTAL);
        all.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout split = new LinearLayout(this);
        split.setOrientation(LinearLayout.VERTICAL);
        split.setPadding(paddingPx * 2, paddingPx, paddingPx * 2, paddingPx);

        // Wider than 700 dp, the editor column is fixed at 600 dp and centered by the horizontal
        // gravity of all; narrower screens use the full screen width in pixels. For example, 1600
        // px at scale 2 is 800 dp, which gives a 1200 px column.
        if(widthDp > 700) {
            split.setLayoutParams(new LinearLayout.LayoutParams((int) (600 * scale), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        else {
            split.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        all.addView(split);
        sv.addView(all);

        if(type.equals("columnHeader")) {
            // The level is shown with at most two decimals and no trailing zeros: 3.0 shows as
            // "3", 2.5 as "2.5" and 1.256 as "1.26".
            final DecimalFormat df = new DecimalFormat("#.##");
            df.setMinimumFractionDigits(0);
            df.setMaximumFractionDigits(2);

            inputLayout = new TextInputLayout(this);
            inputLayout.setHint(getString(R.string.hint_comment));
            inputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
            textField = new EditText(this);
            textField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            textField.setSingleLine(false);
            // After recreation the saved text takes priority over rubricData, so edits that have
            // not been saved survive a rotation.
            if(savedInstanceState != null) {
                textField.setText(savedInstanceState.getString("columnHeader"));
            }
            else {
                textField.setText(globals.rubricData.comments.get(columnIndex).replace("*!", ",").replace("#!", "\n"));
            }

            pointsLayout = new TextInputLayout(this);
            pointsLayout.setHint(getString(R.string.points));
            pointsLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
            pointsField = new EditText(this);
            pointsField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            pointsField.setSingleLine(true);
            if(savedInstanceState != null) {
                pointsField.setText(savedInstanceState.getString("columnPoints"));
            }
            else {
                pointsField.setText(df.format(globals.rubricData.levels.get(columnIndex)));
            }
            // Digits plus a decimal point only; saveEdits still accepts a comma if the keyboard
            // supplies one.
            pointsField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            inputLayout.addView(textField);
            pointsLayout.addView(pointsField);
            split.addView(inputLayout);
            split.addView(pointsLayout);

            textField.requestFocus();
        }
        if(type.equals("rowHeader")) {
            inputLayout = new TextInputLayout(this);
            inputLayout.setHint(getString(R.string.hint_comment));
            inputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
            textField = new EditText(this);
            textField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            textField.setSingleLine(false);
            if(savedInstanceState != null) {
                textField.setText(savedInstanceState.getString("rowHeader"));
            }
            else {
                textField.setText(globals.rubricData.criteria.get(rowIndex).replace("*!", ",").replace("#!", "\n"));
            }
            textField.requestFocus();

            weightLayout = new TextInputLayout(this);
            weightLayout.setHint(getString(R.string.weighting));
            weightLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
            weightField = new EditText(this);
            weightField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            // Integer-only input, matching the Integer.parseInt in saveEdits.
            weightField.setInputType(InputType.TYPE_CLASS_NUMBER);
            weightField.setSingleLine(true);
            if(savedInstanceState != null) {
                weightField.setText(savedInstanceState.getString("rowWeighting"));
            }
            else {
                // On a fresh start the field holds the current weight, so saving without edits
                // writes it back unchanged.
                weightField.setText(globals.rubricData.scores.get(rowIndex) + "");
            }

            inputLayout.addView(textField);
            weightLayout.addView(weightField);
            split.addView(inputLayout);
            // The weight field is only shown while the rubric uses weighting (useWeighting).
            if(globals.rubricData.useWeighting) {
                split.addView(weightLayout);
            }
        }
        if(type.equals("cells")) {
            inputLayout = new TextInputLayout(this);
            inputLayout.setHint(getString(R.string.cell));
            inputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
            textField = new EditText(this);
            textField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            textField.setSingleLine(false);
            textField.requestFocus();
            if(savedInstanceState != null) {
                textField.setText(savedInstanceState.getString("cells"));
            }
            else {
                textField.setText(globals.rubricData.rows.get(rowIndex).get(columnIndex).replace("*!", ",").replace("#!", "\n"));
            }
            inputLayout.addView(textField);
            split.addView(inputLayout);
        }

        if(type.equals("comments")) {
            // Builds all five fields first. The watcher on each one reads every entry of
            // commentFields, so all five must exist before any text is set.
            for (int j = 0; j < 5; j++) {
                commentLayouts[j] = new TextInputLayout(this);
                commentLayouts[j].setHint(getString(R.string.comment) + " " + (j + 1));
                commentLayouts[j].setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
                commentFields[j] = new EditText(this);
                commentFields[j].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                commentFields[j].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                commentFields[j].setSingleLine(false);
                commentFields[j].addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    // Strips line breaks and shows the filled fields plus one empty field
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Walks from the end so that deleting a character never shifts an index
                        // still to be checked; for example "ab\ncd\n" becomes "abcd". Each replace
                        // triggers this watcher again, and that inner call finds no line break
                        // left.
                        int blankIndex = 0;

                        for (int i = s.length(); i > 0; i--) {
                            if (s.subSequence(i - 1, i).toString().equals("\n")) {
                                s.replace(i - 1, i, "");
                            }
                        }

                        // blankIndex ends one past the last non-empty field, ignoring gaps. It is
                        // capped at 4 to stay inside the array. For example, with fields 0 and 2
                        // filled it is 3, so fields 0 to 3 show and field 4 is gone.
                        for (int i = 0; i < 5; i++) {
                            if (!commentFields[i].getText().toString().equals("")) {
                                blankIndex = i + 1;
                            }
                        }
                        if(blankIndex == 5) {
                            blankIndex = 4;
                        }
                        for (int i = 0; i < blankIndex + 1; i++) {
                            commentFields[i].setVisibility(View.VISIBLE);
                        }
                        for (int i = blankIndex + 1; i < 5; i++) {
                            commentFields[i].setVisibility(View.GONE);
                        }
                    }
                });
                commentLayouts[j].addView(commentFields[j]);
                split.addView(commentLayouts[j]);
            }
            // The start-up visibility uses the same rule as the watcher. It is worked out here
            // because each setText below runs the watchers while later fields are still unfilled.
            int blankIndex = 0;
            if(savedInstanceState != null) {
                for (int i = 0; i < 5; i++) {
                    commentFields[i].setText(savedInstanceState.getString("comments" + i));
                    if (!commentFields[i].getText().toString().equals("")) {
                        blankIndex = i + 1;
                    }
                }
            }
            else {
                for (int i = 0; i < 5; i++) {
                    if (commentType.equals("positive")) {
                        commentFields[i].setText(globals.rubricData.quickComments.get(rowIndex).get(i));
                    } else {
                        commentFields[i].setText(globals.rubricData.phrases.get(rowIndex).get(i));
                    }
                    if (!commentFields[i].getText().toString().equals("")) {
                        blankIndex = i + 1;
                    }
                }
            }
            // Everything is hidden first, then fields 0 to blankIndex are shown. With all five
            // slots empty, only the first field shows.
            for (int i = 0; i < 5; i++) {
                commentFields[i].setVisibility(View.GONE);
            }
            if(blankIndex == 5) {
                blankIndex = 4;
            }
            for (int i = 0; i < blankIndex + 1; i++) {
                commentFields[i].setVisibility(View.VISIBLE);
            }
            commentFields[0].requestFocus();
        }

        this.setContentView(ll);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(type.equals("columnHeader")) {
            outState.putString("columnHeader", textField.getText().toString());
            outState.putString("columnPoints", pointsField.getText().toString());
        }
        else if(type.equals("rowHeader")) {
            outState.putString("rowHeader", textField.getText().toString());
            outState.putString("rowWeighting", weightField.getText().toString());
        }
        else if(type.equals("cells")) {
            outState.putString("cells", textField.getText().toString());
        }
        else {
            for (int i = 0; i < 5; i++) {
                outState.putString("comments" + i, commentFields[i].getText().toString());
            }
        }
    }
}
