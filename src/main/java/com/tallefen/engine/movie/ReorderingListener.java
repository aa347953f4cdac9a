package com.tallefen.engine.movie;

/**
 * Changes made to the order of the clips of a movie. Indices are those the clips had before the
 * change.
 */
public interface ReorderingListener {

    /**
     * A clip was picked up or tapped; playback should hold still until the change is reported.
     */
    void onStartUpdate();

    /**
     * Position as a clip index and the time in milliseconds inside that clip.
     */
    void onProgress(int index, long progress);

    /**
     * The clip at index from now sits at index to.
     */
    void onShift(int from, int to);

    /**
     * The clip at index was taken out of the movie.
     */
    void onRemove(int index);
}
