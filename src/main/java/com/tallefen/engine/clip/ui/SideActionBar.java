/*
 * A side bar that observes VideoActivityState and animates its size. It targets zero in full
 * screen and a fixed dimension otherwise, changing its width in landscape and its height in
 * portrait. In portrait it also hides itself during filter, text overlay or center tuning. An
 * update does nothing until the state has a previous state to compare with.
 */
package com.tallefen.engine.clip.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.tallefen.engine.R;
import com.tallefen.engine.VideoActivityState;

import java.util.Observable;
import java.util.Observer;

public class SideActionBar extends RelativeLayout implements Observer {
  private final int ANIMATION_DURATION = getResources().getInteger(R.integer.default_animation_duration);
  private ValueAnimator mWidthAnimator;
  private boolean mIsLandscape = true;
  /**
   * onRestoreInstanceState sets this so the next update resizes even if full screen did not
   * toggle. It is cleared as soon as that resize starts.
   */
  boolean mIsUpdated = false;

  public SideActionBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    mIsLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    mIsUpdated = true;
    super.onRestoreInstanceState(state);
  }

  @Override
  public void update(Observable o, Object arg) {
    final VideoActivityState currentState = (VideoActivityState) o;
    final VideoActivityState prevState = currentState.getPreviousState();
    if (prevState != null) {

      if (mIsUpdated || prevState.getIsFullScreen() ^ currentState.getIsFullScreen()) {
        mIsUpdated = false;
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        final int toWidth = currentState.getIsFullScreen() ? 0 : getResources().getDimensionPixelSize(mIsLandscape ? R.dimen.side_bar_width : R.dimen.side_bar_height);

        if (mWidthAnimator == null) {
          // The first animation starts from getSideBarWidth() - toWidth. With a side bar width of
          // 200, entering full screen runs 200 → 0 and leaving runs 0 → 200.
          mWidthAnimator = ValueAnimator.ofInt(currentState.getSideBarWidth() - toWidth, toWidth);
          mWidthAnimator.setDuration(ANIMATION_DURATION);
          mWidthAnimator.setInterpolator(new LinearInterpolator());
          mWidthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
              if (mIsLandscape) {
                // One animator drives either the width or the height, depending on the orientation
                // read at construction. setLayoutParams applies each frame's value.
                layoutParams.width = (int) animation.getAnimatedValue();
              } else {
                layoutParams.height = (int) animation.getAnimatedValue();
              }

              setLayoutParams(layoutParams);
            }
          });
        } else {
          // Later changes cancel any running animation and continue from the current layout size,
          // so reversing mid-animation does not jump.
          mWidthAnimator.cancel();
          mWidthAnimator.setIntValues(mIsLandscape ? layoutParams.width : layoutParams.height, toWidth);
        }

        mWidthAnimator.start();
      }

      // Portrait
      if (!mIsLandscape && (currentState.getIsFilterTuning() || currentState.getIsTextOverlayTuning() || currentState.getIsCenterTuning())) {
        setVisibility(GONE);
      } else {
        setVisibility(VISIBLE);
      }
    }
  }
}
