/*
 * A filter effect that pairs its shader resource with a bitmap version. apply draws the source
 * through a color matrix onto a new ARGB_8888 bitmap of the same size and returns that copy.
 */
package com.tallefen.engine.effect.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.tallefen.engine.R;

public class F1FilterEffect extends FilterEffect {

    @Override
    public int getShaderId() {
        return R.raw.filter_effect_f1;
    }

    @Override
    public Bitmap apply(Bitmap source) {
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        // Each colour channel is scaled by 0.8 and then 80 is added, on a 0–255 scale. Red 200
        // becomes 200*0.8+80 = 240, and 0 becomes 80, so blacks lift and contrast narrows. Alpha
        // is kept.
        float R = 0.8f, G = 0.80f, B = 0.80f, SH = 80.0f;

        ColorMatrix cm = new ColorMatrix(new float[]
                {
                        R, 0, 0, 0, SH,
                        0, G, 0, 0, SH,
                        0, 0, B, 0, SH,
                        0, 0, 0, 1, 0,
                });

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(source, 0, 0, paint);

        return bitmap;
    }
}
