/*
 * Contract for video views that stop, destroy and expose a MoviePlayer.
 */
package com.tallefen.engine.uicommon;

import com.tallefen.engine.MoviePlayer;

public interface GenericVideoView {
   void stop();
   void destroy();
   MoviePlayer getMoviePlayer();
}
