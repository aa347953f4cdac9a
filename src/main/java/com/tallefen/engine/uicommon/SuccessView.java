/*
 * Shows a short-lived success banner: a tinted floating button pops in with a message, and two
 * seconds later it shrinks away. Then the layout is hidden and an optional callback runs. setState
 * picks the tint and the plural message. show starts the pop-in on the UI thread and arms a
 * java.util.Timer, whose task posts hide back to the UI thread.
 */
package com.tallefen.engine.uicommon;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.annotation.ColorRes;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallefen.engine.R;

import java.util.Timer;
import java.util.TimerTask;

public class SuccessView extends RelativeLayout {

    private final int ANIMATION_DURATION = getResources().getInteger(R.integer.default_animation_duration);
    private TextView mTextView;
    private View mLayout;
    private FloatingActionButton mActionButton;
    private Timer mTimer;
    private Runnable mRunnable;
    /**
     * Milliseconds from show until hide starts.
     */
    private final int TIMER_DURATION = 2000;

    public SuccessView(Context context) {
        super(context);
        init(context);
    }

    public SuccessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SuccessView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_success, this);

        mTextView = (TextView) findViewById(R.id.success_text);
        mActionButton = (FloatingActionButton) findViewById(R.id.success_icon);
        mLayout = findViewById(R.id.success_layout);
        Typeface sofia = Typeface.createFromAsset(getContext().getAssets(), "SofiaProBold.otf");
        mTextView.setTypeface(sofia);
    }


    @Override
    protected void onDetachedFromWindow() {
        if (mTimer != null) {
            // Cancelling drops a pending hide, so it does not run after the view leaves the
            // window.
            mTimer.cancel();
        }
        mActionButton.clearAnimation();
        super.onDetachedFromWindow();
    }

    // util

    public void setState(boolean isClip, boolean isLocal) {
        setColor(isClip ? R.color.light_green : R.color.light_purple);
        // The quantity selects a plural form of success_text: 1 for local saves, 0 otherwise.
        setText(getResources().getQuantityString(R.plurals.success_text, isLocal ? 1 : 0));
    }

    public void setColor(@ColorRes int id) {
        int color = ContextCompat.getColor(getContext(), id);
        mActionButton.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    public void setRunnable(Runnable runnable) {
        this.mRunnable = runnable;
    }

    public void show() {
        // Posted so the pop-in runs on the UI thread. The button starts at scale 0 and grows to
        // 1.5.
        post(new Runnable() {
            @Override
            public void run() {
                mActionButton.setScaleX(0f);
                mActionButton.setScaleY(0f);
                mLayout.setVisibility(VISIBLE);
                // The listener a previous hide set is dropped, so the pop-in does not hide again.
                mActionButton.animate().scaleX(1.5f).scaleY(1.5f).setDuration(ANIMATION_DURATION).setListener(null);

            }
        });
        // Each call creates a new Timer; an earlier one is cancelled, so its hide cannot cut this
        // show short.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, so hide is posted to the UI thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                });
            }
        }, TIMER_DURATION);
    }

    public void hide() {
        mActionButton.animate().scaleX(0f).scaleY(0f).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The layout is cleared only when the shrink finishes, and the callback runs after
                // that, so the callback sees the banner already gone.
                if (mLayout != null) {
                    mLayout.setVisibility(GONE);
                }
                if (mRunnable != null) {
                    mRunnable.run();
                }
            }
        });
    }
}
