package com.tallefen.engine.effect.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.tallefen.engine.R;

public class T2FilterEffect extends FilterEffect {

    @Override
    public int getShaderId() {
        return R.raw.filter_effect_t2;
    }

    @Override
    public Bitmap apply(Bitmap source) {
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        float R = 0.90f, G = 0.90f, B = 0.90f, SR = 25.0f, SX = 50.0f, SH = 75.0f;

        // The cool counterpart of T1: channels scaled by 0.9, red +25, green +50, blue +75. E.g.
        // black becomes (25, 50, 75).
        ColorMatrix cm = new ColorMatrix(new float[]
                {
                        R, 0, 0, 0, SR,
                        0, G, 0, 0, SX,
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
