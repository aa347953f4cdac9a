/*
 * Adapts a MediaPlayer to FilterPlayer. setTexture wraps the given SurfaceTexture in a Surface,
 * hands it to the player, and asks the player to keep the screen on during playback.
 */
package com.tallefen.engine.effect.player;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

public class MediaFilterPlayer implements FilterPlayer {

    private MediaPlayer mMediaPlayer;

    public MediaFilterPlayer(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
    }

    public void setTexture(SurfaceTexture surfaceTexture) {
        Surface surface = new Surface(surfaceTexture);
        mMediaPlayer.setSurface(surface);
        mMediaPlayer.setScreenOnWhilePlaying(true);
        // The local Surface is released only after setSurface and setScreenOnWhilePlaying have
        // both been called with the player.
        surface.release();
    }
}
