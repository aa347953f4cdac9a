/*
 * Draws the full-screen speed scale: one tick per speed multiplier, spaced evenly along the
 * trailing edge of the view, plus a white knob at the current offset. In landscape the scale runs
 * vertically near the right edge, and in portrait horizontally near the bottom, by swapping x and
 * y. The knob position and radius, the multiplier list, the paddings and the touch and animation
 * flags all come from the inherited base class. As an observer, the bar shows itself in full
 * screen outside fine-tuning and VR mode, and redraws only then.
 */
package com.tallefen.engine.clip.fullscreen;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.tallefen.engine.MediaControlBarBase;
import com.tallefen.engine.R;
import com.tallefen.engine.VideoActivityState;
import com.tallefen.engine.VideoStateHolder;

import java.util.Observable;

public class FullScreenMediaControlBar extends MediaControlBarBase {

  /**
   * These initializers run after the superclass constructor returns, so the view's resources are
   * already available to them.
   */
  private final int CENTER_OFFSET = getResources()
      .getDimensionPixelSize(R.dimen.full_screen_media_control_bar_center_offset);
  private final int CIRCLE_RADIUS_SMALL = getResources()
      .getDimensionPixelSize(R.dimen.media_control_bar_circle_radius_small);
  private final int SCALE_POINT_LENGTH_SMALL = getResources()
      .getDimensionPixelSize(R.dimen.media_control_bar_scale_point_length_small);

  public FullScreenMediaControlBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  protected boolean isDisplayed() {
    // The hosting context must implement VideoStateHolder, or this cast throws ClassCastException.
    VideoActivityState state = ((VideoStateHolder) getContext()).getState();
    return state.getIsFullScreen() && !state.getIsFineTuning() && !state.isVrMode();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (isInEditMode()) {
      return;
    }
    VideoActivityState state = ((VideoStateHolder) getContext()).getState();
    if (state.getVideoUri() == null) {
      return;
    }
    // Length available for ticks along the scale axis. It uses the height in landscape and the
    // width in portrait, minus the inherited paddings.
    int scaleLength = mIsLandscape ? getHeight() - PADDING_TOP - PADDING_BOTTOM
        : getWidth() - PADDING_TOP - PADDING_BOTTOM;
    int speedMultipliersCount = mSpeedMultipliers.length;
    // Coordinate across the scale axis where the knob sits, CENTER_OFFSET in from the far edge.
    float baseline = (mIsLandscape ? getWidth() : getHeight()) - CENTER_OFFSET;

    // Draw scale.
    mPaint.setColor(COLOR_GRAY_BORDER);
    mPaint.setStrokeWidth(LINE_THICKNESS);
    // Each tick runs from SCALE_POINT_LENGTH_SMALL inside the far edge out to the edge itself.
    float scaleStartBaselineCoordinate = mIsLandscape ? getWidth() - SCALE_POINT_LENGTH_SMALL :
        getHeight() - SCALE_POINT_LENGTH_SMALL;
    float scaleEndBaselineCoordinate = mIsLandscape ? getWidth() : getHeight();
    for (int i = 0; i < speedMultipliersCount; i++) {
      // Centers tick i in its equal slot. For example, with scaleLength 400 and 4 multipliers, the
      // slots are 100 wide and the ticks fall at PADDING_TOP plus 50, 150, 250 and 350.
      float crossCoordinate =
          PADDING_TOP + scaleLength / (float) speedMultipliersCount * (i + 0.5f);
      if (mIsLandscape) {
        canvas.drawLine(scaleStartBaselineCoordinate, crossCoordinate, scaleEndBaselineCoordinate,
            crossCoordinate, mPaint);
      } else {
        canvas.drawLine(crossCoordinate, scaleStartBaselineCoordinate, crossCoordinate,
            scaleEndBaselineCoordinate, mPaint);
      }
    }

    // Draw current offset marker line.
    float totalOffset = getCurrentKnobY();
    float baselineCoordinate = baseline;
    float crossCoordinate = totalOffset;
    // In portrait the knob moves along x, so the position along the scale and the fixed coordinate
    // swap roles.
    if (!mIsLandscape) {
      baselineCoordinate = totalOffset;
      crossCoordinate = baseline;
    }
    // The inherited marker appears only while the user is touching or an animation is running. The
    // knob circle below is always drawn.
    if (mTouchInProgress || mAnimationInProgress) {
      drawMarker(canvas, baselineCoordinate, crossCoordinate);
    }

    // Draw current offset marker.
    mPaint.setColor(COLOR_WHITE);
    // Passes both the small and the regular radius to the inherited helper, which picks the knob's
    // current size.
    float radius = getCurrentKnobRadius(CIRCLE_RADIUS_SMALL, CIRCLE_RADIUS);
    canvas.drawCircle(baselineCoordinate, crossCoordinate, radius, mPaint);
  }

  @Override
  public void update(Observable observable, Object data) {
    // Invalidates only when visible, so a hidden bar skips redraws on every state change.
    if (isDisplayed()) {
      setVisibility(View.VISIBLE);
      invalidate();
    } else {
      setVisibility(View.GONE);
    }
  }
}
