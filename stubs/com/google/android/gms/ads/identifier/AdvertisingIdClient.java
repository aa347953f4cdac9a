// Stand-in for Google Play services' AdvertisingIdClient (no registry serves Google Play services):
// the Facebook SDK reads it by reflection for its app events. Each install gets its own random
// advertising id, kept in SharedPreferences; ad tracking is not limited unless the stored setting
// says so. Nothing goes over the network.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {

    private static final String PREFS_NAME = "com.google.android.gms.ads.identifier";
    private static final String KEY_ID = "advertising_id";
    private static final String KEY_LIMIT = "limit_ad_tracking";

    /**
     * In this stub, this runs on any thread and throws no checked exception. Play services refuses
     * the main thread and can throw when it is unavailable.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_ID, id).commit();
            }
            return new Info(id, prefs.getBoolean(KEY_LIMIT, false));
        }
    }

    public static class Info {
        private final String mId;
        private final boolean mLimitAdTracking;

        Info(String id, boolean limitAdTracking) {
            mId = id;
            mLimitAdTracking = limitAdTracking;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTracking;
        }
    }
}
