/*
 * Tests the video picker's navigation drawer as a signed-in user. Sign-out, after the confirming
 * dialog, cancels gallery work, clears credentials, the stored user and the Intercom registration,
 * then opens a landing screen that stays open. Feedback sends the typed text through the Intercom
 * composer and logs an analytics event; help opens the tutorial. Each test first calls
 * startSignedIn, and select runs a drawer item and then idles the app.
 */
package com.tallefen.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.EditText;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.tallefen.AppRobot;
import com.tallefen.LandingActivity;
import com.tallefen.LearnAboutActivity;
import com.tallefen.R;
import com.tallefen.UnclipApplication;
import com.tallefen.lambda.GalleryService;
import com.tallefen.utils.PrefsHelper;

import io.intercom.android.sdk.Intercom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Set by startSignedIn; every check on started activities reads this picker's shadow.
     */
    private VideoPickerActivity mPicker;

    @Test
    public void signOutAfterConfirmingReturnsToALandingThatStays() throws Exception {
        startSignedIn();
        // Logout asks for confirmation first; the positive button of the latest dialog confirms
        // it.
        select(R.id.action_logout);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRobot.idle();

        // The first service started after confirming is GalleryService with the "cancel_all"
        // event; it is only inspected here and run on the next line.
        Intent cancel = shadowOf(AppRobot.app()).peekNextStartedService();
        assertEquals(GalleryService.class.getName(), cancel.getComponent().getClassName());
        assertEquals("cancel_all", cancel.getStringExtra("event"));
        AppRobot.runStartedServices();
        // With the services run, the session credentials' expiration and the stored user are both
        // gone.
        assertNull(((UnclipApplication) AppRobot.app()).getCachingCredentialsProvider().getSessionCredentitalsExpiration());
        assertNull(PrefsHelper.readUser(AppRobot.app()));
        assertFalse(Intercom.client().isRegistered());
        assertEquals(LandingActivity.class.getName(),
                shadowOf(mPicker).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mPicker.isFinishing());

        // A fresh landing screen, with nobody signed in, neither starts another activity nor
        // finishes.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        assertNull(shadowOf(landing).getNextStartedActivity());
        assertFalse(landing.isFinishing());
    }

    @Test
    public void feedbackOpensTheComposerAndHelpTheTutorial() throws Exception {
        startSignedIn();
        select(R.id.action_feedback);
        android.app.AlertDialog composer = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The composer dialog is recognised by Intercom's title; its view is the text field the
        // message goes into.
        assertEquals(Intercom.COMPOSER_TITLE, shadowOf(composer).getTitle().toString());
        ((EditText) shadowOf(composer).getView()).setText("Cutting works");
        composer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRobot.idle();
        assertTrue(Intercom.client().getMessages().contains("Cutting works"));
        // The newest analytics hit is the one sent for the feedback; its &el field holds the event
        // label.
        Map<String, String> event = GoogleAnalytics.getInstance(mPicker).getSentHits().get(
                GoogleAnalytics.getInstance(mPicker).getSentHits().size() - 1);
        assertEquals("drawer_send_feedback", event.get("&el"));

        select(R.id.action_help);
        assertEquals(LearnAboutActivity.class.getName(),
                shadowOf(mPicker).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Signs in before the picker is built, so it starts as a signed-in user; services the picker
     * starts on creation are run before any drawer item is chosen.
     */
    private void startSignedIn() throws Exception {
        AppRobot.signIn("drawer@example.com", "secret123");
        mPicker = Robolectric.buildActivity(VideoPickerActivity.class).setup().get();
        AppRobot.runStartedServices();
    }

    /** Taps an item of the drawer's menu. */
    private void select(int itemId) {
        // Runs the menu item's action directly rather than clicking a view; idling afterwards lets
        // dialogs and started activities show up.
        NavigationView drawer = (NavigationView) mPicker.findViewById(R.id.left_drawer);
        drawer.getMenu().performIdentifierAction(itemId, 0);
        AppRobot.idle();
    }
}
