/*
 * Builds a settings screen entirely in code, showing the grading options held in GlobalVar's
 * shared selection and writing each edit to the Firebase Realtime Database under
 * "users/<uid>/settings". onCreate reads the device type and density scale from the launching
 * intent. It then lays out four cards (grading methods, minimum score, rubric saving, score
 * ranges) in a centered scroll view and sets switch states and labels from the selection. Switch
 * clicks write their checked state directly to the database. Tappable labels open dialogs or a
 * popup that validate input, update the selection and the label, and then write the new value.
 */
package com.apps.ips.rubricscorer3;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Every listener, dialog and popup is created from callbacks registered in onCreate, so the view
 * fields below must be assigned there before any of them can run.
 */
public class SettingsMainDisplay extends AppCompatActivity {
  /**
   * Used only for getUid, which builds the "users/<uid>/settings" path that every write in this
   * screen targets.
   */
  private FirebaseAuth auth;
  FirebaseDatabase database;
  /**
   * selection is reached both as GlobalVar.selection and as globalVars.selection; both name the
   * same static field, so an edit through either form is seen by the other.
   */
  GlobalVar globalVars = GlobalVar.getInstance();

  /**
   * Taken from the "deviceType" extra; "phone" and "stablet" lock the screen to portrait, and the
   * value is forwarded unchanged to the grade scale screen.
   */
  String deviceType;
  /**
   * Density factor from the "scale" extra, used to turn dp sizes into pixels. For example, with
   * scale 2.0 the 180 dp label column becomes 360 px.
   */
  float scale;
  int screenWidth;
  int screenHeight;
  /**
   * Screen width in dp, compared with 480 to decide whether the content column gets a fixed width.
   */
  int screenWidthDp;

  /**
   * Base gap of 5 dp in pixels, multiplied throughout for padding and swatch sizes. For example,
   * scale 2.0 gives 10 px, so 3 * spacing is 30 px.
   */
  int spacing;

  /**
   * Shows the current aggregate method; selectAveragePopup rewrites it when the user picks another
   * method.
   */
  TextView averageMethodText;

  SwitchCompat averageSwitch;
  SwitchCompat letterGradeSwitch;
  SwitchCompat percentSwitch;
  SwitchCompat totalSwitch;

  SwitchCompat pdfColorSwitch;
  SwitchCompat pdfPhotoSwitch;

  /**
   * These are fields rather than locals because dialog callbacks and updateRangeLabels change them
   * after onCreate has returned.
   */
  SwitchCompat minPercentSwitch;
  TextView minPercentText;
  TextView upperRangeText;
  TextView midRangeText;
  TextView lowerRangeText;

