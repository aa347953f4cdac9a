/*
 * A side panel with three duration preset icons and a reference marker that tracks the current
 * clip length. update() stores the latest VideoActivityState and decides visibility by comparing
 * it with the previous state, animating in or out when fine tuning starts or stops. It then moves
 * the marker and dims presets shorter than the clip. The marker's vertical position is a quadratic
 * built from the three icon label centers, so it is recomputed after every layout change using the
 * stored state. Clicking an icon passes its duration to the hosting EditVideoActivity unless a
 * recent animation has locked input.
 */
package com.tallefen.engine.clip.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.tallefen.engine.R;
import com.tallefen.engine.VideoActivityState;
import com.tallefen.engine.clip.EditVideoActivity;
import com.tallefen.engine.utils.MathHelper;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class ClipDurationControl extends FrameLayout implements Observer, View.OnClickListener {
    private final int ANIMATION_DURATION = getResources().getInteger(R.integer.default_animation_duration);

    private ClipDurationIcon mIconLimit1;
    private ClipDurationIcon mIconLimit2;
    private ClipDurationIcon mIconLimit3;

    private View mDurationReference;
    private View mIconsWrapper;

    /**
     * Latest observed state, kept so the layout listener can reposition the marker; null until the
     * first update.
     */
    private VideoActivityState mLastState;

    /**
     * Set on the UI thread and cleared from a Timer thread, which is why it is volatile; while
     * true, icon clicks are ignored.
     */
    private volatile boolean mDisallowActions = false;

    public ClipDurationControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor nothing is inflated and all view fields stay null.
        if (isInEditMode()) {
            return;
        }
        inflate(context, R.layout.component_clip_duration_control, this);

        mIconLimit1 = (ClipDurationIcon) findViewById(R.id.icon_limit1);
        mIconLimit1.setOnClickListener(this);
        mIconLimit2 = (ClipDurationIcon) findViewById(R.id.icon_limit2);
        mIconLimit2.setOnClickListener(this);
        mIconLimit3 = (ClipDurationIcon) findViewById(R.id.icon_limit3);
        mIconLimit3.setOnClickListener(this);

        mDurationReference = findViewById(R.id.duration_reference);
        mIconsWrapper = findViewById(R.id.icons_wrapper);

        // Icon positions exist only after layout, so the marker is moved again, without animation,
        // whenever the bounds change.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mLastState != null) {
                    moveDurationReference(mLastState, 0);
                }
            }
        });
    }

    private void hideAnimated(int animationDuration) {
        // Slides left by its width while fading out; on end it goes GONE and restores translation
        // and alpha, so a later plain show appears correctly.
        animate()
                .translationX(-getWidth())
                .alpha(0f)
                .setDuration(animationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setVisibility(GONE);
                        setTranslationX(0);
                        setAlpha(1f);
                    }
                });
    }

    private void showAnimated(int animationDuration) {
        // Starts off to the left and transparent before becoming visible, so the slide-in begins
        // where hideAnimated ends.
        setTranslationX(-getWidth());
        setAlpha(0f);
        setVisibility(VISIBLE);
        animate()
                .translationX(0)
                .alpha(1f)
                .setDuration(animationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setVisibility(VISIBLE);
                    }
                });
    }

    private void moveDurationReference(VideoActivityState videoActivityState, int animationDuration) {
        // Clip length, compared against the clip_duration_limit resources as the curve's x values.
        int clipDuration = videoActivityState.getClipEndPosition() - videoActivityState.getClipStartPosition();

        int x1 = getResources().getInteger(R.integer.clip_duration_limit_1);
        // Each y is the icon's label center in this view's coordinates: wrapper top plus icon top
        // within the wrapper plus label center within the icon.
        int y1 = mIconsWrapper.getTop() + mIconLimit1.getTop() + mIconLimit1.getLabelCenterY();

        int x2 = getResources().getInteger(R.integer.clip_duration_limit_2);
        int y2 = mIconsWrapper.getTop() + mIconLimit2.getTop() + mIconLimit2.getLabelCenterY();

        int x3 = getResources().getInteger(R.integer.clip_duration_limit_3);
        int y3 = mIconsWrapper.getTop() + mIconLimit3.getTop() + mIconLimit3.getLabelCenterY();

        MathHelper.QuadInterpolationCoefficients coefficients = MathHelper.getQuadInterpolationCoefficients(x1, y1, x2, y2, x3, y3);
        // The coefficients are evaluated as a*d*d + b*d + c for clip duration d and truncated to
        // int; for example, a = 0, b = 10, c = 0 and d = 15 give 150.
        int positionY = (int) (coefficients.a * clipDuration * clipDuration + coefficients.b * clipDuration + coefficients.c);

        // Subtracting half the marker's height centers it on positionY; a duration of 0 applies
        // the move at once.
        mDurationReference
                .animate()
                .translationY(positionY - mDurationReference.getHeight() / 2)
                .setDuration(animationDuration)
                .start();
    }

    /**
     * Shown only while fine tuning a non-clip video outside full screen; a null state counts as
     * not displayed, so update can pass a missing previous state.
     */
    private boolean isDisplayed(VideoActivityState videoActivityState) {
        return videoActivityState != null && !videoActivityState.getIsFullScreen() &&
                videoActivityState.getIsFineTuning() && !videoActivityState.isClip() &&
                videoActivityState.getVideoUri() != null;
    }

    public interface OnDurationSetListener {
        void onDurationSet(int duration);
    }

    @Override
    public void onClick(View v) {
        if (mDisallowActions) {
            return;
        }
        // The cast holds because the constructor registers this listener on the three
        // ClipDurationIcon children and nothing else.
        int duration = ((ClipDurationIcon) v).getDuration();
        // Assumes the hosting context is an EditVideoActivity; any other context throws
        // ClassCastException.
        EditVideoActivity activity = (EditVideoActivity) getContext();
        activity.onDurationSet(duration);
    }

    private void disallowActionsFor(int durationMillis) {
        // Locks clicks immediately; a one-shot Timer clears the flag after the delay and then
        // cancels itself, and each call creates its own Timer.
        mDisallowActions = true;
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mDisallowActions = false;
                timer.cancel();
            }
        }, durationMillis);
    }

    @Override
    public void update(Observable observable, Object object) {
        // Stored before anything else, so the layout listener always sees the newest state.
        mLastState = (VideoActivityState) observable;
        VideoActivityState prevState = mLastState.getPreviousState();

        boolean displayed = isDisplayed(mLastState);
        boolean prevDisplayed = isDisplayed(prevState);

        // With no usable previous state there is nothing to animate from, so visibility is set
        // directly.
        if (prevState == null || prevState.getVideoUri() == null || prevState.getCurrentSegment().getEndPosition() == 0) {
            setVisibility(displayed ? VISIBLE : GONE);
        }
        else {
            // Entering fine tuning while displayable slides the panel in, and leaving fine tuning
            // from a displayed state slides it out; both lock clicks for the animation length.
            if (displayed && !prevState.getIsFineTuning()) {
                showAnimated(ANIMATION_DURATION);
                disallowActionsFor(ANIMATION_DURATION);
            } else if (prevDisplayed && !mLastState.getIsFineTuning()) {
                hideAnimated(ANIMATION_DURATION);
                disallowActionsFor(ANIMATION_DURATION);
            }
            else if (displayed) {
                // Any other transition snaps straight to the computed visibility without
                // animation.
                setVisibility(VISIBLE);
            }
            else {
                setVisibility(GONE);
            }
        }

        // A preset pick animates the marker and locks clicks while it moves; any other change
        // moves it instantly.
        if (mLastState.wasClipDurationPresetUsed()) {
            moveDurationReference(mLastState, ANIMATION_DURATION);
            disallowActionsFor(ANIMATION_DURATION);
        }
        else {
            moveDurationReference(mLastState, 0);
        }

        int clipDuration = mLastState.getClipEndPosition() - mLastState.getClipStartPosition();

        // Presets at least as long as the clip stay opaque and shorter ones are dimmed; for
        // example, a clip of 25 with limits 10, 20 and 30 dims the first two.
        mIconLimit1.setIconEnabled(clipDuration <= mIconLimit1.getDuration());
        mIconLimit2.setIconEnabled(clipDuration <= mIconLimit2.getDuration());
        mIconLimit3.setIconEnabled(clipDuration <= mIconLimit3.getDuration());
    }
}
