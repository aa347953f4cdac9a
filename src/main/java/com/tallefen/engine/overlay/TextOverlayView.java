/*
 * Operations a view offers for a text overlay: set up, replace, remove, listen for edits, align
 * and read back its info.
 */
package com.tallefen.engine.overlay;

import android.graphics.Rect;

public interface TextOverlayView {
    void initTextOverlay(String overlayText, float originTextSize, Rect videoRect);

    void setTextOverlay(TextOverlayInfo info);

    void removeTextOverlay();

    void setTextOverlayListener(TextOverlayListener listener);

    void setAlignment(int gravity);

    TextOverlayInfo getTextOverlayInfo(boolean needStoreImage);
}
