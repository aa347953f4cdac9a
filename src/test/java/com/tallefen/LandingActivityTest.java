/*
 * Tests the landing screen: its looping background video and the three buttons it opens, and
 * whether a stored session skips it. Sessions are written with AppRobot.signIn and edited through
 * PrefsHelper before each launch; a fresh, well-dated session goes to the picker, while an expired
 * one, a refresh token close to its end, or the refresh_credentials extra keep the landing.
 */
package com.tallefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.tallefen.account.SignInActivity;
import com.tallefen.account.SignUpActivity;
import com.tallefen.gallery.VideoPickerActivity;
import com.tallefen.lambda.models.TokenModel;
import com.tallefen.utils.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    @Test
    public void landingLoopsItsVideoAndOpensTutorialSignInAndSignUp() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        VideoView video = (VideoView) landing.findViewById(R.id.video_view_initial);
        ShadowVideoView shadowVideo = shadowOf(video);
        // The URI is built from the package and the raw resource id.
        assertEquals("android.resource://com.tallefen/" + R.raw.loop_pool, shadowVideo.getVideoURIString());
        MediaPlayer player = new MediaPlayer();
        // The shadow records the listener, and the test calls it with its own player so that the
        // looping flag the screen sets can be read back.
        shadowVideo.getOnPreparedListener().onPrepared(player);
        // Playback starts on window focus.
        landing.onWindowFocusChanged(true);
        assertTrue(player.isLooping());
        assertTrue(video.isPlaying());

        ShadowActivity screen = shadowOf(landing);
        // getNextStartedActivity removes what it returns, so each assertion sees only the activity
        // that its click started.
        landing.findViewById(R.id.text_learn_about).performClick();
        assertEquals(LearnAboutActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        landing.findViewById(R.id.button_sign_in).performClick();
        assertEquals(SignInActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        landing.findViewById(R.id.button_sign_up).performClick();
        assertEquals(SignUpActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        // Opening these screens leaves the landing in the back stack.
        assertFalse(landing.isFinishing());
    }

    @Test
    public void aSessionStoredBeforeARestartGoesStraightToThePicker() {
        AppRobot.signIn("live@example.com", "secret123");
        // a new start of the app: its Application starts over on the stored preferences
        AppRobot.app().onCreate();
        // Launched after the Application has re-run its onCreate over the stored preferences.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();

        assertEquals(VideoPickerActivity.class.getName(),
                shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
        // Finished so that back from the picker does not return to the landing.
        assertTrue(landing.isFinishing());
    }

    @Test
    public void anExpiredSessionOrARefreshTokenNearItsEndStaysOnTheLanding() {
        TokenModel token = AppRobot.signIn("old@example.com", "secret123");
        long now = System.currentTimeMillis();
        // The access token expired one second ago.
        PrefsHelper.writeToken(AppRobot.app(), "old@example.com", token.setTokenExpiration(now - 1000));
        assertStaysOnLanding(new Intent(AppRobot.app(), LandingActivity.class));

        // The access token is still good for an hour, but the refresh token has only 4 minutes
        // left, and the landing still stays.
        token.setTokenExpiration(now + 60 * 60 * 1000).setRefreshTokenExpiration(now + 4 * 60 * 1000);
        PrefsHelper.writeToken(AppRobot.app(), "old@example.com", token);
        assertStaysOnLanding(new Intent(AppRobot.app(), LandingActivity.class));
    }

    @Test
    public void sentBackForExpiredCredentialsItSaysSoAndStays() {
        AppRobot.signIn("back@example.com", "secret123");
        // The session is valid, so only the extra keeps the landing.
        assertStaysOnLanding(new Intent(AppRobot.app(), LandingActivity.class).putExtra("refresh_credentials", true));

        assertEquals(AppRobot.app().getString(R.string.notification_token_expired), ShadowToast.getTextOfLatestToast());
    }

    private static void assertStaysOnLanding(Intent intent) {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, intent).setup().get();
        // Null means nothing was started.
        assertNull(shadowOf(landing).getNextStartedActivity());
        assertFalse(landing.isFinishing());
    }
}
