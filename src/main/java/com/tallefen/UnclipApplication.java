/*
 * Extends the base application with crash reporting, Intercom, the Facebook SDK and a Google
 * Analytics tracker. A local broadcast receiver turns analytics and screen-resume broadcasts into
 * tracker hits. The logging overrides send both caught exceptions and log lines to Crashlytics,
 * including exceptions that reach logCaughtException through the base class's own error receiver.
 */
package com.tallefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;
import io.intercom.android.sdk.Intercom;

import com.tallefen.engine.Constants;

public class UnclipApplication extends UnclipApplicationBase {
    private Tracker mTracker;

    /**
     * Dispatches on the intent action, and a missing action is ignored. The analytics value
     * defaults to 0 when the extra is absent, so sendEvent gets a non-null value from this path.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case Constants.ERROR_EVENT:
                        logCaughtException((Throwable) intent.getSerializableExtra(Constants.ERROR_VALUE));
                        break;
                    case Constants.ANALYTICS_EVENT:
                        sendEvent(intent.getStringExtra(Constants.ANALYTICS_ACTION), intent.getStringExtra(Constants.ANALYTICS_LABEL),
                                intent.getLongExtra(Constants.ANALYTICS_VALUE, 0));
                        break;
                    case Constants.RESUME_EVENT:
                        onActivityResume(intent.getStringExtra(Constants.RESUME_VALUE));
                        break;
                }
            }
        }
    };

    /**
     * Creates a new tracker for the configured tracking id each time it is called, with
     * advertising-id collection turned on; onCreate keeps one instance in mTracker.
     */
    private Tracker getDefaultTracker() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        Tracker tracker = analytics.newTracker(getString(R.string.analytics_tracker_id));
        tracker.enableAdvertisingIdCollection(true);
        return tracker;
    }

    protected void initializeIntercom() {
        Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");
        Intercom.client().registerUnidentifiedUser();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Only the analytics and resume actions are added here; error broadcasts go to the base
        // class's receiver, registered in super.onCreate().
        IntentFilter eventFilter = new IntentFilter(Constants.ANALYTICS_EVENT);
        eventFilter.addAction(Constants.RESUME_EVENT);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, eventFilter);

        Fabric.with(this, new Crashlytics());

        initializeIntercom();

        FacebookSdk.sdkInitialize(getApplicationContext());

        // mTracker is assigned last; onActivityResume and sendEvent dereference it, so they rely
        // on onCreate having finished.
        mTracker = getDefaultTracker();
    }

    public void onActivityResume(String activityTitle) {
        // The screen name stays set on the tracker, so later hits are also attributed to this
        // screen.
        mTracker.setScreenName(activityTitle);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void sendEvent(String action, String label, Long value) {
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                .setCategory(Constants.ANALYTICS_CATEGORY)
                .setAction(action)
                .setLabel(label);
        // A null value leaves the event's value unset instead of sending zero.
        if (value != null) {
            event = event.setValue(value);
        }
        mTracker.send(event.build());
    }

    @Override
    public void logCaughtException(Throwable throwable) {
        Crashlytics.logException(throwable);
    }

    @Override
    public void log(int level, String tag, String message) {
        Crashlytics.log(level, tag, message);
    }
}
