package com.apps.ips.rubricscorer3;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Base64;
import com.google.api.services.classroom.Classroom;
import com.google.api.services.gmail.Gmail;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Multipart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MainActivity extends AppCompatActivity{

    /**
     * Only the send scope is requested, so this credential can send mail but cannot read the
     * mailbox.
     */
    private static final String [] gmailScopes = {
            "https://www.googleapis.com/auth/gmail.send"
    };

    /**
     * Every Classroom scope here is read-only except coursework.students, which also allows
     * changes to student coursework.
     */
    private static final String[] classroomScopes = {
            "https://www.googleapis.com/auth/classroom.rosters.readonly",
            "https://www.googleapis.com/auth/classroom.courses.readonly",
            "https://www.googleapis.com/auth/classroom.profile.emails",
            "https://www.googleapis.com/auth/classroom.student-submissions.students.readonly",
            "https://www.googleapis.com/auth/classroom.coursework.me.readonly",
            "https://www.googleapis.com/auth/classroom.guardianlinks.me.readonly",
            "https://www.googleapis.com/auth/classroom.coursework.students"
    };

    private static final String [] driveScopes = {
            "https://www.googleapis.com/auth/drive"
    };

    static List studentScores = new ArrayList();

    String accountType2 = "Google";
    boolean busy = false;
    boolean editMode = false;
    int columnCount = 3;
    int maxStudents = 20;
    int maxRows = 10;
    int counter = 0;
    String [] labels = new String[maxStudents];
    double [] scores = new double[maxStudents];
    boolean [][] cellChecked = new boolean[maxStudents][maxRows];
    int activeCount = 0;
    String accountType;
    boolean gmailReady2;
    boolean busy2;
    int rowCount;
    private j0.v_2 pendingRequest = null;
    private j0.v_2 pendingResponse = null;

    final HttpTransport httpTransport = new NetHttpTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

    int screenWidth;
    int availableHeight;
    int basePadding;
    int activeRow;
    int currentNavItemId;
    float density;
    GlobalVar globalVar;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String decimalSeparator;
    String alreadyEmail;
    String accountName;
    String currentClassName;

    MaterialButton actionButton;
    MaterialButton classButton;
    MaterialButton studentButton;

    ExtendedFloatingActionButton actionFab;

    Toolbar toolbar;
    TextView titleText;
    TextView commentsText;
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

    private Animation animSlideInRight;
    private Animation animScaleIn;
    private Animation animSlideInLeft;
    private Animation animSlideOutLeft;
    private Animation animFadeOut;
    private Animation animFadeIn;

    boolean isHorizontal = false;
    boolean editingEnabled = false;
    boolean gmailReady = false;
    boolean dirty = false;
    boolean biometricAuthenticated = false;
    boolean isRefreshing = false;
    boolean busy3;
    boolean headerFlag2;
    boolean menuOpen;
    boolean scoresLoaded;

    DatabaseReference rubricRef;
    DatabaseReference scoresRef;
    DatabaseReference classesRef;
    DatabaseReference databaseRef;
    Query masterListQuery;
    FirebaseDatabase database;
    private FirebaseAuth auth;
    private ValueEventListener classesListener;
    private ValueEventListener masterListListener;
    private ValueEventListener gradesListener;
    private ValueEventListener valueListener;
    private ValueEventListener authListener;

    Gmail gmailService;
    GoogleAccountCredential accountCredential;
    Classroom classroomService;
    GoogleAccountCredential classroomCredential;
    GoogleSignInAccount signInAccount;

    long lastBackupTime = 0;
    String currentFileId = "";
    int [] columnWidths = new int[10];
    int[] levelColors = new int[10];
    boolean isFirstRun = true;
    boolean includePhotos = true;
    int highScoreLimit = 70;
    int lowScoreLimit = 50;
    int colorGood = Color.rgb(71, 176, 69);
    int colorIndex = Color.rgb(225, 211, 46);
    int activeColumn = Color.rgb(232, 41, 30);
    boolean backupPending = false;
    boolean exportPending = false;
    String exportNote = "";

    /**
     * Score cells carry the tag 200 + row*10 + col, so the column must stay below 10 (maxRows) for
     * the decoding to work.
     */
    View.OnClickListener rubricClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            // Tag 237 decodes to row 3 and column 7.
            int row = ((int)v.getTag()-200)/10;
            int col = ((int)v.getTag()-200)%10;
            if(globalVar.criteria.size() == 0){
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

    View.OnClickListener addClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A comment can only be added once a row is selected; row -1 means nothing is
            // selected.
            if(globalVar.selection.row != -1){
                // Add buttons are tagged 120 + column, so tag 123 opens the dialog for column 3.
                int col = (int)v.getTag() - 120;
                showCommentDialog(col);
            }else{
                showMessage(getString(R.string.boxConfirmTitle),
                        getString(R.string.message_10));
            }
        }
    };

    static FirebaseAuth getFirebaseAuth(MainActivity activity) {
        return activity.auth;
    }

    static j0.v_2 getPendingResponse(MainActivity activity) {
        return activity.pendingResponse;
    }

    static j0.v_2 getPendingRequest(MainActivity activity) {
        return activity.pendingRequest;
    }

    /**
     * Any failure from the Gmail request reaches the caller as an IOException.
     */
    public static void sendMessage(Gmail service, String userId, MimeMessage email)
            throws IOException {
        com.google.api.services.gmail.model.Message message = toGmailMessage(email);

        service.users().messages().send(userId, message).execute();
    }

    private void shareApp(){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        File requestFile2 = new File(getExternalFilesDir(null), "sharegraphic.jpg");
        String text = "";
        // An account type other than these three leaves the share text empty.
        if(accountType2.equals("Google")){
            text = getString(R.string.share_text_google);
        }else if(accountType2.equals("Amazon")){
            text = getString(R.string.share_text);
        }else if(accountType2.equals("SS")){
            text = getString(R.string.share_text_samsung) + "http://apps.samsung.com/mars/topApps/topAppsDetail.as?productId=000000827146";

        }
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The image is attached only if it exists, so sharing still works with text alone.
        if(requestFile2.exists()){
            // The authority must match the FileProvider declared as the package name plus
            // ".provider", or getUriForFile throws.
            Uri photoURI2 = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", requestFile2);
            intent.putExtra(Intent.EXTRA_STREAM,  photoURI2);
            // Without the read grant, the receiving app cannot open the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(Intent.createChooser(intent,getString(R.string.share_to)));
    }

    /**
     * The message has the plain-text body first and the file second as an attachment; the
     * attachment is named after the last segment of the path.
     */
    public static MimeMessage createEmail(String to, String from, String subject, String bodyText, String file) throws MessagingException {
        Properties props = new Properties();
        Session session = Session.g(props, null);

        MimeMessage email = new MimeMessage(session);

        InternetAddress tAddress = new InternetAddress(to);

        email.setFrom(new InternetAddress(from));
        email.addRecipient(javax.mail.Message.RecipientType.b, tAddress);
        email.setSubject(subject);

        MimeBodyPart baseBodyPart = new MimeBodyPart();
        baseBodyPart.setContent(bodyText, "text/plain");
        // Declaring the charset lets non-ASCII body text arrive intact.
        baseBodyPart.setHeader("Content-Type", "text/plain; charset=\"UTF-8\"");

        Multipart multipart = new MimeMultipart();
        multipart.a(baseBodyPart);

        MimeBodyPart attachPart = new MimeBodyPart();
        FileDataSource source = new FileDataSource(file);
        attachPart.setDataHandler(new DataHandler(source));
        attachPart.setFileName(getFileName(file));
        multipart.a(attachPart);

        email.setContent(multipart);

        return email;
    }

    public static com.google.api.services.gmail.model.Message toGmailMessage(MimeMessage emailContent) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            emailContent.writeTo(buffer);
        } catch (MessagingException | IOException e) {
        }
        byte[] bytes = buffer.toByteArray();
        // The Gmail API raw field takes the whole RFC 2822 message in URL-safe Base64.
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
     * Returns the height in pixels, or 0 when the platform has no such dimension.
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
     * Returns the height in pixels, or 0 when the platform has no such dimension.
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
     * Returns true only for SUCCESS; recoverable errors also return false, and no dialog is shown
     * for them.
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
     * Rebuilds the rubric grid from GlobalVar.rubricData. comments and criteria must both be
     * non-empty, since the slot sizes below divide by their sizes.
     */
    public void layoutScoreViews(){

        DecimalFormat formatter = new DecimalFormat("###,###.##");
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(0);

        // Every container is emptied before views are re-added; a view that still has a parent
        // would throw when added again.
        criteriaLayout.removeAllViews();
        buttonLayout2.removeAllViews();
        for(int i = 0; i < maxRows; i++){
            cellLayouts[i].removeAllViews();
        }
        for(int i = 0; i < maxStudents; i++){
            cellLayouts2[i].removeAllViews();
            rowLayouts2[i].removeAllViews();
        }

        int lH1 = (int)(35*density);
        // This is 90dp minus the 35dp title minus 25dp; at density 2, lH1 = 70px and lH2 = 180 -
        // 70 - 50 = 60px.
        int lH2 = (int)(90*density)-lH1-(int)(25*density);
        int lW1 = (int)(100*density);
        if(screenWidth > 700) lW1 = (int)(140*density);
        if(screenWidth > 1000) lW1 = (int)(160*density);
        int lW2 = (int)(140*density);
        // screenWidth is in dp, so lW1 is converted back from pixels. For width 400 at density 2,
        // lW1 = 200px and lW3 = 400 - 100 = 300dp.
        int lW3 = screenWidth - (int)((float)lW1/density);
        int slotW = lW3/GlobalVar.rubricData.comments.size();
        // An editable rubric reserves one extra slot for the add column. For example, 300dp over 4
        // levels plus 1 gives slotW = 60.
        if(GlobalVar.rubricData.editable) slotW = lW3/(GlobalVar.rubricData.comments.size()+1);
        // Level columns are capped at 220dp, follow slotW between 100 and 220, and stay at 140dp
        // when slotW is 100 or less.
        if(slotW > 220) lW2 = (int)(220*density);
        else if(slotW > 100)lW2 = (int)((float)slotW*density);

        int lH3 = (int)(100*density);
        // This is the dp height left for criteria rows after the status bar and fixed bands of
        // 34+100+35+35. For example, 800 - 24 - 204 - 48 (nav) - 140 (narrow) = 384dp.
        int lH4 = availableHeight - (int)((float)getStatusBarHeight()/density)-34-100-35-35;
        lH4 = lH4 - (int)((float)getNavigationBarHeight()/density);
        if(screenWidth > 700)lH4 = lH4 - 100;
        else lH4 = lH4 - 100 - 40;
        // For example, 384dp over 4 criteria gives slotH = 96, which is not above 100, so rows
        // stay at 100dp. Rows are capped at 150dp.
        int slotH = lH4/GlobalVar.rubricData.criteria.size();
        if(slotH > 150) lH3 = (int)(150*density);
        else if(slotH > 100)lH3 = (int)((float)slotH*density);
        int lH5 = (int)(35*density);
        // This is the subtitle height left under the 35dp title. At density 2 with basePadding 8,
        // 200 - 70 - 40 - 16 = 74px.
        int lH6 = lH3-lH5-(int)(20*density)-basePadding*2;

        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(lW2, LinearLayout.LayoutParams.MATCH_PARENT);
        contentLayout4.setLayoutParams(par);

        titleText.setWidth(lW2);


        // Columns are added in reverse order when the rubric is shown from highest to lowest level
        if(GlobalVar.rubricData.exported){
            for(int i = 0; i < GlobalVar.rubricData.comments.size(); i++){
                // The header columns and each row's cells below use the same size-1-i mapping, so
                // headers stay aligned with their cells.
                criteriaLayout.addView(cellLayouts[GlobalVar.rubricData.comments.size()-1-i]);
            }
            // The add column is appended after the levels, so it is always last in either order.
            if(GlobalVar.rubricData.editable) criteriaLayout.addView(contentLayout4);
            for(int i = 0; i < GlobalVar.rubricData.criteria.size(); i++){
                buttonLayout2.addView(rowLayouts2[i]);
            }
            for(int i = 0; i < GlobalVar.rubricData.criteria.size(); i++){
                for(int j = 0; j < GlobalVar.rubricData.comments.size(); j++){
                    cellLayouts2[i].addView(cellGrid[i][GlobalVar.rubricData.comments.size()-1-j]);
                }
                if(GlobalVar.rubricData.editable) cellLayouts2[i].addView(rowLayouts[i]);
            }
        }else{
            for(int i = 0; i < GlobalVar.rubricData.comments.size(); i++){
                criteriaLayout.addView(cellLayouts[i]);
            }
            if(GlobalVar.rubricData.editable) criteriaLayout.addView(contentLayout4);
            for(int i = 0; i < GlobalVar.rubricData.criteria.size(); i++){
                buttonLayout2.addView(rowLayouts2[i]);
            }
            for(int i = 0; i < GlobalVar.rubricData.criteria.size(); i++){
                for(int j = 0; j < GlobalVar.rubricData.comments.size(); j++){
                    cellLayouts2[i].addView(cellGrid[i][j]);
                }
                if(GlobalVar.rubricData.editable) cellLayouts2[i].addView(rowLayouts[i]);
            }
        }

        // cellLayouts[i] is still indexed by level here, so the reversal above changes only
        // placement, not content.
        for(int i = 0; i < GlobalVar.rubricData.comments.size(); i++){
            par = new LinearLayout.LayoutParams(lW2, LinearLayout.LayoutParams.MATCH_PARENT);
            cellLayouts[i].setLayoutParams(par);
            // "#!" separates the title from description lines. "Good#!Meets goal#!On time" gives
            // the title "Good" and the subtitle "Meets goal\nOn time".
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
                // With no description, the title takes both heights so the column height matches
                // the others.
                cellTitles[i].setHeight(lH1+lH2);
                cellLayouts[i].addView(cellTitles[i]);
                cellLayouts[i].addView(cellScores[i]);
            }
            // Values show up to two decimals with HALF_UP and grouping, e.g. 2.5 becomes "2.5" and
            // 1234.567 becomes "1,234.57". Only exactly 1 uses the singular label.
            if(GlobalVar.rubricData.levels.get(i) == 1) cellScores[i].setText(formatter.format(GlobalVar.rubricData.levels.get(i)) + " " + getString(R.string.points));
            else cellScores[i].setText(formatter.format(GlobalVar.rubricData.levels.get(i)) + " " + getString(R.string.points_plural));
        }

        for(int i = 0; i < GlobalVar.rubricData.criteria.size(); i++){
            par = new LinearLayout.LayoutParams(lW1, lH3);
            rowLayouts2[i].setLayoutParams(par);
            rowTitles[i].setTypeface(null, Typeface.BOLD);
            String [] strings = GlobalVar.rubricData.criteria.get(i).split("#!");
            // A finalized rubric appends the criterion weight from scores as a percentage to its
            // title.
            if(GlobalVar.rubricData.finalized){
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

        for(int i = 0; i < GlobalVar.rubricData.criteria.size(); i++){
            par = new LinearLayout.LayoutParams(lW2, lH3);
            rowLayouts[i].setLayoutParams(par);
            for(int j = 0; j < GlobalVar.rubricData.comments.size(); j++){
                par = new LinearLayout.LayoutParams(lW2, lH3);
                // Cells are made visible again here, so a cell hidden elsewhere reappears when it
                // is back in range.
                cellGrid[i][j].setVisibility(View.VISIBLE);
                cellGrid[i][j].setLayoutParams(par);
                cellTexts[i][j].setTextColor(Color.rgb(50,50,50));
                String e = GlobalVar.rubricData.rows.get(i).get(j);
                // An empty cell stays blank instead of showing a lone bullet. Otherwise each "#!"
                // starts a new bullet line, so "a#!b" shows as "• a\n• b".
                if(e.equals("")) cellTexts[i][j].setText("");
                else cellTexts[i][j].setText("\u2022 " + GlobalVar.rubricData.rows.get(i).get(j).replace("#!", "\n\u2022 "));
            }
        }

        // The header row is shown only when the rubric is editable.
        if(GlobalVar.rubricData.editable)headerLayout2.setVisibility(View.VISIBLE);
        else headerLayout2.setVisibility(View.GONE);

    }
}
