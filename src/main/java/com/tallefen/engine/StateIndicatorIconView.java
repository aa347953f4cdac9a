/*
 * Flashes a play or pause icon when the observed VideoActivityState's speed is toggled by hand
 * between 0 and 1. Each update recolors the background by mode and compares the new multiplier
 * with the one kept from the previous update. On a manual toggle it picks the icon and sends an
 * analytics event. It then runs a 700 ms scale-up and fade-out that shows the view at the start
 * and hides it at the end.
 */
package com.tallefen.engine;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tallefen.engine.utils.AnalyticsHelper;

import java.util.Observable;
import java.util.Observer;

public class StateIndicatorIconView extends FrameLayout implements Observer {
    private static final float INDICATOR_ICON_SCALE = 1.3f;
    private final ImageView mStateIndicatorIcon;
    private AnimatorSet mIndicatorIconAnimation;
    /**
     * Starts at 0, so a first manual update at speed 1 counts as a play toggle.
     */
    private double mPreviousMultiplier = 0;
    private float mMinScale = 1.0f;
    private float mMaxScale = INDICATOR_ICON_SCALE;

    public StateIndicatorIconView(
            final Context context,
            final AttributeSet attrs
    ) {
        super(context, attrs);
        inflate(context, R.layout.component_state_indicator_icon, this);
        mStateIndicatorIcon = findViewById(R.id.state_indicator_icon);
    }

    /**
     * Sets the scale range used by the next animation; an animation already running keeps its old
     * range.
     */
    public void setResizeParams(float minScale, float maxScale) {
        this.mMinScale = minScale;
        this.mMaxScale = maxScale;
    }

    @Override
    public void update(Observable o, Object arg) {
        String action = null;

        VideoActivityState state = (VideoActivityState) o;
        // Green, for fine tuning or a clip, takes precedence over purple for a movie; every other
        // case is blue.
        findViewById(R.id.background).setBackgroundResource(
                state.getIsFineTuning() || state.isClip()
                        ? R.drawable.circle_light_green_state_indicator
                        : state.isMovie()
                        ? R.drawable.circle_light_purple_state_indicator
                        : R.drawable.circle_light_blue_state_indicator);
        double newMultiplier = state.getPlaybackSpeedMultiplier();

        // Only exact 0-to-1 or 1-to-0 changes count, so a manual change from 1 to 2 or from 0 to
        // 0.5 shows nothing; non-manual changes never animate.
        if (state.isPlaybackSpeedManual() && ((mPreviousMultiplier == 0 && newMultiplier == 1) || (mPreviousMultiplier == 1 && newMultiplier == 0))) {
            if (state.getPlaybackSpeedMultiplier() == 1) {
                mStateIndicatorIcon.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                action = Constants.ANALYTICS_LABEL_PLAY;
            } else {
                mStateIndicatorIcon.setImageResource(R.drawable.ic_pause_white_48dp);
                action = Constants.ANALYTICS_LABEL_PAUSE;
            }

            AnalyticsHelper.sendEvent(this.getContext(), Constants.ANALYTICS_ACTION_SELECT, action, null);

            if (mIndicatorIconAnimation != null) {
                // Cancelling runs the old set's end listener, which hides the view and nulls the
                // field; the new set is assigned afterwards so that nulling does not clear it.
                mIndicatorIconAnimation.cancel();
            }

            mIndicatorIconAnimation = new AnimatorSet();
            // The view grows from mMinScale to mMaxScale while its alpha fades from 0.7 to 0.
            mIndicatorIconAnimation
                    .play(ObjectAnimator.ofFloat(this, View.SCALE_X, mMinScale, mMaxScale))
                    .with(ObjectAnimator.ofFloat(this, View.SCALE_Y, mMinScale, mMaxScale))
                    .with(ObjectAnimator.ofFloat(this, View.ALPHA, 0.7f, 0.0f));
            mIndicatorIconAnimation.setDuration(700);
            mIndicatorIconAnimation.setInterpolator(new DecelerateInterpolator());
            mIndicatorIconAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    StateIndicatorIconView.this.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    StateIndicatorIconView.this.setVisibility(View.GONE);
                    mIndicatorIconAnimation = null;
                }
            });
            mIndicatorIconAnimation.start();
        }
        // This is stored on every update, even without an animation, so the next comparison is
        // always against the last update.
        mPreviousMultiplier = newMultiplier;
    }
}
