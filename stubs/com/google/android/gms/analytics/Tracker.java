// Stand-in for Google Analytics' Tracker (no registry serves Google Play services): adds the
// tracker's id (&tid), current screen (&cd) and advertising-id setting (&ate) to each hit and hands
// it to its GoogleAnalytics, which keeps it; nothing goes over the network.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics mAnalytics;
    private final String mTrackingId;
    private String mScreenName;
    private boolean mAdvertisingIdCollection;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mTrackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mAdvertisingIdCollection = enabled;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", mTrackingId);
        hit.put("&ate", mAdvertisingIdCollection ? "1" : "0");
        if (mScreenName != null) {
            hit.put("&cd", mScreenName);
        }
        mAnalytics.keep(hit);
    }
}
