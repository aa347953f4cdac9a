/*
 * The contract for a view that shows a FilterPlayer through a shader and can swap the shader or
 * rotate the picture.
 */
package com.tallefen.engine.effect;

import com.tallefen.engine.effect.player.FilterPlayer;

public interface FilterView {
    void init(FilterPlayer filterPlayer, String shader);
    void update(String shader);
    void rotate(int degrees);
}
