/*
 * Draws a full-screen seek line near the bottom of the view and turns horizontal drags along it
 * into scrub positions for a listener. onDraw recomputes the range each frame: the clip's start
 * and end while fine-tuning, otherwise zero to the current segment's full duration. It also sets
 * PADDING_TOP from the view height. The touch handler and the position helpers read these fields,
 * so their values are only valid after at least one draw. Each frame shows the gray track, an
 * optional buffered span, a two-color progress knob, and, during a drag, a teardrop marker showing
 * the time.
 */
package com.tallefen.engine.clip.fullscreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.tallefen.engine.R;
import com.tallefen.engine.VideoActivityState;
import com.tallefen.engine.VideoStateHolder;
import com.tallefen.engine.utils.TimeHelper;

import java.util.Observable;
import java.util.Observer;

public class FullScreenSeekBox extends FrameLayout implements Observer {

  protected final int FONT_SIZE = getResources()
      .getDimensionPixelSize(R.dimen.seek_box_font_size);
  protected final int LINE_THICKNESS = getResources()
      .getDimensionPixelSize(R.dimen.seek_box_line_thickness);
  protected final int LARGE_CIRCLE_RADIUS = getResources()
      .getDimensionPixelSize(R.dimen.seek_box_large_circle_radius);
  protected final int SMALL_CIRCLE_RADIUS = getResources()
      .getDimensionPixelSize(R.dimen.seek_box_small_circle_radius);
  protected final int MARKER_CIRCLE_RADIUS = getResources()
      .getDimensionPixelSize(R.dimen.seek_box_marker_circle_radius);
  protected final int MARKER_CIRCLE_CENTER_OFFSET = getResources()
      .getDimensionPixelSize(R.dimen.seek_box_marker_circle_center_offset);
  protected final int PADDING_LEFT = getResources()
      .getDimensionPixelSize(R.dimen.edit_side_padding);
  protected final int PADDING_RIGHT = getResources()
      .getDimensionPixelSize(R.dimen.edit_side_padding);
  /**
   * Not final. onDraw sets it to the view height minus SEEK_BOX_FULL_SCREEN_HEIGHT, placing the
   * track that far above the bottom, and touch hit-testing uses the last drawn value.
   */
  protected int PADDING_TOP;
  protected final int SEEK_BOX_FULL_SCREEN_HEIGHT = getResources()
      .getDimensionPixelSize(R.dimen.seek_box_full_screen_height);
  // Distance above the top line within which touches still count as being on the line.
  protected final int TOUCH_PADDING = getResources()
      .getDimensionPixelSize(R.dimen.seek_box_touch_tolerance);

  protected final int COLOR_WHITE = getResources().getColor(R.color.white);
  protected final int COLOR_GRAY_BORDER = getResources().getColor(R.color.gray_border);
  protected final int COLOR_LIGHT_BLUE = getResources().getColor(R.color.light_blue);
  protected final int COLOR_LIGHT_GREEN = getResources().getColor(R.color.light_green);
  protected final int COLOR_LIGHT_PURPLE = getResources().getColor(R.color.light_purple);

  protected final int COLOR_TRANSLUCENT_LIGHT_BLUE = getResources().getColor(R.color.translucent_light_blue);
  protected final int COLOR_TRANSLUCENT_LIGHT_GREEN = getResources().getColor(R.color.translucent_light_green);
  protected final int COLOR_TRANSLUCENT_LIGHT_PURPLE = getResources().getColor(R.color.translucent_light_purple);
  protected final int COLOR_TRANSLUCENT_BLACK = getResources().getColor(R.color.translucent_black);

  /**
   * The marker path and rect are reset and refilled on each marker draw.
   */
  protected Path mMarkerPath = new Path();
  protected RectF mMarkerRect = new RectF();

  protected VideoActivityState mState;
  protected Paint mPaint;
  private OnManipulationListener mManipulationListener;
  /**
   * Set on an in-bounds ACTION_DOWN. While it is set, move and up events are accepted even if the
   * finger strays outside the bounds.
   */
  private boolean mIsTouchMoveInProgress;
  /**
   * Start and end of the seekable range in the state's position units, refreshed on every draw.
   * Touch positions are clamped into this range.
   */
  private int mStartPosition;
  private int mEndPosition;
  private int mDuration;

