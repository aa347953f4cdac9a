/*
 * Adapts a MoviePlayer to FilterPlayer. The Uri is stored at construction. Each setTexture call
 * wraps the new SurfaceTexture in a Surface and asks the player to load that Uri into it.
 */
package com.tallefen.engine.effect.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

import com.tallefen.engine.MoviePlayer;

public class MovieFilterPlayer implements FilterPlayer {

    private MoviePlayer mMoviePlayer;
    private Context mContext;
    private Uri mUri;

    /**
     * The source is fixed here, so every later setTexture call loads the same Uri again into
     * whatever surface it is given.
     */
    public MovieFilterPlayer(MoviePlayer moviePlayer, Context context, Uri uri) {
        mMoviePlayer = moviePlayer;
        mContext = context;
        mUri = uri;
    }

    @Override
    public void setTexture(SurfaceTexture surfaceTexture) {
        Surface surface = new Surface(surfaceTexture);
        mMoviePlayer.load(mUri, surface);
    }
}
