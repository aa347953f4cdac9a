/*
 * Shows a zoom-out icon while the state is not fine tuning, the current segment has a parent
 * segment and a video is loaded. When shown, the icon slides to translation 0 at alpha 0.6. When
 * hidden, it slides left by its own width, fades out and becomes `GONE`. `update()` animates only
 * when that visibility differs from the previous state's, and jumps with duration 0 when there is
 * no usable previous state or nothing has been shown yet.
 */
package com.tallefen.engine.clip.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.tallefen.engine.R;
import com.tallefen.engine.VideoActivityState;

import java.util.Observable;
import java.util.Observer;

public class ZoomOutIcon extends ImageView implements Observer {

    private final int ANIMATION_DURATION;
    private boolean mInitialized = false;

    public ZoomOutIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        ANIMATION_DURATION = this.getResources().getInteger(R.integer.default_animation_duration);
    }

    private boolean isVisible(VideoActivityState state) {
        return !state.getIsFineTuning() && state.getCurrentSegment().getParentSegment() != null &&
                state.getVideoUri() != null;
    }

    private void showAnimated(final boolean isVisible, int duration) {
        // Marks that a show or hide has happened, so later updates may animate.
        mInitialized = true;
        float targetTranslation;
        float targetAlpha;
        if (isVisible) {
            setVisibility(View.VISIBLE);
            targetTranslation = 0;
            targetAlpha = 0.6f;
        } else {
            // Before layout the width is 0, so hiding only fades the icon.
            targetTranslation = -getWidth();
            targetAlpha = 0;
        }
        animate().translationX(targetTranslation)
                .alpha(targetAlpha)
                .setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // `GONE` is set only once a hide finishes, so the slide-out stays visible.
                if (!isVisible)
                    setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        final VideoActivityState state = (VideoActivityState)observable;
        VideoActivityState previousState = state.getPreviousState();
        boolean isVisible = isVisible(state);
        // The icon jumps on the first call, when the previous state had no video or a zero segment
        // end, and until `showAnimated()` has run once.
        if (previousState == null || previousState.getVideoUri() == null ||
                previousState.getCurrentSegment().getEndPosition() == 0 || !mInitialized) {
            showAnimated(isVisible, 0);
        } else {
            boolean wasVisible = isVisible(previousState);
            if (wasVisible != isVisible)
                showAnimated(isVisible, ANIMATION_DURATION);
        }
    }
}
