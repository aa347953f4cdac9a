package com.tallefen.engine;

import android.content.Context;

//no-op stand-in for the app events logger
public class AppEventsLoggerWrapper {
    /**
     * Lifecycle hooks called from BaseActivity. The bodies are empty, so they have no effect.
     */
    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
