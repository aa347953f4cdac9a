/*
 * Static pass-throughs that hand app activation and deactivation, with the given context, to
 * Facebook's AppEventsLogger.
 */
package com.tallefen;

import android.content.Context;

import com.facebook.appevents.AppEventsLogger;

public class AppEventsLoggerWrapper {
    public static void deactivateApp(Context ctx) {
        AppEventsLogger.deactivateApp(ctx);
    }

    public static void activateApp(Context ctx) {
        AppEventsLogger.activateApp(ctx);
    }
}
