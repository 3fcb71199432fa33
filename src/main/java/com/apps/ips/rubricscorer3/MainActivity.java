/*
 * Scores students against rubrics. onCreate builds the grid and controls in code; onStart, with a
 * Firebase user signed in, starts a listener chain (checkExpireDate, loadSettings,
 * subscribeMasterList, observeStudents, loadRubrics, observeRubric) in which each step rebuilds a
 * GlobalVar list, clamps its index and calls the next. For the selected student, refreshScoreGrid
 * copies stored data into the row arrays cellChecked, scores and labels, and each tap or dialog
 * writes them back as comma strings. Reports are built as HTML, laid out in offscreen WebViews and
 * turned into PDFs to view, share or send through Gmail.
 */
package com.apps.ips.rubricscorer3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;
import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Base64;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.classroom.Classroom;
import com.google.api.services.gmail.Gmail;
import com.google.common.io.BaseEncoding;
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
import widgets.ObservableScrollView;
import widgets.ScrollViewListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Main screen: builds the rubric grid, toolbars, floating buttons and footer in code on top of the
 * XML layout, and routes taps to the editing and selection screens.
 *
 * Main screen. It holds the rubric grid, the student list, the Firebase user data and the Google
 * service clients built from the signed-in account.
 *
 * Main screen. Holds the scoring lists, the sort choice and the first-run help overlay. Much of
 * its state is read from and written to static fields on GlobalVar.
 *
 * Activity that builds rubric reports as HTML and renders them in WebViews for preview and PDF
 * export.
 */
public class MainActivity extends AppCompatActivity{

    /**
     * The single Gmail scope this screen asks for. refreshAccounts checks the signed-in account
     * for exactly this scope before it builds gmailService. When the scope is absent it makes a
     * fresh credential over this list, so a later sign-in that grants it can be picked up on the
     * next onStart.
     */
    private static final String [] gmailScopes = {
            "https://www.googleapis.com/auth/gmail.send"
    };

    /**
     * The eight Classroom scopes SettingsGoogleServices grants. All are read-only except
     * coursework.students and coursework.me, which also allow changes to coursework.
     */
    private static final String[] classroomScopes = {
            "https://www.googleapis.com/auth/classroom.rosters.readonly",
            "https://www.googleapis.com/auth/classroom.courses.readonly",
            "https://www.googleapis.com/auth/classroom.profile.emails",
            "https://www.googleapis.com/auth/classroom.profile.photos",
            "https://www.googleapis.com/auth/classroom.student-submissions.students.readonly",
            "https://www.googleapis.com/auth/classroom.coursework.me",
            "https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly",
            "https://www.googleapis.com/auth/classroom.coursework.students"
    };

    private static final String [] driveScopes = {
            "https://www.googleapis.com/auth/drive"
    };

    /**
     * Store value read only by shareApp to choose the share text. Nothing in this class assigns it
     * again; the store chosen at runtime goes into accountType instead, which onCreate reads from
     * GlobalVar and passes to the other screens as "market".
     */
    String accountType2 = "Google";
    /**
     * Unlock flag that every paywall check accepts as an alternative to an active subscription. It
     * starts false, and onCreate hands it to GlobalVar.setPurchased so the application object sees
     * the same value.
     */
    boolean busy = false;
    /**
     * True while the floating-button overlay is open. The action FAB, its label, the overlay tap
     * and handleBack all branch on it, and both dismiss methods set it back to false before
     * changing the button look.
     */
    boolean editMode = false;
    /**
     * Used by onStart as the current run number stored under firstRunInt, not as a grid size. A
     * stored value below it triggers the one-time score normalisation and, for earlier runs, the
     * WhatsNew screen. With 3, a stored 2 leads to both and the stored value becomes 3.
     */
    int columnCount = 3;
    /**
     * Capacity of the criterion dimension of the grid despite the name: labels, scores, the row
     * header views and the first index of cellChecked and cellGrid all hold this many rows, so a
     * rubric can show at most 20 criteria.
     */
    int maxStudents = 20;
    /**
     * Capacity of the level dimension: the level header cells and the second index of cellChecked
     * and cellGrid hold this many columns. The cell tag 200 + 10 * row + column decodes correctly
     * only while columns stay below 10.
     */
    int maxRows = 10;
    /**
     * Scroll position at which actionFab was last hidden or shown. The scroll listener in onCreate
     * compares each new position with it, so the button changes only after a move of more than 40
     * pixels in one direction.
     */
    int counter = 0;
    /**
     * Per-row comment of the selected student in its stored form, with "*!" for commas and "#!"
     * for line breaks. refreshScoreGrid fills it from the loaded record, and showCommentDialog
     * edits one entry and then writes every row back together.
     */
    String [] labels = new String[maxStudents];
    /**
     * Per-row value of the selected student, with -100 marking a row that has no score.
     * toggleScoreCell stores the mean level of the checked cells, showScoreDialog stores a typed
     * number, and saveScoreValues and updateScoreText read the whole array.
     */
    double [] scores = new double[maxStudents];
    /**
     * Checked state of each cell of the selected student, indexed by criterion row and then level
     * column. refreshScoreGrid reloads it from studentScores, and toggleScoreCell flips one entry
     * before saving the whole grid string.
     */
    boolean [][] cellChecked = new boolean[maxStudents][maxRows];
    int activeCount = 0;
    boolean gmailReady2;
    boolean busy2;
    int rowCount;
    /**
     * Scroll view around the grid body. It and headerScrollView each scroll the other from their
     * listeners in onCreate, so the level headers stay lined up with the cells below them.
     */
    private ObservableScrollView gridScrollView = null;

    /**
     * Shared by the Gmail and Classroom clients that refreshAccounts builds; both clients also
     * share jsonFactory.
     */
    final HttpTransport httpTransport = new NetHttpTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

    /**
     * Screen width in dp from onCreate. Size-class decisions such as the 480, 500, 700, 720 and
     * 1000 dp cut-offs read this value, while screenWidth2 holds the same width in pixels for view
     * sizes.
     */
    int screenWidth;
    /**
     * Screen height in dp. layoutScoreViews subtracts the bars and fixed rows from it to decide
     * how tall each criterion row may be.
     */
    int availableHeight;
    /**
     * Five dp converted to pixels in onCreate; most paddings on this screen are multiples of it.
     */
    int basePadding;
    int activeRow;
    int currentNavItemId;
    float density;
    /**
     * The application object cast to GlobalVar in onCreate. The lists and the selection are static
     * on GlobalVar, so globalVar.studentList and GlobalVar.studentList reach the same data, and
     * every screen that reads GlobalVar sees changes made here.
     */
    GlobalVar globalVar;
    /**
     * The "UserDB" preferences opened in onCreate, with prefsEditor as its editor. Every write
     * made through prefsEditor in this class ends with commit, which writes to disk before
     * returning.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String decimalSeparator;
    String alreadyEmail;
    String accountName;
    String currentClassName;

    MaterialButton actionButton;
    MaterialButton classButton;
    MaterialButton studentButton;

    /**
     * Floating button that opens the overlay and then the rubric editor. updateButtons,
     * updateExportButton and resetFabAnimation swap its tint and icon, observeStudents extends or
     * shrinks it by student count, and the scroll listener hides and shows it.
     */
    ExtendedFloatingActionButton actionFab;

    Toolbar toolbar;
    TextView titleText;
    /**
     * Shows the selected student's general comment inside rowLayouts2Box. refreshScoreGrid sets it
     * only for editable rubrics, and showCopyToStudentsDialog copies its current text to the
     * chosen students.
     */
    TextView commentsText;
    /**
     * Score badge in the footer. updateScoreText writes the formatted result into it and tints its
     * background by score band, and a tap opens the score display settings screen.
     */
    TextView noStudentsText;
    TextView addStudentText;
    TextView helpText;
    ImageView classOptionsIcon;
    ImageView arrowIcon;
    ImageView plusIcon;
    ImageView micIcon;
    NestedScrollView scrollView;
    TypedValue typedValue;
    BottomNavigationView bottomNav;

    LinearLayout [] rowLayouts2 = new LinearLayout[maxStudents];
    TextView [] rowTitles = new TextView[maxStudents];
    TextView [] rowSubtitles = new TextView[maxStudents];
    TextView [] rowButtons = new TextView[maxStudents];
    LinearLayout [] cellLayouts = new LinearLayout[maxRows];
    TextView [] cellTitles = new TextView[maxRows];
    TextView [] cellSubtitles = new TextView[maxRows];
    TextView [] cellScores = new TextView[maxRows];
    LinearLayout[][] cellGrid = new LinearLayout[maxStudents][maxRows];
    LinearLayout[][] cellInnerGrid = new LinearLayout[maxStudents][maxRows];
    TextView[][] cellTexts = new TextView[maxStudents][maxRows];
    LinearLayout [] rowLayouts = new LinearLayout[maxStudents];
    TextView [] addSlotLabels = new TextView[maxStudents];
    LinearLayout [] cellLayouts2 = new LinearLayout[maxStudents];

    LinearLayout criteriaLayout;
    LinearLayout buttonLayout2;
    LinearLayout contentLayout4;
    LinearLayout headerLayout2;
    LinearLayout headerLayout;
    LinearLayout dataLayout;
    LinearLayout classLayout;
    LinearLayout contentLayout2;
    LinearLayout contentLayout3;
    LinearLayout rowContainer;
    LinearLayout bottomLayout;
    LinearLayout addStudentRow;
    LinearLayout footerLayout;
    LinearLayout bottomBar;
    LinearLayout actionRow2;
    LinearLayout detailRow2;
    LinearLayout detailLayout;
    LinearLayout labelLayout;
    LinearLayout plusLayout;
    LinearLayout contentLayout5;
    LinearLayout actionRow3;
    LinearLayout chartRow2;
    LinearLayout buttonLayout3;

    /**
     * Loaded once in onCreate and replayed on addLabelText and addStudentRow as the overlay opens
     * and closes.
     */
    private Animation animSlideInRight;
    private Animation animScaleIn;
    private Animation animSlideInLeft;
    private Animation animSlideOutLeft;
    private Animation animFadeOut;
    private Animation animFadeIn;

    /**
     * True while a help overlay built by buildOverlay is visible; the menu entry and the overlay's
     * own tap both toggle it.
     */
    boolean helpOverlayShown = false;
    boolean editingEnabled = false;
    boolean gmailReady = false;
    boolean dirty = false;
    /**
     * Set once the fingerprint screen has been started for this activity. onSaveInstanceState
     * stores it and onRestoreInstanceState reads it back, so a recreated activity does not start
     * the lock screen a second time.
     */
    boolean biometricAuthenticated = false;
    boolean isRefreshing = false;
    boolean busy3;
    boolean headerFlag2;
    boolean menuOpen;
    boolean scoresLoaded;

    /**
     * Firebase locations and listeners of the data chain. Each observe or load method removes its
     * previous listener before building a new path, and onStop removes them so no callback reaches
     * a stopped activity.
     */
    DatabaseReference rubricRef;
    DatabaseReference scoresRef;
    DatabaseReference classesRef;
    DatabaseReference studentListRef;
    Query masterListQuery;
    FirebaseDatabase database;
    private FirebaseAuth auth;
    private ValueEventListener classesListener;
    private ValueEventListener masterListListener;
    private ValueEventListener studentListListener;
    private ValueEventListener valueListener;
    private ValueEventListener authListener;

    /**
     * Gmail client used by EmailPdfsTask. refreshAccounts builds it only when the signed-in
     * account has granted the send scope, and sets it to null in every other case.
     */
    Gmail gmailService;
    /**
     * Credential for Gmail. classOptionsPopup checks its selected account to decide whether
     * sharing by mail can start or the Google services prompt is shown instead.
     */
    GoogleAccountCredential accountCredential;
    Classroom classroomService;
    GoogleAccountCredential classroomCredential;
    GoogleSignInAccount signInAccount;

    long lastBackupTime = 0;
    /**
     * Score column chosen in showExportOptions. formatScore and sendToImporter both read it:
     * "total" and "percent" select their own result slot and header line, "custom" gives a grade
     * label, and any other value such as "average" takes slot 0 and the last level as maximum. It
     * must be set before sendToImporter runs.
     */
    String exportScoreType = "";
    int [] columnWidths = new int[10];
    int[] levelColors = new int[10];
    boolean pdfColor = true;
    boolean includePhotos = true;
    int highScoreLimit = 70;
    int lowScoreLimit = 50;
    /**
     * Band colours for the score badge. updateScoreText multiplies the badge background with
     * colorGood at or above the upper range, colorMid at or above the mid range, and colorLow
     * below both.
     */
    int colorGood = Color.rgb(71, 176, 69);
    int colorMid = Color.rgb(225, 211, 46);
    int colorLow = Color.rgb(232, 41, 30);
    boolean backupPending = false;
    boolean exportPending = false;
    String exportNote = "";

