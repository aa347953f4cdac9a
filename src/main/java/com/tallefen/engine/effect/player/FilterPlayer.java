/*
 * The contract for a video source that can be pointed at the SurfaceTexture it should render its
 * frames into.
 */
package com.tallefen.engine.effect.player;

import android.graphics.SurfaceTexture;

public interface FilterPlayer {
    void setTexture(SurfaceTexture surfaceTexture);
}
