/*
 * Plays a two-phase confirmation burst when the user leaves centering, filter or text-overlay
 * tuning by tapping done. As an Observer of VideoActivityState, update compares the new state with
 * its previous state and reads a Boolean view tag to decide whether to run. The centering case
 * starts one animation duration later through a Handler. The show phase grows the back image from
 * 160px to the screen diagonal while the front image settles from 1.3 to 1 scale and both fade in.
 * Its end starts a delayed hide phase that scales both images up, fades them and then sets them
 * GONE.
 */
package com.tallefen.engine.uicommon;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tallefen.engine.R;
import com.tallefen.engine.VideoActivityState;

import java.util.Observable;
import java.util.Observer;

public class DoneAnimationControl extends FrameLayout implements Observer {

    /**
     * Read in a field initializer, which runs after the FrameLayout constructor, so getResources
     * is already usable here.
     */
    private final int ANIMATION_DURATION = getResources().getInteger(R.integer.default_animation_duration);
    private final float MAX_ANIMATED_SCALE = 1.3f;
    private final float MIN_ANIMATED_SCALE = 1f;
    private final float MAX_ANIMATED_ALPHA = 1f;
    private final float MIN_ANIMATED_ALPHA = .5f;
    /**
     * Package-private and null until the first burst.
     */
    AnimatorSet mShowSaveIconAnimation;
    private ImageView mCenterSaveIconBack;
    private ImageView mCenterSaveIconFront;
    private int mMaxCenterSaveSize;

    public DoneAnimationControl(Context context) {
        super(context);
        init(context);
    }

