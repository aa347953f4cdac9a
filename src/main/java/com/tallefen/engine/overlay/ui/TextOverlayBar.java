/*
 * Shows a panel with done, cancel and left, center and right text alignment buttons, reports
 * presses to one registered OnClickListener, and slides itself in or out as an observer of
 * VideoActivityState. init() inflates the layout and wires the buttons. update() is the entry
 * point from the observed state: it shows or hides the bar when the text overlay tuning flag
 * changes between the previous and current state, then redraws the alignment icons from the
 * state's selected alignment. An alignment button redraws its icons as soon as it is pressed,
 * before the listener hears of it.
 */
package com.tallefen.engine.overlay.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tallefen.engine.R;
import com.tallefen.engine.VideoActivityState;

import java.util.Observable;
import java.util.Observer;

/**
 * Wrapper for text overlay status panel.
 */
public class TextOverlayBar extends FrameLayout implements Observer {
    /**
     * Field initializers run after the FrameLayout constructor has returned, so getResources()
     * already has a context here; the same duration serves both slide directions.
     */
    private final int ANIMATION_DURATION = getResources().getInteger(R.integer.default_animation_duration);

    /**
     * Done passes true and cancel passes false to onTextOverlayFinished; onTextOverlayAlignChanged
     * receives Gravity.LEFT, CENTER or RIGHT.
     */
    public interface OnClickListener {
        void onTextOverlayFinished(boolean isDone);

        void onTextOverlayAlignChanged(int selectedTextAlignId);
    }

    private TextOverlayBar.OnClickListener mClickListener;

    private ImageButton mDoneButton;
    private ImageButton mCancelButton;

    private ImageButton mLeftTextAlignButton;
    private ImageButton mCenterTextAlignButton;
    private ImageButton mRightTextAlignButton;

    /**
     * Read once in init from the current configuration; it decides whether the bar slides sideways
     * (landscape) or up and down (portrait).
     */
    private boolean mIsLandscape;

    public TextOverlayBar(Context context) {
        super(context);
        init(context);
    }

    public TextOverlayBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TextOverlayBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.component_text_overlay_bar, this);

        mIsLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        mDoneButton = (ImageButton) findViewById(R.id.done_button);
        mCancelButton = (ImageButton) findViewById(R.id.cancel_button);

        // The button handlers call mClickListener directly, so a listener must be set before any
        // button can be pressed.
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickListener.onTextOverlayFinished(true);
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickListener.onTextOverlayFinished(false);
            }
        });

        mLeftTextAlignButton = (ImageButton) findViewById(R.id.text_align_left);
        mCenterTextAlignButton = (ImageButton) findViewById(R.id.text_align_center);
        mRightTextAlignButton = (ImageButton) findViewById(R.id.text_align_right);

        // Each alignment handler first marks its own button as checked, then passes the same
        // Gravity constant on to the listener.
        mRightTextAlignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupTextAlignButton(Gravity.RIGHT);
                mClickListener.onTextOverlayAlignChanged(Gravity.RIGHT);
            }
        });

        mCenterTextAlignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupTextAlignButton(Gravity.CENTER);
                mClickListener.onTextOverlayAlignChanged(Gravity.CENTER);
            }
        });

        mLeftTextAlignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupTextAlignButton(Gravity.LEFT);
                mClickListener.onTextOverlayAlignChanged(Gravity.LEFT);
            }
        });

        // The title text uses a bold font file loaded from the app's assets.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "SofiaProBold.otf");

        TextView title = (TextView) findViewById(R.id.text_overlay_title);
        title.setTypeface(typeface);
    }

    /**
     * Exactly one of the three icons ends up with its checked drawable; a value other than
     * Gravity.LEFT, CENTER or RIGHT matches no case and leaves all the icons as they were.
     */
    private void setupTextAlignButton(int selectedTextAlignId) {
        switch (selectedTextAlignId) {
            case Gravity.RIGHT:
                mLeftTextAlignButton.setImageResource(R.drawable.ic_text_align_left_default);
                mCenterTextAlignButton.setImageResource(R.drawable.ic_text_align_center_default);
                mRightTextAlignButton.setImageResource(R.drawable.ic_text_align_right_checked);
                break;
            case Gravity.CENTER:
                mLeftTextAlignButton.setImageResource(R.drawable.ic_text_align_left_default);
                mCenterTextAlignButton.setImageResource(R.drawable.ic_text_align_center_checked);
                mRightTextAlignButton.setImageResource(R.drawable.ic_text_align_right_default);
                break;
            case Gravity.LEFT:
                mLeftTextAlignButton.setImageResource(R.drawable.ic_text_align_left_checked);
                mCenterTextAlignButton.setImageResource(R.drawable.ic_text_align_center_default);
                mRightTextAlignButton.setImageResource(R.drawable.ic_text_align_right_default);
                break;
        }
    }

    /**
     * Overloads View's setOnClickListener with this bar's own interface rather than replacing it;
     * removeListener sets the field back to null.
     */
    public void setOnClickListener(TextOverlayBar.OnClickListener clickListener) {
        mClickListener = clickListener;
    }

    public void removeListener() {
        mClickListener = null;
    }

    /**
     * In landscape the bar slides left by its full width, in portrait down by its full height; at
     * the end it is set GONE and its translation reset to 0, so a later showAnimated starts from
     * the resting position.
     */
    private void hideAnimated() {
        if (mIsLandscape) {
            animate().translationX(-getWidth()).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(View.GONE);
                    setTranslationX(0);
                }
            });
        } else {
            animate().translationY(getHeight()).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(View.GONE);
                    setTranslationY(0);
                }
            });
        }
    }

    /**
     * Places the bar off screen at the offset hideAnimated slides to, makes it visible, then
     * animates it back to 0. Width and height are 0 before the first layout, and then the bar
     * simply appears without sliding.
     */
    private void showAnimated() {
        if (mIsLandscape) {
            setTranslationX(-getWidth());
            setVisibility(View.VISIBLE);
            animate().translationX(0).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(View.VISIBLE);
                }
            });
        } else {
            setTranslationY(getHeight());
            setVisibility(View.VISIBLE);
            animate().translationY(0).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void update(Observable observable, Object object) {
        // The cast holds only while this view observes VideoActivityState objects; any other
        // Observable would throw ClassCastException.
        VideoActivityState currentState = (VideoActivityState) observable;
        VideoActivityState previousState = currentState.getPreviousState();

        // Only a change of the tuning flag animates; repeated updates with the same flag, such as
        // true then true, fall through both checks and only refresh the icons.
        if (isTextOverlayEnableEvent(currentState, previousState)) {
            showAnimated();
        } else if (isTextOverlayDisabledEvent(currentState, previousState)) {
            hideAnimated();
        }

        setupTextAlignButton(currentState.getSelectedTextAlignId());
    }

    /**
     * A missing previous state counts as a change, so the first update shows the bar if tuning is
     * on.
     */
    private boolean isTextOverlayEnableEvent(VideoActivityState currentState, VideoActivityState previousState) {
        return currentState.getIsTextOverlayTuning()
                && (previousState == null || !previousState.getIsTextOverlayTuning());
    }

    /**
     * Likewise, with no previous state an update with tuning off hides the bar, even if it was
     * never shown.
     */
    private boolean isTextOverlayDisabledEvent(VideoActivityState currentState, VideoActivityState previousState) {
        return !currentState.getIsTextOverlayTuning()
                && (previousState == null || previousState.getIsTextOverlayTuning());
    }
}
