/*
 * Robolectric tests that the landing screen's screen view, an explicit event and a handled error
 * reach the analytics and crash-report recorders once each, and that push registration hands its
 * token to Intercom. They read those libraries' recorded hits, exceptions and sent token, and
 * reset the LocalBroadcastManager singleton around every test.
 */
package com.tallefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.tallefen.engine.utils.AnalyticsHelper;
import com.tallefen.engine.utils.LoggingErrorHandler;

import io.intercom.android.sdk.push.IntercomPushClient;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * The support library's LocalBroadcastManager is a process singleton that outlives Robolectric's
     * per-test Application (and the receivers of earlier tests' apps); each test here is a new
     * process with a new one, made before its Application starts.
     */
    @BeforeClass
    @AfterClass
    public static void newProcess() {
        // The field is private, so it is cleared by name through reflection; the next getInstance
        // then builds a fresh manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void endProcess() {
        // Also after each test, so the next test's Application gets its own manager.
        newProcess();
    }

    @Test
    public void screenViewsEventsAndErrorsReachAnalyticsAndCrashReportsOnce() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        AnalyticsHelper.sendEvent(landing, "select", "drawer_help", null);
        IOException error = new IOException("upload failed");
        new LoggingErrorHandler(landing).handle(error);
        // Lets the main looper deliver queued work before the hits and reports are read.
        AppRobot.idle();

        List<String> hits = new ArrayList<>();
        for (Map<String, String> hit : GoogleAnalytics.getInstance(landing).getSentHits()) {
            // Measurement Protocol keys for hit type, screen name, event category, action and
            // label.
            hits.add(hit.get("&t") + " " + hit.get("&cd") + " " + hit.get("&ec") + " " + hit.get("&ea") + " " + hit.get("&el"));
        }
        String screen = landing.getTitle().toString();
        assertEquals(landing.getString(R.string.landing_screen), screen);
        // The screen view carries no category, action or label, so those print as null; the event
        // carries the screen name and the category "unclip".
        assertEquals("[screenview " + screen + " null null null, event " + screen + " unclip select drawer_help]", hits.toString());
        List<Throwable> reported = Crashlytics.getInstance().getExceptions();
        // Exactly one report shows the handled error was not also reported elsewhere; the list is
        // the failure message.
        assertEquals(reported.toString(), 1, reported.size());
        assertEquals(error.getMessage(), reported.get(0).getMessage());
    }

    @Test
    public void theLandingRegistersForPushAndHandsTheTokenToIntercom() throws Exception {
        Robolectric.buildActivity(LandingActivity.class).setup();
        // Registration runs in a service the landing starts, which only runs here.
        AppRobot.runStartedServices();

        // Asks InstanceID again for the same sender and scope, so it must match the token Intercom
        // received.
        String token = InstanceID.getInstance(AppRobot.app()).getToken(
                AppRobot.app().getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        assertEquals(token, IntercomPushClient.getSentToken());
        // Keeps the equality from passing on an empty or short value.
        assertTrue(token.length() > 20);
    }
}
