package com.apps.ips.rubricscorer3;

import android.Manifest;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's Application as Robolectric starts it: a device grants the manifest's normal
 * permissions (INTERNET) at install, Robolectric grants none, so this grants them before
 * GlobalVar.onCreate configures the billing SDK. Robolectric picks "Test" + the manifest's
 * application class by name.
 */
public class TestGlobalVar extends GlobalVar {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }
}
