/*
 * A filter effect that only names its own shader resource and keeps the base apply, so bitmaps
 * pass through unchanged.
 */
package com.tallefen.engine.effect.filter;

import com.tallefen.engine.R;

public class DefaultFilterEffect extends FilterEffect {

    @Override
    public int getShaderId() {
        return R.raw.filter_effect_default;
    }

}
