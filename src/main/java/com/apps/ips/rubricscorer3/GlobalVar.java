/*
 * An Application subclass that holds process-wide state in static fields: the rubric being edited,
 * the current selection, the student and rubric lists that activities index into, and purchase and
 * subscription flags. onCreate turns on Firebase offline persistence and configures the Purchases
 * SDK for the store named by store.
 */
package com.apps.ips.rubricscorer3;

import android.app.Application;

import com.google.firebase.database.FirebaseDatabase;
import com.revenuecat.purchases.LogLevel;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.amazon.AmazonConfiguration;

import java.util.ArrayList;
import java.util.List;

public class GlobalVar extends Application {
    private static GlobalVar instance;
    static String store = "Google"; //Google or Amazon

    static RubricData rubricData;
    static RubricSettings selection;
    static List<ScoreRecord> classList = new ArrayList<>();
    static List<ReportRow> pendingRefs = new ArrayList<>();
    static List<GradeRecord> studentList = new ArrayList<>();
    static List<CriterionScore> rubrics = new ArrayList<>();
    static int selectedIndex;

    private static boolean subscribed = false;
    private static boolean purchased = false;

    /**
     * Because every field is static, each GlobalVar object reads and writes the same data,
     * whichever one getInstance returns.
     */
    public static GlobalVar getInstance() {
        //singleton pattern
        if (instance == null) {
            instance = new GlobalVar();
        }
        return instance;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public String getStore() {
        return store;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setPurchased(Boolean input) {
        purchased = input;
    }

    public void setSubscribed(Boolean input) {
        subscribed = input;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in Application.onCreate, before any activity, so offline persistence is set before
        // any database reference is used.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);

        Purchases.setLogLevel(LogLevel.DEBUG);

        // Only "Google" and "Amazon" configure Purchases; any other value leaves it unconfigured.
        if(store.equals("Google")) {
            PurchasesConfiguration configuration = new PurchasesConfiguration.Builder(this, "YOUR_GOOGLE_API_KEY").build();
            Purchases.configure(configuration);
        }
        else if (store.equals("Amazon")) {
            PurchasesConfiguration configuration = new AmazonConfiguration.Builder(this, "YOUR_AMAZON_API_KEY").build();
            Purchases.configure(configuration);
        }
    }
}