    /**
     * Shared by every grid cell. The tag set in onCreate holds 200 + 10 * row + column, so tag 253
     * decodes to row 5 and column 3. Scoring needs a selected student and then either a
     * non-negative trial day count in GlobalVar.selectedIndex, an active subscription or busy;
     * otherwise a message explains the lock.
     */
    View.OnClickListener rubricClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            int row = ((int)v.getTag()-200)/10;
            int col = ((int)v.getTag()-200)%10;
            if(globalVar.selection.selectedIndex == -1){
                showMessage(getString(R.string.boxConfirmTitle),
                        getString(R.string.message_6));
            }else if(globalVar.selectedIndex >= 0 || globalVar.isSubscribed() || busy) {
                toggleScoreCell(row, col);
            }else {
                showMessage(getString(R.string.boxConfirmTitle),
                        getString(R.string.message_8));
            }
        }
    };

    /**
     * Shared by the comment slot at the end of each criterion row. Its tag is 120 plus the row
     * index, so tag 123 opens the comment dialog for row 3; without a selected student only a
     * message is shown.
     */
    View.OnClickListener addClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(globalVar.selection.selectedIndex != -1){
                int col = (int)v.getTag() - 120;
                showCommentDialog(col);
            }else{
                showMessage(getString(R.string.boxConfirmTitle),
                        getString(R.string.message_10));
            }
        }
    };

    /**
     * Static accessors used from anonymous listeners, which reach the activity's private auth and
     * scroll views through them.
     */
    static FirebaseAuth getFirebaseAuth(MainActivity activity) {
        return activity.auth;
    }

    static ObservableScrollView getGridScrollView(MainActivity activity) {
        return activity.gridScrollView;
    }

    static ObservableScrollView getHeaderScrollView(MainActivity activity) {
        return activity.headerScrollView;
    }

    /**
     * Sends an already built MIME message through the Gmail API on behalf of userId. execute
     * blocks on network I/O, so it runs off the main thread, as in EmailPdfsTask, and an API error
     * reaches the caller as an IOException.
     */
    public static void sendMessage(Gmail service, String userId, MimeMessage email)
            throws IOException {
        com.google.api.services.gmail.model.Message message = toGmailMessage(email);

        service.users().messages().send(userId, message).execute();
    }

    /**
     * Shares a text invitation chosen by accountType2, with the share graphic attached when
     * createFolders has written it. Store values other than the three listed leave the text empty
     * but still open the chooser.
     */
    private void shareApp(){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        File requestFile2 = new File(getExternalFilesDir(null), "sharegraphic.jpg");
        String text = "";
        if(accountType2.equals("Google")){
            text = getString(R.string.share_text_google);
        }else if(accountType2.equals("Amazon")){
            text = getString(R.string.share_text);
        }else if(accountType2.equals("SS")){
            text = getString(R.string.share_text_samsung) + "http://apps.samsung.com/mars/topApps/topAppsDetail.as?productId=000000827146";

        }
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The file goes out as a content URI from the "<package>.provider" FileProvider authority,
        // and the read grant flag lets the chosen app open it; without the file only text is
        // shared.
        if(requestFile2.exists()){
            Uri photoURI2 = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", requestFile2);
            intent.putExtra(Intent.EXTRA_STREAM,  photoURI2);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(Intent.createChooser(intent,getString(R.string.share_to)));
    }

    /**
     * Builds a two-part MIME message: a UTF-8 plain text body and the file at the given path
     * attached under its last path segment. The session has no transport properties because the
     * message is only serialised by toGmailMessage and sent through the Gmail API. An invalid
     * address makes the InternetAddress constructor throw MessagingException.
     */
    public static MimeMessage createEmail(String to, String from, String subject, String bodyText, String file) throws MessagingException {
        Properties props = new Properties();
        Session session = Session.getDefaultInstance(props, null);

        MimeMessage email = new MimeMessage(session);

        InternetAddress tAddress = new InternetAddress(to);

        email.setFrom(new InternetAddress(from));
        email.addRecipient(javax.mail.Message.RecipientType.TO, tAddress);
        email.setSubject(subject);

        MimeBodyPart baseBodyPart = new MimeBodyPart();
        baseBodyPart.setContent(bodyText, "text/plain");
        // Setting the header after setContent makes the part declare UTF-8, so names and class
        // labels with non-ASCII characters keep their letters in the body.
        baseBodyPart.setHeader("Content-Type", "text/plain; charset=\"UTF-8\"");

        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(baseBodyPart);

        MimeBodyPart attachPart = new MimeBodyPart();
        FileDataSource source = new FileDataSource(file);
        attachPart.setDataHandler(new DataHandler(source));
        attachPart.setFileName(getFileName(file));
        multipart.addBodyPart(attachPart);

        email.setContent(multipart);

        return email;
    }

    /**
     * Serialises the MIME message and stores it base64url-encoded in the raw field, the form the
     * Gmail send call takes. A MessagingException from serialisation is rethrown as IOException,
     * so callers handle one exception type for both steps.
     */
    public static com.google.api.services.gmail.model.Message toGmailMessage(MimeMessage emailContent) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            emailContent.writeTo(buffer);
        } catch (MessagingException e) {
            throw new IOException(e);
        }
        byte[] bytes = buffer.toByteArray();
        // The URL-safe alphabet uses "-" and "_" instead of "+" and "/", which the raw field
        // requires.
        String encodedEmail = Base64.encodeBase64URLSafeString(bytes);
        com.google.api.services.gmail.model.Message message = new com.google.api.services.gmail.model.Message();
        message.setRaw(encodedEmail);
        return message;
    }

    public static String getFileName(String name) {
        String newNamePath = name.replaceFirst(".*/([^/?]+).*", "$1");
        return newNamePath;
    }

    /**
     * Looks up the platform dimen navigation_bar_height by name and returns it in pixels. When the
     * platform has no such resource the id is 0 and the method returns 0, so callers subtract
     * nothing.
     */
    private int getNavigationBarHeight() {
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Same lookup for status_bar_height; 0 when the resource is not found.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns true only when Google Play services report SUCCESS. Recoverable and other errors
     * both give false and no resolution dialog is shown. classOptionsPopup uses it to decide
     * whether the share entry is offered at all.
     */
    private boolean checkPlayServices() {
        final int connectionStatusCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            return false;
        } else if (connectionStatusCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the visible grid for GlobalVar.rubricData. It empties every container, re-adds only
     * as many level headers, criterion headers and cells as the rubric has, sizes them and fills
     * their text. The views themselves are the ones created once in onCreate. It divides by the
     * level and criterion counts, so the rubric needs at least one of each, and at most 10 levels
     * and 20 criteria.
     */
    public void layoutScoreViews(){

        DecimalFormat formatter = new DecimalFormat("###,###.##");
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(0);

        // Every slot is cleared, including those beyond the current rubric's size, so switching
        // from a larger rubric leaves no old views attached.
        criteriaLayout.removeAllViews();
        rowHeaderColumn.removeAllViews();
        for(int i = 0; i < maxRows; i++){
            cellLayouts[i].removeAllViews();
        }
        for(int i = 0; i < maxStudents; i++){
            cellLayouts2[i].removeAllViews();
            rowLayouts2[i].removeAllViews();
        }

        // lH1 and lH2 split the level header: 35 dp for the title, 25 dp kept for the points line,
        // and lH2 gets the remaining 30 dp of 90 dp, all in pixels.
        int lH1 = (int)(35*density);
        int lH2 = (int)(90*density)-lH1-(int)(25*density);
        int lW1 = (int)(100*density);
        if(screenWidth > 700) lW1 = (int)(140*density);
        if(screenWidth > 1000) lW1 = (int)(160*density);
        int lW2 = (int)(140*density);
        // lW3 is the width in dp left for level columns, and slotW shares it among the levels plus
        // the comment column when editable. With a 400 dp screen, a 100 dp row header, three
        // levels and comments, slotW is 300 / 4 = 75, so columns keep the 140 dp default; above
        // 100 they take slotW dp, up to 220 dp.
        int lW3 = screenWidth - (int)((float)lW1/density);
        int slotW = lW3/GlobalVar.rubricData.comments.size();
        if(GlobalVar.rubricData.editable) slotW = lW3/(GlobalVar.rubricData.comments.size()+1);
        if(slotW > 220) lW2 = (int)(220*density);
        else if(slotW > 100)lW2 = (int)((float)slotW*density);

        int lH3 = (int)(100*density);
        // lH4 estimates the height in dp left for criterion rows: screen height minus the status
        // bar, 204 dp of fixed bars and the navigation bar, then 100 dp more on wide screens or
        // 140 dp on phones. For 800 dp with 24 dp and 48 dp bars on a phone this leaves 384 dp, so
        // four criteria get 96 dp and keep the 100 dp default, while three get 128 dp each.
        int lH4 = availableHeight - (int)((float)getStatusBarHeight()/density)-34-100-35-35;
        lH4 = lH4 - (int)((float)getNavigationBarHeight()/density);
        if(screenWidth > 700)lH4 = lH4 - 100;
        else lH4 = lH4 - 100 - 40;
        int slotH = lH4/GlobalVar.rubricData.criteria.size();
        if(slotH > 150) lH3 = (int)(150*density);
        else if(slotH > 100)lH3 = (int)((float)slotH*density);
        // lH5 and lH6 split a criterion header into a 35 dp title and the description height left
        // after 20 dp and two paddings.
        int lH5 = (int)(35*density);
        int lH6 = lH3-lH5-(int)(20*density)-basePadding*2;

        // titleBox heads the comment column and takes the same width as a level column.
        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(lW2, LinearLayout.LayoutParams.MATCH_PARENT);
        titleBox.setLayoutParams(par);

        titleText.setWidth(lW2);

        // Columns are added in reverse order when the rubric is shown from highest to lowest level
        if(GlobalVar.rubricData.reverseOrder){
            for(int i = 0; i < GlobalVar.rubricData.comments.size(); i++){
                criteriaLayout.addView(cellLayouts[GlobalVar.rubricData.comments.size()-1-i]);
            }
            if(GlobalVar.rubricData.editable) criteriaLayout.addView(titleBox);
            for(int i = 0; i < GlobalVar.rubricData.criteria.size(); i++){
                rowHeaderColumn.addView(rowLayouts2[i]);
            }
            for(int i = 0; i < GlobalVar.rubricData.criteria.size(); i++){
                for(int j = 0; j < GlobalVar.rubricData.comments.size(); j++){
                    // Cells are reversed the same way, so on-screen column j shows level count - 1
                    // - j while cellGrid keeps its storage index. Each cell's tag still holds the
                    // storage column, which keeps toggleScoreCell pointing at the right level in
                    // either order.
                    cellLayouts2[i].addView(cellGrid[i][GlobalVar.rubricData.comments.size()-1-j]);
                }
                // The comment slot closes each row, matching titleBox at the end of the header
                // row.
                if(GlobalVar.rubricData.editable) cellLayouts2[i].addView(rowLayouts[i]);
            }
        }else{
            for(int i = 0; i < GlobalVar.rubricData.comments.size(); i++){
                criteriaLayout.addView(cellLayouts[i]);
            }
            if(GlobalVar.rubricData.editable) criteriaLayout.addView(titleBox);
            for(int i = 0; i < GlobalVar.rubricData.criteria.size(); i++){
                rowHeaderColumn.addView(rowLayouts2[i]);
            }
            for(int i = 0; i < GlobalVar.rubricData.criteria.size(); i++){
                for(int j = 0; j < GlobalVar.rubricData.comments.size(); j++){
                    cellLayouts2[i].addView(cellGrid[i][j]);
                }
                if(GlobalVar.rubricData.editable) cellLayouts2[i].addView(rowLayouts[i]);
            }
        }

        for(int i = 0; i < GlobalVar.rubricData.comments.size(); i++){
            par = new LinearLayout.LayoutParams(lW2, LinearLayout.LayoutParams.MATCH_PARENT);
            cellLayouts[i].setLayoutParams(par);
            // A level title is stored as "title#!line#!line": the first part becomes the bold
            // title and the rest, joined by newlines, the description. With no "#!" the title
            // takes both heights and no description view is added.
            String [] strings = GlobalVar.rubricData.comments.get(i).split("#!");
            cellTitles[i].setTypeface(null, Typeface.BOLD);
            if(strings.length > 1){
                cellTitles[i].setText(strings[0]);
                String e = "";
                for(int j = 1; j < strings.length; j++){
                    if(j > 1) e += "\n";
                    e += strings[j];
                }
                cellSubtitles[i].setText(e);
                cellTitles[i].setHeight(lH1);
                cellSubtitles[i].setHeight(lH2);
                cellLayouts[i].addView(cellTitles[i]);
                cellLayouts[i].addView(cellSubtitles[i]);
                cellLayouts[i].addView(cellScores[i]);
            }else{
                cellTitles[i].setText(strings[0]);
                cellTitles[i].setHeight(lH1+lH2);
                cellLayouts[i].addView(cellTitles[i]);
                cellLayouts[i].addView(cellScores[i]);
            }
            // levels holds the point value of each column. Exactly 1 takes the singular string;
            // values are formatted with up to two decimals and none when whole, so three points
            // show as "3".
            if(GlobalVar.rubricData.levels.get(i) == 1) cellScores[i].setText(formatter.format(GlobalVar.rubricData.levels.get(i)) + " " + getString(R.string.points));
            else cellScores[i].setText(formatter.format(GlobalVar.rubricData.levels.get(i)) + " " + getString(R.string.points_plural));
        }

        for(int i = 0; i < GlobalVar.rubricData.criteria.size(); i++){
            par = new LinearLayout.LayoutParams(lW1, lH3);
            rowLayouts2[i].setLayoutParams(par);
            rowTitles[i].setTypeface(null, Typeface.BOLD);
            String [] strings = GlobalVar.rubricData.criteria.get(i).split("#!");
            // A rubric with useWeighting appends the criterion weight from scores as a percentage to its
            // title.
            if(GlobalVar.rubricData.useWeighting){
                if(strings.length > 1){
                    rowTitles[i].setHeight(lH5);
                    rowSubtitles[i].setHeight(lH6);
                    String e = "";
                    for(int j = 1; j < strings.length; j++){
                        if(j > 1) e += "\n";
                        e += strings[j];
                    }
                    rowTitles[i].setText(strings[0] + " (" + GlobalVar.rubricData.scores.get(i) + "%)");
                    rowSubtitles[i].setText(e);
                    rowLayouts2[i].addView(rowTitles[i]);
                    rowLayouts2[i].addView(rowSubtitles[i]);
                    rowLayouts2[i].addView(rowButtons[i]);
                }else{
                    rowTitles[i].setHeight(lH5+lH6);
                    rowTitles[i].setText(strings[0] + " (" + GlobalVar.rubricData.scores.get(i) + "%)");
                    rowSubtitles[i].setText("");
                    rowLayouts2[i].addView(rowTitles[i]);
                    rowLayouts2[i].addView(rowButtons[i]);
                }
            }else{
                if(strings.length > 1){
                    rowTitles[i].setHeight(lH5);
                    rowSubtitles[i].setHeight(lH6);
                    String e = "";
                    for(int j = 1; j < strings.length; j++){
                        if(j > 1) e += "\n";
                        e += strings[j];
                    }
                    rowTitles[i].setText(strings[0]);
                    rowSubtitles[i].setText(e);
                    rowLayouts2[i].addView(rowTitles[i]);
                    rowLayouts2[i].addView(rowSubtitles[i]);
                    rowLayouts2[i].addView(rowButtons[i]);
                }else{
                    rowTitles[i].setHeight(lH5+lH6);
                    rowTitles[i].setText(strings[0]);
                    rowSubtitles[i].setText("");
                    rowLayouts2[i].addView(rowTitles[i]);
                    rowLayouts2[i].addView(rowButtons[i]);
                }
            }
        }

        // Each cell's rubric text becomes bullets, one per "#!" part, and an empty text leaves the
        // cell blank instead of showing a lone bullet. Cells are made visible and given the column
        // width and row height worked out above.
        for(int i = 0; i < GlobalVar.rubricData.criteria.size(); i++){
            par = new LinearLayout.LayoutParams(lW2, lH3);
            rowLayouts[i].setLayoutParams(par);
            for(int j = 0; j < GlobalVar.rubricData.comments.size(); j++){
                par = new LinearLayout.LayoutParams(lW2, lH3);
                cellGrid[i][j].setVisibility(View.VISIBLE);
                cellGrid[i][j].setLayoutParams(par);
                cellTexts[i][j].setTextColor(Color.rgb(50,50,50));
                String e = GlobalVar.rubricData.rows.get(i).get(j);
                if(e.equals("")) cellTexts[i][j].setText("");
                else cellTexts[i][j].setText("\u2022 " + GlobalVar.rubricData.rows.get(i).get(j).replace("#!", "\n\u2022 "));
            }
        }

        // The top-left corner header is shown only for editable rubrics.
        if(GlobalVar.rubricData.editable)headerLayout2.setVisibility(View.VISIBLE);
        else headerLayout2.setVisibility(View.GONE);

    }

    // Rubric and settings loading, student navigation, score grid saving,
    // and the reset and copy-to-students dialogs.
    boolean dialogVisible=false;
    /**
     * Store name from GlobalVar.getStore, set in onCreate. It picks the rating link in
     * showRateSheet and the options menu and is passed as "market" to the screens this activity
     * opens.
     */
    String accountType="Google";

    LinearLayout contentLayout,commentsLayout,detailRow;
    MaterialButton rubricButton;
    ImageView arrowLeft,arrowRight;

    /**
     * Kept so loadRubrics and loadSettings can remove their previous listener before attaching a
     * new one, and so onStop can remove them.
     */
    DatabaseReference rubricListRef,settingsRef;

    private ValueEventListener rubricListener,settingsListener;

    /**
     * Base text size in dp, 10 or 11 by screen width. Other texts are set relative to it, and the
     * footer buttons change it one step at a time before updateTextSizes reapplies the offsets.
     */
    int baseTextSize;

    /**
     * Full-screen layer holding the floating buttons. While editMode is on it is tinted and
     * clickable, so a tap outside the buttons closes the overlay; otherwise it is transparent and
     * lets taps through.
     */
    LinearLayout fabOverlay;

    String exportFileName;

    /**
     * Listens to the rubric list of the selected class and rebuilds GlobalVar.rubrics on every
     * change. It keeps rubricIndex in range, updates the rubric button and calls observeRubric, or
     * clears the grid when the class has no rubrics. observeStudents calls it after each student
     * list change, so the listener is replaced each time the students reload.
     */
    public void loadRubrics() {
        if (rubricListRef != null && rubricListener != null)
            rubricListRef.removeEventListener(rubricListener);

        // The path uses classIndex, so classList must already be loaded and classIndex must not be -1.
        rubricListRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + globalVar.classList.get(globalVar.selection.classIndex).key + "/rubricList");
        rubricListener = rubricListRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // rebuild the rubric list
                globalVar.rubrics = new ArrayList<>();

                if(dataSnapshot.hasChildren())
                    for (DataSnapshot childDataSnapshot : dataSnapshot.getChildren()) {
                        // Entries without a title are skipped. creationDate is stored in seconds
                        // and multiplied by 1000 here, so a stored 1500 becomes 1500000.0; an
                        // entry without it takes the current time in milliseconds.
                        if (childDataSnapshot.hasChild("title")) {
                            String criterionId = childDataSnapshot.getKey();
                            String criterionName = childDataSnapshot.child("title").getValue().toString();
                            double criterionTime =(double)(System.currentTimeMillis());

                            if (childDataSnapshot.hasChild("creationDate")){
                                criterionTime =Double.parseDouble(childDataSnapshot.child("creationDate").getValue().toString())*1000.0;

                                Log.e("RUB3",criterionTime+"");
                            }
                            CriterionScore criterionItem = new CriterionScore(criterionId, criterionName, criterionTime);
                            // classroomId and classroomByApp, when present, go into the item's
                            // feedback and graded fields; graded is true only for the text "true"
                            // in any letter case.
                            if (childDataSnapshot.hasChild("classroomId"))
                                criterionItem.feedback = childDataSnapshot.child("classroomId").getValue().toString();
                            if (childDataSnapshot.hasChild("classroomByApp"))
                                criterionItem.graded = Boolean.valueOf(childDataSnapshot.child("classroomByApp").getValue().toString());

                            globalVar.rubrics.add(criterionItem);
                        }
                    }

                // ascending sort by creation time
                if (globalVar.rubrics.size() > 0 && globalVar.rubrics.size() > 1)
                    globalVar.rubrics.sort(new Comparator<CriterionScore>() {
                        @Override
                        public int compare(CriterionScore lhs, CriterionScore rhs) {
                            // The order comes from each item's score field, compared with
                            // Double.compare; List.sort is stable, so equal values keep their list
                            // order.
                            return Double.compare(lhs.score, rhs.score);
                        }
                    });

                // if rubrics available
                if (globalVar.rubrics.size() > 0) {
                    // select the last rubric or keep the selection within range
                   if (globalVar.selection.rubricIndex == -1)
                        globalVar.selection.rubricIndex = globalVar.rubrics.size() - 1;
                    else if (globalVar.selection.rubricIndex > globalVar.rubrics.size() - 1)
                        globalVar.selection.rubricIndex = globalVar.rubrics.size() - 1;

                    // The rubric row and the options arrow appear only while a rubric exists.
                    // headerLayout2 stays hidden here until layoutScoreViews shows it for an
                    // editable rubric.
                    detailRow.setVisibility(View.VISIBLE);
                    arrowRight.setVisibility(View.VISIBLE);
                    rubricButton.setText(globalVar.rubrics.get(globalVar.selection.rubricIndex).comment);

                    headerLayout2.setVisibility(View.GONE);

                    observeRubric();
                } else {
                    // With no rubrics, rubricData becomes null and rubricIndex -1, so
                    // observeRubric returns early. The grid views are detached here directly
                    // because layoutScoreViews would need rubricData.
                    globalVar.rubricData = null;
                    arrowRight.setVisibility(View.INVISIBLE);

                    detailRow.setVisibility(View.INVISIBLE);
                    globalVar.selection.rubricIndex=-1;
                    noStudentsText.setVisibility(View.INVISIBLE);

                    //delete grid elements
                    criteriaLayout.removeAllViews();
                    rowHeaderColumn.removeAllViews();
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

    /**
     * Reads the sort choice from preferences, then listens to the user's settings node. Each
     * change rebuilds the display options, grade scale and class list, clamps classIndex and calls
     * subscribeMasterList. A setting whose key is absent keeps its previous value in
     * GlobalVar.selection, while the grade scale and class list are always rebuilt from scratch.
     */
    public void loadSettings() {
        // remove old listener
        if (settingsRef != null && settingsListener != null)
            settingsRef.removeEventListener(settingsListener);

        // read from sharedPreferences
        String sortMethod = prefs.getString("sortOptions", "last");
        globalVar.selection.sortOrder = sortMethod;

        settingsRef = database.getReference("users/" + auth.getUid() + "/settings");

        // subscribe to changes of the user's settings and class list
        settingsListener = settingsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // rebuild the class list and grade scale
                globalVar.classList = new ArrayList<>();

                globalVar.selection.gradeScale = new ArrayList<>();

                // read settings
                if(dataSnapshot.hasChild("scoreTotal")){
                    // Flags come from Boolean.valueOf on the stored text, so only "true" in any
                    // case turns one on. Integer.parseInt and Double.parseDouble below throw on
                    // text that is not a number, which would end this callback early.
                    Object value=dataSnapshot.child("scoreTotal").getValue();
                    globalVar.selection.showTotal=Boolean.valueOf(value.toString());
                }

                if(dataSnapshot.hasChild("scoreAverage")){
                    Object value=dataSnapshot.child("scoreAverage").getValue();
                    globalVar.selection.showAverage=Boolean.valueOf(value.toString());
                }
                if(dataSnapshot.hasChild("scoreLetterGrade")){
                    Object value=dataSnapshot.child("scoreLetterGrade").getValue();
                    globalVar.selection.showLetterGrade=Boolean.valueOf(value.toString());
                }
                if(dataSnapshot.hasChild("scorePercent")){
                    Object value=dataSnapshot.child("scorePercent").getValue();
                    globalVar.selection.showPercent=Boolean.valueOf(value.toString());
                }

                if(dataSnapshot.hasChild("scoreAverageMethod")){
                    Object value=dataSnapshot.child("scoreAverageMethod").getValue();
                    globalVar.selection.aggregateMethod =value.toString();
                }
                if(dataSnapshot.hasChild("minPercentBool")){
                    Object value=dataSnapshot.child("minPercentBool").getValue();
                    globalVar.selection.useMinPercent=Boolean.valueOf(value.toString());
                }
                if(dataSnapshot.hasChild("minPercentInt")){
                    Object value=dataSnapshot.child("minPercentInt").getValue();
                    // minPercentInt lands in passThreshold and, further down, percentDecimalPoint
                    // lands in minItems, so search by key rather than field name when tracing a
                    // setting.
                    globalVar.selection.passThreshold=Integer.parseInt(value.toString());
                }
                if(dataSnapshot.hasChild("pdfColor")){
                    Object value=dataSnapshot.child("pdfColor").getValue();
                    globalVar.selection.pdfColor=Boolean.valueOf(value.toString());
                }
                if(dataSnapshot.hasChild("pdfIncludePhoto")){
                    Object value=dataSnapshot.child("pdfIncludePhoto").getValue();
                    globalVar.selection.pdfIncludePhoto=Boolean.valueOf(value.toString());
                }
                if(dataSnapshot.hasChild("scoreUpperRange")){
                    Object value=dataSnapshot.child("scoreUpperRange").getValue();
                    globalVar.selection.highScore=Double.parseDouble(value.toString());
                }
                if(dataSnapshot.hasChild("scoreMidRange")){
                    Object value=dataSnapshot.child("scoreMidRange").getValue();
                    globalVar.selection.lowScore=Double.parseDouble(value.toString());
                }
                if(dataSnapshot.hasChild("pdfHeader")){
                    Object value=dataSnapshot.child("pdfHeader").getValue();
                    globalVar.selection.pdfHeader=value.toString();
                }

                if(dataSnapshot.hasChild("averageDecimalPoint")){
                    Object value=dataSnapshot.child("averageDecimalPoint").getValue();
                    globalVar.selection.precision=Integer.parseInt(value.toString());
                }
                if(dataSnapshot.hasChild("percentDecimalPoint")){
                    Object value=dataSnapshot.child("percentDecimalPoint").getValue();
                    globalVar.selection.minItems=Integer.parseInt(value.toString());
                }

                if(dataSnapshot.hasChild("scoreMidRange")){
                    Object value=dataSnapshot.child("scoreMidRange").getValue();
                    globalVar.selection.lowScore=Double.parseDouble(value.toString());
                }

                // grade scale is stored as " ,letter,minimum,letter,minimum,..., "
                if (dataSnapshot.hasChild("gradeScale")) {
                    // The scale is read as letter and minimum pairs, skipping the blank first and
                    // last fields. The count (parts.length - 2) / 2 gives 13 pairs for the default
                    // below: 28 fields with " " first, "A+" and "97" through "F" and "0", and " "
                    // last. An odd number of middle fields drops the last unpaired one.
                    String gradeScaleString = dataSnapshot.child("gradeScale").getValue().toString();

                    String [] parts =gradeScaleString.split(",");

                    for(int i=0;i<(parts.length-2)/2;i++){
                        double assigned = Double.parseDouble(parts[i * 2 + 2]);
                        NamedScore item=new NamedScore(parts[i * 2 + 1],assigned);
                        globalVar.selection.gradeScale.add(item);
                    }
                }
                else{
                    String gradeScaleString=" ,A+,97,A,93,A-,90,B+,87,B,83,B-,80,C+,77,C,73,C-,70,D+,67,D,63,D-,60,F,0, ";
                    String [] parts =gradeScaleString.split(",");

                    for(int i=0;i<(parts.length-2)/2;i++){
                        double assigned = Double.parseDouble(parts[i * 2 + 2]);
                        NamedScore item=new NamedScore(parts[i * 2 + 1],assigned);
                        globalVar.selection.gradeScale.add(item);
                    }
                }

                if (dataSnapshot.hasChild("classes")) {
                    for (DataSnapshot childDataSnapshot : dataSnapshot.child("classes").getChildren()) {
                        // Each class keeps its key, name, creation time (in score) and Classroom
                        // id (in comment). A class entry without className throws when toString is
                        // called on the null value.
                        String classId = childDataSnapshot.getKey();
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
                if (globalVar.selection.classIndex == -1 && globalVar.classList.size() > 0)
                    globalVar.selection.classIndex = 0;
                else if (globalVar.selection.classIndex >= globalVar.classList.size())
                    globalVar.selection.classIndex = globalVar.classList.size() - 1;

                // if a class is selected
                if (globalVar.selection.classIndex != -1) {
                    classButton.setVisibility(View.VISIBLE);
                    classButton.setText(globalVar.classList.get(globalVar.selection.classIndex).label);
                }
                else {
                    // no classes available
                    classButton.setVisibility(View.INVISIBLE);
                }

                // Called only after classList and classIndex are settled, so the subscription sees
                // the current class.
                subscribeMasterList();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Moves the selection one student down and redraws the grid. It does no bounds check itself;
     * the bottom navigation calls it only while selectedIndex is below the last index. studentKey
     * is updated too, so a later reload keeps the same student.
     */
    public void nextStudent() {
        globalVar.selection.selectedIndex++;
        globalVar.selection.studentKey = globalVar.studentList.get(globalVar.selection.selectedIndex).id;
        studentButton.setTypeface(null, Typeface.NORMAL);
        studentButton.setText(globalVar.studentList.get(globalVar.selection.selectedIndex).lastName + ", " + globalVar.studentList.get(globalVar.selection.selectedIndex).displayName);

        refreshScoreGrid();
    }

    /**
     * Mirror of nextStudent; the bottom navigation calls it only while selectedIndex is above 0.
     */
    public void previousStudent() {
        globalVar.selection.selectedIndex--;
        globalVar.selection.studentKey = globalVar.studentList.get(globalVar.selection.selectedIndex).id;
        studentButton.setTypeface(null, Typeface.NORMAL);
        studentButton.setText(globalVar.studentList.get(globalVar.selection.selectedIndex).lastName + ", " + globalVar.studentList.get(globalVar.selection.selectedIndex).displayName);
        refreshScoreGrid();
    }

    /**
     * Closes the overlay without opening anything and plays updateExportButton's exit look;
     * dismissEditOverlayAndReset plays resetFabAnimation instead and is used when a button inside
     * the overlay was chosen.
     */
    public void dismissEditOverlay() {
        editMode = false;
        fabOverlay.setBackgroundColor(Color.TRANSPARENT);
        fabOverlay.setClickable(false);
        updateExportButton();
    }

    public void dismissEditOverlayAndReset() {
        editMode = false;
        fabOverlay.setBackgroundColor(Color.TRANSPARENT);
        fabOverlay.setClickable(false);
        resetFabAnimation();
    }

    /**
     * Back first closes the overlay if it is open; otherwise it finishes the activity. Both back
     * dispatchers registered in onCreate route here.
     */
    public void handleBack() {
        if (editMode) {
            editMode = false;
            dismissEditOverlay();
        } else {
            finish();
        }
    }

    /**
     * Writes the selected student's row values as " ," then each value with a comma, then " ".
     * Values 3.0, -100 and 2.5 give " ,3.0,-100.0,2.5, ". If every row is -100 the node is
     * removed, so an unscored student has no scoreValues entry. The path uses the current
     * rubricIndex and selectedIndex, so both must be valid.
     */
    public void saveScoreValues() {
        String txt = " ,";
        boolean itemAdded=false;
        for (int i = 0; i < globalVar.rubricData.rows.size(); i++)
        {
            if(scores[i]!=-100) itemAdded=true;
            txt += scores[i] + ",";
        }
        txt += " ";
        // Write score values
        final DatabaseReference scoreValuesRef = database.getReference("users/" + auth.getUid() + "/rubricDetails/" +
                globalVar.rubrics.get(globalVar.selection.rubricIndex).criterion + "/scores/"+
                globalVar.studentList.get(globalVar.selection.selectedIndex).id+ "/scoreValues");

        if(itemAdded)
            scoreValuesRef.setValue(txt);
        else scoreValuesRef.removeValue();

    }

    /**
     * Saves the checked cells as row and column pairs between the same blank markers. Checked
     * cells (0,2) and (1,0) give " ,0,2,1,0, ". Nothing is written without a selected student.
     */
    public void saveScoreGrid() {
        if(globalVar.selection.selectedIndex!=-1){
            // save the checked cells of the student's score grid as "row,column," pairs
            String txt = " ,";
            for (int i = 0; i < globalVar.rubricData.rows.size(); i++)
                for (int j = 0; j < globalVar.rubricData.comments.size(); j++)
                    if (cellChecked[i][j])
                        txt += i + "," + j + ",";

            txt += " ";

            final DatabaseReference scoreRef = database.getReference("users/" + auth.getUid() + "/rubricDetails/" +
                    globalVar.rubrics.get(globalVar.selection.rubricIndex).criterion + "/scores/" + globalVar.studentList.get(globalVar.selection.selectedIndex).id + "/score");
            // if all cells are unchecked
            if(txt.equals(" , "))
                scoreRef.removeValue();
            else scoreRef.setValue(txt);

        }

    }

    /**
     * Flips one cell of the selected student's grid, recomputes that row's value and saves both
     * strings. Colours and the score badge are redrawn afterwards by the rubric listener, which
     * receives the write and calls refreshScoreGrid.
     */
    public void toggleScoreCell(int rowIndex,int columnIndex) {
        // toggle the cell, then store the average weight of the row's checked columns
        cellChecked[rowIndex][columnIndex] = !cellChecked[rowIndex][columnIndex];

        // The row value is the mean point value of its checked columns. With levels 4, 3, 2 and 1
        // and columns 0 and 2 checked, the row gets (4 + 2) / 2 = 3.
        double rowScore=0;
        int rowCount=0;
        for (int j = 0; j < globalVar.rubricData.comments.size(); j++)
            if (cellChecked[rowIndex][j])
            {
                rowScore+= globalVar.rubricData.levels.get(j);
                rowCount++;
            }
        // -100 marks a row with no checked cells
        if(rowCount==0) scores[rowIndex]=-100;
        else scores[rowIndex]=rowScore/rowCount;

        // Both the cell list and the row values are written on every toggle, under the current
        // rubric (rubricIndex) and student (selectedIndex).
        saveScoreGrid();
        saveScoreValues();
    }

    /**
     * Asks before clearing the checked cells and row values of every listed student for the
     * current rubric. Row comments and general comments stay in place. The removals reach the
     * rubric listener, which reloads the scores and redraws the grid.
     */
    public void showResetDialog() {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setCancelable(false);
        dlgBuilder.setTitle(getString(R.string.reset_item));
        dlgBuilder.setMessage(getString(R.string.reset_item_info));
        dlgBuilder.setPositiveButton(getString(R.string.reset), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int row;
                for (row = 0; row < globalVar.studentList.size(); row++) {
                    DatabaseReference studentRef = database.getReference("users/" + auth.getUid() + "/rubricDetails/" +
                            globalVar.rubrics.get(globalVar.selection.rubricIndex).criterion + "/scores/" + globalVar.studentList.get(row).id);
                    studentRef.child("score").removeValue();
                    studentRef.child("scoreValues").removeValue();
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

    /**
     * Offers every other student in a multi-choice list and, on apply, copies the selected
     * student's checked cells, row values and, for editable rubrics, row comments and general
     * comment onto each chosen student. The arrays have one slot fewer than studentList because
     * the selected student is left out, so selectedIndex must name a listed student.
     */
    public void showCopyToStudentsDialog() {
        final boolean[] checkedStudents = new boolean[globalVar.studentList.size()-1];
        for (int i = 0; i < globalVar.studentList.size()-1; i++)
            checkedStudents[i] = false;
        String[] studentCheckOptions=new String[globalVar.studentList.size()-1];
        int[]    studentOptionIndeces=new int[globalVar.studentList.size()-1];
        int j=0;
        // studentOptionIndeces maps a list position back to a studentList index: with four
        // students and index 1 selected, positions 0, 1 and 2 map to students 0, 2 and 3.
        for (int i = 0; i < globalVar.studentList.size(); i++)
            if (i!= globalVar.selection.selectedIndex){
                studentCheckOptions[j]=globalVar.studentList.get(i).lastName+", "+globalVar.studentList.get(i).displayName;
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
                // The strings are built in the same formats as saveScoreGrid, saveScoreValues and
                // showCommentDialog, so the copied nodes read back the same way. An all -100 value
                // list is still written here.
                for (int i = 0; i < globalVar.rubricData.rows.size(); i++)
                    for (int j = 0; j < globalVar.rubricData.comments.size(); j++)
                        if (cellChecked[i][j])
                            txt += i + "," + j + ",";

                txt += " ";

                // row score values
                String txt2 = " ,";
                for (int i = 0; i < globalVar.rubricData.rows.size(); i++)
                    txt2 += scores[i]+ ",";
                txt2 += " ";

                // row comments
                String txt3 = " ,";
                for (int i = 0; i < globalVar.rubricData.rows.size(); i++)
                    txt3 += labels[i]+ ",";
                txt3 += " ";

                // Write the scores for each checked student
                for (student = 0; student < globalVar.studentList.size()-1; student++)
                    if(checkedStudents[student] ==true) {

                        // Each chosen student's existing score, values and comments under
                        // rubricData.key are overwritten, not merged.
                        final DatabaseReference studentScoreRef = database.getReference("users/" + getFirebaseAuth(MainActivity.this).getUid() + "/rubricDetails/" +
                                globalVar.rubricData.key + "/scores/" + globalVar.studentList.get(studentOptionIndeces[student]).id );

                        studentScoreRef.child("score").setValue(txt);

                        studentScoreRef.child("scoreValues").setValue(txt2);

                        // if the rubric includes comments
                        if(globalVar.rubricData.editable){
                        studentScoreRef.child("comments").setValue(txt3);

                        // write general comment
                        studentScoreRef.child("generalComments").setValue(commentsText.getText().toString());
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

    boolean docsInstalled;
    String deviceType;
    String classroomAccountName;

    // bottom app bar
        // add label button
        TextView addLabelText;

    LinearLayout[] valueColorLayout;

    // buttons and messages
    MaterialButton secondaryButton;

    // confirmation dialog
    public void showConfirmationDialog() {
        // Confirms deleting the selected rubric. It cannot be dismissed by tapping outside, and
        // only the positive button calls deleteRubric.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(2131886211));
        builder.setMessage(getString(2131886253));
        builder.setPositiveButton(getString(2131886243), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteRubric();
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
        // Bottom sheet with a link to the store page for accountType, built from the shared
        // bottom_sheet layout whose hidden parts are made visible here.
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet, null);

        // bottom layout background color
        LinearLayout bottomLayout = sheetView.findViewById(R.id.linearLayout);
        bottomLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.bgBottom));

        // create new bottom sheet dialog
        dialog = new BottomSheetDialog(this);
        dialog.setContentView(sheetView);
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
                // An empty URI parses without error; when accountType matches neither store the
                // intent is still started with it.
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
        // screenWidth is in dp, so on screens wider than 500 dp the sheet is capped at 500 dp
        // converted to pixels.
        if (screenWidth > maxDialogSize) {
            int dpWidth = (int)(maxDialogSize * density);
            Objects.requireNonNull(dialog.getWindow()).setLayout(dpWidth, WindowManager.LayoutParams.MATCH_PARENT);
        }

    }

    // create folders
    public void createFolders() {

        // create folders if doesn't exist
        File folder1 = new File(getExternalFilesDir(null) + "/UserBackup");
        // Creates the app-specific folders under getExternalFilesDir used for backups, PDFs,
        // templates, photos, CSV export, sync and audio. mkdirs also creates parents, and its
        // result is not checked, so a failure shows up only when a later write into that folder
        // fails.
        File folder2 = new File(getExternalFilesDir(null) + "/AutoBackup");
        File folder3 = new File(getExternalFilesDir(null) + "/PDF");
        File folder4 = new File(getExternalFilesDir(null) + "/Templates");
        File folder5 = new File(getExternalFilesDir(null) + "/RubricPhotos");
        File folder6 = new File(getExternalFilesDir(null) + "/CSVExport");
        File folder7 = new File(getExternalFilesDir(null) + "/Sync");
        File folder8 = new File(getExternalFilesDir(null) + "/RubricAudio");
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
        // The share graphic is written once, scaled to 1024 x 500 and saved as JPEG at quality 90;
        // shareApp attaches it when it exists. The drawable must be a BitmapDrawable for the cast,
        // and write errors are only printed.
        if (!file.exists()) {
            Bitmap inputBitmap = ((BitmapDrawable)ContextCompat.getDrawable(this, R.drawable.sharegraphic)).getBitmap();
            Bitmap outputBitmap = Bitmap.createScaledBitmap(inputBitmap, 1024, 500, true);
            FileOutputStream outStream;
            try {
                outStream = new FileOutputStream(file);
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
        // Formats one student's result for the importer CSV. position indexes studentScores, which
        // loadStudentScores keeps in studentList order, so sendToImporter can pass its studentList
        // index. "#.##" allows two decimals and "#.#" one.
        DecimalFormat simpleFormat1 = new DecimalFormat("#.##");
        DecimalFormat simpleFormat2 = new DecimalFormat("#.#");
        ReportGenerator reportGenerator = new ReportGenerator();
        double[] studentArray = new double[studentScores.get(position).scoreValues.size()];
        for (int i = 0; i < studentScores.get(position).scoreValues.size(); i++) {
            studentArray[i] = studentScores.get(position).scoreValues.get(i);
        }
        // computeResults takes the rubric and the row values; slot 0 of the result is -100 when no
        // row is scored, which other callers check before using the rest.
        double[] scoreArray = reportGenerator.computeResults(GlobalVar.rubricData, studentArray);
        Log.e("RUB3", "" + scoreArray[0]);

        // exportScoreType picks the score format and must not be null. "custom" and "percent" both
        // read slot 1, "total" reads slot 2, and anything else reads slot 0.
        if (exportScoreType.equals("custom")) {
            return reportGenerator.getGradeLabel(scoreArray[1]);
        } else if (exportScoreType.equals("total")) {
            return simpleFormat1.format(scoreArray[2]);
        } else if (exportScoreType.equals("percent")) {
            return simpleFormat2.format(scoreArray[1]);
        } else {
            return simpleFormat1.format(scoreArray[0]);
        }
    }

    // request for review
    public void requestReview() {

        // get in-app-review manager
        ReviewManager manager = ReviewManagerFactory.create(this);
        // Stamps lastReviewPromptMS as soon as the request succeeds, so onStart's 60-day gap
        // counts from this request whether or not a dialog appears. A failed request leaves the
        // stamp unchanged, so a later start past the gap asks again.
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
        // Plain alert with one dismiss button; most checks in this class use it to report why an
        // action did not run.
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
        // Reapplies the offsets from the new baseTextSize: titles +2, descriptions -1, point
        // lines, row scores and the general comment +1, cell texts and comment slots +0. It reads
        // rubricData, so a rubric must be loaded before the size buttons are used.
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
        // Offers to open SettingsGoogleServices for signing in, passing density and deviceType
        // like the other screens opened from here; the second button only closes the dialog.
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
                            // expireDate is stored in seconds. daysLeft divides the remaining
                            // milliseconds by 8.64E07, the milliseconds in a day, and truncates
                            // toward zero, so 10.5 days left gives 10 and anything within one day
                            // either side gives 0. GlobalVar.selectedIndex keeps this count, and
                            // the paywall checks read it as remaining trial days.
                            double expireDate = Double.parseDouble(snapshot.getValue().toString());
                            int daysLeft = (int) ((expireDate * 1000.0 - System.currentTimeMillis()) / 8.64E07);
                            GlobalVar.selectedIndex = daysLeft;
                            // Once the date has passed, a stored value above the constant
                            // 9.467136E08 is replaced by that constant and the day count is
                            // recomputed from it in milliseconds, which gives a large negative
                            // count. On later starts the stored value equals the constant, so only
                            // the plain negative count is used.
                            if (daysLeft < 0 && expireDate > 9.467136E08) {
                                GlobalVar.selectedIndex = (int) ((9.467136E11 - System.currentTimeMillis()) / 8.64E07);
                                database.getReference("users/" + auth.getUid() + "/expireDate").setValue(9.467136E08);
                            }
                            // invalidateOptionsMenu lets onPrepareOptionsMenu show the new count,
                            // and loadSettings then starts the data chain.
                            invalidateOptionsMenu();
                            loadSettings();
                        } else {
                            // A user without expireDate is treated as new: the count starts at 30
                            // days, expireDate becomes now plus 2,592,000 seconds, and
                            // createDefaultClass seeds sample data before the delayed settings
                            // load reads it.
                            GlobalVar.selectedIndex = 30;
                            long timeNow = System.currentTimeMillis() / 1000;
                            long timeExpire = 3600 * 24 * 30;
                            database.getReference("users/" + auth.getUid() + "/expireDate").setValue(timeNow + timeExpire);
                            // create Default class
                            createDefaultClass();
                            // loadSettings runs about 200 ms later on the main thread.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> loadSettings(), 200);
                        }
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {}
                });

    }

    // confirm copy rubric
    public void confirmCopyRubric() {

        // Both buttons close the dialog; only the positive one calls copyRubric.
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
        // Rebuilds the Gmail and Classroom clients from the last signed-in Google account. Each
        // branch leaves a consistent pair: a client and account name when the scopes are granted,
        // or null values and a fresh credential over the scope list otherwise, so later checks can
        // test the credential's selected account.
        if (signInAccount != null) {
            if (GoogleSignIn.hasPermissions(signInAccount, new Scope("https://www.googleapis.com/auth/gmail.send"))) {
                accountName = signInAccount.getEmail();
                // The credential must name the account before the client is built, since the
                // client asks it for tokens on each request.
                accountCredential.setSelectedAccountName(signInAccount.getEmail());
                gmailService = new Gmail.Builder(httpTransport, jsonFactory, accountCredential)
                        .setApplicationName(getString(R.string.app_name))
                        .build();
                gmailReady = true;
            } else {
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
            // Classroom is enabled only if all eight scopes are granted. Missing any one of them
            // leaves classroomService null.
            if (GoogleSignIn.hasPermissions(signInAccount,
                    new Scope("https://www.googleapis.com/auth/classroom.rosters.readonly"),
                    new Scope("https://www.googleapis.com/auth/classroom.courses.readonly"),
                    new Scope("https://www.googleapis.com/auth/classroom.profile.emails"),
                    new Scope("https://www.googleapis.com/auth/classroom.profile.photos"),
                    new Scope("https://www.googleapis.com/auth/classroom.student-submissions.students.readonly"),
                    new Scope("https://www.googleapis.com/auth/classroom.coursework.students"),
                    new Scope("https://www.googleapis.com/auth/classroom.coursework.me"),
                    new Scope("https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly"))) {
                // classroomAccountName holds the signed-in email while Classroom access is available,
                // and null otherwise.
                classroomAccountName = signInAccount.getEmail();
                classroomCredential.setSelectedAccountName(signInAccount.getEmail());
                classroomService = new Classroom.Builder(httpTransport, jsonFactory, classroomCredential)
                        .setApplicationName(getString(R.string.app_name))
                        .build();
            } else {
                classroomAccountName = null;
                classroomService = null;
                classroomCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(classroomScopes))
                        .setBackOff(new ExponentialBackOff());
            }
        } else {
            classroomAccountName = null;
            classroomService = null;
            classroomCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(classroomScopes))
                    .setBackOff(new ExponentialBackOff());
        }

    }

    // update buttons
    public void updateButtons() {

        // animate label and FAB
        addLabelText.setClickable(true);
        // Gives the overlay its open look: the add label slides in and becomes tappable, the FAB
        // takes the confirm colour and check icon, and the add-student row fades in and becomes
        // tappable. Calling hide and then show replays the FAB's appearance animation.
        addLabelText.startAnimation(animSlideInLeft);
        actionFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.rateLink)));
        Drawable checkBg = getDrawable(R.drawable.check_line_50);
        // Multiplying by white leaves the icon's own colors unchanged.
        checkBg.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        actionFab.setIcon(checkBg);
        // Green marks the add action as locked: not busy, not subscribed and not in the first
        // class.
        if (!busy && !globalVar.isSubscribed() && GlobalVar.selection.classIndex != 0) {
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
        // Sets docsInstalled by asking the package manager for the Docs app; an absent package
        // throws NameNotFoundException, which leaves it false. The PDF viewers call this just
        // before building their intent.
        dialogVisible = false;
        docsInstalled = false;
        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.docs", 0);
            docsInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    // phrase popup
    public void showPhrasesMenu(View v, EditText et, int k) {
        // Lists the non-empty phrases of criterion k and appends the chosen one to the text field
        // on a new line. phrases.get(k) must hold at least five entries. Each item's id is its
        // slot number, so with slots "a", "" and "c" the items get ids 0 and 2 and still index
        // commentList correctly.
        String[] commentList = new String[5];
        for (int i = 0; i < 5; i++) {
            commentList[i] = "";
        }
        for (int i = 0; i < 5; i++) {
            commentList[i] = GlobalVar.rubricData.phrases.get(k).get(i);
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

        // Copies the selected rubric node under a new key and lists it in the current class with
        // the copy5 string added in parentheses. It starts with one read; a failed read returns
        // before anything is written.
        DatabaseReference ref = database.getReference("users/" + auth.getUid() + "/rubricDetails/" + GlobalVar.rubrics.get(GlobalVar.selection.rubricIndex).criterion);
        ref.get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DataSnapshot> task) {
                if (!task.isSuccessful()) {
                    return;
                }

                // get data into variable
                DataSnapshot oldRef = task.getResult();

                // and copy to new associated class ID
                DatabaseReference ref = database.getReference("users/" + auth.getUid() + "/rubricDetails");
                // push only generates a key locally; the writes below create the data.
                String newKey = ref.push().getKey();
                DatabaseReference ref2 = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.selection.classIndex).key + "/rubricList");
                Map<String,Object> nodeData = new HashMap<>();
                nodeData.put(newKey + "/title", GlobalVar.rubricData.name + " (" + getString(R.string.copy5) + ")");
                // creationDate is written in seconds, the unit loadRubrics multiplies by 1000.
                nodeData.put(newKey + "/creationDate", System.currentTimeMillis() / 1000);
                nodeData.put(newKey + "/forClass", GlobalVar.classList.get(GlobalVar.selection.classIndex).key);
                ref2.updateChildren(nodeData);

                // select copied rubric
                GlobalVar.selection.rubricIndex = GlobalVar.rubrics.size(); // new rubric index position in list
                // The whole old node, every student's scores included, is copied; the title
                // written right after replaces the copied one.
                ref.child(newKey).setValue(oldRef.getValue());
                DatabaseReference ref3 = database.getReference("users/" + auth.getUid() + "/rubricDetails/" + newKey + "/title");
                ref3.setValue(GlobalVar.rubricData.name + " (" + getString(R.string.copy5) + ")");
                // copy successful
                showMessage(getString(R.string.attention), getString(R.string.copyrubric3));
            }
        });

    }

    // comment popup
    public void showCommentMenu(View v, EditText commentInput, int k) {
        // Same as showPhrasesMenu but over the quickComments of criterion k, with the same
        // five-slot rule and id mapping.
        String[] phrases = new String[5];
        for (int i = 0; i < 5; i++) {
            phrases[i] = "";
        }
        for (int i = 0; i < 5; i++) {
            phrases[i] = GlobalVar.rubricData.quickComments.get(k).get(i);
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

    /**
     * Score records of the current rubric, one per student in studentList order, built by
     * loadStudentScores or observeRubric. Several methods index it with a studentList index, and
     * it is null between a rubric change and the next load.
     */
    static List<StudentScores> studentScores = new ArrayList<>();

    /**
     * Screen width in pixels from the display size in onCreate; screenWidth is the same width in
     * dp.
     */
    int screenWidth2;
    LinearLayout helpOverlay;

    boolean isTablet;
    boolean isAchieve;

    /**
     * Explains a locked feature and offers the subscription screen, passing density, deviceType
     * and the store.
     */
    public void showAlert(String title, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.set_sub), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        Intent intent = new Intent(MainActivity.this, SettingsSubscription.class);
                        intent.putExtra("scale", density);
                        intent.putExtra("deviceType", deviceType);
                        intent.putExtra("market", accountType);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // nothing
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Builds the first-run help layer in code and adds it on top of the content with
     * addContentView. Each call adds a new layer; a tap or the menu toggle only sets it to GONE.
     * Sizes follow screenWidth in dp: under 480 small text, 720 and up large text with side
     * fillers, medium otherwise.
     */
    public void buildOverlay(){
        helpOverlayShown = true;
        LinearLayout.LayoutParams baseParms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        helpOverlay = new LinearLayout(this);
        helpOverlay.setOrientation(LinearLayout.VERTICAL);
        helpOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helpOverlay.setVisibility(View.GONE);
                helpOverlayShown = false;
            }
        });
        int baseMargin = (int) (density * 20);
        LinearLayout pointGroup = new LinearLayout(this);
        pointGroup.setGravity(Gravity.CENTER);
        pointGroup.setOrientation(LinearLayout.HORIZONTAL);
        int textMargin = 0;
        int separation = 0;
        int bodySize = 0;

        if (screenWidth < 480) {
            // small
            bodySize = 10;
            // textMargin is the text width in pixels: half the screen minus 38 dp, or a quarter on
            // large screens.
            textMargin = screenWidth2 / 2 - (int) (density * 38);
        } else if (screenWidth >= 720) {
            // big
            bodySize = 16;
            textMargin = screenWidth2 / 4 - (int) (density * 38);
            separation = screenWidth2 / 6;
        } else {
            // medium

            textMargin = screenWidth2 / 2 - (int) (density * 38);
            separation = 0;
            bodySize = 12;
        }
        LinearLayout major1 = new LinearLayout(this);
        major1.setOrientation(LinearLayout.HORIZONTAL);
        major1.setGravity(Gravity.END | Gravity.BOTTOM);
        major1.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        LinearLayout.LayoutParams sizer1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        major1.setLayoutParams(sizer1);
        LinearLayout minor1 = new LinearLayout(this);
        minor1.setOrientation(LinearLayout.VERTICAL);
        minor1.setGravity(Gravity.BOTTOM);
        minor1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int topMargin = (int)(37 * density);
        LinearLayout line1 = new LinearLayout(this);
        line1.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams sizer = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topMargin);
        line1.setLayoutParams(sizer);
        line1.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        ImageView dot1 = new ImageView(this);
        dot1.setImageResource(R.drawable.arrow_down4);
        dot1.setColorFilter(ContextCompat.getColor(this, R.color.colorOverlay), PorterDuff.Mode.MULTIPLY);
        LinearLayout point1Layout = new LinearLayout(this);
        point1Layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams sizer3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        point1Layout.setLayoutParams(sizer3);
        point1Layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        minor1.addView(line1);
        minor1.addView(dot1);
        TextView point1 = new TextView(this);
        point1.setText(getString(R.string.tap_here_add));
        point1.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodySize + 2);
        point1.setTextColor(Color.WHITE);
        point1.setWidth(textMargin);
        point1.setGravity(Gravity.START | Gravity.CENTER);
        point1.setPadding(baseMargin, 0, 0, 0);
        major1.addView(point1);
        LinearLayout major2 = new LinearLayout(this);
        major2.setOrientation(LinearLayout.HORIZONTAL);

        ImageView dot2 = new ImageView(this);
        dot2.setImageResource(R.drawable.arrow_down4);
        dot2.setColorFilter(ContextCompat.getColor(this, R.color.colorOverlay), PorterDuff.Mode.MULTIPLY);

        LinearLayout minor2 = new LinearLayout(this);
        minor2.setOrientation(LinearLayout.HORIZONTAL);
        minor2.setGravity(Gravity.CENTER_VERTICAL);
        minor2.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        minor2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView point2 = new TextView(this);
        point2.setText(getString(R.string.tap_here_score));
        point2.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodySize + 2);
        point2.setTextColor(Color.WHITE);
        point2.setWidth(textMargin);
        point2.setGravity(Gravity.END);
        point2.setPadding(baseMargin, 0, baseMargin, 0);
        minor2.addView(point2);
        major2.addView(minor2);
        major2.addView(dot2);

        LinearLayout major3 = new LinearLayout(this);
        major3.setOrientation(LinearLayout.HORIZONTAL);

        ImageView dot3 = new ImageView(this);
        dot3.setImageResource(R.drawable.arrow_down4);
        dot3.setColorFilter(ContextCompat.getColor(this, R.color.colorOverlay), PorterDuff.Mode.MULTIPLY);

        LinearLayout minor3 = new LinearLayout(this);
        minor3.setOrientation(LinearLayout.HORIZONTAL);
        minor3.setGravity(Gravity.CENTER_VERTICAL);
        minor3.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        minor3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView point3 = new TextView(this);
        point3.setText(getString(R.string.tap_here_switch));
        point3.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodySize + 2);
        point3.setWidth(textMargin);
        point3.setTextColor(Color.WHITE);
        point3.setGravity(Gravity.END);
        point3.setPadding(baseMargin, 0, baseMargin, 0);
        minor3.addView(point3);
        major3.addView(minor3);
        major3.addView(dot3);

        LinearLayout rightColumn = new LinearLayout(this);
        rightColumn.setOrientation(LinearLayout.VERTICAL);
        rightColumn.addView(major2);
        rightColumn.addView(major3);

        View filler1 = new LinearLayout(this);
        filler1.setLayoutParams(new LinearLayout.LayoutParams(separation, ViewGroup.LayoutParams.MATCH_PARENT));
        filler1.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        View filler2 = new LinearLayout(this);
        filler2.setLayoutParams(new LinearLayout.LayoutParams(separation, ViewGroup.LayoutParams.MATCH_PARENT));
        filler2.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        if (screenWidth >= 720) pointGroup.addView(filler1);
        pointGroup.addView(major1);
        pointGroup.addView(minor1);
        pointGroup.addView(rightColumn);
        if (screenWidth >= 720) pointGroup.addView(filler2);
        LinearLayout print1 = new LinearLayout(this);
        print1.setOrientation(LinearLayout.HORIZONTAL);
        print1.setGravity(Gravity.CENTER);
        LinearLayout boxSpace1 = new LinearLayout(this);
        boxSpace1.setOrientation(LinearLayout.HORIZONTAL);
        boxSpace1.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        // boxSpace1 places the arrow at the screen centre minus half of the 100 dp box beside it.
        boxSpace1.setLayoutParams(new LinearLayout.LayoutParams(screenWidth2 / 2 - (int)(density * 100/2), ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView dot4 = new ImageView(this);
        dot4.setImageResource(R.drawable.arrow_down4);
        dot4.setColorFilter(ContextCompat.getColor(this, R.color.colorOverlay), PorterDuff.Mode.MULTIPLY);
        LinearLayout box1Layout = new LinearLayout(this);
        box1Layout.setOrientation(LinearLayout.HORIZONTAL);
        box1Layout.setGravity(Gravity.START | Gravity.CENTER);
        box1Layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        box1Layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView box1 = new TextView(this);
        box1.setText(getString(R.string.tap_here_del));
        box1.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodySize + 2);
        box1.setWidth((int) (density * 100));
        box1.setPadding(basePadding * 2, 0, 0, 0);
        box1.setTextColor(Color.WHITE);
        box1.setGravity(Gravity.START);
        box1Layout.addView(box1);
        LinearLayout filler3 = new LinearLayout(this);
        filler3.setOrientation(LinearLayout.HORIZONTAL);
        filler3.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        filler3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        print1.addView(boxSpace1);
        print1.addView(dot4);
        print1.addView(box1Layout);
        LinearLayout print2 = new LinearLayout(this);
        print2.setOrientation(LinearLayout.HORIZONTAL);
        print2.setGravity(Gravity.START);
        ImageView dot5 = new ImageView(this);
        dot5.setImageResource(R.drawable.arrow_down4);
        dot5.setColorFilter(ContextCompat.getColor(this, R.color.colorOverlay), PorterDuff.Mode.MULTIPLY);
        LinearLayout boxSpace2 = new LinearLayout(this);
        boxSpace2.setOrientation(LinearLayout.HORIZONTAL);
        boxSpace2.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        boxSpace2.setLayoutParams(new LinearLayout.LayoutParams(screenWidth2 / 3, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout box2Layout = new LinearLayout(this);
        box2Layout.setOrientation(LinearLayout.HORIZONTAL);
        box2Layout.setGravity(Gravity.CENTER_VERTICAL);
        box2Layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        box2Layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        TextView box2 = new TextView(this);
        box2.setText(getString(R.string.tap_here_hint));
        box2.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodySize + 2);
        box2.setTextColor(Color.WHITE);
        box2.setGravity(Gravity.START);
        box2Layout.addView(box2);
        print2.addView(boxSpace2);
        print2.addView(dot5);
        print2.addView(box2Layout);

        LinearLayout heading = new LinearLayout(this);
        heading.setOrientation(LinearLayout.HORIZONTAL);
        heading.setGravity(Gravity.START);
        heading.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        TextView headtext = new TextView(this);
        headtext.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodySize + 4);
        headtext.setTextColor(Color.WHITE);
        if (screenWidth >= 720) {
            headtext.setPadding(screenWidth2 / 4, basePadding * 4, screenWidth2 / 4, 0);
        } else headtext.setPadding(baseMargin, basePadding * 4, baseMargin, 0);
        headtext.setText(getString(R.string.text_intro_long));
        heading.addView(headtext);

        LinearLayout links = new LinearLayout(this);
        links.setOrientation(LinearLayout.HORIZONTAL);
        links.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sizer2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        links.setLayoutParams(sizer2);
        links.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));

        LinearLayout play1List = new LinearLayout(this);
        play1List.setOrientation(LinearLayout.VERTICAL);
        play1List.setGravity(Gravity.CENTER);

        TextView play1Note = new TextView(this);
        play1Note.setText(getString(R.string.view_videos));
        play1Note.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        play1Note.setPadding(basePadding * 2, 0, basePadding * 2, 0);

        play1Note.setTextColor(Color.WHITE);
        play1Note.setGravity(Gravity.CENTER_HORIZONTAL);
        play1Note.setTypeface(null, Typeface.BOLD);
        play1Note.setPadding(0, basePadding * 3, 0,0);
        play1Note.setOnClickListener(view -> {
            String url = "http://www.youtube.com/playlist?list=PLAYLIST_ID";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        });
        play1List.addView(play1Note);
        links.addView(play1List);

        LinearLayout oops = new LinearLayout(this);
        oops.setOrientation(LinearLayout.HORIZONTAL);
        oops.setGravity(Gravity.END | Gravity.BOTTOM);
        oops.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        oops.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView imgText = new TextView(this);
        imgText.setTextColor(Color.WHITE);
        String imgTag = getString(R.string.text_pics_1)
                + "\n"
                + getString(R.string.text_pics_2);
        imgText.setText(imgTag);
        imgText.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodySize + 2);
        imgText.setPadding(0, 0, basePadding * 6, basePadding * 6);
        oops.addView(imgText);

        int borderHeight = (int) (140 * density);
        View border = new LinearLayout(this);
        border.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlay));
        border.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, borderHeight));
        helpOverlay.addView(pointGroup);
        helpOverlay.addView(border);
        helpOverlay.addView(heading);
        helpOverlay.addView(print1);
        helpOverlay.addView(print2);
        helpOverlay.addView(links);
        helpOverlay.addView(oops);
        addContentView(helpOverlay, baseParms);

    }
    /**
     * Formats with the user's decimal separator preference: "." goes with a comma for grouping,
     * anything else swaps the two. Up to two decimals, rounded half up: 1234.5 shows as "1,234.5"
     * or "1.234,5", and 3.14159 as "3.14". refreshScoreGrid uses it for the row values.
     */
    public String formatNumber(double value){
        final String PATTERN = "###,###.###";
        DecimalFormatSymbols unusualSymbols = new DecimalFormatSymbols();
        if (decimalSeparator.equals(".")) {
            unusualSymbols.setDecimalSeparator('.');
            unusualSymbols.setGroupingSeparator(',');
        } else {
            unusualSymbols.setDecimalSeparator(',');
            unusualSymbols.setGroupingSeparator('.');
        }
        DecimalFormat formatter = new DecimalFormat(PATTERN, unusualSymbols);
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumFractionDigits(2);
        return formatter.format(value);
    }

    /**
     * First-run notice shown from onStart; its OK button opens the help overlay.
     */
    public void showNoticeDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("")
                .setMessage(getString(R.string.alert_intro))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        buildOverlay();

                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Removes the rubric at settings.rubricIndex from both Firebase locations keyed by its criterion.
     * Both locations must go, or the class list keeps pointing at a rubric with no details. The
     * in-memory rubrics list is not changed here.
     */
    public void deleteRubric(){
        // The index is captured before rubricIndex is adjusted, so both removals below still address
        // the rubric being deleted.
        int currentIndex = GlobalVar.selection.rubricIndex;
        // When the deleted rubric is the last entry, rubricIndex steps back so it stays in range if
        // that entry leaves the list. With only one rubric it becomes -1.
        if (currentIndex == GlobalVar.rubrics.size()-1){
            GlobalVar.selection.rubricIndex --;
        }
        database.getReference().child("users").child(auth.getUid() +  "/rubricDetails/" + GlobalVar.rubrics.get(currentIndex).criterion).removeValue();
        // The class entry is the one selected by settings.classIndex.
        database.getReference().child("users").child(auth.getUid() +  "/classInfo/" + GlobalVar.classList.get(GlobalVar.selection.classIndex).key + "/rubricList/" + GlobalVar.rubrics.get(currentIndex).criterion).removeValue();
    }

    /**
     * Item ids 0, 1 and 2 map to the sort values "first", "last" and "id", which sortLists and
     * observeStudents compare against. The choice is committed to sortOptions, where loadSettings
     * reads it back on the next start.
     */
    public void showSortMenu() {
        PopupMenu sortMenu = new PopupMenu(this, bottomBar);
        sortMenu.getMenu().add(0, 0, 0, getString(R.string.first_last));
        sortMenu.getMenu().add(0, 1, 0, getString(R.string.last_first));
        sortMenu.getMenu().add(0, 2, 0, getString(R.string.enroll_id));
        sortMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                if (menuItem.getItemId() == 0) {
                    globalVar.selection.sortOrder = "first";
                    prefsEditor.putString("sortOptions", "first");
                }
                if (menuItem.getItemId() == 1) {
                    globalVar.selection.sortOrder = "last";
                    prefsEditor.putString("sortOptions", "last");
                }
                if (menuItem.getItemId() == 2) {
                    globalVar.selection.sortOrder = "id";
                    prefsEditor.putString("sortOptions", "id");
                }
                prefsEditor.commit();
                // sortLists reads index 0 when the stored key is not found, so it runs only when
                // students exist.
                if (globalVar.studentList.size() > 0) {
                    sortLists();
                } else showMessage(getString(R.string.no_changes), getString(R.string.no_students));
                return true;
            }
        });

        sortMenu.show();
    }
    /**
     * Shows the selected student as "last, display" or a fixed text when none is selected.
     */
    public void updateStudentButton(){
        if (GlobalVar.selection.selectedIndex != -1) {
            studentButton.setText(GlobalVar.studentList.get(GlobalVar.selection.selectedIndex).lastName
                    + ", "
                    + GlobalVar.studentList.get(GlobalVar.selection.selectedIndex).displayName);
        } else studentButton.setText("No students");

    }
    /**
     * Re-sorts both lists by settings.sortOrder, then restores the selected row. Any mode other
     * than "first" or "last" uses the single-key sort in the last branch.
     */
    public void sortLists(){

        if (GlobalVar.selection.sortOrder.equals("first")){
            // List.sort is stable, so two passes give a two-key order: the later pass sets the
            // primary key and the earlier one breaks ties. Here studentList ends up ordered by
            // displayName, then lastName. studentScores ends up ordered by firstName, then lastName.
            // Swapping the passes swaps the keys.
            GlobalVar.studentList.sort(new Comparator<GradeRecord>() {
                @Override
                public int compare(GradeRecord a, GradeRecord b) {
                    return a.lastName.compareTo(b.lastName);
                }
            });
            GlobalVar.studentList.sort(new Comparator<GradeRecord>() {
                @Override
                public int compare(GradeRecord a, GradeRecord b) {
                    return a.displayName.compareTo(b.displayName);
                }
            });
            studentScores.sort(new Comparator<StudentScores>() {
                @Override
                public int compare(StudentScores a, StudentScores b) {
                    return a.lastName.compareTo(b.lastName);
                }
            });
            studentScores.sort(new Comparator<StudentScores>() {
                @Override
                public int compare(StudentScores a, StudentScores b) {
                    return a.firstName.compareTo(b.firstName);
                }
            });
        } else if (GlobalVar.selection.sortOrder.equals("last")){
            // The same two-pass scheme in reverse: studentList ends up by lastName, then displayName.
            // studentScores ends up by lastName, then firstName.
            GlobalVar.studentList.sort(new Comparator<GradeRecord>() {
                @Override
                public int compare(GradeRecord a, GradeRecord b) {
                    return a.displayName.compareTo(b.displayName);
                }
            });
            GlobalVar.studentList.sort(new Comparator<GradeRecord>() {
                @Override
                public int compare(GradeRecord a, GradeRecord b) {
                    return a.lastName.compareTo(b.lastName);
                }
            });
            studentScores.sort(new Comparator<StudentScores>() {
                @Override
                public int compare(StudentScores a, StudentScores b) {
                    return a.firstName.compareTo(b.firstName);
                }
            });
            studentScores.sort(new Comparator<StudentScores>() {
                @Override
                public int compare(StudentScores a, StudentScores b) {
                    return a.lastName.compareTo(b.lastName);
                }
            });
        } else {
            GlobalVar.studentList.sort(new Comparator<GradeRecord>() {
                @Override
                public int compare(GradeRecord a, GradeRecord b) {
                    return a.studentNumber.compareTo(b.studentNumber);
                }
            });
            studentScores.sort(new Comparator<StudentScores>() {
                @Override
                public int compare(StudentScores a, StudentScores b) {
                    return a.sortKey.compareTo(b.sortKey);
                }
            });
        }

        // retain previous selection
        int spot = -1;
        // There is no break, so if several rows share the stored id, the last of them is
        // selected.
        for (int y = 0; y < GlobalVar.studentList.size(); y++) {
            if (GlobalVar.studentList.get(y).id.equals(GlobalVar.selection.studentKey)) spot = y;
        }
        if (spot != -1) {
            GlobalVar.selection.selectedIndex = spot;
        } else {
            // With no match, the first row is selected and its id becomes the stored
            // selection. This reads index 0, so studentList must not be empty here.
            GlobalVar.selection.selectedIndex = 0;
            GlobalVar.selection.studentKey = GlobalVar.studentList.get(GlobalVar.selection.selectedIndex).id;
            studentButton.setText(GlobalVar.studentList.get(GlobalVar.selection.selectedIndex).lastName + " " +
                    GlobalVar.studentList.get(GlobalVar.selection.selectedIndex).displayName);
            refreshScoreGrid();
        }
    }

    private Animation animFadeOut1;

    /**
     * Comma string read from preferences in onStart and split by parseSettings.
     */
    String scoreFormat;

    /**
     * Set from the class mail dialog. When true, renderAndSavePdf and EmailPdfsTask skip students
     * whose first result is -100.
     */
    boolean autoAdvance;
    /**
     * Chosen recipients: emailPrimary targets the student's own address (summary) and
     * emailSecondary the two further addresses (advice and teacherNote).
     */
    boolean emailPrimary;
    boolean emailSecondary;
    String optionString;
    boolean takePhotos;

    /*
    Show comments dialog for the given rubric row
    */
    public void showCommentDialog(int rowIndex) {
        // Edits the selected student's comment for one criterion. The stored form uses "*!" for
        // commas and "#!" for line breaks so every row can share one comma string; the text is
        // decoded for editing and encoded again on OK. The two icons append ready-made text from
        // the rubric.
        String message = "";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.comment));
        // The message is the criterion title without its description, with "*!" shown as a comma.
        message = globalVar.rubricData.criteria.get(rowIndex).split("#!")[0].replace("*!", ",");
        builder.setMessage(message);
        builder.setCancelable(false);

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(basePadding, basePadding * 2, basePadding, basePadding);

        // The field is half the screen wide, at most 400 dp: 1080 px at density 2.625 gives 540
        // px, about 205 dp, which stays.
        int width = screenWidth2 / 2;
        if ((int) (width / density) > 400) {
            width = (int) (400 * density);
        }

        LinearLayout actionLayout = new LinearLayout(this);
        actionLayout.setOrientation(LinearLayout.HORIZONTAL);

        EditText commentEdit = new EditText(this);
        commentEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        commentEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        commentEdit.setWidth(width);
        commentEdit.setSingleLine(false);
        commentEdit.setHint(getString(R.string.comment));

        ImageView loadTextFileView = new ImageView(this);
        loadTextFileView.setImageDrawable(getDrawable(R.drawable.openfile35));
        loadTextFileView.setColorFilter(ContextCompat.getColor(this, R.color.lightblue), PorterDuff.Mode.MULTIPLY);
        loadTextFileView.setPadding(basePadding * 2, basePadding, basePadding * 2, basePadding);
        loadTextFileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCommentMenu(loadTextFileView, commentEdit, rowIndex);
            }
        });

        ImageView commentView = new ImageView(this);
        commentView.setImageDrawable(getDrawable(R.drawable.comments2));
        commentView.setColorFilter(ContextCompat.getColor(this, R.color.lightblue), PorterDuff.Mode.MULTIPLY);
        commentView.setPadding(basePadding * 2, basePadding, basePadding * 2, basePadding);
        commentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhrasesMenu(commentView, commentEdit, rowIndex);
            }
        });

        actionLayout.addView(commentEdit);
        actionLayout.addView(loadTextFileView);
        actionLayout.addView(commentView);

        contentLayout.addView(actionLayout);

        commentEdit.setText(labels[rowIndex].replace("*!", ",").replace("#!", "\n"));
        commentEdit.setSelection(commentEdit.getText().length());

        // The keyboard is toggled open before the dialog shows, and each button toggles it closed
        // again.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        builder.setView(contentLayout);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                labels[rowIndex] = commentEdit.getText().toString();
                // "Good, clear", a new line and "Neat" are stored as "Good*! clear#!Neat". All
                // rows are written together as " ,row0,row1, ", so the other rows take the values
                // last loaded into labels.
                labels[rowIndex] = labels[rowIndex].replace(",", "*!");
                labels[rowIndex] = labels[rowIndex].replace("\n", "#!");
                String line = " ,";
                for (int i = 0; i < globalVar.rubricData.rows.size(); i++) {
                    line += labels[i] + ",";
                }
                line += " ";
                database.getReference("users/" + MainActivity.getFirebaseAuth(MainActivity.this).getUid() + "/rubricDetails/" + globalVar.rubrics.get(GlobalVar.selection.rubricIndex).criterion + "/scores/" + globalVar.studentList.get(GlobalVar.selection.selectedIndex).id + "/comments").setValue(line);
                inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            }
        });
        Dialog dialog1 = builder.create();
        // ADJUST_RESIZE shrinks the dialog window when the keyboard opens so the field stays
        // visible.
        dialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog1.show();
        commentEdit.requestFocus();
    }

    /*
    Shows the total score of the student
    If student score is not available display "N/A"
    */
    public void updateScoreText() {
        // Fills the score badge from the row values in scores. When computeResults gives -100 in
        // slot 0 nothing is scored; otherwise the enabled parts join in order: letter grade from
        // slot 1, slot 0 over slot 3, slot 1 as a percent, and slot 2 over slot 4.
        ReportGenerator reporting = new ReportGenerator();
        double[] scoreArray;
        String scoreString = "";
        DecimalFormat f4 = new DecimalFormat("###,###.##");
        f4.setRoundingMode(RoundingMode.HALF_UP);
        f4.setMaximumFractionDigits(2);
        f4.setMinimumFractionDigits(0);

        DecimalFormat nc = new DecimalFormat("#.#");

        scoreArray = reporting.computeResults(globalVar.rubricData, scores);

        if (scoreArray[0] == -100) // no score
        {
            scoreString = getString(R.string.NA);
            noStudentsText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.lightblue7), PorterDuff.Mode.MULTIPLY);
        } else {
            if (globalVar.selection.showLetterGrade) {
                scoreString = reporting.getGradeLabel(scoreArray[1]) + "   ";
            }
            if (globalVar.selection.showAverage) {
                scoreString = scoreString + f4.format(scoreArray[0]) + "/" + f4.format(scoreArray[3]) + "   ";
            }
            if (globalVar.selection.showPercent) {
                scoreString = scoreString + nc.format(scoreArray[1]) + "%   ";
            }
            if (globalVar.selection.showTotal) {
                scoreString = scoreString + f4.format(scoreArray[2]) + "/" + f4.format(scoreArray[4]);
            }
            // The checks run from the highest band down. The percent is compared with
            // the upper range, then with the mid range. Below both, colorLow is used as the colour
            // value.
            if (scoreArray[1] >= globalVar.selection.highScore) {
                // With an upper range of 70 and a mid range of 50, 82 % gets colorGood, 65 %
                // colorMid and 40 % colorLow.
                noStudentsText.getBackground().setColorFilter(colorGood, PorterDuff.Mode.MULTIPLY);
            } else if (scoreArray[1] >= globalVar.selection.lowScore) {
                noStudentsText.getBackground().setColorFilter(colorMid, PorterDuff.Mode.MULTIPLY);
            } else {
                noStudentsText.getBackground().setColorFilter(colorLow, PorterDuff.Mode.MULTIPLY);
            }
        }
        noStudentsText.setText(scoreString);
    }

    /**
     * Scores entry dialog
     */
    public void showScoreDialog(int cellPosition) {

        // Lets the user type a row value instead of checking cells. The old value shows with the
        // locale's separator; on OK a comma becomes a point before parsing, and an empty or
        // unparsable entry stores -100, clearing the row. Only scoreValues is saved, so the
        // checked cells stay as they were.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.score));
        builder.setMessage(globalVar.rubricData.criteria.get(cellPosition).split("#!")[0]);

        int width = (int) (180 * density);

        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        String separatingChar = String.valueOf(symbols.getDecimalSeparator());

        final EditText editText = new EditText(this);
        editText.setWidth(width);
        editText.setSingleLine(true);

        // 3.5 shows as "3,5" where the locale uses a decimal comma.
        if (scores[cellPosition] != -100) {
            if (separatingChar.equals(",")) {
                editText.setText(("" + scores[cellPosition]).replace(".", ","));
            } else {
                editText.setText("" + scores[cellPosition]);
            }
        }
        editText.setHint(getString(R.string.enterScore));

        // The decimal number keyboard is requested; for most input methods the key listener below
        // also limits which characters are accepted.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setSelection(editText.getText().length());
        editText.requestFocus();

        String defaultInputMethod = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);

        if (!defaultInputMethod.contains("com.sec.android.inputmethod")) {
            // Other input methods: allow only digits, minus and the decimal separator
            editText.setKeyListener(DigitsKeyListener.getInstance("-0123456789" + symbols.getDecimalSeparator()));
        } else {
            // Samsung keyboard with a decimal comma: turn typed points into commas
            if (String.valueOf(symbols.getDecimalSeparator()).equals(",")) {
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // A point typed after an existing comma is dropped,
                        // otherwise points are replaced with commas
                        String tmp = editText.getText().toString();
                        // "3,5." drops the point and leaves "3,5", while "3.5" becomes "3,5". Each
                        // setText fires this watcher again, which then finds no point and stops.
                        if (tmp.endsWith(".") && tmp.contains(",")) {
                            tmp = tmp.replace(".", "");
                            editText.setText(tmp.replace(".", ","));
                            editText.setSelection(tmp.length());
                        } else if (tmp.contains(".")) {
                            editText.setText(tmp.replace(".", ","));
                            editText.setSelection(tmp.length());
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable charSequence) {
                    }
                });
            }
        }
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(basePadding * 4, basePadding, basePadding * 4, basePadding);

        contentLayout.addView(editText);

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        builder.setView(contentLayout);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String scoreString = editText.getText().toString().trim();
                if (scoreString.equals("")) {
                    scores[cellPosition] = -100;
                } else {
                    try {
                        if (separatingChar.equals(",")) {
                            scoreString = scoreString.replace(",", ".");
                        }
                        // Double.parseDouble accepts only a point, hence the comma swap above; "-"
                        // alone or "1,2,3" fails and clears the row.
                        scores[cellPosition] = Double.parseDouble(scoreString);
                    } catch (NumberFormatException e) {
                        scores[cellPosition] = -100;
                    }
                }
                saveScoreValues();
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });
        Dialog dialog1 = builder.create();
        dialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog1.show();
    }

    /**
     * With the default " ,true,true,true,false,false,50, " the split gives eight fields with " "
     * first and last, so gmailReady2, busy2 and busy3 become true and editingEnabled false. Only
     * the exact text "true" turns a flag on.
     */
    public void parseSettings() {
        // scoreFormat is comma-separated. Field 0 is not read, and fields 1 to 3 must exist. Field
        // 4 is read only when there are more than five fields. With exactly five, editingEnabled
        // keeps its previous value.
        String[] parts = scoreFormat.split(",");
        if (parts[1].equals("true"))
            gmailReady2 = true;
        else gmailReady2 = false;
        if (parts[2].equals("true"))
            busy2 = true;
        else busy2 = false;
        if (parts[3].equals("true"))
            busy3 = true;
        else busy3 = false;
        if (parts.length > 5) {
            if (parts[4].equals("true"))
                editingEnabled = true;
            else editingEnabled = false;
        }
    }

    /*

    Opens the dialog for email options

    */
    public void showEmailDialog() {
        // Collects the options for mailing every student. The three flags are cleared first and
        // set again only from the checked controls. On select, each student's old PDF is deleted
        // so the following run writes fresh files, and then the preview opens with "emailAll".
        autoAdvance = false;
        emailPrimary = false;
        emailSecondary = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.selectEmailOption));

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout autoAdvanceLayout = new LinearLayout(this);
        autoAdvanceLayout.setOrientation(LinearLayout.HORIZONTAL);
        autoAdvanceLayout.setPadding(basePadding * 3, basePadding, basePadding, basePadding);

        CheckBox autoAdvanceCheck = new CheckBox(this);
        autoAdvanceCheck.setChecked(false);
        TextView autoAdvanceText = new TextView(this);
        autoAdvanceText.setText(getString(R.string.autoAdvance));
        autoAdvanceText.setTextColor(ContextCompat.getColor(this, R.color.white));
        autoAdvanceText.setPadding(basePadding * 2, basePadding, basePadding, basePadding);

        autoAdvanceLayout.addView(autoAdvanceCheck);
        autoAdvanceLayout.addView(autoAdvanceText);
        contentLayout.addView(autoAdvanceLayout);

        LinearLayout linearLayout2 = new LinearLayout(this);
        linearLayout2.setOrientation(LinearLayout.VERTICAL);
        linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout2.setPadding(basePadding * 3, basePadding, basePadding * 2, basePadding);

        SwitchCompat primaryButton = new SwitchCompat(this);
        primaryButton.setText(getString(R.string.emailPrimary) + "   ");
        SwitchCompat secondaryButton = new SwitchCompat(this);
        secondaryButton.setText(getString(R.string.emailSecondary) + "   ");

        linearLayout2.addView(primaryButton);
        linearLayout2.addView(secondaryButton);
        contentLayout.addView(linearLayout2);

        builder.setView(contentLayout);
        builder.setTitle(getString(R.string.emailAllStudents)).
                setCancelable(true).
                setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ;
                    }
                }).
                setPositiveButton(getString(R.string.select), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (autoAdvanceCheck.isChecked()) {
                            autoAdvance = true;
                        }
                        if (primaryButton.isChecked()) {
                            emailPrimary = true;
                        }
                        if (secondaryButton.isChecked()) {
                            emailSecondary = true;
                        }
                        if (globalVar.selection.selectedIndex != -1) // student selected
                        {
                            File pdfFile;
                            String fileName;
                            // The character class replaces \ / ? : " * > < and | with "-",
                            // characters many file systems reject in names, so "Math 7/8" becomes
                            // "Math 7-8".
                            String className = GlobalVar.classList.get(globalVar.selection.classIndex).label.replaceAll("[\\\\/?:\"*><|]", "-");
                            String rubricName = globalVar.rubrics.get(globalVar.selection.rubricIndex).comment.replaceAll("[\\\\/?:\"*><|]", "-");
                            for (int i = 0; i < globalVar.studentList.size(); i++) {
                                String firstName = globalVar.studentList.get(i).displayName.replaceAll("[\\\\/?:\"*><|]", "-");
                                String lastName = globalVar.studentList.get(i).lastName.replaceAll("[\\\\/?:\"*><|]", "-");
                                String number = globalVar.studentList.get(i).studentNumber.replaceAll("[\\\\/?:\"*><|]", "-");

                                fileName = firstName + "_" + lastName + "_" + number;

                                // Each student's PDF is named
                                // firstName_lastName_number_class_rubric.pdf, as renderAndSavePdf
                                // writes it. Any existing file with that name is removed before
                                // the preview is shown.
                                pdfFile = new File(getExternalFilesDir(null) + "/PDF/" + fileName + "_" + className + "_" + rubricName + ".pdf");
                                // This path must match the name renderAndSavePdf writes and
                                // EmailPdfsTask attaches.
                                if (pdfFile.exists()) {
                                    pdfFile.delete();
                                }
                            }
                            // A student must be selected even though every student is processed;
                            // without one only a message appears.
                            showPreview("emailAll");
                        } else {
                            showMessage(getString(R.string.attention), getString(R.string.NoStudentSelected));
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /*
    Builds one HTML report for all students, renders it in an offscreen WebView
    and exports it as a PDF
    */
    public void exportReport(boolean sendByEmail) {

        // Builds one PDF for the whole class: each student's report, an optional photo page and a
        // page break between students. The file is class_All_Students_rubric.pdf with "*!" removed
        // from both names, and any old file is deleted first. sendByEmail is passed through to
        // PdfExporter.
        final File pdfFile = new File(getExternalFilesDir(null) + "/PDF/" + GlobalVar.classList.get(globalVar.selection.classIndex).label.replace("*!", "").replaceAll("[\\\\/?:\"*><|]", "-") +
                "_All_Students_" +
                globalVar.rubrics.get(globalVar.selection.rubricIndex).comment.replace("*!", "").replaceAll("[\\\\/?:\"*><|]", "-") + ".pdf");

        if (pdfFile.exists()) {
            pdfFile.delete();
        }
        ReportGenerator reporting = new ReportGenerator();
        String html = "";

        for (int i = 0; i < globalVar.studentList.size(); i++) {
            int intForLambda = i;
            // A student whose id matches no single record adds no report but still gets a page
            // break and any photo page.
            List<StudentScores> filtered = studentScores.stream().filter(r -> {
                return r.studentId.equals(globalVar.studentList.get(intForLambda).id);
            }).collect(Collectors.toList());
            String html2 = "";
            if (filtered.size() == 1) {

                 html2 = reporting.buildReportHtml(this, GlobalVar.classList.get(globalVar.selection.classIndex).label, globalVar.rubricData, filtered.get(0));
            }
            html += html2;

            if (globalVar.selection.pdfIncludePhoto) {
                String firstName = globalVar.studentList.get(i).displayName.replaceAll("[\\\\/?:\"*><|]", "-");
                String lastName = globalVar.studentList.get(i).lastName.replaceAll("[\\\\/?:\"*><|]", "-");
                String number = globalVar.studentList.get(i).studentNumber.replaceAll("[\\\\/?:\"*><|]", "-");
                // Unlike the PDF names, the photo name turns "*!" into "," before sanitising. The
                // file name has the form firstName + lastName + number + "_Class<n>_" + rubric +
                // ".jpg", with no separators between the name parts, as exportRubricPdf reads it.
                String rubricName = globalVar.rubrics.get(globalVar.selection.rubricIndex).comment.replace("*!", ",").replaceAll("[\\\\/?:\"*><|]", "-");
                String fileName = firstName + lastName + number + "_Class" + (globalVar.selection.classIndex + 1) + "_" + rubricName + ".jpg";

                String path = getExternalFilesDir(null) + "/RubricPhotos/" + fileName;
                if (new File(path).exists()) {
                    Drawable d = new BitmapDrawable(getResources(), getExternalFilesDir(null) + "/RubricPhotos/" + fileName);
                    Bitmap imBitmap = ((BitmapDrawable) d).getBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    imBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    String encodedImage = BaseEncoding.base64().encode(byteArray);

                    // fit the image into a 600 x 600 box
                    int newX = 600;
                    int newY;
                    // Photos fit a 600 x 600 box by aspect ratio: 1200 x 800 gives a scaled width
                    // of 900, above 600, so it becomes 600 x 400, while 600 x 900 gives 400 x 600.
                    int scaledWidth = imBitmap.getWidth() * 600 / imBitmap.getHeight();
                    if (scaledWidth > 600) {
                        newY = imBitmap.getHeight() * 600 / imBitmap.getWidth();
                    } else {
                        newX = scaledWidth;
                        newY = 600;
                    }

                    html = html + "<p style=\"page-break-before: always\">";
                    html = html + "<center><font size=\"4\" color=\"black\">" + (globalVar.studentList.get(i).displayName + "&nbsp" + globalVar.studentList.get(i).lastName + "&nbsp-&nbsp" +
                            globalVar.rubrics.get(globalVar.selection.rubricIndex).comment.replace("*!", ",")) + "</font></center>";

                    html = html + "<BR>";
                    html = html + "<BR>";
                    html = html + "<div style=\"display: flex; justify-content: center;\">";
                    html = html + "<img src=\"data:image/png;base64," + encodedImage + "\" width=\"" + newX + "\" height=\"" + newY + "\">";
                    html = html + "</div>";
                }
            }
            // No break follows the last student, so the PDF does not end with an empty page.
            if (i < globalVar.studentList.size() - 1) // not last student
            {
                html = html + "<P style=\"page-break-before: always\">";
            }
        }

        // create an offscreen WebView with the html report
        WebView webView = new WebView(this);

        //set margin of the Webview
        webView.setPadding(basePadding * 2, basePadding * 2, basePadding * 2, basePadding * 2);
        // determine webview width
        if (globalVar.rubricData.comments.size() >= globalVar.rubricData.rows.size() + 2)
            webView.layout(0, 0, 1300, 500);
        else webView.layout(0, 0, 1000, 500);
        // Overview mode with a wide viewport shrinks the page to the laid-out width, 1300 px when
        // there are at least two more levels than rows (five levels, three rows) and 1000 px
        // otherwise.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false keeps any link inside this WebView instead of handing it to
                // another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // This path must stay identical to the one built for pdfFile above, because the
                // viewer opens pdfFile, not this name.
                String fileName = "/PDF/" + GlobalVar.classList.get(globalVar.selection.classIndex).label.replace("*!", "").replaceAll("[\\\\/?:\"*><|]", "-") +
                        "_All_Students_" +
                        globalVar.rubrics.get(globalVar.selection.rubricIndex).comment.replace("*!", "").replaceAll("[\\\\/?:\"*><|]", "-") + ".pdf";

                PdfExporter.exportPdf(MainActivity.this, webView, MainActivity.this.getExternalFilesDir(null), fileName, sendByEmail, exportFileName, new PdfExporter.PdfCallback() {
                    @Override
                    public void onError(String message) {
                        showMessage(getString(R.string.error), message);
                    }

                    @Override
                    public void onSuccess() {
                        // The written file at pdfFile is opened with a
                        // viewer through the FileProvider authority "<package>.provider". The Docs
                        // app is preferred when checkDocsApp finds it installed.
                        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content
                        // URI.
                        Uri contentUri = FileProvider.getUriForFile(MainActivity.this, getApplicationContext().getPackageName() + ".provider", pdfFile);
                        checkDocsApp();
                        Intent shareIntent = new Intent(Intent.ACTION_VIEW);
                        shareIntent.setDataAndType(contentUri, "application/pdf");
                        if (docsInstalled) {
                            shareIntent.setPackage("com.google.android.apps.docs");
                        }
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(shareIntent);
                    }
                });
            }
        });
    }

    MaterialButton materialButton;
    LinearLayout chartRow;
    LinearLayout actionRow;

    /**
     * Class menu with a preview entry and, when Play services are available, a share entry; locked
     * users see both in red. Preview needs busy or a subscription; share also accepts remaining
     * trial days, then needs a student and an account on the Gmail credential. Share is matched by
     * title because its presence depends on Play services.
     */
    public void classOptionsPopup(View v ) {
        PopupMenu popup = new PopupMenu(this, v);
        String[] options;
        // With Play services unavailable the menu has only the preview entry, so getItem(1) below
        // is read only when they are available.
        if ( checkPlayServices() == false ) options = new String[]{getString(R.string.preview_rubric)};
        else options = new String[]{getString(R.string.preview_rubric), getString(R.string.share_rubric)};
        for (int i = 0; i < options.length; i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, options[i]);
        }
        if ( !busy && !globalVar.isSubscribed() ) {
            MenuItem mi = popup.getMenu().getItem(0);
            SpannableString mNewTitle = new SpannableString(options[0]);
            int textColor = ContextCompat.getColor(this, R.color.red);
            mNewTitle.setSpan(new ForegroundColorSpan(textColor), 0, mNewTitle.length(), 0);
            mi.setTitle(mNewTitle);
            if ( checkPlayServices() == true ) {
                mi = popup.getMenu().getItem(1);
                mNewTitle = new SpannableString(options[1]);
                textColor = ContextCompat.getColor(this, R.color.red);
                mNewTitle.setSpan(new ForegroundColorSpan(textColor), 0, mNewTitle.length(), 0);
                mi.setTitle(mNewTitle);
            }
        }
        popup.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        if( item.getItemId() == 0 ) {
                            if ( globalVar.studentList.size() > 0 ) {
                                if ( busy || globalVar.isSubscribed() ) {
                                    showPreview("viewAll");
                                } else {
                                    showAlert(getString(R.string.attention), getString(R.string.preview_upgrade));
                                }
                            } else {
                                showMessage( getString(R.string.attention), getString(R.string.please_grade) );
                            }
                        }
                        if( item.getTitle().toString().equals( getString(R.string.share_rubric) ) ) {
                            if ( busy || globalVar.isSubscribed() || globalVar.selectedIndex >= 0 ) {
                                if ( globalVar.studentList.size() > 0 ) {
                                    //CHECK SIGNED IN FOR EMAIL OPTIONS
                                    if ( accountCredential.getSelectedAccount() != null) showEmailDialog();
                                    else showGoogleServicesPrompt(getString(R.string.attention), getString(R.string.must_sign_on) );
                                } else {
                                    showMessage( getString(R.string.attention), getString(R.string.please_grade) );
                                }
                            } else {
                                showAlert(getString(R.string.attention), getString(R.string.share_upgrade));
                                if ( item.getTitle().toString().equals( getString(R.string.share_rubric) ) ) {
                                    return true;
                                }
                            }
                        }
                        if ( item.getTitle().toString().equals( getString(R.string.post_rubric) ) ) {
                        }
                        return true;
                    }
                }
        );
        popup.show();
    }

    /**
     * Asks which addresses receive the selected student's report: the student's own, the
     * additional ones, or both. It reads selectedIndex for the checkbox label, so a student must
     * be selected before it opens.
     */
    public void showEmailDialog2() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LinearLayout lSelectType = new LinearLayout(this); lSelectType.setOrientation(LinearLayout.VERTICAL); lSelectType.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout lTypes = new LinearLayout(this); lTypes.setOrientation(LinearLayout.VERTICAL); lTypes.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); lTypes.setPadding(3 * basePadding, basePadding, 2 * basePadding, basePadding);
        AppCompatCheckBox primary = new AppCompatCheckBox(this );
        primary.setText(globalVar.studentList.get(globalVar.selection.selectedIndex).displayName + " " + globalVar.studentList.get(globalVar.selection.selectedIndex).lastName + "     ");
        AppCompatCheckBox secondary = new AppCompatCheckBox(this );
        secondary.setText(getString(R.string.submit_additional) + "        ");
        lTypes.addView(primary); lTypes.addView(secondary); lSelectType.addView(lTypes);
        builder.setView(lSelectType);

        builder.setTitle(getString(R.string.to_whom)).setCancelable(true).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){ public void onClick(DialogInterface dialog, int which) { } });
        builder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The flags are read later when the email recipients are built.
                emailPrimary = primary.isChecked();
                emailSecondary = secondary.isChecked();
                if ( globalVar.selection.selectedIndex != -1 ) showPreview("email");
                else showMessage(getString(R.string.attention), getString(R.string.post_blocked));
            }
        });
        AlertDialog dialog = builder.create();dialog.show();
    }

    /**
     * Exports the rubric with no scores and opens it in a PDF viewer, preferring the Docs app.
     * viewPdf is passed through to PdfExporter, and the width rule compares levels with criteria.
     */
    public void saveBlankPdf(boolean viewPdf) {
        String report = buildReportHtml();
        // The name depends only on the rubric, so each rubric has one blank file that is replaced
        // on every export.
        String pdfFilename = globalVar.rubrics.get(globalVar.selection.rubricIndex).comment.replaceAll("[\\\\/?:\"*><|]", "-" )  + "_" + "Blank" + ".pdf";

        final File pdfFile = new File( getExternalFilesDir( null ) + "/PDF/" + pdfFilename);
        if ( pdfFile.exists() ) pdfFile.delete();

        WebView mWebView = new WebView(this);
        if ( globalVar.rubricData.comments.size() >= (globalVar.rubricData.criteria.size() + 2)  ) mWebView.layout(0, 0, 1300, 500); //make wider for long rubrics
        else mWebView.layout(0, 0, 1000, 500);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.loadDataWithBaseURL( null , report, "text/HTML", "UTF-8", null);

        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {

                PdfExporter.exportPdf(MainActivity.this, mWebView, getExternalFilesDir( null ), "/PDF/" + pdfFilename , viewPdf, exportFileName, new PdfExporter.PdfCallback() {
                    @Override
                    public void onSuccess() {
                        Uri uri = FileProvider.getUriForFile(MainActivity.this, MainActivity.this.getApplicationContext().getPackageName() + ".provider", pdfFile);
                        checkDocsApp();
                        Intent shareIntent = new Intent( Intent.ACTION_VIEW);
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.setDataAndType(uri, "application/pdf");
                        if ( docsInstalled ) shareIntent.setPackage("com.google.android.apps.docs");
                        startActivity(shareIntent);
                    }
                    @Override
                    public void onError(String message) {
                        showMessage(getString(R.string.error), message);
                    }
                });
            }

            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { // Prevent 3rd party intents
                return false;
            }
        });
    }

    /**
     * Bottom sheet offering four score columns for the importer: grade label ("custom"), total,
     * percent and average. Each choice sets exportScoreType before sendToImporter reads it, and
     * the sheet is capped at 500 dp on wider screens.
     */
    public void showExportOptions(){
        final View customView = getLayoutInflater().inflate(R.layout.export_transfer_picklist, null);
        ((LinearLayout)customView.findViewById(R.id.resultsListLayout)).setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog (MainActivity.this);
        mBottomSheetDialog.setContentView(customView);
        mBottomSheetDialog.setCanceledOnTouchOutside(true);
        mBottomSheetDialog.setCancelable(true);

        TextView v = ((TextView)customView.findViewById(R.id.title)); v.setText(getString(R.string.transfer_grade)); v.setTextColor(Color.rgb(130,130,130));
        TextView v2 = ((TextView)customView.findViewById(R.id.objective));
        v2.setVisibility(View.VISIBLE);
        v2.setText(getString(R.string.aide_grading_tip));
        v2.setTextColor(Color.rgb(130,130,130));
        ((LinearLayout)customView.findViewById(R.id.smallFontOption4Layout)).setVisibility(View.VISIBLE);
        v2 = ((TextView)customView.findViewById(R.id.smallFontOption4));
        v2.setText(getString(R.string.enter_percent)); v2.setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        // exportScoreType must be set before sendToImporter runs, because it picks the header format
        // from this value.
        v2.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { exportScoreType = "custom";
                mBottomSheetDialog.dismiss(); sendToImporter(); }});
        ((LinearLayout)customView.findViewById(R.id.smallFontOption5Layout)).setVisibility(View.VISIBLE);
        v2 = ((TextView)customView.findViewById(R.id.smallFontOption5));
        v2.setText(getString(R.string.enter_total_points)); v2.setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        v2.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { exportScoreType = "total";
            mBottomSheetDialog.dismiss(); sendToImporter(); }});
        ((LinearLayout)customView.findViewById(R.id.smallFontOption6Layout)).setVisibility(View.VISIBLE);
        v2 = ((TextView)customView.findViewById(R.id.smallFontOption6));
        v2.setText(getString(R.string.enter_highest_percent)); v2.setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        v2.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { exportScoreType = "percent";
            sendToImporter(); mBottomSheetDialog.dismiss(); }});
        ((LinearLayout)customView.findViewById(R.id.smallFontOption7Layout)).setVisibility(View.VISIBLE);
        v2 = ((TextView)customView.findViewById(R.id.smallFontOption7));
        v2.setText(getString(R.string.enter_highest_points)); v2.setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        v2.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { exportScoreType = "average";
            sendToImporter(); mBottomSheetDialog.dismiss(); }});
        v = ((TextView)customView.findViewById(R.id.done));
        v.setText(getString(R.string.cancel));
        v.setVisibility(View.VISIBLE);
        v.setTypeface(null, Typeface.BOLD);
        v.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { mBottomSheetDialog.dismiss(); }});
        mBottomSheetDialog.show();
        if ( screenWidth > 500 ) {
            int maxAllowedWidth = (int)(500 * density); // 500dp in pixels
            mBottomSheetDialog.getWindow().setLayout(maxAllowedWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    //EXPORTS RUBRIC AS PDF THEN VIEWS OR SHARES IT
    public void exportRubricPdf(String directive, boolean viewPdf) {

        // Builds the selected student's report plus an optional photo page, writes the PDF, then
        // opens it for "view" or starts a mail intent with it attached for "email"; other
        // directives only write the file. It reads selectedIndex at the start, so a student must
        // be selected.
        ReportGenerator reportGenerator = new ReportGenerator();
        String report = "";

        // Scores are matched to the selected entry by its key. A report is built only
        // when exactly one record matches. Otherwise the report stays empty and only the photo
        // page, if any, is added.
        List<StudentScores> studentList2 = studentScores.stream().filter(q -> q.studentId.equals(globalVar.studentList.get(globalVar.selection.selectedIndex).id)).collect(Collectors.toList());
        if ( studentList2.size() == 1 ) {
            StudentScores student = studentList2.get( 0 );
            report = reportGenerator.buildReportHtml(MainActivity.this, globalVar.classList.get(globalVar.selection.classIndex).label, globalVar.rubricData, student);
        }

        String photoFileName = globalVar.studentList.get(globalVar.selection.selectedIndex).displayName.replaceAll("[\\\\/?:\"*><|]", "-" )
                + globalVar.studentList.get(globalVar.selection.selectedIndex).lastName.replaceAll("[\\\\/?:\"*><|]", "-" )
                + globalVar.studentList.get(globalVar.selection.selectedIndex).studentNumber.replaceAll("[\\\\/?:\"*><|]", "-" )
                + "_Class" + (globalVar.selection.classIndex + 1)
                + "_" + globalVar.rubrics.get(globalVar.selection.rubricIndex).comment.replace("*!", "," ).replaceAll("[\\\\/?:\"*><|]", "-" ) + ".jpg";
        String imgUri = getExternalFilesDir( null ) + "/RubricPhotos/" + photoFileName;
        File file = new File(imgUri);
        // The photo page is added only when the file exists and the pdfIncludePhoto setting is on;
        // the photo name uses the same joined form as exportReport and renderAndSavePdf.
        if ( file.exists() && globalVar.selection.pdfIncludePhoto)  {
            BitmapDrawable d = new BitmapDrawable( getResources(), getExternalFilesDir( null ) + "/RubricPhotos/" + photoFileName );
            Bitmap bitmap = d.getBitmap();

            // fit the photo within maxSize x maxSize
            final int maxSize = 600;
            int outWidth = maxSize;
            int outHeight;
            int scaledWidth = (bitmap.getWidth() * maxSize) / bitmap.getHeight();
            if ( scaledWidth > maxSize ) {
                outHeight = (bitmap.getHeight() * maxSize) / bitmap.getWidth();
            } else {
                outWidth = scaledWidth;
                outHeight = maxSize;
            }

            byte[] byteArray ;
            ByteArrayOutputStream byteArrayOutputStream ;
            byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byteArray = byteArrayOutputStream.toByteArray();
            String encoded = BaseEncoding.base64().encode(byteArray);
            String Html = "";
            Html += "<p style=\"page-break-before: always\">";
            Html += "<center><font size=\"4\" color=\"black\">" + globalVar.studentList.get(globalVar.selection.selectedIndex).displayName + "&nbsp" +
                    globalVar.studentList.get(globalVar.selection.selectedIndex).lastName + "&nbsp-&nbsp" +
                    globalVar.rubrics.get(globalVar.selection.rubricIndex).comment.replace("*!", ",") + "</font></center>";
            Html += "<BR><BR>";
            Html += "<div style=\"display: flex; justify-content: center;\">";
            Html += "<img src=\"data:image/png;base64," + encoded + "\" width=\"" + outWidth + "\" height=\"" + outHeight + "\">";
            Html += "</div>";
            report += Html;
        }

        String pdfFilename;
        String pdfFilename2;
        pdfFilename2 = globalVar.classList.get(globalVar.selection.classIndex).label.replace("*!","" ).replaceAll("[\\\\/?:\"*><|]", "-" );
        // The name is class_rubric.pdf when no student is selected, otherwise
        // first_last_number_class_rubric.pdf. In the rubric part "*!" becomes ",", while the class
        // part drops it.
        if ( globalVar.selection.selectedIndex == -1 ) pdfFilename = pdfFilename2 + "_" + globalVar.rubrics.get(globalVar.selection.rubricIndex).comment.replace("*!", "," ).replaceAll("[\\\\/?:\"*><|]", "-" ) + ".pdf";
        else {
            pdfFilename = globalVar.studentList.get(globalVar.selection.selectedIndex).displayName.replaceAll("[\\\\/?:\"*><|]", "-" ) + "_"
                    + globalVar.studentList.get(globalVar.selection.selectedIndex).lastName.replaceAll("[\\\\/?:\"*><|]", "-" ) + "_"
                    + globalVar.studentList.get(globalVar.selection.selectedIndex).studentNumber.replaceAll("[\\\\/?:\"*><|]", "-" ) + "_"
                    + pdfFilename2 + "_" + globalVar.rubrics.get(globalVar.selection.rubricIndex).comment.replace("*!", "," ).replaceAll("[\\\\/?:\"*><|]", "-" ) + ".pdf"; }

        final File pdfFile = new File( getExternalFilesDir( null ) + "/PDF/" + pdfFilename);
        if ( pdfFile.exists() ) pdfFile.delete();

        LinearLayout mContentView;
        mContentView = new LinearLayout(this);
        // Unlike saveBlankPdf, the WebView sits in a 1000 x 500 container and starts at 100 %
        // scale.
        mContentView.setLayoutParams(new LinearLayout.LayoutParams(1000, 500));
        final WebView mWebView = new WebView(this);
        mContentView.addView(mWebView);
        if ( globalVar.rubricData.comments.size() >= (globalVar.rubricData.criteria.size() + 2)  ) mWebView.layout(0, 0, 1300, 500); //make wider for long rubrics
        else mWebView.layout(0, 0, 1000, 500);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setInitialScale(100);
        mWebView.loadDataWithBaseURL( null , report, "text/HTML", "UTF-8", null);
        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {

                PdfExporter.exportPdf(MainActivity.this, mWebView, getExternalFilesDir( null ), "/PDF/" + pdfFilename, viewPdf, exportFileName, new PdfExporter.PdfCallback() {

                    @Override
                    public void onSuccess() {
                        Uri uri = FileProvider.getUriForFile(MainActivity.this, MainActivity.this.getApplicationContext().getPackageName() + ".provider", pdfFile);

                        if (directive.equals("view")) {

                            checkDocsApp();
                            Intent shareIntent = new Intent(Intent.ACTION_VIEW);
                            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.setDataAndType(uri, "application/pdf");
                            if ( docsInstalled ) shareIntent.setPackage("com.google.android.apps.docs");
                            startActivity(shareIntent);
                        }

                        if ( directive.equals("email") ) {

                            // summary, advice and teacherNote hold the student's own and the two
                            // further addresses, copied from the master list keys sEmail, p1Email
                            // and p2Email.
                            String primaryEmail = globalVar.studentList.get(globalVar.selection.selectedIndex).summary;
                            String secondaryEmail = globalVar.studentList.get(globalVar.selection.selectedIndex).advice;
                            String teacherNote = globalVar.studentList.get(globalVar.selection.selectedIndex).teacherNote;

                            // The array is filled in order with addresses that are both requested
                            // and non-empty; each i-- and i++ pair leaves the index unchanged for
                            // a skipped address. With the student's address skipped and both
                            // others present, the array is advice then teacherNote.
                            int recipients = 0; if ( emailPrimary == true && !primaryEmail.equals("") ) recipients++;
                            if ( emailSecondary == true && !secondaryEmail.equals("") ) recipients++;
                            if ( emailSecondary == true && !teacherNote.equals("") ) recipients++;
                            String emailAddresses[] = new String[recipients];
                            int i = 0; if ( emailPrimary == true && !primaryEmail.equals("") ) emailAddresses[i] = primaryEmail;
                            else i--;i++;if ( emailSecondary == true && !secondaryEmail.equals("") ) emailAddresses[i] = secondaryEmail;
                            else i--;i++;if ( emailSecondary == true && !teacherNote.equals("") ) emailAddresses[i] = teacherNote;
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("application/pdf");
                            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // Only the address list depends on the recipient count; subject, body
                            // and attachment are always added.
                            if ( recipients > 0 ) emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);emailIntent.putExtra(
                                    Intent.EXTRA_SUBJECT, getString(R.string.assignment) + " " + globalVar.classList.get(globalVar.selection.classIndex).label.replace("*!","," ) );

                            emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.attached_is) + " " +
                                    globalVar.rubrics.get(globalVar.selection.rubricIndex).comment.replace("*!", "," ) + " for " + globalVar.studentList.get(globalVar.selection.selectedIndex).displayName + " "
                                    + globalVar.studentList.get(globalVar.selection.selectedIndex).lastName);
                            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(emailIntent, getString(R.string.send)));
                        }
                    }
                    @Override
                    public void onError(String message) {
                        showMessage(getString(R.string.error), message);
                    }
                });
            }

            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { // Prevent 3rd party intents
                return false;
            }
        });
    }

    /**
     * Builds a CSV for the importer app: the rubric title, a maximum line and one line per student
     * with first name, last name, number and the formatScore result. For "total" the maximum is
     * the percentPoints preference or the last level times the criterion count (4 × 5 = 20), for
     * "percent" 100, otherwise the last level. The CSV travels as the rubricData extra of an
     * explicit intent.
     */
    public void sendToImporter() {

        String csvString = "";

        String criterionTitle = globalVar.rubrics.get(globalVar.selection.rubricIndex).comment;

        csvString += criterionTitle + "\n";

        String points = prefs.getString("percentPoints","");
        if ( exportScoreType.equals("total") ) {
            if ( points.equals("") ) points = (GlobalVar.rubricData.levels.get(GlobalVar.rubricData.comments.size() - 1) * GlobalVar.rubricData.criteria.size()) + "";
            csvString += points + "\n";
        }
        else if ( exportScoreType.equals("percent") ) csvString += "100" + "\n";
        else csvString += GlobalVar.rubricData.levels.get(GlobalVar.rubricData.comments.size() - 1) + "\n";

        for ( int k = 0; k < globalVar.studentList.size() ; k++ ) {
            csvString += "\n";
            String studentEntry = globalVar.studentList.get(k).displayName + "," + globalVar.studentList.get(k).lastName + "," + globalVar.studentList.get(k).studentNumber + ",";
            // Each line is " ,first,last,number,score, ", the same blank-edged form as the stored
            // strings.
            String score = " ," + studentEntry + formatScore(k) + ", ";
            csvString += score;
        }

        //SEND THIS RUBRIC TO THE NEW APP
        ComponentName componentName = new ComponentName("com.apps.ips.teacheraidepro4", "com.apps.ips.teacheraidepro4.ImportAssignmentsCSVAuto");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra("scale", density );
        intent.putExtra("rubricData", csvString );
        intent.setComponent(componentName);
        startActivity(intent);

    }

    /**
     * Shows the export options when the importer package is installed, and the rating sheet
     * otherwise.
     */
    public void checkImporterInstalled() {
        try { getPackageManager().getApplicationInfo("com.apps.ips.teacheraidepro4", 0) ; showExportOptions();
        } catch(PackageManager.NameNotFoundException e) { showRateSheet(); }
    }

    /**
     * Builds the blank rubric as an HTML table: optional logo and header lines, the rubric title,
     * a watermark when locked, a header row of levels with points and one row per criterion.
     * Levels follow reverseOrder like the grid, the comment column appears only for editable
     * rubrics, and stored "*!" and "#!" become "," and line breaks.
     */
    public String buildReportHtml() {

        DecimalFormat df = new DecimalFormat( "###,###.##");
        df.setRoundingMode( RoundingMode.HALF_UP );
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(0);

        String styleSheet = buildStyleSheet();
        StringBuilder html = new StringBuilder();
        // A Logo.png in the files folder puts the logo and header lines side by side in a
        // borderless table; without it the header lines stand alone, and an empty header adds
        // nothing.
        File file = new File(getExternalFilesDir(null) + "/Logo.png");
        String headerText = GlobalVar.selection.pdfHeader;
        if (file.exists()) {
            Bitmap bitmap = new BitmapDrawable(getResources(), getExternalFilesDir(null) + "/Logo.png").getBitmap();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] b = baos.toByteArray();
            String encodedImage = BaseEncoding.base64().encode(b);
            // The logo is scaled to 50 px high, so a 200 x 100 image shows as 100 x 50.
            int height = 50;
            int width = height * bitmap.getWidth() / bitmap.getHeight();
            html.append("<TABLE BORDER=\"0\">");
            html.append("<TR><TD>");
            html.append("<img src=\"data:image/png;base64," + encodedImage + "\" width=\"" + width + "\" height=\"" + height + "\"></TD>");
            html.append("<TD><I>");
            String[] hlines = headerText.split("#!");
            for (int n = 0; n < hlines.length; n++) {
                html.append(hlines[n].replace("*!", ",") + "<BR>");
            }
            html.append("</I></TD></TR>");
            html.append("</TABLE>");
            html.append("____________________________________________________________________________________________________________________________________________<BR><BR>");
        } else {
            if (!headerText.equals("")) {
                String[] hlines = headerText.split("#!");
                for (int n=0; n < hlines.length; n++) {
                    html.append(hlines[n].replace("*!", ",") + "<BR>");
                }
                html.append("____________________________________________________________________________________________________________________________________________<BR><BR>");
            }
        }
        html.append("<body style='margin:20;'>");
        html.append("<html><head>" + styleSheet + "</head>");
        html.append(GlobalVar.rubrics.get(GlobalVar.selection.rubricIndex).comment.replace("*!", ",") + "<br><br>");

        // Locked users get the watermark text over the page.
        if (!busy && !globalVar.isSubscribed()) {
            html.append("<div class = \"watermark\">" + getString(R.string.common_trial_version) + "</div>");
        }

        html.append("<TABLE BORDER=\"1\" cellpadding=\"10\" style=\"border-collapse:collapse;\">");
        html.append("<FONT SIZE=" + 1 + ">");

        html.append("<TR><TD width=\"20%\">&nbsp</TD>");

        int colWidth;

        if (GlobalVar.rubricData.editable) {
            // Level columns share 80 % of the width, the comment column included when present,
            // capped at 20 %: three levels with comments give 20, six give 80 / 7 = 11 after
            // integer division.
            colWidth = 80 / (GlobalVar.rubricData.comments.size() + 1);
        } else {
            colWidth = 80 / (GlobalVar.rubricData.comments.size());
        }

        if (colWidth > 20) {
            colWidth = 20;
        }

        for (int n = 0; n < GlobalVar.rubricData.comments.size(); n++) {

            int m;

            if (GlobalVar.rubricData.reverseOrder) {
                m = GlobalVar.rubricData.comments.size()-1-n;
            } else {
                m = n;
            }

            String[] comments=GlobalVar.rubricData.comments.get(m).replace("*!", ",").split("#!");
            if (comments.length > 1) {
                String label = "";
                for (int i=1; i<comments.length; i++) {
                    if (i>1) {label += "<br>";}
                    label += comments[i];
                }
                html.append("<TD width=\"" + colWidth + "%\" BGCOLOR=\"#E6E6E6\" align=\"center\" valign=\"bottom\"><FONT SIZE=2><B>" + comments[0] + "</B><FONT SIZE=" + 1 + "><br>" + label + "<br>" + df.format(GlobalVar.rubricData.levels.get(m)) + " ");
                if (GlobalVar.rubricData.levels.get(m) == 1) {
                    html.append(getString(R.string.common_count_point));
                } else {
                    html.append(getString(R.string.common_count_points));
                }
                html.append("</TD>");
            } else {
                html.append("<TD width=\"" + colWidth + "%\"BGCOLOR=\"#E6E6E6\" align=\"center\" valign=\"bottom\"><FONT SIZE=2><B>" + comments[0] + "</B><FONT SIZE=" + 1 + "><br>" + df.format(GlobalVar.rubricData.levels.get(m)) + " ");
                if (GlobalVar.rubricData.levels.get(m) == 1) {
                    html.append(getString(R.string.common_count_point) + "</TD>");
                } else {
                    html.append(getString(R.string.common_count_points) + "</TD>");
                }
            }
        }
        if (GlobalVar.rubricData.editable) {
            html.append("<TD width=\"" + colWidth + "%\"BGCOLOR=\"#E6E6E6\"><FONT SIZE=" + 2 + "><B>" + getString(R.string.common_comment) + "</B></TD>");
        }
        html.append("</TR>");

        for (int m = 0; m < GlobalVar.rubricData.criteria.size(); m++) {
            String[] criteria = GlobalVar.rubricData.criteria.get(m).replace("*!", ",").split("#!");
            // Rubrics with useWeighting show each criterion's percentage from scores next to its title.
            if (GlobalVar.rubricData.useWeighting) {
                if (criteria.length > 1) {
                    String label = "";
                    for (int i = 1; i < criteria.length; i++) {
                        if (i > 1) {
                            label += "<br>";
                        }
                        label += criteria[i];
                    }
                    html.append("<TD BGCOLOR=\"#E6E6E6\" align=\"left\" valign=\"bottom\"><FONT SIZE=2><B>" + criteria[0] + " (" + GlobalVar.rubricData.scores.get(m) + "%)</B><br><FONT SIZE=" + 1 + ">" + label + "<BR><BR><FONT COLOR =\"#007F00\"></TD>");
                } else {
                    html.append("<TD BGCOLOR=\"#E6E6E6\" align=\"left\" valign=\"bottom\"><FONT SIZE=2><B>" + criteria[0] + " (" + GlobalVar.rubricData.scores.get(m) + "%)</B><BR><BR><FONT COLOR =\"#007F00\"></TD>");
                }
            } else {
                if (criteria.length > 1) {
                    String label = "";
                    for (int i = 1; i < criteria.length; i++) {
                        if (i > 1) {
                            label += "<br>";
                        }
                        label += criteria[i];
                    }
                    html.append("<TD BGCOLOR=\"#E6E6E6\" align=\"left\" valign=\"bottom\"><FONT SIZE=2><B>" + criteria[0] + "</B><br><FONT SIZE=" + 1 + ">" + label + "<BR><BR><FONT COLOR =\"#007F00\"></TD>");
                } else {
                    html.append("<TD BGCOLOR=\"#E6E6E6\" align=\"left\" valign=\"bottom\"><FONT SIZE=2><B>" + criteria[0] + "</B><BR><BR><FONT COLOR =\"#007F00\"></TD>");
                }
            }
            for (int n = 0; n < GlobalVar.rubricData.comments.size(); n++) {
                int c;

                if (GlobalVar.rubricData.reverseOrder) {
                    c = GlobalVar.rubricData.comments.size()-1-n;
                } else {
                    c = n;
                }

                // Each cell's text becomes bullets, one per "#!" part, as on screen.
                String label = "\u2022 "+GlobalVar.rubricData.rows.get(m).get(c).replace("#!", "<BR>\u2022 ");

                html.append("<TD ><FONT SIZE=" + 1 + ">" + label + "</TD>");

            }
            // The comment column is left empty in the blank report.
            if (GlobalVar.rubricData.editable) {
                html.append("<TD><FONT SIZE=" + 1 + "><FONT COLOR =\"#007F00\"></TD>");
            }
            html.append("</TR>");
        }

        html.append("</TABLE>");

        return html.toString();

    }

    /**
     * CSS for the reports; the watermark class places large rotated faint text over the page for
     * buildReportHtml.
     */
    public String buildStyleSheet() {

        StringBuilder html = new StringBuilder();

        html.append("<style>\n"+
                "th.roundRight {border-radius: 0 10px 0 0;\n    color: #FFFFFF}\n"+
                "th.roundLeft {border-radius: 10px 0 0 0;\n"+
                "color: #FFFFFF}\n"+
                "th.roundAll {border: 4px solid white; border-radius: 10px 10px 10px 10px}\n"+
                "th.roundBothLeft {border: 4px solid white; border-radius: 10px 0 0 10px}\n"+
                "th.roundBothRight {border: 4px solid white; border-radius: 0 10px 10px 0}\n"+
                "td.roundBottomRight {border-radius: 0 0 10px 0}\n"+
                "td.roundBottomLeft {border-radius: 0 0 0 10px}\n"+
                ".watermark {\n" +
                "    position: absolute;\n" +
                "    color: #929292;\n" +
                "    opacity: 0.25;\n" +
                "    font-size: 130;\n" +
                "    width: 100%;\n" +
                "    transform: rotate(-15deg);\n" +
                "    height: 70%;\n" +
                "    top: 10%;    \n" +
                "    text-align: center;\n" +
                "    z-index: 0;\n" +
                "}" +
                "</style>\n\n");

        return html.toString();

    }

