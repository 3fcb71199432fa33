package com.apps.ips.rubricscorer3;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {

    //Market and device
    String accountType = "Google";
    String deviceType;
    boolean busy = false;
    int columnCount = 3;

    //Database
    FirebaseDatabase database;
    DatabaseReference classesRef;
    DatabaseReference databaseRef;
    DatabaseReference scoresRef;
    DatabaseReference rubricRef;
    Query masterListQuery;
    private FirebaseAuth auth;
    private ValueEventListener authListener;
    private ValueEventListener masterListListenerRef;
    private ValueEventListener gradesListener;
    private ValueEventListener classesListener;
    private ValueEventListener dataListener;

    //Pro table
    static List studentScores = new ArrayList<>();
    int maxStudents = 20;
    String[] criterionTitles = new String[20];
    double[] criterionPoints = new double[20];
    GlobalVar globalVar;
    GoogleAccountCredential classroomCredential;

    //Animation
    private Animation animSlideOutLeft;
    private Animation animScaleIn;

    //Settings
    boolean isFirstRun;
    boolean includePhotos;
    int highScoreLimit;
    int activeRow;
    boolean isHorizontal;
    boolean emailPrimary;
    boolean rubricLoaded;
    boolean studentsLoaded;
    String pendingMessage;
    String currentKey;

    //Biometric
    boolean biometricAuthenticated;

    //Colors
    int[] levelColors;
    int[] textColors;
    int colorIndex;
    int colorGood;

    //Screen dimensions
    int screenWidth, screenWidth2;
    int basePadding;
    float density;

    //SharedPreferences
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    //layout
    LinearLayout mainLayout;
    LinearLayout headerLayout;
    LinearLayout contentLayout;
    LinearLayout dataLayout;
    LinearLayout buttonLayout;
    LinearLayout footerLayout;
    LinearLayout classLayout;
    LinearLayout rubricLayout;
    LinearLayout cellGroup;
    LinearLayout addStudentRow;
    LinearLayout chartRow;
    LinearLayout[] rowLayouts;
    NestedScrollView scrollView;
    TextView titleText;
    TextView addLabelText;
    ImageView logoImage;
    MaterialButton classButton;
    MaterialButton rubricButton;
    ExtendedFloatingActionButton actionFab;

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu1, menu);
        // Return true to display menu

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {


        int itemId = item.getItemId();

        if (itemId == R.id.action_send_feedback) {
            if (GlobalVar.selectedIndex >= 0)
                showAlert(getString(R.string.app_name), getString(R.string.server_lock) + "\n" + getString(R.string.options_next1));
            else
                showAlert(getString(R.string.app_name), getString(R.string.server_lock) + "\n" + getString(R.string.options_next2));
        }
        if (itemId == R.id.action_new_class) {
            Intent intent = new Intent(this, ManageStudents.class);
            intent.putExtra("deviceType", deviceType);
            intent.putExtra("market", accountType);
            startActivity(intent);
        }
        if (itemId == R.id.toolbar_btn_new_feedback) {
            Uri uri = Uri.parse("http://eepurl.com/YOUR_LIST_ID");
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
            return true;
        }
        if (itemId == R.id.action_settings) {
            Intent intent = new Intent(this,
                    SettingsMain.class);
            intent.putExtra("scale",
                    density);
            intent.putExtra("deviceType", deviceType);
            intent.putExtra("market", accountType);
            startActivity(intent);
            return true;
        }
        if (itemId == R.id.action_screenshot) {
            // Toggles the overlay: one tap builds it, the next hides cellGroup.
            if (!isHorizontal) {
                isHorizontal = true;
                buildOverlay();
            } else {
                cellGroup.setVisibility(View.GONE);
                isHorizontal = false;
            }

            return true;
        }

        if (itemId == R.id.action_share) {
            shareApp();
            return true;
        }

        if (itemId == R.id.action_feedback) {
            String url = "https://docs.google.com/forms/d/YOUR_FORM_ID/viewform";
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(rateIntent);
            return true;
        }


        if (itemId == R.id.action_help) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, "Regarding Rubric Scorer");
            i.setType("plain/text");
            startActivity(Intent.createChooser(i, getString(R.string.settings_help)));

            return true;
        }

        if (itemId == R.id.action_whats_new) {
            Intent intent = new Intent(this, WhatsNew.class);
            intent.putExtra("deviceType", deviceType);
            intent.putExtra("scale", density);
            startActivity(intent);
            return true;
        }

        if (itemId == R.id.action_rate) {
            String newUrl;
            // Any account type other than "Google" opens the Amazon store link.
            if (accountType.equals("Google"))
                newUrl = "market://details?id=com.apps.ips.rubricscorer3";
            else
                newUrl = "amzn://apps/android?p=com.apps.ips.rubricscorer3";
            Uri uri = Uri.parse(newUrl);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);

            startActivity(i);

            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem signin = menu.findItem(R.id.action_sign_in);
        MenuItem clear = menu.findItem(R.id.action_send_feedback);
        MenuItem share = menu.findItem(R.id.action_share);
        MenuItem screenshot = menu.findItem(R.id.action_screenshot);
        MenuItem addScores = menu.findItem(R.id.action_new_class);
        MenuItem newClass = menu.findItem(R.id.action_new_class);
        MenuItem settings = menu.findItem(R.id.action_settings);

        share.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.dark_icons), PorterDuff.Mode.MULTIPLY);
        screenshot.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.dark_icons), PorterDuff.Mode.MULTIPLY);
        addScores.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.dark_icons), PorterDuff.Mode.MULTIPLY);


        //==========================================
        //Check if the user is connected
        if (GlobalVar.selection.connected) {

            signin.setVisible(false);
            clear.setVisible(false);

            // The trial-days entry shows only for non-subscribers when not busy. A count above 15
            // hides it, and a negative index shows the clear-updates label instead.
            if (!globalVar.isSubscribed() && !busy) {
                if (GlobalVar.selectedIndex >= 0) {
                    if (GlobalVar.selectedIndex > 15)
                        clear.setVisible(false);
                    else {
                        clear.setVisible(true);
                        SpannableString s = new SpannableString(GlobalVar.selectedIndex + " " + "days");
                        s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.light_primary)), 0, s.length(), 0);
                        clear.setTitle(s);
                    }
                } else {
                    clear.setVisible(true);
                    SpannableString s = new SpannableString(getString(R.string.options_clear_updates));
                    s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.light_text)), 0, s.length(), 0);
                    clear.setTitle(s);
                }
            }
        } else {
            signin.setVisible(true);
            SpannableString s = new SpannableString(getString(R.string.sign_in_need_text));
            s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.light_warning)), 0, s.length(), 0);
            signin.setTitle(s);

            screenshot.setVisible(false);
            clear.setVisible(false);
            settings.setVisible(false);
            newClass.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            biometricAuthenticated = savedInstanceState.getBoolean("biometricIsAuthenticated");
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs only when the "useFingerPrint" preference is on and this instance has not already
        // launched the check.
        if (!biometricAuthenticated && prefs.getBoolean("useFingerPrint", false)) {

            BiometricManager biometricManager = BiometricManager.from(this);
            switch (biometricManager.canAuthenticate()) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    // The flag is set before the authentication screen starts, so the onResume
                    // that follows its return does not launch it again. It is kept in the saved
                    // state, so recreating the activity does not prompt again either. Any other
                    // canAuthenticate result leaves the flag false and starts nothing.
                    biometricAuthenticated = true;

                    Intent intent = new Intent(this, BiometricAuthentication.class);
                    intent.putExtra("scale", density);
                    startActivity(intent);
                    break;
            }
        }

        invalidateOptionsMenu();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onRestoreInstanceState.
        outState.putBoolean("biometricIsAuthenticated", biometricAuthenticated);
    }

    public void onStart() {

        super.onStart();

        auth = FirebaseAuth.getInstance();
        // Without a signed-in user the sign-in screen opens and the rest of onStart is skipped, so
        // no preferences are read and no listeners are attached on this pass.
        if (auth.getCurrentUser() == null) {
            Intent intent;

            intent = new Intent(MainActivity.this, SignIn.class);
            intent.putExtra("market", accountType);
            startActivity(intent);
            return;
        }

        //Get Current Key
        currentKey = prefs.getString("scoreFormat", " ,true,true,true,false,false,50, ");
        isFirstRun = prefs.getBoolean("pdfColor", true);
        includePhotos = prefs.getBoolean("pdfIncludePhoto", false);

        // The stored value needs integers in fields 1 and 2, or parseInt throws. With the default
        // " ,70,50," split drops the trailing empty field and gives [" ", "70", "50"], so
        // highScoreLimit is 70 and activeRow is 50.
        String[] scoreString = prefs.getString("scoreLimits", " ,70,50,").split(",");
        highScoreLimit = Integer.parseInt(scoreString[1]);
        activeRow = Integer.parseInt(scoreString[2]);

        parseSettings();



        //Manage RevCat
        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(CustomerInfo customerInfo) {
                if (customerInfo.getEntitlements().get("Premium") != null) {
                    if (customerInfo.getEntitlements().get("Premium").isActive()) {
                        globalVar.setSubscribed(true);
                    } else {
                        globalVar.setSubscribed(false);
                    }
                } else {
                    globalVar.setSubscribed(false);
                }
            }

            @Override
            public void onError(PurchasesError error) {
                // Error fetching purchaser info
            }
        });




        //Check if the user is connected
        database = FirebaseDatabase.getInstance();

        // ".info/connected" is the Realtime Database path that reports whether this client is
        // connected to the server. Each change refreshes the options menu so onPrepareOptionsMenu
        // can show or hide items.
        DatabaseReference connectedRef = database.getReference(".info/connected");
        connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                boolean connected = Boolean.TRUE.equals(snapshot.getValue(Boolean.class));
                if (connected) {
                    Log.d("TAP4", "connected");
                    GlobalVar.selection.connected = true;
                } else {
                    Log.d("TAP4", "not connected");
                    GlobalVar.selection.connected = false;
                }

                invalidateOptionsMenu();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.w("TAP4", "Listener was cancelled");
            }
        });


        refreshUi();

        // Pro users get less side padding on the chart row. With screenWidth2 1080 and basePadding
        // 4 on a narrow screen, the width is 1080/2 - 48 = 492 px versus 1080/2 - 72 = 468 px.
        // Screens 700 wide or more use 2/7 of the width instead of half.
        if (busy || globalVar.isSubscribed() || prefs.contains("visibleClasses")) {

            if (screenWidth < 700)
                chartRow.setLayoutParams(
                        new LinearLayout.LayoutParams(screenWidth2 / 2 - basePadding * 12, LinearLayout.LayoutParams.MATCH_PARENT
                        ));
            else {
                chartRow.setLayoutParams(
                        new LinearLayout.LayoutParams(screenWidth2 * 2 / 7 - basePadding * 12, LinearLayout.LayoutParams.MATCH_PARENT
                        ));
            }

        } else {
            //If not pro

            if (screenWidth < 700)
                chartRow.setLayoutParams(
                        new LinearLayout.LayoutParams(screenWidth2 / 2 - basePadding * 18, LinearLayout.LayoutParams.MATCH_PARENT
                        ));
            else {
                chartRow.setLayoutParams(
                        new LinearLayout.LayoutParams(screenWidth2 * 2 / 7 - basePadding * 18, LinearLayout.LayoutParams.MATCH_PARENT
                        ));
            }

        }


        //Check the time since last ask for review
        if (globalVar.isSubscribed()) {
            long lastDate = prefs.getLong("lastReviewPromptMS", -100);
            long currentDate = System.currentTimeMillis();
            // -100 marks a value that was never stored. The first subscribed launch only records
            // the current time, so the earliest prompt comes more than 60 days later.
            if (lastDate != -100) {
                // Converts milliseconds to whole days, truncated, at 86,400,000 ms per day. A gap
                // of 61.5 days gives 61 and prompts, while exactly 60 days does not.
                long daysCount = (currentDate - lastDate) / (1000 * 60 * 60 * 24);
                if (daysCount > 60) {
                    requestReview();
                }
            } else {
                prefsEditor.putLong("lastReviewPromptMS", System.currentTimeMillis());
                prefsEditor.commit();
            }
        }


        int firstRunCount = prefs.getInt("firstRunInt", 0);


        // First launch only: stores the run count, records the cloud-check time and shows the
        // notice dialog.
        if (firstRunCount < 1) {
            prefsEditor.putInt("firstRunInt", columnCount);
            prefsEditor.putLong("lastCloudCheck", System.currentTimeMillis());
            prefsEditor.commit();
            clearPlaceholder();
            isHorizontal = true;
            showNoticeDialog();

        }
        // On the very first launch firstRunCount is 0, so this block runs right after the one
        // above. Scores are normalized and the stored count is set to columnCount, but WhatsNew is
        // skipped. A later launch with a stored count from 1 to columnCount-1 (e.g. 2 when
        // columnCount is 3) also opens WhatsNew.
        if (firstRunCount < columnCount) {

            if (firstRunCount < 66) {
                ReportGenerator rg = new ReportGenerator();
                rg.normalizeStoredScores(this);
            }

            //store the current run count in the shared preferences
            prefsEditor.putInt("firstRunInt", columnCount);
            prefsEditor.commit();

            if (firstRunCount > 0) {
                //launch WhatsNew activity
                Intent intent = new Intent(this, WhatsNew.class);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("scale", density);
                startActivity(intent);

            }

        }

        refreshAccounts();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Remove all Firebase listeners
        if (classesRef != null && authListener != null) {
            classesRef.removeEventListener(authListener);
        }

        if (masterListQuery != null && masterListListenerRef != null) {
            masterListQuery.removeEventListener(masterListListenerRef);
        }

        if (databaseRef != null && gradesListener != null) {
            databaseRef.removeEventListener(gradesListener);
        }

        if (scoresRef != null && classesListener != null) {
            scoresRef.removeEventListener(classesListener);
        }

        if (rubricRef != null && dataListener != null) {
            rubricRef.removeEventListener(dataListener);
        }
    }

    public void resetFabAnimation() {

        addLabelText.startAnimation(animSlideOutLeft);
        // The label and row are animated away and made unclickable so they stop taking taps.
        addLabelText.setClickable(false);
        actionFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.red_bg)));
        Drawable img = getDrawable(R.drawable.fab_add);

        img.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        actionFab.setIcon(img);
        // Calling hide() then show() leaves the button visible and replays its show transition
        // with the new tint and icon.
        actionFab.hide();
        actionFab.show();
        addStudentRow.startAnimation(animScaleIn);
        addStudentRow.setClickable(false);

    }

    /**
     * levelColors must hold at least 10 entries. Indexes 0 to 9 run from greens through yellows
     * and oranges to reds.
     */
    public void initColorPalette() {

        levelColors[0] = Color.rgb(0, 144, 81);
        levelColors[1] = Color.rgb(0, 188, 106);
        levelColors[2] = Color.rgb(150, 202, 41);
        levelColors[3] = Color.rgb(232, 219, 71);
        levelColors[4] = Color.rgb(232, 181, 44);
        levelColors[5] = Color.rgb(232, 133, 35);
        levelColors[6] = Color.rgb(207, 102, 22);
        levelColors[7] = Color.rgb(232, 127, 107);
        levelColors[8] = Color.rgb(232, 52, 14);
        levelColors[9] = Color.rgb(221, 8, 40);

    }

    public boolean isValidEmail(String emailId) {
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(emailId);
        return matcher.matches();
    }

    public void rubricOptionsPopup(View view) {
        PopupMenu popup = new PopupMenu(this, view);

        boolean TAP4Exist = false;
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, which is
            // how installation is detected.
            getPackageManager().getApplicationInfo("com.apps.ips.teacheraidepro4", 0);
            TAP4Exist = true;
        } catch (PackageManager.NameNotFoundException e) {
            TAP4Exist = false;
        }

        List<String> keyList = new ArrayList<>();
        keyList.add(getString(R.string.rubric_options1));
        keyList.add(getString(R.string.rubric_options2));
        keyList.add(getString(R.string.rubric_options3));
        keyList.add(getString(R.string.toolbar_btn_rubric_preview));
        if (TAP4Exist)
            keyList.add(getString(R.string.assignment_options4));

        if (classroomCredential != null)
            if (classroomCredential.getSelectedAccountName() != null)
                keyList.add(getString(R.string.assignment_options5));
        keyList.add(getString(R.string.rubric_options5));

        for (int i = 0; i < keyList.size(); i++) {
            popup.getMenu().add(0, i, 0, keyList.get(i));
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == 0) {
                    Intent intent = new Intent(MainActivity.this, EditRubric.class);
                    intent.putExtra("scale", density);
                    intent.putExtra("deviceType", deviceType);
                    intent.putExtra("market", accountType);
                    intent.putExtra("rubricInt", GlobalVar.selection.rubricIndex);
                    // GlobalVar.selection.rubricIndex must be a valid index into GlobalVar.rubrics
                    // here.
                    intent.putExtra("rubricMasterId", GlobalVar.rubrics.get(GlobalVar.selection.rubricIndex).criterion);
                    startActivity(intent);
                }
                if (item.getItemId() == 1) {

                    if (busy || globalVar.isSubscribed()) {
                        confirmCopyRubric();
                    } else {

                        // Without a subscription, copying is allowed only from the first class
                        // (classIndex 0). Other classes show a notice instead.
                        if (GlobalVar.selection.classIndex != 0) {
                            showAlert(getString(R.string.app_name), getString(R.string.free_copying));
                        } else {
                            confirmCopyRubric();
                        }
                    }


                }
                if (item.getItemId() == 2) {

                    Intent intent = new Intent(MainActivity.this, Statistics.class);
                    intent.putExtra("scale", density);
                    intent.putExtra("deviceType", deviceType);
                    startActivity(intent);
                }
                if (item.getItemId() == 3) {
                    showPreview("blank");
                }

                // Items from index 4 onward are matched by title, not ID, because their positions
                // shift: the importer entry is added only when that package is installed, and the
                // Classroom entry only when an account is selected. Items 0 to 3 are always added
                // first, so their IDs stay fixed.
                if (item.getTitle().toString().equals(getString(R.string.assignment_options5))) {
                    Intent intent = new Intent(MainActivity.this, ManageClassroom.class);
                    intent.putExtra("scale", density);
                    intent.putExtra("deviceType", deviceType);
                    intent.putExtra("mode", "assignments");
                    startActivity(intent);
                }

                if (item.getTitle().toString().equals(getString(R.string.assignment_options4))) {
                    checkImporterInstalled();
                }
                if (item.getTitle().toString().equals(getString(R.string.rubric_options4))) {
                    showResetDialog();
                }

                if (item.getTitle().toString().equals(getString(R.string.rubric_options5))) {
                    showResetDialog2();
                }

                return true;
            }
        });

        popup.show();
    }

    public void selectClassPopup(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        for (int i = 0; i < GlobalVar.pendingNames.size(); i++) {
            popup.getMenu().add(0, i, 0, GlobalVar.pendingNames.get(i).label);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                //change node
                globalVar.selection.classIndex = (item.getItemId());

                classButton.setText(GlobalVar.pendingNames.get(globalVar.selection.classIndex).label);
                // A rubric index belongs to the previous class, so it is cleared to -1 until a
                // rubric is chosen again.
                globalVar.selection.rubricIndex = -1;
                observeStudents();

                actionFab.show();

                return true;
            }
        });

        popup.show();
    }

    public void selectRubricPopup(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        for (int i = 0; i < GlobalVar.rubrics.size(); i++) {
            popup.getMenu().add(0, i, 0, GlobalVar.rubrics.get(i).comment);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                //change node
                globalVar.selection.rubricIndex = (item.getItemId());

                rubricButton.setText(GlobalVar.rubrics.get(item.getItemId()).comment);
                // Cached rubric data and scores are dropped before observeRubric, so the previous
                // rubric's values are not shown for the new one.
                GlobalVar.rubricData = null;
                studentScores = null;
                observeRubric();

                actionFab.show();

                return true;
            }
        });

        popup.show();
    }

}
