// Stand-in for Google Play services' availability check (no registry serves Google Play services):
// the Facebook SDK asks it by reflection before it reads the advertising id; the stand-in Play
// services (stubs/com/google/android/gms) are part of every install, so the answer is SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static final int SUCCESS = 0;
    public static final int SERVICE_INVALID = 9;

    public static int isGooglePlayServicesAvailable(Context context) {
        // Google Play services checks its installed package here; this stub checks only that the
        // context is there.
        return context != null && context.getApplicationContext() != null ? SUCCESS : SERVICE_INVALID;
    }
}
