/*
 * Builds the settings screen in code: a toolbar over a scrolling column of tappable rows in three
 * groups. Each row opens another activity of the app or sends a view intent for an outside page.
 * onCreate reads the device type and market strings from the launching intent and turns the screen
 * density into pixel sizes. It then builds every row from the same wrapper, ripple layout, icon
 * and two-line text pattern, and adds the rows in display order. Density, device type and market
 * stay in fields so the click listeners, which run later, can forward them as extras; a Play
 * services check decides whether the Google settings row is shown.
 */
package com.apps.ips.rubricscorer3;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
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

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class SettingsMain extends AppCompatActivity {


    /**
     * Opened in onCreate on the "UserDB" preferences file.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    /**
     * MODE_PRIVATE keeps the preferences file readable only by this app.
     */
    int preferenceMode = Activity.MODE_PRIVATE;
    /**
     * Copied from the launching intent's extras and passed on unchanged to the screens the rows
     * open; a string extra that was not supplied reads as null.
     */
    String deviceType, market;
    Display display;
    /**
     * Pixels per dp. It turns dp sizes into pixels and is passed on as the float extra "scale".
     */
    float density;
    /**
     * All are in pixels except screenWidthDp. spacing is the 5dp unit, and every padding in the
     * rows is a multiple of it.
     */
    int screenWidth, screenHeight, screenWidthDp, spacing;

    /**
     * Reports whether Google Play services can be used now. A user-recoverable error code returns
     * false at once, and any other code returns false unless it is SUCCESS, so the result is true
     * only for SUCCESS. No dialog is offered for recoverable errors; the caller just leaves out
     * the row that depends on the services.
     */
    private boolean isPlayServicesAvailable() {

        // The check uses this activity as its context and runs again on each call; onCreate calls
        // it once while building the list.
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (GooglePlayServicesUtil.isUserRecoverableError(result)) {

            return false;

        } else {

            if (result != ConnectionResult.SUCCESS) return false;
        }

        return true;
    }


    /**
     * Builds the whole view tree in code and sets it as the content; no layout resource is
     * inflated. The steps run in a fixed order: read the extras and screen metrics, create and
     * attach the toolbar, build the eight rows, add them to the scroll column, and set the content
     * view last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is turned on before super.onCreate so the window draws behind the system
        // bars. The insets listener on the toolbar below then moves the toolbar clear of the
        // status bar.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("UserDB", preferenceMode);
        preferencesEditor = preferences.edit();

        TypedValue typedValue = new TypedValue();
        // Resolves the theme's selectableItemBackground attribute into typedValue. Its resourceId
        // later becomes the background of every clickable row, so taps show the theme's pressed
        // feedback; it must be resolved before any row is built.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);

        Bundle extras = getIntent().getExtras();

        // These two strings are read once here and used later by the click listeners.
        deviceType = extras.getString("deviceType");
        market = extras.getString("market");
        density = getResources().getDisplayMetrics().density;
        // Converts 5dp to pixels. At density 2.0, spacing is 10, so the icon's side padding
        // (spacing*6) is 60px and the text's left padding (spacing*3) is 30px; the cast truncates,
        // so density 1.5 gives 7, not 7.5.
        spacing = (int) (5 * density);

        Point size = new Point();
        display = getWindowManager().getDefaultDisplay();
        // Fills size with the display's width and height in pixels; only the width shapes the
        // layout below.
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // The width in dp picks the list's side padding further down. For example, 1600px at
        // density 2.0 gives 800dp, which counts as a wide screen.
        screenWidthDp = (int) (screenWidth / density);

        // The toolbar is made in code and later added as the root layout's first child.
        final Toolbar toolbar = new Toolbar(SettingsMain.this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        // setSupportActionBar must come before getSupportActionBar; the getter then returns the
        // action bar that wraps this toolbar.
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        // The up arrow switched on here sends android.R.id.home, which onOptionsItemSelected
        // handles.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Set after the action bar options, so the settings string is the last title written to
        // the toolbar.
        toolbar.setTitle(getString(R.string.settings));

        // Root column, with the toolbar on top and the scroll view beneath it.
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        // push the toolbar below the system bars
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, wi) -> {
            // Only the status bar inset is read, and it becomes the toolbar's top margin; a 24dp
            // status bar at density 2.0 gives a topMargin of 48. The cast works because adding the
            // toolbar to the LinearLayout gives it LinearLayout.LayoutParams, a MarginLayoutParams
            // subclass.
            Insets i = wi.getInsets(WindowInsetsCompat.Type.statusBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
            mlp.topMargin = i.top;
            // Setting the params again requests a layout pass, so the changed margin takes effect.
            v.setLayoutParams(mlp);
            // Returning CONSUMED stops the insets from being passed on to the toolbar's own
            // children.
            return WindowInsetsCompat.CONSUMED;
        });

        layout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        layout.addView(toolbar);

        // Every row and its wrapper are 70dp tall, which is 140px at density 2.0.
        int height = (int) (70 * density);

        /************************ SUBSCRIPTION *******************************/

        LinearLayout subInfoWrapper = new LinearLayout(this);
        // Every row uses the same three levels: a wrapper with a white background drawable, a
        // clickable horizontal layout with the ripple background, and inside it an icon next to a
        // column holding the title and subtitle. The view_white_top, view_white and
        // view_white_bottom drawables follow the row's place in its group: first, middle or last.
        subInfoWrapper.setOrientation(LinearLayout.VERTICAL);
        subInfoWrapper.setBackgroundResource(R.drawable.view_white_top);
        subInfoWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        // Clipping to the outline bounds the child layout, and so its pressed feedback, to the
        // outline of the wrapper's background drawable.
        subInfoWrapper.setClipToOutline(true);

        LinearLayout subInfoLayout = new LinearLayout(this);
        subInfoLayout.setOrientation(LinearLayout.HORIZONTAL);
        subInfoLayout.setGravity(Gravity.CENTER_VERTICAL);
        subInfoLayout.setClickable(true);
        // The ripple is on this inner layout, not the wrapper, so the wrapper's drawable stays as
        // the visible card behind it.
        subInfoLayout.setBackgroundResource(typedValue.resourceId);
        subInfoLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

        ImageView subInfoImage = new ImageView(this);
        subInfoImage.setImageDrawable(getDrawable(R.drawable.subscription));
        // MULTIPLY tints the icon toward dark_grey. Every row icon gets the same filter and
        // padding.
        subInfoImage.setColorFilter(ContextCompat.getColor(this, R.color.dark_grey), android.graphics.PorterDuff.Mode.MULTIPLY);
        // Six spacing units left and right and one unit top and bottom; at spacing 10 the icon has
        // 60px on each side.
        subInfoImage.setPadding(spacing * 6, spacing, spacing * 6, spacing);

        LinearLayout subInfoInner = new LinearLayout(this);
        subInfoInner.setGravity(Gravity.CENTER_VERTICAL);
        subInfoInner.setOrientation(LinearLayout.VERTICAL);
        // MATCH_PARENT both ways lets the text column take the rest of the row after the icon.
        subInfoInner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        final TextView subInfoTitle = new TextView(this);
        subInfoTitle.setPadding(spacing * 3, 0, spacing, 0);
        subInfoTitle.setTextSize(18);
        subInfoTitle.setText(getString(R.string.subscription_title));

        TextView subInfoSubTitle = new TextView(this);
        subInfoSubTitle.setPadding(spacing * 3, 0, spacing, 0);
        subInfoSubTitle.setTextColor(ContextCompat.getColor(this, R.color.new_grey));
        subInfoSubTitle.setTextSize(14);
        subInfoSubTitle.setText(getString(R.string.subscription_desc));

        subInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the subscription screen with density as the float extra "scale", plus
                // deviceType and market. The fields are read at tap time, so the listener sees the
                // values onCreate stored.
                Intent newLayout = new Intent(getApplicationContext(), SettingsSubscription.class);
                newLayout.putExtra("scale", density);
                newLayout.putExtra("deviceType", deviceType);
                newLayout.putExtra("market", market);
                startActivity(newLayout);
            }
        });

        // The order of these addView calls sets the on-screen order: title above subtitle, and the
        // icon to the left of the text column.
        subInfoInner.addView(subInfoTitle);
        subInfoInner.addView(subInfoSubTitle);
        subInfoWrapper.addView(subInfoLayout);
        subInfoLayout.addView(subInfoImage);
        subInfoLayout.addView(subInfoInner);

        /***************************** SIGN IN/OUT ***************************************/

        LinearLayout signInOutWrapper = new LinearLayout(this);
        signInOutWrapper.setOrientation(LinearLayout.VERTICAL);
        signInOutWrapper.setBackgroundResource(R.drawable.view_white_bottom);
        signInOutWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        signInOutWrapper.setClipToOutline(true);

        LinearLayout signInOutLayout = new LinearLayout(this);
        signInOutLayout.setOrientation(LinearLayout.HORIZONTAL);
        signInOutLayout.setGravity(Gravity.CENTER_VERTICAL);
        signInOutLayout.setClickable(true);
        signInOutLayout.setBackgroundResource(typedValue.resourceId);
        signInOutLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

        ImageView signInOutImage = new ImageView(this);
        signInOutImage.setImageDrawable(getDrawable(R.drawable.signout));
        signInOutImage.setColorFilter(ContextCompat.getColor(this, R.color.dark_grey), android.graphics.PorterDuff.Mode.MULTIPLY);
        signInOutImage.setPadding(spacing * 6, spacing, spacing * 6, spacing);


        LinearLayout signInOutInner = new LinearLayout(this);
        signInOutInner.setGravity(Gravity.CENTER_VERTICAL);
        signInOutInner.setOrientation(LinearLayout.VERTICAL);
        signInOutInner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        final TextView signInOutTitle = new TextView(this);
        signInOutTitle.setPadding(spacing * 3, 0, spacing, 0);
        signInOutTitle.setTextSize(18);
        signInOutTitle.setTextColor(ContextCompat.getColor(this, R.color.black));
        signInOutTitle.setText(getString(R.string.sign_in_gplus));

        TextView signInOutSubTitle = new TextView(this);
        signInOutSubTitle.setPadding(spacing * 3, 0, spacing, 0);
        signInOutSubTitle.setTextColor(Color.rgb(120, 120, 120));
        signInOutSubTitle.setTextSize(14);
        signInOutSubTitle.setText(getString(R.string.sync));

        signInOutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sign-in screen gets only the market extra.
                Intent newLayout = new Intent(getApplicationContext(), SignIn.class);
                newLayout.putExtra("market", market);
                startActivity(newLayout);
            }
        });

        signInOutInner.addView(signInOutTitle);
        signInOutInner.addView(signInOutSubTitle);
        signInOutWrapper.addView(signInOutLayout);
        signInOutLayout.addView(signInOutImage);
        signInOutLayout.addView(signInOutInner);

        /***************************** SETTINGS **************************************/

        LinearLayout settingsWrapper = new LinearLayout(this);
        settingsWrapper.setOrientation(LinearLayout.VERTICAL);
        settingsWrapper.setBackgroundResource(R.drawable.view_white_top);
        settingsWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        settingsWrapper.setClipToOutline(true);

        LinearLayout settingsLayout = new LinearLayout(this);
        settingsLayout.setOrientation(LinearLayout.HORIZONTAL);
        settingsLayout.setGravity(Gravity.CENTER_VERTICAL);
        settingsLayout.setClickable(true);
        settingsLayout.setBackgroundResource(typedValue.resourceId);
        settingsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        settingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The display settings screen gets scale and deviceType but not market.
                Intent newLayout = new Intent(getApplicationContext(), SettingsMainDisplay.class);
                newLayout.putExtra("scale", density);
                newLayout.putExtra("deviceType", deviceType);
                startActivity(newLayout);
            }
        });

        LinearLayout settingsInner = new LinearLayout(this);
        settingsInner.setGravity(Gravity.CENTER_VERTICAL);
        settingsInner.setOrientation(LinearLayout.VERTICAL);
        settingsInner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        ImageView settingsImage = new ImageView(this);
        settingsImage.setImageDrawable(getDrawable(R.drawable.grid));
        settingsImage.setColorFilter(ContextCompat.getColor(this, R.color.dark_grey), android.graphics.PorterDuff.Mode.MULTIPLY);
        settingsImage.setPadding(spacing * 6, spacing, spacing * 6, spacing);

        TextView settingsTitle = new TextView(this);
        settingsTitle.setPadding(spacing * 3, 0, spacing, 0);
        settingsTitle.setTextSize(18);
        settingsTitle.setText(getString(R.string.display));

        TextView settingsSubTitle = new TextView(this);
        settingsSubTitle.setPadding(spacing * 3, 0, spacing, 0);
        settingsSubTitle.setTextColor(ContextCompat.getColor(this, R.color.new_grey));
        settingsSubTitle.setTextSize(14);
        settingsSubTitle.setText(getString(R.string.display_desc));

        settingsInner.addView(settingsTitle);
        settingsInner.addView(settingsSubTitle);
        settingsWrapper.addView(settingsLayout);
        settingsLayout.addView(settingsImage);
        settingsLayout.addView(settingsInner);

        /************************** HEADER LAYOUT ***************************************/

        LinearLayout headerWrapper = new LinearLayout(this);
        headerWrapper.setOrientation(LinearLayout.VERTICAL);
        // The plain view_white background marks a middle row, between the display row and the
        // Google services row.
        headerWrapper.setBackgroundResource(R.drawable.view_white);
        headerWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        headerWrapper.setClipToOutline(true);

        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        headerLayout.setClickable(true);
        headerLayout.setBackgroundResource(typedValue.resourceId);
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The PDF header screen gets only the scale extra.
                Intent newLayout = new Intent(getApplicationContext(), SettingsPDFHeader.class);
                newLayout.putExtra("scale", density);
                startActivity(newLayout);
            }
        });

        ImageView headerImage = new ImageView(this);
        headerImage.setImageDrawable(getDrawable(R.drawable.document));
        headerImage.setColorFilter(ContextCompat.getColor(this, R.color.dark_grey), android.graphics.PorterDuff.Mode.MULTIPLY);
        headerImage.setPadding(spacing * 6, spacing, spacing * 6, spacing);


        LinearLayout headerInner = new LinearLayout(this);
        headerInner.setGravity(Gravity.CENTER_VERTICAL);
        headerInner.setOrientation(LinearLayout.VERTICAL);
        headerInner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView headerTitle = new TextView(this);
        headerTitle.setPadding(spacing * 3, 0, spacing, 0);
        headerTitle.setTextColor(ContextCompat.getColor(this, R.color.black));
        headerTitle.setTextSize(18);
        headerTitle.setText(getString(R.string.pdf_header));

        TextView headerSubTitle = new TextView(this);
        headerSubTitle.setPadding(spacing * 3, 0, spacing, 0);
        headerSubTitle.setTextColor(ContextCompat.getColor(this, R.color.new_grey));
        headerSubTitle.setTextSize(14);
        headerSubTitle.setText(getString(R.string.pdf_header_desc));

        headerInner.addView(headerTitle);
        headerInner.addView(headerSubTitle);
        headerWrapper.addView(headerLayout);
        headerLayout.addView(headerImage);
        headerLayout.addView(headerInner);

        /***************************** OTHER **************************************/

        LinearLayout otherWrapper = new LinearLayout(this);
        otherWrapper.setOrientation(LinearLayout.VERTICAL);
        // The bottom background closes the group that starts with the display row. This row is
        // added only when Play services are available.
        otherWrapper.setBackgroundResource(R.drawable.view_white_bottom);
        otherWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        otherWrapper.setClipToOutline(true);

        LinearLayout otherLayout = new LinearLayout(this);
        otherLayout.setOrientation(LinearLayout.HORIZONTAL);
        otherLayout.setGravity(Gravity.CENTER_VERTICAL);
        otherLayout.setClickable(true);
        otherLayout.setBackgroundResource(typedValue.resourceId);
        otherLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        otherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the Google services settings screen with scale and deviceType.
                Intent newLayout = new Intent(getApplicationContext(), SettingsGoogleServices.class);
                newLayout.putExtra("scale", density);
                newLayout.putExtra("deviceType", deviceType);
                startActivity(newLayout);

            }
        });

        ImageView otherImage = new ImageView(this);
        otherImage.setImageDrawable(getDrawable(R.drawable.google));
        otherImage.setColorFilter(ContextCompat.getColor(this, R.color.dark_grey), android.graphics.PorterDuff.Mode.MULTIPLY);
        otherImage.setPadding(spacing * 6, spacing, spacing * 6, spacing);

        LinearLayout otherInner = new LinearLayout(this);
        otherInner.setGravity(Gravity.CENTER_VERTICAL);
        otherInner.setOrientation(LinearLayout.VERTICAL);
        otherInner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        final TextView otherTitle = new TextView(this);
        otherTitle.setPadding(spacing * 3, 0, spacing, 0);
        otherTitle.setTextSize(18);
        otherTitle.setText(getString(R.string.google_settings_title));

        TextView otherSubTitle = new TextView(this);
        otherSubTitle.setPadding(spacing * 3, 0, spacing, 0);
        otherSubTitle.setTextSize(14);
        otherSubTitle.setText(getString(R.string.google_settings_desc));
        otherSubTitle.setTextColor(ContextCompat.getColor(this, R.color.new_grey));

        otherInner.addView(otherTitle);
        otherInner.addView(otherSubTitle);
        otherWrapper.addView(otherLayout);
        otherLayout.addView(otherImage);
        otherLayout.addView(otherInner);

        /************************ CROSS PROMOS ***************************/

        LinearLayout crossPromoWrapper = new LinearLayout(this);
        crossPromoWrapper.setOrientation(LinearLayout.VERTICAL);
        crossPromoWrapper.setBackgroundResource(R.drawable.view_white_top);
        crossPromoWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        crossPromoWrapper.setClipToOutline(true);

        LinearLayout crossPromoLayout = new LinearLayout(this);
        crossPromoLayout.setOrientation(LinearLayout.HORIZONTAL);
        crossPromoLayout.setGravity(Gravity.CENTER_VERTICAL);
        crossPromoLayout.setClickable(true);
        crossPromoLayout.setBackgroundResource(typedValue.resourceId);
        crossPromoLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        crossPromoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the other-apps screen with market and deviceType but not scale.
                Intent newLayout = new Intent(getApplicationContext(), OtherApps.class);
                newLayout.putExtra("market", market);
                newLayout.putExtra("deviceType", deviceType);
                startActivity(newLayout);

            }
        });

        ImageView crossPromoImage = new ImageView(this);
        crossPromoImage.setImageDrawable(getDrawable(R.drawable.webapp));
        crossPromoImage.setColorFilter(ContextCompat.getColor(this, R.color.dark_grey), android.graphics.PorterDuff.Mode.MULTIPLY);
        crossPromoImage.setPadding(spacing * 6, spacing, spacing * 6, spacing);

        LinearLayout crossPromoInner = new LinearLayout(this);
        crossPromoInner.setGravity(Gravity.CENTER_VERTICAL);
        crossPromoInner.setOrientation(LinearLayout.VERTICAL);
        crossPromoInner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        final TextView crossPromoTitle = new TextView(this);
        crossPromoTitle.setPadding(spacing * 3, 0, spacing, 0);
        crossPromoTitle.setTextSize(18);
        crossPromoTitle.setText(getString(R.string.cross_promo_title));

        TextView crossPromoSubTitle = new TextView(this);
        crossPromoSubTitle.setPadding(spacing * 3, 0, spacing, 0);
        crossPromoSubTitle.setTextSize(14);
        crossPromoSubTitle.setText(getString(R.string.cross_promo_desc));
        crossPromoSubTitle.setTextColor(ContextCompat.getColor(this, R.color.new_grey));

        crossPromoInner.addView(crossPromoTitle);
        crossPromoInner.addView(crossPromoSubTitle);
        crossPromoWrapper.addView(crossPromoLayout);
        crossPromoLayout.addView(crossPromoImage);
        crossPromoLayout.addView(crossPromoInner);

        /************************ FACEBOOK *****************************/

        LinearLayout facebookWrapper = new LinearLayout(this);
        facebookWrapper.setOrientation(LinearLayout.VERTICAL);
        facebookWrapper.setBackgroundResource(R.drawable.view_white);
        facebookWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        facebookWrapper.setClipToOutline(true);

        LinearLayout facebookLayout = new LinearLayout(this);
        facebookLayout.setOrientation(LinearLayout.HORIZONTAL);
        facebookLayout.setGravity(Gravity.CENTER_VERTICAL);
        facebookLayout.setClickable(true);
        facebookLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        facebookLayout.setBackgroundResource(typedValue.resourceId);

        ImageView facebookImage = new ImageView(this);
        facebookImage.setImageDrawable(getDrawable(R.drawable.facebook_circle));
        facebookImage.setColorFilter(ContextCompat.getColor(this, R.color.dark_grey), android.graphics.PorterDuff.Mode.MULTIPLY);
        facebookImage.setPadding(spacing * 6, spacing, spacing * 6, spacing);

        LinearLayout facebookInner = new LinearLayout(this);
        facebookInner.setGravity(Gravity.CENTER_VERTICAL);
        facebookInner.setOrientation(LinearLayout.VERTICAL);
        facebookInner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        final TextView facebookTitle = new TextView(this);
        facebookTitle.setPadding(spacing * 3, 0, spacing, 0);
        facebookTitle.setTextSize(18);
        facebookTitle.setText(getString(R.string.fb));

        TextView facebookSubTitle = new TextView(this);
        facebookSubTitle.setPadding(spacing * 3, 0, spacing, 0);
        facebookSubTitle.setTextColor(ContextCompat.getColor(this, R.color.new_grey));
        facebookSubTitle.setTextSize(14);
        facebookSubTitle.setText(getString(R.string.fbLike));

        facebookLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // getApplicationInfo throws NameNotFoundException when the Facebook app's
                    // package is not installed, so reaching the next line means it is present and
                    // can take the fb scheme.
                    getPackageManager().getApplicationInfo("com.facebook.katana", 0);

                    // if the Facebook app is installed, use this intent
                    Uri uri = Uri.parse("fb://page/000000000000000");
                    // ACTION_VIEW with the app's own scheme lets the installed app open the page
                    // directly.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);

                } catch (PackageManager.NameNotFoundException e) {

                    // otherwise, go to the web page
                    Uri uri = Uri.parse("http://www.facebook.com/ExamplePage");
                    // Without the app, the same page opens as a web address, and the system picks
                    // the handler.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        });

        facebookInner.addView(facebookTitle);
        facebookInner.addView(facebookSubTitle);
        facebookWrapper.addView(facebookLayout);
        facebookLayout.addView(facebookImage);
        facebookLayout.addView(facebookInner);

        /************************ YOUTUBE *****************************/

        LinearLayout youtubeWrapper = new LinearLayout(this);
        youtubeWrapper.setOrientation(LinearLayout.VERTICAL);
        youtubeWrapper.setBackgroundResource(R.drawable.view_white_bottom);
        youtubeWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        youtubeWrapper.setClipToOutline(true);

        LinearLayout youtubeLayout = new LinearLayout(this);
        youtubeLayout.setOrientation(LinearLayout.HORIZONTAL);
        youtubeLayout.setGravity(Gravity.CENTER_VERTICAL);
        youtubeLayout.setClickable(true);
        youtubeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        youtubeLayout.setBackgroundResource(typedValue.resourceId);

        ImageView youtubeImage = new ImageView(this);
        youtubeImage.setImageDrawable(getDrawable(R.drawable.youtube_circle));
        youtubeImage.setColorFilter(ContextCompat.getColor(this, R.color.dark_grey), android.graphics.PorterDuff.Mode.MULTIPLY);
        youtubeImage.setPadding(spacing * 6, spacing, spacing * 6, spacing);

        LinearLayout youtubeInner = new LinearLayout(this);
        youtubeInner.setGravity(Gravity.CENTER_VERTICAL);
        youtubeInner.setOrientation(LinearLayout.VERTICAL);
        youtubeInner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView youtubeTitle = new TextView(this);
        youtubeTitle.setPadding(spacing * 3, 0, spacing, 0);
        youtubeTitle.setTextSize(18);
        youtubeTitle.setText(getString(R.string.yt));

        TextView youtubeSubtitle = new TextView(this);
        youtubeSubtitle.setPadding(spacing * 3, 0, spacing, 0);
        youtubeSubtitle.setTextColor(ContextCompat.getColor(this, R.color.new_grey));
        youtubeSubtitle.setTextSize(14);
        youtubeSubtitle.setText(getString(R.string.ytTutorials));

        youtubeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain view intent for the playlist; the system picks the handler, such as an
                // installed app or a browser.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.youtube.com/playlist?list=EXAMPLE_PLAYLIST_ID"));
                startActivity(intent);
            }
        });

        youtubeInner.addView(youtubeTitle);
        youtubeInner.addView(youtubeSubtitle);
        youtubeWrapper.addView(youtubeLayout);
        youtubeLayout.addView(youtubeImage);
        youtubeLayout.addView(youtubeInner);

        /********************* MISC assigned to all titles ******************/

        settingsTitle.setTextColor(ContextCompat.getColor(this, R.color.black));
        // With the line above, these give the row titles one shared black colour; the sign-in
        // title was already coloured when it was created.
        headerTitle.setTextColor(ContextCompat.getColor(this, R.color.black));
        subInfoTitle.setTextColor(ContextCompat.getColor(this, R.color.black));
        crossPromoTitle.setTextColor(ContextCompat.getColor(this, R.color.black));
        facebookTitle.setTextColor(ContextCompat.getColor(this, R.color.black));
        youtubeTitle.setTextColor(ContextCompat.getColor(this, R.color.black));
        otherTitle.setTextColor(ContextCompat.getColor(this, R.color.black));

        /************************ PUT IT IN THE LAYOUT IN PROPER ORDER *****************/

        ScrollView scrollView = new ScrollView(this);
        // A ScrollView takes one direct child, so all rows and section views go into this one
        // vertical column.
        LinearLayout scrollLayout = new LinearLayout(this);
        scrollLayout.setOrientation(LinearLayout.VERTICAL);

        // Screens wider than 720dp get side padding of a tenth of the pixel width. For example,
        // 1600px gives 160px per side, leaving 1280px for the rows; narrower screens get three
        // spacing units, which is 30px at density 2.0.
        if (screenWidthDp > 720) {

            scrollLayout.setPadding(screenWidth / 10, 0, screenWidth / 10, 0);
            // With clipping off, children can draw into the padding and past their own bounds
            // instead of being cut at the column's edge.
            scrollLayout.setClipToPadding(false);
            scrollLayout.setClipChildren(false);

        } else {

            scrollLayout.setPadding(spacing * 3, 0, spacing * 3, 0);
        }

        // The order of the addView calls is the order on screen: subscription and sign-in first,
        // then the settings group, then the other group.
        scrollLayout.addView(subInfoWrapper);
        scrollLayout.addView(signInOutWrapper);

        /************************ SETTINGS CATEGORY ************************************/

        TextView titleTextView = new TextView(this);
        // A TextView with no text set in this method, placed between the account rows and the
        // settings group.
        scrollLayout.addView(titleTextView);
        scrollLayout.addView(settingsWrapper);
        scrollLayout.addView(headerWrapper);
        // The Google services row is added only when the check returns true; otherwise the group
        // ends at the PDF header row.
        if (isPlayServicesAvailable()) scrollLayout.addView(otherWrapper);

            /************************* OTHER CATEGORY ****************************************/

        TextView titleTextView2 = new TextView(this);
        // A second TextView with no text set here, placed before the cross-promo, Facebook and
        // YouTube rows.
        scrollLayout.addView(titleTextView2);
        scrollLayout.addView(crossPromoWrapper);
        scrollLayout.addView(facebookWrapper);
        scrollLayout.addView(youtubeWrapper);


        scrollView.addView(scrollLayout);

        // The scroll view is the root's second child, below the toolbar, so the toolbar stays put
        // while the rows scroll.
        layout.addView(scrollView);

        // Set last, so the finished tree is attached at once; the toolbar's insets listener runs
        // when the window dispatches insets to it.
        setContentView(layout);

    }

    /**
     * Inflates settings_menu into the toolbar that serves as the action bar; returning true makes
     * the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_menu, menu);

        return true;
    }

    /**
     * Only the up arrow is handled: android.R.id.home finishes this activity and returns to the
     * one below it. Every item, home included, still goes to the superclass, and its result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) finish();

        return super.onOptionsItemSelected(item);
    }

}
