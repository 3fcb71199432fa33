/*
 * Test Application whose onCreate does its own setup steps first and then hands over to the app's
 * startup, so that startup always runs with that setup already in place.
 */
package com.apps.ips.rubricscorer3;

import android.Manifest;

import com.revenuecat.purchases.Purchases;

import java.net.MalformedURLException;
import java.net.URL;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's Application as Robolectric starts it (Robolectric picks "Test" + the manifest's
 * application class by name). A device grants the manifest's normal permissions at install and
 * Robolectric grants none, so INTERNET is granted here before GlobalVar.onCreate configures the
 * billing SDK; the SDK's server is pointed at a closed port on this machine, so it answers
 * nothing and the user stays unpaid.
 */
public class TestGlobalVar extends GlobalVar {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        try {
            Purchases.setProxyURL(new URL("http://127.0.0.1:9/"));
        } catch (MalformedURLException e) {
            // onCreate may not throw a checked exception, so a failure to build the URL is
            // rethrown unchecked and stops the test's startup.
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
