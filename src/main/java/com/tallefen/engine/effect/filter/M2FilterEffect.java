/*
 * A filter effect that pairs its shader resource with a bitmap version. apply brightens the source
 * through a color matrix onto a new ARGB_8888 bitmap of the same size.
 */
package com.tallefen.engine.effect.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.tallefen.engine.R;

public class M2FilterEffect extends FilterEffect {

    @Override
    public int getShaderId() {
        return R.raw.filter_effect_m2;
    }

    @Override
    public Bitmap apply(Bitmap source) {
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        // Every channel is scaled by 1.2. Red and blue then get 64 added and green gets 70. A grey
        // of 100 becomes (184, 190, 184), so light green tints the mid-tones. Red saturates at 255
        // for any input above about 159, and green above about 154.
        float R = 1.20f, G = 1.20f, B = 1.20f, SH = 64.0f, SG = 70.0f;

        ColorMatrix cm = new ColorMatrix(new float[]
                {
                        R, 0, 0, 0, SH,
                        0, G, 0, 0, SG,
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
