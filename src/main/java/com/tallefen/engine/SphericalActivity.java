package com.tallefen.engine;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.tallefen.engine.clip.EditVideoActivity;
import com.tallefen.engine.mp4format.SphericalDataReader;
import com.tallefen.engine.mp4format.SphericalVideoV1;
import com.tallefen.engine.utils.UiVisibilityHelper;

/**
 * Full-screen view of a 360° video, or its Cardboard view (one image per eye, side by side) when
 * started with KEY_CARDBOARD_VR_MODE. It plays the video of the VideoActivityState passed under
 * EditVideoActivity.STATE_KEY from that state's position at its speed; whenever it finishes, its
 * result holds the position (VideoActivityState.KEY_POSITION) and speed (KEY_PLAYBACK_SPEED) it
 * ended at.
 */
public class SphericalActivity extends BaseActivity implements VideoStateHolder {
    /**
     * Prefixed with the class name so the extra cannot clash with other extras of the intent.
     */
    public static final String KEY_CARDBOARD_VR_MODE = SphericalActivity.class.getName() + ".CARDBOARD_VR_MODE";

    private static final long POSITION_UPDATE_INTERVAL_MS = 200;

    /**
     * Main looper, so the position updater runs on the thread that posts and removes it in onStart
     * and onStop.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private VideoActivityState mState;
    private SphericalVideoView mVideoView;

    /**
     * Keeps the state's position in step with the playback, so that a reload after a stop and the
     * result start from where the video is.
     */
    private final Runnable mPositionUpdater = new Runnable() {
        @Override
        public void run() {
            MoviePlayer player = mVideoView.getMoviePlayer();
            if (player != null && player.isPlaying()) {
                mState.updateCurrentPositionFromVideo(player.getCurrentPosition());
            }
            // Reposts itself every 200 ms until onStop removes it; while the video is not playing
            // it only reposts.
            mHandler.postDelayed(this, POSITION_UPDATE_INTERVAL_MS);
        }
    };

    @Override
    public VideoActivityState getState() {
        return mState;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view reads the state and the mode while it is inflated, so both are ready first.
        mState = savedInstanceState != null
                ? (VideoActivityState) savedInstanceState.getParcelable(EditVideoActivity.STATE_KEY)
                : (VideoActivityState) getIntent().getParcelableExtra(EditVideoActivity.STATE_KEY);
        if (getIntent().getBooleanExtra(KEY_CARDBOARD_VR_MODE, false)) {
            // The two eye images sit side by side, so Cardboard mode is held in landscape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_spherical);

        mVideoView = (SphericalVideoView) findViewById(R.id.spherical_video_view);
        SphericalVideoV1 info = new SphericalDataReader().read(mState.getVideoUri().getPath());
        // Without spherical info the view keeps its own starting orientation.
        if (info != null) {
            mVideoView.setOrientation(info.getInitialViewHeadingDegrees(),
                    info.getInitialPitchDegrees(),
                    info.getInitialViewRollDegrees());
        }
        // Added once per creation and removed in onDestroy.
        mState.addObserver(mVideoView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Notifies the view, which then (re)loads the video and plays it at the state's speed.
        mState.setStopped(false);
        // Paired with removeCallbacks in onStop, so only one updater runs per start.
        mHandler.post(mPositionUpdater);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiVisibilityHelper.hideAllUi(this);
        mVideoView.onResume();
        if (mState.getSavedTextOverlayInfo() != null) {
            mVideoView.setTextOverlay(mState.getSavedTextOverlayInfo());
        }
    }

    @Override
    protected void onPause() {
        mVideoView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The updater goes first so it does not read the player while the view stops it.
        mHandler.removeCallbacks(mPositionUpdater);
        mVideoView.stop();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A recreated activity takes this state, with its updated position, instead of the
        // intent's.
        outState.putParcelable(EditVideoActivity.STATE_KEY, mState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Observers are dropped before the view shuts down, so no state change reaches a destroyed
        // view.
        mState.deleteObservers();
        mVideoView.shutdown();
        mVideoView.destroy();
        super.onDestroy();
    }

    /**
     * Back returns the current position and speed; so does every other way out through finish().
     */
    @Override
    public void onBackPressed() {
        setPlaybackResult();
        super.onBackPressed();
    }

    @Override
    public void finish() {
        setPlaybackResult();
        super.finish();
    }

    private void setPlaybackResult() {
        Intent result = new Intent();
        MoviePlayer player = mVideoView.getMoviePlayer();
        // While playing, the player is ahead of the state, which the updater refreshes only every
        // 200 ms.
        result.putExtra(VideoActivityState.KEY_POSITION, player != null && player.isPlaying()
                ? player.getCurrentPosition()
                : mState.getCurrentPosition());
        result.putExtra(VideoActivityState.KEY_PLAYBACK_SPEED, mState.getPlaybackSpeedMultiplier());
        setResult(RESULT_OK, result);
    }
}
