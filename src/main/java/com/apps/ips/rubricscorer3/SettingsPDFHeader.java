/*
 * Builds a settings screen in code where the teacher edits the PDF report's header text and picks
 * or removes a logo image. The field is filled from GlobalVar.selection.pdfHeader, decoded, or
 * from the saved instance state after the activity is recreated. saveHeader encodes the text and
 * writes it both to that shared field and to the user's Firebase settings node. The logo is copied
 * from the picker's content URI into a fixed file, and showLogo re-reads that file after every
 * change so the preview and the remove button match whether it exists. Back through either
 * dispatcher and the toolbar's Up arrow all go through saveAndClose, so each of these exits saves
 * before finishing.
 */
package com.apps.ips.rubricscorer3;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Edits the header printed at the top of the PDF reports: its text, stored at
 * users/<uid>/settings/pdfHeader (read by loadSettings into GlobalVar.selection.pdfHeader) with "#!" for
 * a line break and "*!" for a comma, and the logo file getExternalFilesDir(null)/Logo.png. Back and
 * Up save the text.
 */
public class SettingsPDFHeader extends AppCompatActivity {
    /**
     * Request code for the image picker; onActivityResult handles only results carrying this code.
     */
    static final int PICK_LOGO = 1;

    private FirebaseAuth auth;
    FirebaseDatabase database;

    /**
     * Pixels per layout unit, read from the caller's "scale" extra; every size on the screen is
     * multiplied by it.
     */
    float scale;
    /**
     * Base gap in pixels, 5 units times scale; with scale 2.0 it is 10 px, and the content's side
     * padding is twice that.
     */
    int spacing;

