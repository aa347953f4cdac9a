/*
 * A plain container that inflates the clip-end layout into itself and adds no behavior of its own.
 */
package com.tallefen.engine.clip.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.tallefen.engine.R;

public class ClipEndView extends FrameLayout {
    public ClipEndView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.component_clip_end, this);
    }
}