// Builds one student's report HTML and hands it to a WebView client that renders it to PDF

    public void renderAndSavePdf(int n, boolean preview) {

        // With auto-advance on, a result of -100 skips this student

        ReportGenerator reportGenerator = new ReportGenerator();

        // Renders student n's report into an offscreen WebView and hands it to PdfExportClient
        // with the file name, preview flag and index. The PDF name matches the one showEmailDialog
        // deletes and EmailPdfsTask attaches, so the three must change together. n indexes
        // studentScores and studentList in parallel.
        double[] results = reportGenerator.computeResults(GlobalVar.rubricData, studentScores.get(n).scoreValues.stream().mapToDouble(Double::doubleValue).toArray());

        // A first result of -100 skips this student when auto-advance is on. The method then moves
        // to the next student, and after the last student it starts the e-mail task.
        if (autoAdvance && results[0] == -100) {
            if (n < GlobalVar.studentList.size() - 1) {
                renderAndSavePdf(n + 1, preview);
                return;
            } else {
                // When the last student is skipped, the mail task starts directly from here.
                new EmailPdfsTask().execute(new String[]{"hi", null, null});
                return;
            }
        }

        // Build the report HTML

        String html = "";

        // Students are matched by key. HTML is built only when exactly one record matches,
        // so zero or duplicate matches leave the page empty.
        List<StudentScores> filteredScores = studentScores.stream()
                .filter(s -> s.studentId.equals(GlobalVar.studentList.get(n).id))
                .collect(Collectors.toList());

        if (filteredScores.size() == 1) {
            StudentScores scoreRecord = filteredScores.get(0);
            html = reportGenerator.buildReportHtml(MainActivity.this, GlobalVar.classList.get(GlobalVar.selection.classIndex).label, GlobalVar.rubricData, scoreRecord);
        }

// If photos are included, build the HTML for the photo page

        if (globalVar.selection.pdfIncludePhoto) {

            String firstName = GlobalVar.studentList.get(n).displayName.replaceAll("[\\\\/?:\"*><|]", "-");
            String lastName = GlobalVar.studentList.get(n).lastName.replaceAll("[\\\\/?:\"*><|]", "-");
            String studentNumber = GlobalVar.studentList.get(n).studentNumber.replaceAll("[\\\\/?:\"*><|]", "-");
            String rubricName = GlobalVar.rubrics.get(GlobalVar.selection.rubricIndex).comment.replace("*!", ",").replaceAll("[\\\\/?:\"*><|]", "-");
            String classNumber = String.valueOf(GlobalVar.selection.classIndex + 1);
            // The photo name joins the parts without separators and numbers the class by position
            // plus one: first "A", last "B", number "12", first class, rubric "Essay" give
            // "AB12_Class1_Essay.jpg". Reordering classes changes the number and so the file
            // looked up.
            String fileName = firstName + lastName + studentNumber + "_Class" + classNumber + "_" + rubricName + ".jpg";

            String filePath = getExternalFilesDir(null) + "/RubricPhotos/" + fileName;

            File file = new File(filePath);

            if (file.exists()) {

                Bitmap bitmap = new BitmapDrawable(getResources(), getExternalFilesDir(null) + "/RubricPhotos/" + fileName).getBitmap();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] b = baos.toByteArray();
                String encodedImage = BaseEncoding.base64().encode(b);

                int height = bitmap.getHeight();
                int width = bitmap.getWidth();
                int newHeight;
                int newWidth;

                // Same 600 x 600 fit as exportReport, computed from the width side first.
                if (bitmap.getWidth() * 600 / bitmap.getHeight() > 600) {
                    newWidth = 600;
                    newHeight = newWidth * bitmap.getHeight() / bitmap.getWidth();
                } else {
                    newHeight = 600;
                    newWidth = newHeight * width / height;
                }

                html += "";

// Page break styling
                html +=  "<p style=\"page-break-before: always\">";

                html += "<center><font size=\"4\" color=\"black\">" + GlobalVar.studentList.get(n).displayName + "&nbsp" + GlobalVar.studentList.get(n).lastName + "&nbsp-&nbsp" + GlobalVar.rubrics.get(GlobalVar.selection.rubricIndex).comment.replace("*!", ",") + "</font></center>";

                html += "<BR><BR>";
                html += "<div style=\"display: flex; justify-content: center;\">";
                html += "<img src=\"data:image/png;base64," + encodedImage + "\" width=\"" + newWidth + "\" height=\"" + newHeight + "\">";

                html += "</div>";
            }
        }

