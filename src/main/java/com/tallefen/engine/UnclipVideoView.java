/*
 * Plays a video through a filter surface and keeps its size, rotation, filter and playback in step
 * with a shared video activity state that it observes. Each observer update reconciles the state
 * with the player, and animates rotation and fullscreen changes. The view is laid out at full
 * screen size and shrunk with view scaling, so mCurrentWidth and mCurrentHeight track its visible
 * size. calcSurfaceScale fits the rotated video into that box and records mVideoWidth and
 * mVideoHeight, which the projection and rect methods read. The context must be an Activity that
 * also implements VideoStateHolder.
 */
package com.tallefen.engine;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Display;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.tallefen.engine.effect.FilterSurfaceView;
import com.tallefen.engine.effect.player.MovieFilterPlayer;
import com.tallefen.engine.uicommon.BlurringView;
import com.tallefen.engine.uicommon.GenericVideoView;
import com.tallefen.engine.utils.FilterUtil;
import com.tallefen.engine.utils.UiHelper;
import com.tallefen.engine.utils.UiHelper.VideoScalePair;

import java.util.Observable;
import java.util.Observer;

public class UnclipVideoView extends FilterSurfaceView implements Observer, GenericVideoView, BlurringView.BlurringViewListener
{
    private static final String TAG = UnclipVideoView.class.getName();
    /**
     * Duration used by every animator here, not only the rotation ones.
     */
    private final int           ROTATE_DURATION;

    private Uri         mVideoUri;
    private MoviePlayer mPlayer;
    private boolean     mInitialized;
    /**
     * Size of the reduced, non-fullscreen area, fixed at construction.
     */
    private int         mWidth;
    private int         mHeight;
    /**
     * Full display size in pixels; the layout params are always set to this.
     */
    private int         mMaxWidth;
    private int         mMaxHeight;
    private int         mVideoWidth;
    private int         mVideoHeight;
    /**
     * Visible size of the view, moved by the scale animators and read by calcSurfaceScale and
     * getVideoRect.
     */
    private volatile float  mCurrentWidth;
    private volatile float  mCurrentHeight;

    private ValueAnimator mWidthAnimator;
    private ValueAnimator mHeightAnimator;
    private ValueAnimator mRotationAnimator;
    private ValueAnimator mVideoWidthAnimator;
    private ValueAnimator mVideoHeightAnimator;

    private VideoViewChangeListener mVideoChangeListener;

    public UnclipVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        ROTATE_DURATION = getResources().getInteger(R.integer.default_animation_duration);
        mVideoUri = null;
        mPlayer = new MoviePlayer();

        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        Point screen = new Point();
        display.getSize(screen);

        mMaxWidth = screen.x;
        mMaxHeight = screen.y;

        final boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // In landscape a side bar is removed from each side and the height keeps the screen's
        // aspect, e.g. 1920x1080 with a 100px bar gives width 1720 and height 1720*1080/1920 = 967
        // (integer division); in portrait only the control strip height is removed.
        mWidth = landscape
                ? mMaxWidth - getResources().getDimensionPixelSize(R.dimen.side_bar_width) * 2
                : mMaxWidth;
        mHeight = landscape
                ? mWidth * mMaxHeight / mMaxWidth
                : mMaxHeight - getResources().getDimensionPixelSize(R.dimen.edit_video_control_height);

