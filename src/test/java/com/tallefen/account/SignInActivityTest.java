/*
 * Drives the sign-in screen under Robolectric the way a user would. Each test can seed an account
 * through StandInCloud's "create-user" call, then builds a fresh SignInActivity and types into its
 * one field, first the email and then the password. It then runs the services the screen started
 * before checking stored preferences, the next activity and Intercom's client. The steps share the
 * R.id.data field and the R.id.next button, so enter calls must follow the screen's step order.
 * The forgot-password branch is reached through R.id.option on the password step.
 */
package com.tallefen.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.standin.StandInCloud;
import com.tallefen.AppRobot;
import com.tallefen.R;
import com.tallefen.UnclipApplication;
import com.tallefen.gallery.VideoPickerActivity;
import com.tallefen.utils.PrefsHelper;

import io.intercom.android.sdk.Intercom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    /**
     * Replaced by every start call; enter and error read from whichever screen was built last, so
     * start must come first in each test.
     */
    private SignInActivity mScreen;

    @Test
    public void aSignedUpUserSignsInAndReachesThePicker() throws Exception {
        // The account is stored with a lowercase address and the fixed password "secret123"; the
        // next steps type a capitalised address to show sign-in still matches it.
        signUp("member@example.com");
        start();
        enter("Member@example.com");
        enter("secret123");
        // The sign-in request runs in a started service, so nothing is stored and no screen opens
        // until AppRobot runs it.
        AppRobot.runStartedServices();

        // The stored user keeps the address exactly as typed, capital M included, while Intercom
        // below is expected to hold the lowercase form.
        assertEquals("Member@example.com", PrefsHelper.readUser(mScreen));
        assertEquals(VideoPickerActivity.class.getName(),
                shadowOf(mScreen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mScreen.isFinishing());
        assertEquals("member@example.com", Intercom.client().getEmail());
        assertNotNull(Intercom.client().getUserId());
        // The Intercom user id must equal the identity id held by the application's caching
        // credentials provider, tying the two together after sign-in.
        assertEquals(((UnclipApplication) AppRobot.app()).getCachingCredentialsProvider().getIdentityId(),
                Intercom.client().getUserId());
    }

    @Test
    public void aWrongPasswordOrAnUnknownEmailShowsTheLoginErrorAndStays() throws Exception {
        signUp("member@example.com");
        // Each pair is an email and a password: the known address with a wrong password, then an
        // unknown address with the right password; both must yield the same account_login_error
        // text.
        for (String[] attempt : new String[][]{{"member@example.com", "wrong1234"}, {"nobody@example.com", "secret123"}}) {
            // A fresh screen for each attempt, since a failed attempt leaves the screen on its
            // password step.
            start();
            enter(attempt[0]);
            enter(attempt[1]);
            AppRobot.runStartedServices();

            assertEquals(mScreen.getString(R.string.account_login_error), error());
            // A failure stores no user, starts no activity and leaves the screen open.
            assertNull(PrefsHelper.readUser(mScreen));
            assertNull(shadowOf(mScreen).getNextStartedActivity());
            assertFalse(mScreen.isFinishing());
        }
    }

    @Test
    public void forgotPasswordSaysWhereTheLinkWentAndDoneGoesBackToThePassword() throws Exception {
        signUp("member@example.com");
        start();
        enter("member@example.com");
        // On the password step R.id.option asks for a reset link; checkedPerformClick makes the
        // test fail if the view cannot be clicked.
        shadowOf(mScreen.findViewById(R.id.option)).checkedPerformClick();
        AppRobot.runStartedServices();

        // The confirmation embeds the address that was typed on the email step.
        assertEquals(mScreen.getString(R.string.account_email_sent, "member@example.com"),
                ((TextView) mScreen.findViewById(R.id.email_sent_message)).getText().toString());
        // Tapping next on the confirmation returns to the password step, whose button then reads
        // account_sign.
        shadowOf(mScreen.findViewById(R.id.next)).checkedPerformClick();
        AppRobot.idle();
        assertEquals(mScreen.getString(R.string.account_sign), ((TextView) mScreen.findViewById(R.id.next)).getText());
    }

    @Test
    public void forgotPasswordOfAnUnknownEmailShowsTheErrorOnTheEmailStep() throws Exception {
        // No account is seeded here, so the address is unknown to the server.
        start();
        enter("nobody@example.com");
        shadowOf(mScreen.findViewById(R.id.option)).checkedPerformClick();
        AppRobot.runStartedServices();

        assertEquals(mScreen.getString(R.string.account_forgot_error), error());
        // The button still reads account_next, which shows the screen is on the email step with
        // the error.
        assertEquals(mScreen.getString(R.string.account_next), ((TextView) mScreen.findViewById(R.id.next)).getText());
    }

    /**
     * Writes the account straight into StandInCloud with the fixed password "secret123"; the email
     * is pasted into the JSON text unescaped, so it must contain no quotes or backslashes.
     */
    private static void signUp(String email) {
        StandInCloud.get(AppRobot.app()).invoke("create-user", StandInCloud.QUALIFIER,
                "{\"email\":\"" + email + "\",\"password\":\"secret123\"}");
    }

    /**
     * setup takes the activity through create, start, resume and visible, so its views can be
     * found and clicked at once.
     */
    private void start() {
        mScreen = Robolectric.buildActivity(SignInActivity.class).setup().get();
    }

    /** Types into the step's field and taps the toolbar's button, as a user does. */
    private void enter(String text) {
        ((EditText) mScreen.findViewById(R.id.data)).setText(text);
        // checkedPerformClick fails the test if the button cannot be clicked, rather than silently
        // doing nothing.
        shadowOf(mScreen.findViewById(R.id.next)).checkedPerformClick();
        // Idles the app after the tap so the step change is in place before the next enter or
        // assertion.
        AppRobot.idle();
    }

    /**
     * Returns the TextInputLayout's error as a String, or null when none is set, so it can be
     * compared with resource strings and with assertNull.
     */
    private String error() {
        CharSequence error = ((TextInputLayout) mScreen.findViewById(R.id.input)).getError();
        return error == null ? null : error.toString();
    }
}