  /**
   * Explains the grading methods. The positive and neutral buttons each open a web page through
   * ACTION_VIEW, and OK only dismisses the dialog.
   */
  public void showGradingHelpDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.settings_grading_methods)).setMessage(getString(R.string.settings_power_law))
        .setCancelable(true).setPositiveButton(getString(R.string.general_learn_more), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        Uri uri = Uri.parse("https://help.powerschool.com/t5/Learning-Standards-Based-Grading/What-is-the-Power-Law/ta-p/455");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
      }
    }).setNeutralButton(getString(R.string.general_view_video), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        Uri uri = Uri.parse("https://www.youtube.com/watch?v=9eb1u6U7LKc");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
      }
    }).setNegativeButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Edits the pass threshold. The field is prefilled with passThreshold. On Done the text is
   * parsed as an int; success updates the selection, minPercentText and the "minPercentInt" key,
   * while failure shows an error and keeps the old value.
   */
  public void showMinPercentDialog() {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    LinearLayout linlay = new LinearLayout(this);
    linlay.setOrientation(LinearLayout.HORIZONTAL);
    // Left and bottom get triple padding. For example, scale 2.0 gives 30, 10, 10 and 30 px.
    linlay.setPadding(3 * spacing, spacing, spacing, 3 * spacing);
    // 230 dp in pixels, half of which becomes the field width. For example, scale 2.0 gives 460
    // px, so the field is 230 px wide.
    int width = (int) (230 * scale);

    final EditText input = new EditText(this);
    input.setHint(getString(R.string.general_percentage));
    input.setText(GlobalVar.selection.passThreshold + "");
    input.setWidth(width / 2);
    // TYPE_CLASS_NUMBER without the signed or decimal flags makes the keyboard offer plain digits,
    // so typed text reaches parseInt as digits or as empty.
    input.setInputType(InputType.TYPE_CLASS_NUMBER);
    input.setSingleLine(true);

    builder.setTitle(getString(R.string.general_minimum_grade));

    linlay.addView(input);
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    // Forces the soft keyboard open as the dialog appears. A forced keyboard stays up after the
    // dialog closes, which is why both buttons hide it again explicitly.
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);

    builder.setView(linlay);
    builder.setPositiveButton(getString(R.string.general_done), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        //Check if the input is a valid number... otherwise show an error
        try {
          // Empty text, or a digit string past the int range such as 9999999999, throws
          // NumberFormatException. That skips the three updates below and goes straight to the
          // error alert.
          int minPercent = Integer.parseInt(input.getText().toString());
          // The selection is set first so that the label and the database both receive the same
          // parsed value.
          globalVars.selection.passThreshold = minPercent;
          minPercentText.setText(minPercent + "%");

          // The settings node is addressed per user by uid; setValue replaces only the named child
          // and leaves the other settings keys untouched.
          DatabaseReference settingRef = database.getReference("users/" + auth.getUid() + "/settings");
          settingRef.child("minPercentInt").setValue(globalVars.selection.passThreshold);
        } catch (NumberFormatException e) {
          showAlert(getString(R.string.general_error), getString(R.string.general_must_be_number));
        }

        //Always execute at end
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Runs after both the success and the error branch, because the dialog closes on Done
        // either way and would otherwise leave the forced keyboard showing.
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
      }
    });

    //Cancel button... need to close keyboard
    builder.setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
      // Cancel changes nothing and only has to undo the forced keyboard opened above.
      public void onClick(DialogInterface dialog, int whichButton) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
      }
    });

    AlertDialog alert = builder.create();
    alert.show();
    // Focus is requested after show so the caret lands in the field and the forced keyboard types
    // into it.
    input.requestFocus();
  }

  /**
   * Edits one of the two cutoffs that split scores into three bands: "upper" edits highScore and
   * any other value edits lowScore. Both branches keep lowScore strictly below highScore.
   */
  public void showRangeDialog(final String rangeType) {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    LinearLayout linlay = new LinearLayout(this);
    linlay.setOrientation(LinearLayout.HORIZONTAL);
    linlay.setPadding(3 * spacing, spacing, spacing, 3 * spacing);
    int width = (int) (230 * scale);

    final EditText input = new EditText(this);
    input.setHint(getString(R.string.general_percentage));
    // Only the exact string "upper" selects highScore; the mid row passes "lower", which falls to
    // the else branch.
    if (rangeType.equals("upper")) {
      input.setText(GlobalVar.selection.highScore + "");
    } else {
      input.setText(GlobalVar.selection.lowScore + "");
    }
    input.setWidth(width / 2);
    input.setInputType(InputType.TYPE_CLASS_NUMBER);
    input.setSingleLine(true);

    builder.setTitle(getString(R.string.settings_cutoff));

    linlay.addView(input);
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);

    builder.setView(linlay);
    builder.setPositiveButton(getString(R.string.general_done), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        //Check if the input is a valid number... otherwise show an error
        int rangeCutoff = -100;
        try {
          rangeCutoff = Integer.parseInt(input.getText().toString());
        } catch (NumberFormatException e) {
        }
        if (rangeCutoff != -100) {
          if (rangeType.equals("upper")) {
            // The upper cutoff must stay strictly above lowScore. For example, with lowScore 60,
            // an entry of 61 is accepted and 60 is rejected with the too-high message.
            if (rangeCutoff > globalVars.selection.lowScore) {
              globalVars.selection.highScore = rangeCutoff;

              DatabaseReference settingRef = database.getReference("users/" + auth.getUid() + "/settings");
              // The upper cutoff is stored under "scoreUpperRange".
              settingRef.child("scoreUpperRange").setValue(globalVars.selection.highScore);
              // All three labels are refreshed because the mid label shows both cutoffs.
              updateRangeLabels();
            } else {
              showAlert(getString(R.string.general_error), getString(R.string.settings_percentage_too_high));
            }
          } else {
            // The lower cutoff must stay strictly below highScore. For example, with highScore 80,
            // entering 70 saves lowScore 70 and the labels become ">= 80%", "70% - 80%" and "<
            // 70%".
            if (rangeCutoff < globalVars.selection.highScore) {
              globalVars.selection.lowScore = rangeCutoff;

              DatabaseReference settingRef = database.getReference("users/" + auth.getUid() + "/settings");
              // The lower cutoff is stored under "scoreMidRange", the key paired with
              // "scoreUpperRange" for the two band edges.
              settingRef.child("scoreMidRange").setValue(globalVars.selection.lowScore);
              updateRangeLabels();
            } else {
              showAlert(getString(R.string.general_error), getString(R.string.settings_percentage_too_low));
            }
          }
        } else {
          showAlert(getString(R.string.general_error), getString(R.string.general_must_be_number));
        }
        //Always execute at end
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the forced keyboard after any outcome: saved, out of order, or not a number.
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
      }
    });

    //Cancel button... need to close keyboard
    builder.setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
      // As in the threshold dialog, cancel only closes the keyboard and leaves both cutoffs as
      // they were.
      public void onClick(DialogInterface dialog, int whichButton) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
      }
    });

    AlertDialog alert = builder.create();
    alert.show();
    input.requestFocus();
  }

  /**
   * Explains the rubric PDF options. One button opens a help website through ACTION_VIEW, and OK
   * dismisses the dialog.
   */
  public void showPdfHelpDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.settings_rubric_pdf_title)).setMessage(getString(R.string.settings_rubric_pdf))
        .setCancelable(true).setPositiveButton(getString(R.string.general_learn_more_website), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        Uri uri = Uri.parse("https://help.example/learn.html");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
      }
    }).setNegativeButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Shared one-button error dialog used by both numeric dialogs when validation fails.
   */
  public void showAlert(String title, String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(title).setMessage(message).setCancelable(true)
        .setNegativeButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Derives three band labels from two cutoffs. For example, highScore 85 and lowScore 70 give ">=
   * 85%", "70% - 85%" and "< 70%". The three text fields must already exist, or this throws.
   */
  public void updateRangeLabels() {
    upperRangeText.setText(">= " + globalVars.selection.highScore + "%");
    midRangeText.setText(globalVars.selection.lowScore + "% - " + globalVars.selection.highScore + "%");
    lowerRangeText.setText("< " + globalVars.selection.lowScore + "%");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Enabled before super.onCreate so the window draws behind the system bars; the toolbar inset
    // listener below keeps the toolbar clear of the status bar.
    EdgeToEdge.enable(SettingsMainDisplay.this);
    super.onCreate(savedInstanceState);
    TypedValue outValue = new TypedValue();
    // Resolves the theme's selectableItemBackground. Its resourceId becomes the background of each
    // tappable label and icon so they show touch feedback.
    getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

    database = FirebaseDatabase.getInstance();
    auth = FirebaseAuth.getInstance();
    Bundle bundle = this.getIntent().getExtras();
    // The screen expects both "deviceType" and "scale" extras in the launching intent, because
    // nearly every size below is derived from them.
    deviceType = bundle.getString("deviceType");
    scale = bundle.getFloat("scale");
    if (deviceType.equals("phone") || deviceType.equals("stablet")) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
    spacing = (int) (scale * 5);
    Point size = new Point();
    // getSize returns the display size in pixels, and dividing by scale gives dp. For example,
    // 1080 px at scale 2.625 is 411 dp, which takes the narrow layout.
    this.getWindowManager().getDefaultDisplay().getSize(size);
    screenWidth = size.x;
    screenHeight = size.y;
    screenWidthDp = (int) (screenWidth / scale);

    LinearLayout vertical = new LinearLayout(this);

    vertical.setOrientation(LinearLayout.VERTICAL);
    vertical.setBackgroundColor(ContextCompat.getColor(this, R.color.lightest));

    //Page is a centered, scrollable section
    LinearLayout pageLayout = new LinearLayout(this);
    pageLayout.setOrientation(LinearLayout.VERTICAL);
    pageLayout.setClipToPadding(false);
    ScrollView scrollView = new ScrollView(this);
    scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // fillViewport stretches the wrapper to the full scroll height, so the content column can be
    // centered even when the cards are shorter than the screen.
    scrollView.setFillViewport(true);
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setGravity(Gravity.CENTER_HORIZONTAL);
    content.setClipToPadding(false);
    content.setElevation(5);
    // On screens wider than 480 dp the column is fixed at 450 dp, and the wrapper's horizontal
    // gravity centers it. For example, 800 dp at scale 2.0 gives a 900 px column. Narrower screens
    // keep default params with the same padding.
    if (screenWidthDp > 480) {
      content.setLayoutParams(new LinearLayout.LayoutParams((int) (450 * scale), LinearLayout.LayoutParams.WRAP_CONTENT));
      content.setPadding(2 * spacing, spacing, 2 * spacing, spacing);
    } else {
      content.setPadding(2 * spacing, spacing, 2 * spacing, spacing);
    }
    LinearLayout wrapper = new LinearLayout(this);
    wrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    wrapper.setGravity(Gravity.CENTER_HORIZONTAL);

    wrapper.addView(content);
    scrollView.addView(wrapper);
    pageLayout.addView(scrollView);

    Toolbar toolbar = new Toolbar(this);

    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.lightest));
    // The toolbar must be installed as the action bar before getSupportActionBar is called, or
    // that call has no bar to return.
    setSupportActionBar(toolbar);
    toolbar.setTitle("");

    getSupportActionBar().setDisplayShowTitleEnabled(false);
    // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which closes the screen.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    vertical.addView(toolbar);

    ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
      Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
      // The cast holds because the toolbar was already added to a LinearLayout, whose layout
      // params extend MarginLayoutParams.
      ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

      // Pushes the toolbar below the status bar by its inset height; returning CONSUMED stops the
      // insets from reaching the toolbar's children.
      mlp.topMargin = insets.top;
      v.setLayoutParams(mlp);

      // Return CONSUMED if you don't want current View to continue propagate the insets
      return WindowInsetsCompat.CONSUMED;
    });

    //Tint the overflow menu icon of the toolbar
    Drawable overflowDrawable = toolbar.getOverflowIcon();
    if (overflowDrawable != null) {
      // The icon is wrapped and mutated before tinting so the dark gray tint applies only to this
      // toolbar's copy.
      overflowDrawable = DrawableCompat.wrap(overflowDrawable);
      DrawableCompat.setTint(overflowDrawable.mutate(), Color.DKGRAY);
      toolbar.setOverflowIcon(overflowDrawable);
    }

    // col1w is the shared 180 dp label column, which keeps the switches aligned across rows.
    int col1w = (int) (180 * scale);
    int headerPad = (int) (5 * scale);
    TextView gradeMethodHeader = new TextView((this));
    gradeMethodHeader.setWidth(col1w);
    gradeMethodHeader.setText(getString(R.string.general_grading));
    gradeMethodHeader.setTypeface(null, Typeface.BOLD);
    gradeMethodHeader.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 18);
    gradeMethodHeader.setPadding(headerPad, headerPad, headerPad, headerPad);
    gradeMethodHeader.setTextColor(ContextCompat.getColor(this, R.color.dark));

    // A single rounded drawable is set as the background of all four cards.
    GradientDrawable sectionBackground = new GradientDrawable();
    sectionBackground.setCornerRadius(10 * scale);
    sectionBackground.setColor(ContextCompat.getColor(this, R.color.lightest_3));

    LinearLayout gradeMethodsCard = new LinearLayout(this);
    gradeMethodsCard.setOrientation(LinearLayout.VERTICAL);
    gradeMethodsCard.setPadding(spacing, spacing, spacing, spacing);
    gradeMethodsCard.setBackground(sectionBackground);

    //PERCENTAGE GRADE CONVERSION
    LinearLayout percentConversionRow = new LinearLayout(this);
    percentConversionRow.setOrientation(LinearLayout.HORIZONTAL);
    percentConversionRow.setPadding(spacing, 0, spacing, 0);
    percentConversionRow.setBackgroundResource(R.drawable.row_background);

    TextView percentConversionTitle = new TextView((this));
    percentConversionTitle.setWidth(col1w);
    percentConversionTitle.setText(getString(R.string.settings_percent_conversion));
    percentConversionTitle.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 18);
    percentConversionTitle.setPadding(3 * spacing, spacing, spacing, 0);
    percentConversionTitle.setTextColor(ContextCompat.getColor(this, R.color.dark));

    letterGradeSwitch = new SwitchCompat(this);
    // Writes "scoreLetterGrade". An OnClickListener fires on user taps but not on the setChecked
    // calls further down, so loading initial state writes nothing.
    letterGradeSwitch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DatabaseReference settingRef = database.getReference("users/" + auth.getUid() + "/settings");
        settingRef.child("scoreLetterGrade").setValue(letterGradeSwitch.isChecked());
      }
    });

    TextView gradeScaleText = new TextView((this));
    gradeScaleText.setText(getString(R.string.settings_grade_scale));
    gradeScaleText.setBackgroundResource(outValue.resourceId);
    gradeScaleText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 18);
    gradeScaleText.setTextColor(ContextCompat.getColor(this, R.color.dark_2));
    gradeScaleText.setPadding(3 * spacing, 0, 3 * spacing, 0);
    gradeScaleText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens the grade scale screen, forwarding the same two extras this screen itself expects.
        Intent startIntent = new Intent(SettingsMainDisplay.this, SettingsGradeScale.class);
        startIntent.putExtra("scale", scale);
        startIntent.putExtra("deviceType", deviceType);
        startActivity(startIntent);
      }
    });

    percentConversionRow.addView(percentConversionTitle);
    percentConversionRow.addView(letterGradeSwitch);
    percentConversionRow.addView(gradeScaleText);

    //AVERAGE
    LinearLayout statsRow = new LinearLayout(this);
    statsRow.setOrientation(LinearLayout.HORIZONTAL);
    statsRow.setGravity(Gravity.CENTER_VERTICAL);
    statsRow.setPadding(spacing, 0, spacing, 0);
    statsRow.setBackgroundResource(R.drawable.row_background);

    TextView statsLabel = new TextView((this));
    statsLabel.setWidth(col1w);
    statsLabel.setText(getString(R.string.general_average));
    statsLabel.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 18);
    statsLabel.setPadding(3 * spacing, 0, spacing, 0);
    statsLabel.setTextColor(Color.rgb(30, 30, 30));
    statsLabel.setTextColor(ContextCompat.getColor(this, R.color.dark));

    averageSwitch = new SwitchCompat(this);
    averageSwitch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DatabaseReference settingRef = database.getReference("users/" + auth.getUid() + "/settings");
        // Writes the average switch to "scoreAverage"; the choice between mean and power is stored
        // separately under "scoreAverageMethod".
        settingRef.child("scoreAverage").setValue(averageSwitch.isChecked());
      }
    });

    averageMethodText = new TextView((this));
    averageMethodText.setWidth((int) (90 * scale));
    // Only the exact value "mean" shows the mean label; any other aggregateMethod value shows
    // power.
    if (globalVars.selection.aggregateMethod.equals("mean")) {
      averageMethodText.setText(getString(R.string.general_mean));
    } else {
      averageMethodText.setText(getString(R.string.general_power));
    }
    averageMethodText.setPadding(0, 0, 0, 0);
    averageMethodText.setBackgroundResource(outValue.resourceId);
    averageMethodText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 16);
    averageMethodText.setTextColor(ContextCompat.getColor(this, R.color.dark_2));
    averageMethodText.setPadding(3 * spacing, 0, 3 * spacing, 0);
    averageMethodText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The label itself is passed as the popup's anchor, so the menu opens next to it.
        selectAveragePopup(averageMethodText);
      }
    });

    ImageView gradingHelpIcon = new ImageView(this);
    gradingHelpIcon.setImageResource(R.drawable.ic_info_black_24dp);
    gradingHelpIcon.setBackgroundResource(outValue.resourceId);
    // MULTIPLY tints the black info icon to the dark_2 color used by the other tappable items.
    gradingHelpIcon.setColorFilter(ContextCompat.getColor(this, R.color.dark_2), android.graphics.PorterDuff.Mode.MULTIPLY);
    gradingHelpIcon.setPadding(spacing, 2 * spacing, spacing, 2 * spacing);
    gradingHelpIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showGradingHelpDialog();
      }
    });

    statsRow.addView(statsLabel);
    statsRow.addView(averageSwitch);
    statsRow.addView(averageMethodText);
    statsRow.addView(gradingHelpIcon);

    //PERCENTAGE SCORE
    LinearLayout percentScoreRow = new LinearLayout(this);
    percentScoreRow.setOrientation(LinearLayout.HORIZONTAL);
    percentScoreRow.setPadding(spacing, 0, spacing, 0);
    percentScoreRow.setBackgroundResource(R.drawable.row_background);

    TextView percentScoreTitle = new TextView((this));
    percentScoreTitle.setWidth(col1w);
    percentScoreTitle.setText(getString(R.string.general_percentage));
    percentScoreTitle.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 18);
    percentScoreTitle.setPadding(3 * spacing, 0, spacing, 0);
    percentScoreTitle.setTextColor(ContextCompat.getColor(this, R.color.dark));

    percentSwitch = new SwitchCompat(this);
    percentSwitch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DatabaseReference settingRef = database.getReference("users/" + auth.getUid() + "/settings");
        // Writes "scorePercent" on each user tap.
        settingRef.child("scorePercent").setValue(percentSwitch.isChecked());
      }
    });
    percentScoreRow.addView(percentScoreTitle);
    percentScoreRow.addView(percentSwitch);

    //TOTAL
    LinearLayout totalScoreRow = new LinearLayout(this);
    totalScoreRow.setOrientation(LinearLayout.HORIZONTAL);
    totalScoreRow.setPadding(spacing, 0, spacing, 0);

    TextView totalScoreTitle = new TextView((this));
    totalScoreTitle.setWidth(col1w);
    totalScoreTitle.setText(getString(R.string.general_total));
    totalScoreTitle.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 18);
    totalScoreTitle.setPadding(3 * spacing, 0, spacing, 0);
    totalScoreTitle.setTextColor(ContextCompat.getColor(this, R.color.dark));

    totalSwitch = new SwitchCompat(this);
    totalSwitch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DatabaseReference settingRef = database.getReference("users/" + auth.getUid() + "/settings");
        // Writes "scoreTotal" on each user tap.
        settingRef.child("scoreTotal").setValue(totalSwitch.isChecked());
      }
    });
    totalScoreRow.addView(totalScoreTitle);
    totalScoreRow.addView(totalSwitch);

    gradeMethodsCard.addView(percentConversionRow);
    gradeMethodsCard.addView(statsRow);
    gradeMethodsCard.addView(percentScoreRow);
    gradeMethodsCard.addView(totalScoreRow);

    content.addView(gradeMethodHeader);
    content.addView(gradeMethodsCard);

    // Checked states are applied only after all four switches exist. Because setChecked does not
    // trigger their click listeners, this reload sends nothing to the database.
    averageSwitch.setChecked(globalVars.selection.showAverage);
    letterGradeSwitch.setChecked(globalVars.selection.showLetterGrade);
    percentSwitch.setChecked(globalVars.selection.showPercent);
    totalSwitch.setChecked(globalVars.selection.showTotal);

    TextView passThresholdHeader = new TextView((this));
    passThresholdHeader.setWidth(col1w);
    passThresholdHeader.setText(getString(R.string.general_miniumum_score));
    passThresholdHeader.setTypeface(null, Typeface.BOLD);
    passThresholdHeader.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 18);
    passThresholdHeader.setPadding(headerPad, 3 * headerPad, headerPad, headerPad);
    passThresholdHeader.setTextColor(ContextCompat.getColor(this, R.color.dark));

    LinearLayout passThresholdCard = new LinearLayout(this);
    passThresholdCard.setOrientation(LinearLayout.VERTICAL);
    passThresholdCard.setBackground(sectionBackground);

    LinearLayout thresholdRow = new LinearLayout(this);
    thresholdRow.setGravity(Gravity.CENTER_VERTICAL);
    thresholdRow.setOrientation(LinearLayout.HORIZONTAL);

    // Its text is set later from passThreshold; a tap opens showMinPercentDialog, whose Done
    // handler rewrites the label in the same "N%" form.
    minPercentText = new TextView((this));
    minPercentText.setWidth(col1w);
    minPercentText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 18);
    minPercentText.setPadding(3 * spacing, spacing, spacing, spacing);
    minPercentText.setTextColor(ContextCompat.getColor(this, R.color.dark_2));
    minPercentText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showMinPercentDialog();
      }
    });

    minPercentSwitch = new SwitchCompat(this);
    minPercentSwitch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DatabaseReference settingRef = database.getReference("users/" + auth.getUid() + "/settings");
        // Writes the minimum score switch to "minPercentBool".
        settingRef.child("minPercentBool").setValue(minPercentSwitch.isChecked());
      }
    });

    ImageView pdfHelpIcon = new ImageView(this);
    pdfHelpIcon.setImageResource(R.drawable.ic_info_black_24dp);
    pdfHelpIcon.setBackgroundResource(outValue.resourceId);
    pdfHelpIcon.setColorFilter(ContextCompat.getColor(this, R.color.dark_2), android.graphics.PorterDuff.Mode.MULTIPLY);
    pdfHelpIcon.setPadding(spacing, 3 * spacing, spacing, 3 * spacing);
    // The PDF help icon sits in the minimum score row and opens the rubric PDF explanation.
    pdfHelpIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showPdfHelpDialog();
      }
    });

    thresholdRow.addView(minPercentText);
    thresholdRow.addView(minPercentSwitch);
    thresholdRow.addView(pdfHelpIcon);
    passThresholdCard.addView(thresholdRow);
    content.addView(passThresholdHeader);
    content.addView(passThresholdCard);

    TextView rubricSaverHeader = new TextView((this));
    rubricSaverHeader.setWidth(col1w);
    rubricSaverHeader.setTypeface(null, Typeface.BOLD);
    rubricSaverHeader.setText(getString(R.string.settings_saving_rubrics));
    rubricSaverHeader.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 18);
    rubricSaverHeader.setTextColor(ContextCompat.getColor(this, R.color.dark));
    rubricSaverHeader.setPadding(headerPad, 3 * headerPad, headerPad, headerPad);

    LinearLayout rubricSaverCard = new LinearLayout(this);
    rubricSaverCard.setOrientation(LinearLayout.VERTICAL);
    rubricSaverCard.setBackground(sectionBackground);

    LinearLayout showScoresRow = new LinearLayout(this);
    showScoresRow.setOrientation(LinearLayout.HORIZONTAL);
    showScoresRow.setPadding(spacing, spacing, spacing, spacing);
    showScoresRow.setBackgroundResource(R.drawable.row_background);

    TextView showScoresText = new TextView((this));
    // These labels are wider than col1w to fit longer text. For example, scale 2.0 gives 360 + 200
    // = 560 px.
    showScoresText.setWidth(col1w + 20 * spacing);
    showScoresText.setText(getString(R.string.settings_show_scores));
    showScoresText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 18);
    showScoresText.setPadding(3 * spacing, spacing, spacing, spacing);
    showScoresText.setTextColor(ContextCompat.getColor(this, R.color.dark));

    pdfColorSwitch = new SwitchCompat(this);
    pdfColorSwitch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DatabaseReference settingRef = database.getReference("users/" + auth.getUid() + "/settings");
        // Writes "pdfColor" on each user tap.
        settingRef.child("pdfColor").setValue(pdfColorSwitch.isChecked());
      }
    });

    showScoresRow.addView(showScoresText);
    showScoresRow.addView(pdfColorSwitch);
    rubricSaverCard.addView(showScoresRow);

    LinearLayout pdfPhotoRow = new LinearLayout(this);
    pdfPhotoRow.setOrientation(LinearLayout.HORIZONTAL);
    pdfPhotoRow.setPadding(spacing, spacing, spacing, spacing);

    TextView pdfPhotoText = new TextView((this));
    pdfPhotoText.setWidth(col1w + 20 * spacing);
    pdfPhotoText.setText(getString(R.string.settings_include_photo));
    pdfPhotoText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 18);
    pdfPhotoText.setPadding(3 * spacing, spacing, spacing, spacing);
    pdfPhotoText.setTextColor(ContextCompat.getColor(this, R.color.dark));

    pdfPhotoSwitch = new SwitchCompat(this);
    pdfPhotoSwitch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DatabaseReference settingRef = database.getReference("users/" + auth.getUid() + "/settings");
        // Writes "pdfIncludePhoto" on each user tap.
        settingRef.child("pdfIncludePhoto").setValue(pdfPhotoSwitch.isChecked());
      }
    });

    pdfPhotoRow.addView(pdfPhotoText);
    pdfPhotoRow.addView(pdfPhotoSwitch);
    rubricSaverCard.addView(pdfPhotoRow);

    content.addView(rubricSaverHeader);
    content.addView(rubricSaverCard);

    // Same pattern here: the states come from pdfColor, pdfIncludePhoto and useMinPercent, while clicks
    // write pdfColor, pdfIncludePhoto and minPercentBool.
    pdfColorSwitch.setChecked(globalVars.selection.pdfColor);
    pdfPhotoSwitch.setChecked(globalVars.selection.pdfIncludePhoto);
    minPercentSwitch.setChecked(globalVars.selection.useMinPercent);
    // The label uses the same "N%" format the threshold dialog writes after an edit.
    minPercentText.setText(globalVars.selection.passThreshold + "%");

    TextView rangesHeader = new TextView((this));
    rangesHeader.setWidth(col1w);
    rangesHeader.setText(getString(R.string.settings_ranges));
    rangesHeader.setTypeface(null, Typeface.BOLD);
    rangesHeader.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 18);
    rangesHeader.setPadding(headerPad, 3 * headerPad, headerPad, headerPad);
    rangesHeader.setTextColor(ContextCompat.getColor(this, R.color.dark));

    LinearLayout rangesCard = new LinearLayout(this);
    rangesCard.setOrientation(LinearLayout.VERTICAL);
    rangesCard.setBackground(sectionBackground);

    LinearLayout upperRangeRow = new LinearLayout(this);
    upperRangeRow.setOrientation(LinearLayout.HORIZONTAL);
    upperRangeRow.setPadding(3 * spacing, spacing, spacing, spacing);
    upperRangeRow.setGravity(Gravity.CENTER_VERTICAL);
    upperRangeRow.setBackgroundResource(R.drawable.row_background);

    TextView upperRangeImage = new TextView(this);
    // Each band swatch is a square 6 * spacing (30 dp) on a side, filled with a fixed color.
    upperRangeImage.setWidth(6 * spacing);
    upperRangeImage.setHeight(6 * spacing);
    upperRangeImage.setBackgroundColor(Color.rgb(71, 176, 69));
    upperRangeImage.setPadding(spacing, spacing, spacing, spacing);

    upperRangeText = new TextView(this);
    upperRangeText.setPadding(3 * spacing, spacing, 2 * spacing, spacing);
    upperRangeText.setWidth(col1w);
    upperRangeText.setBackgroundResource(outValue.resourceId);
    upperRangeText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 18);
    upperRangeText.setTextColor(ContextCompat.getColor(this, R.color.dark_2));
    upperRangeText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The top band's label edits highScore.
        showRangeDialog("upper");
      }
    });

    upperRangeRow.addView(upperRangeImage);
    upperRangeRow.addView(upperRangeText);

    LinearLayout midRangeRow = new LinearLayout(this);
    midRangeRow.setOrientation(LinearLayout.HORIZONTAL);
    midRangeRow.setGravity(Gravity.CENTER_VERTICAL);
    midRangeRow.setPadding(3 * spacing, spacing, spacing, spacing);
    midRangeRow.setBackgroundResource(R.drawable.row_background);

    TextView midRangeImage = new TextView(this);
    midRangeImage.setWidth(6 * spacing);
    midRangeImage.setHeight(6 * spacing);
    midRangeImage.setBackgroundColor(Color.rgb(225, 211, 46));
    midRangeImage.setPadding(spacing, spacing, spacing, spacing);

    midRangeText = new TextView(this);
    midRangeText.setPadding(3 * spacing, spacing, 2 * spacing, spacing);
    midRangeText.setWidth(col1w);
    midRangeText.setBackgroundResource(outValue.resourceId);
    midRangeText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 18);
    midRangeText.setTextColor(ContextCompat.getColor(this, R.color.dark_2));
    midRangeText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The middle band's label edits lowScore, the cutoff that the middle band shares with the
        // bottom band.
        showRangeDialog("lower");
      }
    });

    midRangeRow.addView(midRangeImage);
    midRangeRow.addView(midRangeText);

    LinearLayout lowerRangeRow = new LinearLayout(this);
    lowerRangeRow.setOrientation(LinearLayout.HORIZONTAL);
    lowerRangeRow.setPadding(3 * spacing, spacing, spacing, spacing);

    TextView lowerRangeImage = new TextView(this);
    lowerRangeImage.setWidth(6 * spacing);
    lowerRangeImage.setHeight(6 * spacing);
    lowerRangeImage.setBackgroundColor(Color.rgb(232, 41, 30));
    lowerRangeImage.setPadding(spacing, spacing, spacing, spacing);

    // The bottom row gets no click listener; its single bound, lowScore, is edited through the
    // middle row.
    lowerRangeText = new TextView(this);
    lowerRangeText.setPadding(3 * spacing, spacing, 2 * spacing, spacing);
    lowerRangeText.setWidth(col1w);
    lowerRangeText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 18);
    lowerRangeText.setTextColor(ContextCompat.getColor(this, R.color.dark));

    lowerRangeRow.addView(lowerRangeImage);
    lowerRangeRow.addView(lowerRangeText);

    rangesCard.addView(upperRangeRow);
    rangesCard.addView(midRangeRow);
    rangesCard.addView(lowerRangeRow);
    // Called only after all three range labels have been created, since updateRangeLabels writes
    // to each of them.
    updateRangeLabels();

    content.addView(rangesHeader);
    content.addView(rangesCard);

    //Opens the system details page of this app
    Button appSettingsButton = new Button(this);
    appSettingsButton.setText("App Settings");
    appSettingsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens the system app-details page for this package through a "package:" URI.
        Uri packageUri = Uri.parse("package:com.apps.ips.rubricscorer3");
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        startActivity(intent);
      }
    });
    content.addView(appSettingsButton);

    vertical.addView(pageLayout);
    // The content view is set last, once the whole view tree has been assembled.
    setContentView(vertical);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) { //inflate this menu; this adds items to the action bar if it's present.
    // Inflates close_help_menu into the toolbar; returning true makes the menu visible.
    getMenuInflater().inflate(R.menu.close_help_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();  //Handle action bar item clicks
    // The toolbar's up arrow finishes the screen; every other item id is passed on to the
    // superclass.
    if (id == android.R.id.home) {
      finish();
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Offers the two aggregate methods. Item id 0 maps to "mean" and id 1 to "power"; picking either
   * updates the selection, the label and "scoreAverageMethod".
   */
  public void selectAveragePopup(View v) {
    PopupMenu popup = new PopupMenu(this, v);
    String[] popupLabels = new String[2];
    popupLabels[0] = getString(R.string.general_mean);
    popupLabels[1] = getString(R.string.general_power);
    popup.getMenu().add(0, 0, 0, popupLabels[0]);
    popup.getMenu().add(0, 1, 0, popupLabels[1]);
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() { //Registering popup with OnMenuItemClickListener
      public boolean onMenuItemClick(MenuItem item) {

        int id = item.getItemId();
        // Item ids were set equal to the label indices in the add calls above, so the ids alone
        // identify the choice.
        if (id == 0) {
          globalVars.selection.aggregateMethod = "mean";
          averageMethodText.setText(getString(R.string.general_mean));
        }
        if (id == 1) {
          globalVars.selection.aggregateMethod = "power";
          averageMethodText.setText(getString(R.string.general_power));
        }

        // Runs after either branch and stores the current aggregateMethod, so re-picking the same
        // method simply rewrites the same value.
        DatabaseReference scoreRef = database.getReference("users/" + auth.getUid() + "/settings");
        scoreRef.child("scoreAverageMethod").setValue(globalVars.selection.aggregateMethod);
        // Returning true marks the click as handled.
        return true;
      }
    });
    popup.show(); //showing popup menu
  }
}