  public void setOnManipulationListener(
      OnManipulationListener manipulationListener) {
    mManipulationListener = manipulationListener;
  }

  public FullScreenSeekBox(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (isInEditMode()) {
      return;
    }
    // The hosting context must implement VideoStateHolder. In the layout editor this is skipped,
    // leaving mState and mPaint null, which onDraw also guards against.
    mState = ((VideoStateHolder) context).getState();
    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            if (eventIsWithinBounds(event)) {
              mIsTouchMoveInProgress = true;
            } else {
              // Returning false on a down outside the bounds leaves the gesture unhandled by this
              // listener.
              return false;
            }
            break;
          case MotionEvent.ACTION_MOVE:
            if (mIsTouchMoveInProgress || eventIsWithinBounds(event)) {
              if (mManipulationListener != null) {
                float relativeTouchPositionX = event.getX() - PADDING_LEFT;
                // Maps x linearly across the padded track width. For example, with width 1000,
                // side paddings of 50, start 0 and duration 90000, a touch at x 500 gives 450/900
                // × 90000 = 45000.
                int videoPosition = getPositionByEventX(relativeTouchPositionX);
                // The clamp keeps drags past either end of the track, including a negative
                // relative x, inside the start and end range.
                videoPosition = Math.min(videoPosition, mEndPosition);
                videoPosition = Math.max(videoPosition, mStartPosition);
                mManipulationListener.onScrub(videoPosition);
              }
            } else {
              return false;
            }
            break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            if (mIsTouchMoveInProgress || eventIsWithinBounds(event)) {
              mIsTouchMoveInProgress = false;
              // Redraws so the drag marker, which is drawn only while the flag is set, disappears.
              invalidate();
            } else {
              return false;
            }
        }
        return true;
      }
    });
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (isInEditMode() || mState.getVideoUri() == null) {
      return;
    }
    PADDING_TOP = getHeight() - SEEK_BOX_FULL_SCREEN_HEIGHT;
    if (mState.getIsFineTuning()) {
      mStartPosition = mState.getClipStartPosition();
      mEndPosition = mState.getClipEndPosition();
    } else {
      mStartPosition = 0;
      // Outside fine-tuning, the range covers the whole current segment from zero.
      mEndPosition = mState.getCurrentSegment().getFullDuration();
    }
    int position = mState.getCurrentPosition();
    mDuration = mEndPosition - mStartPosition;
    // Pixels per position unit across the padded track. getXByPosition recomputes the same ratio.
    float dragXToVideoLocationMultiplier = (float) (getWidth() - PADDING_LEFT - PADDING_RIGHT)
        / mDuration;

    if (mIsTouchMoveInProgress) {
      // The marker is drawn before the track and knob, so they paint over its point.
      drawMarker(canvas, position, mStartPosition, dragXToVideoLocationMultiplier);
    }

    // Draw full seek line.
    mPaint.setStrokeWidth(LINE_THICKNESS);
    mPaint.setColor(COLOR_GRAY_BORDER);
    canvas.drawLine(PADDING_LEFT, PADDING_TOP, getWidth() - PADDING_RIGHT, PADDING_TOP, mPaint);

    boolean isClip = mState.isClip();
    boolean isMovie = mState.isMovie();
    // Draw buffered section.
    if (mState.isBuffering() && !mState.getIsFineTuning()) {
      mPaint.setStrokeWidth(LINE_THICKNESS);
      mPaint.setColor(isClip ? COLOR_TRANSLUCENT_LIGHT_GREEN : isMovie ? COLOR_TRANSLUCENT_LIGHT_PURPLE : COLOR_TRANSLUCENT_LIGHT_BLUE);
      float startX = getXByPosition(mState.getBufferStart());
      float endX = getXByPosition(mState.getBufferEnd());
      canvas.drawLine(startX, PADDING_TOP, endX, PADDING_TOP, mPaint);
    }

    // Draw current position.
    if (mStartPosition <= position && position <= mEndPosition) {
      float progressX = PADDING_LEFT
          + (position - mStartPosition) * dragXToVideoLocationMultiplier;
      mPaint.setColor(COLOR_WHITE);
      // A white disc with a smaller colored disc on top gives the knob a white ring.
      canvas.drawCircle(progressX, PADDING_TOP, LARGE_CIRCLE_RADIUS, mPaint);
      mPaint.setColor(isClip ? COLOR_LIGHT_GREEN : isMovie ? COLOR_LIGHT_PURPLE : COLOR_LIGHT_BLUE);
      canvas.drawCircle(progressX, PADDING_TOP, SMALL_CIRCLE_RADIUS, mPaint);
    }
  }

  /**
   * Takes x already relative to the left padding and returns the unclamped position.
   */
  private int getPositionByEventX(float eventX) {
    return (int) (mStartPosition +
        eventX / (getWidth() - PADDING_LEFT - PADDING_RIGHT) * mDuration);
  }

  private float getXByPosition(int position) {
    float dragXToVideoLocationMultiplier = (float) (getWidth() - PADDING_LEFT - PADDING_RIGHT)
        / mDuration;
    return PADDING_LEFT + (position - mStartPosition) * dragXToVideoLocationMultiplier;
  }

  protected boolean isDisplayed() {
    return mState.getIsFullScreen() && !mState.isVrMode();
  }


  /**
   * Whether the touch event is within the boundary of manipulation,
   * extending TOUCH_PADDING upwards from the top line.
   */
  protected boolean eventIsWithinBounds(MotionEvent e) {
    // There is no lower limit on y, so any point below the tolerance band above the track counts,
    // as long as x is within the padded track.
    return e.getX() >= PADDING_LEFT && e.getX() <= getWidth() - PADDING_RIGHT
        && e.getY() >= PADDING_TOP - TOUCH_PADDING;
  }

  protected void drawMarker(Canvas canvas, int position, int startPosition, float dragXToVideoLocationMultiplier) {
    float progressX = PADDING_LEFT + (position - startPosition) * dragXToVideoLocationMultiplier;
    float circleCenterX = progressX;
    // The marker circle sits MARKER_CIRCLE_CENTER_OFFSET above the track, and its point touches
    // the track at the progress x.
    float circleCenterY = PADDING_TOP - MARKER_CIRCLE_CENTER_OFFSET;
    float radius = MARKER_CIRCLE_RADIUS;
    float focusX = circleCenterX;
    float focusY = PADDING_TOP;

    // Angle from straight down at which the arc starts, in degrees.
    float startingAngleDegrees = (float) (Math.acos(radius / (focusY-circleCenterY)) / Math.PI * 180.0);
    mMarkerRect.set(
      circleCenterX - radius,
      circleCenterY - radius,
      circleCenterX + radius,
      circleCenterY + radius);
    mMarkerPath.reset();
    mMarkerPath.moveTo(focusX, focusY);
    // Android measures arc angles clockwise from +x, so 90° is straight down. moveTo followed by
    // arcTo adds a straight edge from the focus to the arc start, and close() adds the other edge
    // back, forming a teardrop.
    mMarkerPath.arcTo(mMarkerRect, 90f + startingAngleDegrees, 360f - 2f * startingAngleDegrees);
    mMarkerPath.close();

    mPaint.setColor(COLOR_TRANSLUCENT_BLACK);
    canvas.drawPath(mMarkerPath, mPaint);

    // Draw marker text.
    mPaint.setColor(COLOR_WHITE);
    mPaint.setTextAlign(Paint.Align.CENTER);
    // Increase size of text if we're in the non-hour countdown format.
    mPaint.setTextSize(TimeHelper.hasHourDigits(position) ? FONT_SIZE : FONT_SIZE * 1.2f);
    String time = TimeHelper.displayRoundedWithColons(position);
    // Placing the baseline half a font size below the circle center roughly centers the text
    // vertically.
    canvas.drawText(time, progressX, circleCenterY + .5f * FONT_SIZE, mPaint);
  }

  @Override
  public void update(Observable observable, Object data) {
    if (isDisplayed()) {
      // Only a visible box is invalidated. Hiding it needs no redraw.
      setVisibility(VISIBLE);
      invalidate();
    } else {
      setVisibility(GONE);
    }
  }

  public interface OnManipulationListener {
    /**
     * Receives the drag position, already clamped to the current start and end range, on every
     * accepted move event.
     */
    void onScrub(int position);
  }
}
