/*
 * Draws a speed slider for video playback and shows or hides it as a VideoActivityState observer.
 * The constructor adds the arrow icon's size to the inherited top and bottom padding, so the scale
 * leaves room for an arrow at each end. onDraw reads the state from the hosting context, then
 * draws the arrows, one tick per speed multiplier, a line between the outer ticks, and the knob
 * with a play or pause icon. update shows the bar only outside full screen, fine tuning and clip
 * mode, and animates the change when fine tuning starts or stops. Paint, padding, touch flags and
 * knob helpers come from MediaControlBarBase.
 */
package com.tallefen.engine.clip.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import com.tallefen.engine.MediaControlBarBase;
import com.tallefen.engine.R;
import com.tallefen.engine.VideoActivityState;
import com.tallefen.engine.VideoStateHolder;
import com.tallefen.engine.utils.UiHelper;

import java.util.Observable;

/**
 * Bar with a slider to control the speed and direction of video playback.
 */
public class MediaControlBar extends MediaControlBarBase {

	/**
	 * Stays false until the first update passes through its non-animated branch, so that first
	 * update never animates.
	 */
	private boolean mInitialized = false;
	private boolean mIsLandscape = true;

	private Bitmap mIcon;


	public MediaControlBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		mIsLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		mIcon = UiHelper.getVectorBitmap(context, R.drawable.ic_forward);

