package com.apps.ips.rubricscorer3;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.classroom.Classroom;
import com.google.api.services.gmail.Gmail;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Main screen. It holds the rubric grid, the student list, the Firebase user data and the Google
 * service clients built from the signed-in account.
 */
public class MainActivity extends AppCompatActivity {

    // firebase and google sign in
    private FirebaseAuth auth;
    FirebaseDatabase database;
    DatabaseReference databaseRef;
    GoogleSignInAccount signInAccount;

    // global variables
    GlobalVar globalVar;
    LinearLayout contentLayout2, contentLayout3, contentLayout4, bottomLayout, footerLayout;
    LinearLayout addStudentRow, headerLayout2;
    String accountName, accountType = "Google";
    GoogleAccountCredential accountCredential;
    Gmail gmailService;
    boolean gmailReady;
    private static final String[] gmailScopes = new String[] {"https://www.googleapis.com/auth/gmail.send"};
    boolean busy = false, docsInstalled, dialogVisible;
    String deviceType;
    int baseTextSize, screenWidth;
    float density;
    String pendingMessage;

    // create arrays to store the data
    int maxStudents = 20;
    /**
     * Both arrays are sized from maxStudents when the activity is constructed. Changing
     * maxStudents afterwards does not resize them.
     */
    String[] labels = new String[maxStudents];
    double[] scores = new double[maxStudents];
    /**
     * Static, so every instance shares this list. Its elements are cast to StudentRecord when a
     * score is formatted.
     */
    static List studentScores = new ArrayList<>();

    // title bar
    TextView titleText;

    // criteria area
    TextView[] rowTitles, rowSubtitles, rowButtons, addSlotLabels;
    TextView commentsText;
    TextView[] cellTitles, cellSubtitles, cellScores;
    TextView[][] cellTexts;
    LinearLayout[] rowLayouts;

    // student area
    private Animation animFadeIn, animSlideInLeft;
    ExtendedFloatingActionButton actionFab;

    // bottom app bar
        // add label button
        TextView addLabelText;

    // options menu
    ImageView classOptionsIcon;
    NestedScrollView scrollView;
    LinearLayout[] valueColorLayout;

    // buttons and messages
    MaterialButton studentButton, classButton, secondaryButton;
    TypedValue typedValue;
    SharedPreferences.Editor prefsEditor;
    TextView noStudentsText;

    // score format and gmail
    String currentFileId;
    boolean busy2;
    final HttpTransport httpTransport;
    final JsonFactory jsonFactory;

    // google classroom
    GoogleAccountCredential classroomCredential;
    Classroom classroomService;
    long lastBackupTime;

