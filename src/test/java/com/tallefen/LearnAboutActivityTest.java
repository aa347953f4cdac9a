/*
 * Tests the tutorial screen's player: play/pause icon, seek bar bound to the real video length,
 * closing at the end, back to the picker when signed in, and resuming after a focus loss. Each
 * test first calls startTutorial, which builds the activity, fills the four fields and prepares
 * the player with the duration read from the MP4 header.
 */
package com.tallefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.tallefen.gallery.VideoPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LearnAboutActivityTest {

    /**
     * Set by startTutorial; null until it runs.
     */
    private LearnAboutActivity mTutorial;
    private VideoView mVideo;
    private ShadowVideoView mShadowVideo;
    private MediaPlayer mPlayer;

    @Test
    public void tutorialPlaysWithSeekBarAndPlayPauseThenClosesAtItsEnd() throws Exception {
        int duration = startTutorial();
        SeekBar seekBar = (SeekBar) mTutorial.findViewById(R.id.seekBar);
        ImageButton playPause = (ImageButton) mTutorial.findViewById(R.id.imageButton);
        // Unlike the landing video, the tutorial plays once.
        assertFalse(mPlayer.isLooping());
        // The seek bar's range is the duration in milliseconds.
        assertEquals(duration, seekBar.getMax());
        assertTrue(mVideo.isPlaying());
        // The icon's resource id shows pause while the video plays.
        assertEquals(R.drawable.circle_pause_landing, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        playPause.performClick();
        assertFalse(mVideo.isPlaying());
        assertEquals(R.drawable.circle_play_landing, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertTrue(mVideo.isPlaying());

        // fromUser true stands for a drag by the user to the middle of the video.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, duration / 2, true);
        assertEquals(duration / 2, mVideo.getCurrentPosition());

        // At completion the progress resets, and with no session the screen closes without opening
        // another.
        mShadowVideo.getOnCompletionListener().onCompletion(mPlayer);
        assertEquals(0, seekBar.getProgress());
        assertNull(shadowOf(mTutorial).getNextStartedActivity());
        assertTrue(mTutorial.isFinishing());
    }

    @Test
    public void backWhenSignedInGoesOnToThePicker() throws Exception {
        AppRobot.signIn("tutorial@example.com", "secret123");
        startTutorial();

        // With a stored session, back opens the picker before closing.
        mTutorial.findViewById(R.id.button_back).performClick();
        assertEquals(VideoPickerActivity.class.getName(),
                shadowOf(mTutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mTutorial.isFinishing());
    }

    @Test
    public void focusBackAfterAPauseShowsPauseAndTheSeekBarFollowsAgain() throws Exception {
        startTutorial();
        SeekBar seekBar = (SeekBar) mTutorial.findViewById(R.id.seekBar);
        ImageButton playPause = (ImageButton) mTutorial.findViewById(R.id.imageButton);
        playPause.performClick();
        // Lets two seconds of scheduled main-looper work run while the video is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // the notification shade comes and goes: the screen plays on
        mTutorial.onWindowFocusChanged(false);
        // Regaining focus resumes playback even though the user had paused.
        mTutorial.onWindowFocusChanged(true);
        assertTrue(mVideo.isPlaying());
        assertEquals(R.drawable.circle_pause_landing, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        mVideo.seekTo(1500);
        // Within a second the looper's periodic update copies the video position into the seek
        // bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1500, seekBar.getProgress());
    }

    /** Starts the screen and lets its player prepare raw/tutorial with the file's real duration. */
    private int startTutorial() throws Exception {
        mTutorial = Robolectric.buildActivity(LearnAboutActivity.class).setup().get();
        mVideo = (VideoView) mTutorial.findViewById(R.id.video_view_tutorial);
        mShadowVideo = shadowOf(mVideo);
        assertEquals("android.resource://com.tallefen/" + R.raw.tutorial, mShadowVideo.getVideoURIString());
        int duration;
        // The path is relative to the working directory, so the test must run from the module
        // root.
        try (IsoFile file = new IsoFile("src/main/res/raw/tutorial.mp4")) {
            MovieHeaderBox header = file.getMovieBox().getMovieHeaderBox();
            // Header duration is in timescale units; 90000 at timescale 600 gives 150000 ms.
            duration = (int) (header.getDuration() * 1000 / header.getTimescale());
        }
        // The shadow then reports this length to the screen.
        mShadowVideo.setDuration(duration);
        mPlayer = new MediaPlayer();
        mShadowVideo.getOnPreparedListener().onPrepared(mPlayer);
        // Focus starts playback, as on the landing.
        mTutorial.onWindowFocusChanged(true);
        return duration;
    }
}
