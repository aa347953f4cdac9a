// Stand-in for Intercom's Intercom client (no registry serves the Intercom SDK): nothing goes over
// the network. The client keeps the registered user, the user attributes and the messages sent
// from its composer, readable through its getters; reset() forgets the user. The composer is a
// dialog over the activity in front (a Toast when none is).
package io.intercom.android.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Intercom {

    public static final String COMPOSER_TITLE = "Send us feedback";

    private static Intercom sClient;

    private final Application mApplication;
    private Activity mResumedActivity;
    private boolean mRegistered;
    private String mUserId;
    private String mEmail;
    private final Map<String, Object> mUserAttributes = new HashMap<>();
    private final List<String> mMessages = new ArrayList<>();

    private Intercom(Application application) {
        mApplication = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { mResumedActivity = activity; }
            @Override public void onActivityPaused(Activity activity) {
                if (mResumedActivity == activity) {
                    mResumedActivity = null;
                }
            }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        if (application == null || apiKey == null || apiKey.isEmpty() || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("Intercom needs an application, an API key and an app id");
        }
        if (sClient == null || sClient.mApplication != application) {
            sClient = new Intercom(application);
        }
    }

    public static synchronized Intercom client() {
        if (sClient == null) {
            throw new IllegalStateException("Intercom.initialize must be called before Intercom.client()");
        }
        return sClient;
    }

    public synchronized void registerUnidentifiedUser() {
        mRegistered = true;
        mUserId = null;
        mEmail = null;
    }

    public synchronized void registerIdentifiedUser(Registration registration) {
        mRegistered = true;
        mUserId = registration.getUserId();
        mEmail = registration.getEmail();
    }

    public synchronized void updateUser(Map<String, ?> attributes) {
        mUserAttributes.putAll(attributes);
    }

    public void displayMessageComposer() {
        Activity activity = mResumedActivity;
        if (activity == null || activity.isFinishing()) {
            Toast.makeText(mApplication, COMPOSER_TITLE, Toast.LENGTH_LONG).show();
            return;
        }
        final EditText input = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle(COMPOSER_TITLE)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String message = input.getText().toString().trim();
                        if (!message.isEmpty()) {
                            synchronized (Intercom.this) {
                                mMessages.add(message);
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void handlePushMessage() {
        // Push messages from Intercom reach only the real service; no conversation is ever waiting
        // to be opened here.
    }

    public synchronized void reset() {
        mRegistered = false;
        mUserId = null;
        mEmail = null;
        mUserAttributes.clear();
    }

    public synchronized boolean isRegistered() {
        return mRegistered;
    }

    public synchronized String getUserId() {
        return mUserId;
    }

    public synchronized String getEmail() {
        return mEmail;
    }

    public synchronized Map<String, Object> getUserAttributes() {
        return new HashMap<>(mUserAttributes);
    }

    public synchronized List<String> getMessages() {
        return Collections.unmodifiableList(new ArrayList<>(mMessages));
    }
}
