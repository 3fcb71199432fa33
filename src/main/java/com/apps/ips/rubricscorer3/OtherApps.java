/*
 * Shows a screen listing five other apps, where tapping a row opens that app's page in the store
 * named by the "market" extra. onCreate reads the launch extras, measures the screen, and builds
 * the whole view tree in code: a toolbar stacked above a scroll view of rounded, elevated rows.
 * Screen width in dp decides both the row width and whether the rows sit in one column or two. The
 * toolbar serves as the action bar, so its up arrow reaches onOptionsItemSelected and closes the
 * screen.
 */
package com.apps.ips.rubricscorer3;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class OtherApps extends AppCompatActivity {

    String market;
    /**
     * Pixels per dp, used to turn every dp size below into pixels; at density 2, spacing becomes
     * 10 px.
     */
    float density;
    /**
     * screenWidthDp is the pixel width divided by density, so 1080 px at density 2.625 gives 411
     * dp.
     */
    int screenWidth, screenHeight, screenWidthDp;
    int spacing;
    /**
     * Compared with "phone" and "stablet" to decide whether orientation is locked.
     */
    String deviceType;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Make the background go to the edge of the screen
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        // Set up selection props for ripple effect
        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectable background so the resource id can later be set as each
        // row's background, which gives the ripple on touch.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        // Get the market id
        Bundle extras = getIntent().getExtras();
        // Both strings come from the caller's intent; deviceType is compared with equals right
        // below and market on every row tap.
        market = extras.getString("market");
        deviceType = extras.getString("deviceType");

        // Scale variables
        density = getResources().getDisplayMetrics().density;

        // Lock screen orientation for phones
        if(deviceType.equals("phone") || deviceType.equals("stablet")) {
            // SENSOR_PORTRAIT keeps the screen in portrait but still allows either portrait
            // direction.
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Get the width and height of the screen
        Point size = new Point();
        // Fills size with the display width and height in pixels; only the width feeds the layout
        // choices.
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // This dp width drives two thresholds below: over 500 dp widens the rows, and over 900 dp
        // switches to two columns.
        screenWidthDp = (int) (screenWidth / density);

        // Reusable spacing variable
        spacing = (int) (5 * density);

        // Create view objects
        ScrollView root = new ScrollView(this);
        // Keeps the scrollbar visible instead of letting it fade.
        root.setScrollbarFadingEnabled(false);
        LinearLayout two_col = new LinearLayout(this);
        two_col.setOrientation(LinearLayout.HORIZONTAL);
        two_col.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is 2 × spacing, which is 10 dp on every side.
        layout.setPadding(spacing*2, spacing*2, spacing*2, spacing*2);
        // Without clipping, the shadows of the elevated rows can draw into this padding instead of
        // being cut off.
        layout.setClipToPadding(false);

        // Create toolbar
        LinearLayout toolbarHolder = new LinearLayout(this);
        toolbarHolder.setOrientation(LinearLayout.VERTICAL);
        toolbarHolder.setBackgroundColor(ContextCompat.getColor(this,
                R.color.defaultBackground));
        Toolbar mToolbar = new Toolbar(OtherApps.this);
        mToolbar.setBackgroundColor(ContextCompat.getColor(OtherApps.this,
                R.color.defaultBackground));
        // Making this toolbar the action bar is what routes the menu inflation and the home arrow
        // through onCreateOptionsMenu and onOptionsItemSelected.
        this.setSupportActionBar(mToolbar);
        mToolbar.setTitle("");
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setTitle(getString(R.string.other_apps_text));
        toolbarHolder.addView(mToolbar);

        // With edge-to-edge on, content draws under the status bar, so this listener sets the
        // toolbar's top margin to the status bar height.
        ViewCompat.setOnApplyWindowInsetsListener(mToolbar, (v, insets) -> {

            // Get screen insets
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

            Log.e("TAP4", bars.top + "");
            Log.e("TAP4", navBars.bottom + "");

            // Update top margin
            ViewGroup.MarginLayoutParams mlc = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlc.topMargin = bars.top;
            v.setLayoutParams(mlc);

            // Returning CONSUMED stops the insets from being passed on to the toolbar's children.
            return WindowInsetsCompat.CONSUMED;

        });

        // Spacer
        TextView spacer = new TextView(this);
        // A blank 12 dp line that adds space above the first row.
        spacer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        spacer.setText(" ");
        layout.addView(spacer);

        // Mini-layouts
        LinearLayout[] selector = new LinearLayout[5];
        LinearLayout[] para = new LinearLayout[5];
        LinearLayout[] paraHolder = new LinearLayout[5];
        TextView[] paraTitle = new TextView[5];
        TextView[] paraPara = new TextView[5];
        ImageView[] paraPic = new ImageView[5];
        TextView[] paraLabel = new TextView[5];

        // Layout sizes
        int imgPad = (int) (density * 10);
        // Rows are 300 dp wide, or 400 dp once the screen is wider than 500 dp; at 411 dp they
        // stay 300 dp.
        int selectorWidth = (int) (density * 300);
        if(screenWidthDp > 500) {
            selectorWidth = (int) (density * 400);
        }

        // Make a selector for each app
        for (int i = 0; i < 5; i++) {

            // Make selection item
            selector[i] = new LinearLayout(this);
            selector[i].setGravity(Gravity.CENTER_VERTICAL);
            selector[i].setLayoutParams(
                    new LinearLayout.LayoutParams(selectorWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            selector[i].setBackgroundResource(R.drawable.drawable_rounded);
            // MULTIPLY tints the rounded drawable with the selectorUnselected color while keeping
            // its shape.
            selector[i].getBackground().setColorFilter(ContextCompat.getColor(this,
                    R.color.selectorUnselected),
                    PorterDuff.Mode.MULTIPLY);
            // Elevation is given in pixels, so this shadow is not scaled by density.
            selector[i].setElevation(5.0f);

            // Make mini-layouts
            para[i] = new LinearLayout(this);
            para[i].setOrientation(LinearLayout.HORIZONTAL);
            para[i].setGravity(Gravity.CENTER_VERTICAL);
            para[i].setBackgroundColor(Color.WHITE);
            para[i].setPadding(spacing, spacing * 2, spacing, spacing * 2);
            para[i].setClickable(true);
            // This background replaces the white one set above, giving the row the theme's ripple
            // when pressed.
            para[i].setBackgroundResource(outValue.resourceId);

            // Make column for title and text
            paraHolder[i] = new LinearLayout(this);
            paraHolder[i].setOrientation(LinearLayout.VERTICAL);
            paraHolder[i].setGravity(Gravity.CENTER_VERTICAL);

            // Make label above title
            paraLabel[i] = new TextView(this);
            // The label holds only a space; at 14 dp it works as a vertical gap between rows.
            paraLabel[i].setText(" ");
            paraLabel[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

            // Create items inside mini layouts
            paraTitle[i] = new TextView(this);
            paraTitle[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            paraTitle[i].setTextColor(ContextCompat.getColor(this, R.color.primaryTextSelect));

            // Add text
            paraPara[i] = new TextView(this);
            paraPara[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            paraPara[i].setTextColor(ContextCompat.getColor(this, R.color.secondaryText));

            // Add button image
            paraPic[i] = new ImageView(this);
            paraPic[i].setPadding(imgPad, imgPad, imgPad, imgPad);
            // The icon is added before the text column, so it sits to the left of the title and
            // description.
            para[i].addView(paraPic[i]);

            // Add items to mini-layouts
            para[i].addView(paraHolder[i]);
            paraHolder[i].addView(paraTitle[i]);
            paraHolder[i].addView(paraPara[i]);
            selector[i].addView(para[i]);

        } // end creating app selectors

        // Set button for teacher aide app
        para[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String taproUri = "";
                // market must not be null here, since equals is called on it.
                if (market.equals("Google")) {
                    taproUri = "market://details?id=com.apps.ips.teacheraidepro4";
                } else if (market.equals("Amazon")) {
                    taproUri = "amzn://apps/android?p=com.apps.ips.teacheraidepro4";
                }
                // ACTION_VIEW hands the link to whichever installed app handles that scheme,
                // normally the store app.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(taproUri)));
            }
        });

        // Set button for plan a year app
        para[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pyUri = "";
                if (market.equals("Google")) {
                    pyUri = "market://details?id=com.apps.ips.classplanner3";
                } else if (market.equals("Amazon")) {
                    pyUri = "amzn://apps/android?p=com.apps.ips.classplanner3";
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pyUri)));
            }
        });

        // Set button for random student app
        para[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String rsaUri = "";
                if (market.equals("Google")) {
                    rsaUri = "market://details?id=com.apps.ips.randomstudent3";
                } else if (market.equals("Amazon")) {
                    rsaUri = "amzn://apps/android?p=com.apps.ips.randomstudent3";
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rsaUri)));
            }
        });

        // Set button for notepad app
        para[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tnaUri = "";
                if (market.equals("Google")) {
                    tnaUri = "market://details?id=com.apps.ips.teachernotes3";
                } else if (market.equals("Amazon")) {
                    tnaUri = "amzn://apps/android?p=com.apps.ips.teachernotes3";
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tnaUri)));
            }
        });

        // Set button for task tracker app
        para[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uri = "";
                // Same market choice as the other rows, written as a switch; with no matching
                // case, uri stays an empty string.
                switch(market) {
                    case "Google":
                        uri = "market://details?id=com.apps.ips.dailytasktracker3";
                        break;
                    case "Amazon":
                        uri = "amzn://apps/android?p=com.apps.ips.dailytasktracker3"; }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            }
        });

        // Icons and texts are set by index, so each one must match the package opened by the
        // listener at the same index.
        paraPic[0].setImageResource(R.drawable.ic_taproicon);
        // The two leading spaces separate the title from the icon.
        paraTitle[0].setText("  " + getString(R.string.teaching_aide_pro_4));
        paraPara[0].setText(getString(R.string.teaching_aide_description_short));
        paraPic[1].setImageResource(R.drawable.ic_planicon);
        paraTitle[1].setText("  " + getString(R.string.plan_a_year));
        paraPara[1].setText(getString(R.string.plan_description_short));
        paraPic[2].setImageResource(R.drawable.ic_studenticon);
        paraTitle[2].setText("  " + getString(R.string.random_student));
        paraPara[2].setText(getString(R.string.other_apps_short_description));
        paraPic[3].setImageResource(R.drawable.ic_notesicon);
        paraTitle[3].setText("  " + getString(R.string.tablet_notepad));
        paraPara[3].setText(getString(R.string.tablet_notepad_description_short));
        paraPic[4].setImageResource(R.drawable.ic_tasktrackericon);
        paraTitle[4].setText("  " + getString(R.string.task_tracker));
        paraPara[4].setText(getString(R.string.task_tracker_description_short));

        // On tablets, have two columns
        int padding = (int) (density * 10);
        // Above 900 dp two columns are used; for example, 1280 px at density 1 is 1280 dp.
        if(screenWidthDp > 900) {

            LinearLayout two_col_left = new LinearLayout(this);
            two_col_left.setOrientation(LinearLayout.VERTICAL);
            // Padding is 10 dp, and with clipping off the row shadows can show inside it.
            two_col_left.setPadding(padding, padding, padding, padding);
            two_col_left.setClipToPadding(false);
            LinearLayout two_col_right = new LinearLayout(this);
            two_col_right.setOrientation(LinearLayout.VERTICAL);
            // The right column gets double left padding to widen the gap from the left column.
            two_col_right.setPadding(padding * 2, padding, padding, padding * 2);
            two_col_right.setClipToPadding(false);
            LinearLayout two_col_container = new LinearLayout(this);
            two_col_container.setOrientation(LinearLayout.HORIZONTAL);
            two_col_container.setClipToPadding(false);

            // Add everything into the layouts
            two_col_container.addView(two_col_left);
            two_col_container.addView(two_col_right);
            // paraLabel[0] goes into the outer horizontal row beside the column container, not
            // into a column.
            two_col.addView(paraLabel[0]);
            // The left column holds rows 0 to 2, each preceded by its label gap except the first.
            two_col_left.addView(selector[0]);
            two_col_left.addView(paraLabel[1]);
            two_col_left.addView(selector[1]);
            two_col_left.addView(paraLabel[2]);
            two_col_left.addView(selector[2]);
            // The right column holds rows 3 and 4, with paraLabel[3] placed between them as the
            // gap.
            two_col_right.addView(selector[3]);
            two_col_right.addView(paraLabel[3]);
            two_col_right.addView(selector[4]);
            two_col.addView(two_col_container);

        } else {

            // Single column
            layout.addView(paraLabel[0]);
            layout.addView(selector[0]);
            layout.addView(paraLabel[1]);
            layout.addView(selector[1]);
            layout.addView(paraLabel[2]);
            layout.addView(selector[2]);
            layout.addView(paraLabel[3]);
            layout.addView(selector[3]);
            layout.addView(paraLabel[4]);
            layout.addView(selector[4]);

        } // end putting everything together

        // Add to master layout
        two_col.addView(layout);
        root.addView(two_col);
        toolbarHolder.addView(root);
        // toolbarHolder stacks the toolbar above the scroll view and becomes the whole screen.
        setContentView(toolbarHolder);

    } // end onCreate method


    /**
     * Inflates the menu into the toolbar, which was made the action bar in onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_other_apps, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


}