    EditText headerField;
    ImageView logoView;
    /**
     * Kept as a field because showLogo hides or shows it with the logo preview.
     */
    Button removeLogoButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the window draws behind the system bars; the toolbar's
        // insets listener below then pushes it out from under the status bar.
        EdgeToEdge.enable(SettingsPDFHeader.this);
        super.onCreate(savedInstanceState);
        // From API 33 Back goes to OnBackInvokedCallbacks, so the callback is registered with the
        // window's dispatcher there; older releases use the AndroidX OnBackPressedCallback
        // instead, and both end in saveAndClose.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    saveAndClose();
                }
            });
        } else {
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    saveAndClose();
                }
            });
        }

        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();
        scale = this.getIntent().getExtras().getFloat("scale");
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
        // Sets the toolbar's top margin to the status bar height; the cast holds because the
        // toolbar was already added to a LinearLayout, whose layout params are margin params.
        // Returning CONSUMED stops the insets from reaching other views.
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
        // Compares the screen width in layout units with 480: with scale 2.0 a 1200 px screen is
        // 600 units wide, so content gets a fixed 900 px width that the wrapper centres; narrower
        // screens fill the width.
        if (getResources().getDisplayMetrics().widthPixels / scale > 480) {
            content.setLayoutParams(new LinearLayout.LayoutParams((int) (450 * scale), LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        wrapper.addView(content);
        scrollView.addView(wrapper);
        vertical.addView(scrollView);

        TextView title = new TextView(this);
        title.setText(getString(R.string.pdf_header));
        title.setTypeface(null, Typeface.BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        title.setTextColor(ContextCompat.getColor(this, R.color.dark));
        title.setPadding(spacing, spacing, spacing, spacing);
        content.addView(title);

        TextInputLayout headerLayout = new TextInputLayout(this);
        headerLayout.setHint(getString(R.string.pdf_header_desc));
        headerLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
        headerField = new EditText(this);
        headerField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // Multi-line input because a newline in the header becomes a separate line in the report.
        headerField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        headerField.setSingleLine(false);
        headerLayout.addView(headerField);
        content.addView(headerLayout);

        TextView logoTitle = new TextView(this);
        logoTitle.setText(getString(R.string.pdf_logo));
        logoTitle.setTypeface(null, Typeface.BOLD);
        logoTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        logoTitle.setTextColor(ContextCompat.getColor(this, R.color.dark));
        logoTitle.setPadding(spacing, 3 * spacing, spacing, spacing);
        content.addView(logoTitle);

        logoView = new ImageView(this);
        logoView.setAdjustViewBounds(true);
        // Fixed preview height of 50 units; with adjustViewBounds the width follows the image's
        // aspect ratio.
        logoView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (50 * scale)));
        content.addView(logoView);

        Button chooseLogoButton = new Button(this);
        chooseLogoButton.setText(getString(R.string.pdf_choose_logo));
        chooseLogoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_GET_CONTENT with an image MIME type lets the user pick any image source;
                // the result comes back to onActivityResult with PICK_LOGO.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_LOGO);
            }
        });
        content.addView(chooseLogoButton);

        removeLogoButton = new Button(this);
        removeLogoButton.setText(getString(R.string.remove));
        removeLogoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the logo file so the report builders no longer find it; showLogo then
                // hides the preview and this button.
                logoFile().delete();
                showLogo();
            }
        });
        content.addView(removeLogoButton);

        // After recreation the unsaved edits from onSaveInstanceState win over the stored header;
        // they are kept raw, so they are not decoded.
        if (savedInstanceState != null) {
            headerField.setText(savedInstanceState.getString("header"));
        } else {
            // Decodes the stored form: "*!" back to a comma and "#!" back to a line break, so "A*!
            // B#!C" shows as "A, B" and "C" on two lines.
            headerField.setText(GlobalVar.selection.pdfHeader.replace("*!", ",").replace("#!", "\n"));
        }
        // Called after both buttons and the preview exist, because showLogo changes their
        // visibility.
        showLogo();

        setContentView(vertical);
    }

    /**
     * Builds the path anew on each call; every reader and writer of the logo uses this one
     * location.
     */
    File logoFile() {
        return new File(getExternalFilesDir(null) + "/Logo.png");
    }

    /**
     * Decodes the file on every call, so the preview always shows what is on disk; when there is
     * no file the preview and remove button are GONE and take no space.
     */
    void showLogo() {
        if (logoFile().exists()) {
            logoView.setImageBitmap(BitmapFactory.decodeFile(logoFile().getPath()));
            logoView.setVisibility(View.VISIBLE);
            removeLogoButton.setVisibility(View.VISIBLE);
        } else {
            logoView.setImageDrawable(null);
            logoView.setVisibility(View.GONE);
            removeLogoButton.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the picked image to Logo.png, which the report builders embed when it exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns a result other than RESULT_OK or no data, and nothing is
        // copied then.
        if (requestCode == PICK_LOGO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            copyLogo(data.getData());
        }
    }

    void copyLogo(Uri uri) {
        // Both streams are closed by try-with-resources even when the copy fails.
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(logoFile())) {
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // Removes a partly written file so no incomplete image is left behind as the logo.
            logoFile().delete();
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
        }
        // Refreshes the preview after both success and failure.
        showLogo();
    }

    /**
     * Stores the text in the app's "#!" / "*!" form, in memory for the running app and once in
     * Firebase for the next start.
     */
    public void saveHeader() {
        // Encodes commas before line breaks: "A, B" then "C" on the next line becomes "A*! B#!C".
        String header = headerField.getText().toString().replace(",", "*!").replace("\n", "#!");
        // The in-memory copy is what a report built later in the same run reads.
        GlobalVar.selection.pdfHeader = header;
        database.getReference("users/" + auth.getUid() + "/settings/pdfHeader").setValue(header);
    }

    /**
     * Every exit path (Up, either Back callback) goes through here so the header is saved before
     * the activity finishes.
     */
    public void saveAndClose() {
        saveHeader();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow turned on with setDisplayHomeAsUpEnabled in onCreate.
        if (item.getItemId() == android.R.id.home) {
            saveAndClose();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the field's raw text; onCreate puts it back unchanged when savedInstanceState is
        // not null.
        outState.putString("header", headerField.getText().toString());
    }
}
