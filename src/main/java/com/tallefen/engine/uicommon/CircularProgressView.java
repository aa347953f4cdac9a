/*
 * Draws a ring-shaped indicator on the largest square that fits inside the padding, choosing by
 * the indeterminate flag between a fixed 270-degree arc rotated by an animator and a faint full
 * track under an arc proportional to mProgress. The animator is made only in resumeSpin and
 * released only in stopSpin. Attach, detach, visibility changes, setIndeterminate and
 * startAnimation all go through that pair, so at most one animator exists, and it runs only while
 * the flag is set and the view is shown. Colours pass through applyColor, which keeps the track a
 * translucent copy of the arc colour.
 */
package com.tallefen.engine.uicommon;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.tallefen.engine.R;
import com.tallefen.engine.VideoActivityState;
import com.tallefen.engine.utils.MathHelper;

import java.util.Observable;
import java.util.Observer;

/**
 * Circular progress: a spinning arc while indeterminate, otherwise an arc that fills a ring from
 * the top, clockwise, by the progress (0..100). The spinner runs while the view is shown. As an
 * observer of VideoActivityState it takes the colour of the current mode.
 */
public class CircularProgressView extends View implements Observer {

    /**
     * Progress is clamped to 0..100 and the sweep is 360 * progress / 100, so 25 gives a quarter
     * ring of 90 degrees.
     */
    private static final int MAX_PROGRESS = 100;
    /**
     * One full turn takes 1000 ms.
     */
    private static final int SPIN_DURATION = 1000;
    private static final float SPIN_SWEEP = 270f;
    /**
     * Out of 255, so the track shows the arc colour at roughly a quarter strength.
     */
    private static final int TRACK_ALPHA = 60;

    private Paint mPaint = new Paint();
    private Paint mTrackPaint = new Paint();
    private RectF mBounds = new RectF();
    /**
     * Starts true, so a newly shown view spins until setIndeterminate(false) is called.
     */
    private boolean mIsIndeterminate = true;
    private int mProgress = 0;
    /**
     * Kept in 0..360 by the update listener; resumeSpin starts from it, so a spin that was stopped
     * and resumed carries on from the same angle.
     */
    private float mStartAngle = 0f;
    /**
     * Null whenever no spin is running; resumeSpin's null check is what prevents a second
     * animator.
     */
    private ValueAnimator mAnimator;

    public CircularProgressView(Context context) {
        super(context);
        init(context);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mTrackPaint.setAntiAlias(true);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        // White until setColor or update picks a mode colour.
        applyColor(ContextCompat.getColor(context, R.color.white));
    }

    public void setColor(@ColorRes int id) {
        applyColor(ContextCompat.getColor(getContext(), id));
        invalidate();
    }

    private void applyColor(int color) {
        mPaint.setColor(color);
        mTrackPaint.setColor(color);
        // Must follow setColor, because Paint.setColor also replaces the alpha with the colour's
        // own.
        mTrackPaint.setAlpha(TRACK_ALPHA);
    }

    public void setIndeterminate(boolean indeterminate) {
        mIsIndeterminate = indeterminate;
        if (indeterminate) {
            // Starts nothing while the view is hidden or detached; onVisibilityChanged or
            // onAttachedToWindow starts it later.
            resumeSpin();
        } else {
            stopSpin();
        }
        invalidate();
    }

    public void setProgress(int progress) {
        // For example, 150 becomes 100 and -5 becomes 0.
        mProgress = MathHelper.clamp(progress, 0, MAX_PROGRESS);
        invalidate();
    }

    /**
     * Shows the spinner and starts it again from the top.
     */
    public void startAnimation() {
        // Becoming visible may already start a spin from the old angle through
        // onVisibilityChanged, so the next lines discard it.
        setVisibility(VISIBLE);
        // Without the cancel, the null check in resumeSpin would keep the old animator, and its
        // listener would overwrite the reset angle.
        stopSpin();
        mStartAngle = 0f;
        resumeSpin();
    }

    private void resumeSpin() {
        if (mIsIndeterminate && mAnimator == null && isShown()) {
            // Runs one full turn from the current angle; from 120 it animates 120 to 480, and the
            // modulo below maps that back to 120..360 and then 0..120.
            mAnimator = ValueAnimator.ofFloat(mStartAngle, mStartAngle + 360f);
            mAnimator.setDuration(SPIN_DURATION);
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // For example, 450 becomes 90, so the angle stays in 0..360 across repeats.
                    mStartAngle = (Float) animation.getAnimatedValue() % 360f;
                    invalidate();
                }
            });
            mAnimator.start();
        }
    }

    private void stopSpin() {
        if (mAnimator != null) {
            mAnimator.cancel();
            // Cleared so the next resumeSpin builds a new animator.
            mAnimator = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        resumeSpin();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopped before super so the animator does not keep invalidating a detached view.
        stopSpin();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Spinning only while shown keeps hidden spinners from redrawing every frame.
        if (isShown()) {
            resumeSpin();
        } else {
            stopSpin();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int size = Math.min(width, height);
        // Zero before layout, or when the padding takes the whole view, and nothing is drawn.
        if (size <= 0) {
            return;
        }
        // The stroke is a tenth of the diameter and lies fully inside the view.
        float stroke = size / 10f;
        mPaint.setStrokeWidth(stroke);
        mTrackPaint.setStrokeWidth(stroke);
        // Centres the square and insets it by half a stroke; for a 200x100 view with no padding,
        // size is 100 and stroke is 10, giving bounds 55,5 to 145,95.
        float left = getPaddingLeft() + (width - size) / 2f + stroke / 2;
        float top = getPaddingTop() + (height - size) / 2f + stroke / 2;
        mBounds.set(left, top, left + size - stroke, top + size - stroke);

        if (mIsIndeterminate) {
            // Canvas angle 0 is at three o'clock, and subtracting 90 puts the spin's zero at the
            // top.
            canvas.drawArc(mBounds, mStartAngle - 90f, SPIN_SWEEP, false, mPaint);
        } else {
            canvas.drawArc(mBounds, 0f, 360f, false, mTrackPaint);
            // Integer math; progress 40 gives 360 * 40 / 100 = 144 degrees clockwise from the top.
            canvas.drawArc(mBounds, -90f, 360f * mProgress / MAX_PROGRESS, false, mPaint);
        }
    }

    /**
     * Follows the mode colours of the editing screen: green for clips and fine tuning, purple for
     * movies, blue otherwise.
     */
    @Override
    public void update(Observable observable, Object data) {
        VideoActivityState state = (VideoActivityState) observable;
        // Checked first, so a state that is both clip or fine tuning and movie shows green.
        if (state.getIsFineTuning() || state.isClip()) {
            setColor(R.color.light_green);
        } else if (state.isMovie()) {
            setColor(R.color.light_purple);
        } else {
            setColor(R.color.light_blue);
        }
    }
}
