package com.tallefen.engine.uicommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

/**
 * Draws a blurred copy of another view over that view's area: the view is drawn into a bitmap a
 * DOWNSAMPLE_FACTOR smaller, box-blurred and drawn back scaled up. The blurred view calls
 * invalidate() on this view when its content changes. A listener receives each new blurred image
 * (onBlurringViewChange) and is told of redraws with an unchanged image (onBlurringViewUpdate).
 */
public class BlurringView extends View {

    public interface BlurringViewListener {
        void onBlurringViewChange(Bitmap resource);

        void onBlurringViewUpdate();
    }

    private static final int DOWNSAMPLE_FACTOR = 8;
    private static final int BLUR_RADIUS = 2;
    /** Two box blurs in a row come close to a Gaussian blur. */
    private static final int BLUR_PASSES = 2;

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Canvas mBlurringCanvas = new Canvas();
    private final Rect mDestination = new Rect();
    private final int[] mLocation = new int[2];
    private final int[] mBlurredLocation = new int[2];

    private View mBlurredView;
    private BlurringViewListener mListener;
    private Bitmap mBitmapToBlur;
    private Bitmap mBlurredBitmap;
    private int[] mPixels;
    private int[] mBlurBuffer;
    private int[] mLastPixels;

    public BlurringView(Context context) {
        super(context);
    }

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurringView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBlurredView(View blurredView) {
        mBlurredView = blurredView;
        invalidate();
    }

    public void setListener(BlurringViewListener listener) {
        mListener = listener;
        mLastPixels = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBlurredView == null || !prepare()) {
            return;
        }

        mBitmapToBlur.eraseColor(Color.TRANSPARENT);
        mBlurringCanvas.save();
        mBlurringCanvas.scale(1f / DOWNSAMPLE_FACTOR, 1f / DOWNSAMPLE_FACTOR);
        mBlurringCanvas.translate(-mBlurredView.getScrollX(), -mBlurredView.getScrollY());
        mBlurredView.draw(mBlurringCanvas);
        mBlurringCanvas.restore();

        int width = mBitmapToBlur.getWidth();
        int height = mBitmapToBlur.getHeight();
        mBitmapToBlur.getPixels(mPixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < BLUR_PASSES; i++) {
            blurRows(mPixels, mBlurBuffer, width, height);
            blurRows(mBlurBuffer, mPixels, height, width);
        }

        if (mBlurredBitmap == null || !Arrays.equals(mPixels, mLastPixels)) {
            mLastPixels = mPixels.clone();
            // A new bitmap each time: the listener may hand it to another thread while this view
            // goes on blurring.
            mBlurredBitmap = Bitmap.createBitmap(mLastPixels, width, height, Bitmap.Config.ARGB_8888);
            if (mListener != null) {
                mListener.onBlurringViewChange(mBlurredBitmap);
            }
        } else if (mListener != null) {
            mListener.onBlurringViewUpdate();
        }

        getLocationInWindow(mLocation);
        mBlurredView.getLocationInWindow(mBlurredLocation);
        int left = mBlurredLocation[0] - mLocation[0];
        int top = mBlurredLocation[1] - mLocation[1];
        mDestination.set(left, top, left + mBlurredView.getWidth(), top + mBlurredView.getHeight());
        canvas.drawBitmap(mBlurredBitmap, null, mDestination, mPaint);
    }

    /**
     * Sizes the working bitmap and buffers to the blurred view; returns false while that view has
     * no size.
     */
    private boolean prepare() {
        int width = mBlurredView.getWidth() / DOWNSAMPLE_FACTOR;
        int height = mBlurredView.getHeight() / DOWNSAMPLE_FACTOR;
        if (width <= 0 || height <= 0) {
            return false;
        }
        if (mBitmapToBlur == null || mBitmapToBlur.getWidth() != width || mBitmapToBlur.getHeight() != height) {
            mBitmapToBlur = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mBlurringCanvas.setBitmap(mBitmapToBlur);
            mPixels = new int[width * height];
            mBlurBuffer = new int[width * height];
            mLastPixels = null;
            mBlurredBitmap = null;
        }
        return true;
    }

    /**
     * Box-blurs each row of src (width by height) with a running sum over 2 * BLUR_RADIUS + 1
     * pixels, edges repeated, and writes the result transposed into dst (height by width), so a
     * second call blurs the columns and restores the orientation.
     */
    private static void blurRows(int[] src, int[] dst, int width, int height) {
        int div = 2 * BLUR_RADIUS + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -BLUR_RADIUS; i <= BLUR_RADIUS; i++) {
                int p = src[row + Math.min(Math.max(i, 0), width - 1)];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < width; x++) {
                dst[x * height + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                int in = src[row + Math.min(x + BLUR_RADIUS + 1, width - 1)];
                int out = src[row + Math.max(x - BLUR_RADIUS, 0)];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }
}
