/*
 * Base screen that plays one VideoView and, when a seek bar and play button are attached, keeps
 * them in step with playback. The inner VideoPlayerBuilder writes the outer activity's fields, and
 * buildAndRun registers the activity for onPrepared. onPrepared applies looping, seeks to the
 * remembered position and, with controls present, starts a one-second progress poll through run().
 * mLastPosition is the shared resume point. Pausing, user seeks and completion update it, and it
 * is saved across recreation under "last_position". Regaining window focus resumes from it.
 */
package com.tallefen;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.tallefen.engine.BaseActivity;

public class BaseLandingActivity extends BaseActivity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener, Runnable {
    private VideoView mVideoView;
    private SeekBar mSeekBar;
    private ImageButton mPlayButton;
    private boolean mIsLoop;
    private int mLastPosition;

    /**
     * Must be constructed before playback starts; attachControls is optional, but togglePlayPause
     * and onCompletion use the seek bar and button.
     */
    public class VideoPlayerBuilder {
        public VideoPlayerBuilder(VideoView videoView, boolean isLoop) {
            mIsLoop = isLoop;
            mVideoView = videoView;
        }

        public VideoPlayerBuilder attachControls(SeekBar seekBar, ImageButton playButton) {
            mSeekBar = seekBar;
            mPlayButton = playButton;
            return this;
        }

        public void buildAndRun(Uri videoUri) {
            mVideoView.setVideoURI(videoUri);
            mVideoView.requestFocus();
            mVideoView.setOnPreparedListener(BaseLandingActivity.this);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean isUser) {
        // Programmatic setProgress calls from run() and onPrepared report isUser false, so only
        // drags seek and no feedback loop forms.
        if (isUser) {
            mLastPosition = progress;
            mVideoView.seekTo(mLastPosition);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Applied after preparation because looping is set on the MediaPlayer, which is only
        // handed over here.
        mediaPlayer.setLooping(mIsLoop);
        mVideoView.seekTo(mLastPosition);

        if (mSeekBar != null && mPlayButton != null) {
            mPlayButton.setImageResource(R.drawable.circle_pause_landing);
            mVideoView.setOnCompletionListener(this);
            // The seek bar range is the duration in milliseconds, so progress values map one to
            // one onto seekTo positions.
            mSeekBar.setMax(mVideoView.getDuration());
            mSeekBar.setProgress(mLastPosition);
            mSeekBar.setOnSeekBarChangeListener(this);
            // Starts the once-per-second progress poll that run() keeps rescheduling while
            // playing, in place of one that a focus gain may have started.
            mSeekBar.removeCallbacks(this);
            mSeekBar.postDelayed(this, 1000);
        }
    }

    protected void togglePlayPause() {
        // Pausing leaves the posted poll alone; run() sees playback stopped and does not
        // reschedule itself.
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
            mLastPosition = mVideoView.getCurrentPosition();
            mPlayButton.setImageResource(R.drawable.circle_play_landing);
        } else {
            // Removing first keeps a single poll chain even if one is already pending.
            mSeekBar.removeCallbacks(this);
            mSeekBar.postDelayed(this, 1000);
            mPlayButton.setImageResource(R.drawable.circle_pause_landing);
            mVideoView.start();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so a recreated activity resumes where playback stopped rather than at 0.
        outState.putInt("last_position", mLastPosition);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mLastPosition = savedInstanceState.getInt("last_position");
    }

    @Override
    public void run() {
        if (mSeekBar != null) {
            mSeekBar.setProgress(mVideoView.getCurrentPosition());
        }

        if (mVideoView.isPlaying()) {
            // The poll is only ever posted on mSeekBar, so it is set whenever this reschedule is
            // reached.
            mSeekBar.postDelayed(this, 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mVideoView.canPause()) {
            // Read before pausing, so the focus-regain path seeks back to this spot.
            mLastPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Resumes automatically whenever the window regains focus, including after onPause.
            // With controls, togglePlayPause also shows the pause button and restarts the poll.
            if (!mVideoView.isPlaying()) {
                mVideoView.seekTo(mLastPosition);
                if (mPlayButton != null) {
                    togglePlayPause();
                } else {
                    mVideoView.start();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Playback is released only when it is still running at destruction.
        if (mVideoView.isPlaying()) {
            mVideoView.suspend();
            mVideoView.stopPlayback();
        }
        super.onDestroy();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The completion listener is only set when controls exist, so the seek bar and button are
        // non-null here.
        mLastPosition = 0;
        mVideoView.seekTo(0);
        mSeekBar.setProgress(0);
        mPlayButton.setImageResource(R.drawable.circle_play_landing);
    }
}
