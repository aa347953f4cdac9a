/*
 * Shows this icon only while a video is loaded and the player is in full screen, hiding it
 * otherwise whenever the observed activity state notifies observers.
 */
package com.tallefen.engine.clip.fullscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.tallefen.engine.VideoActivityState;

import java.util.Observable;
import java.util.Observer;

public class ExitFullScreenIcon extends ImageView implements Observer {

  public ExitFullScreenIcon(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void update(Observable observable, Object data) {
    // The cast assumes the registered observable is always the activity state; any other
    // observable throws ClassCastException.
    VideoActivityState state = (VideoActivityState) observable;
    boolean visible = (state.getVideoUri() != null && state.getIsFullScreen());
    // GONE rather than INVISIBLE, so the icon also gives up its layout space when hidden.
    setVisibility(visible ? View.VISIBLE : View.GONE);
  }
}
