/*
 * Bar with confirm and cancel buttons shown while re-centering a video, driven as an Observer of
 * VideoActivityState. init is shared by every constructor: it inflates the layout, sets a font
 * from the assets on the title, and routes both buttons to one listener with true for done and
 * false for cancel. update slides the bar in when center tuning starts and out when it stops, from
 * the left in landscape and from the bottom in portrait. The listener is supplied through this
 * class's own OnClickListener and is dropped on detach.
 */
package com.tallefen.engine.clip.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallefen.engine.R;
import com.tallefen.engine.VideoActivityState;

import java.util.Observable;
import java.util.Observer;

public class RecenterBar extends RelativeLayout implements Observer {

	private final int ANIMATION_DURATION = getResources().getInteger(R.integer.default_animation_duration);

	private boolean mIsLandscape;

	private ImageButton mDoneButton;
	private ImageButton mCancelButton;
	private OnClickListener mClickListener;


	public RecenterBar(Context context) {
		super(context);
		init(context);
	}


	public RecenterBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}


	public RecenterBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}


	private void init(Context context) {
		inflate(context, R.layout.component_reorient_bar, this);
		// The typeface is loaded from the app assets on every init call.
		Typeface sofia = Typeface.createFromAsset(context.getAssets(), "SofiaProBold.otf");
		TextView title = (TextView) findViewById(R.id.reorient_title);
		title.setTypeface(sofia);

		mDoneButton = (ImageButton) findViewById(R.id.reorient_positive);
		mCancelButton = (ImageButton) findViewById(R.id.reorient_negative);

		mDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pressing a button before setOnClickListener, or after detach clears the
				// listener, does nothing.
				if (mClickListener != null) mClickListener.onRecenterFinished(true);
			}
		});

		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mClickListener != null) mClickListener.onRecenterFinished(false);
			}
		});

		// Read once; the slide direction does not follow later configuration changes.
		mIsLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}


	private boolean isDisplayed(VideoActivityState state) {
		// The bar belongs on screen only during center tuning of a loaded video that is not full
		// screen, a clip or a movie.
		return state != null && !state.getIsFullScreen() && state.getIsCenterTuning() && !state.isClip() && state.getVideoUri() != null && !state.isMovie();
	}


	//======================================================================================================================
	// ANIMATION METHODS
	//======================================================================================================================

	/** Hides this view by sliding it out. */
	private void hideAnimated() {
		// The bar slides by its own full size, left in landscape and down in portrait, without
		// fading. The end listener resets translation so the next showAnimated starts from a known
		// offset.
		if (mIsLandscape) {
			animate().translationX(-getWidth()).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(final Animator animator) {
					setVisibility(GONE);
					setTranslationX(0);
				}
			});
		} else {
			animate().translationY(getHeight()).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(final Animator animator) {
					setVisibility(GONE);
					setTranslationY(0);
				}
			});
		}
	}

	/** Shows this view by sliding it in. */
	private void showAnimated() {
		// The start offset is set before the bar becomes visible, so it appears already off to the
		// side. This depends on getWidth or getHeight having been measured; a zero size means no
		// slide.
		if (mIsLandscape) {
			setTranslationX(-getWidth());
			setVisibility(View.VISIBLE);
			animate().translationX(0).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(final Animator animator) {
					setVisibility(View.VISIBLE);
				}
			});
		} else {
			setTranslationY(getHeight());
			setVisibility(View.VISIBLE);
			animate().translationY(0).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(final Animator animator) {
					setVisibility(View.VISIBLE);
				}
			});
		}
	}


	//======================================================================================================================
	// OBSERVER METHODS
	//======================================================================================================================
	@Override
	public void update(Observable observable, Object data) {
		VideoActivityState currentState = (VideoActivityState) observable;
		VideoActivityState prevState = currentState.getPreviousState();

		boolean nowDisplayed = isDisplayed(currentState);
		boolean previouslyDisplayed = isDisplayed(prevState);

		// Without a previous state holding a video with a nonzero segment end, nothing happens and
		// the bar keeps its current visibility.
		if(prevState != null && prevState.getVideoUri() != null && prevState.getCurrentSegment().getEndPosition() != 0) {
			// Slides in only on entering center tuning, and slides out only when it was displayed
			// and center tuning has ended.
			if(nowDisplayed && !prevState.getIsCenterTuning()) {
				showAnimated();
			} else if(previouslyDisplayed && !currentState.getIsCenterTuning()) {
				hideAnimated();
			}
		}
	}


	@Override
	protected void onDetachedFromWindow() {
		// Dropping the listener here means button presses after detach reach no outside code.
		mClickListener = null;
		super.onDetachedFromWindow();
	}


	//======================================================================================================================
	// LISTENER METHODS
	//======================================================================================================================

	public void setOnClickListener(OnClickListener clickListener) {
		mClickListener = clickListener;
	}


	public interface OnClickListener {
		void onRecenterFinished(boolean clickedOk);
	}
}
