/*
 * Callback that takes a single text string for overlay editing.
 */
package com.tallefen.engine.overlay;

public interface TextOverlayListener {
    void onEdit(String text);
}
