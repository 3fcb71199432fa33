/*
 * Builds a subscription screen in code that offers a monthly plan, and an annual plan on the
 * "Google" market, through the RevenueCat Purchases SDK, with restore and manage-subscription
 * actions. onCreate reads the layout scale, device type and market from the launching Intent,
 * builds the whole view tree, attaches the click handlers and starts an asynchronous offerings
 * request. That request fills in the prices and the products the cards buy. Purchase and restore
 * callbacks check for an active "Premium" entitlement; on success they hide the plan cards, show
 * the premium label and set the subscribed flag on the application object. onStart uses every view
 * onCreate created and resets their visibility, first from that flag and then from fresh customer
 * info.
 */
package com.apps.ips.rubricscorer3;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.Callback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.BillingFeature;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.Locale;
import java.util.Objects;

/**
 * Most fields are views or layout values that onCreate creates and that click handlers, SDK
 * callbacks and onStart read later. onCreate rebuilds all of them each time; no field is read back
 * from the saved state.
 */
public class SettingsSubscription extends AppCompatActivity {
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    int prefsMode = Context.MODE_PRIVATE;
    /**
     * Display density factor supplied by the launching screen; multiplying a dp size by it gives
     * pixels, so 450 dp at scale 2.0 is 900 px.
     */
    float scale;
    /**
     * Only the values "phone" and "stablet" lock the screen to portrait; any other value leaves
     * orientation unchanged.
     */
    String deviceType;
    /**
     * Chooses the store flow. "Google" gets the billing check, the annual card and the extra
     * monthly rows, "Amazon" buys directly, and "SS" only changes the intro text. Any other value
     * makes the purchase and restore clicks do nothing when online.
     */
    String market;
    /**
     * Base spacing in pixels, scale*5 truncated; at scale 2.625 it is 13, and most paddings are
     * multiples of it.
     */
    int paddingUnit;
    int screenWidth;
    int screenHeight;
    /**
     * Screen width in dp, used to pick the text size and whether the content is centred in a
     * fixed-width column.
     */
    int screenWidthDp;
    /**
     * Text size in sp for the intro, premium label and buttons: 14 below 350 dp width, else 16.
     */
    int baseTextSize;

    /**
     * Kept as a field because the purchase, restore and onStart callbacks show or hide it together
     * with annualCard, premiumLabel and restoreButton.
     */
    LinearLayout monthlyCard;
    TextView monthlyPriceText;
    TextView monthlyPriceLabel;

    LinearLayout annualCard;
    TextView annualPriceText;
    TextView annualMonthlyPriceText;

    TextView restoreButton;

    /**
     * Null until the getOfferings callback stores them. The card click handlers read these fields
     * at click time, so a click buys whatever product has been stored by then.
     */
    StoreProduct monthlyProduct;
    StoreProduct annualProduct;

    /**
     * Hidden at first. It is shown in place of the cards when the "Premium" entitlement is active.
     */
    TextView premiumLabel;

    /**
     * The application object cast to GlobalVar. It holds the subscribed flag that the success
     * callbacks set and that onStart reads.
     */
    GlobalVar app;

