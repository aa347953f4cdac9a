/*
 * Geometry helpers for a video screen. They size the side bars or the seek box so the video view
 * keeps its aspect ratio, compute video scale factors for rotated and unrotated views, hit-test
 * touches, hide the soft keyboard and draw vector drawables into bitmaps. All methods are static,
 * and the two nested classes only carry results.
 */
package com.tallefen.engine.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.tallefen.engine.R;

public class UiHelper {

    //Returns a kind of dimension pair such that if two opposing side bars of size sideBarWidth,
    //a reference bar and a seek box of height seekBoxHeight are placed on the root layout, the video
    //view will take up all the visible space while retaining its aspect ratio.
    public static DimensionPair getUiDimensions
    (Context context, int layoutWidth, int layoutHeight, float videoAspectRatio) {
        DimensionPair returnValues;

        int defaultSideBarWidth = context.getResources()
                .getDimensionPixelSize(R.dimen.side_bar_width);
        int defaultReferenceBarHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.reference_bar_height);
        int defaultSeekBoxHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.seek_box_height);

        int defaultVideoViewWidth = layoutWidth - defaultSideBarWidth * 2;
        int defaultVideoViewHeight = layoutHeight - defaultReferenceBarHeight - defaultSeekBoxHeight;
        float videoViewAspectRatio = (float) defaultVideoViewWidth / defaultVideoViewHeight;

        // A free area wider than the video fits the video to the free height and splits the spare
        // width between the two side bars. Otherwise the video fits the free width and the seek
        // box takes the spare height. For example, take a 1000x600 layout with 50 px side bars, a
        // 50 px reference bar and a 50 px seek box. The free area is 900x500, a ratio of 1.8,
        // which is above a 1.5 video. The video becomes 750 wide, and each side bar becomes
        // (1000-750)/2 = 125.
        if(videoViewAspectRatio > videoAspectRatio) {
            int targetVideoViewWidth = (int) (defaultVideoViewHeight * videoAspectRatio);
            int sideBarWidth = (layoutWidth - targetVideoViewWidth) / 2;

            returnValues = new DimensionPair(sideBarWidth, defaultSeekBoxHeight);
        }
        else {
            int targetVideoViewHeight = (int) (defaultVideoViewWidth / videoAspectRatio);
            int seekBoxHeight = layoutHeight - targetVideoViewHeight - defaultReferenceBarHeight;

            returnValues = new DimensionPair(defaultSideBarWidth, seekBoxHeight);
        }

        return returnValues;
    }

    /**
     * touchX and touchY must be in the same global coordinates that getGlobalVisibleRect reports.
     */
    public static boolean isInBound(View view, int touchX, int touchY) {
        Rect displayRect = new Rect();
        view.getGlobalVisibleRect(displayRect);
        return displayRect.contains(touchX, touchY);
    }

    public static VideoScalePair getVideoScale(float videoAspectRatio, float viewAspectRatio, int rotation) {
        float targetScaleX, targetScaleY;

        // At 0 or 180 degrees the relatively wider axis is shrunk, so a 1.0 video in a 2.0 view
        // gives 0.5 by 1. At 90 or 270 degrees the video's width lies along the view's height, so
        // the inverted video ratio is used. A 2.0 video in a 1.0 view gives 1 by 0.5.
        if(rotation % 180 == 0) {
            if (viewAspectRatio > videoAspectRatio) {
                targetScaleX = videoAspectRatio / viewAspectRatio;
                targetScaleY = 1f;
            } else {
                targetScaleX = 1f;
                targetScaleY = viewAspectRatio / videoAspectRatio;
            }
        }
        else {
            if(viewAspectRatio > 1/videoAspectRatio) {
                targetScaleX = (1 / viewAspectRatio);
                targetScaleY = (1 / videoAspectRatio);
            }
            else {
                targetScaleX = videoAspectRatio;
                targetScaleY = viewAspectRatio;
            }
        }

        return new VideoScalePair(targetScaleX, targetScaleY);
    }

    public static void closeKeyboard(Activity activity) {
        // Without a focused view there is no window token to pass, so nothing is hidden.
        View focusedView = activity.getCurrentFocus();
        if(focusedView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    public static Bitmap getVectorBitmap(Context context, int vectorId) {
        return getVectorBitmap(context, vectorId, 1f);
    }

    /**
     * Draws the drawable at its intrinsic size times zoomLevel into a new ARGB_8888 bitmap. A
     * 24x24 vector at zoom 2 gives 48x48, and fractional sizes are truncated.
     */
    public static Bitmap getVectorBitmap(Context context, int vectorId, float zoomLevel) {
        Drawable drawable = ContextCompat.getDrawable(context, vectorId);
        int h = drawable.getIntrinsicHeight();
        int w = drawable.getIntrinsicWidth();
        Bitmap bm = Bitmap.createBitmap((int)(w*zoomLevel), (int)(h*zoomLevel), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bm;
    }

    /**
     * Scale factors from getVideoScale, each relative to the view's size on that axis.
     */
    public static class VideoScalePair {
        public float scaleX;
        public float scaleY;

        public VideoScalePair(float scaleX, float scaleY) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }
    }

    /**
     * Result of getUiDimensions in pixels: the width of each of the two side bars and the seek box
     * height.
     */
    public static class DimensionPair {
        public int sideBarWidth;
        public int seekBoxHeight;

        public DimensionPair(int sideBarWidth, int seekBoxHeight) {
            this.sideBarWidth = sideBarWidth;
            this.seekBoxHeight = seekBoxHeight;
        }
    }
}
