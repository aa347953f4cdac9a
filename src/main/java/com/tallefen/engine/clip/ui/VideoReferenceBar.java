/*
 * Draws a two-rectangle timeline bar that follows a `VideoActivityState` it observes. `update()`
 * hides the bar when there is no video. Otherwise it repositions the bar above the seek box, runs
 * the full-screen height and margin animation when the full-screen flag flips, or calls
 * `updateTransitions()`. `transitionBetweenStates()` turns time positions into pixels with
 * `getX()`, then animates both rectangles' left margin and width together with the large
 * rectangle's colour. An animated transition sets `mDisallowUpdates`, and a `Timer` thread clears
 * it, so updates arriving meanwhile are dropped. The first `onLayout()` replays the last stored
 * state with no animation.
 */
package com.tallefen.engine.clip.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.tallefen.engine.R;
import com.tallefen.engine.VideoActivityState;
import com.tallefen.engine.clip.EditVideoActivity;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class VideoReferenceBar extends FrameLayout implements Observer {

    /**
     * Read from resources in the constructor, so these are per-instance finals and not static
     * constants.
     */
    private final int  ANIMATION_DURATION;
    private final int  SCRUBBER_WIDTH;
    private final int  COLOR_LIGHT_BLUE;
    private final int  COLOR_LIGHT_GREEN;
    private final int  COLOR_LIGHT_PURPLE;
    private final int  COLOR_BLUE;
    private final int  COLOR_GREEN;
    private final int  COLOR_PURPLE;
    /**
     * Becomes true on the first layout pass, the one point where the last stored state is
     * replayed.
     */
    private boolean    mInitialized;
    /**
     * Latest observed state, kept so the first layout can apply it once the view has a width.
     */
    private VideoActivityState mLastState;
    /**
     * Volatile because the `Timer` thread clears it while `update()` reads it on the caller's
     * thread.
     */
    private volatile boolean mDisallowUpdates;
    private View               mLargeRectangle;
    private View               mSmallRectangle;
    /**
     * Bar height in pixels outside full screen; the full-screen animation runs between this and 0.
     */
    private int                mRequiredHeight;
    /**
     * Both animators are created on the first full-screen change and reused; later calls cancel
     * them and retarget them from the current value.
     */
    private ValueAnimator      mMarginAnimator;
    private ValueAnimator      mHeightAnimator;
    /**
     * Set when view state is restored; the next `update()` made in full screen consumes it to
     * force the full-screen animation.
     */
    private boolean            mIsUpdated;
    /**
     * Only in portrait do the tuning flags count as the bottom bar being shown.
     */
    private boolean   mIsLandscape;

    public VideoReferenceBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ANIMATION_DURATION             = this.getResources().getInteger(R.integer.default_animation_duration);
        SCRUBBER_WIDTH                 = this.getResources().getDimensionPixelSize(
                R.dimen.reference_bar_scrubber_width);
        COLOR_LIGHT_BLUE               = this.getResources().getColor(R.color.light_blue);
        COLOR_LIGHT_GREEN              = this.getResources().getColor(R.color.light_green);
        COLOR_LIGHT_PURPLE             = this.getResources().getColor(R.color.light_purple);
        COLOR_BLUE                     = this.getResources().getColor(R.color.semi_transparent_blue);
        COLOR_GREEN                    = this.getResources().getColor(R.color.semi_transparent_green);
        COLOR_PURPLE                   = this.getResources().getColor(R.color.semi_transparent_purple);
        mInitialized = false;
        mDisallowUpdates = false;
        mIsUpdated               = false;
        mIsLandscape = true;
        // The layout preview stops here, so the rectangles stay null and `mIsLandscape` stays
        // true.
        if (this.isInEditMode())
            return;
        mIsLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        inflate(context, R.layout.component_video_reference_bar, this);
        mLargeRectangle = this.findViewById(R.id.large_rectangle);
        mSmallRectangle = this.findViewById(R.id.small_rectangle);
        // `getDimension()` returns a float; the cast truncates it to whole pixels.
        mRequiredHeight = (int) this.getResources().getDimension(R.dimen.reference_bar_height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (this.isInEditMode())
            return;
        // On the first layout only, a state that arrived before layout is applied again with
        // duration 0, now that `getWidth()` is real.
        if (!mInitialized) {
            mInitialized = true;
            if (mLastState != null)
                transitionBetweenStates(mLastState, 0);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Set before the superclass restores state; it is only read in `update()`.
        mIsUpdated = true;
        super.onRestoreInstanceState(state);
    }

    /**
     * Maps a time linearly onto the view width; for example, width 1000 px, duration 20000 and
     * time 5000 give 0.05 × 5000 = 250 px. The context must be an `EditVideoActivity`, or the cast
     * throws.
     */
    private float getX(int time) {
        EditVideoActivity activity = (EditVideoActivity) getContext();
        float proportion = (float)this.getWidth() / activity.getVideoDuration();
        return proportion * time;
    }

    /**
     * Animates the view's left margin to `targetStartX` and its width to `targetEndX -
     * targetStartX`, both starting from the current layout params. The two listeners write into
     * the same layout-params object and reapply it. The casts truncate: a start of 250.6 and an
     * end of 300.2 give margin 250 and width 49.
     */
    private Animator createCoordinatesAnimator(final View view, float targetStartX, float targetEndX, int duration) {
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        ValueAnimator marginAnim = ValueAnimator.ofInt(layoutParams.leftMargin, (int) targetStartX);
        marginAnim.setDuration(duration);
        marginAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                layoutParams.leftMargin = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(layoutParams);
            }
        });

        ValueAnimator widthAnim = ValueAnimator.ofInt(layoutParams.width, (int) (targetEndX - targetStartX));
        widthAnim.setDuration(duration);
        widthAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                layoutParams.width = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(layoutParams);
            }
        });
        AnimatorSet animSet = new AnimatorSet();
        animSet.play(marginAnim).with(widthAnim);
        return animSet;
    }

    private Animator createColorAnimator(final View view, final int targetColor, int duration) {
        final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
        ColorDrawable colorDrawable = (ColorDrawable)view.getBackground();
        // A background that is not a ColorDrawable fails the cast. With no background, the fade
        // starts fully transparent.
        final int color = colorDrawable == null ? Color.TRANSPARENT : colorDrawable.getColor();
        // Interpolates ARGB from the colour captured when the animator was built to the target
        // colour, so any change made to the background during the run is overwritten.
        ValueAnimator colorAnimator = ValueAnimator.ofFloat(0, 1).setDuration(duration);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setBackgroundColor((Integer) argbEvaluator.evaluate(animation.getAnimatedFraction(), color, targetColor));
            }
        });
        return colorAnimator;
    }

    private void transitionBetweenStates(VideoActivityState state, int duration) {

        float largeTargetStart, largeTargetEnd;
        float smallTargetStart, smallTargetEnd;
        int largeColor;

        // In landscape this is always false, whatever tuning flags are set.
        boolean isBottomBarShown = !mIsLandscape && (state.getIsCenterTuning() || state.getIsFilterTuning() || state.getIsTextOverlayTuning());
        // In fine tuning of a non-clip with no bottom bar, the large rectangle spans the padded
        // clip range and the small one the exact clip range.
        if (state.getIsFineTuning() && !state.isClip() && !isBottomBarShown) {
            // Go into fine tuning mode
            largeTargetStart = getX(state.getClipStartPositionWithPadding());
            largeTargetEnd = getX(state.getClipEndPositionWithPadding());
            largeColor = COLOR_LIGHT_GREEN;
            smallTargetStart = getX(state.getClipStartPosition());
            smallTargetEnd = getX(state.getClipEndPosition());
        } else {
            // Go to no tuning mode
            largeTargetStart = getX(state.getCurrentSegment().getStartPosition());
            largeTargetEnd = getX(state.getCurrentSegment().getEndPosition());
            // Clips and the bottom-bar case use green, movies purple, everything else blue. The
            // semi-transparent shade is used only while buffering has not yet reached the segment
            // end.
            int bufferingColor = state.isClip() || isBottomBarShown ? COLOR_GREEN :
                    state.isMovie() ? COLOR_PURPLE : COLOR_BLUE;
            int progressColor = state.isClip() || isBottomBarShown ? COLOR_LIGHT_GREEN :
                    state.isMovie() ? COLOR_LIGHT_PURPLE : COLOR_LIGHT_BLUE;
            largeColor = state.isBuffering() && state.getBufferEnd() < state.getCurrentSegment().getEndPosition() ?
                    bufferingColor : progressColor;

            // The scrubber is centred on the current position: at x = 250 with a 10 px width it
            // spans 245 to 255.
            smallTargetStart = getX(state.getCurrentPosition()) - SCRUBBER_WIDTH / 2f;
            smallTargetEnd = getX(state.getCurrentPosition()) + SCRUBBER_WIDTH / 2f;
        }
        Animator largeWidthAnim = createCoordinatesAnimator(mLargeRectangle, largeTargetStart, largeTargetEnd, duration);
        Animator smallWidthAnim = createCoordinatesAnimator(mSmallRectangle, smallTargetStart, smallTargetEnd, duration);
        Animator colorAnimator = createColorAnimator(mLargeRectangle, largeColor, duration);

        AnimatorSet animSet = new AnimatorSet();
        // All three animations share one duration, so a duration of 0 applies the targets at once.
        animSet.play(largeWidthAnim).with(smallWidthAnim).with(colorAnimator);
        animSet.start();
    }

    /**
     * Each call starts its own `Timer`, which cancels itself after firing, so the flag clears
     * after the given duration.
     */
    private void disallowUpdatesFor(int duration) {
        mDisallowUpdates = true;
        // A new Timer thread is created on every call and ends once it has fired. Any update
        // arriving inside the window is dropped, not queued.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mDisallowUpdates = false;
                timer.cancel();
            }
        }, duration);
    }

    /**
     * The bottom margin equals the seek-box height so the bar sits just above it; the bar is then
     * made visible and its rectangles updated.
     */
    private void updateParameters(VideoActivityState state) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)getLayoutParams();
        layoutParams.bottomMargin = state.getSeekBoxHeight();
        setLayoutParams(layoutParams);
        setVisibility(View.VISIBLE);
        updateTransitions(state);
    }

    private void updateTransitions(VideoActivityState state) {
        // With no previous state, or a previous segment ending at 0, the bar jumps without
        // animating.
        if (state.getPreviousState() == null || state.getPreviousState().getCurrentSegment().getEndPosition() == 0) {
            transitionBetweenStates(state, 0);
        } else if (state.getPreviousState().getIsFineTuning() != state.getIsFineTuning() ||
                !state.getPreviousState().getCurrentSegment().equals(state.getCurrentSegment()) ||
                state.wasClipDurationPresetUsed()) {
            // Animated only when fine tuning toggles, the segment changes by `equals()`, or a
            // clip-duration preset was used. Updates are then blocked for the same duration so the
            // animation is not overridden.
            transitionBetweenStates(state, ANIMATION_DURATION);
            disallowUpdatesFor(ANIMATION_DURATION);
        } else {
            // All other changes, such as playback moving the current position, jump at once.
            transitionBetweenStates(state, 0);
        }
    }

    private void animateFullScreen(final VideoActivityState state) {

        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Entering full screen collapses the bar to height 0; leaving it restores
        // `mRequiredHeight`.
        int newHeight = state.getIsFullScreen() ? 0 : mRequiredHeight;
        if (mHeightAnimator == null) {
            // On first use the start value is the complement of the target: entering full screen
            // animates `mRequiredHeight` to 0, leaving animates 0 to `mRequiredHeight`.
            mHeightAnimator = ValueAnimator.ofInt(mRequiredHeight - newHeight, newHeight);
            mHeightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    layoutParams.height = (Integer) animation.getAnimatedValue();
                    setLayoutParams(layoutParams);
                }
            });
            prepareAnimator(mHeightAnimator);
        } else {
            mHeightAnimator.cancel();
            mHeightAnimator.setIntValues(layoutParams.height, newHeight);
        }

        final ViewGroup.MarginLayoutParams layoutMargins = (ViewGroup.MarginLayoutParams)getLayoutParams();
        // The bottom margin follows the same pattern, between the seek-box height and 0.
        int newMargin = state.getIsFullScreen() ? 0 : state.getSeekBoxHeight();
        if (mMarginAnimator == null) {
            mMarginAnimator = ValueAnimator.ofInt(state.getSeekBoxHeight() - newMargin, newMargin);
            mMarginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    layoutMargins.bottomMargin = (Integer) animation.getAnimatedValue();
                    setLayoutParams(layoutParams);
                }
            });
            // The bar is hidden while the margin moves and shown when it ends; `cancel()` also
            // triggers `onAnimationEnd()`, so a retargeted run shows it briefly before hiding
            // again.
            mMarginAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(View.VISIBLE);
                }
            });
            prepareAnimator(mMarginAnimator);
        } else {
            mMarginAnimator.cancel();
            mMarginAnimator.setIntValues(layoutMargins.bottomMargin, newMargin);
        }
        // Both animators run together with the same duration and linear interpolation.
        mMarginAnimator.start();
        mHeightAnimator.start();
    }

    private void prepareAnimator(ValueAnimator animator) {
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new LinearInterpolator());
    }

    @Override
    public void update(Observable observable, Object data) {
        // Updates dropped here are not stored in `mLastState`, so nothing replays them later.
        if (mDisallowUpdates)
            return;
        // The observable must be a `VideoActivityState`, or the cast throws.
        mLastState = (VideoActivityState)observable;
        if (mLastState.getVideoUri() == null) {
            this.setVisibility(View.GONE);
        } else {
            // A video after none shows the bar again.
            if (this.getVisibility() == View.GONE)
                this.setVisibility(View.VISIBLE);
            VideoActivityState prevState = mLastState.getPreviousState();
            if (prevState != null) {
                // A seek-box height change repositions the bar before the other checks.
                if (prevState.getSeekBoxHeight() != mLastState.getSeekBoxHeight())
                    updateParameters(mLastState);
                if (mIsUpdated && mLastState.getIsFullScreen()) {
                    // View state was just restored. Do full screen animation right away.
                    mIsUpdated = false;
                    animateFullScreen(mLastState);
                }
                // The XOR is true when full screen was entered or left; only then is the rectangle
                // transition skipped.
                if (prevState.getIsFullScreen() ^ mLastState.getIsFullScreen()) {
                    animateFullScreen(mLastState);
                } else {
                    // Every other state transition is followed by the rectangle animation
                    updateTransitions(mLastState);
                }
            } else {
                // The call is done for the first time
                updateParameters(mLastState);
            }
        }
    }
}