// Create the filename

        String firstName = GlobalVar.studentList.get(n).displayName.replaceAll("[\\\\/?:\"*><|]", "-");
        String lastName = GlobalVar.studentList.get(n).lastName.replaceAll("[\\\\/?:\"*><|]", "-");
        String studentNumber = GlobalVar.studentList.get(n).studentNumber.replaceAll("[\\\\/?:\"*><|]", "-");
        // The class and rubric parts keep "*!" as written, matching showEmailDialog's deletion and
        // EmailPdfsTask's attachment path.
        String className = GlobalVar.classList.get(GlobalVar.selection.classIndex).label.replaceAll("[\\\\/?:\"*><|]", "-");
        String rubricName = GlobalVar.rubrics.get(GlobalVar.selection.rubricIndex).comment.replaceAll("[\\\\/?:\"*><|]", "-");
        String fileName = firstName + "_" + lastName + "_" + studentNumber + "_" + className + "_" + rubricName+".pdf";

// Load to WebView and convert to PDF

        WebView wView = new WebView(MainActivity.this);

        if (GlobalVar.rubricData.comments.size() >= GlobalVar.rubricData.criteria.size() + 2) {
            wView.layout(0, 0, 1300, 500);
        } else {
            wView.layout(0, 0, 1000, 500);
        }

        wView.getSettings().setLoadWithOverviewMode(true);
        wView.getSettings().setUseWideViewPort(true);
        String baseURL = "http://www.company.example/rubric-scorer.html";
        String mimeType = "text/html";
        String encoding = "utf-8";
        wView.loadDataWithBaseURL(baseURL, html, mimeType, encoding, null);
        // The client receives n so the finished page can be tied to the right student.
        wView.setWebViewClient(new PdfExportClient(MainActivity.this, wView, fileName, preview, n));

    }

