/*
 * Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms.common): Play
 * services count as present (SUCCESS) unless the system property "stubs.playservices" is "false"
 * (SERVICE_MISSING).
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return "false".equals(System.getProperty("stubs.playservices"))
                ? ConnectionResult.SERVICE_MISSING : ConnectionResult.SUCCESS;
    }
}
