/*
 * A Rajawali fragment shader whose whole source is set as a string instead of being built from
 * fragments. The constructor initializes it and marks it as not needing a build. setShader
 * replaces the source, and setTexture adds a diffuse-texture fragment for exactly one texture.
 */
package com.tallefen.engine.effect;

import java.util.ArrayList;

import org.rajawali3d.materials.shaders.FragmentShader;
import org.rajawali3d.materials.shaders.fragments.texture.DiffuseTextureFragmentShaderFragment;
import org.rajawali3d.materials.textures.ATexture;

public class FilteredFragmentShader extends FragmentShader {

    public FilteredFragmentShader() {
        super();

        initialize();
        setNeedsBuild(false);
    }

    public void setShader(String shader) {
        mShaderString = shader;
    }

    public void setTexture(ATexture texture) {
        ArrayList<ATexture> textures = new ArrayList<>();
        textures.add(texture);
        addShaderFragment(new DiffuseTextureFragmentShaderFragment(textures));
    }
}