		// Adds to the padding set by MediaControlBarBase. Landscape uses the icon height because
		// the scale runs vertically, portrait uses its width. For example, a 24 px icon turns a
		// padding of 40 into 64.
		PADDING_TOP += mIsLandscape ? mIcon.getHeight() : mIcon.getWidth();
		PADDING_BOTTOM += mIsLandscape ? mIcon.getHeight() : mIcon.getWidth();
	}


	/**
	 * A null state counts as not displayed, so an update with no previous state is never treated
	 * as "previously displayed".
	 */
	private boolean isDisplayed(VideoActivityState state) {
		return state != null && !state.getIsFullScreen() && !state.getIsFineTuning() && !state.isClip();
	}


	/**
	 * Draws the arrows, the scale and the knob in its current size and position.
	 *
	 * @param canvas: The canvas to draw on.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(!isInEditMode()) {
			// The cast assumes the hosting context implements VideoStateHolder. Without a video
			// URI, only super's drawing happens.
			VideoActivityState currentState = ((VideoStateHolder) getContext()).getState();
			if(currentState.getVideoUri() == null) return;

			int icon_bar_width = currentState.getSideBarWidth();

			// The scale's usable length runs along height in landscape and along width in
			// portrait, minus both paddings.
			int length = mIsLandscape ? getHeight() - PADDING_TOP - PADDING_BOTTOM : getWidth() - PADDING_TOP - PADDING_BOTTOM;
			final int amountPoints = mSpeedMultipliers.length;

			// The scale's cross-axis coordinate sits in the middle of the side bar strip at the
			// far edge. For example, width 200 and side bar 80 give 160.
			final float xCenter = mIsLandscape ? getWidth() - icon_bar_width / 2F : getHeight() - icon_bar_width / 2F;

			// Draw the arrow icon at both ends of the scale, one of them rotated
			if (mIcon != null) {
				// The matrix flips the icon 180 degrees about its own center and then moves it. In
				// landscape the plain arrow goes at the top and the flipped one at the bottom; in
				// portrait the flipped one goes at the left and the plain one at the right.
				Matrix matrix = new Matrix();
				int xRotate = mIcon.getWidth() / 2;
				int yRotate = mIcon.getHeight() / 2;
				matrix.postRotate(180, xRotate, yRotate);

				if (mIsLandscape) {
					matrix.postTranslate(xCenter - mIcon.getWidth() / 2, getHeight() - PADDING_BOTTOM - mIcon.getHeight() / 2);
					canvas.drawBitmap(mIcon, xCenter - mIcon.getWidth() / 2, PADDING_TOP - mIcon.getHeight() / 2, null);
					canvas.drawBitmap(mIcon, matrix, null);
				} else {
					matrix.postTranslate(PADDING_TOP - mIcon.getWidth() / 2, xCenter - mIcon.getHeight() / 2);
					canvas.drawBitmap(mIcon, matrix, null);
					canvas.drawBitmap(mIcon, getWidth()- PADDING_BOTTOM - mIcon.getWidth()/2, xCenter - mIcon.getHeight() / 2, null);
				}
			}

			mPaint.setColor(COLOR_GRAY_BORDER);
			mPaint.setStrokeWidth(LINE_THICKNESS);

			// draw the scale marks
			float dotStart = xCenter - SCALE_POINT_LENGTH / 2F;
			float dotEnd = xCenter + SCALE_POINT_LENGTH / 2F;
			for (int i = 0; i < amountPoints; ++i) {
				// Each tick sits in the middle of an equal slot. For example, length 400 with 5
				// multipliers gives slots of 80 and ticks at PADDING_TOP plus 40, 120, 200, 280
				// and 360.
				float position = PADDING_TOP + (length / (float) amountPoints) * (i + 0.5F);
				if(mIsLandscape) {
					canvas.drawLine(dotStart, position, dotEnd, position, mPaint);
				} else {
					canvas.drawLine(position, dotStart, position, dotEnd, mPaint);
				}
			}

			// draw the central line
			float centralStart = PADDING_TOP + (length / (float) amountPoints) * 0.5F;
			// The line runs from the first tick's center to the last one's; with the numbers
			// above, that is PADDING_TOP plus 40 to PADDING_TOP plus 360.
			float centralEnd = length + PADDING_TOP - (length / (float) amountPoints) * 0.5F;
			if(mIsLandscape) {
				canvas.drawLine(xCenter, centralStart, xCenter, centralEnd, mPaint);
			} else {
				canvas.drawLine(centralStart, xCenter, centralEnd, xCenter, mPaint);
			}

			final double currentMultiplier = currentState.getPlaybackSpeedMultiplier();
			float yOffset = getCurrentKnobY();
			// The knob offset along the scale goes on Y in landscape and on X in portrait; the
			// other coordinate is the scale's center line.
			float drawX = mIsLandscape ? xCenter : yOffset;
			float drawY = mIsLandscape ? yOffset : xCenter;

			if (mTouchInProgress || mAnimationInProgress) {
				drawMarker(canvas, drawX, drawY);
			}

			mPaint.setColor(COLOR_WHITE);

			float radius = getCurrentKnobRadius(CIRCLE_RADIUS, CIRCLE_RADIUS_ACTIVE);

			//draw knob
			canvas.drawCircle(drawX, drawY, radius, mPaint);

			//draw icon
			int iconSize = (int) (radius * 0.8f);
			mIconRect.set((int) drawX - iconSize, (int) drawY - iconSize, (int) drawX + iconSize, (int) drawY + iconSize);

			// Fades only the icon. setColor at the start of the next onDraw replaces this alpha
			// along with the color.
			mPaint.setAlpha(101);
			// The pause icon is used only when the multiplier is exactly 0.
			canvas.drawBitmap(currentMultiplier == 0 ? PAUSE_ICON : PLAY_ICON, null, mIconRect, mPaint);
		}
	}


	/** Hides this view with a nice fade out animation. */
	private void hideAnimated(VideoActivityState state, final int duration) {
		// In landscape the bar slides right by the side bar width while fading, and the end
		// listener resets it to GONE, translation 0 and alpha 1. In portrait only alpha is
		// animated, and no listener is set here.
		int icon_bar_width = state.getSideBarWidth();
		if(mIsLandscape) {
			this.animate().translationX(icon_bar_width).alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(final Animator animator) {
					setVisibility(GONE);
					setTranslationX(0);
					setAlpha(1);
				}
			});
		} else {
			this.animate().alpha(0f).setDuration(duration).start();
		}
	}

	/** Shows this view with a nice fade in animation. */
	private void showAnimated(VideoActivityState state, final int duration) {
		// Alpha is set to 0 before the bar becomes visible, so it fades in from nothing. In
		// landscape it also starts one side bar width to the right.
		int icon_bar_width = state.getSideBarWidth();
		setAlpha(0f);
		setVisibility(View.VISIBLE);
		if(mIsLandscape) {
			setTranslationX(icon_bar_width);

			this.animate().translationX(0).alpha(1).setDuration(duration).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(final Animator animator) {
					setVisibility(View.VISIBLE);
				}
			});
		} else {
			this.animate().alpha(1).setDuration(duration).start();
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
		// Animation is considered only when the previous state had a video with a nonzero segment
		// end and an earlier update has run. Otherwise visibility is set directly and mInitialized
		// becomes true.
		if(prevState != null && prevState.getVideoUri() != null && prevState.getCurrentSegment().getEndPosition() != 0 && mInitialized) { //don't do any of that stuff if it's the first time
			// Fine tuning stopping brings the bar back and fine tuning starting removes it. Any
			// other change sets visibility without animation and redraws only when shown.
			if(nowDisplayed && prevState.getIsFineTuning()) { //fine tuning stopped --> show slider
				showAnimated(currentState, HIDE_ANIMATION_DURATION);
			} else if(previouslyDisplayed && currentState.getIsFineTuning()){ //fine tuning started --> hide slider
				hideAnimated(currentState, HIDE_ANIMATION_DURATION);
			} else if(nowDisplayed) {
				setVisibility(VISIBLE);
				invalidate();
			} else {
				setVisibility(GONE);
			}
		} else {
			mInitialized = true;
			setVisibility(nowDisplayed ? VISIBLE : GONE);
			invalidate();
		}
	}


	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// onDraw checks mIcon for null, so a draw after detach skips the arrows.
		mIcon.recycle();
		mIcon = null;
	}
}
