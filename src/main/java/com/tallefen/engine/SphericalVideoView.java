/*
 * Plays the video from a shared VideoActivityState onto a sphere drawn in a GvrView, and applies
 * every change it observes in that state. Setup reads the VR-mode intent extra and the state from
 * the hosting Activity, then builds a MoviePlayer and a SphericalRenderer. A single tap toggles
 * the state's speed between paused and normal. The renderer hands each new surface to a debounced
 * listener, which calls loadVideo 250 ms after the last one. Later updates stop, reload, seek,
 * mute, play or pause the player, and adjust the shader and text overlay; the text-overlay methods
 * pass through to the renderer.
 */
package com.tallefen.engine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.google.vr.sdk.base.GvrView;
import com.tallefen.engine.overlay.TextOverlayInfo;
import com.tallefen.engine.overlay.TextOverlayListener;
import com.tallefen.engine.overlay.TextOverlayView;
import com.tallefen.engine.uicommon.GenericVideoView;
import com.tallefen.engine.utils.FilterUtil;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import org.rajawali3d.materials.textures.StreamingTexture;

public class SphericalVideoView extends GvrView implements Observer, GenericVideoView, View.OnTouchListener, TextOverlayView {
    private final String TAG = SphericalVideoView.class.getName();

    private MoviePlayer mPlayer;
    private Surface mSurface;
    private Uri mVideoUri;
    private VideoActivityState mState;
    private GestureDetector mTapDetector;
    private GestureDetector mDragDetector;
    private SphericalRenderer mRenderer;
    private boolean mShowMessage = true;
    /**
     * True while the screen state is on; while it is true, every update re-applies the text
     * overlay's enabled flag.
     */
    private boolean mIsUpdated = false;

    public SphericalVideoView(Context context) {
        super(context);
        initialize(context);
    }

