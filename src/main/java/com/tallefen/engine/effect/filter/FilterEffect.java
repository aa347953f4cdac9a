/*
 * The base type for filter effects. Each subclass names a shader resource id, and apply by default
 * returns the source bitmap unchanged.
 */
package com.tallefen.engine.effect.filter;

import android.graphics.Bitmap;

public abstract class FilterEffect {

    public abstract int getShaderId();

    public Bitmap apply(Bitmap source) {
        return source;
    }

    /**
     * Two effects are equal only when they are the same class and have the same shader id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FilterEffect filter = (FilterEffect) o;
        return getShaderId() == filter.getShaderId();
    }

    /**
     * Returns the shader id as the hash, which agrees with equals, so effects can be used as keys
     * in hash collections.
     */
    @Override
    public int hashCode() {
        return getShaderId();
    }

}
