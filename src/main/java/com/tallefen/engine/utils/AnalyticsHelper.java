/*
 * Packs an analytics action, label and value into an "analytics_event" intent and broadcasts it
 * inside the app through LocalBroadcastManager.
 */
package com.tallefen.engine.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Send analytic events as local broadcasts to the receiver handling them.
 */
public class AnalyticsHelper {

    public static void sendEvent(Context context, String action, String label, Long value) {
        final Intent intent = new Intent();
        intent.setAction("analytics_event");
        intent.putExtra("analytics_action", action);
        intent.putExtra("analytics_label", label);
        intent.putExtra("analytics_value", value);

        // Only receivers registered with LocalBroadcastManager for "analytics_event" get this
        // intent, and it never leaves the process.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }
}