    public SphericalVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        this.mIsUpdated = (screenState == GvrView.SCREEN_STATE_ON);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both detectors get every event, and returning true keeps this view receiving the rest of
        // each gesture after ACTION_DOWN.
        mTapDetector.onTouchEvent(event);
        if (mDragDetector != null) {
            mDragDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public void initTextOverlay(String textOverlay, float scaledTextSize, Rect rectTextOverlay) {
        // The player's video width and height are passed as the reference size for the overlay.
        mRenderer.showTextOverlay(textOverlay, scaledTextSize, mPlayer.getVideoWidth(), mPlayer.getVideoHeight());
    }

    @Override
    public void setTextOverlay(TextOverlayInfo textOverlayInfo) {
        mRenderer.showTextOverlay(
                textOverlayInfo.getTextOverlayString(),
                textOverlayInfo.getTextSize(),
                textOverlayInfo.getAlignment(),
                textOverlayInfo.getTextOverlayX(),
                textOverlayInfo.getTextOverlayY(),
                textOverlayInfo.getVideoScreenWidth(),
                textOverlayInfo.getVideoScreenHeight()
        );
    }

    @Override
    public void removeTextOverlay() {
        mRenderer.removeTextOverlay();
    }

    public void resetPosition() {
        mRenderer.resetPosition();
    }

    @Override
    public void setAlignment(int id) {
        mRenderer.getTextOverlay().setAlignment(id);
        // The renderer only redraws the overlay after updateTextOverlay, so the new alignment
        // shows up only once this runs.
        mRenderer.updateTextOverlay();
    }

    @Override
    public void setTextOverlayListener(TextOverlayListener listener) {
        mRenderer.setTextOverlayListener(listener);
    }

    @Override
    public TextOverlayInfo getTextOverlayInfo(boolean saveAsFile) {
        return mRenderer.getTextOverlay().getTextOverlayInfo(this.getContext(), saveAsFile);
    }

    private void initialize(final Context context) {
        // The context must be an Activity that also implements VideoStateHolder; otherwise these
        // casts throw ClassCastException.
        boolean isVRModeEnabled = ((Activity) context).getIntent().getBooleanExtra(
                SphericalActivity.KEY_CARDBOARD_VR_MODE, false
        );
        mState = ((VideoStateHolder) context).getState();

        mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A speed of 0 becomes 1, and any other speed, such as 2.0, becomes 0; the player
                // reacts when the state notifies update.
                mState.setPlaybackSpeedManually(mState.getPlaybackSpeedMultiplier() == 0.0 ? 1 : 0);
                return true;
            }
        });

        mPlayer = new MoviePlayer();
        mPlayer.setListener(new MoviePlayerListener());
        // The listener holds this view through a WeakReference, so a pending timer does not keep
        // the view reachable, and a collected view is skipped.
        mRenderer = new SphericalRenderer(
                context,
                new DebouncedSurfaceListener(new WeakReference<>(this))
        );
        mRenderer.setShader(FilterUtil.getShaderByFilterId(
                context,
                mState.getSavedFilterId()
        ));
        // This is the renderer's own detector, so onTouch feeds drags to the renderer.
        mDragDetector = mRenderer.getDragDetector();
        setRenderer(mRenderer);
        setVisibility(View.VISIBLE);
        setStereoModeEnabled(isVRModeEnabled);
        setOnTouchListener(this);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // After a restore, onPrepared no longer shows the renderer's message.
        mShowMessage = false;
        super.onRestoreInstanceState(state);
    }

    public void setOrientation(final int heading, final int pitch, final int roll) {
        mRenderer.setOrientation(heading, pitch, roll);
    }

    public void pauseSensorInput() {
        mRenderer.pauseSensorInput();
    }

    public void resumeSensorInput() {
        mRenderer.resumeSensorInput();
    }

    /**
     * Called from the debounced surface listener. The surface is stored so that a later URI change
     * in update can reload into it. The null check makes this a no-op after destroy().
     */
    void loadVideo(Surface surface) {
        if (mPlayer != null) {
            mSurface = surface;
            mPlayer.load(mState.getVideoUri(), surface);
            mRenderer.removeMessage();
        }
    }

    public void update(Observable o, Object arg) {
        VideoActivityState state = (VideoActivityState) o;
        Uri videoUri = state.getVideoUri();

        if (state.isStopped()) {
            stop();
        } else {
            if (videoUri == null) {
                stop();
            } else if ((mVideoUri != null) && (!videoUri.equals(mVideoUri))) {
                stop();
                loadVideo(mSurface);
            }

            // The URI from the current state is kept. A null URI leaves the Uri.EMPTY that stop()
            // set, so the next URI counts as a change and reloads.
            if (videoUri != null) {
                mVideoUri = videoUri;
            }
            // This is null on the first update, so the filter and alignment comparisons are
            // skipped then.
            VideoActivityState previousState = state.getPreviousState();

            if (isFilterChanged(state, previousState)) {
                mRenderer.setShader(FilterUtil.getShaderByFilterId(
                        getContext(),
                        state.getSelectedFilterId()
                ));
            }
            mPlayer.setIsMuted(state.getIsMuted());

            if (state.getPositionWasUpdatedManually()) {
                // The flag is cleared after seeking, so each manual seek is applied only once.
                mPlayer.seekTo(state.getCurrentPosition());
                state.setPositionWasUpdatedManually(false);
            }
            double speedMultiplier = state.getPlaybackSpeedMultiplier();
            // A multiplier of 0 means paused; any other value is passed to play as the speed.
            if (speedMultiplier == 0) {
                mPlayer.pause();
            } else {
                mPlayer.play(speedMultiplier);
            }

            if (previousState != null &&
                    (state.getSelectedTextAlignId() != previousState.getSelectedTextAlignId())
            ) {
                mRenderer.getTextOverlay().setAlignment(state.getSelectedTextAlignId());
                mRenderer.updateTextOverlay();
            }

            // The XOR is true only when the tuning flag flipped between the two states; the first
            // update and the screen-on flag also force the overlay to be re-applied.
            if (mIsUpdated ||
                    previousState == null ||
                    (state.getIsTextOverlayTuning() ^ previousState.getIsTextOverlayTuning())
            ) {
                mRenderer.getTextOverlay().setEnabled(state.getIsTextOverlayTuning());
                mRenderer.updateTextOverlay();
            }
        }
    }

    private boolean isFilterChanged(VideoActivityState state, VideoActivityState previousState) {
        // Returns false when there is no previous state, so the shader chosen from the saved
        // filter id in initialize stays in place.
        return (previousState != null && (state.getSelectedFilterId() != previousState.getSelectedFilterId()));
    }

    public int getRotX() {
        // The int cast truncates toward zero, e.g. 45.9 becomes 45 and -3.7 becomes -3.
        return (int) mRenderer.getVideoRotation().x;
    }

    public int getRotY() {
        return (int) mRenderer.getVideoRotation().y;
    }

    public int getRotZ() {
        return (int) mRenderer.getVideoRotation().z;
    }

    @Override
    public MoviePlayer getMoviePlayer() {
        return mPlayer;
    }

    @Override
    public void stop() {
        mPlayer.stop();
        // Uri.EMPTY, unlike null, makes update treat the next URI as a change and reload it.
        mVideoUri = Uri.EMPTY;
    }

    public void shutdown() {
        // The renderer shuts down first, and then GvrView shuts down.
        mRenderer.onRendererShutdown();
        super.shutdown();
    }

    public void destroy() {
        // Setting mPlayer to null makes a second call do nothing, and makes loadVideo skip
        // loading.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.destroy();
            mPlayer = null;
        }
    }

    private class MoviePlayerListener extends MoviePlayer.DefaultListener {
        @Override
        public void onPrepared(int width, int height) {
            // Seeking on prepare resumes playback at the position kept in the state; the message
            // is shown at most once, and only when not in full screen.
            mPlayer.seekTo(mState.getCurrentPosition());
            if (mShowMessage && !mState.getIsFullScreen()) {
                mShowMessage = false;
                mRenderer.showMessage();
            }
        }
    }

    public GestureDetector getDragDetector() {
        return mDragDetector;
    }

    /**
     * Debounces surface changes: each setSurface cancels and restarts a 250 ms one-shot timer, so
     * only the last surface is loaded. For example, surfaces set at 0 ms and 100 ms lead to one
     * load of the second surface at about 350 ms.
     */
    private static class DebouncedSurfaceListener implements StreamingTexture.ISurfaceListener {
        /**
         * Read in onFinish, so onFinish loads the most recent value.
         */
        Surface surface;
        private final CountDownTimer timer;

        public DebouncedSurfaceListener(final WeakReference<SphericalVideoView> view) {
            this.timer = new CountDownTimer(250, 250) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    final SphericalVideoView unwrapped = view.get();
                    if (unwrapped != null) {
                        unwrapped.loadVideo(surface);
                    }
                }
            };
        }

        public void setSurface(Surface value) {
            this.surface = value;
            this.timer.cancel();
            this.timer.start();
        }
    }
}
