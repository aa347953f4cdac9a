/*
 * Plays a list of video paths one after another, either on a flat SurfaceView or on a spherical
 * view for 360° clips. Two MediaPlayer subclasses take turns: the current one shows clip i while
 * the other prepares clip i+1. On completion they swap roles and the finished player loads the
 * clip after that. Callers pass the list to updateList, call init() to create the players and
 * start loading, and call destroy() to release them. Playback starts only when three things hold
 * at once: the player is prepared, its surface is ready, and mIsResumed asks for play. changeState
 * is re-run on each surface, prepare and seek event until all three hold.
 */
package com.tallefen.engine.movie.playback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tallefen.engine.R;
import com.tallefen.engine.movie.ProgressListener;
import com.tallefen.engine.movie.ui.SphericalSurfaceView;
import com.tallefen.engine.mp4format.SphericalDataReader;
import com.tallefen.engine.mp4format.SphericalVideoV1;
import com.tallefen.engine.uicommon.CircularProgressView;
import com.tallefen.engine.utils.VideoHelper;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Registers itself with both players, with the flat surface holder and with the spherical view, so
 * every media and surface callback ends in changeState or updateDisplay.
 */
public class MovieListPlayer extends RelativeLayout implements SurfaceHolder.Callback, ProgressListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, SphericalSurfaceView.SphericalViewListener {

    /**
     * Interval in milliseconds between progress reports sent by mUpdateRunnable.
     */
    private final int PROGRESS_UPDATE_DELAY = 1000;
    /**
     * Used only in portrait, where the surface height is the width divided by 16/9; a
     * 1080-pixel-wide view gives 607.5, stored as 607.
     */
    private final float MOVIE_ASPECT_RATIO = 16f / 9f;

    /**
     * Created by initPlayer and nulled by destroy; mCurrentPlayer points at whichever of the two
     * is on screen.
     */
    private MoviePlayer mFirstPlayer;
    private MoviePlayer mSecondPlayer;
    private MoviePlayer mCurrentPlayer;

    /**
     * Last position in milliseconds read by the progress loop.
     */
    private int mCurrentProgress;

    /**
     * Running indicator animation, cancelled when a newer one starts and cleared when it ends.
     */
    private AnimatorSet mStateAnimation;

    /**
     * Held as passed to updateList; each player's index points into this list.
     */
    private ArrayList<String> mPaths = new ArrayList<>();
    private int mCurrentIndex;
    /**
     * True between initPlayer and destroy; it gates the reload in updateList and the work in
     * clearSurface.
     */
    private boolean mIsInit = false;
    /**
     * Requested play state, kept even when the player cannot start yet so that later callbacks can
     * honour it.
     */
    private boolean mIsResumed = false;
    private boolean mIsSpherical = false;
    private boolean mIsPlaying = false;
    /**
     * Set by the first media error and cleared by updateList; while true, only one player is
     * loaded and the next clip is no longer preloaded.
     */
    private boolean mIsSinglePlayer = false;
    /**
     * Lets the spherical view's message show only once per view instance.
     */
    private boolean mShowMessage = true;
    /**
     * Read once at construction; it decides how updateDisplay sizes the flat surface.
     */
    private boolean mIsLandscape = true;
    private CircularProgressView mProgressView;
    private SurfaceView mSurface;
    private SphericalSurfaceView mVrSurface;
    private ImageView mStateIndicator;
    private View mState;
    /**
     * Supplies each spherical clip's initial heading, pitch and roll.
     */
    private SphericalDataReader mSphericalDataReader = new SphericalDataReader();

    /**
     * Receive the clip index and position every PROGRESS_UPDATE_DELAY milliseconds while playing.
     */
    private ArrayList<ProgressListener> mListeners = new ArrayList<>();

    public MovieListPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public MovieListPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MovieListPlayer(Context context) {
        super(context);
        init(context);
    }

