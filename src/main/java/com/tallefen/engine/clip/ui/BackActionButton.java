/*
 * A header control that observes VideoActivityState and switches between a close button and a back
 * button, and hides itself while a tuning bar is expanded. Each update first hides the whole view
 * when there is no video, the surface is not prepared, or full screen is on. Otherwise it picks
 * which child button to show from the previous and current state. It then compares the two states
 * to slide itself up and out when center, filter or text-overlay tuning starts, and back in when
 * one ends.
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

import java.util.Observable;
import java.util.Observer;

public class BackActionButton extends FrameLayout implements Observer {
    /**
     * Read from resources once per instance and used by both slide animations.
     */
    private final int ANIMATION_DURATION = getResources().getInteger(R.integer.default_animation_duration);

    private View mCloseButton;
    private View mBackButton;

    public BackActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates both buttons into this view; the two lookups below rely on the layout defining
        // both ids.
        inflate(context, R.layout.component_back_action_button, this);

        mCloseButton = findViewById(R.id.close_activity);
        mBackButton = findViewById(R.id.back_from_editing);
    }

    @Override
    public void update(Observable observable, Object object) {
        // The cast assumes this observer is registered on a VideoActivityState; any other
        // Observable throws ClassCastException.
        VideoActivityState videoActivityState = (VideoActivityState) observable;
        VideoActivityState prevState = videoActivityState.getPreviousState();

        // Early exit: while any of these holds, neither the button choice nor the slide animations
        // below run.
        if (videoActivityState.getVideoUri() == null || !videoActivityState.isSurfacePrepared() || videoActivityState.getIsFullScreen()) {
            this.setVisibility(View.GONE);
            return;
        }

        // Visibility is forced on only when no tuning mode is active; during tuning the view keeps
        // whatever the slide animation left.
        if (!videoActivityState.getIsCenterTuning() && !videoActivityState.getIsFilterTuning() && !videoActivityState.getIsTextOverlayTuning()) {
            this.setVisibility(View.VISIBLE);
        }

        // A missing previous state, or one with no video or a segment ending at 0, is treated as a
        // first real state, so close is shown.
        if (prevState == null || prevState.getVideoUri() == null || prevState.getCurrentSegment().getEndPosition() == 0) {
            mCloseButton.setVisibility(View.VISIBLE);
            mBackButton.setVisibility(View.GONE);
        } else {
            // Fine tuning swaps close for back; in every other case close is shown.
            if (videoActivityState.getIsFineTuning()) {
                mCloseButton.setVisibility(View.GONE);
                mBackButton.setVisibility(View.VISIBLE);
            } else {
                mCloseButton.setVisibility(View.VISIBLE);
                mBackButton.setVisibility(View.GONE);
            }
        }

        // The hide check runs first, so switching straight from one tuning mode to another (filter
        // on and text overlay off) still slides the header away.
        if (isShowExpandedBarEvent(videoActivityState, prevState)) {
            hideAnimated();
        } else if (isHideExpandedBarEvent(videoActivityState, prevState)) {
            showAnimated();
        }
    }

    /**
     * True when any of the three tuning flags is on now and was off before, or there is no
     * previous state.
     */
    private boolean isShowExpandedBarEvent(VideoActivityState videoActivityState, VideoActivityState prevState) {
        return (videoActivityState.getIsCenterTuning() && (prevState == null || !prevState.getIsCenterTuning()) ||
                (videoActivityState.getIsFilterTuning() && (prevState == null || !prevState.getIsFilterTuning())) ||
                (videoActivityState.getIsTextOverlayTuning() && (prevState == null || !prevState.getIsTextOverlayTuning())));
    }

    /**
     * True when any of the three tuning flags is off now and was on before, or there is no
     * previous state.
     */
    private boolean isHideExpandedBarEvent(VideoActivityState videoActivityState, VideoActivityState prevState) {
        return (!videoActivityState.getIsCenterTuning() && (prevState == null || prevState.getIsCenterTuning()) ||
                (!videoActivityState.getIsFilterTuning() && (prevState == null || prevState.getIsFilterTuning())) ||
                (!videoActivityState.getIsTextOverlayTuning() && (prevState == null || prevState.getIsTextOverlayTuning())));
    }

    private void hideAnimated() {
        // Slides up by its own height; on end it goes GONE and resets translation to 0, so a later
        // plain setVisibility(VISIBLE) shows it in place.
        animate()
                .translationY(-getHeight())
                .setDuration(ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setVisibility(View.GONE);
                        setTranslationY(0);
                    }
                });
    }

    private void showAnimated() {
        // Starts one height above before becoming visible, so it slides down into place instead of
        // appearing at its final spot.
        setTranslationY(-getHeight());
        setVisibility(View.VISIBLE);
        animate()
                .translationY(0)
                .setDuration(ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setVisibility(View.VISIBLE);
                    }
                });
    }
}