    // confirmation dialog
    public void showConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed by back or an outside tap, so the user must choose a
        // button.
        builder.setCancelable(false);
        builder.setTitle(getString(2131886211));
        builder.setMessage(getString(2131886253));
        builder.setPositiveButton(getString(2131886243), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                performConfirmedAction();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {/* do nothing */}
        });
        builder.create().show();
    }

    // rate sheet
    public void showRateSheet() {

        // create views
        BottomSheetDialog dialog;
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet, null);

        // bottom layout background color
        LinearLayout bottomLayout = sheetView.findViewById(R.id.linearLayout);
        bottomLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.bgBottom));

        // create new bottom sheet dialog
        dialog = new BottomSheetDialog(this);
        dialog.setContentView(sheetView);
        // Tapping outside or pressing back closes the sheet without rating.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        // title
        TextView textViewMessage = sheetView.findViewById(R.id.titleText);
        textViewMessage.setText(getString(R.string.rate));
        textViewMessage.setTextColor(Color.rgb(130, 130, 130));
        // body
        TextView bodyText = sheetView.findViewById(R.id.bodyText);
        bodyText.setVisibility(View.VISIBLE);
        bodyText.setText(getString(R.string.ratedialog));
        bodyText.setTextColor(Color.rgb(130, 130, 130));
        // hidden body
        LinearLayout metaLayout = sheetView.findViewById(R.id.metaLayoutWithLabels);
        metaLayout.setVisibility(View.VISIBLE);
        // button 1
        TextView determineThis = sheetView.findViewById(R.id.determineText);
        determineThis.setText(getString(R.string.rate2));
        determineThis.setTextColor(ContextCompat.getColor(this, R.color.rateLink));
        determineThis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("");
                if (accountType.equals("Google")) {
                    uri = Uri.parse("market://details?id=com.example.reviewapp");
                } else if (accountType.equals("Amazon")) {
                    uri = Uri.parse("amzn://apps/android?p=com.example.reviewapp");
                }
                Intent ratingIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(ratingIntent);
                dialog.dismiss();
            }
        });
        // button 2
        TextView determineOther = sheetView.findViewById(R.id.determinespinText);
        determineOther.setText(getString(R.string.cancel));
        determineOther.setVisibility(View.VISIBLE);
        determineOther.setTypeface(null, Typeface.BOLD);
        determineOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();

        // limit width on large devices (tablets, etc...)
        int maxDialogSize = 500;
        if (screenWidth > maxDialogSize) {
            int dpWidth = (int)(maxDialogSize * density);
            // The width cap is in pixels: 500 times density, so a density of 2.0 gives 1000 px.
            // The height stays MATCH_PARENT.
            Objects.requireNonNull(dialog.getWindow()).setLayout(dpWidth, WindowManager.LayoutParams.MATCH_PARENT);
        }

    }

    // create folders
    public void createFolders() {

        // create folders if doesn't exist
        File folder1 = new File(getExternalFilesDir(null) + "/UserBackup");
        File folder2 = new File(getExternalFilesDir(null) + "/AutoBackup");
        File folder3 = new File(getExternalFilesDir(null) + "/PDF");
        File folder4 = new File(getExternalFilesDir(null) + "/Templates");
        File folder5 = new File(getExternalFilesDir(null) + "/RubricPhotos");
        File folder6 = new File(getExternalFilesDir(null) + "/CSVExport");
        File folder7 = new File(getExternalFilesDir(null) + "/Sync");
        File folder8 = new File(getExternalFilesDir(null) + "/RubricAudio");
        // mkdirs also creates any missing parent folders. Its result is not checked, so a folder
        // that fails to be created goes unnoticed here.
        if (!folder1.exists()) {
            folder1.mkdirs();
        }
        if (!folder2.exists()) {
            folder2.mkdirs();
        }
        if (!folder4.exists()) {
            folder4.mkdirs();
        }
        if (!folder3.exists()) {
            folder3.mkdirs();
        }
        if (!folder6.exists()) {
            folder6.mkdirs();
        }
        if (!folder5.exists()) {
            folder5.mkdirs();
        }
        if (!folder8.exists()) {
            folder8.mkdirs();
        }
        if (!folder7.exists()) {
            folder7.mkdirs();
        }

        // create a share graphic
        File file = new File(getExternalFilesDir(null) + "/sharegraphic.jpg");
        // The graphic is written only once. An existing file is never regenerated, even if the
        // drawable changes.
        if (!file.exists()) {
            // The drawable must be a BitmapDrawable for this cast to work. The image is scaled to
            // 1024x500 whatever its own aspect ratio.
            Bitmap inputBitmap = ((BitmapDrawable)ContextCompat.getDrawable(this, R.drawable.sharegraphic)).getBitmap();
            Bitmap outputBitmap = Bitmap.createScaledBitmap(inputBitmap, 1024, 500, true);
            FileOutputStream outStream;
            try {
                outStream = new FileOutputStream(file);
                // The image is saved as JPEG at quality 90.
                outputBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                outStream.flush();
                outStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    // format the score of a student
    public String formatScore(int position) {
        // "#.##" keeps at most two decimals and drops trailing zeros: 7.456 gives "7.46" and 8.0
        // gives "8". "#.#" gives "87.3" for 87.26.
        DecimalFormat simpleFormat1 = new DecimalFormat("#.##");
        DecimalFormat simpleFormat2 = new DecimalFormat("#.#");
        ReportGenerator reportGenerator = new ReportGenerator();
        // The student's score list is copied into a primitive array. Each element is unboxed, so a
        // null entry would throw.
        double[] studentArray = new double[((StudentRecord) studentScores.get(position)).scores.size()];
        for (int i = 0; i < ((StudentRecord) studentScores.get(position)).scores.size(); i++) {
            List<Double> param = ((StudentRecord) studentScores.get(position)).scores;
            double iterator = param.get(i);
            studentArray[i] = iterator;
        }
        double[] scoreArray = reportGenerator.calculateScores(GlobalVar.rubricData, studentArray);
        Log.e("RUB3", "" + scoreArray[0]);

        // currentFileId picks the score format and must not be null. "custom" and "percent" both
        // read slot 1, "total" reads slot 2, and anything else reads slot 0.
        if (currentFileId.equals("custom")) {
            return reportGenerator.getCustomGrade(scoreArray[1]);
        } else if (currentFileId.equals("total")) {
            return simpleFormat1.format(scoreArray[2]);
        } else if (currentFileId.equals("percent")) {
            return simpleFormat2.format(scoreArray[1]);
        } else {
            return simpleFormat1.format(scoreArray[0]);
        }
    }

    // request for review
    public void requestReview() {

        // get in-app-review manager
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // update shared preferences
                prefsEditor.putLong("lastReviewPromptMS", System.currentTimeMillis()).commit();

                // launch flow
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
                flow.addOnCompleteListener(task1 -> {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, continue the flow from here.
                });

            }
        });

    }

    // function for popup messages
    public void showMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {/* do nothing */}
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // update text sizes
    public void updateTextSizes() {

        // update text sizes
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize + 2);
        // The view arrays must have at least as many entries as there are levels and criteria.
        // Sizes are offsets from baseTextSize: with a base of 14, titles get 16, subtitles 13,
        // scores 15 and cells 14.
        for (int i =0; i < GlobalVar.rubricData.levels.size(); i++) {
            cellTitles[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize + 2);
            cellSubtitles[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize - 1);
            cellScores[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize + 1);
        }
        for (int i =0; i < GlobalVar.rubricData.criteria.size(); i++) {
            rowTitles[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize + 2);
            rowSubtitles[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize - 1);
            addSlotLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
            rowButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize + 1);
        }
        for (int i =0; i < GlobalVar.rubricData.criteria.size(); i++) {
            for (int j =0; j < GlobalVar.rubricData.levels.size(); j++) {
                cellTexts[i][j].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
            }
        }
        commentsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize + 1);

    }

    // google services prompt
    public void showGoogleServicesPrompt(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.connect), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // takes user to Google services sign in screen
                        Intent googleSettings = new Intent(MainActivity.this, SettingsGoogleServices.class);
                        googleSettings.putExtra("scale", density);
                        googleSettings.putExtra("deviceType", deviceType);
                        startActivity(googleSettings);
                    }
                })
                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /* do nothing */
                    }
                });
        AlertDialog myCustomDialog = builder.create();
        myCustomDialog.show();
    }

    // check the expire date of this user
    public void checkExpireDate() {

        // get expire date (in seconds)
        database.getReference("users/" + auth.getUid() + "/expireDate")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            double expireDate = Double.parseDouble(snapshot.getValue().toString());
                            int daysLeft = (int) ((expireDate * 1000.0 - System.currentTimeMillis()) / 8.64E07);
                            GlobalVar.selectedIndex = daysLeft;
                            // The stored expiry is in seconds, so it is scaled by 1000 to compare
                            // with currentTimeMillis, and 8.64E07 is the milliseconds in one day.
                            // The cast truncates toward zero, so 1.9 days left gives 1 and half a
                            // day past expiry gives 0, not -1. Example: an expiry 10 days ahead
                            // gives 864,000,000 / 86,400,000 = 10.
                            if (daysLeft < 0 && expireDate > 9.467136E08) {
                                // 9.467136E11 is the fixed cutoff 9.467136E08 scaled from seconds
                                // to milliseconds. The day count is then taken from the cutoff
                                // rather than from the stored date.
                                GlobalVar.selectedIndex = (int) ((9.467136E11 - System.currentTimeMillis()) / 8.64E07);
                                // Writing the cutoff itself makes the next read fail the
                                // "expireDate > cutoff" test, because the values are equal. So
                                // this reset runs at most once per stored date.
                                database.getReference("users/" + auth.getUid() + "/expireDate").setValue(9.467136E08);
                            }
                            invalidateOptionsMenu();
                            loadSettings();
                        } else {
                            GlobalVar.selectedIndex = 30;
                            long timeNow = System.currentTimeMillis() / 1000;
                            // New users get 30 days: 3600 * 24 * 30 = 2,592,000 seconds. It is
                            // added to the current time in seconds so it matches the unit read
                            // back above.
                            long timeExpire = 3600 * 24 * 30;
                            database.getReference("users/" + auth.getUid() + "/expireDate").setValue(timeNow + timeExpire);
                            // create Default class
                            ScheduledExecutorService threadpool = Executors.newSingleThreadScheduledExecutor();
                            createDefaultClass();
                            // loadSettings runs about 200 ms later on the executor's thread, not
                            // the main thread. Calling shutdown right after schedule still lets
                            // this delayed task run, because a ScheduledThreadPoolExecutor keeps
                            // existing delayed tasks by default.
                            threadpool.schedule(() -> loadSettings(), 200, TimeUnit.MILLISECONDS);
                            threadpool.shutdown();
                            boolean active = GlobalVar.selection.active;
                        }
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {}
                });

    }

    // confirm copy rubric
    public void confirmCopyRubric() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.copyrubric))
                .setMessage(getString(R.string.copyrubric2))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.copy), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        copyRubric();
                    }
                })
                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /* do nothing */
                    }
                });
        AlertDialog myCustomDialog = builder.create();
        myCustomDialog.show();

    }

    // refresh accounts credentials
    public void refreshAccounts() {

        // gmail
        signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount != null) {
            // Gmail is built only when the send scope is already granted. The existing credential
            // object is reused here, so one must already exist from an earlier pass through the
            // other branches.
            if (GoogleSignIn.hasPermissions(signInAccount, new Scope("https://www.googleapis.com/auth/gmail.send"))) {
                accountName = signInAccount.getEmail();
                accountCredential.setSelectedAccountName(signInAccount.getEmail());
                gmailService = new Gmail.Builder(httpTransport, jsonFactory, accountCredential)
                        .setApplicationName(getString(R.string.app_name))
                        .build();
                gmailReady = true;
            } else {
                // Without the scope, the account is cleared and a fresh credential is built. This
                // makes gmailReady false until the user grants access.
                accountName = null;
                accountCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(gmailScopes))
                        .setBackOff(new ExponentialBackOff());
                gmailService = null;
                gmailReady = false;
            }
        } else {
            accountName = null;
            accountCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(gmailScopes))
                    .setBackOff(new ExponentialBackOff());
            gmailService = null;
            gmailReady = false;
        }

        // google classroom
        if (signInAccount != null) {
            // Classroom is enabled only if all seven scopes are granted. Missing any one of them
            // leaves classroomService null.
            if (GoogleSignIn.hasPermissions(signInAccount,
                    new Scope("https://www.googleapis.com/auth/classroom.rosters.readonly"),
                    new Scope("https://www.googleapis.com/auth/classroom.courses.readonly"),
                    new Scope("https://www.googleapis.com/auth/classroom.profile.emails"),
                    new Scope("https://www.googleapis.com/auth/classroom.profile.photos"),
                    new Scope("https://www.googleapis.com/auth/classroom.student-submissions.students.readonly"),
                    new Scope("https://www.googleapis.com/auth/classroom.coursework.students"),
                    new Scope("https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly"))) {
                // pendingMessage holds the signed-in email while Classroom access is available,
                // and null otherwise.
                pendingMessage = signInAccount.getEmail();
                classroomCredential.setSelectedAccountName(signInAccount.getEmail());
                classroomService = new Classroom.Builder(httpTransport, jsonFactory, classroomCredential)
                        .setApplicationName(getString(R.string.app_name))
                        .build();
            } else {
                pendingMessage = null;
                classroomService = null;
                classroomCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(classroomScopes))
                        .setBackOff(new ExponentialBackOff());
            }
        } else {
            pendingMessage = null;
            classroomService = null;
            classroomCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(classroomScopes))
                    .setBackOff(new ExponentialBackOff());
        }

    }

    // update buttons
    public void updateButtons() {

        // animate label and FAB
        addLabelText.setClickable(true);
        addLabelText.startAnimation(animSlideInLeft);
        actionFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.rateLink)));
        Drawable checkBg = getDrawable(R.drawable.check_line_50);
        // -1 is opaque white, and multiplying by white leaves the icon's own colors unchanged.
        checkBg.setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        actionFab.setIcon(checkBg);
        // The label turns green only when not busy, not subscribed, and a class other than index 0
        // is selected.
        if (!busy && !globalVar.isSubscribed() && GlobalVar.selection.selectedClass != 0) {
            addLabelText.setTextColor(ContextCompat.getColor(this, R.color.green));
        } else {
            addLabelText.setTextColor(ContextCompat.getColor(this, R.color.textColorGood));
        }
        actionFab.hide();
        actionFab.show();

        addStudentRow.setClickable(true);
        addStudentRow.startAnimation(animFadeIn);

    }

    // check to see if docs app is installed
    public void checkDocsApp() {
        // The dialog flag is reset on every check, not only when the app is missing.
        dialogVisible = false;
        docsInstalled = false;
        try {
            // getApplicationInfo throws when the package is absent, which leaves docsInstalled
            // false.
            getPackageManager().getApplicationInfo("com.google.android.apps.docs", 0);
            docsInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    // phrase popup
    public void showPhrasesMenu(View v, EditText et, int k) {
        String[] commentList = new String[5];
        for (int i = 0; i < 5; i++) {
            commentList[i] = "";
        }
        for (int i = 0; i < 5; i++) {
            // Each phrase set at index k must hold at least five non-null strings. The equals
            // checks below would fail on null, and get(i) fails on a shorter list.
            commentList[i] = (String) ((List) GlobalVar.rubricData.phrases.get(k)).get(i);
        }

        // check to make sure there are comments to display
        int totalComments = 0;
        for (int i = 0; i < 5; i++) {
            if (!commentList[i].equals("")) {
                totalComments += 1;
            }
        }

        if (totalComments > 0) {
            PopupMenu popup = new PopupMenu(this, v);
            for (int i = 0; i < 5; i++) {
                if (!commentList[i].equals("")) {
                    // The item id is the slot index, not the position in the menu. This way a
                    // click maps back to the right string even when empty slots are skipped.
                    popup.getMenu().add(Menu.NONE, i, Menu.NONE, commentList[i]);
                }
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // append the selected text on a new line
                    if (et.getText().toString().equals("")) {
                        et.setText(commentList[item.getItemId()]);
                    } else {
                        et.setText(et.getText().toString() + "\n" + commentList[item.getItemId()]);
                    }
                    return true;
                }
            });
            popup.show();
        } else {
            showMessage(getString(R.string.attention), getString(R.string.phrasene));
        }

    }

    // copy rubric
    public void copyRubric() {

        DatabaseReference ref = database.getReference("users/" + auth.getUid() + "/rubricDetails/" + ((CriterionScore) GlobalVar.rubrics.get(GlobalVar.selection.selectedRubric)).key);
        ref.get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DataSnapshot> task) {
                // A failed read ends the copy silently, with no message and no data written.
                if (!task.isSuccessful()) {
                    return;
                }

                // get data into variable
                DataSnapshot oldRef = task.getResult();

                // and copy to new associated class ID
                DatabaseReference ref = database.getReference("users/" + auth.getUid() + "/rubricDetails");
                // push() makes the new key on the client, so the class's rubric list can reference
                // it before the copy is written.
                String newKey = ref.push().getKey();
                DatabaseReference ref2 = database.getReference("users/" + auth.getUid() + "/classInfo/" + ((ScoreRecord) GlobalVar.pendingNames.get(GlobalVar.selection.selectedClass)).key + "/rubricList");
                Map<String,Object> nodeData = new HashMap<>();
                nodeData.put(newKey + "/title", GlobalVar.rubricData.title + " (" + getString(R.string.copy5) + ")");
                // Creation dates are stored in seconds, like expireDate.
                nodeData.put(newKey + "/creationDate", System.currentTimeMillis() / 1000);
                nodeData.put(newKey + "/forClass", ((ScoreRecord) GlobalVar.pendingNames.get(GlobalVar.selection.selectedClass)).key);
                ref2.updateChildren(nodeData);

                // select copied rubric
                GlobalVar.selection.selectedRubric = GlobalVar.rubrics.size(); // new rubric index position in list
                // The copy writes the whole old snapshot under the new key, including its old
                // title. The title write below must come after it, or the copied title would
                // overwrite the "(copy)" one.
                ref.child(newKey).setValue(oldRef.getValue());
                DatabaseReference ref3 = database.getReference("users/" + auth.getUid() + "/rubricDetails/" + newKey + "/title");
                ref3.setValue(GlobalVar.rubricData.title + " (" + getString(R.string.copy5) + ")");
                // copy successful
                showMessage(getString(R.string.attention), getString(R.string.copyrubric3));
            }
        });

    }

    // comment popup
    public void showCommentMenu(View v, EditText commentInput, int k) {
        String[] phrases = new String[5];
        for (int i = 0; i < 5; i++) {
            phrases[i] = "";
        }
        for (int i = 0; i < 5; i++) {
            // Same rule as the phrase popup: the comment list at index k needs five non-null
            // entries.
            phrases[i] = (String) ((List) GlobalVar.rubricData.comments.get(k)).get(i);
        }

        // check to make sure there are comments to display
        int totalPhrases = 0;
        for (int i = 0; i < 5; i++) {
            if (!phrases[i].equals("")) {
                totalPhrases += 1;
            }
        }

        if (totalPhrases > 0) {
            PopupMenu popup = new PopupMenu(this, v);
            for (int i = 0; i < 5; i++) {
                if (!phrases[i].equals("")) {
                    // The slot index is used as the item id so the click handler can look the text
                    // up directly.
                    popup.getMenu().add(Menu.NONE, i, Menu.NONE, phrases[i]);
                }
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // append the selected text on a new line
                    if (commentInput.getText().toString().equals("")) {
                        commentInput.setText(phrases[item.getItemId()]);
                    } else {
                        commentInput.setText(commentInput.getText().toString() + "\n" + phrases[item.getItemId()]);
                    }
                    return true;
                }
            });
            popup.show();
        } else {
            showMessage(getString(R.string.attention), getString(R.string.phrasene));
        }
    }

}