        mCurrentWidth = mWidth;
        mCurrentHeight = mHeight;
    }

    @Override
    public void onBlurringViewChange(Bitmap resource)
    {
        setBackground(resource);
    }

    @Override
    public void onBlurringViewUpdate()
    {
        onPlayerUpdate();
    }

    @Override
    public MoviePlayer getMoviePlayer()
    {
        return mPlayer;
    }

    /**
     * Clearing mInitialized makes the next state update build the player pipeline again.
     */
    @Override
    public void stop()
    {
        mPlayer.stop();
        mInitialized = false;
    }

    @Override
    public void destroy()
    {
        // The player is released once; later calls find it null and do nothing.
        if (mPlayer != null)
        {
            mPlayer.stop();
            mPlayer.destroy();
            mPlayer = null;
        }
    }

    public void setVideoUri(Uri uri)
    {
        // uri must be non-null; a null mVideoUri always counts as new, while passing the same URI
        // again does not restart playback.
        boolean isNew = !uri.equals(mVideoUri);
        mVideoUri = uri;
        if (isNew)
        {
            mPlayer.stop();
            initialize();
        }
    }

    private void initialize()
    {
        // Set first so update() does not call initialize a second time for the same pass.
        mInitialized = true;

        VideoActivityState state = ((VideoStateHolder) getContext()).getState();

        MovieFilterPlayer filterPlayer = new MovieFilterPlayer(
                mPlayer,
                getContext(),
                mVideoUri
        );
        init(filterPlayer, FilterUtil.getShaderByFilterId(getContext(), state.getSavedFilterId()));
        // Stays hidden until the prepared callback has applied the video scale.
        setVisibility(INVISIBLE);
        mPlayer.setListener(new MoviePlayerListener());

        updateAndSetVideoScale(state);

        // The view is laid out at full screen size and then scaled down, e.g. portrait 1920 high
        // with a 300px control strip gives scaleY 1620/1920 = 0.84375.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.width = mMaxWidth;
        params.height = mMaxHeight;

        if (state.getIsFullScreen())
        {
            mCurrentWidth = mMaxWidth;
            mCurrentHeight = mMaxHeight;
            scaleX(1f);
            scaleY(1f);
        }
        else
        {
            mCurrentWidth = mWidth;
            mCurrentHeight = mHeight;
            scaleX(((float) mWidth / (float) mMaxWidth));
            scaleY(((float) mHeight / (float) mMaxHeight));
        }
    }

    @Override
    public void update(Observable observable, Object data)
    {
        VideoActivityState state = (VideoActivityState) observable;
        Uri videoUri = state.getVideoUri();

        // Dropping the URI makes the next non-stopped update with any URI count as new and
        // reinitialize.
        if (state.isStopped())
        {
            mVideoUri = null;
            stop();
        }
        else
        {
            if (videoUri != null)
            {
                setVideoUri(videoUri);
            }
            else
            {
                stop();
            }

            // Covers the case where the URI is unchanged but the view was stopped earlier; a
            // deleted video is not rebuilt.
            if (!(mInitialized) && !(state.isDeleted()))
            {
                initialize();
            }

            VideoActivityState prevState = state.getPreviousState();


            // Rotations are summed in degrees; the old value uses the previous video rotation with
            // the current origin rotation, and with no previous state both values match, so
            // nothing animates.
            int phoneRotation = (state.getVideoRotation() + state.getOriginRotation());
            int oldRotation =
                    (prevState == null)
                            ? phoneRotation
                            : (prevState.getVideoRotation() + state.getOriginRotation());

            if (phoneRotation != oldRotation)
            {
                animateRotation(state, oldRotation, phoneRotation);
            }
            else if (getRotation() != phoneRotation)
            {
                updateAndSetVideoScale(state);
            }

            // Only a fullscreen toggle animates, between the full display size and the reduced
            // area.
            if (prevState != null && prevState.getIsFullScreen() != state.getIsFullScreen())
            {
                if (state.getIsFullScreen())
                {
                    animateScale(mMaxWidth, mMaxHeight);
                }
                else
                {
                    animateScale(mWidth, mHeight);
                }
            }

            // The initial shader comes from the saved filter id in initialize; here only a change
            // of selected filter swaps it.
            if (isFilterChanged(state, prevState))
            {
                update(FilterUtil.getShaderByFilterId(getContext(), state.getSelectedFilterId()));
            }

            mPlayer.setIsMuted(state.getIsMuted());


            // The flag is reset so the same seek is not repeated on the next update.
            if (state.getPositionWasUpdatedManually())
            {
                mPlayer.seekTo(state.getCurrentPosition());
                state.setPositionWasUpdatedManually(false);
                onPlayerUpdate();
            }

            double speedMultiplier = state.getPlaybackSpeedMultiplier();

            // A multiplier of exactly zero means paused; any other value plays at that speed.
            if (speedMultiplier == 0)
            {
                mPlayer.pause();
                onPausePlayer();
            }
            else
            {
                mPlayer.play(speedMultiplier);
                onResumePlayer();
            }
        }
    }

    private boolean isFilterChanged(VideoActivityState state, VideoActivityState prevState)
    {
        // No previous state means no comparison, so the first update never reapplies the filter.
        if (prevState == null)
            return false;

        return (state.getSelectedFilterId() != prevState.getSelectedFilterId());
    }

    private class MoviePlayerListener extends MoviePlayer.DefaultListener
    {
        @Override
        public void onPrepared(int width, int height)
        {
            final VideoActivityState state = ((VideoStateHolder) getContext()).getState();
            // The player starts at the stored position; the 100 ms main-thread delay passes before
            // scaling, showing the view and notifying mVideoChangeListener, which must be set by
            // then.
            mPlayer.seekTo(state.getCurrentPosition());
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    updateAndSetVideoScale(state);
                    setVisibility(VISIBLE);
                    mVideoChangeListener.onVideoPrepared(mWidth, mHeight, mVideoWidth, mVideoHeight);
                }
            }, 100);
        }
    }

    /**
     * Animators are created once and reused: a running one is cancelled and retargeted from the
     * current size, so an interrupted animation continues from where it stopped.
     */
    private void animateScale(int width, int height)
    {
        if (mWidthAnimator != null)
        {
            mWidthAnimator.cancel();
            mWidthAnimator.setFloatValues(mCurrentWidth, width);
        }
        else
        {
            mWidthAnimator = ValueAnimator.ofFloat(mCurrentWidth, width);
            setAnimationSettings(mWidthAnimator, new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    mCurrentWidth = (float) animation.getAnimatedValue();
                    scaleX(mCurrentWidth / mMaxWidth);
                }
            });
        }

        if (mHeightAnimator != null)
        {
            mHeightAnimator.cancel();
            mHeightAnimator.setFloatValues(mCurrentHeight, height);
        }
        else
        {
            mHeightAnimator = ValueAnimator.ofFloat(mCurrentHeight, height);
            setAnimationSettings(mHeightAnimator, new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    // Only the height listener recomputes the video fit, since calcSurfaceScale
                    // reads both current sizes and both animators run with the same duration.
                    mCurrentHeight = (float) animation.getAnimatedValue();
                    scaleY(mCurrentHeight / mMaxHeight);

                    VideoActivityState state = ((VideoStateHolder) getContext()).getState();
                    updateAndSetVideoScale(state);
                }
            });
        }

        mWidthAnimator.start();
        mHeightAnimator.start();
    }

    /**
     * Rotates the view from the old to the new angle while animating the video scale from its fit
     * at the old angle to its fit at the new one.
     */
    private void animateRotation(final VideoActivityState state, int oldRotation, int newRotation)
    {
        if (mRotationAnimator != null)
        {
            mRotationAnimator.cancel();
            mRotationAnimator.setIntValues(oldRotation, newRotation);
        }
        else
        {
            mRotationAnimator = ValueAnimator.ofInt(oldRotation, newRotation);
            setAnimationSettings(mRotationAnimator, new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    rotate((Integer) animation.getAnimatedValue());
                }
            });
        }

        VideoScalePair scale = calcSurfaceScale(state, oldRotation);
        // Computed after the old-angle scale because calcSurfaceScale also stores mVideoWidth and
        // mVideoHeight, leaving them at the final values that onRotated reports.
        VideoScalePair newScale = calcSurfaceScale(state, newRotation);

        if (mVideoWidthAnimator != null)
        {
            mVideoWidthAnimator.cancel();
            mVideoWidthAnimator.setFloatValues(scale.scaleX, newScale.scaleX);
        }
        else
        {
            mVideoWidthAnimator = ValueAnimator.ofFloat(scale.scaleX, newScale.scaleX);
            setAnimationSettings(mVideoWidthAnimator, new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    videoScaleX((float) animation.getAnimatedValue());
                }
            });
        }

        if (mVideoHeightAnimator != null)
        {
            mVideoHeightAnimator.cancel();
            mVideoHeightAnimator.setFloatValues(scale.scaleY, newScale.scaleY);
        }
        else
        {
            mVideoHeightAnimator = ValueAnimator.ofFloat(scale.scaleY, newScale.scaleY);
            setAnimationSettings(mVideoHeightAnimator, new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    videoScaleY((float) animation.getAnimatedValue());
                }
            });

            // The end listener is added only when the animator is first created, and the reused
            // animator keeps it.
            mVideoHeightAnimator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    mVideoChangeListener.onRotated(mVideoWidth, mVideoHeight);
                }
            });
        }

        mRotationAnimator.start();
        mVideoWidthAnimator.start();
        mVideoHeightAnimator.start();
    }

    /**
     * Called only when an animator is created, so each update listener is attached once.
     */
    private void setAnimationSettings(ValueAnimator animator, ValueAnimator.AnimatorUpdateListener listener)
    {
        animator.setDuration(ROTATE_DURATION);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(listener);
    }


    /**
     * Applies rotation and video scale immediately for the current angle, also updating
     * mVideoWidth and mVideoHeight.
     */
    private void updateAndSetVideoScale(VideoActivityState state)
    {
        int phoneRotation = state.getOriginRotation() + state.getVideoRotation();
        VideoScalePair scale = calcSurfaceScale(state, phoneRotation);
        rotate(phoneRotation);
        videoScaleX(scale.scaleX);
        videoScaleY(scale.scaleY);
    }

    /**
     * Uses the decor view size as the display aspect and passes the combined rotation to UiHelper.
     */
    private VideoScalePair calcVideoScale(VideoActivityState state)
    {
        float videoAspectRatio = state.getVideoAspectRatio();
        int displayWidth = ((Activity) getContext()).getWindow().getDecorView().getWidth();
        int displayHeight = ((Activity) getContext()).getWindow().getDecorView().getHeight();
        float displayAspectRatio = (float) displayWidth / (float) displayHeight;

        return UiHelper.getVideoScale(videoAspectRatio, displayAspectRatio, state.getVideoRotation() + state.getOriginRotation());
    }

    /**
     * Fits the rotated video's bounding box inside the current surface, scaling down the axis that
     * has room to spare; e.g. aspect 16:9 at 90 degrees gives (0+1)/(1.778+0) = 0.5625, and a
     * 1080x1620 surface (0.667) gives scaleX 0.844 and scaleY 1.
     */
    public VideoScalePair calcSurfaceScale(VideoActivityState state, int phoneRotation)
    {
        double ang = phoneRotation * Math.PI / 180.0;

        float sin = (float) Math.abs(Math.sin(ang));
        float cos = (float) Math.abs(Math.cos(ang));
        // aspect ratio of the bounding box of the rotated video
        float videoAspectRatio = (state.getVideoAspectRatio() * cos + sin) / (state.getVideoAspectRatio() * sin + cos);
        float surfaceAspectRatio = mCurrentWidth / mCurrentHeight;


        float scaleX;
        float scaleY;
        if (surfaceAspectRatio > videoAspectRatio)
        {
            scaleX = videoAspectRatio / surfaceAspectRatio;
            scaleY = 1;
        }
        else
        {
            scaleX = 1;
            scaleY = surfaceAspectRatio / videoAspectRatio;
        }

        VideoScalePair s = new VideoScalePair(scaleX, scaleY);
        // Side effect: stored sizes use the reduced area mWidth and mHeight rather than the
        // animated current size.
        mVideoWidth = (int) (mWidth * s.scaleX);
        mVideoHeight = (int) (mHeight * s.scaleY);

        return s;
    }

    /**
     * Maps a view x to a video pixel column by removing the left margin and scaling by the source
     * width; isRotate swaps the source dimensions; arithmetic is integer, e.g. mWidth 1080,
     * mVideoWidth 911, x 540, width 1920: (540-84)*1920/911 = 961; mVideoWidth must be nonzero.
     */
    public int getProjectionX(int x, boolean isRotate)
    {
        int width = isRotate ? mPlayer.getVideoHeight() : mPlayer.getVideoWidth();
        float projX = (x - (mWidth - mVideoWidth) / 2) * width / mVideoWidth;

        return (int) projX;
    }

    /**
     * Same as getProjectionX along the vertical axis, with mVideoHeight required to be nonzero.
     */
    public int getProjectionY(int y, boolean isRotate)
    {
        int height = isRotate ? mPlayer.getVideoWidth() : mPlayer.getVideoHeight();
        float projY = (y - (mHeight - mVideoHeight) / 2) * height / mVideoHeight;

        return (int) projY;
    }

    /**
     * Centres the stored video size within the current visible size, truncating each edge to whole
     * pixels.
     */
    public Rect getVideoRect()
    {
        float l = (mCurrentWidth - mVideoWidth) / 2f;
        float t = (mCurrentHeight - mVideoHeight) / 2f;
        float r = l + mVideoWidth;
        float b = t + mVideoHeight;

        return new Rect((int) l, (int) t, (int) r, (int) b);
    }

    public void setVideoViewListener(VideoViewChangeListener listener)
    {
        mVideoChangeListener = listener;
    }

    /**
     * Both callbacks run on the main thread, from the delayed prepare runnable and the rotation
     * end.
     */
    public interface VideoViewChangeListener
    {
        void onVideoPrepared(float width, float height, float videoWidth, float videoHeight);

        void onRotated(float videoWidth, float videoHeight);
    }
}
