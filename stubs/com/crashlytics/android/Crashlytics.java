// Stand-in for Crashlytics (no registry serves Crashlytics): once started through Fabric.with, it
// keeps the logged exceptions and log lines in memory (getInstance().getExceptions() / getLogs())
// and writes the log lines to logcat; nothing goes over the network. Before that, calls are dropped
// with a warning, as the app is not set up to report.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.List;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private final List<Throwable> mExceptions = new ArrayList<>();
    private final List<String> mLogs = new ArrayList<>();

    @Override
    protected void onStart(Context context) {
        Log.i(TAG, "Crash reporting started for " + context.getPackageName());
    }

    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    public static void logException(Throwable throwable) {
        Crashlytics crashlytics = getInstance();
        if (crashlytics == null) {
            Log.w(TAG, "Crashlytics is not started; exception not logged", throwable);
        } else if (throwable != null) {
            synchronized (crashlytics) {
                crashlytics.mExceptions.add(throwable);
            }
        }
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, String.valueOf(message));
        Crashlytics crashlytics = getInstance();
        if (crashlytics == null) {
            Log.w(TAG, "Crashlytics is not started; log line not kept");
        } else {
            synchronized (crashlytics) {
                crashlytics.mLogs.add(priority + "/" + tag + ": " + message);
            }
        }
    }

    public synchronized List<Throwable> getExceptions() {
        return new ArrayList<>(mExceptions);
    }

    public synchronized List<String> getLogs() {
        return new ArrayList<>(mLogs);
    }
}
