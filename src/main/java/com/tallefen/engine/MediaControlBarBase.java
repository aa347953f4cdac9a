/*
 * An abstract jog-style View that picks a playback speed from an ordered list of multipliers while
 * the user presses on a side strip and drags along the bar's long axis; the speed resets when the
 * finger lifts. onTouch clamps the touch coordinate, maps it to a multiplier with getMultiplierByY
 * and reports changes through setSpeed. A single ValueAnimator drives mAnimationProgress, which
 * getCurrentKnobY, getCurrentKnobRadius and drawMarker read to grow, shrink and slide the knob and
 * its marker. In landscape the axis is Y, with higher speeds toward the top; in portrait it is X,
 * with higher speeds toward larger X. The hosting Context must implement VideoStateHolder, because
 * onTouch and getCurrentKnobY cast it to read the playback state.
 */
package com.tallefen.engine;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.Observer;

public abstract class MediaControlBarBase extends View implements
        View.OnTouchListener, Observer {

    /** Duration of animations when the media-control element is touched **/
    protected final int TOUCH_ANIMATION_DURATION;
    
    /** Duration of the hide/show animations, in miliseconds **/
    protected final int HIDE_ANIMATION_DURATION;
    
    /** Size of the play/pause icons, used as a fraction of the FONT_SIZE **/ 
    protected final float ICON_SIZE_MULTIPLIER;
    
    /** Size of generic text. Actual font may be scaled for animation. **/
    protected final int FONT_SIZE;

    /** Offset of the marker-circle from its focal point **/
    protected final int TEXT_OFFSET;

    /** Length of scale line points. **/
    protected final int SCALE_POINT_LENGTH;
    
    /** Thickness of scale lines and the seeker indicator. **/
    protected final int LINE_THICKNESS;

    /** Radius of seeker circle and scale end-points **/
    protected final int CIRCLE_RADIUS;

    /** Radius of the marker circle **/
    protected final int CIRCLE_RADIUS_ACTIVE;

    /** Offset of the marker's focal point from the knob centre. */
    protected final int FOCAL_POINT_OFFSET;

    /** Padding on the top and bottom of this View **/
    protected int PADDING_TOP;
    /**
     * In portrait both paddings are measured along the width, since the long axis is then X.
     */
    protected int PADDING_BOTTOM;
    
    /** Color white, set by R.color.white **/
    protected final int COLOR_WHITE;
    
    /** Color gray_border, set by R.color.gray_border **/
    protected final int COLOR_GRAY_BORDER;
    
    /** Color translucent_black, set by R.color.translucent_black **/
    protected final int COLOR_TRANSLUCENT_BLACK;
    
    /**
     * Both icons are decoded once, in the constructor, from drawable resources.
     */
    protected final Bitmap PLAY_ICON;
    protected final Bitmap PAUSE_ICON;
    
    protected Rect mIconRect;
    
    /**
     * Keeps its default of true in edit mode; otherwise it is set from the configuration and
     * chooses which touch coordinate feeds the speed mapping.
     */
    protected boolean mIsLandscape = true;

    /**
     * Reset and refilled on every drawMarker call instead of being allocated per frame.
     */
    protected Path mMarkerPath;
    protected RectF mMarkerRect;

    /**
     * Only created outside edit mode, so it stays null in a layout preview.
     */
    protected Paint mPaint;
    
    /** Values of playback speed corresponding space on the seeker **/
    protected double[] mSpeedMultipliers;
    
    /** Current playback speed multiplier **/
    protected double mCurrentMultiplier;

    /**
     * The only running touch animation; a new one is started only after cancelling the old, and
     * onAnimationEnd sets this back to null.
     */
    protected ValueAnimator mAnimation;
    
    /** Interpolate progress for all animations in this class. Only one animation will occur at a time, so one path of progress is sufficient**/
    protected float mAnimationProgress;

    /**
     * Last clamped touch coordinate on the bar's axis; mResetJoggerTask replays it to end a jog.
     */
    protected float mCurrentY;
    /**
     * Set only by an ACTION_DOWN on the side bar; ACTION_MOVE and ACTION_UP are ignored unless it
     * is true.
     */
    protected boolean mTouchInProgress = false;
    
    protected boolean mAnimationInProgress;
    /**
     * False for the press animation, where the knob stays under the finger; true for the release
     * animation, where the knob slides back to rest.
     */
    protected boolean mAnimateY;
    /**
     * During the release animation the marker keeps showing the speed from before the reset.
     */
    protected boolean mAnimationDisplayPreviousMultiplier;
    
    /**
     * Endpoints of the release slide: as progress runs from 1 to 0 the knob moves from the touch
     * position to the rest position.
     */
    protected float mAnimationTouchY;
    protected float mAnimationNoTouchY;
    /**
     * Read from the state before setSpeed(0), so it holds the speed the user was jogging at.
     */
    protected double mAnimationPreviousMultiplier;

    protected OnSpeedUpdateListener mSpeedUpdateListener;

    /**
     * Fakes an ACTION_UP at mCurrentY on the active axis, so a held jog ends as if the finger
     * lifted; onTouch ignores it when no jog is in progress.
     */
    private Runnable mResetJoggerTask = new Runnable() {

        @Override
        public void run() {
            if (mIsLandscape)
                onTouch(MediaControlBarBase.this, MotionEvent.obtain(0, 0,
                        MotionEvent.ACTION_UP, 0, mCurrentY, 0));
            else
                onTouch(MediaControlBarBase.this, MotionEvent.obtain(0, 0,
                        MotionEvent.ACTION_UP, mCurrentY, 0, 0));
        }
    };


    /**
     * Reads all sizes, durations and colors from resources. The default multiplier list has nine
     * entries, and mCurrentMultiplier starts at 0, the rest value.
     */
    public MediaControlBarBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        TOUCH_ANIMATION_DURATION = getResources().getInteger(R.integer.media_control_touch_animation_duration);
        HIDE_ANIMATION_DURATION = getResources().getInteger(R.integer.default_animation_duration);
        ICON_SIZE_MULTIPLIER = 0.8f;
        FONT_SIZE = getResources().getDimensionPixelSize(R.dimen.media_control_bar_font_size);
        TEXT_OFFSET = getResources().getDimensionPixelSize(R.dimen.media_control_bar_text_offset);
        SCALE_POINT_LENGTH = getResources().getDimensionPixelSize(R.dimen.media_control_bar_scale_point_length);
        LINE_THICKNESS = getResources().getDimensionPixelSize(R.dimen.media_control_bar_line_thickness);
        CIRCLE_RADIUS = getResources().getDimensionPixelSize(R.dimen.media_control_bar_circle_radius);
        CIRCLE_RADIUS_ACTIVE = getResources().getDimensionPixelSize(R.dimen.media_control_bar_circle_radius_active);
        FOCAL_POINT_OFFSET = getResources().getDimensionPixelSize(R.dimen.media_control_bar_focal_point_offset);
        PADDING_TOP = getResources().getDimensionPixelSize(R.dimen.media_control_bar_padding_top);
        PADDING_BOTTOM = getResources().getDimensionPixelSize(R.dimen.media_control_bar_padding_bottom);
        COLOR_WHITE = getResources().getColor(R.color.white);
        COLOR_GRAY_BORDER = getResources().getColor(R.color.gray_border);
        COLOR_TRANSLUCENT_BLACK = getResources().getColor(R.color.translucent_black);
        
        PLAY_ICON = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_play_arrow_black_36dp);
		PAUSE_ICON = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_pause_black_36dp);

        mIconRect = new Rect();
        mMarkerPath = new Path();
        mMarkerRect = new RectF();
        // Must stay sorted ascending because getYByMultiplier binary-searches it; its length sets
        // how many equal sections the bar is split into.
        mSpeedMultipliers = new double[] {-8.0, -4.0, -2.0, -1.1, 1.0, 1.1, 2.0, 4.0, 8.0};
        mCurrentMultiplier = 0;
        
        // In edit mode the orientation, paint and touch listener are skipped.
        if (!isInEditMode()) {
            mIsLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE; 
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.setOnTouchListener(this);
        }
    }
    
    /**
     * Drops any pending reset and the listener, so no speed callback runs after detach.
     */
    protected void onDetachedFromWindow() {
        this.removeCallbacks(mResetJoggerTask);
        mSpeedUpdateListener = null;

        super.onDetachedFromWindow();
    }
    
    public interface OnSpeedUpdateListener {
        public void onSpeedUpdate(double speedMultiplier);
    }
    
    /** Selects the set of speed multipliers offered for the given maximum speed **/  
    public void setSpeedMax(double max) {
        // For example, max 3 selects the seven-entry list. Each list is ascending and contains
        // 1.0, which getYByMultiplier needs for the rest position. mCurrentMultiplier is left
        // unchanged.
        if (max <= 2)
        	mSpeedMultipliers = new double[] {-2.0, -1.1, 1.0, 1.1, 2.0};
        else if (max <= 4)
        	mSpeedMultipliers = new double[] {-4.0, -2.0, -1.1, 1.0, 1.1, 2.0, 4.0};
        else
        	mSpeedMultipliers = new double[] {-8.0, -4.0, -2.0, -1.1, 1.0, 1.1, 2.0, 4.0, 8.0};
    }

    public void setOnSpeedUpdateListener(OnSpeedUpdateListener l) {
        mSpeedUpdateListener = l;
    }
    
    /**
     * Posts the reset 1000 ms later. If the user is still holding the bar, the jog then ends as
     * though released.
     */
    public void onVideoEnd() {
        // Wait a second.
        postDelayed(mResetJoggerTask, 1000);
    }

    /**
     * Returns true only for events that start, continue or end a jog begun on the side bar.
     */
    public boolean onTouch(View v, MotionEvent event) {
        VideoActivityState state = ((VideoStateHolder)getContext()).getState();
        
		int sideBarWidth = state.getSideBarWidth();

        int topY = PADDING_TOP;
        int bottomY = mIsLandscape ? this.getHeight() - PADDING_BOTTOM : this.getWidth() - PADDING_BOTTOM;

        // With bottomY - topY = 900 and nine multipliers, each section is 100 px.
        float sectionHeight = (float) (bottomY - topY) / mSpeedMultipliers.length;

        // Clamp to the centres of the outermost sections
        float y = mIsLandscape ? event.getY(0) : event.getX(0);
        // In that 900 px example starting at 0, touches are held within [50, 850], so the knob
        // never passes the centre of an end section.
        float clampedY = getClampedEventY(y, topY + sectionHeight / 2, bottomY - sectionHeight / 2);

        boolean handled = false;
        
        switch (event.getActionMasked()) {
        // The side-bar test uses the cross axis: X near the right edge in landscape, Y near the
        // bottom in portrait.
        case MotionEvent.ACTION_DOWN:
            // Drag to jog, but only if the user held down on the side bar.

            // Check if in landscape right-hand side of the screen, or portrait bottom of the screen
            if ((mIsLandscape && event.getX() >= getWidth() - sideBarWidth) ||
            		(!mIsLandscape && event.getY() >= getHeight() - sideBarWidth)) {
                mTouchInProgress = true;
                
                // cancel() runs onAnimationEnd synchronously, which clears mAnimationInProgress
                // and mAnimation, so the flags below must be set after it.
                if (mAnimation != null)
                    mAnimation.cancel();
    
                mAnimationInProgress = true;
                mAnimateY = false;
                mAnimationDisplayPreviousMultiplier = false;
                mAnimationProgress = 0;
                
                // Progress runs from 0 to 1, growing the knob and marker from their resting size.
                mAnimation = ValueAnimator.ofFloat(0f, 1f).setDuration(TOUCH_ANIMATION_DURATION);
                mAnimation.addListener(mTouchAnimationListener);
                mAnimation.addUpdateListener(mTouchAnimationUpdateListener);
                mAnimation.start();
                
                // The speed is applied on the press itself, not only on the first move.
                mCurrentY = clampedY;
                setSpeed(getMultiplierByY(clampedY));
                handled = true;
            }
            break;

        case MotionEvent.ACTION_UP:
            if (mTouchInProgress) {
                mTouchInProgress = false;
    
                if (mAnimation != null)
                    mAnimation.cancel();

                mAnimationInProgress = true;
                mAnimateY = true;
                mAnimationDisplayPreviousMultiplier = true;
                mAnimationProgress = 0;
                
                // Rest value 0 is not in the list; getYByMultiplier places it at the 1.0 section.
                mAnimationTouchY = clampedY; // Set the animation to start from the last touch position
                int restMultiplier = 0; // A multiplier of 0 is placed at the 1.0 position
                mAnimationNoTouchY = getYByMultiplier(restMultiplier);
                mAnimationPreviousMultiplier = state.getPlaybackSpeedMultiplier();
                
                // Reset the speed
                setSpeed(restMultiplier);
    
                // Animate the knob back from the touch position.
                mAnimation = ValueAnimator.ofFloat(1f, 0f).setDuration(TOUCH_ANIMATION_DURATION);
                mAnimation.addListener(mTouchAnimationListener);
                mAnimation.addUpdateListener(mTouchAnimationUpdateListener);
                mAnimation.start();
                
                handled = true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mTouchInProgress) {
                mCurrentY = clampedY;
                
                double multiplier = getMultiplierByY(clampedY);

                setSpeed(multiplier);
                handled = true;
            }
            break;

        default:
            break;
        }
        return handled;
    }

    /**
     * The listener hears only real changes. Without a listener mCurrentMultiplier is not updated
     * either, but the view always redraws.
     */
    private void setSpeed(double multiplier) {
        if (mSpeedUpdateListener != null && mCurrentMultiplier != multiplier) {
            mCurrentMultiplier = multiplier;
            mSpeedUpdateListener.onSpeedUpdate(multiplier);
        }
        invalidate();
    }

    /**
     * Landscape example with topY 0, bottomY 900 and nine entries: y = 50 gives (900 - 50) / 900 *
     * 9 = 8.5, so index 8 and 8.0; y = 850 gives 0.5, so index 0 and -8.0. The min() caps an index
     * equal to the length, reached only at the far edge.
     */
    private double getMultiplierByY(float clampedEventY) {
        int topY = PADDING_TOP;
        int bottomY = mIsLandscape ? this.getHeight() - PADDING_BOTTOM : this.getWidth() - PADDING_BOTTOM;
        int height = bottomY - topY;
        
        int index = Math.min(mIsLandscape ? (int) Math.floor((bottomY - clampedEventY) / height * mSpeedMultipliers.length) : (int) Math.floor((clampedEventY - topY) / height * mSpeedMultipliers.length), mSpeedMultipliers.length - 1);
        return mSpeedMultipliers[index];
    }

    /**
     * Uses binarySearch() to retrieve index of multiplier
     * @param multiplier speed multiplier; 0 is treated as 1.0
     * @return y position that corresponds to mSpeedMultipliers[index]
     */
    protected float getYByMultiplier(double multiplier) {
    	// 0 is the rest value, so it is mapped to the 1.0 entry before the search.
    	if (multiplier == 0f) {
			multiplier = 1f;
		}
        int index = Arrays.binarySearch(mSpeedMultipliers, multiplier);
        int topY = PADDING_TOP;
        int bottomY = mIsLandscape ? this.getHeight() - PADDING_BOTTOM : this.getWidth() - PADDING_BOTTOM;
        // Center of the corresponding segment
        return mIsLandscape ? bottomY - (bottomY - topY) / (float) mSpeedMultipliers.length * (index + 0.5f) : topY + (bottomY - topY) / (float) mSpeedMultipliers.length * (index + 0.5f);
    }

    private float getClampedEventY(float eventY, float minClamp, float maxClamp) {
        return Math.max(minClamp, Math.min(eventY, maxClamp));
    }

    /**
     * During the release animation the knob position is interpolated. Otherwise it follows the
     * state's speed, or the raw clamped touch while dragging, so it moves smoothly inside a
     * section.
     */
    protected float getCurrentKnobY() {
        VideoActivityState state = ((VideoStateHolder)getContext()).getState();
        
        float knobY;
    	if (mAnimationInProgress && mAnimateY) {
    		knobY = mAnimationNoTouchY + (mAnimationTouchY - mAnimationNoTouchY) * mAnimationProgress;
    	}
    	else {
	        double currentMultiplier = state.getPlaybackSpeedMultiplier();
	        knobY = getYByMultiplier(currentMultiplier);
	        if (mTouchInProgress) {
	            knobY = mCurrentY;
	        }	
    	}
        return knobY;
    }
    
    /**
     * The same formula serves both animations: the press runs progress up and grows the radius,
     * and the release runs it down and shrinks it.
     */
    protected float getCurrentKnobRadius(float smallRadius, float largeRadius) {
        float circleRadius;
        if (mAnimationInProgress) {
            circleRadius = smallRadius + (largeRadius - smallRadius) * mAnimationProgress;
        } else if (mTouchInProgress) {
            circleRadius = largeRadius;
        } else {
            circleRadius = smallRadius;
        }
        return circleRadius;
    }
    
    /**
     * Draws the marker bubble showing the current playback speed multiplier
     * 
     * @param x X-coordinate of the knob centre
     * @param y Y-coordinate of the knob centre
     */
    protected void drawMarker(Canvas canvas, float x, float y) {
        // The marker is hidden while an animation sits at progress 0, where its radius and offset
        // are both zero. It is drawn whenever no animation runs.
        if (!mAnimationInProgress || mAnimationProgress != 0) {
            float focalX = x;
            // The focal point is shifted toward smaller X in landscape or smaller Y in portrait;
            // the marker circle sits a further TEXT_OFFSET beyond it, scaled by progress.
            if (mIsLandscape) {
                focalX -= FOCAL_POINT_OFFSET;
            }
            float focalY = y;
            if (!mIsLandscape) {
                focalY -= FOCAL_POINT_OFFSET;
            }
            float markerCircleX = x;
            if (mIsLandscape) {
                markerCircleX = focalX - TEXT_OFFSET * (mAnimationInProgress ? mAnimationProgress : 1);
            }
            float markerCircleY = y;
            if (!mIsLandscape) {
                markerCircleY = focalY - TEXT_OFFSET * (mAnimationInProgress ? mAnimationProgress : 1);
            }
            float radius = CIRCLE_RADIUS_ACTIVE * (mAnimationInProgress ? mAnimationProgress : 1);
            // Angle between the focal point direction and where the circle outline begins
            float arcAngle;
            if (mIsLandscape) {
                // acos(r / d) is the angle at the circle centre between the focal direction and
                // the tangent point; for example r = 20 and d = 40 give 60°. Radius and offset
                // scale by the same progress, so this angle stays constant during animation.
                arcAngle = (float) (180.0 * Math.acos(radius / (focalX - markerCircleX )) / Math.PI);
            } else {
                arcAngle = (float) (180.0 * Math.acos(radius / (focalY - markerCircleY )) / Math.PI);
            }
            mMarkerRect.set(markerCircleX - radius, markerCircleY - radius, markerCircleX + radius, markerCircleY + radius);
            mMarkerPath.reset();
            mMarkerPath.moveTo(focalX, focalY);
            // The arc starts past the side facing the focal point (0° in landscape, 90° downward
            // in portrait) and sweeps around the far side. moveTo and close join its ends to the
            // focal point, forming a pointed bubble.
            mMarkerPath.arcTo(mMarkerRect, mIsLandscape ? arcAngle : 90 + arcAngle, 2 * (180 - arcAngle));
            mMarkerPath.close();
            mPaint.setColor(COLOR_TRANSLUCENT_BLACK);
            canvas.drawPath(mMarkerPath, mPaint);
    
            mPaint.setColor(COLOR_WHITE);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setTextSize(FONT_SIZE * (mAnimationInProgress ? mAnimationProgress : 1));
            // While the knob shrinks after release, this keeps the jog speed on screen instead of
            // the reset value.
            double multiplier = mAnimationInProgress && mAnimationDisplayPreviousMultiplier ? mAnimationPreviousMultiplier : mCurrentMultiplier;
            // Rounding shows 1.1 as "1×" and -1.1 as "-1×".
            String multiplierString = String.valueOf(Math.round(multiplier)) + "×";
            // Adjust for line height.
            float textY = markerCircleY + FONT_SIZE * 0.3f;
            canvas.drawText(multiplierString, markerCircleX, textY, mPaint);
        }
    }
    
    /**
     * onAnimationEnd also runs after cancel(), so every touch animation ends by clearing
     * mAnimationInProgress.
     */
    private Animator.AnimatorListener mTouchAnimationListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            mAnimationInProgress = false;
            mAnimation = null;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            
        }
        
    };
    
    /**
     * Feeds each frame's value into mAnimationProgress and redraws, so the knob and marker
     * geometry follow it.
     */
    private ValueAnimator.AnimatorUpdateListener mTouchAnimationUpdateListener = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mAnimationProgress = (Float) animation.getAnimatedValue();
            invalidate();
        }
        
    };
	
 
}