    /**
     * Shared by all constructors; it inflates the layout and finds its views.
     */
    private void init(Context context) {
        inflate(context, R.layout.view_movie_list, this);
        mProgressView = (CircularProgressView) findViewById(R.id.movie_list_progress);
        mSurface = (SurfaceView) findViewById(R.id.movie_list_surface);
        mVrSurface = (SphericalSurfaceView) findViewById(R.id.movie_list_vr_surface);
        mStateIndicator = (ImageView) findViewById(R.id.movie_list_state_indicator);
        mState = findViewById(R.id.movie_list_state);

        GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                // A single tap toggles between play and pause.
                changeState(!isResumed());
                return true;
            }
        });
        mVrSurface.setGestureDetector(gestureDetector);
        mVrSurface.setListener(this);
        mIsLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void addListener(ProgressListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(ProgressListener listener) {
        mListeners.remove(listener);
    }

    /**
     * A null isSpherical counts as flat. Before init() this only stores the values; once
     * initialised, it reloads both players right away from position 0.
     */
    public void updateList(Boolean isSpherical, ArrayList<String> paths, int currentIndex) {
        mIsSinglePlayer = false;
        mPaths = paths;
        mCurrentIndex = currentIndex;
        mIsSpherical = isSpherical != null && isSpherical;
        if (mIsInit) {
            loadPlayer(mCurrentIndex, 0);
        }
    }

    /**
     * Must follow updateList so the paths and index are set. Repeated calls keep the existing
     * players but still reload from position 0.
     */
    public void init() {
        initPlayer();
        loadPlayer(mCurrentIndex, 0);
    }

    /**
     * Detaches all listeners before release so that no late callback reaches this view.
     * Afterwards, init() builds new players.
     */
    public void destroy() {
        mIsInit = false;
        mIsResumed = false;
        mCurrentPlayer = null;
        if (mFirstPlayer != null) {
            mFirstPlayer.setOnPreparedListener(null);
            mFirstPlayer.setOnCompletionListener(null);
            mFirstPlayer.setOnSeekCompleteListener(null);
            mFirstPlayer.setOnErrorListener(null);
            mFirstPlayer.setDisplay(null);
            mFirstPlayer.release();
            mFirstPlayer = null;
        }
        if (mSecondPlayer != null) {
            mSecondPlayer.setOnPreparedListener(null);
            mSecondPlayer.setOnCompletionListener(null);
            mSecondPlayer.setOnSeekCompleteListener(null);
            mSecondPlayer.setOnErrorListener(null);
            mSecondPlayer.setDisplay(null);
            mSecondPlayer.release();
            mSecondPlayer = null;
        }
        // Stops surface events from calling changeState once the players are gone.
        mSurface.getHolder().removeCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private void initPlayer() {
        if (!mIsInit) {
            mIsInit = true;
            mFirstPlayer = new MoviePlayer();
            mSecondPlayer = new MoviePlayer();
            // The first player always starts as current; loadPlayer enforces the same rule on each
            // reload.
            mCurrentPlayer = mFirstPlayer;
            SurfaceHolder surfaceHolder = mSurface.getHolder();
            surfaceHolder.addCallback(this);
            surfaceHolder.setKeepScreenOn(true);
            // Picks the surface by the mode at this moment; updateDisplay sets it again for each
            // clip.
            mSurface.setVisibility(mIsSpherical ? GONE : VISIBLE);
            mVrSurface.setVisibility(mIsSpherical ? VISIBLE : GONE);

            mFirstPlayer.setOnPreparedListener(this);
            mSecondPlayer.setOnPreparedListener(this);
            mFirstPlayer.setOnSeekCompleteListener(this);
            mSecondPlayer.setOnSeekCompleteListener(this);
            mFirstPlayer.setOnCompletionListener(this);
            mSecondPlayer.setOnCompletionListener(this);
            mFirstPlayer.setOnErrorListener(this);
            mSecondPlayer.setOnErrorListener(this);
        }
    }

    /**
     * Makes the first player current again and reloads both players. For example, index 3 of 5
     * paths loads clip 3 into the first player and clip 4 into the second; index 4 gives the
     * second player 5, which load wraps to 0.
     */
    private void loadPlayer(int currentIndex, int seekPosition) {
        mCurrentIndex = currentIndex;
        mCurrentPlayer = mFirstPlayer;
        // Kept until the player is prepared; updateDisplay then passes it to seekTo.
        mCurrentPlayer.setSeekPosition(seekPosition);
        load(mFirstPlayer, mCurrentIndex);
        if (!mIsSinglePlayer) {
            load(mSecondPlayer, mCurrentIndex + 1);
        }
    }

    /**
     * Shows the spinner until changeState finds the reloaded player ready.
     */
    private void seek(final int index, final int seekPosition) {
        showProgress(true);
        loadPlayer(index, seekPosition);
    }

    /**
     * Resets the player, which drops any prepared clip. An empty list marks index -1, which
     * changeState treats as nothing to play. An index at or past the end wraps to 0. Preparation
     * finishes later in onPrepared.
     */
    private void load(MoviePlayer player, int index) {
        player.setDisplay(null);
        player.reset();
        if (mPaths.isEmpty()) {
            player.setIndex(-1);
        } else {
            try {
                if (mPaths.size() <= index) {
                    index = 0;
                }
                player.setDataSource(getContext(), Uri.parse(mPaths.get(index)));
                player.prepareAsync();
                // Readiness stays false until onPrepared sets it.
                player.setReady(false);
                player.setIndex(index);
            } catch (IOException e) {
                e.printStackTrace();
                // The reset player has no source for this clip, so it is not ready to start or
                // seek.
                player.setReady(false);
                player.setIndex(index);
            }
        }
    }

    /**
     * Records the requested state even when it cannot act. The actual start or pause is posted to
     * the UI thread. surfaceCreated, surfaceChanged and onSeekComplete call this again with
     * mIsResumed once conditions change.
     */
    public void changeState(boolean enable) {
        mIsResumed = enable;
        if (mCurrentPlayer != null && mCurrentPlayer.getIndex() != -1) {
            if (mCurrentPlayer.isReady() && isSurfaceReady(mCurrentPlayer)) {
                showProgress(false);
                changeIndicatorState(mIsResumed);
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because destroy may run before the posted task does.
                        if (mCurrentPlayer != null) {
                            if (mIsResumed) {
                                mCurrentPlayer.start();
                                // Starts the self-rescheduling progress loop, which stops once
                                // mIsResumed is false; a loop already pending is dropped first.
                                removeCallbacks(mUpdateRunnable);
                                mUpdateRunnable.run();
                            } else if (mCurrentPlayer.isPlaying()) {
                                mCurrentPlayer.pause();
                            }
                        }
                    }
                });
            } else {
                // While waiting for the player or surface, the spinner shows only if play was
                // requested.
                showProgress(enable);
            }
        }
    }

    /**
     * Acts only when the state changes. Over 700 ms it scales the overlay from 1 to 1.3 and fades
     * its alpha from 0.7 to 0. setTarget points all three animators at mState instead of this
     * view.
     */
    private void changeIndicatorState(boolean value) {
        if (mIsPlaying != value) {
            mIsPlaying = value;
            mStateIndicator.setImageResource(value ? R.drawable.ic_play_arrow_white_48dp : R.drawable.ic_pause_white_48dp);
            if (mStateAnimation != null) {
                mStateAnimation.cancel();
            }

            mStateAnimation = new AnimatorSet();
            mStateAnimation.play(ObjectAnimator.ofFloat(this, View.SCALE_X, 1f, 1.3f))
                    .with(ObjectAnimator.ofFloat(this, View.SCALE_Y, 1f, 1.3f))
                    .with(ObjectAnimator.ofFloat(this, View.ALPHA, 0.7f, 0f));
            mStateAnimation.setDuration(700).setInterpolator(new DecelerateInterpolator());
            mStateAnimation.setTarget(mState);
            mStateAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The overlay is visible only for the length of the animation.
                    mState.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mState != null) {
                        mState.setVisibility(GONE);
                        mStateAnimation = null;
                    }
                }
            });
            mStateAnimation.start();
        }
    }

    /**
     * The spherical view counts as ready once a non-null Surface has been given to the player; the
     * flat view counts as ready once its holder has finished creating.
     */
    private boolean isSurfaceReady(MoviePlayer player) {
        return mIsSpherical && player.isSurfaceReady() ||
                !mIsSpherical && !mSurface.getHolder().isCreating();
    }

    /**
     * Posted, so callers on any thread only change visibility on the UI thread.
     */
    private void showProgress(final boolean visible) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mProgressView != null) {
                    mProgressView.setVisibility(visible ? VISIBLE : GONE);
                }
            }
        });
    }

    public boolean isResumed() {
        return mIsResumed;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Re-checks whether a pending play can start now that the surface exists.
        changeState(mIsResumed);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        changeState(mIsResumed);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * An incoming progress event is treated as a seek. For example, onProgress(2, 15000) reloads
     * clip 2 and stores 15000 ms to seek to after preparation.
     */
    @Override
    public void onProgress(int index, long progress) {
        seek(index, (int) progress);
    }

    @Override
    public void onDuration(long duration) {
    }

    @Override
    public void onStartUpdate() {
        changeState(false);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        ((MoviePlayer) mp).setSeekPosition(0);
        changeState(mIsResumed);
    }

    /**
     * Blanks the target surface to transparent black before a player is attached, using a
     * short-lived EGL context: one clear and one swap, then a full teardown. Does nothing when not
     * initialised.
     */
    private void clearSurface(Surface target) {
        if (mIsInit) {
            EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
            EGLDisplay eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            // The returned major and minor version numbers are not used.
            EGL14.eglInitialize(eglDisplay, new int[2], 0, new int[2], 1);

            int []attribList = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_NONE
            };

            // Asks for a single config with 8-bit RGBA and ES 2 support, and uses the first match.
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length,
                    numConfigs, 0);
            EGLConfig config = configs[0];

            int[] context_attrib_list = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            };
            // EGL_NO_CONTEXT as the share context means the new context shares no objects.
            EGLContext eglContext2 = EGL14.eglCreateContext(eglDisplay, config, eglContext, context_attrib_list, 0);

            // Check the client version
            int[] major = new int[1];
            EGL14.eglQueryContext( eglDisplay, eglContext2, EGL14.EGL_CONTEXT_CLIENT_VERSION, major, 0);

            // Create a window surface for the target.
            int[] surfaceAttribs = {
                    EGL14.EGL_NONE
            };
            EGLSurface surface = EGL14.eglCreateWindowSurface(eglDisplay, config, target, surfaceAttribs, 0);

            // glClear needs a current context bound to the window surface.
            EGL14.eglMakeCurrent(eglDisplay, surface, surface, eglContext2);

            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            EGL14.eglSwapBuffers(eglDisplay,surface);

            // Tears down in reverse order so that no EGL surface or context stays bound to the
            // target or to this thread.
            EGL14.eglDestroySurface(eglDisplay, surface);
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(eglDisplay, eglContext2);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        MoviePlayer player = (MoviePlayer) mp;
        if (player.getCurrentPosition() != 0) {
            // Single mode advances and reloads the same player. With 3 paths and index 2, the next
            // index is 0 and mIsResumed becomes false, so the list stops after wrapping.
            if (mIsSinglePlayer) {
                mCurrentIndex = (mCurrentIndex + 1) % mPaths.size();
                mIsResumed = mIsResumed & mCurrentIndex != 0;
                load(player, mCurrentIndex);
            } else {
                // Dual mode swaps to the preloaded player. Play continues only if its index is
                // greater than the finished one, so 4 followed by 0 stops. The finished player
                // then preloads the clip after the new current one.
                mCurrentPlayer = mFirstPlayer == player ? mSecondPlayer : mFirstPlayer;
                mCurrentIndex = mCurrentPlayer.getIndex();
                mIsResumed = mIsResumed & mCurrentIndex > player.getIndex();
                load(player, mCurrentIndex + 1);
            }
            // If the new current player is not prepared yet, onPrepared displays it later.
            if (mCurrentPlayer.isReady()) {
                updateDisplay(mCurrentPlayer);
            }
        }
    }

    /**
     * Attaches the player to the surface for the current mode, sizes the flat surface, and seeks
     * to the stored position; onSeekComplete then starts playback through changeState. Exceptions
     * are logged and the clip is not shown.
     */
    private void updateDisplay(MoviePlayer player) {
        Surface surface;
        if (mIsSpherical) {
            surface = mVrSurface.getSurface();
        } else {
            surface = mSurface.getHolder().getSurface();
        }

        if (surface != null) {
            clearSurface(surface);
        }
        try {
            if (mIsSpherical) {
                // Metadata is read for each displayed clip; without it the view faces heading,
                // pitch and roll 0.
                SphericalVideoV1 info = mSphericalDataReader.read(mPaths.get(player.getIndex()));
                if (info != null) {
                    mVrSurface.setOrientation(info.getInitialViewHeadingDegrees(),
                            info.getInitialPitchDegrees(), info.getInitialViewRollDegrees());
                } else {
                    mVrSurface.setOrientation(0, 0, 0);
                }
                mSurface.setVisibility(GONE);
                mVrSurface.setVisibility(VISIBLE);
                // With no view Surface yet, no player is attached; onReady calls this method again
                // once one exists.
                if (surface != null) {
                    player.setSurface(mVrSurface.getSurface());
                    if (mShowMessage) {
                        mShowMessage = false;
                        mVrSurface.showMessage();
                    }
                }
            } else {
                player.setDisplay(mSurface.getHolder());
                Point resolution = VideoHelper.getResolution(mPaths.get(player.getIndex()));
                float height, width;
                if (mIsLandscape) {
                    // Fits the video to the view. A 1920x1080 view with a 1280x720 video gives
                    // 720/1080*1920/1280 = 1.0, not above 1, so the size becomes 1920x1080. A
                    // 1440x1080 video gives 1.33, so the height is 1080 and the width is
                    // 1440*1080/1080 = 1440.
                    if ((double) resolution.y / getHeight() * getWidth() / resolution.x > 1) {
                        height = getHeight();
                        // Integer arithmetic: the quotient is truncated before it is stored as a
                        // float.
                        width = resolution.x * getHeight() / resolution.y;
                    } else {
                        width = getWidth();
                        height = resolution.y * getWidth() / resolution.x;
                    }
                } else {
                    // Portrait uses a 16:9 box height no matter what the video is, and takes the
                    // width from the video's own aspect.
                    height = getWidth() / MOVIE_ASPECT_RATIO;
                    width = resolution.x * height / resolution.y;
                }
                ViewGroup.LayoutParams layoutParams = mSurface.getLayoutParams();
                layoutParams.width = (int) width;
                layoutParams.height = (int) height;
                mSurface.setLayoutParams(layoutParams);
                mSurface.setVisibility(VISIBLE);
                mVrSurface.setVisibility(GONE);
            }

            mCurrentPlayer.seekTo(player.getSeekPosition());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false lets MediaPlayer go on to call onCompletion for this player.
        Log.e("MediaListPlayer", "Media error: " + what + " " + extra);
        MoviePlayer player = (MoviePlayer) mp;
        // After any error the list falls back to one player, so the second player is no longer
        // preloaded. If the failing player is current, the clip is reloaded from position 0, but
        // only on the first error: a clip failing again in single-player mode is left to
        // onCompletion.
        boolean wasSinglePlayer = mIsSinglePlayer;
        mIsSinglePlayer = true;
        if (!wasSinglePlayer && mCurrentPlayer.equals(player)) {
            seek(player.mIndex, 0);
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only the current player is shown right away; a preloaded player waits as ready until
        // onCompletion makes it current.
        MoviePlayer player = ((MoviePlayer) mp);
        player.setReady(true);
        if (mCurrentPlayer == player) {
            updateDisplay(player);
        }
    }

    @Override
    public void onReady(Surface surface) {
        // Covers the case where the player was prepared before the spherical view had a Surface.
        if (mIsSpherical && mCurrentPlayer != null && mCurrentPlayer.isReady()) {
            updateDisplay(mCurrentPlayer);
        }
    }

    /**
     * Reschedules itself before reporting, so the loop stops one tick after mIsResumed turns
     * false. Each tick sends the current index and position in milliseconds to every listener.
     */
    private Runnable mUpdateRunnable = new Runnable() {
        public void run() {
            if (mIsResumed) {
                postDelayed(mUpdateRunnable, PROGRESS_UPDATE_DELAY);
            }
            if (mCurrentPlayer != null) {
                mCurrentProgress = mCurrentPlayer.getCurrentPosition();
                for (ProgressListener listener : mListeners) {
                    listener.onProgress(mCurrentIndex, mCurrentProgress);
                }
            }
        }
    };

    /**
     * Releases both players when state is saved; only the superclass state is kept, so init() is
     * needed again to resume playback.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        destroy();
        return super.onSaveInstanceState();
    }

    /**
     * Adds list bookkeeping to MediaPlayer: whether it is prepared, whether a Surface is attached,
     * its index in the list (-1 for an empty list), and a seek position still to apply.
     */
    private static class MoviePlayer extends MediaPlayer {
        private boolean mIsReady = false;
        private boolean mIsSurfaceReady = false;
        private int mIndex = 0;
        private int mSeekPosition = 0;

        @Override
        public void setSurface(Surface surface) {
            super.setSurface(surface);
            // A null surface marks the player as having no spherical surface.
            mIsSurfaceReady = surface != null;
        }

        boolean isReady() {
            return mIsReady;
        }

        void setReady(boolean value) {
            mIsReady = value;
        }

        int getIndex() {
            return mIndex;
        }

        void setIndex(int index) {
            mIndex = index;
        }

        int getSeekPosition() {
            return mSeekPosition;
        }

        void setSeekPosition(int seekPosition) {
            mSeekPosition = seekPosition;
        }

        boolean isSurfaceReady() {
            return mIsSurfaceReady;
        }
    }
}