    public DoneAnimationControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DoneAnimationControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.done_animation_control, this);

        mCenterSaveIconBack = (ImageView) findViewById(R.id.icon_save_center_back);
        mCenterSaveIconFront = (ImageView) findViewById(R.id.icon_save_center_front);

        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        // The screen diagonal in pixels, used as the back image's final width and height. For
        // example, 1080x1920 gives sqrt(1166400 + 3686400) ≈ 2202.9, rounded to 2203.
        mMaxCenterSaveSize = (int) Math.round(Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2)));
    }

    @Override
    public void update(Observable observable, Object o) {
        // The cast assumes the observable is the VideoActivityState and fails for any other
        // Observable.
        VideoActivityState state = (VideoActivityState) observable;
        VideoActivityState prevState = state.getPreviousState();

        // Only the first matching branch runs, so one update plays at most one burst even if
        // several tuning modes end together. The centering branch waits one animation duration
        // first.
        if (isCenteringDisabledEvent(state, prevState) && isDoneClicked()) {
            showDoneAnimation(ANIMATION_DURATION);
        } else if (isFilteringDisabledEvent(state, prevState) && isDoneClicked()) {
            showDoneAnimation();
        } else if (isTextOverlayDisabledEvent(state, prevState) && isDoneClicked()) {
            showDoneAnimation();
        }
    }

    private boolean isCenteringDisabledEvent(VideoActivityState state, VideoActivityState prevState) {
        // True when centering is off now and was on before. It is also true when there is no
        // previous state, so the first state seen with centering off counts. The filter and
        // text-overlay checks below follow the same rule.
        return !state.getIsCenterTuning() && (prevState == null || prevState.getIsCenterTuning());
    }

    private boolean isFilteringDisabledEvent(VideoActivityState state, VideoActivityState prevState) {
        return !state.getIsFilterTuning() && (prevState == null || prevState.getIsFilterTuning());
    }

    private boolean isTextOverlayDisabledEvent(VideoActivityState state, VideoActivityState prevState) {
        return !state.getIsTextOverlayTuning() && (prevState == null || prevState.getIsTextOverlayTuning());
    }

    private boolean isDoneClicked() {
        // Other code stores this Boolean under the tag id; a missing tag reads as false.
        Boolean isDoneAnimation = (Boolean) getTag(R.id.show_done_anim_state);
        return  isDoneAnimation != null && isDoneAnimation;
    }

    private void showDoneAnimation(int startDelay) {
        // Handler() binds to the calling thread's Looper, so update must run on a thread that has
        // one. The delayed burst then runs on that same thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showDoneAnimation();
            }
        }, startDelay);
    }

    private void showDoneAnimation() {
        // Cancelling stops the running set before it is replaced; the field holds only the newest
        // set. Its listeners go first, so the cancel starts no hide phase during the new burst.
        if (mShowSaveIconAnimation != null) {
            mShowSaveIconAnimation.removeAllListeners();
            mShowSaveIconAnimation.cancel();
        }
        mShowSaveIconAnimation = new AnimatorSet();
        mShowSaveIconAnimation.setDuration(ANIMATION_DURATION);

        // Both size animators write into this one LayoutParams object and reapply it, each
        // touching only its own dimension.
        final ViewGroup.LayoutParams layoutParams = mCenterSaveIconBack.getLayoutParams();
        // 160 is the starting size in raw pixels, not scaled for screen density.
        ValueAnimator animateWidth = ValueAnimator.ofInt(160, mMaxCenterSaveSize);
        ValueAnimator animateHeight = ValueAnimator.ofInt(160, mMaxCenterSaveSize);
        animateWidth.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                layoutParams.width = (int) valueAnimator.getAnimatedValue();
                mCenterSaveIconBack.setLayoutParams(layoutParams);
            }
        });
        animateHeight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                layoutParams.height = (int) valueAnimator.getAnimatedValue();
                mCenterSaveIconBack.setLayoutParams(layoutParams);
            }
        });
        // All six animators start together. The set's duration and interpolator, set on it here,
        // apply to each child.
        mShowSaveIconAnimation.play(animateWidth).with(animateHeight)
                .with(ObjectAnimator.ofFloat(mCenterSaveIconFront, View.SCALE_X, MAX_ANIMATED_SCALE, MIN_ANIMATED_SCALE))
                .with(ObjectAnimator.ofFloat(mCenterSaveIconFront, View.SCALE_Y, MAX_ANIMATED_SCALE, MIN_ANIMATED_SCALE))
                .with(ObjectAnimator.ofFloat(mCenterSaveIconBack, View.ALPHA, MIN_ANIMATED_ALPHA, MAX_ANIMATED_ALPHA))
                .with(ObjectAnimator.ofFloat(mCenterSaveIconFront, View.ALPHA, MIN_ANIMATED_ALPHA, MAX_ANIMATED_ALPHA));
        mShowSaveIconAnimation.setInterpolator(new LinearInterpolator());
        mShowSaveIconAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Both images are made visible at the start because an earlier hide phase leaves
                // them GONE.
                mCenterSaveIconBack.setVisibility(View.VISIBLE);
                mCenterSaveIconFront.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                AnimatorSet hideSaveIconAnimation = new AnimatorSet();
                hideSaveIconAnimation.setDuration(ANIMATION_DURATION);
                hideSaveIconAnimation.setInterpolator(new LinearInterpolator());
                // The hide phase waits one duration after the show phase ends, holding the full
                // burst on screen, then runs for another duration.
                hideSaveIconAnimation.setStartDelay(ANIMATION_DURATION);
                hideSaveIconAnimation.play(ObjectAnimator.ofFloat(mCenterSaveIconFront, View.SCALE_X, MIN_ANIMATED_SCALE, MAX_ANIMATED_SCALE))
                        .with(ObjectAnimator.ofFloat(mCenterSaveIconFront, View.SCALE_Y, MIN_ANIMATED_SCALE, MAX_ANIMATED_SCALE))
                        .with(ObjectAnimator.ofFloat(mCenterSaveIconFront, View.ALPHA, MAX_ANIMATED_ALPHA, MIN_ANIMATED_ALPHA))
                        .with(ObjectAnimator.ofFloat(mCenterSaveIconBack, View.SCALE_X, MIN_ANIMATED_SCALE, MAX_ANIMATED_SCALE))
                        .with(ObjectAnimator.ofFloat(mCenterSaveIconBack, View.SCALE_Y, MIN_ANIMATED_SCALE, MAX_ANIMATED_SCALE))
                        .with(ObjectAnimator.ofFloat(mCenterSaveIconBack, View.ALPHA, MAX_ANIMATED_ALPHA, MIN_ANIMATED_ALPHA));
                hideSaveIconAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mCenterSaveIconFront.setVisibility(View.GONE);
                        mCenterSaveIconBack.setVisibility(View.GONE);
                    }
                });
                hideSaveIconAnimation.start();
            }
        });
        mShowSaveIconAnimation.start();
    }
}
