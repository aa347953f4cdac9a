/*
 * A filter effect that pairs its shader resource with a bitmap version. apply warms the source
 * through a color matrix onto a new ARGB_8888 bitmap of the same size.
 */
package com.tallefen.engine.effect.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.tallefen.engine.R;

public class T1FilterEffect extends FilterEffect {

    @Override
    public int getShaderId() {
        return R.raw.filter_effect_t1;
    }

    @Override
    public Bitmap apply(Bitmap source) {
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        // Every channel is scaled by 0.9. Then 75 is added to red, 50 to green and 25 to blue.
        // Black becomes (75, 50, 25), a warm dark brown. White becomes 304.5, 279.5 and 254.5, so
        // red and green clamp to 255 while blue stays just below it.
        float R = 0.90f, G = 0.90f, B = 0.90f, SH = 75.0f, SX = 50.0f, SB = 25.0f;

        ColorMatrix cm = new ColorMatrix(new float[]
                {
                        R, 0, 0, 0, SH,
                        0, G, 0, 0, SX,
                        0, 0, B, 0, SB,
                        0, 0, 0, 1, 0,
                });

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(source, 0, 0, paint);

        return bitmap;
    }

}
