/*
 * Reports whether Google Play services can be used on this device: true only when the availability
 * check returns ConnectionResult.SUCCESS; any other code, or an exception thrown by the check,
 * gives false.
 */
package com.amazon.A3L.authentication.googlesignin;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

public class PlayServicesHelper {
    public boolean isGoogleSignPlayServicesAvailable(final Context context) {
        try {
            GoogleApiAvailabilityLight googleApiAvailability = GoogleApiAvailabilityLight.getInstance();
            int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
            if (resultCode == ConnectionResult.SUCCESS) {
                return true;
            }
        } catch (Exception e){
        }
        return false;
    }

}
