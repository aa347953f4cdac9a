/*
 * Drives SignUpActivity through its email, terms and password steps as a user would, then checks
 * what is stored and which screen opens. The email step refuses a malformed address, and the
 * password step checks length and character mix. Only a password that passes starts a service,
 * which AppRobot then runs to reach the server. A server refusal for an address already in use
 * keeps the user on the screen with lambda_error shown.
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

import com.tallefen.AppRobot;
import com.tallefen.LearnAboutActivity;
import com.tallefen.R;
import com.tallefen.utils.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    /**
     * Replaced by every start call; the helpers act on whichever screen was built last.
     */
    private SignUpActivity mScreen;

    @Test
    public void aNewUserSignsUpReadsTheTermsAndGoesOnToTheTutorial() throws Exception {
        start();
        // After the email, R.id.option opens the terms; the next button then reads account_accept,
        // and tapping it moves on to the password step.
        enter("new@example.com");
        shadowOf(mScreen.findViewById(R.id.option)).checkedPerformClick();
        AppRobot.idle();
        assertTrue(((TextView) mScreen.findViewById(R.id.terms_text)).getText().length() > 0);
        assertEquals(mScreen.getString(R.string.account_accept), ((TextView) mScreen.findViewById(R.id.next)).getText());
        shadowOf(mScreen.findViewById(R.id.next)).checkedPerformClick();
        AppRobot.idle();

        enter("secret123");
        // The sign-up request runs in a started service; results appear only after AppRobot runs
        // it.
        AppRobot.runStartedServices();

        // A successful sign-up stores both the user and a token, then opens LearnAboutActivity and
        // finishes this screen.
        assertEquals("new@example.com", PrefsHelper.readUser(mScreen));
        assertNotNull(PrefsHelper.readToken(mScreen));
        assertEquals(LearnAboutActivity.class.getName(),
                shadowOf(mScreen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mScreen.isFinishing());
    }

    @Test
    public void aMalformedEmailIsRefused() {
        start();
        enter("new.example.com");
        assertEquals(mScreen.getString(R.string.account_email_error), error());
        // No fragment tagged "password" means the flow never left the email step.
        assertNull(mScreen.getSupportFragmentManager().findFragmentByTag("password"));
    }

    @Test
    public void aPasswordNeedsEightToTwentyCharactersWithALetterAndADigit() {
        start();
        enter("new@example.com");
        // Each string breaks one rule: "secretpass" has no digit, "12345678" no letter, "secre12"
        // is 7 characters and "secret123secret123sec" is 21; the weak string is the assertion
        // message, so a failure names it.
        for (String weak : new String[]{"secretpass", "12345678", "secre12", "secret123secret123sec"}) {
            enter(weak);
            assertEquals(weak, mScreen.getString(R.string.account_password_error), error());
        }
        // None of the weak passwords started a service.
        assertNull(shadowOf(AppRobot.app()).getNextStartedService());
        // "12345678a" is nine characters with both a letter and a digit, so it passes and the
        // sign-up service starts.
        enter("12345678a");
        assertNotNull(shadowOf(AppRobot.app()).getNextStartedService());
    }

    @Test
    public void anEmailAlreadySignedUpShowsTheServerErrorAndStays() throws Exception {
        // signIn uses the address first, then clearCache drops the local sign-in data so this
        // screen starts as if nobody were signed in.
        AppRobot.signIn("taken@example.com", "secret123");
        PrefsHelper.clearCache(AppRobot.app());
        start();
        enter("taken@example.com");
        enter("secret456");
        AppRobot.runStartedServices();

        // The refusal comes back from the server and is shown as lambda_error on the field, with
        // nothing stored and no screen opened.
        assertEquals(mScreen.getString(R.string.lambda_error), error());
        assertNull(PrefsHelper.readUser(mScreen));
        assertNull(shadowOf(mScreen).getNextStartedActivity());
        assertFalse(mScreen.isFinishing());
    }

    private void start() {
        mScreen = Robolectric.buildActivity(SignUpActivity.class).setup().get();
    }

    /** Types into the step's field and taps the toolbar's button, as a user does. */
    private void enter(String text) {
        ((EditText) mScreen.findViewById(R.id.data)).setText(text);
        shadowOf(mScreen.findViewById(R.id.next)).checkedPerformClick();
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
