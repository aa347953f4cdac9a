/*
 * Draws a translucent black pin shape: a circle touching the view's top-left corner, joined by two
 * straight sides to a tip at the bottom of the view, rebuilt into one reused path on every draw.
 */
package com.tallefen.engine.clip.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.tallefen.engine.R;

public class SeekBoxMarker extends FrameLayout {
    private final int MARKER_CIRCLE_RADIUS = getResources().getDimensionPixelSize(R.dimen.seek_box_marker_circle_radius);
    private final int COLOR_TRANSLUCENT_BLACK = getResources().getColor(R.color.translucent_black);
    private Path mMarkerPath = new Path();
    private RectF mMarkerRect = new RectF();
    private Paint mPaint;

    public SeekBoxMarker(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isInEditMode()) {
            float cx = MARKER_CIRCLE_RADIUS;
            float cy = MARKER_CIRCLE_RADIUS;
            float r = MARKER_CIRCLE_RADIUS;
            float fx = cx;
            float fy = getHeight();
            // This is the angle in degrees between straight down and each tangent point, seen from
            // the circle centre. With radius 10 and height 40 it is acos(10/30) ≈ 70.5°. The
            // height must be at least twice the radius to keep the acos argument at most 1.
            float angle = (float) (180.0 * Math.acos(r / (fy - cy)) / Math.PI);
            mMarkerRect.set(0, 0, MARKER_CIRCLE_RADIUS * 2, MARKER_CIRCLE_RADIUS * 2);
            mMarkerPath.reset();
            mMarkerPath.moveTo(fx, fy);
            // Angles run clockwise from the right, so the arc starts just past the bottom and
            // stops short of it on the other side. arcTo adds the line from the tip, and close
            // adds the other side.
            mMarkerPath.arcTo(mMarkerRect, 90 + angle, 360 - (2 * angle));
            mMarkerPath.close();
            mPaint.setColor(COLOR_TRANSLUCENT_BLACK);
            canvas.drawPath(mMarkerPath, mPaint);
        }
    }
}
