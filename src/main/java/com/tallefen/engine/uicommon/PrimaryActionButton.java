/*
 * A floating action area that switches, driven by VideoActivityState updates, between a button for
 * entering fine-tuning and a button for saving or sharing the current clip. update shows it only
 * while a video is loaded, its surface is prepared and the screen is not full-screen. The first
 * suitable state sets up the buttons at once, and later states animate them only when fine-tuning
 * toggles. In portrait it slides out upward when a tuning panel opens and back when one closes.
 * Taps go to an OnActionListener, and whether a clip Uri is set decides between save and share.
 */
package com.tallefen.engine.uicommon;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.tallefen.engine.R;
import com.tallefen.engine.VideoActivityState;

import java.util.Observable;
import java.util.Observer;

public class PrimaryActionButton extends FrameLayout implements Observer {

    private final int ANIMATION_DURATION = getResources().getInteger(R.integer.default_animation_duration);
    private FloatingActionButton mDesignateEventButton;
    private FloatingActionButton mSaveClipButton;
    /**
     * Copied from each state in update, so the save button's tap can choose between save and share
     * without holding the state.
     */
    private Uri mCurrentClipUri;
    /**
     * False until the first initialization, which makes update set up the buttons without
     * animation.
     */
    private boolean mInitialized;
    private OnActionListener mListener;
    private boolean mIsLandscape;

    public PrimaryActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor nothing is inflated, so the button fields stay null.
        if (isInEditMode()) return;
        inflate(context, R.layout.component_primary_action_button, this);

        mDesignateEventButton = (FloatingActionButton) findViewById(R.id.designate_event);
        mSaveClipButton = (FloatingActionButton) findViewById(R.id.save_clip);

        mDesignateEventButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mListener must be set through setOnActionListener before taps arrive,
                        // since both click handlers call it without a null check.
                        mListener.onGoToFineTune();
                    }
                }
        );

        mSaveClipButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCurrentClipUri == null) {
                            mListener.onSaveClip();
                        } else {
                            mListener.onShareClip();
                        }
                    }
                }
        );

        // Read once at construction; update skips the slide in and out in landscape.
        mIsLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void setOnActionListener(OnActionListener listener) {
        mListener = listener;
    }

    private void initialize(VideoActivityState state) {
        mInitialized = true;
        updateSaveClipIcon(state);
        // A duration of 0 puts the designate button straight at its target scale.
        transitionBetweenStates(state, 0);
    }

    private void updateSaveClipIcon(VideoActivityState state) {
        if (state.getCurrentClipUri() == null) {
            mSaveClipButton.setImageResource(R.drawable.ic_check_white_24dp);
        } else {
            mSaveClipButton.setImageResource(R.drawable.ic_share_white_24dp);
        }
    }

    private void transitionBetweenStates(VideoActivityState state, int duration) {
        View viewToShowOnStart;
        View viewToHideOnEnd;
        float designateButtonTargetScale;

        // Only movies change the save button's tint, to light purple.
        if (state.isMovie()) {
            int color = ContextCompat.getColor(getContext(), R.color.light_purple);
            mSaveClipButton.setBackgroundTintList(ColorStateList.valueOf(color));
        }

        // The designate button is offered only in plain viewing, when the state is not fine-tuning
        // and is neither a clip nor a movie.
        if (!state.getIsFineTuning() && !state.isClip() && !state.isMovie()) {
            // show DesignateEvent button; hide SaveClip button
            designateButtonTargetScale = 1.0f;
            viewToShowOnStart = mDesignateEventButton;
            viewToHideOnEnd = mSaveClipButton;
            mDesignateEventButton.setClickable(true);
        } else {
            // show SaveClip button; hide DesignateEvent button
            designateButtonTargetScale = 0f;
            viewToShowOnStart = mSaveClipButton;
            viewToHideOnEnd = mDesignateEventButton;
            mDesignateEventButton.setClickable(false);
        }

        // show transitioning views
        viewToHideOnEnd.setVisibility(VISIBLE);
        viewToShowOnStart.setVisibility(VISIBLE);

        // Both views are left visible; what animates between the two layouts is the designate
        // button's scale, to 1 or to 0.
        mDesignateEventButton.animate().scaleX(designateButtonTargetScale).scaleY(designateButtonTargetScale)
                .setDuration(duration);
    }

    private void hideAnimated() {
        // Slides the whole component up by its own height. It then sets GONE and resets the offset
        // to 0, so the next showAnimated starts from a known position.
        animate().translationY(-getHeight()).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(GONE);
                setTranslationY(0);
            }
        });
    }

    private void showAnimated() {
        // Starts one height above its resting place so it slides down into view.
        setTranslationY(-getHeight());
        setVisibility(VISIBLE);
        animate().translationY(0).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(VISIBLE);
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        VideoActivityState state = (VideoActivityState) observable;
        VideoActivityState prevState = state.getPreviousState();
        mCurrentClipUri = state.getCurrentClipUri();

        // Outside these conditions the component is simply set GONE, with no animation.
        if (state.getVideoUri() != null && state.isSurfacePrepared() && !state.getIsFullScreen()) {
            // if center, filter or text overlay tuning is showing, don't auto-unhide
            if (!(state.getIsCenterTuning() || state.getIsFilterTuning() || state.getIsTextOverlayTuning())) {
                setVisibility(VISIBLE);
            }

            // Sets up again without animation in any of these cases: there is no earlier state,
            // the earlier state had no video, its segment ended at 0, or nothing has been
            // initialized yet.
            if (prevState == null || prevState.getVideoUri() == null || prevState.getCurrentSegment().getEndPosition() == 0 || !mInitialized) {
                initialize(state);
            } else {
                if (state.getIsFineTuning() != prevState.getIsFineTuning()) {
                    transitionBetweenStates(state, ANIMATION_DURATION);
                }
                // The Uri objects are compared by reference, so a new but equal Uri also refreshes
                // the icon.
                if (state.getCurrentClipUri() != prevState.getCurrentClipUri()) {
                    updateSaveClipIcon(state);
                }
            }
            if (!mIsLandscape) {
                // A panel opening is checked first, so if one panel opens while another closes in
                // the same update, the button slides away.
                if (isShowExpandedBarEvent(state, prevState)) {
                    hideAnimated();
                } else if (isHideExpandedBarEvent(state, prevState)) {
                    showAnimated();
                }
            }
        } else {
            setVisibility(GONE);
        }
    }

    // TODO - these show and hide methods implemented in multiple components; should be refactored into one place
    private boolean isShowExpandedBarEvent(VideoActivityState state, VideoActivityState prevState) {
        // A tuning mode counts as opened when it is on now and was off before, or when there is no
        // previous state.
        return (state.getIsCenterTuning() && (prevState == null || !prevState.getIsCenterTuning())) ||
                (state.getIsFilterTuning() && (prevState == null || !prevState.getIsFilterTuning())) ||
                (state.getIsTextOverlayTuning() && (prevState == null || !prevState.getIsTextOverlayTuning()));
    }

    private boolean isHideExpandedBarEvent(VideoActivityState state, VideoActivityState prevState) {
        // The mirror of the check above: a mode counts as closed when it is off now and was on
        // before, or when there is no previous state.
        return (!state.getIsCenterTuning() && (prevState == null || prevState.getIsCenterTuning())) ||
                (!state.getIsFilterTuning() && (prevState == null || prevState.getIsFilterTuning())) ||
                (!state.getIsTextOverlayTuning() && (prevState == null || prevState.getIsTextOverlayTuning()));
    }

    public interface OnActionListener {
        void onGoToFineTune();

        void onSaveClip();

        void onShareClip();
    }
}
