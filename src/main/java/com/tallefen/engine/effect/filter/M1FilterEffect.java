/*
 * A filter effect that pairs its shader resource with a bitmap version. apply redraws the source
 * through a channel-mixing color matrix onto a new ARGB_8888 bitmap of the same size.
 */
package com.tallefen.engine.effect.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.tallefen.engine.R;

public class M1FilterEffect extends FilterEffect {

    @Override
    public int getShaderId() {
        return R.raw.filter_effect_m1;
    }

    @Override
    public Bitmap apply(Bitmap source) {
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        // Red becomes 0.66R+0.44G+50, green 0.66G+0.44B+50, and blue 0.055R+1.10B+50. For a grey
        // of 100 this gives red 160, green 160 and blue 165.5, a slight blue tint. White gives red
        // 330.5, which is clamped to 255.
        float R = 0.66f, G = 0.66f, B = 1.10f, SH = 50.0f, S = 0.44f, V = 0.055f;

        ColorMatrix cm = new ColorMatrix(new float[]
                {
                        R, S, 0, 0, SH,
                        0, G, S, 0, SH,
                        V, 0, B, 0, SH,
                        0, 0, 0, 1, 0,
                });

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(source, 0, 0, paint);

        return bitmap;
    }

}