    /**
     * Returns false when there is no active network or the active one is not connected. Every
     * purchase and restore click checks this before calling the SDK.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(this.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * Single-button dialog used for the no-internet, billing-unavailable and restore-result
     * messages. The button's listener is empty because the dialog button already dismisses the
     * dialog.
     */
    public void showAlert(String title, String message) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle(title);
        dlgAlert.setMessage(message);
        dlgAlert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dlgAlert.show();
    }

    /**
     * Builds the screen in code, with no layout resource, and must run before onStart, which
     * touches the cards, label and restore button.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Called before super.onCreate so that content draws behind the system bars. That is why
        // the insets listener below moves the toolbar down.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        app = (GlobalVar) getApplicationContext();






        // Resolves the theme's selectable background once; its resourceId later gives the restore
        // and manage buttons touch feedback.
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();
        // The Intent must carry extras, and deviceType and market must be non-null, since both are
        // compared with equals on the instance itself.
        Bundle bundle = getIntent().getExtras();
        scale = bundle.getFloat("scale");
        deviceType = bundle.getString("deviceType");
        market = bundle.getString("market");
        paddingUnit = (int)(scale*5);



        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }



        Point size = new Point();
        // Fills size with the display width and height in pixels; the width drives the dp
        // conversion and side padding below.
        getWindowManager().getDefaultDisplay().getSize(size);

        screenWidth = size.x;
        screenHeight = size.y;

        // For example, 1080 px at scale 2.625 gives 411 dp, so baseTextSize becomes 16 and the
        // narrow-padding branch is used.
        screenWidthDp = (int)(screenWidth/scale);


        LinearLayout base = new LinearLayout(this);
        base.setOrientation(LinearLayout.VERTICAL);
        base.setGravity(Gravity.CENTER_HORIZONTAL);
        base.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMainBackground));

        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);

        if (screenWidthDp < 350) {
            baseTextSize = 14;
        } else {
            baseTextSize = 16;
        }

        // On screens wider than 600 dp the content becomes a centred 450 dp column. At 1600 px and
        // scale 2.0, that is 800 dp, a 900 px column and 350 px of padding on each side.
        if (screenWidthDp > 600) {
            int mainViewWidth = (int)(450*scale);
            int sidePadding = (screenWidth - mainViewWidth)/2;

            main.setPadding(sidePadding, paddingUnit, sidePadding, paddingUnit);
        } else {
            main.setPadding((paddingUnit*4), 0, (paddingUnit*4), 0);
        }
        // Lets children draw into the padding, so the elevated cards' shadows are not cut off at
        // the edges.
        main.setClipToPadding(false);




        final Toolbar myToolbar = new Toolbar(this);
        myToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMainBackground));
        // Installs the toolbar as the action bar so the up arrow is shown; onOptionsItemSelected
        // handles it by finishing.
        setSupportActionBar(myToolbar);
        myToolbar.setTitle("");
        // With title display turned off, the toolbar shows no text even though a title is set
        // below.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.SubscriptionActivityTitle));

        base.addView(myToolbar);

        // Push the toolbar below the system bars
        ViewCompat.setOnApplyWindowInsetsListener(myToolbar, (v, insets) -> {
            // Only the status bar's top inset is applied, as the toolbar's top margin, so the
            // toolbar starts below the status bar.
            Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            Log.e("TAP4", systemBarInsets.top+"");

            // The navigation bar inset is only read for the log line; no bottom margin or padding
            // is set from it.
            Insets navigationBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

            Log.e("TAP4", navigationBarInsets.bottom+"");

            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = systemBarInsets.top;
            v.setLayoutParams(mlp);

            // Returning CONSUMED stops the insets from being passed on to other views.
            return WindowInsetsCompat.CONSUMED;
        });






        TextView introText = new TextView(this);
        introText.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize-1);
        introText.setTextColor(ContextCompat.getColor(this, R.color.colorFormText));
        // "Google" and "SS" share one intro string; every other market, including "Amazon", gets
        // the other one.
        if (market.equals("Google") || market.equals("SS")) {
            introText.setText(getString(R.string.SubscriptionText5));
        } else {
            introText.setText(getString(R.string.SubscriptionText4));
        }
        introText.setPadding(paddingUnit*3, paddingUnit*2, paddingUnit*3, paddingUnit);

        // Horizontal row holding the monthly card and, on "Google" only, a spacer and the annual
        // card.
        LinearLayout priceLayoutHolder = new LinearLayout(this);
        priceLayoutHolder.setOrientation(LinearLayout.HORIZONTAL);
        priceLayoutHolder.setGravity(Gravity.CENTER);
        priceLayoutHolder.setPadding(0, paddingUnit, 0, paddingUnit*2);
        priceLayoutHolder.setClipToPadding(false);



        LinearLayout premiumLayoutHolder = new LinearLayout(this);
        premiumLayoutHolder.setOrientation(LinearLayout.VERTICAL);
        premiumLayoutHolder.setGravity(Gravity.CENTER_VERTICAL);
        premiumLayoutHolder.setPadding(paddingUnit*3, paddingUnit*2, paddingUnit, paddingUnit);


        // Sits below the card row in mainHolder, so when the cards are hidden the label takes
        // their place.
        premiumLabel = new TextView(this);
        premiumLabel.setText(getString(R.string.premium));
        premiumLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize+2);
        premiumLabel.setPadding(paddingUnit*4, 0, 0, 0);

        premiumLabel.setTextColor(ContextCompat.getColor(this, 2131099665));

        premiumLabel.setVisibility(View.GONE);

        premiumLayoutHolder.addView(premiumLabel);

        monthlyCard = new LinearLayout(this);
        monthlyCard.setOrientation(LinearLayout.VERTICAL);
        monthlyCard.setBackgroundResource(R.drawable.subcard);
        monthlyCard.setGravity(Gravity.CENTER);
        monthlyCard.setPadding(paddingUnit*5, paddingUnit, paddingUnit*5, paddingUnit);
        monthlyCard.setElevation(5.0f);
        // Buys the monthly product. On "Google" it first asks whether billing supports
        // subscriptions; on "Amazon" it buys directly.
        monthlyCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkConnected()) {
                    if (market.equals("Google")) {
                        // The check result arrives through onReceived, which hands it to
                        // handleCanMakePayments; false shows an alert instead of starting a
                        // purchase.
                        Purchases.canMakePayments(SettingsSubscription.this, Collections.singletonList(BillingFeature.SUBSCRIPTIONS),  new Callback<Boolean>() {
                            public void handleCanMakePayments(Boolean isPaymentsPossible) {
                                if (isPaymentsPossible) {
                                    PurchaseParams purchaseParams = new PurchaseParams.Builder(SettingsSubscription.this, monthlyProduct).build();
                                    Purchases.getSharedInstance().purchase(purchaseParams, new PurchaseCallback() {
                                        @Override
                                        public void onCompleted(StoreTransaction purchase, CustomerInfo customerInfo) {
                                            // A purchase counts only if the "Premium" entitlement
                                            // exists and is active. If it is missing or inactive,
                                            // nothing on screen changes.
                                            if (customerInfo.getEntitlements().get("Premium")  != null) {
                                                if (Objects.requireNonNull(customerInfo.getEntitlements().get("Premium")).isActive())
                                                {
                                                    premiumLabel.setVisibility(View.VISIBLE);
                                                    monthlyCard.setVisibility(View.GONE);
                                                    annualCard.setVisibility(View.GONE);
                                                    // INVISIBLE rather than GONE keeps the restore
                                                    // button's width in its row, so the manage button
                                                    // beside it does not move.
                                                    restoreButton.setVisibility(View.INVISIBLE);

                                                    // Stores the result on the application object;
                                                    // onStart reads it to show the subscribed state
                                                    // before the store answers.
                                                    app.setSubscribed(true);
                                                }
                                            }
                                        }
                                        // Cancellation and errors leave the screen as it was, and
                                        // the user sees no message.
                                        @Override
                                        public void onError(PurchasesError error, boolean userCancelled) {

                                        }
                                    });
                                } else {
                                    showAlert(getString(R.string.SettingsAppMarketAlertTitle), getString(R.string.FiltersAlert));
                                }
                            }
                            public void onReceived(Boolean isPaymentsPossible) {
                                handleCanMakePayments(isPaymentsPossible);
                            }
                        });
                    } else if (market.equals("Amazon")) {
                        // The Amazon path has no billing-capability check before the purchase.
                        PurchaseParams purchaseParams = new PurchaseParams.Builder(SettingsSubscription.this, monthlyProduct).build();
                        Purchases.getSharedInstance().purchase(purchaseParams, new PurchaseCallback() {
                            @Override
                            public void onCompleted(StoreTransaction purchase, CustomerInfo customerInfo) {
                                if (customerInfo.getEntitlements().get("Premium")  != null) {
                                    if (Objects.requireNonNull(customerInfo.getEntitlements().get("Premium")).isActive())
                                    {
                                        premiumLabel.setVisibility(View.VISIBLE);
                                        monthlyCard.setVisibility(View.GONE);
                                        annualCard.setVisibility(View.GONE);
                                        restoreButton.setVisibility(View.INVISIBLE);

                                        app.setSubscribed(true);
                                    }
                                }
                            }
                            @Override
                            public void onError(PurchasesError error, boolean userCancelled) {

                            }
                        });
                    }


                } else {
                    // Without a connection no SDK call is made; only the alert is shown.
                    showAlert(getString(R.string.SettingsAppMarketAlertTitle), getString(R.string.noInternet));
                }
            }
        });


        TextView monthlyTitle = new TextView(this);
        monthlyTitle.setTextSize(20.0f);
        monthlyTitle.setTextColor(ContextCompat.getColor(this, R.color.colorButton));
        monthlyTitle.setTextColor(ContextCompat.getColor(this, R.color.colorButtonLowEmphasis));
        monthlyTitle.setText(getString(R.string.SubscriptionText6));
        monthlyTitle.setGravity(Gravity.CENTER);

        monthlyPriceText = new TextView(this);
        monthlyPriceText.setTextSize(24.0f);
        monthlyPriceText.setTextColor(Color.BLACK);
        monthlyPriceText.setGravity(Gravity.CENTER);

        monthlyPriceLabel = new TextView(this);
        monthlyPriceLabel.setTextSize(16.0f);
        monthlyPriceLabel.setTextColor(Color.BLACK);
        monthlyPriceLabel.setGravity(Gravity.CENTER);

        TextView monthlyLabel = new TextView(this);
        monthlyLabel.setTextSize(12.0f);
        monthlyLabel.setTextColor(Color.BLACK);
        monthlyLabel.setText(getString(R.string.SubscriptionText8).toUpperCase());
        monthlyLabel.setGravity(Gravity.CENTER);

        TextView monthlyText = new TextView(this);
        monthlyText.setTextSize(14.0f);
        monthlyText.setTextColor(Color.BLACK);
        monthlyText.setText("__________");
        monthlyText.setGravity(Gravity.CENTER);




        TextView monthlyBillText = new TextView(this);
        monthlyBillText.setTextSize(12.0f);
        monthlyBillText.setTextColor(Color.BLACK);
        monthlyBillText.setText(getString(R.string.SubscriptionText3));
        monthlyBillText.setGravity(Gravity.CENTER);

        monthlyCard.addView(monthlyTitle);
        monthlyCard.addView(monthlyPriceText);
        monthlyCard.addView(monthlyLabel);
        // On markets other than "Google" the card shows only the title, the price and the label
        // row.
        if (market.equals("Google")) {
            monthlyCard.addView(monthlyText);
            monthlyCard.addView(monthlyBillText);

            // monthlyPriceLabel gets the same formatted price as monthlyPriceText once offerings
            // arrive.
            monthlyCard.addView(monthlyPriceLabel);
        }


        priceLayoutHolder.addView(monthlyCard);








        // Always created, because the callbacks and onStart set its visibility, but it is attached
        // to the layout only on "Google". On other markets those calls change a view that is not
        // shown.
        annualCard = new LinearLayout(this);
        annualCard.setOrientation(LinearLayout.VERTICAL);
        annualCard.setBackgroundResource(R.drawable.subcard);
        annualCard.setGravity(Gravity.CENTER);
        annualCard.setPadding(paddingUnit*5, paddingUnit, paddingUnit*5, paddingUnit);
        annualCard.setElevation(5.0f);
        // Same flow as the monthly card but buys annualProduct. Because the card is only attached
        // on "Google", the "Amazon" branch is not reached from the screen.
        annualCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkConnected()) {
                    if (market.equals("Google")) {
                        Purchases.canMakePayments(SettingsSubscription.this, Collections.singletonList(BillingFeature.SUBSCRIPTIONS),  new Callback<Boolean>() {
                            public void handleCanMakePayments(Boolean isPaymentsPossible) {
                                if (isPaymentsPossible) {
                                    PurchaseParams purchaseParams = new PurchaseParams.Builder(SettingsSubscription.this, annualProduct).build();
                                    Purchases.getSharedInstance().purchase(purchaseParams, new PurchaseCallback() {
                                        @Override
                                        public void onCompleted(StoreTransaction purchase, CustomerInfo customerInfo) {
                                            if (customerInfo.getEntitlements().get("Premium")  != null) {
                                                if (Objects.requireNonNull(customerInfo.getEntitlements().get("Premium")).isActive())
                                                {
                                                    premiumLabel.setVisibility(View.VISIBLE);
                                                    monthlyCard.setVisibility(View.GONE);
                                                    annualCard.setVisibility(View.GONE);
                                                    restoreButton.setVisibility(View.INVISIBLE);

                                                    app.setSubscribed(true);
                                                }
                                            }
                                        }
                                        @Override
                                        public void onError(PurchasesError error, boolean userCancelled) {

                                        }
                                    });


                                } else {
                                    showAlert(getString(R.string.SettingsAppMarketAlertTitle), getString(R.string.FiltersAlert));
                                }
                            }
                            public void onReceived(Boolean isPaymentsPossible) {
                                handleCanMakePayments(isPaymentsPossible);
                            }
                        });
                    } else if (market.equals("Amazon")) {
                        PurchaseParams purchaseParams = new PurchaseParams.Builder(SettingsSubscription.this, annualProduct).build();
                        Purchases.getSharedInstance().purchase(purchaseParams, new PurchaseCallback() {
                            @Override
                            public void onCompleted(StoreTransaction purchase, CustomerInfo customerInfo) {
                                if (customerInfo.getEntitlements().get("Premium")  != null) {
                                    if (Objects.requireNonNull(customerInfo.getEntitlements().get("Premium")).isActive())
                                    {
                                        premiumLabel.setVisibility(View.VISIBLE);
                                        monthlyCard.setVisibility(View.GONE);
                                        annualCard.setVisibility(View.GONE);
                                        restoreButton.setVisibility(View.INVISIBLE);

                                        app.setSubscribed(true);
                                    }
                                }
                            }
                            @Override
                            public void onError(PurchasesError error, boolean userCancelled) {

                            }
                        });
                    }

                } else {
                    showAlert(getString(R.string.SettingsAppMarketAlertTitle), getString(R.string.noInternet));
                }
            }
        });

        TextView annualTitle = new TextView(this);
        annualTitle.setTextSize(20.0f);
        annualTitle.setTextColor(ContextCompat.getColor(this, R.color.colorButtonLowEmphasis));
        annualTitle.setText(getString(R.string.SubscriptionText7));
        annualTitle.setGravity(Gravity.CENTER);

        // Large text showing the annual price spread over twelve months; it is filled in by the
        // offerings callback.
        annualMonthlyPriceText = new TextView(this);
        annualMonthlyPriceText.setTextSize(24.0f);
        annualMonthlyPriceText.setTextColor(Color.BLACK);
        annualMonthlyPriceText.setGravity(Gravity.CENTER);

        // Smaller text showing the full annual price as the store formats it.
        annualPriceText = new TextView(this);
        annualPriceText.setTextSize(16.0f);

        annualPriceText.setTextColor(Color.BLACK);
        annualPriceText.setGravity(Gravity.CENTER);

        TextView annualLabel = new TextView(this);
        annualLabel.setTextSize(12.0f);
        annualLabel.setTextColor(Color.BLACK);
        annualLabel.setText(getString(R.string.SubscriptionText8).toUpperCase());
        annualLabel.setGravity(Gravity.CENTER);

        TextView annualText = new TextView(this);
        annualText.setTextSize(14.0f);
        annualText.setTextColor(Color.BLACK);
        annualText.setText("__________");
        annualText.setGravity(Gravity.CENTER);

        TextView annualSaveText = new TextView(this);
        annualSaveText.setTextSize(12.0f);
        annualSaveText.setTextColor(Color.BLACK);
        annualSaveText.setText(getString(R.string.SubscriptionText2));
        annualSaveText.setGravity(Gravity.CENTER);

        annualCard.addView(annualTitle);
        annualCard.addView(annualMonthlyPriceText);
        annualCard.addView(annualLabel);
        annualCard.addView(annualText);
        annualCard.addView(annualSaveText);
        annualCard.addView(annualPriceText);


        TextView spaceText = new TextView(this);
        spaceText.setText("      ");

        // The spacer puts a gap between the two cards in the horizontal row.
        if (market.equals("Google")) {
            priceLayoutHolder.addView(spaceText);
            priceLayoutHolder.addView(annualCard);
        }






        TextView manageButton = new TextView(this);
        manageButton.setText(getString(R.string.SubscriptionManage).toUpperCase(Locale.getDefault()));
        manageButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize);
        manageButton.setTypeface(null, Typeface.BOLD);
        manageButton.setTextColor(ContextCompat.getColor(this, R.color.colorMainHighEmphasisVariant2));
        manageButton.setPadding(paddingUnit*2, paddingUnit, paddingUnit*2, paddingUnit*2);

        manageButton.setBackgroundResource(outValue.resourceId);

        // Opens the store's subscription management page through ACTION_VIEW. There is no network
        // check, and any other market does nothing.
        manageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (market.equals("Google")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=com.apps.ips.rubricscorer3"));
                    startActivity(browserIntent);
                }
                if (market.equals("Amazon")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/library/subscriptions"));
                    startActivity(browserIntent);
                }
            }
        });


        // Created before the offerings call and before onStart, both of which change its
        // visibility.
        restoreButton = new TextView(this);
        restoreButton.setText(getString(R.string.SubscriptionRestore).toUpperCase(Locale.getDefault()));
        restoreButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize);
        restoreButton.setTypeface(null, Typeface.BOLD);
        restoreButton.setBackgroundResource(outValue.resourceId);

        restoreButton.setTextColor(ContextCompat.getColor(this, R.color.colorMainHighEmphasisVariant2));
        restoreButton.setPadding(paddingUnit*2, paddingUnit, paddingUnit*2, paddingUnit*2);
        // Asks the SDK to restore earlier purchases and reports the result in a dialog. On
        // "Google" the same billing check as the cards runs first.
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkConnected()) {
                    if (market.equals("Google")) {
                        Purchases.canMakePayments(SettingsSubscription.this, Collections.singletonList(BillingFeature.SUBSCRIPTIONS), new Callback<Boolean>() {
                            public void handleCanMakePayments(Boolean isPaymentsPossible) {
                                if (isPaymentsPossible) {
                                    // restorePurchases hands back customer info. On success it is
                                    // checked for the entitlement in the same way as after a
                                    // purchase, and a confirmation alert is added.
                                    Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
                                        @Override
                                        public void onReceived(CustomerInfo customerInfo) {
                                            if (customerInfo.getEntitlements().get("Premium")  != null) {
                                                if (Objects.requireNonNull(customerInfo.getEntitlements().get("Premium")).isActive())
                                                {
                                                    premiumLabel.setVisibility(View.VISIBLE);
                                                    monthlyCard.setVisibility(View.GONE);
                                                    annualCard.setVisibility(View.GONE);
                                                    restoreButton.setVisibility(View.INVISIBLE);

                                                    app.setSubscribed(true);

                                                    showAlert(getString(R.string.SettingsAppMarketAlertTitle), getString(R.string.SubscriptionText10));

                                                } else {
                                                    // An inactive entitlement and a missing one both
                                                    // show the same not-found message.
                                                    showAlert(getString(R.string.SettingsAppMarketAlertTitle), getString(R.string.SubscriptionText11));
                                                }
                                            } else {
                                                showAlert(getString(R.string.SettingsAppMarketAlertTitle), getString(R.string.SubscriptionText11));
                                            }
                                        }

                                        @Override
                                        public void onError(PurchasesError purchasesError) {

                                        }
                                    });

                                } else {
                                    showAlert(getString(R.string.SettingsAppMarketAlertTitle), getString(R.string.FiltersAlert));
                                }
                            }
                            public void onReceived(Boolean isPaymentsPossible) {
                                handleCanMakePayments(isPaymentsPossible);
                            }
                        });
                    } else if (market.equals("Amazon")) {
                        // The Amazon path restores without the billing-capability check.
                        Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
                            @Override
                            public void onReceived(CustomerInfo customerInfo) {
                                if (customerInfo.getEntitlements().get("Premium")  != null) {
                                    if(Objects.requireNonNull(customerInfo.getEntitlements().get("Premium")).isActive())
                                    {
                                        premiumLabel.setVisibility(View.VISIBLE);
                                        monthlyCard.setVisibility(View.GONE);
                                        annualCard.setVisibility(View.GONE);
                                        restoreButton.setVisibility(View.INVISIBLE);

                                        app.setSubscribed(true);
                                        showAlert(getString(R.string.SettingsAppMarketAlertTitle), getString(R.string.SubscriptionText10));

                                    } else {
                                        showAlert(getString(R.string.SettingsAppMarketAlertTitle), getString(R.string.SubscriptionText11));
                                    }
                                } else {
                                    showAlert(getString(R.string.SettingsAppMarketAlertTitle), getString(R.string.SubscriptionText11));
                                }

                            }

                            @Override
                            public void onError(PurchasesError purchasesError) {

                            }
                        });
                    }

                } else {
                    showAlert(getString(R.string.SettingsAppMarketAlertTitle), getString(R.string.noInternet));
                }
            }
        });



        // Runs asynchronously while the rest of onCreate continues. Until it answers, the price
        // texts are empty and the product fields are null.
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(Offerings offerings) {

                // With no current offering, both prices stay blank and both products stay null.
                if (offerings.getCurrent() != null) {
                    // The current offering must contain a monthly package; requireNonNull throws
                    // if it does not.
                    monthlyProduct = Objects.requireNonNull(offerings.getCurrent().getMonthly()).getProduct();
                    monthlyPriceText.setText(offerings.getCurrent().getMonthly().getProduct().getPrice().getFormatted());
                    monthlyPriceLabel.setText(offerings.getCurrent().getMonthly().getProduct().getPrice().getFormatted());

                    if (market.equals("Google")) {
                        // The annual package is needed only on "Google", the one market where its
                        // card is shown.
                        annualProduct = Objects.requireNonNull(offerings.getCurrent().getAnnual()).getProduct();


                        annualPriceText.setText(offerings.getCurrent().getAnnual().getProduct().getPrice().getFormatted());

                        // Any failure here, such as an unknown currency code, leaves the per-month
                        // text empty while the full annual price is still shown.
                        try {
                            // The pattern gives grouping and exactly two decimals, so 1234.5
                            // becomes "1,234.50".
                            DecimalFormat annualFormat = new DecimalFormat("#,###.00");
                            // The pattern alone allows zero integer digits, which would print 0.83
                            // as ".83"; one minimum digit makes it "0.83".
                            annualFormat.setMinimumIntegerDigits(1);
                            annualFormat.setMaximumFractionDigits(2);
                            String currencyCode = offerings.getCurrent().getAnnual().getProduct().getPrice().getCurrencyCode();
                            // The symbol comes from the device's default locale, so one currency
                            // code can show different symbols on different devices.
                            String currencySymbol = Currency.getInstance(currencyCode).getSymbol();
                            double value = offerings.getCurrent().getAnnual().getProduct().getPrice().getAmountMicros();
                            // Micros are millionths of the currency unit. For example, 29,990,000
                            // becomes 29.99, and dividing by 12 gives 2.4991…, which the format
                            // shows as "2.50".
                            double value2 = ((value/1000000)/12);
                            annualMonthlyPriceText.setText(currencySymbol + annualFormat.format(value2));
                        } catch (Exception e) {
                            //Empty catch statement
                        }
                    }
                }

            }

            @Override
            public void onError(PurchasesError purchasesError) {
                // Errors are only logged, so the cards keep blank prices.
                Log.e("TAPRO33", purchasesError.toString());
            }
        });






        TextView footerText = new TextView(this);
        footerText.setText(getString(R.string.SubscriptionFooter));
        footerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        footerText.setTextColor(ContextCompat.getColor(this, R.color.colorFormText));
        footerText.setPadding(paddingUnit, paddingUnit, paddingUnit, paddingUnit*2);




        //Layout to hold pricing screen
        LinearLayout pricingLayout = new LinearLayout(this);
        pricingLayout.setOrientation(LinearLayout.VERTICAL);
        pricingLayout.addView(introText);

        // Fills the parent width and centres the card row horizontally.
        LinearLayout pricingLayout2 = new LinearLayout(this);
        pricingLayout2.setGravity(Gravity.CENTER);
        pricingLayout2.setOrientation(LinearLayout.VERTICAL);
        pricingLayout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        pricingLayout2.addView(priceLayoutHolder);

        // Restore and manage buttons side by side, centred, with restore first.
        LinearLayout pricingLayout3 = new LinearLayout(this);
        pricingLayout3.setOrientation(LinearLayout.HORIZONTAL);
        pricingLayout3.setGravity(Gravity.CENTER);
        pricingLayout3.addView(restoreButton);
        pricingLayout3.addView(manageButton);







        // Stacks the card row, the premium label and the button row in that order, with a top gap
        // of four padding units.
        LinearLayout mainHolder = new LinearLayout(this);
        mainHolder.setOrientation(LinearLayout.VERTICAL);
        mainHolder.setPadding(0, paddingUnit*4, 0, 0);



        mainHolder.addView(pricingLayout2);
        mainHolder.addView(premiumLayoutHolder);

        mainHolder.addView(pricingLayout3);






        // Final order in the scrolling column: intro, then cards with label and buttons, then the
        // footer.
        main.addView(pricingLayout);
        main.addView(mainHolder);
        main.addView(footerText);


        // Only main scrolls. The toolbar is added to base outside the ScrollView, so it stays in
        // place.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(main);

        base.addView(scrollView);
        setContentView(base);

    }

    /**
     * Inflates the menu resource; returning true makes the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_four, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {


            // The up arrow closes this screen. The case has no break, so control also reaches the
            // super call after finish().
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onStart() {
        // Runs after onCreate, so every view field used below is already set.
        super.onStart();
        // onStart runs after onCreate and on every return to this screen, so all views used here
        // already exist. The cards are shown or hidden again from the current customer info. The
        // annual card is made visible only on Google. Until the store answers, the state the app
        // holds is shown.
        if (app.isSubscribed()) {
            premiumLabel.setVisibility(View.VISIBLE);
            monthlyCard.setVisibility(View.GONE);
            annualCard.setVisibility(View.GONE);
            restoreButton.setVisibility(View.INVISIBLE);
        }
        // This callback changes only views and never calls app.setSubscribed, so the stored flag
        // is not updated here.
        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(CustomerInfo customerInfo) {
                // A missing entitlement and an inactive one both restore the offer state.
                if (customerInfo.getEntitlements().get("Premium")  != null) {
                    if (Objects.requireNonNull(customerInfo.getEntitlements().get("Premium")).isActive())
                    {
                        premiumLabel.setVisibility(View.VISIBLE);
                        monthlyCard.setVisibility(View.GONE);
                        annualCard.setVisibility(View.GONE);
                        restoreButton.setVisibility(View.INVISIBLE);

                    } else {
                        premiumLabel.setVisibility(View.GONE);
                        monthlyCard.setVisibility(View.VISIBLE);
                        // annualCard is shown again only on "Google", matching the market check
                        // that decided whether it was attached in onCreate.
                        if (market.equals("Google")) {
                            annualCard.setVisibility(View.VISIBLE);
                        }
                        restoreButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    premiumLabel.setVisibility(View.GONE);
                    monthlyCard.setVisibility(View.VISIBLE);
                    if (market.equals("Google")) {
                        annualCard.setVisibility(View.VISIBLE);
                    }
                    restoreButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(PurchasesError purchasesError) {

            }
        });
    }
}
