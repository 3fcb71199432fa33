/*
 * Exercises every PDF export of MainActivity, Statistics and StudentSummary under Robolectric,
 * starting each one from the menu a teacher would use. Two shadows make printing and Play services
 * work: PrintingWebView finishes each page load, and its print adapter writes a tiny PDF and
 * records the page's HTML in `printed`, which the tests then search; PlayServicesAvailable reports
 * success. setUp clears the static state of the shadows and of FileProvider, signs in, and seeds
 * one class with a scored student and an unscored one. The Gmail tests collect AsyncTask work in
 * `background`, run it by hand, and send it to a MockHttpTransport that acts as Gmail's server.
 */
package com.apps.ips.rubricscorer3;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.gmail.Gmail;
import com.google.common.io.BaseEncoding;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PDF jobs, each from where the teacher starts it: the blank rubric, one student's report
 * (viewed or sent through the device's mail app), every student in one PDF, the statistics and
 * summary PDFs, and each student's own PDF sent through Gmail. The host's renderer is stood in
 * for ({@link PrintingWebView}): each page it is given finishes loading, and its print adapter
 * writes a small PDF. Play services answer as installed ({@link PlayServicesAvailable}); a Google
 * sign-in and Google's Gmail server are stood in for in the Gmail and Classroom-scope tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PdfTest.PrintingWebView.class, PdfTest.PlayServicesAvailable.class})
public class PdfTest {
    private static final String EMAIL = "teacher@school.org";

    private String uid;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    // Holds the AsyncTask work that the overridden executor receives; the Gmail tests take the
    // tasks out in order and run them.
    private final List<Runnable> background = new ArrayList<>();

    // ---- the host's renderer and Play services ----

    /**
     * Stands in for the device's WebView renderer: a page handed to it finishes loading, and its
     * print adapter lays out one page and writes a small PDF. With {@code printer} off it gives no
     * adapter, as Robolectric's WebView does.
     */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        /**
         * Static, so a test can switch the adapter off before launch; setUp sets it back to true.
         */
        static boolean printer = true;
        /** The pages the renderer printed, in order. */
        static final List<String> printed = new ArrayList<>();

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // Reports the page as loaded and then records it through ShadowWebView;
            // createPrintDocumentAdapter reads the HTML from that recorded load.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
            if (!printer) {
                return null;
            }
            // The HTML is taken when the adapter is created, so `printed` gets the page this
            // adapter prints, even if another page loads later.
            String page = getLastLoadDataWithBaseURL().data;
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancel,
                                     LayoutResultCallback callback, Bundle extras) {
                    // Always lays out a single page, named after the document the app asked for.
                    callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).setPageCount(1).build(), true);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel,
                                    WriteResultCallback callback) {
                    try {
                        FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
                        // A minimal PDF body that starts with "%PDF-", the header
                        // assertViewerOpens checks for, and carries the document name as its
                        // title.
                        out.write(("%PDF-1.4\n1 0 obj <</Type /Catalog /Title (" + documentName + ")>> endobj\n"
                                + "trailer <</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    } catch (IOException e) {
                        // A failed write is reported through the callback, and the page is not
                        // recorded.
                        callback.onWriteFailed(e.toString());
                        return;
                    }
                    // Recorded only after a successful write, so printed.size() counts the PDFs
                    // that were actually written.
                    printed.add(page);
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                }
            };
        }
    }

    /** Play services as a device with them installed answers. */
    @Implements(value = GooglePlayServicesUtil.class, isInAndroidSdk = false)
    public static class PlayServicesAvailable {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            // Always SUCCESS, so any check the app makes for Play services passes.
            return ConnectionResult.SUCCESS;
        }
    }

    // ---- the teacher's data as the app stores it ----

    @Before
    public void setUp() {
        AppStart.reset();
        // FileProvider keeps the folders it resolved in a static map; each test has new ones
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        zbn.zba(RuntimeEnvironment.getApplication()).zbb();
        // Shadow statics survive from test to test, so the printer switch and the record of
        // printed pages are reset here.
        PrintingWebView.printer = true;
        PrintingWebView.printed.clear();
        GlobalVar.getInstance().setSubscribed(false);
        uid = AppStart.signIn("teacher");
        seed();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        GlobalVar.getInstance().setSubscribed(false);
    }

    /**
     * A teacher on a trial with "Period 1": Ann Lee (her and her parents' addresses) scored 3 and
     * 2 of 3 on the Essay, with comments; Ben Moss not scored. The PDF header is two lines.
     */
    private void seed() {
        // Twenty days ahead in seconds: the trial is still running, so the watermark appears and
        // the subscriber-only jobs stay blocked until a test subscribes.
        AppStart.write(uid, "expireDate", System.currentTimeMillis() / 1000 + 20 * 24 * 3600);
        // The header markers are expected to turn into ", " and a line break: the blank rubric
        // test looks for "Hill School, Room 4<BR>Ms. Kay".
        AppStart.write(uid, "settings", AppStart.node("scoreLetterGrade", true, "scoreAverage", true, "scorePercent", true, "scoreTotal", true,
                "pdfHeader", "Hill School*! Room 4#!Ms. Kay", "pdfIncludePhoto", true,
                "classes", AppStart.node("c1", AppStart.node("className", "Period 1", "creationTime", 1))));
        AppStart.write(uid, "masterList", AppStart.node(
                "s1", AppStart.node("fName", "Ann", "lName", "Lee", "id", "101", "sEmail", "ann@school.org",
                        "p1Email", "mom@home.net", "p2Email", "dad@home.net"),
                "s2", AppStart.node("fName", "Ben", "lName", "Moss", "id", "102", "sEmail", "ben@school.org")));
        AppStart.write(uid, "classInfo/c1", AppStart.node("studentList", AppStart.node("s1", "a", "s2", "a"),
                "rubricList", AppStart.node("r1", AppStart.node("title", "Essay", "creationDate", 1))));
        // s1's checked cells are (0,2) and (1,1): High (3) for Ideas and Mid (2) for Style, giving
        // 5 of 6 points, a mean of 2.5 of 3 and 83.3%. The "*!" in the first comment is expected
        // to appear as a comma in the report.
        AppStart.write(uid, "rubricDetails/r1", AppStart.node("rowTitles", " ,Ideas,Style, ", "columnTitles", " ,Low,Mid,High, ",
                "cellTitles", " ,vague,clear,original,flat,varied,vivid, ", "useComments", true,
                "scores", AppStart.node("s1", AppStart.node("score", " ,0,2,1,1, ", "scoreValues", " ,3,2, ",
                        "comments", " ,Strong*! clear thesis,Vary sentences, ", "generalComments", "Well done"))));
        // Lets the seeded writes land before a test launches the screen.
        AppStart.idle();
    }

    private void launch() {
        controller = AppStart.launch();
        main = controller.get();
    }

    private File pdf(String name) {
        // The exported PDFs are expected in a PDF folder under the app's external files directory.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "PDF/" + name);
    }

    /** A 200 x 100 photo where the reports look for the student's photo on this rubric. */
    private static void photo(String name) throws IOException {
        // The report test names the photo after the student's first name, last name and id, then
        // Class1 and the rubric title. The file is written as PNG data.
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "RubricPhotos");
        folder.mkdirs();
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(folder, name));
    }

    // ---- driving and reading the screens ----

    /** Picks a popup item by its title, or by its id when the id is not -1. */
    private static void choose(String title, int id) {
        // There is no null check here: every caller opens a popup first. An id of -1 means the
        // item is matched by its title.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (id == -1 ? item.getTitle().toString().equals(title) : item.getItemId() == id) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                AppStart.idle();
                return;
            }
        }
        // The failure message names both the title and the id that were looked for.
        throw new AssertionError("no popup item " + title + id);
    }

    private static List<String> popupTitles() {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            titles.add(popup.getMenu().getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void rubricOptions(String title) {
        ((View) main.arrowRight.getParent()).performClick();
        choose(title, -1);
    }

    private void studentOptions(int id) {
        // The student options are picked by item id: the tests use 0 to view the report, 1 to send
        // it and 2 to open the summary.
        main.arrowLeft.performClick();
        choose(null, id);
    }

    private void classOptions() {
        ((View) main.classOptionsIcon.getParent()).performClick();
        AppStart.idle();
    }

    // Depth-first, in layout order, so index 0 is the first matching view on screen.
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The dialog is closed after its message is read, so it does not stay open over the screen
        // the test drives next.
        dialog.dismiss();
        return message;
    }

    private static String lastPrinted() {
        // Throws if nothing was printed, so a test that expected a PDF fails here.
        return PrintingWebView.printed.get(PrintingWebView.printed.size() - 1);
    }

    /** The viewer intent the screen started for a written PDF: its file. */
    private static void assertViewerOpens(android.app.Activity screen, File file) throws IOException {
        // getNextStartedActivity takes the intent off the queue, so each written PDF is checked
        // exactly once.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The authority of the app's FileProvider, which means the viewer gets a content URI
        // rather than a file path.
        assertEquals("com.apps.ips.rubricscorer3.provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath(), view.getData().getPath().endsWith("/" + file.getName()));
        // Without the read grant, the viewer app could not open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(file.getParentFile().getName().equals("PDF"));
        // The file on disk must start with the header PrintingWebView wrote, which proves the
        // print output landed in this file.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).startsWith("%PDF-"));
    }

    // ---- the main screen ----

    @Test
    public void blankRubricPdfFromTheRubricOptions() throws IOException {
        launch();
        rubricOptions(main.getString(R.string.toolbar_btn_rubric_preview));

        // The blank rubric's file name is the rubric title followed by "_Blank.pdf".
        File file = pdf("Essay_Blank.pdf");
        assertViewerOpens(main, file);
        String html = lastPrinted();
        assertTrue(html, html.contains("Hill School, Room 4<BR>Ms. Kay<BR>"));
        assertTrue(html, html.contains("Essay<br><br>"));
        // The column headers carry their points, singular for 1: Low is "1 point" and High is "3
        // points".
        assertTrue(html, html.contains("<B>Low</B><FONT SIZE=1><br>1 point") && html.contains("<B>High</B><FONT SIZE=1><br>3 points"));
        assertTrue(html, html.contains("<B>Ideas</B>") && html.contains("\u2022 original") && html.contains("\u2022 vivid"));
        // an unpaid teacher's copy carries the trial watermark; a subscriber's does not
        assertTrue(html, html.contains("<div class = \"watermark\">Trial version</div>"));

        GlobalVar.getInstance().setSubscribed(true);
        rubricOptions(main.getString(R.string.toolbar_btn_rubric_preview));
        // The same menu item after subscribing: the newly printed page has no watermark element.
        assertFalse(lastPrinted().contains("watermark\">"));
    }

    @Test
    public void aPdfThatCannotBePrintedIsReported() {
        PrintingWebView.printer = false;
        launch();
        rubricOptions(main.getString(R.string.toolbar_btn_rubric_preview));

        // With no print adapter, an error dialog is shown, no file is written, and no viewer is
        // started.
        assertEquals("No print adapter", dialogMessage());
        assertFalse(pdf("Essay_Blank.pdf").exists());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void studentReportFromTheStudentOptionsWithItsPhoto() throws IOException {
        photo("AnnLee101_Class1_Essay.jpg");
        launch();
        studentOptions(0);

        // The report is named from the first name, last name, id, class name and rubric title,
        // joined by underscores; the space in "Period 1" is kept.
        File file = pdf("Ann_Lee_101_Period 1_Essay.pdf");
        assertViewerOpens(main, file);
        String html = lastPrinted();
        assertTrue(html, html.contains("Hill School, Room 4<BR>Ms. Kay<BR><BR><BR>Ann Lee"));
        assertTrue(html, html.contains("Period 1") && html.contains("Essay"));
        // grade, mean of the levels, percent and points
        assertTrue(html, html.contains("B&nbsp&nbsp&nbsp2.5/3&nbsp&nbsp&nbsp83.3%&nbsp&nbsp&nbsp5/6"));
        // the chosen levels are bold, the row scores and comments beside them
        assertTrue(html, html.contains("<b>\u2022 original</b>") && html.contains("<b>\u2022 varied</b>"));
        // The row scores of 3 and 2 appear beside the criteria.
        assertTrue(html, html.contains("<BR><BR>3</TD>") && html.contains("<BR><BR>2</TD>"));
        assertTrue(html, html.contains("Strong, clear thesis") && html.contains("Vary sentences") && html.contains("Well done"));
        assertTrue(html, html.contains("Ann&nbspLee&nbsp-&nbspEssay"));
        // The 200 × 100 photo is embedded as base64 and shown at 600 × 300, three times its size.
        assertTrue(html, html.contains("<img src=\"data:image/png;base64,") && html.contains("width=\"600\" height=\"300\""));

        // photos turned off in the settings: the report alone
        AppStart.write(uid, "settings/pdfIncludePhoto", false);
        AppStart.idle();
        studentOptions(0);
        assertFalse(lastPrinted().contains("<img"));
        // The same file name is written again, and a viewer is opened for it.
        assertViewerOpens(main, file);
    }

    /** Student options, send: checks the student and the parents as asked; the mail app's intent. */
    private Intent mailStudentReport(boolean student, boolean parents) {
        studentOptions(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<CheckBox> boxes = find(dialog.getWindow().getDecorView(), CheckBox.class);
        // The first checkbox is the student, labelled with the name and trailing spaces; the
        // second stands for the parents.
        assertEquals("Ann Lee     ", boxes.get(0).getText().toString());
        boxes.get(0).setChecked(student);
        boxes.get(1).setChecked(parents);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // The screen starts a chooser whose EXTRA_INTENT holds the actual send intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void studentReportByTheDevicesMailApp() {
        launch();
        Intent send = mailStudentReport(true, true);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        // The recipients are the student first, then the first and the second parent.
        assertArrayEquals(new String[]{"ann@school.org", "mom@home.net", "dad@home.net"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Assignment Period 1", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Attached is the rubric for Essay for Ann Lee", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is the same PDF the report writes to the PDF folder.
        assertTrue(stream.getPath(), stream.getPath().endsWith("/PDF/Ann_Lee_101_Period 1_Essay.pdf"));
        assertTrue(pdf("Ann_Lee_101_Period 1_Essay.pdf").exists());
        assertTrue(lastPrinted().contains("Ann Lee"));

        // the next time only the student is checked: the parents are left out
        send = mailStudentReport(true, false);
        assertArrayEquals(new String[]{"ann@school.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void everyStudentInOnePdfIsForSubscribers() throws IOException {
        photo("AnnLee101_Class1_Essay.jpg");
        launch();
        // The class options popup offers the all-students preview and the share item.
        classOptions();
        choose(main.getString(R.string.preview_rubric), -1);
        // An unpaid account gets the upgrade message, and nothing is printed.
        assertEquals(main.getString(R.string.preview_upgrade), dialogMessage());
        assertTrue(PrintingWebView.printed.isEmpty());

        GlobalVar.getInstance().setSubscribed(true);
        classOptions();
        choose(main.getString(R.string.preview_rubric), -1);
        // The combined file is named class name, "_All_Students_", rubric title.
        File file = pdf("Period 1_All_Students_Essay.pdf");
        assertViewerOpens(main, file);
        String html = lastPrinted();
        int ann = html.indexOf("Ann Lee&nbsp");
        int annPhoto = html.indexOf("Ann&nbspLee&nbsp-&nbspEssay");
        int ben = html.indexOf("Ben Moss&nbsp");
        // The order in the combined HTML is Ann's header, then her photo, then Ben's section.
        assertTrue(html, 0 <= ann && ann < annPhoto && annPhoto < ben);
        // Each student after the first begins on a new page.
        assertTrue(html, html.contains("<P style=\"page-break-before: always\">"));
        // The no-score text appears after Ben's header, because he has no scores.
        assertTrue(html, html.indexOf(main.getString(R.string.RubricTally_noScore)) > ben);
    }

    /** What Play services leaves behind after the teacher linked services in the settings. */
    private static void googleLinked(String... scopes) {
        // Adds a Google account to the shadow AccountManager and builds a sign-in account from the
        // given short scope names.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
        Scope[] granted = new Scope[scopes.length];
        for (int i = 0; i < scopes.length; i++) {
            // Each short scope name is prefixed with Google's auth scope URL.
            granted[i] = new Scope("https://www.googleapis.com/auth/" + scopes[i]);
        }
        // fromAccountAndScopes takes one scope and then the rest as an array, so googleLinked
        // needs at least one scope; with none, granted[0] throws.
        GoogleSignInAccount account = GoogleSignInAccount.fromAccountAndScopes(new Account(EMAIL, "com.google"),
                granted[0], Arrays.copyOfRange(granted, 1, granted.length));
        zbn.zba(app).zbc(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
    }

    @Test
    public void classroomNeedsTheEightScopesTheSettingsGrant() {
        // linked before coursework.me was asked for
        googleLinked("classroom.rosters.readonly", "classroom.courses.readonly", "classroom.profile.emails",
                "classroom.profile.photos", "classroom.student-submissions.students.readonly",
                "classroom.coursework.students", "classroom.guardianlinks.students.readonly");
        launch();
        // The seven granted scopes lack coursework.me, so no Classroom service is built. The
        // credential is still expected to list all eight scopes, space-separated after "oauth2: ",
        // in the order given below.
        assertNull(main.classroomService);
        String auth = "https://www.googleapis.com/auth/classroom.";
        assertEquals("oauth2: " + auth + "rosters.readonly " + auth + "courses.readonly " + auth + "profile.emails "
                + auth + "profile.photos " + auth + "student-submissions.students.readonly " + auth + "coursework.me "
                + auth + "guardianlinks.students.readonly " + auth + "coursework.students", main.classroomCredential.getScope());
    }

    /** Google's Gmail server: records each message sent and answers it with an id. */
    private static final class GmailServer extends MockHttpTransport {
        /**
         * `urls` holds each request as "METHOD url"; `messages` holds each decoded mail in the
         * order it was sent.
         */
        final List<String> urls = new ArrayList<>();
        final List<String> messages = new ArrayList<>();

        @Override
        public LowLevelHttpRequest buildRequest(String method, String url) {
            return new MockLowLevelHttpRequest(url) {
                @Override
                public LowLevelHttpResponse execute() throws IOException {
                    urls.add(method + " " + url);
                    // Pulls the "raw" field out of the JSON body and decodes it as base64url into
                    // the MIME text of the mail.
                    String raw = getContentAsString().replaceAll("(?s).*\"raw\"\\s*:\\s*\"([^\"]+)\".*", "$1");
                    messages.add(new String(BaseEncoding.base64Url().decode(raw), StandardCharsets.UTF_8));
                    // Each send is answered with a JSON id, so the Gmail client reads it as a
                    // success.
                    return new MockLowLevelHttpResponse().setContentType("application/json").setContent("{\"id\":\"M1\"}");
                }
            };
        }
    }

    @Test
    public void everyStudentGetsHisPdfByGmail() throws IOException {
        // AsyncTask work is queued in `background` instead of running, so the test can check the
        // written files before any mail goes out.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        googleLinked("gmail.send");
        // a PDF left from an earlier sending, for a student who has no scores now
        File stale = pdf("Ben_Moss_102_Period 1_Essay.pdf");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), new byte[]{1});
        launch();
        GmailServer google = new GmailServer();
        // Replaces the screen's Gmail client after launch and before the share is chosen, so every
        // send reaches GmailServer.
        main.gmailService = new Gmail.Builder(google, GsonFactory.getDefaultInstance(), null).setApplicationName("test").build();

        classOptions();
        // The class options hold exactly two items: the preview and the share.
        assertEquals(Arrays.asList(main.getString(R.string.preview_rubric), main.getString(R.string.share_rubric)), popupTitles());
        choose(main.getString(R.string.share_rubric), -1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View options = dialog.getWindow().getDecorView();
        // skip students without scores, send to the students and to their parents
        find(options, CheckBox.class).get(0).setChecked(true);
        for (SwitchCompat recipients : find(options, SwitchCompat.class)) {
            recipients.setChecked(true);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();

        // Ann's PDF is written; Ben has no scores, so his old file is gone and none is written
        assertTrue(pdf("Ann_Lee_101_Period 1_Essay.pdf").exists());
        assertFalse(stale.exists());
        // Only one page was printed, Ann's; Ben was skipped.
        assertEquals(1, PrintingWebView.printed.size());
        assertTrue(lastPrinted().contains("Ann Lee"));

        // Runs the queued tasks in order until none are left; a task can queue more work, and the
        // idle after each one lets its results on the main thread run.
        while (!background.isEmpty()) {
            background.remove(0).run();
            AppStart.idle();
        }
        // Three mails: one to Ann and one to each of her two parents. Ben gets none.
        assertEquals(3, google.messages.size());
        // The send request is a POST whose path names the signed-in account.
        assertTrue(google.urls.get(0), google.urls.get(0).matches("POST https://[^/]+/gmail/v1/users/" + EMAIL + "/messages/send.*"));
        String toAnn = google.messages.get(0);
        assertTrue(toAnn, toAnn.contains("To: ann@school.org") && toAnn.contains("From: " + EMAIL));
        assertTrue(toAnn, toAnn.contains("Subject: Rubric Period 1"));
        assertTrue(toAnn, toAnn.contains("Ann Lee,") && toAnn.contains("Attached is the rubric for Period 1."));
        assertTrue(toAnn, toAnn.contains("filename=\"Ann_Lee_101_Period 1_Essay.pdf\""));
        // A parent's subject names the student rather than the class.
        assertTrue(google.messages.get(1), google.messages.get(1).contains("To: mom@home.net") && google.messages.get(1).contains("Subject: Rubric Ann Lee"));
        assertTrue(google.messages.get(2), google.messages.get(2).contains("To: dad@home.net"));
        // The progress dialog shown while sending must be closed once the queue is empty.
        assertFalse("the progress dialog closes", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aGmailFailureIsReported() {
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        googleLinked("gmail.send");
        launch();
        // Every request this transport receives is answered with 401 Unauthorized.
        MockHttpTransport google = new MockHttpTransport.Builder().setLowLevelHttpResponse(
                new MockLowLevelHttpResponse().setStatusCode(401).setReasonPhrase("Unauthorized")).build();
        main.gmailService = new Gmail.Builder(google, GsonFactory.getDefaultInstance(), null).setApplicationName("test").build();

        classOptions();
        choose(main.getString(R.string.share_rubric), -1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (SwitchCompat recipients : find(dialog.getWindow().getDecorView(), SwitchCompat.class)) {
            recipients.setChecked(true);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        while (!background.isEmpty()) {
            background.remove(0).run();
            AppStart.idle();
        }
        // The error dialog's message begins with the server's status code and reason.
        assertTrue(dialogMessage().startsWith("401 Unauthorized"));
    }

    // ---- Statistics and StudentSummary ----

    @Test
    public void statisticsPdfFromTheStatisticsMenu() throws IOException {
        launch();
        rubricOptions(main.getString(R.string.rubric_options3));
        // AppStart.follow opens the Statistics screen that the menu item started.
        Statistics statistics = AppStart.follow(main, Statistics.class).get();

        shadowOf(statistics).clickMenuItem(R.id.action_export_pdf);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // The export options dialog: its first switch is turned on before confirming.
        find(options.getWindow().getDecorView(), SwitchCompat.class).get(0).setChecked(true);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();

        // The statistics file is named class name, rubric title, "_Statistics.pdf".
        File file = pdf("Period 1_Essay_Statistics.pdf");
        assertViewerOpens(statistics, file);
        String html = lastPrinted();
        assertTrue(html, html.contains("Hill School, Room 4<BR>Ms. Kay<BR>"));
        assertTrue(html, html.contains("Period 1 " + statistics.getString(R.string.rubric_data) + " - Essay"));
        // In the statistics page the watermark text is in italics.
        assertTrue(html, html.contains("<div class = \"watermark\"><I>Trial version</I></div>"));
        // Ann's row under its headings, then a column for each criterion
        assertTrue(html, html.indexOf("First Name") < html.indexOf("Last Name") && html.indexOf("Last Name") < html.indexOf("Student ID"));
        assertTrue(html, html.contains("<TD><FONT SIZE=2>Ann</TD><TD><FONT SIZE=2>Lee</TD><TD><FONT SIZE=2>101</TD>"));
        assertTrue(html, html.contains("&nbspIdeas&nbsp") && html.contains("&nbspStyle&nbsp"));
        // Ann's 5 of 6 points, as 83.3 percent.
        assertTrue(html, html.contains("83.3"));
    }

    @Test
    public void summaryPdfWaitsForTheScores() {
        launch();
        studentOptions(2);
        // The screen is built by hand and the app is not idled, so its database reads are still
        // pending when the export is pressed.
        ActivityController<StudentSummary> screen = Robolectric.buildActivity(StudentSummary.class,
                shadowOf(main).getNextStartedActivity()).create().start().postCreate(null).resume();
        // the scores are still on their way from the database
        shadowOf(screen.get()).clickMenuItem(R.id.exportPdf);
        AppStart.idle();
        assertTrue(PrintingWebView.printed.isEmpty());
        assertFalse(pdf("Ann_Lee_Summary.pdf").exists());
        // This controller is not the `controller` field, so tearDown would not close it; it is
        // torn down here.
        screen.pause().stop().destroy();
    }

    @Test
    public void summaryPdfAndOneRubricsReportFromTheSummary() throws IOException {
        launch();
        studentOptions(2);
        StudentSummary summary = AppStart.follow(main, StudentSummary.class).get();

        shadowOf(summary).clickMenuItem(R.id.exportPdf);
        AppStart.idle();
        File file = pdf("Ann_Lee_Summary.pdf");
        assertViewerOpens(summary, file);
        String html = lastPrinted();
        assertTrue(html, html.contains("Hill School, Room 4<BR>Ms. Kay<BR>"));
        assertTrue(html, html.contains("Ann Lee<BR>Period 1<br><br>"));
        assertTrue(html, html.contains("<div class = \"watermark\"><I>Trial version</I></div>"));
        assertTrue(html, html.contains("&nbsp&nbspEssay&nbsp&nbsp") && html.contains(">B</TD>") && html.contains("83.3%"));

        // The row tagged 0 is the summary's first rubric. Clicking it writes that rubric's report
        // under the same name the main screen uses.
        summary.rowsLayout.findViewWithTag(0).performClick();
        AppStart.idle();
        File report = pdf("Ann_Lee_101_Period 1_Essay.pdf");
        assertViewerOpens(summary, report);
        html = lastPrinted();
        assertTrue(html, html.contains("Ann Lee&nbsp") && html.contains("B&nbsp&nbsp&nbsp2.5/3&nbsp&nbsp&nbsp83.3%&nbsp&nbsp&nbsp5/6"));
        assertTrue(html, html.contains("Well done"));
    }
}
