package com.tallefen.engine.movie;

/**
 * Position changes along a list of clips: the player reports where it is, and views that move the
 * position report where the player has to go.
 */
public interface ProgressListener {

    /**
     * The position is about to be moved by the user; a following onProgress gives the new one.
     */
    void onStartUpdate();

    /**
     * Position as a clip index and the time in milliseconds inside that clip.
     */
    void onProgress(int index, long progress);

    /**
     * Total length of all clips in milliseconds.
     */
    void onDuration(long duration);
}
