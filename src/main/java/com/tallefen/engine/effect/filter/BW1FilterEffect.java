package com.tallefen.engine.effect.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.tallefen.engine.R;

public class BW1FilterEffect extends FilterEffect {

    @Override
    public int getShaderId() {
        return R.raw.filter_effect_bw1;
    }

    @Override
    public Bitmap apply(Bitmap source) {
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        float R = 0.299f, G = 0.587f, B = 0.114f, C = 1.2f, SH = -25.6f;

        // Every channel becomes the luminance with contrast 1.2 about mid grey: 128 stays 128,
        // white 281 clamps to 255, black -25.6 clamps to 0. Alpha passes through.
        ColorMatrix cm = new ColorMatrix(new float[]
                {
                        R * C, G * C, B * C, 0, SH,
                        R * C, G * C, B * C, 0, SH,
                        R * C, G * C, B * C, 0, SH,
                        0, 0, 0, 1, 0,
                });

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(source, 0, 0, paint);

        return bitmap;
    }

}