// Shows a preview of the report, either blank or for the selected student

    public void showPreview(String previewType) {

        // Builds the blank rubric or the selected student's report and loads it into an offscreen
        // WebView in a 1000 x 500 container. PageLoadClient receives previewType, which the
        // callers here pass as "blank", "view", "viewAll", "email" or "emailAll"; all but "blank"
        // read the selected student's record.
        ReportGenerator reportGenerator = new ReportGenerator();

        String html = "";

        if (previewType.equals ("blank")) {
            html = buildReportHtml();
        } else {
            List<StudentScores> filteredScores = studentScores.stream()
                    .filter(s -> s.studentId.equals(GlobalVar.studentList.get(GlobalVar.selection.selectedIndex).id))
                    .collect(Collectors.toList());
            if (filteredScores.size() == 1) {
                StudentScores scoreRecord = filteredScores.get(0);
                html = reportGenerator.buildReportHtml(MainActivity.this, GlobalVar.classList.get(GlobalVar.selection.classIndex).label, GlobalVar.rubricData, scoreRecord);
            }
        }

// Put the WebView inside a container

        LinearLayout container = new LinearLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                1000,
                500);

        container.setLayoutParams(lp);

        WebView wView = new WebView(this);
        container.addView(wView);

// Display page

        if (GlobalVar.rubricData.comments.size() >= GlobalVar.rubricData.criteria.size() + 2) {
            wView.layout(0, 0, 1300, 500);
        } else {
            wView.layout(0, 0, 1000, 500);
        }

        wView.getSettings().setLoadWithOverviewMode(true);
        wView.getSettings().setUseWideViewPort(true);
        wView.setInitialScale(100);
        wView.loadDataWithBaseURL(null, html,"text/HTML", "UTF-8", null);

        wView.setWebViewClient(new PageLoadClient(MainActivity.this, wView, previewType));
    }

    /**
     * Gives the overlay its closed look: the label slides out and stops taking taps, the FAB takes
     * the document colour and icon, and the add-student row fades out and stops taking taps.
     */
    public void updateExportButton() {

        addLabelText.startAnimation(animSlideInRight);
        addLabelText.setClickable(false);
        actionFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorReddish)));
        Drawable myDrawable=getDrawable(R.drawable.ic_document_icon);
        myDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        actionFab.setIcon(myDrawable);
        actionFab.hide();
        actionFab.show();
        addStudentRow.startAnimation(animFadeOut);
        addStudentRow.setClickable(false);

    }

	/**
	 * screenHeight2 is the height in pixels. prefsMode is never assigned in this class, so the
	 * preferences open with mode 0, private to the app.
	 */
	int screenHeight2, prefsMode;
	/**
	 * Containers from the XML layout or built in onCreate: gridLayout holds the header row,
	 * rowHeaderColumn the criterion headers beside the grid body, and titleBox the comment column
	 * header.
	 */
	LinearLayout gridBottomRow, gridLayout, criteriaFrame, buttonLayout, rowLayouts2Box, titleBox, rowHeaderColumn;

	private ObservableScrollView headerScrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// EdgeToEdge is enabled before the content is set, so the window draws behind the system
		// bars; the toolbar's inset listener below then moves it below the status bar.
		EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);
		// Android 13 and later deliver back through OnBackInvokedDispatcher, older releases
		// through the AndroidX dispatcher; both end in handleBack.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
				@Override
				public void onBackInvoked() {
					handleBack();
				}
			});
		}
		else {
			getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					handleBack();
				}
			});
		}

		// The application object is the GlobalVar instance. Purchase and subscription start as not
		// owned, and onStart updates the subscription from RevenueCat. A new RubricSettings
		// replaces the shared selection each time the activity is created.
		globalVar = ((GlobalVar) getApplicationContext()) ;
		globalVar.setPurchased(busy);
		globalVar.setSubscribed(false);
		accountType = globalVar.getStore();
		GlobalVar.selection = new RubricSettings(accountType);

		prefs = getSharedPreferences("UserDB", prefsMode);
		prefsEditor = prefs.edit();
		lastBackupTime = prefs.getLong("lastBackupTimeMS", 0);

		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(Locale.getDefault());
		// The separator preference defaults to the locale's; formatNumber reads it.
		decimalSeparator = prefs.getString("dseparator", dfs.getDecimalSeparator() + "");

		typedValue = new TypedValue();
		// Retrieves and saves the standard selectableItemBackground style in
		// typedValue
		getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);

		// Many animations used by the program are retrieved here.
		animSlideInLeft = AnimationUtils.loadAnimation(getApplicationContext(), 2130772011);
		animSlideInRight = AnimationUtils.loadAnimation(getApplicationContext(), 2130772009);
		animSlideOutLeft = AnimationUtils.loadAnimation(getApplicationContext(), 2130772010);
		animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), 2130772014);
		animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), 2130772012);
		animScaleIn = AnimationUtils.loadAnimation(getApplicationContext(), 2130772013);

		// Both credentials start with no account; refreshAccounts in onStart assigns one when the
		// scopes are granted.
		accountCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(gmailScopes))
				.setBackOff(new ExponentialBackOff());
		classroomCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(classroomScopes))
				.setBackOff(new ExponentialBackOff());

		createFolders();
		if (dirty) {createDefaultClass();}

		// Record the scale factor between dp and screen pixel sizes, and compute screen sizes in dps.
		density = getResources().getDisplayMetrics().density;
		// Sizes are kept in dp for decisions and converted to pixels for views: 1080 px at density
		// 2.625 gives a screenWidth of 411 dp.
		basePadding = (int) (5 * density);
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth2 = size.x;
		screenHeight2 = size.y;
		screenWidth = (int) (screenWidth2 / density);
		availableHeight = (int) (screenHeight2 / density);

		if (screenWidth < 720) {
			baseTextSize = 10;
		} else {baseTextSize = 11;}  // This will be the smallest size text in the program. Other text is measured proportional to it.

		// Determine the device type from the shorter side of the real display size in dps.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		// getRealMetrics includes the system bars, unlike getSize above. The shorter side decides
		// the type, so a 1080 x 2340 px screen at density 2.75, 392 x 850 dp, is "phone" in either
		// orientation.
		int shortDpi = (int) (metrics.widthPixels/density);
		int longDpi = (int) (metrics.heightPixels/density);
		if(shortDpi > longDpi) {
			shortDpi = longDpi; 	// Put smaller size in shortDpi variable in case in horizontal orientation.
		}

		if (shortDpi<480) {deviceType = "phone";}
		else { if (shortDpi<720) {deviceType="mtablet";}
		else {deviceType="ltablet";}}

		initColorPalette();

		// The section below sets up the main GUI for the program.
		setContentView(2131492921);

		gridBottomRow = (LinearLayout) findViewById(R.id.gridBottomRow);
		gridBottomRow.setOrientation(LinearLayout.VERTICAL);
		gridBottomRow.setGravity(Gravity.CENTER_HORIZONTAL);
		gridBottomRow.setBackgroundColor(ContextCompat.getColor(MainActivity.this, 2131099731));

		// The code below initializes the bottom navigation bar.
		bottomNav = (BottomNavigationView)findViewById(R.id.bottom_nav);
		bottomNav.setBackgroundColor(ContextCompat.getColor(this, 2131099735));
		bottomNav.setElevation(20);
		bottomNav.inflateMenu(2131623938);
		bottomNav.getMenu().setGroupCheckable(0, false, true);
		// Both arrow items return false, so neither stays marked as selected and each can be
		// tapped again.
		bottomNav.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected( MenuItem item) {
				switch (item.getItemId()) {
					case (R.id.backStudent):
						if (GlobalVar.selection.selectedIndex > 0) {
							previousStudent();
						}
						else {
							showMessage(getString(2131886102), MainActivity.this.getString(2131886374));
						}
						return false;
					case (R.id.forwardStudent):
						// Going forward is allowed only while selectedIndex is below the last
						// index of GlobalVar.studentList. At the end a message is shown.
						if (GlobalVar.selection.selectedIndex < GlobalVar.studentList.size()-1) {
							nextStudent();
						}
						else {
							showMessage(getString(2131886102), MainActivity.this.getString(2131886461));
						}
						return false;
				}

				return true;
			}
		});

		// The section below sets up the program's action bar.
		toolbar = (Toolbar) findViewById(R.id.toolbar);  // Setup the toolbar for the main screen.
		toolbar.setBackgroundColor(ContextCompat.getColor(MainActivity.this, 2131099731));
		setSupportActionBar(toolbar);
		toolbar.setTitle("");
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		toolbar.setElevation(10);

		// Push the toolbar below the system bars.
		ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
			Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
			Log.e("TAP4",systemBars.top+"");
			Log.e("TAP4",windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom+"");
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			// The toolbar takes the status bar inset as its top margin, and returning CONSUMED
			// stops the insets from reaching its children.
			mlp.topMargin = systemBars.top;
			v.setLayoutParams(mlp );
			return WindowInsetsCompat.CONSUMED;
		});

		criteriaFrame = (LinearLayout) findViewById(R.id.criteriaLayout);
		criteriaFrame.setOrientation(LinearLayout.VERTICAL);
		criteriaFrame.setGravity(Gravity.CENTER);
		criteriaFrame.setBackgroundColor(Color.TRANSPARENT);

		// The overlay that holds the add rubric and add student buttons.
		fabOverlay = (LinearLayout) findViewById(R.id.headerLayout);
		fabOverlay.setOrientation(LinearLayout.VERTICAL);
		fabOverlay.setGravity(Gravity.END|Gravity.BOTTOM);
		fabOverlay.setClipToPadding(false);  // Prevents clipping on top
		fabOverlay.setClipChildren(false);  // Prevents clipping on top

		fabOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( final View v) {
				if (editMode) {
					editMode = false;
					dismissEditOverlay();
				}
			}
		});
		fabOverlay.setClickable(false);

		// This section creates the new rubric row button in the interface.
		actionRow = new LinearLayout(this);
		actionRow.setOrientation(LinearLayout.HORIZONTAL);
		actionRow.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
		// Screens wider than 720 dp get more room around the FAB row: five and six paddings on the
		// right and bottom instead of three.
		if (screenWidth>720) {
			actionRow.setPadding(basePadding, basePadding, 5*basePadding, 6*basePadding);}
		else {actionRow.setPadding(basePadding, basePadding, 3*basePadding, 3*basePadding);}

		actionRow.setClipChildren(false);  // Prevents clipping on leading item.
		actionRow.setClipToPadding(false);  // Prevents clipping on leading item.
		actionRow.setClickable(false);

		actionFab = new ExtendedFloatingActionButton(this);
		actionFab.setText(getString(2131886360));  // Set the text for this extended FAB button.
		Drawable fArcTop = getDrawable(2131231010);
		actionFab.setTextColor(Color.WHITE);
		fArcTop.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
		actionFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this, 2131099728)));
		actionFab.setIcon(fArcTop);
		actionFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In edit mode a tap closes the overlay and opens EditRubric with rubricInt -1 and
				// an empty rubricMasterId. That is blocked by an alert when not subscribed, busy
				// is false and classIndex is nonzero.
				if (editMode) {
					dismissEditOverlayAndReset();
					if (globalVar.isSubscribed() == false && busy == false && GlobalVar.selection.classIndex != 0) {
						showAlert(getString(2131886102), MainActivity.this.getString(2131886572));
						return;
					}
					Intent intent = new Intent(MainActivity.this, EditRubric.class);
					intent.putExtra("scale", density);
					intent.putExtra("deviceType", deviceType);
					intent.putExtra("market", accountType);
					intent.putExtra("rubricInt", -1);
					intent.putExtra("rubricMasterId", "");
					startActivity(intent);
				}
				else {
					// With more than five entries in GlobalVar.studentList the overlay step is
					// skipped and the editor opens directly, behind the same gate. With five or
					// fewer, the first tap only enters edit mode.
					if (GlobalVar.studentList.size() > 5) {
						if (globalVar.isSubscribed() == false && busy == false && GlobalVar.selection.classIndex != 0) {
							showAlert(getString(2131886102), MainActivity.this.getString(2131886572));
							return;
						}
						Intent intent = new Intent(MainActivity.this, EditRubric.class);
						intent.putExtra("scale", density);
						intent.putExtra("rubricInt", -1);
						intent.putExtra("rubricMasterId", "");
						intent.putExtra("deviceType", deviceType);
						intent.putExtra("market", accountType);
						startActivity(intent);
						return;
					}
					editMode = true;
					fabOverlay.setClickable(true);
					fabOverlay.setBackgroundColor(ContextCompat.getColor(MainActivity.this, 2131099651));
					updateButtons();
				}
			}});

		addLabelText = new TextView(this);
		addLabelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		addLabelText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		addLabelText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		addLabelText.setText(getString(2131886360));
		// The label starts in the locked colour when nothing is purchased or subscribed and the
		// class is not the first; updateButtons repeats the check each time the overlay opens.
		if (globalVar.isPurchased() == false && globalVar.isSubscribed() == false && GlobalVar.selection.classIndex != 0) {
			addLabelText.setTextColor(ContextCompat.getColor(this, 2131099737));
		} else {addLabelText.setTextColor(ContextCompat.getColor(this, 2131100480));}
		addLabelText.setPadding(basePadding, basePadding, basePadding, basePadding);
		// The first tap on the label opens the overlay; a tap while it is open closes it and opens
		// the editor for a new rubric (rubricInt -1), behind the same subscription gate as the
		// FAB.
		addLabelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editMode) {
					dismissEditOverlayAndReset();
					if (globalVar.isSubscribed() == false && busy == false && GlobalVar.selection.classIndex != 0) {
						showAlert(getString(2131886102), MainActivity.this.getString(2131886572));
						return;
					}
					Intent intent = new Intent(MainActivity.this, EditRubric.class);
					intent.putExtra("scale", density);
					intent.putExtra("deviceType", deviceType);
					intent.putExtra("market", accountType);
					intent.putExtra("rubricInt", -1);
					intent.putExtra("rubricMasterId", "");
					startActivity(intent);
				}
				else {
					editMode = true;
					fabOverlay.setClickable(true);
					fabOverlay.setBackgroundColor(getResources().getColor(2131099669));
					updateButtons();
					return;
				}
			}
		});

		TextView centerText = new TextView(this);
		centerText.setText("");
		centerText.setPadding(0,0,5*basePadding,0);

		actionRow.addView(addLabelText);
		actionRow.addView(centerText);
		actionRow.addView(actionFab);

		addStudentRow = new LinearLayout(this);
		addStudentRow.setOrientation(LinearLayout.HORIZONTAL);
		addStudentRow.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
		if (screenWidth > 720) {
			addStudentRow.setPadding(basePadding, basePadding, 6*basePadding, basePadding*4);
		}
		else {addStudentRow.setPadding(basePadding, 0, 4*basePadding, basePadding*4);}

		addStudentRow.setClipToPadding(false);  // Prevents clipping on top
		addStudentRow.setClipChildren(false);  // Prevents clipping on top
		addStudentRow.setClickable(false);

		// Clickable only while the overlay is open, as set by updateButtons; a tap closes the
		// overlay and opens student management.
		addStudentRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissEditOverlayAndReset();
				Intent intent = new Intent(MainActivity.this, ManageStudents.class);
				intent.putExtra("deviceType", deviceType);
				intent.putExtra("market", accountType);
				startActivity(intent);
			}
		});

		// The mini FAB only decorates the add-student row. It is not clickable, so taps on it
		// reach the row's listener.
		FloatingActionButton fab2 = new FloatingActionButton(this);
		Drawable fArc = getDrawable(2131231011);
		fArc.setColorFilter(ContextCompat.getColor(MainActivity.this, 2131100480), PorterDuff.Mode.MULTIPLY);
		fab2.setImageDrawable(fArc);
		fab2.setSize(FloatingActionButton.SIZE_MINI);
		fab2.setClickable(false);

		addStudentText = new TextView(this);
		addStudentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		addStudentText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		addStudentText.setTextColor(ContextCompat.getColor(this, 2131100480));

		fab2.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this, 2131099730)));
		addStudentText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		addStudentText.setText(getString(2131886359));
		addStudentText.setPadding(basePadding, basePadding, basePadding, basePadding);
		addStudentText.setElevation(3);

		TextView centerText2 = new TextView(this);
		centerText2.setText("");
		centerText2.setPadding(0,0,6*basePadding,0);

		addStudentRow.addView(addStudentText);
		addStudentRow.addView(centerText2);
		addStudentRow.addView(fab2);

		detailRow = new LinearLayout(this);
		detailRow.setOrientation(LinearLayout.HORIZONTAL);
		detailRow.setGravity(Gravity.END|Gravity.BOTTOM);
		detailRow.addView(addStudentRow);

		fabOverlay.addView(detailRow);
		fabOverlay.addView(actionRow);

		addLabelText.setVisibility(View.INVISIBLE);
		addStudentRow.setVisibility(View.INVISIBLE);

		scrollView = (NestedScrollView) findViewById(R.id.nestedScrollView);
		scrollView.setBackgroundColor(Color.TRANSPARENT);
		// Hide the add rubric button when scrolling down and show it again when scrolling up.
		scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
			@Override
			public void onScrollChange(NestedScrollView view, int x, int y, int xx, int yy) {
				// counter holds the position at the last hide or show: from 0, scrolling to 50
				// hides the FAB and stores 50, back to 30 does nothing, and back to 5 shows it
				// again.
				if (y - counter > 40) {
					actionFab.hide();
					counter = y;
				}
				else {
					if (y - counter < -40) {
						actionFab.show();
						counter = y;
					}
				}
			}
		});

		int cellWidth, criteriaCellHeight, criteriaCellTitleHeight, criteriaCellDescHeight, criteriaCellScoreHeight;

		int paddingBox = (int) (10 * density);

		headerScrollView = new ObservableScrollView(MainActivity.this);
		headerScrollView.setScrollbarFadingEnabled(true);
		headerScrollView.setPadding(0, 0, paddingBox, 0);
		headerScrollView.setHorizontalScrollBarEnabled(false);
		gridScrollView = new ObservableScrollView(MainActivity.this);
		gridScrollView.setScrollbarFadingEnabled(false);
		gridScrollView.setPadding(0, 0, paddingBox, 0);

		// Keep the two scroll views scrolled together.
		headerScrollView.setScrollViewListener(new ScrollViewListener() {
			@Override
			public void onScrollChanged(ObservableScrollView view,int l,int t,int ll,int tt){
				// View.scrollTo makes no change when the position already matches, so the
				// mirroring does not bounce between the two views.
				getGridScrollView(MainActivity.this).scrollTo(l, t);
			}
		});

		gridScrollView.setScrollViewListener(new ScrollViewListener() {
			@Override
			public void onScrollChanged(ObservableScrollView view,int l,int t,int ll,int tt){
				getHeaderScrollView(MainActivity.this).scrollTo(l, t);
			}
		});

		bottomLayout = new LinearLayout(this);
		bottomLayout.setOrientation(LinearLayout.VERTICAL);
		criteriaLayout = new LinearLayout(this);
		criteriaLayout.setOrientation(LinearLayout.HORIZONTAL);

		// Set some cell width values that will be used in the grid drawing.
		cellWidth = (int) (100 * density);
		// Same row header widths as layoutScoreViews: 100 dp, 140 dp above 700 dp and 160 dp above
		// 1000 dp.
		if (screenWidth > 700) {cellWidth = (int) (140 * density	);}
		if (screenWidth > 1000) {cellWidth = (int) (160 * density);}

		// Level header heights: 35 dp title, 25 dp points line and the rest of 90 dp for the
		// description, the split layoutScoreViews recomputes.
		criteriaCellTitleHeight = (int) (35 * density);
		criteriaCellScoreHeight = (int) (25 * density);
		criteriaCellHeight = (int) (90 * density);
		criteriaCellDescHeight = criteriaCellHeight - criteriaCellTitleHeight - criteriaCellScoreHeight;

		// The section below sets up the header in the upper left-hand corner of the grid.
		headerLayout2 = new LinearLayout(this);
		headerLayout2.setOrientation(LinearLayout.VERTICAL);
		headerLayout2.setLayoutParams(new LinearLayout.LayoutParams(cellWidth, criteriaCellHeight));
		headerLayout2.setGravity(Gravity.CENTER);  // Centers the text and buttons.

		// The container holding the text size buttons is created below.
		int pentagonHeight = (int) (30 * density);

		// Rounded holder for the text size buttons; it is placed in the footer further down.
		LinearLayout pentagonContainer = new LinearLayout(this);
		pentagonContainer.setOrientation(LinearLayout.HORIZONTAL);
		pentagonContainer.setBackgroundResource(2131231052);
		pentagonContainer.setElevation(5);
		pentagonContainer.setLayoutParams(new LinearLayout.LayoutParams((int) (cellWidth*3/4), pentagonHeight));
		pentagonContainer.setGravity(Gravity.CENTER);
		pentagonContainer.getBackground().setColorFilter(ContextCompat.getColor(MainActivity.this, 2131099734), PorterDuff.Mode.MULTIPLY);

		ImageView decreaseTextButton = new ImageView(this);
		decreaseTextButton.setImageResource(2131230918);
		decreaseTextButton.setColorFilter(ContextCompat.getColor(MainActivity.this, 2131099741), PorterDuff.Mode.MULTIPLY);
		decreaseTextButton.setPadding(0,basePadding,basePadding,basePadding);
		decreaseTextButton.setClickable(true);
		decreaseTextButton.setBackgroundResource(typedValue.resourceId );
		decreaseTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( final View v) {

				// Each tap changes baseTextSize by one dp and reapplies all sizes; updateTextSizes
				// reads rubricData, so a rubric must be loaded.
				baseTextSize--;
				updateTextSizes();
			}
		});

		ImageView increaseTextButton = new ImageView(this);
		increaseTextButton.setImageResource(2131230919);
		increaseTextButton.setColorFilter(ContextCompat.getColor(MainActivity.this, 2131099741), PorterDuff.Mode.MULTIPLY);
		increaseTextButton.setPadding(basePadding,basePadding,0,basePadding);
		increaseTextButton.setClickable(true);
		increaseTextButton.setBackgroundResource(typedValue.resourceId );
		increaseTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( final View v) {

				baseTextSize++;
				updateTextSizes();
			}
		});

		pentagonContainer.addView(decreaseTextButton);
		pentagonContainer.addView(increaseTextButton);

		LinearLayout arrowContainer = new LinearLayout(this);
		arrowContainer.setPadding(basePadding, basePadding, basePadding, 0);
		arrowContainer.setClipToOutline(true);
		arrowIcon = new ImageView(this);
		arrowIcon.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, criteriaCellHeight));

		arrowContainer.addView(arrowIcon);
		headerLayout2.addView(arrowContainer);

		// Create the master title text header.
		titleBox = new LinearLayout(this);
		titleBox.setBackgroundResource(2131230843);

		int colorVal = Color.rgb(63, 108, 174);
		// The colour is masked to its RGB bits, written as "#3F6CAE" and parsed back to an opaque
		// colour, which then tints the background by multiplication.
		int colorInt2 = colorVal & 0xffffff;
		int colorInt3;

		String hex = String.format("#%06X", colorInt2 & 0xffffff); // Get the color as a hex string.
		titleBox.getBackground().setColorFilter(Color.parseColor(hex), PorterDuff.Mode.MULTIPLY);
		titleText = new TextView(this);
		titleText.setText(getString(2131886209));
		titleText.setTextColor(Color.WHITE);
		titleText.setHeight(criteriaCellHeight);
		titleText.setPadding(basePadding, basePadding, basePadding, basePadding);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize + 2);
		titleText.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
		titleText.setTypeface(null, Typeface.BOLD);
		titleBox.addView(titleText);

		// This loop creates the cells for the criteria row near the top of the grid.
		for (int i=0; i< maxRows; i++) {
			// One header cell per possible level; each long press shows the full level text of its
			// column.
			cellLayouts[i] = new LinearLayout(this);
			cellLayouts[i].setOrientation(LinearLayout.VERTICAL);
			cellLayouts[i].setBackgroundResource(2131230843);

			colorVal = Color.rgb(63, 108, 174);
			colorInt2 = colorVal & 0xffffff;

			hex = String.format("#%06X", colorInt2 & 0xffffff); // Get the color as a hex string.
			cellLayouts[i].getBackground().setColorFilter(Color.parseColor(hex), PorterDuff.Mode.MULTIPLY);

			final int int_i = i;

			cellLayouts[i].setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// Notes are stored with "#!" for line breaks and "*!" for commas, so both are
					// turned back before display. Column i reads the level title at index i.
					showMessage("", GlobalVar.rubricData.comments.get(int_i).replace("#!", "\n").replace("*!", ","));
					return true;
				}
			});

			cellTitles[i] = new TextView(this);
			cellTitles[i].setTextColor(Color.WHITE);
			cellTitles[i].setHeight(criteriaCellTitleHeight);
			cellTitles[i].setPadding(basePadding, 0, basePadding, 0);
			cellTitles[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize + 2);
			cellTitles[i].setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);

			// Here is where we set the typeface of the cellTitle, from the standard value, NORMAL, to a BOLD text style.
			cellTitles[i].setTypeface(null, Typeface.BOLD);

			cellSubtitles[i] = new TextView(this);
			cellSubtitles[i].setTextColor(Color.WHITE);
			cellSubtitles[i].setHeight(criteriaCellDescHeight);
			cellSubtitles[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize-1);
			cellSubtitles[i].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			cellSubtitles[i].setPadding(basePadding, 0, basePadding, basePadding);

			cellScores[i] = new TextView(this);
			cellScores[i].setTextColor(Color.WHITE);
			cellScores[i].setHeight(criteriaCellScoreHeight);
			cellScores[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize+1);
			cellScores[i].setGravity(Gravity.CENTER);
			cellScores[i].setPadding(basePadding, 0, basePadding, basePadding);

		}

		// This section creates the row header cells shown on the left of the grid.
		rowHeaderColumn = new LinearLayout(this);
		rowHeaderColumn.setOrientation(LinearLayout.VERTICAL);
		int rowHeight = (int) (100 * density);

		// maxStudents criterion rows are prepared: rowLayouts2[i] is the header on the left,
		// rowButtons[i] its score button, and rowLayouts[i] the comment slot at the row's end.
		for (int i=0; i< maxStudents; i++) {
			rowLayouts2[i] = new LinearLayout(this);
			rowLayouts2[i].setGravity(Gravity.CENTER_VERTICAL);
			rowLayouts2[i].setOrientation(LinearLayout.VERTICAL);
			rowLayouts2[i].setBackgroundResource(2131230843);

			// Now create an on long click listener here for rowLayouts2.
			final int int_i = i;
			rowLayouts2[i].setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// Same encoding as the column notes. Row i reads the criterion title at index i.
					showMessage("", GlobalVar.rubricData.criteria.get(int_i).replace("#!", "\n").replace("*!", ","));
					return true;
				}
			});

			colorVal = Color.rgb(63, 108, 174);
			colorInt2 = colorVal & 0xffffff;

			hex = String.format("#%06X", colorInt2 & 0xffffff); // Get the color as a hex string.
			rowLayouts2[i].getBackground().setColorFilter(Color.parseColor(hex), PorterDuff.Mode.MULTIPLY);

			rowLayouts2[i].setLayoutParams(new LinearLayout.LayoutParams(cellWidth, rowHeight));

			rowTitles[i] = new TextView(this);
			rowTitles[i].setTextColor(Color.WHITE);
			rowTitles[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize + 2);
			rowTitles[i].setPadding(basePadding, 0, basePadding, basePadding);
			rowTitles[i].setTypeface(null, Typeface.BOLD);
			rowTitles[i].setGravity(Gravity.START|Gravity.CENTER_VERTICAL);

			rowSubtitles[i] = new TextView(this);
			rowSubtitles[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize - 1);
			rowSubtitles[i].setTextColor(Color.WHITE);
			rowSubtitles[i].setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
			rowSubtitles[i].setPadding(basePadding, 0, basePadding, basePadding);

			// The tag holds the row index offset by 130.
			rowButtons[i] = new TextView(this);
			// Row 4's button carries 134, and its listener subtracts 130 to open the score dialog
			// for row 4.
			rowButtons[i].setTag(i + 130);
			rowButtons[i].setTypeface(null, Typeface.BOLD);
			rowButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize + 3);
			rowButtons[i].setTextColor(Color.WHITE);
			rowButtons[i].setGravity(Gravity.CENTER);
			rowButtons[i].setBackgroundResource(typedValue.resourceId);
			rowButtons[i].setOnClickListener(new View.OnClickListener() {
				public void onClick( final View v) {
					if (GlobalVar.selection.selectedIndex == -1) {
						showMessage(getString(2131886102), MainActivity.this.getString(2131886084));
						return;
					}
					showScoreDialog((int) v.getTag() - 130);
				}
			});
			// The tag holds the row index offset by 120.
			rowLayouts[i] = new LinearLayout(this);
			rowLayouts[i].setOrientation(LinearLayout.VERTICAL);
			rowLayouts[i].setBackgroundResource(2131230843);

			colorInt3 = ContextCompat.getColor(MainActivity.this, 2131099732);

			hex = String.format("#%06X", colorInt3 & 0xffffff); // Get the color as a hex string.
			rowLayouts[i].getBackground().setColorFilter(Color.parseColor(hex), PorterDuff.Mode.MULTIPLY);

			// Decoded by addClickListener, which opens the comment dialog for this row.
			rowLayouts[i].setTag(120+i);
			rowLayouts[i].setOnClickListener(addClickListener);

			addSlotLabels[i] = new TextView(this);
			addSlotLabels[i].setTextColor(ContextCompat.getColor(MainActivity.this, 2131099741));
			addSlotLabels[i].setHintTextColor(Color.rgb(120, 120, 120));
			addSlotLabels[i].setHint(getString(2131886088));
			addSlotLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
			addSlotLabels[i].setPadding(basePadding, basePadding, basePadding, basePadding);
			addSlotLabels[i].setGravity(Gravity.CENTER);
			addSlotLabels[i].setSingleLine(false);

			rowLayouts[i].addView(addSlotLabels[i]);

		}

		// cellLayouts2[i] is row i of the grid body, and all 20 rows are added to bottomLayout
		// now; layoutScoreViews fills only the rows the rubric uses, so the rest stay empty.
		for (int i=0; i < maxStudents; i++) {
			cellLayouts2[i] = new LinearLayout(this);
			cellLayouts2[i].setOrientation(LinearLayout.HORIZONTAL);
			for (int j=0; j < maxRows; j++) {
				cellGrid[i][j] = new LinearLayout(this);
				cellGrid[i][j].setOrientation(LinearLayout.VERTICAL);

				// The tag encodes the row and column of the cell offset by 200.
				cellGrid[i][j].setTag(200 + 10 * i + j);

				// Row 3, column 2 gets 232, which rubricClickListener splits back into 3 and 2.
				cellGrid[i][j].setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
				cellGrid[i][j].setOnClickListener(rubricClickListener);
				cellGrid[i][j].setBackgroundResource(2131230843);

				final int int_i = i;
				final int int_j = j;
				cellGrid[i][j].setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						// The cell texts are indexed by row, then column. Each "#!" starts a new bullet
						// line, so "a#!b" shows as "• a" and "• b" on two lines.
						showMessage("", "\u2022 " + GlobalVar.rubricData.rows.get(int_i).get(int_j).replace("#!", "\n\u2022 "));
						return true;
					}
				});

				cellInnerGrid[i][j] = new LinearLayout(this);
				cellInnerGrid[i][j].setOrientation(LinearLayout.HORIZONTAL);
				cellInnerGrid[i][j].setGravity(Gravity.START|Gravity.CENTER_VERTICAL);

				cellTexts[i][j] = new TextView(this);
				cellTexts[i][j].setPadding(basePadding, basePadding, basePadding, basePadding);
				cellTexts[i][j].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
				cellTexts[i][j].setSingleLine(false);
				cellTexts[i][j].setLineSpacing(1.5f, 1.1f);
				cellTexts[i][j].setGravity(Gravity.START|Gravity.CENTER_VERTICAL);

				cellInnerGrid[i][j].addView(cellTexts[i][j]);
				cellGrid[i][j].addView(cellInnerGrid[i][j]);
			}
			bottomLayout.addView(cellLayouts2[i]);

		}

		rowLayouts2Box = new LinearLayout(this);
		rowLayouts2Box.setBackgroundResource(2131230843);
		rowLayouts2Box.setPadding(2*basePadding, 2*basePadding, 2*basePadding, 2*basePadding);
		rowLayouts2Box.setOrientation(LinearLayout.VERTICAL);
		rowLayouts2Box.setGravity(Gravity.CENTER_HORIZONTAL);

		rowLayouts2Box.setElevation(5);
		rowLayouts2Box.setOnClickListener(new View.OnClickListener() {
			// Opens EditGeneralComments with the selected student's comment taken from
			// studentScores by selectedIndex, which relies on studentScores following studentList
			// order.
			@Override
			public void onClick( final View v) {
				// Show the comments relevant for the currently selected student.
				if (GlobalVar.selection.selectedIndex == -1) {
					return;
				}
				Intent intent = new Intent(MainActivity.this, EditGeneralComments.class);
				intent.putExtra("deviceType", deviceType);
				intent.putExtra("comments", studentScores.get(GlobalVar.selection.selectedIndex).generalComments);
				startActivity(intent);
			}
		});

		TextView commentsLabel = new TextView(this);
		commentsLabel.setText(getString(2131886384));
		// setTextSize without a unit argument uses sp.
		commentsLabel.setTextSize(baseTextSize+4);

		commentsText = new TextView(this);
		commentsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize+1);
		commentsText.setPadding(basePadding, basePadding, basePadding, basePadding);

		rowLayouts2Box.getBackground().setColorFilter(ContextCompat.getColor(MainActivity.this, 2131099734), PorterDuff.Mode.MULTIPLY);
		commentsLabel.setTextColor(ContextCompat.getColor(MainActivity.this, 2131100480));
		commentsText.setTextColor(ContextCompat.getColor(MainActivity.this, 2131099741));

		rowLayouts2Box.addView(commentsLabel);
		rowLayouts2Box.addView(commentsText);

		LinearLayout sortSet = new LinearLayout(this);
		sortSet.setOrientation(LinearLayout.HORIZONTAL);
		sortSet.setGravity(Gravity.CENTER);
		sortSet.setBackgroundResource(typedValue.resourceId);
		// The sort control spans half the screen in pixels; on wide screens it is narrowed to a
		// seventh further down.
		sortSet.setLayoutParams(new LinearLayout.LayoutParams((int) (screenWidth2/2), LinearLayout.LayoutParams.WRAP_CONTENT));
		sortSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSortMenu();
			}});

		bottomBar = new LinearLayout(this);

		bottomBar.setPadding(6*basePadding, basePadding, 6*basePadding, basePadding);
		bottomBar.setGravity(Gravity.CENTER);
		ImageView arrowSwitch = new ImageView(this);
		Drawable arrowDraw = getDrawable(2131231046);

		arrowSwitch.setImageDrawable(arrowDraw);
		arrowSwitch.setColorFilter(ContextCompat.getColor(MainActivity.this, 2131100480), PorterDuff.Mode.MULTIPLY);
		bottomBar.addView(arrowSwitch);
		sortSet.addView(bottomBar);

		int screenWidthCompress;

		// Selector width: on phones half the screen minus 60 dp, about 145 dp on a 411 dp screen;
		// 175 dp elsewhere.
		if (screenWidth < 700) {
			screenWidthCompress = (int) (screenWidth2/2 - 60*density);
		}
		else {
			screenWidthCompress = (int) (175*density);
		}

		int screenWidthHeight = (int) (60*density);

		contentLayout4 = new LinearLayout(this);

		contentLayout4.setOrientation(LinearLayout.HORIZONTAL);
		contentLayout4.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
		contentLayout4.setPadding(basePadding*2, 0, 0, 0);
		dataLayout = new LinearLayout(this);
		dataLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidthCompress, screenWidthHeight));
		dataLayout.setOrientation(LinearLayout.VERTICAL);
		dataLayout.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		studentButton = new MaterialButton(this);
		studentButton.setTextColor(Color.WHITE);

		// Set some of the layout parameters for this button.
		studentButton.setLayoutParams(params);
		studentButton.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
		studentButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize+5);
		studentButton.setEllipsize(TextUtils.TruncateAt.END);
		studentButton.setSingleLine(false);
		studentButton.setMaxLines(2);

		studentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( final View v) {
				selectStudentPopup(studentButton);
				return;
			}
		});

		dataLayout.addView(studentButton);

		int layoutWidth3 = (int) (50*density);

		LinearLayout layoutContainer4 = new LinearLayout(this);
		layoutContainer4.setGravity(Gravity.CENTER);
		layoutContainer4.setLayoutParams(new LinearLayout.LayoutParams(layoutWidth3, LinearLayout.LayoutParams.MATCH_PARENT));

		layoutContainer4.setPadding(basePadding,basePadding,basePadding,basePadding);
		layoutContainer4.setClickable(true);

		arrowLeft = new ImageView(this);
		arrowLeft.setPadding(basePadding,basePadding,basePadding,basePadding);
		arrowLeft.setImageResource(2131231034);

		arrowLeft.setBackgroundResource(typedValue.resourceId );
		arrowLeft.setColorFilter(ContextCompat.getColor(MainActivity.this, 2131099736), PorterDuff.Mode.MULTIPLY);
		// The student menu opens only when a student is selected.
		arrowLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( final View v) {
				if (GlobalVar.selection.selectedIndex == -1) {
					showMessage(getString(2131886102), MainActivity.this.getString(2131886551));
					return;
				}
				studentOptionsDropdown(layoutContainer4);
				return;
			}
		});

		layoutContainer4.addView(arrowLeft);

		contentLayout4.addView(dataLayout);
		contentLayout4.addView(layoutContainer4);

		contentLayout3 = new LinearLayout(this);

		contentLayout3.setOrientation(LinearLayout.HORIZONTAL);
		contentLayout3.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);

		contentLayout2 = new LinearLayout(this);

		contentLayout2.setOrientation(LinearLayout.VERTICAL);
		contentLayout2.setGravity(Gravity.CENTER);
		classButton = new MaterialButton(this);

		classButton.setTextColor(Color.WHITE);
		classButton.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
		classButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize+5);
		classButton.setLayoutParams(params);
		classButton.setEllipsize(TextUtils.TruncateAt.END);
		classButton.setSingleLine(false);
		classButton.setMaxLines(2);

		// Set listeners for the class selection button.
		classButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( final View v) {
				// Switching classes is locked unless busy, subscribed or the visibleClasses
				// preference exists.
				if (busy == false && globalVar.isSubscribed() == false && prefs.contains("visibleClasses") == false) {
					showAlert(getString(2131886102), MainActivity.this.getString(2131886182));
					return;
				}
				selectClassPopup(classButton);
				return;
			}
		});

		contentLayout2.addView(classButton);

		LinearLayout layoutContainer2 = new LinearLayout(this);
		layoutContainer2.setGravity(Gravity.CENTER);
		layoutContainer2.setClickable(true);
		layoutContainer2.setPadding(basePadding,basePadding,basePadding,basePadding);
		layoutContainer2.setBackgroundResource(typedValue.resourceId );
		layoutContainer2.setLayoutParams(new LinearLayout.LayoutParams(layoutWidth3, LinearLayout.LayoutParams.MATCH_PARENT));
		classOptionsIcon = new ImageView(this);

		classOptionsIcon.setImageResource(2131231034);

		classOptionsIcon.setColorFilter(ContextCompat.getColor(MainActivity.this, 2131099736), PorterDuff.Mode.MULTIPLY);
		layoutContainer2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( final View v) {
				classOptionsPopup(layoutContainer2);
				return;
			}
		});

		layoutContainer2.addView(classOptionsIcon);

		contentLayout3.addView(contentLayout2);
		contentLayout3.addView(layoutContainer2);

		LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.toolbarLayout);  // Make a link to the toolbarLayout in XML file.
		toolbarLayout.setElevation(10.0f);
		toolbarLayout.setBackgroundColor(ContextCompat.getColor(MainActivity.this, 2131099731));
		// Set up the parent container layout holding the sort and class selection controls.
		LinearLayout contentLayout = new LinearLayout(this);
		contentLayout.setOrientation(LinearLayout.HORIZONTAL);
		contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		contentLayout.addView(sortSet);
		contentLayout.addView(contentLayout3);

		chartRow = new LinearLayout(this);

		chartRow.setOrientation(LinearLayout.HORIZONTAL);
		chartRow.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
		buttonLayout = new LinearLayout(this);
		buttonLayout.setOrientation(LinearLayout.VERTICAL);
		buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidthCompress, screenWidthHeight));
		buttonLayout.setGravity(Gravity.CENTER);
		buttonLayout.setClickable(true);
		buttonLayout.setBackgroundResource(typedValue.resourceId );
		rubricButton = new MaterialButton(this);
		rubricButton.setTextColor(Color.WHITE);
		rubricButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize+5);
		rubricButton.setSingleLine(false);
		rubricButton.setLayoutParams(params);
		rubricButton.setEllipsize(TextUtils.TruncateAt.END);
		rubricButton.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
		rubricButton.setMaxLines(2);

		rubricButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( final View v) {
				selectRubricPopup(rubricButton);
				return;
			}
		});
		buttonLayout.addView(rubricButton);

		LinearLayout layoutContainer3 = new LinearLayout(this);
		layoutContainer3.setGravity(Gravity.CENTER);
		layoutContainer3.setLayoutParams(new LinearLayout.LayoutParams(layoutWidth3, LinearLayout.LayoutParams.MATCH_PARENT));
		layoutContainer3.setClickable(true);
		layoutContainer3.setPadding(basePadding,basePadding,basePadding,basePadding);
		layoutContainer3.setBackgroundResource(typedValue.resourceId );

		layoutContainer3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( final View v) {
				rubricOptionsPopup(arrowRight);
				return;
			}
		});

		arrowRight = new ImageView(this);

		arrowRight.setPadding(basePadding,basePadding,basePadding,basePadding);
		arrowRight.setImageResource(2131231034);

		arrowRight.setColorFilter(ContextCompat.getColor(MainActivity.this, 2131099736), PorterDuff.Mode.MULTIPLY);
		layoutContainer3.addView(arrowRight);

		chartRow.addView(buttonLayout);
		chartRow.addView(layoutContainer3);

		LinearLayout toolbarLayout2 = (LinearLayout) findViewById(R.id.toolbarLayout2);  // Make a link to the toolbarLayout2 in XML file.
		toolbarLayout2.setElevation(10.0f);
		toolbarLayout2.setBackgroundColor(ContextCompat.getColor(MainActivity.this, 2131099731));
		// Set up the parent container layout holding the student and rubric selection controls.
		LinearLayout contentLayout5 = new LinearLayout(this);
		contentLayout5.setOrientation(LinearLayout.HORIZONTAL);
		contentLayout5.setGravity(Gravity.CENTER_HORIZONTAL);

		contentLayout5.addView(contentLayout4);
		contentLayout5.addView(chartRow);

		// On screens over 700 dp both selector groups share the first toolbar and the second is
		// hidden. Widths are sevenths of the pixel width: with 1400 px, sort gets 200, the left
		// group 600 and the right group 800.
		if (screenWidth>700) {
			// This is a TABLET: put both rows of controls on the first toolbar.
			int bannerWidth = (int) (screenWidth2/7);
			sortSet.setLayoutParams(new LinearLayout.LayoutParams(bannerWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			bannerWidth = (int) (screenWidth2*2/7)-12*basePadding;
			contentLayout2.setLayoutParams(new LinearLayout.LayoutParams(bannerWidth, LinearLayout.LayoutParams.MATCH_PARENT));
			dataLayout.setLayoutParams(new LinearLayout.LayoutParams(bannerWidth, LinearLayout.LayoutParams.MATCH_PARENT));
			buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(bannerWidth, LinearLayout.LayoutParams.MATCH_PARENT));

			bannerWidth = (int) (screenWidth2*3/7);
			contentLayout.setLayoutParams(new LinearLayout.LayoutParams(bannerWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

			bannerWidth = (int) (screenWidth2*4/7);
			contentLayout5.setLayoutParams(new LinearLayout.LayoutParams(bannerWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

			toolbarLayout2.setVisibility(View.GONE);
			toolbarLayout.addView(contentLayout);
			toolbarLayout.addView(contentLayout5);

		}
		else {
			toolbarLayout.addView(contentLayout);
			toolbarLayout2.addView(contentLayout5);
		}

		// The local footerLayout is the XML footer, while this.footerLayout is the inner row
		// holding the score badge; the footer gets the size buttons, a spacer and that row.
		LinearLayout footerLayout = (LinearLayout) findViewById(R.id.footerLayout);
		footerLayout.setGravity(Gravity.CENTER);
		footerLayout.setPadding(basePadding, basePadding, basePadding, basePadding);
		footerLayout.setBackgroundColor(Color.TRANSPARENT);

		this.footerLayout = new LinearLayout(this);
		this.footerLayout.setGravity(Gravity.CENTER);

		this.noStudentsText = new TextView(this);
		this.noStudentsText.setTextColor(Color.WHITE);
		noStudentsText.setTypeface(null, Typeface.BOLD);
		this.noStudentsText.setText(getString(2131886566));
		this.noStudentsText.setGravity(Gravity.CENTER);
		this.noStudentsText.setPadding(basePadding*3, basePadding, basePadding*3, basePadding);
		this.noStudentsText.setBackgroundResource(2131231052);
		this.noStudentsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( final View v) {
				// Show the settings screen.
				Intent intent = new Intent(MainActivity.this, SettingsMainDisplay.class);
				intent.putExtra("scale", density);
				intent.putExtra("deviceType", deviceType);
				startActivity(intent);
			}
		});

		this.footerLayout.addView(this.noStudentsText);

		// The badge text is 4 dp above base on screens up to 500 dp and 5 dp above on wider ones.
		if (screenWidth<=500) {
			// Phones.
			noStudentsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize + 4);
		}
		else {
			noStudentsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize + 5);
		}

		footerLayout.addView(pentagonContainer);

		TextView foot2 = new TextView(this);
		foot2.setWidth((int) (cellWidth/4));
		foot2.setText(" ");
		footerLayout.addView(foot2);
		footerLayout.addView(this.footerLayout);

		gridLayout = (LinearLayout) findViewById(R.id.criteriaLayout2);

		gridLayout.setOrientation(LinearLayout.HORIZONTAL);
		gridLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		gridLayout.setBackgroundColor(ContextCompat.getColor(MainActivity.this, 2131099731));
		gridLayout.addView(headerLayout2);

		// The header row lives in headerScrollView beside the fixed corner cell, matching the body
		// rows in gridScrollView beside the fixed row headers.
		headerScrollView.addView(criteriaLayout);
		gridLayout.addView(headerScrollView);
		gridScrollView.addView(bottomLayout);
		gridScrollView.setBackgroundColor(ContextCompat.getColor(MainActivity.this, 2131099731));

		rowContainer = new LinearLayout(this);
		rowContainer.setPadding(0,0,0,basePadding*2);
		rowContainer.setBackgroundColor(ContextCompat.getColor(MainActivity.this, 2131099731));
		rowContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		rowContainer.setOrientation(LinearLayout.HORIZONTAL);

		// rowHeaderColumn sits beside gridScrollView rather than inside it, so the row headers do
		// not move when gridScrollView scrolls.
		rowContainer.addView(rowHeaderColumn);

		rowContainer.addView(gridScrollView);

		LinearLayout bigFrame = new LinearLayout(this);
		bigFrame.setOrientation(LinearLayout.VERTICAL);
		bigFrame.setGravity(Gravity.CENTER_HORIZONTAL);
		bigFrame.addView(rowContainer);
		// The grid and the general comments box scroll together inside the outer NestedScrollView.
		bigFrame.addView(rowLayouts2Box);

		scrollView.addView(bigFrame);

	}

    private ValueEventListener masterListListenerRef;
    private ValueEventListener dataListener;
    private DatabaseReference connectedRef;
    private ValueEventListener connectedListener;

    String[] criterionTitles = new String[20];
    double[] criterionPoints = new double[20];

    boolean rubricLoaded;
    boolean studentsLoaded;

    int[] textColors;

    //layout
    LinearLayout mainLayout;
    LinearLayout rubricLayout;
    ImageView logoImage;

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu1, menu);
        // Return true to display menu

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // GlobalVar.selectedIndex holds the remaining trial days from checkExpireDate; 0 or more
        // picks the first follow-up text, a negative count the second.
        if (itemId == R.id.action_send_feedback) {
            if (GlobalVar.selectedIndex >= 0)
                showAlert(getString(R.string.app_name), getString(R.string.server_lock) + "\n" + getString(R.string.options_next1));
            else
                showAlert(getString(R.string.app_name), getString(R.string.server_lock) + "\n" + getString(R.string.options_next2));
        }
        if (itemId == R.id.action_sign_in) {
            Intent intent = new Intent(this, SignIn.class);
            intent.putExtra("market", accountType);
            startActivity(intent);
            return true;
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
            // Toggles the overlay: one tap builds it, the next hides helpOverlay.
            if (!helpOverlayShown) {
                helpOverlayShown = true;
                buildOverlay();
            } else {
                helpOverlay.setVisibility(View.GONE);
                helpOverlayShown = false;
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

        // Any accountType other than "Google" gets the other store's link scheme.
        if (itemId == R.id.action_rate) {
            String newUrl;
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

    /**
     * Runs after each invalidateOptionsMenu, which checkExpireDate, onResume and the connection
     * listener call. Offline, only sign-in is offered and the help, trial, settings and class
     * items are hidden. Online, the trial item shows the day count while 0 to 15 days remain, a
     * notice when the count is negative, and stays hidden for subscribed or unlocked users.
     */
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

    /**
     * Restores the biometric flag so a recreated activity, for example after rotation, does not
     * ask for the fingerprint again.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            biometricAuthenticated = savedInstanceState.getBoolean("biometricIsAuthenticated");
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is set before the lock screen starts, so returning from it does not start it
        // again; devices that cannot authenticate skip the lock entirely.
        if (!biometricAuthenticated && prefs.getBoolean("useFingerPrint", false)) {

            BiometricManager biometricManager = BiometricManager.from(this);
            switch (biometricManager.canAuthenticate()) {
                case BiometricManager.BIOMETRIC_SUCCESS:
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
        outState.putBoolean("biometricIsAuthenticated", biometricAuthenticated);
    }

    /**
     * Entry point of the data chain. Without a Firebase user it opens SignIn and returns before
     * any listener is attached. Otherwise it loads the score format, asks RevenueCat for the
     * "Premium" entitlement, watches the connection state, starts checkExpireDate, sizes the
     * rubric selector, handles the rating prompt and run count, and rebuilds the Google clients.
     */
    public void onStart() {

        super.onStart();

        auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() == null) {
            Intent intent;

            intent = new Intent(MainActivity.this, SignIn.class);
            intent.putExtra("market", accountType);
            startActivity(intent);
            return;
        }

        //Get Current Key
        scoreFormat = prefs.getString("scoreFormat", " ,true,true,true,false,false,50, ");
        pdfColor = globalVar.selection.pdfColor;

        parseSettings();

        //Manage RevCat
        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(CustomerInfo customerInfo) {
                // Subscribed only when "Premium" exists and is active; an error keeps the previous
                // value. The answer arrives later, so checks made further down in onStart still
                // see the earlier state.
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
        // can show or hide items. onStop removes the listener again.
        connectedRef = database.getReference(".info/connected");
        connectedListener = new ValueEventListener() {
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
        };
        connectedRef.addValueEventListener(connectedListener);

        checkExpireDate();

        // Locked users get a rubric selector six paddings narrower; the state read here is the one
        // from before RevenueCat answers.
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
            // For subscribers the first start only records the time; later starts ask for a rating
            // once more than 60 whole days have passed since the last stamp.
            long lastDate = prefs.getLong("lastReviewPromptMS", -100);
            long currentDate = System.currentTimeMillis();
            if (lastDate != -100) {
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

        // firstRunInt records the last run number seen. A new install (0) stores 3, shows the
        // notice and help overlay, and runs the normalisation below without WhatsNew; a stored 1
        // or 2 runs the normalisation and opens WhatsNew.
        if (firstRunCount < 1) {
            prefsEditor.putInt("firstRunInt", columnCount);
            prefsEditor.putLong("lastCloudCheck", System.currentTimeMillis());
            prefsEditor.commit();
            clearPlaceholder();
            showNoticeDialog();

        }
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

        // The Google clients are rebuilt on every start, so a sign-in made on another screen takes
        // effect on return.
        refreshAccounts();
    }

    @Override
    public void onStop() {
        // Removes the listeners this activity attaches so no callbacks arrive while it is stopped;
        // onStart attaches them again through the chain.
        super.onStop();

        // Remove all Firebase listeners
        if (settingsRef != null && settingsListener != null) {
            settingsRef.removeEventListener(settingsListener);
        }

        if (masterListQuery != null && masterListListenerRef != null) {
            masterListQuery.removeEventListener(masterListListenerRef);
        }

        if (studentListRef != null && studentListListener != null) {
            studentListRef.removeEventListener(studentListListener);
        }

        if (rubricListRef != null && rubricListener != null) {
            rubricListRef.removeEventListener(rubricListener);
        }

        if (rubricRef != null && dataListener != null) {
            rubricRef.removeEventListener(dataListener);
        }

        if (connectedRef != null && connectedListener != null) {
            connectedRef.removeEventListener(connectedListener);
        }
    }

    /**
     * Closes the overlay after a button was chosen: the label slides out, the FAB returns to the
     * add colour and icon, and the student row scales in while no longer taking taps.
     */
    public void resetFabAnimation() {

        addLabelText.startAnimation(animSlideOutLeft);
        addLabelText.setClickable(false);
        actionFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.red_bg)));
        Drawable img = getDrawable(R.drawable.fab_add);

        img.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        actionFab.setIcon(img);
        actionFab.hide();
        actionFab.show();
        addStudentRow.startAnimation(animScaleIn);
        addStudentRow.setClickable(false);

    }

    /**
     * Ten level colours running from dark green through yellow and orange to red.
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

    /**
     * Rubric menu: edit, copy, statistics and blank preview, then the importer entry if that
     * package is installed, the Classroom entry if a Classroom account is selected, and reset. The
     * first four are matched by id; the optional ones and reset by title because their positions
     * shift.
     */
    public void rubricOptionsPopup(View view) {
        PopupMenu popup = new PopupMenu(this, view);

        boolean TAP4Exist = false;
        try {
            // An absent package throws NameNotFoundException, which leaves the importer entry out.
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

        // The Classroom entry needs a credential with a selected account, which refreshAccounts
        // sets only when all eight Classroom scopes are granted.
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
                    // rubricInt and rubricMasterId name the rubric to edit; -1 and an empty id
                    // elsewhere open the editor for a new rubric.
                    intent.putExtra("rubricInt", GlobalVar.selection.rubricIndex);
                    intent.putExtra("rubricMasterId", GlobalVar.rubrics.get(GlobalVar.selection.rubricIndex).criterion);
                    startActivity(intent);
                }
                if (item.getItemId() == 1) {

                    // Copying is free only in the first class; elsewhere it needs busy or a
                    // subscription.
                    if (busy || globalVar.isSubscribed()) {
                        confirmCopyRubric();
                    } else {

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
                    showResetDialog();
                }

                return true;
            }
        });

        popup.show();
    }

    /**
     * Menu ids are classList indexes. Picking a class resets rubricIndex to -1, so loadRubrics
     * selects that class's last rubric, and observeStudents restarts the chain for the new class.
     */
    public void selectClassPopup(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        for (int i = 0; i < GlobalVar.classList.size(); i++) {
            popup.getMenu().add(0, i, 0, GlobalVar.classList.get(i).label);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                //change node
                globalVar.selection.classIndex = (item.getItemId());

                classButton.setText(GlobalVar.classList.get(globalVar.selection.classIndex).label);
                globalVar.selection.rubricIndex = -1;
                observeStudents();

                actionFab.show();

                return true;
            }
        });

        popup.show();
    }

    /**
     * Clears rubricData and studentScores before observeRubric reloads them, so code that checks
     * for null treats the grid as not ready until the new data arrives.
     */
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
                GlobalVar.rubricData = null;
                studentScores = null;
                observeRubric();

                actionFab.show();

                return true;
            }
        });

        popup.show();
    }

    boolean firstLoad;

    //defines custom popup menu
    public void selectStudentPopup(View v) {
        //generate a report object
        ReportGenerator reportGenerator = new ReportGenerator();
        PopupMenu popupMenu = new PopupMenu(MainActivity.this, v);
        // The menu item id is the index into GlobalVar.studentList, and the click handler uses it
        // directly as selectedIndex. studentScores.get(i) assumes the score list is aligned with
        // studentList.
        for (int i = 0; i < GlobalVar.studentList.size(); i++) {

            popupMenu.getMenu().add(0, i, 0, GlobalVar.studentList.get(i).lastName + ", " + GlobalVar.studentList.get(i).displayName);
            //mark students with an invalid result in a different color

            if (GlobalVar.rubrics.size() > 0 && studentScores != null) {

                //create temporary scores array
                int size = studentScores.get(i).scoreValues.size();
                double[] tempScores2 = new double[size];
                for (int l = 0; l < size; l++) {

                    tempScores2[l] = studentScores.get(i).scoreValues.get(l);
                }
                double[] summary = reportGenerator.computeResults(GlobalVar.rubricData, tempScores2);

                // Students with -100 in slot 0, meaning nothing is scored, are shown in a
                // different colour.
                if (summary[0] == -100) {//display red text

                    // getItem(i) finds the item added in this pass because items are added in
                    // index order.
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
                // selection.studentKey holds the student key (the id field). It is the value
                // used to restore the selection after the list is reloaded and re-sorted.
                GlobalVar.selection.studentKey = GlobalVar.studentList.get(GlobalVar.selection.selectedIndex).id;

                //set the button text
                studentButton.setTypeface(null, Typeface.NORMAL);
                studentButton.setText(GlobalVar.studentList.get(GlobalVar.selection.selectedIndex).lastName + ", " + GlobalVar.studentList.get(GlobalVar.selection.selectedIndex).displayName);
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

    /**
     * Student menu: preview, mail, class table and copy to others. Preview and mail are locked
     * outside the first class without busy or a subscription, and copy needs at least one other
     * student.
     */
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
                    // classIndex 0.
                    if (!busy && !globalVar.isSubscribed() && GlobalVar.selection.classIndex != 0) {
                        showAlert(getString(2131886102), getString(R.string.prompt_registration_unavailable2));
                    }else if (GlobalVar.selection.selectedIndex != -1) {
                        showPreview("view");
                    } else {
                        showMessage(getString(2131886102), getString(R.string.prompt_select_student));
                    }
                }

                if (item.getItemId() == 1) {//email student
                    if (!busy && !globalVar.isSubscribed() && GlobalVar.selection.classIndex != 0) {
                        showAlert(getString(2131886102), getString(R.string.prompt_registration_unavailable2));
                    }else if (GlobalVar.selection.selectedIndex != -1) {
                        showEmailDialog2();
                    } else {
                        showMessage(getString(2131886102), getString(R.string.prompt_select_student));
                    }
                }

                if (item.getItemId() == 2) {//batch view data as table
                    // The class table opens StudentSummary in "class" mode.
                    Intent intent = new Intent(MainActivity.this, StudentSummary.class);
                    intent.putExtra("scale", density);
                    intent.putExtra("deviceType", deviceType);
                    intent.putExtra("mode", "class");
                    startActivity(intent);
                }
                if (item.getItemId() == 3) {//copy selected student to other students in class
                    if (GlobalVar.studentList.size() > 1) {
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
        // Parses the scores node into studentScores. When the node does not exist the list stays
        // empty rather than holding blank records.
        studentScores = new ArrayList<>();
        if (ds.exists()) {//transfer the data into the score table
            //parse entire db node by student id
            //generate a report instance
            ReportGenerator reporter = new ReportGenerator();
            // This builds exactly one entry per studentList entry, in the same order. The popup menu
            // and the score grid rely on studentScores.get(i) matching studentList.get(i).
            for (int i = 0; i < GlobalVar.studentList.size(); i++) {
                if (ds.hasChild(GlobalVar.studentList.get(i).id)) {

                    DataSnapshot row = ds.child(GlobalVar.studentList.get(i).id);
                    // parseScores receives the rubric's row and level counts to size the parsed
                    // lists.
                    StudentScores parsedData = reporter.parseScores(GlobalVar.studentList.get(i).displayName, GlobalVar.studentList.get(i).lastName, GlobalVar.studentList.get(i).studentNumber, GlobalVar.rubricData.rows.size(), GlobalVar.rubricData.comments.size(), row);
                    //set the id
                    parsedData.studentId = GlobalVar.studentList.get(i).id;
                    //set the weaknesses
                    parsedData.weaknesses = GlobalVar.studentList.get(i).displayName;
                    //set the strengths
                    parsedData.strengths = GlobalVar.studentList.get(i).strengths;
                    //add the data to the list
                    studentScores.add(parsedData);
                } else {//student with missing grades
                    //generate an empty, unchecked score set
                    List<List<Boolean>> gradeContainer = new ArrayList<>();
                    // A student with no stored node gets all cells unchecked, every row -100 and
                    // empty comments, sized to the rubric's rows and levels.
                    List<Double> scoreContainer = new ArrayList<>();
                    List<String> commentContainer = new ArrayList<>();
                    for (int r = 0; r < GlobalVar.rubricData.rows.size(); r++) {
                        List<Boolean> row = new ArrayList<>();
                        for (int c = 0; c < GlobalVar.rubricData.comments.size(); c++) {
                            row.add(false);
                        }
                        gradeContainer.add(row);
                        scoreContainer.add(-100.0);
                        commentContainer.add("");
                    }

                    // The constructor takes displayName, lastName and studentNumber in that order, which is
                    // the same order used for parseScores above.
                    StudentScores parsedData = new StudentScores(GlobalVar.studentList.get(i).displayName, GlobalVar.studentList.get(i).lastName, GlobalVar.studentList.get(i).studentNumber);
                    //set the id
                    parsedData.studentId = GlobalVar.studentList.get(i).id;
                    //set the strengths
                    parsedData.strengths = GlobalVar.studentList.get(i).strengths;
                    //set the weaknesses
                    parsedData.weaknesses = GlobalVar.studentList.get(i).displayName;
                    //assign the dataholder

                    parsedData.selected = gradeContainer;
                    parsedData.scoreValues = scoreContainer;
                    parsedData.comments = commentContainer;
                    parsedData.generalComments = "";
                    //add the data to the list
                    studentScores.add(parsedData);

                }
            }
        }
    }

    //wrapper for loading the student names
    public void observeStudents() {
        // The previous listener is detached before a new path is observed. Otherwise the old class
        // would keep replacing GlobalVar.studentList whenever its data changes.
        if (studentListRef != null && studentListListener != null) {
            studentListRef.removeEventListener(studentListListener);
        }
        // The path is built from the class selected by classIndex, so classIndex must be a valid index
        // into classList when this runs.
        studentListRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.selection.classIndex).key + "/studentList");
        studentListListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                //rebuild the student list of the selected class

                GlobalVar.studentList = new ArrayList<>();

                if (dataSnapshot.hasChildren()) {
                    for (DataSnapshot snap : dataSnapshot.getChildren()) {
                        String key = snap.getKey();
                        //create a grade record instance
                        //display the data only if the names exist
                        List<ReportRow> matchedCollection = GlobalVar.pendingRefs
                                .stream()
                                .filter(row -> row.id.equals(key))
                                .collect(Collectors.toList());

                        // Each key in the class's student list is looked up in pendingRefs from
                        // subscribeMasterList; a key with no master entry, or with more than one,
                        // is left out of studentList.
                        if (matchedCollection.size() == 1) {//verified name
                            GradeRecord gradeRecord = new GradeRecord(key, matchedCollection.get(0).firstName, matchedCollection.get(0).lastName, matchedCollection.get(0).studentNumber);
                            gradeRecord.strengths = matchedCollection.get(0).strengths;
                            gradeRecord.displayName = matchedCollection.get(0).displayName;
                            gradeRecord.improvements = matchedCollection.get(0).improvements;
                            gradeRecord.summary = matchedCollection.get(0).summary;
                            gradeRecord.advice = matchedCollection.get(0).advice;
                            gradeRecord.teacherNote = matchedCollection.get(0).teacherNote;

                            GlobalVar.studentList.add(gradeRecord);
                        }
                    }
                }
                //implement alphabetical ordering for all
                if (GlobalVar.studentList.size() > 1) {
                    // List.sort is stable, so the second sort sets the primary key and the first
                    // only breaks ties. Here the result is ordered by displayName, then by lastName.
                    // Swapping the two sorts swaps the meaning.
                    if (GlobalVar.selection.sortOrder.equals("first")) {//order by display name, then last name
                        GlobalVar.studentList.sort(new Comparator<GradeRecord>() {
                            @Override
                            public int compare(GradeRecord e1, GradeRecord e2) {
                                return (e1.lastName.compareTo(e2.lastName));
                            }
                        });

                        GlobalVar.studentList.sort(new Comparator<GradeRecord>() {
                            @Override
                            public int compare(GradeRecord e1, GradeRecord e2) {
                                return (e1.displayName.compareTo(e2.displayName));
                            }
                        });

                    } else if (GlobalVar.selection.sortOrder.equals("last")) {
                        //order by last name, then display name
                        GlobalVar.studentList.sort(new Comparator<GradeRecord>() {
                            @Override
                            public int compare(GradeRecord e1, GradeRecord e2) {
                                return (e1.displayName.compareTo(e2.displayName));
                            }
                        });

                        GlobalVar.studentList.sort(new Comparator<GradeRecord>() {
                            @Override
                            public int compare(GradeRecord e1, GradeRecord e2) {
                                return (e1.lastName.compareTo(e2.lastName));
                            }
                        });

                    } else {//order by student number

                        GlobalVar.studentList.sort(new Comparator<GradeRecord>() {
                            @Override
                            public int compare(GradeRecord e1, GradeRecord e2) {
                                return (e1.studentNumber.compareTo(e2.studentNumber));
                            }
                        });
                    }
                }

                //assign the selected student information

                if (!GlobalVar.selection.studentKey.equals("")) {//restore the selected student by its key
                    for (int i = 0; i < GlobalVar.studentList.size(); i++) {
                        if (GlobalVar.studentList.get(i).id.equals(GlobalVar.selection.studentKey)) {
                            GlobalVar.selection.selectedIndex = i;
                        }
                    }
                }
                // If the stored key is no longer listed, the old index stays and is clamped below,
                // so an index still in range then picks whichever student now sits there.
                if (GlobalVar.studentList.size() > 0) {
                    chartRow.setVisibility(View.VISIBLE);
                    dataLayout.setVisibility(View.VISIBLE);
                    arrowLeft.setVisibility(View.VISIBLE);
                    if (GlobalVar.selection.selectedIndex == -1) {//assign default selected index to first element
                        GlobalVar.selection.selectedIndex = 0;
                        GlobalVar.selection.studentKey = GlobalVar.studentList.get(0).id;
                    } else if (GlobalVar.selection.selectedIndex >= GlobalVar.studentList.size()) {//index out of range, reset to first element
                        GlobalVar.selection.selectedIndex = 0;
                        GlobalVar.selection.studentKey = GlobalVar.studentList.get(GlobalVar.selection.selectedIndex).id;
                    } else {//keep the current index
                        GlobalVar.selection.studentKey = GlobalVar.studentList.get(GlobalVar.selection.selectedIndex).id;

                    }
                } else {//empty the student key and selected index
                    GlobalVar.selection.selectedIndex = -1;
                    GlobalVar.selection.studentKey = "";
                    dataLayout.setVisibility(View.INVISIBLE);
                    arrowLeft.setVisibility(View.INVISIBLE);
                }
                // More than five students show the FAB with its label and fewer show the icon
                // only, matching the FAB's direct-open rule in onCreate.
                if (GlobalVar.studentList.size() > 5) {
                    actionFab.extend();
                } else {
                    actionFab.shrink();
                }
                // loadRubrics, called right after, replaces the rubric list listener, which then
                // reloads the rubric and scores for the new student list.
                updateStudentButton();
                //trigger the update of the rubric grades
                loadRubrics();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        studentListRef.addValueEventListener(studentListListener);
    }

    //listen for changes to the selected rubric and its scores
    public void observeRubric() {
        // A rubricIndex of -1 means no rubric is selected. Without this check the lookup below would
        // fail.
        if (GlobalVar.selection.rubricIndex == -1) {
            return;
        }
        if (rubricRef != null && dataListener != null) {
            rubricRef.removeEventListener(dataListener);
        }
        // The listener covers the whole rubric node, scores included, so every score write from
        // this screen comes back here and redraws the grid.
        rubricRef = database.getReference("users/" + auth.getUid() + "/rubricDetails/" + GlobalVar.rubrics.get(GlobalVar.selection.rubricIndex).criterion);
        dataListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot ds) {
                //assign the rubric to the global array
                GlobalVar.rubricData = null;

                // A rubric entry whose detail node is gone leaves rubricData and studentScores
                // null and the grid as it was.
                if (!ds.exists()) {
                    studentScores = null;
                    return;
                }
                ReportGenerator reporter = new ReportGenerator();
                GlobalVar.rubricData = reporter.parseRubric(GlobalVar.rubrics.get(GlobalVar.selection.rubricIndex).comment, GlobalVar.rubrics.get(GlobalVar.selection.rubricIndex).criterion, ds);

                //layout the score views
                layoutScoreViews();
                //without stored scores every student gets an empty score set
                if (!ds.hasChild("scores")) {
                    // Each student receives new lists of its own, as in loadStudentScores.
                    studentScores = new ArrayList<>();
                    for (int i = 0; i < GlobalVar.studentList.size(); i++) {
                        List<List<Boolean>> gradeContainer = new ArrayList<>();
                        List<Double> scoreContainer = new ArrayList<>();
                        List<String> commentContainer = new ArrayList<>();
                        for (int r = 0; r < GlobalVar.rubricData.rows.size(); r++) {
                            List<Boolean> row = new ArrayList<>();
                            for (int j = 0; j < GlobalVar.rubricData.comments.size(); j++) {
                                row.add(false);
                            }
                            gradeContainer.add(row);
                            scoreContainer.add(-100.0);
                            commentContainer.add("");
                        }
                        StudentScores parsedData = new StudentScores(GlobalVar.studentList.get(i).displayName, GlobalVar.studentList.get(i).lastName, GlobalVar.studentList.get(i).studentNumber);
                        //set the id
                        parsedData.studentId = GlobalVar.studentList.get(i).id;
                        //set the strengths
                        parsedData.strengths = GlobalVar.studentList.get(i).strengths;
                        //set the weaknesses
                        parsedData.weaknesses = GlobalVar.studentList.get(i).displayName;

                        parsedData.selected = gradeContainer;
                        parsedData.scoreValues = scoreContainer;
                        parsedData.comments = commentContainer;
                        parsedData.generalComments = "";

                        //add the data to the list
                        studentScores.add(parsedData);
                    }
                } else {//transfer the data into the score table
                    loadStudentScores(ds.child("scores"));
                }

                // The score badge is shown only when both the rubric and the scores are loaded.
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

    String pendingText;

    /**
     * Copies the selected student's record into cellChecked, scores and labels, then paints the
     * grid: checked cells take the level colour from rubricData.headers with white text, others
     * the background colour, and each row button shows its value. With no selected student it only
     * blanks the grid.
     */
    public void refreshScoreGrid() {
        if (globalVar.selection.selectedIndex == -1) {
            for (int I = 0; I < globalVar.rubricData.rows.size(); I++) {
                rowButtons[I].setText("");
                for (int J = 0; J < globalVar.rubricData.comments.size(); J++) {
                    cellGrid[I][J].getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorBackground), PorterDuff.Mode.MULTIPLY);
                    cellTexts[I][J].setTextColor(ContextCompat.getColor(this, R.color.colorText));
                }
            }
        } else {
            for (int I = 0; I < globalVar.rubricData.rows.size(); I++) {
                for (int J = 0; J < globalVar.rubricData.comments.size(); J++) {
                    cellChecked[I][J] = false;
                }
            }
            // -100 marks a row without a score
            for (int I = 0; I < 10; I++) {
                scores[I] = -100d;
            }
            // The entry is matched by comparing studentKey with the selected studentList entry's
            // id.
            List<StudentScores> target = studentScores.stream().filter(x -> x.studentId.equals(globalVar.studentList.get(globalVar.selection.selectedIndex).id)).collect(Collectors.toList());
            // When the student has no single matching record nothing is painted, so the grid keeps
            // its previous colours.
            if (target.size() == 1) {
                for (int I = 0; I < globalVar.rubricData.rows.size(); I++) {
                    scores[I] = target.get(0).scoreValues.get(I);
                    labels[I] = target.get(0).comments.get(I);
                    for (int J = 0; J < globalVar.rubricData.comments.size(); J++) {
                        if (target.get(0).selected.get(I).get(J)) {
                            cellChecked[I][J] = true;
                        }
                    }
                }

                // Comment slots and the general comment are filled only for editable rubrics, the
                // only ones whose comment column is shown.
                if (globalVar.rubricData.editable) {
                    for (int I = 0; I < globalVar.rubricData.rows.size(); I++) {
                        if (globalVar.rubricData.comments.size() > 0) {
                            if (labels[I].equals("")) {
                                addSlotLabels[I].setText("");
                            } else {
                                addSlotLabels[I].setText(labels[I].replace("*!", ",").replace("#!", "\n"));
                            }
                        }
                    }
                    if (!target.get(0).generalComments.equals("")) {
                        commentsText.setText(target.get(0).generalComments);
                    } else {
                        commentsText.setText("");
                    }
                }

                for (int I = 0; I < globalVar.rubricData.rows.size(); I++) {
                    if (scores[I] != -100d) {
                        rowButtons[I].setText(formatNumber(scores[I]));
                    } else {
                        rowButtons[I].setText("");
                    }
                    for (int J = 0; J < globalVar.rubricData.comments.size(); J++) {
                        if (cellChecked[I][J]) {
                            // headers holds one colour per level column, applied as a multiply
                            // tint over the cell background.
                            cellGrid[I][J].getBackground().setColorFilter(globalVar.rubricData.headers.get(J), PorterDuff.Mode.MULTIPLY);
                            cellTexts[I][J].setTextColor(Color.WHITE);
                        } else {
                            // not highlighted
                            cellGrid[I][J].getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorBackground), PorterDuff.Mode.MULTIPLY);
                            cellTexts[I][J].setTextColor(ContextCompat.getColor(this, R.color.colorText));
                        }
                    }
                }
                updateScoreText();
            }
        }
    }

    public void clearPlaceholder() {
    }

    /**
     * Seeds a new account: one sample student in masterList, a first class in classInfo and
     * settings/classes, the student linked to it, and one sample rubric with rows, columns,
     * sixteen cell texts and sample scores. The value "a" under studentList only marks membership,
     * since observeStudents reads the keys alone.
     */
    public void createDefaultClass() {
        DatabaseReference dbRef1 = database.getReference("users/" + auth.getUid() + "/masterList");
        // Keys come from push, which generates them locally in time order.
        String placeholderKey = dbRef1.push().getKey();
        dbRef1.child(placeholderKey + "/fName").setValue(getString(R.string.example_student));

        DatabaseReference dbRef2 = database.getReference("users/" + auth.getUid() + "/classInfo");
        String defaultClassKey = dbRef2.push().getKey();
        dbRef2.child(defaultClassKey + "/title").setValue(getString(R.string.my_class) + " 1");

        DatabaseReference dbRef3 = database.getReference("users/" + auth.getUid() + "/settings/classes/" + defaultClassKey);
        dbRef3.child("className").setValue(getString(R.string.my_class) + " 1");
        dbRef3.child("creationTime").setValue(System.currentTimeMillis() / 1000);

        dbRef2.child(defaultClassKey + "/studentList/" + placeholderKey).setValue("a");

        DatabaseReference dbRef4 = database.getReference("users/" + auth.getUid() + "/rubricDetails");
        String defaultRubricKey = dbRef4.push().getKey();
        dbRef2.child(defaultClassKey + "/rubricList/" + defaultRubricKey + "/title").setValue(getString(R.string.title_rubric1));
        dbRef2.child(defaultClassKey + "/rubricList/" + defaultRubricKey + "/creationDate").setValue(System.currentTimeMillis() / 1000);

        dbRef4.child(defaultRubricKey + "/forClass").setValue(defaultClassKey);
        dbRef4.child(defaultRubricKey + "/rowTitles").setValue(getString(R.string.list_rubric1_rows));
        dbRef4.child(defaultRubricKey + "/columnTitles").setValue(getString(R.string.list_rubric1_columns));
        // The sixteen cell texts are written as one blank-edged comma string.
        String cellTitles = " ," + getString(R.string.list_rubric1_cells1) + "," + getString(R.string.list_rubric1_cells2) + "," + getString(R.string.list_rubric1_cells3) + "," + getString(R.string.list_rubric1_cells4) + "," + getString(R.string.list_rubric1_cells5) + "," + getString(R.string.list_rubric1_cells6) + "," + getString(R.string.list_rubric1_cells7) + "," + getString(R.string.list_rubric1_cells8) + "," + getString(R.string.list_rubric1_cells9) + "," + getString(R.string.list_rubric1_cells10) + "," + getString(R.string.list_rubric1_cells11) + "," + getString(R.string.list_rubric1_cells12) + "," + getString(R.string.list_rubric1_cells13) + "," + getString(R.string.list_rubric1_cells14) + "," + getString(R.string.list_rubric1_cells15) + "," + getString(R.string.list_rubric1_cells16) + ",";
        dbRef4.child(defaultRubricKey + "/cellTitles").setValue(cellTitles);

        // Sample scores in the saveScoreGrid and saveScoreValues formats: " ,0,2,1,2,2,3,3,3, "
        // checks cells (0,2), (1,2), (2,3) and (3,3), and the row values are 3, 3, 4 and 4.
        dbRef4.child(defaultRubricKey + "/scores/" + placeholderKey + "/score").setValue(" ,0,2,1,2,2,3,3,3, ");
        dbRef4.child(defaultRubricKey + "/scores/" + placeholderKey + "/scoreValues").setValue(" ,3,3,4,4, ");
    }

    /**
     * The previous listener is removed before a new one is attached. Otherwise repeated calls
     * would stack listeners, each rebuilding pendingRefs.
     */
    public void subscribeMasterList() {
        if (masterListQuery != null && masterListListenerRef != null) {
            masterListQuery.removeEventListener(masterListListenerRef);
        }
        // The master list holds every student of the account. The query orders it by lName, and
        // the result is sorted again by lastName below.
        masterListQuery = database.getReference("users/" + auth.getUid() + "/masterList").orderByChild("lName");

        masterListListenerRef = new ValueEventListener() {
            public void onCancelled(DatabaseError error) {
            }

            public void onDataChange(DataSnapshot snapshot) {
                // pendingRefs is replaced rather than cleared, so a caller still holding the old
                // list keeps it unchanged.
                globalVar.pendingRefs = new ArrayList<>();
                if (snapshot.hasChildren()) {
                    Iterator children = snapshot.getChildren().iterator();
                    while (children.hasNext()) {
                        DataSnapshot entry = (DataSnapshot) children.next();
                        // Each entry becomes a ReportRow with key, first and last name and id. A
                        // non-empty prefName becomes the display name, otherwise the first name
                        // does. The three addresses go to summary, advice and teacherNote, which
                        // exportRubricPdf and EmailPdfsTask use as recipients.
                        String key = entry.getKey();
                        String fName = "";
                        if (entry.hasChild("fName")) {
                            fName = entry.child("fName").getValue().toString();
                        }
                        String lName = "";
                        if (entry.hasChild("lName")) {
                            lName = entry.child("lName").getValue().toString();
                        }
                        String refID = "";
                        if (entry.hasChild("id")) {
                            refID = entry.child("id").getValue().toString();
                        }
                        ReportRow pendingRow = new ReportRow(key, fName, lName, refID);
                        if (entry.hasChild("prefName")) {
                            pendingRow.strengths = entry.child("prefName").getValue().toString();
                            if (!pendingRow.strengths.equals("")) {
                                pendingRow.displayName = pendingRow.strengths;
                            } else {
                                pendingRow.displayName = fName;
                            }
                        } else {
                            pendingRow.displayName = fName;
                        }

                        if (entry.hasChild("classroomId")) {
                            pendingRow.improvements = entry.child("classroomId").getValue().toString();
                        }

                        if (entry.hasChild("sEmail")) {
                            pendingRow.summary = entry.child("sEmail").getValue().toString();
                        }
                        if (entry.hasChild("p1Email")) {
                            pendingRow.advice = entry.child("p1Email").getValue().toString();
                        }
                        if (entry.hasChild("p2Email")) {
                            pendingRow.teacherNote = entry.child("p2Email").getValue().toString();
                        }
                        globalVar.pendingRefs.add(pendingRow);
                    }
                }

                if (globalVar.pendingRefs.size() > 0) {
                    // Re-sorts by the lastName field, replacing the lName order from the query.
                    // lastName must be non-null on every row or compareTo throws.
                    globalVar.pendingRefs.sort(new Comparator<ReportRow>() {
                        public int compareByLastName(ReportRow student1, ReportRow student2) {
                            return student1.lastName.compareTo(student2.lastName);
                        }

                        @Override
                        public int compare(ReportRow student1, ReportRow student2) {
                            return compareByLastName(student1, student2);
                        }
                    });
                }
                // With no classes, studentList is emptied and the class views are hidden.
                // observeStudents runs only when at least one class exists.
                if (!(globalVar.classList.size() > 0)) {
                    globalVar.studentList = new ArrayList();
                    contentLayout3.setVisibility(View.INVISIBLE);
                    classOptionsIcon.setVisibility(View.INVISIBLE);
                    dataLayout.setVisibility(View.INVISIBLE);
                    arrowLeft.setVisibility(View.INVISIBLE);
                    detailRow.setVisibility(View.INVISIBLE);
                    arrowRight.setVisibility(View.INVISIBLE);
                } else {
                    contentLayout3.setVisibility(View.VISIBLE);
                    classOptionsIcon.setVisibility(View.VISIBLE);
                    observeStudents();
                }
            }
        };

        masterListQuery.addValueEventListener(masterListListenerRef);
    }

    /**
     * Sends each student's prepared PDF through Gmail on a background thread behind a progress
     * dialog, then reports the last failure, if any.
     */
    class EmailPdfsTask extends AsyncTask<String, Integer, String> {
        /**
         * Created with the activity as context; the dialog lives as long as the task.
         */
        ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.rank_select_message));
            // The horizontal style shows the percentage set below.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected String doInBackground(String... args) {
            return emailPdfs(args);
        }

        protected void onPostExecute(String result) {
            dismissProgress(result);
        }

        protected String emailPdfs(String... params) {
            // The time stamp ends each message body.
            String timeStamp = new SimpleDateFormat("d-MMM-yyyy hh:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
            // Class and rubric names are cleaned as in renderAndSavePdf, so attachName points at
            // the files it wrote.
            String className = globalVar.classList.get(globalVar.selection.classIndex).label.replaceAll("[\\\\/?:\"*><|]", "-");
            String rubricName = globalVar.rubrics.get(globalVar.selection.rubricIndex).comment.replaceAll("[\\\\/?:\"*><|]", "-");
            String failure = null;

            for (int cntr = 0; cntr < globalVar.studentList.size(); ++cntr) {
                ReportGenerator grader = new ReportGenerator();

                // studentScores is read by the same index as studentList. Both lists must be in the
                // same order, and studentScores must be at least as long.
                int count2 = studentScores.get(cntr).scoreValues.size();
                double[] scoreArray = new double[count2];
                for (int c2 = 0; c2 < count2; ++c2) {
                    scoreArray[c2] = studentScores.get(cntr).scoreValues.get(c2);
                }
                double[] results = grader.computeResults(globalVar.rubricData, scoreArray);

                if (autoAdvance && results[0] == -100) {
                    continue;
                }

                // Progress is the share of students handled so far: student 5 of 20 shows 25.
                progressDialog.setProgress(cntr * 100 / globalVar.studentList.size());
                String cleanName = globalVar.studentList.get(cntr).displayName.replaceAll("[\\\\/?:\"*><|]", "-");
                String schoolName = globalVar.studentList.get(cntr).lastName;
                String schoolName2 = schoolName.replaceAll("[\\\\/?:\"*><|]", "-");
                String courseName = globalVar.studentList.get(cntr).studentNumber;
                String courseName2 = courseName.replaceAll("[\\\\/?:\"*><|]", "-");
                // cleanName becomes first_last_number, so first "A", last "B", number "12" in
                // class "7B" with rubric "Essay" is attached from PDF/A_B_12_7B_Essay.pdf.
                cleanName = cleanName + "_" + schoolName2 + "_" + courseName2;
                String attachName = getExternalFilesDir(null) + "/PDF/" + cleanName + "_" + className + "_" + rubricName + ".pdf";
                File pdfFile = new File(attachName);

                // Students without a written PDF are only logged.
                if (pdfFile.exists()) {
                    Log.e("RUB3", "pdf exists " + cntr);
                    try {
                        // The student's own address is used only when emailPrimary is set and the
                        // address passes isValidEmail; each send blocks until the Gmail API
                        // answers.
                        if (emailPrimary && isValidEmail(globalVar.studentList.get(cntr).summary)) {
                            courseName = getString(R.string.msg_rubric_header);
                            String emailSubject = courseName + " " + globalVar.classList.get(globalVar.selection.classIndex).label.replace("*!", ",");
                            String emailBody = globalVar.studentList.get(cntr).displayName + " " + globalVar.studentList.get(cntr).lastName + ",\n\n" + getString(R.string.msg_attached_nscore1) + " " + globalVar.classList.get(globalVar.selection.classIndex).label.replace("*!", ",") + ".\n\n" + timeStamp;
                            // accountName serves as both the sender address and the user id of the
                            // send call.
                            sendMessage(gmailService, accountName, createEmail(globalVar.studentList.get(cntr).summary, accountName, emailSubject, emailBody, attachName));
                        }
                        // For the further recipients the subject names the student, and each of
                        // the two addresses is checked separately.
                        if (emailSecondary) {
                            courseName = getString(R.string.msg_rubric_header);
                            courseName2 = globalVar.studentList.get(cntr).displayName;
                            schoolName2 = globalVar.studentList.get(cntr).lastName;
                            String emailSubject = courseName + " " + courseName2 + " " + schoolName2;
                            courseName = getString(R.string.msg_attached_nscore1);
                            String emailBody = courseName + " " + globalVar.classList.get(globalVar.selection.classIndex).label.replace("*!", ",") + ".\n\n" + timeStamp;
                            if (isValidEmail(globalVar.studentList.get(cntr).advice)) {
                                sendMessage(gmailService, accountName, createEmail(globalVar.studentList.get(cntr).advice, accountName, emailSubject, emailBody, attachName));
                            }
                            if (isValidEmail(globalVar.studentList.get(cntr).teacherNote)) {
                                sendMessage(gmailService, accountName, createEmail(globalVar.studentList.get(cntr).teacherNote, accountName, emailSubject, emailBody, attachName));
                            }
                        }
                    } catch (MessagingException | IOException e) {
                        // A failure for one student is recorded and the loop moves on to the next
                        // student.
                        e.printStackTrace();
                        failure = e.getMessage() != null ? e.getMessage() : e.toString();
                    }
                } else {
                    Log.e("RUB3", "pdf does not exist " + cntr);
                }
            }
            // null when every message was sent; otherwise the last failure, which onPostExecute
            // shows.
            return failure;
        }

        /**
         * Runs on the main thread after the loop; a non-null result is shown as an error message.
         */
        protected void dismissProgress(String result) {
            progressDialog.dismiss();
            if (result != null) {
                showMessage(getString(R.string.error), result);
            }
        }
    }
}
