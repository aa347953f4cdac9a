/*
 * Rajawali texture named "overlay" whose setBitmap pushes a bitmap straight into its GL texture.
 * It recycles the bitmap it held, records RGBA format and the new size, and clears the depth
 * buffer. It then binds mTextureId with linear filtering, uploads with GLUtils.texImage2D, and
 * passes the bitmap to Texture.setBitmap.
 */
package com.tallefen.engine.overlay;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import org.rajawali3d.materials.textures.Texture;

public class TextOverlayTexture extends Texture {
	public TextOverlayTexture() {
		super("overlay");
	}

	@Override
	public void setBitmap(Bitmap bitmap) {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}

		if (bitmap != null) {
			setBitmapFormat(GLES20.GL_RGBA);
			setWidth(bitmap.getWidth());
			setHeight(bitmap.getHeight());
		}

		GLES20.glClearColor(0f, 0f, 0f, 0f);
		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        // Must run on the GL thread with mTextureId already created. A null bitmap only clears
        // the texture's bitmap and uploads nothing.
        if (bitmap != null) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }

        super.setBitmap(bitmap);
	}
}
