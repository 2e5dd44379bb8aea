// Stand-in for Google Play services' availability check (Play Games sign-in can't be had here).
package com.google.android.gms.common;

import android.app.Activity;

/**
 * Google Play services counts as installed and current, so there is nothing to offer.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /**
     * Empty here; Play services may prompt for an update.
     */
    public void makeGooglePlayServicesAvailable(Activity activity) {
    }
}
