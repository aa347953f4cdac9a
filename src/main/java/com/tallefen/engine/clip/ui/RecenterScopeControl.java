/*
 * Image that marks the re-centering target; it animates in and out as center tuning switches on or
 * off in the observed VideoActivityState. update compares the current state with its previous one
 * and calls appear or disappear only on a change, so repeated updates in the same mode leave a
 * running animation alone. appear shrinks the image from scale 1.3 to 1.0 while fading from half
 * to full opacity. disappear does the reverse and sets the view GONE at the end.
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

public class RecenterScopeControl extends ImageView implements Observer {

	/**
	 * The scale and alpha bounds pair up: appear goes from the max scale and min alpha to the min
	 * scale and max alpha, and disappear goes back.
	 */
	private final int ANIMATION_DURATION = getResources().getInteger(R.integer.default_animation_duration);
	private final float MAX_ANIMATED_SCALE = 1.3f;
	private final float MIN_ANIMATED_SCALE = 1.0f;
	private final float MAX_ANIMATED_ALPHA = 1.0f;
	private final float MIN_ANIMATED_ALPHA = 0.5f;


	public RecenterScopeControl(final Context context) {
		super(context);
	}


	public RecenterScopeControl(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}


	public RecenterScopeControl(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}


	//======================================================================================================================
	// OBSERVER METHODS
	//======================================================================================================================

	/**
	 * Shows or hides the scope when center tuning is switched on or off.
	 *
	 * @param observable The changed state
	 * @param data       Unused
	 */
	@Override
	public void update(final Observable observable, final Object data) {
		VideoActivityState currentState = (VideoActivityState) observable;
		VideoActivityState prevState = currentState.getPreviousState();

		// When there is no previous state, the first update counts as a change and runs one of the
		// two animations.
		if(isCenteringEnabledEvent(currentState, prevState)) {
			appear();
		} else if(isCenteringDisabledEvent(currentState, prevState)) {
			disappear();
		}
	}


	/**
	 * Whether center tuning has just been switched on.
	 */
	private boolean isCenteringEnabledEvent(final VideoActivityState currentState,
	                                        final VideoActivityState prevState) {
		// A null previous state counts as "was off", so the image appears on the first update if
		// center tuning is already on.
		return currentState.getIsCenterTuning() && (prevState == null || !prevState.getIsCenterTuning());
	}


	/**
	 * Whether center tuning has just been switched off.
	 */
	private boolean isCenteringDisabledEvent(final VideoActivityState currentState,
	                                         final VideoActivityState prevState) {
		// A null previous state counts as "was on". For example, a first update with center tuning
		// off runs disappear and ends with the view GONE.
		return !currentState.getIsCenterTuning() && (prevState == null || prevState.getIsCenterTuning());
	}


	//======================================================================================================================
	// ANIMATION METHODS
	//======================================================================================================================

	/**
	 * Fade in while shrinking to normal size
	 */
	private void appear() {
		// Fixed start values make the animation begin from scale 1.3 and alpha 0.5 even if an
		// earlier one was cut off partway.
		setScaleX(MAX_ANIMATED_SCALE);
		setScaleY(MAX_ANIMATED_SCALE);
		setAlpha(MIN_ANIMATED_ALPHA);

		animate().scaleX(MIN_ANIMATED_SCALE)
		         .scaleY(MIN_ANIMATED_SCALE)
		         .alpha(MAX_ANIMATED_ALPHA)
		         .setDuration(ANIMATION_DURATION)
		         .setListener(new AnimatorListenerAdapter() {
			         // Visibility is set when the animation starts. Because setListener replaces
			         // disappear's end listener, an interrupted disappear does not hide the view
			         // afterwards.
			         @Override
			         public void onAnimationStart(Animator animation) {
				         setVisibility(View.VISIBLE);
			         }
		         })
		         .start();
	}


	/**
	 * Fade out while growing
	 */
	private void disappear() {
		// Starts from full size and opacity and ends at scale 1.3 and alpha 0.5 before going GONE.
		// appear resets these values, so they do not carry over.
		setScaleX(MIN_ANIMATED_SCALE);
		setScaleY(MIN_ANIMATED_SCALE);
		setAlpha(MAX_ANIMATED_ALPHA);

		animate().scaleX(MAX_ANIMATED_SCALE)
		         .scaleY(MAX_ANIMATED_SCALE)
		         .alpha(MIN_ANIMATED_ALPHA)
		         .setDuration(ANIMATION_DURATION)
		         .setListener(new AnimatorListenerAdapter() {
			         @Override
			         public void onAnimationEnd(Animator animation) {
				         setVisibility(View.GONE);
			         }
		         })
		         .start();
	}
}
