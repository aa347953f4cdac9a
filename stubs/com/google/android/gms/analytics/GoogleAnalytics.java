// Stand-in for Google Analytics (no registry serves Google Play services): one instance per
// Application; it keeps every hit its trackers send, readable by getSentHits(); nothing goes over
// the network.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Context mContext;
    private final List<Map<String, String>> mSentHits = new ArrayList<>();

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new GoogleAnalytics(appContext);
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        if (trackingId == null || trackingId.isEmpty()) {
            throw new IllegalArgumentException("A tracking id is required");
        }
        return new Tracker(this, trackingId);
    }

    synchronized void keep(Map<String, String> hit) {
        mSentHits.add(Collections.unmodifiableMap(hit));
    }

    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(mSentHits);
    }
}
