/*
 * Draws a filled circle in the av_color paint with a bitmap on top that either scrolls downward in
 * a loop or spins, chosen by av_type. init reads the styled attributes and loads the show and hide
 * view animations. onSizeChanged works out the centred square and the bitmap's target rectangle
 * that draw uses. show and hide set or clear mIsAnimated; while it is set, each draw advances a
 * 2000 ms cycle and posts another redraw 100 ms later. When the hide animation ends, the view
 * becomes GONE.
 */
package com.android.photos.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.tallefen.R;

public class AnimatedView extends View implements Animation.AnimationListener {

	/**
	 * Values of the av_type attribute; they pick the draw branch, and ROTATE also picks a
	 * different show animation.
	 */
	public final static int SLIDE = 0x01;
	public final static int ROTATE = 0x02;

	private final static int DEFAULT_PADDING = 0;
	private final static int DEFAULT_COLOR = 0xFFFFFFFF;
	private final static int DEFAULT_TINT = 0xFF000000;

	private Paint mPaint;
	private Paint mBitmapPaint;

	private Bitmap mBitmap;
	private int mPadding;
	private int mType;

	/**
	 * Fraction of the current 2000 ms cycle, from 0 up to a little over 0.9; mStartTime is the
	 * drawing time when the cycle began, and 0 means no cycle has started yet.
	 */
	private float mShift;
	private long mStartTime;
	private boolean mIsAnimated = false;

	private final Rect mBitmapRect = new Rect();
	private final Rect mDrawableRect = new Rect();

	private Animation mFadeOutAnimation;
	private Animation mFadeInAnimation;

	public AnimatedView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public AnimatedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public AnimatedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mDrawableRect.set(calculateBounds());
		// The bitmap box takes the square's size shrunk by mPadding on every side, measured from
		// the view's top-left corner; for a 100-pixel square and a padding of 10 it is (10, 10,
		// 90, 90).
		mBitmapRect.set(mPadding, mPadding, mDrawableRect.width() - mPadding, mDrawableRect.height() - mPadding);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AnimatedView, defStyle, 0);

		final int accentColor = a.getColor(R.styleable.AnimatedView_av_color, DEFAULT_COLOR);
		mPaint = new Paint();
		mPaint.setColor(accentColor);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);

		mBitmapPaint = new Paint();
		mBitmapPaint.setAntiAlias(false);
		mBitmapPaint.setFilterBitmap(false);

		mBitmap = getBitmapFromDrawable(a.getDrawable(R.styleable.AnimatedView_av_drawable));
		mPadding = a.getDimensionPixelSize(R.styleable.AnimatedView_av_padding, DEFAULT_PADDING);
		mType = a.getInt(R.styleable.AnimatedView_av_type, SLIDE);

		mFadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out_filter_animation);
		// Only the hide animation gets this view as its listener, so only hide ends in
		// onAnimationEnd and GONE.
		mFadeInAnimation = AnimationUtils.loadAnimation(context, (mType == ROTATE ? R.anim.slide_out_filter_animation : R.anim.fade_in_filter_animation));
		mFadeOutAnimation.setAnimationListener(this);

		// The TypedArray must be recycled after all attributes are read, so each value is copied
		// into a field first.
		a.recycle();
	}

	public void show() {
		setVisibility(View.VISIBLE);
		startAnimation(mFadeInAnimation);
		mIsAnimated = true;
	}

	public void hide() {
		startAnimation(mFadeOutAnimation);
		// The flag drops at once, so the bitmap and circle stop being painted on the next frame
		// while the fade-out is still running.
		mIsAnimated = false;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		if (mBitmap == null || !mIsAnimated || !isShown())
			return;

		// With frames about 100 ms apart, mShift goes 0, 0.05, … 0.9, 0.95; only a value above 0.9
		// restarts the cycle, so the next frame begins again at 0.
		if (mStartTime == 0 || mShift > 0.9) {
			mStartTime = getDrawingTime();
		}

		mShift = ((float) (getDrawingTime() - mStartTime) / 2000);

		switch (mType) {
		case SLIDE:
			canvas.drawCircle(mDrawableRect.centerX(), mDrawableRect.centerY(), mDrawableRect.width() / 2, mPaint);

			canvas.save();
			// The bitmap is drawn once shifted down by mShift of its own height and again one
			// height higher, so the two copies join into a continuous scroll.
			canvas.translate(0, mShift * mBitmap.getHeight());
			canvas.drawBitmap(mBitmap, null, mBitmapRect, null);
			canvas.translate(0, -mBitmap.getHeight());
			canvas.drawBitmap(mBitmap, null, mBitmapRect, null);
			canvas.restore();
			break;
		case ROTATE:
			canvas.drawCircle(mDrawableRect.centerX(), mDrawableRect.centerY(), mDrawableRect.width() / 2, mPaint);

			canvas.save();
			canvas.rotate(mShift * 360, mDrawableRect.centerX(), mDrawableRect.centerY());
			canvas.drawBitmap(mBitmap, null, mBitmapRect, null);
			canvas.restore();
			break;
		}

		// This is what keeps the loop going; the early return above posts nothing, so frames stop
		// until something else causes a draw.
		postInvalidateDelayed(100);
	}

	private Rect calculateBounds() {
		int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();

		// The largest square that fits inside the view padding, centred on the spare axis; for a
		// 200 by 100 view with no padding this gives (50, 0, 150, 100).
		int sideLength = Math.min(availableWidth, availableHeight);

		int left = (int) (getPaddingLeft() + (availableWidth - sideLength) / 2f);
		int top = (int) (getPaddingTop() + (availableHeight - sideLength) / 2f);

		return new Rect(left, top, left + sideLength, top + sideLength);
	}

	private Bitmap getBitmapFromDrawable(Drawable drawable) {
		Bitmap bitmap = null;

		if (drawable == null) {
			return null;
		}

		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			try {
				// Any other drawable is rendered at its intrinsic size; a drawable without one
				// reports a non-positive size, createBitmap throws, and the catch returns null,
				// which turns off all bitmap drawing.
				bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
			} catch (Exception e) {
				e.printStackTrace();
				bitmap = null;
			}
		}

		return bitmap;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Runs only after the hide animation, so a hidden view takes up no layout space until show
		// makes it visible again.
		setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

}
