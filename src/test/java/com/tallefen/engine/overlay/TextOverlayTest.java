/*
 * Drives a TextOverlay on a 1000 by 1000 screen through its drawn bitmap, its touch handlers and
 * its texture. Each test scans the drawn bitmap for non-transparent pixels to find where the text
 * and its buttons landed. It then turns those pixel positions into normalized touch points, with y
 * flipped so 0 is the bottom edge, and passes them to onTap, onDown and onScroll. The returned
 * State and getTextOverlayInfo show the effect. The native graphics mode lets getPixel see what
 * was actually drawn.
 */
package com.tallefen.engine.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.tallefen.engine.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The text on the sphere: its corner buttons are hit where they are drawn; its texture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextOverlayTest {

    private static final int SCREEN = 1000;

    private Context mContext;
    private TextOverlay mOverlay;
    private int mButton;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The hit points are derived from the button radius resource, so they follow that
        // dimension if it changes.
        mButton = mContext.getResources().getDimensionPixelSize(R.dimen.overlay_button_radius);
        // The projection centres the text on the screen, and a text size of 60 is the baseline
        // that the resize assertion compares against.
        mOverlay = new TextOverlay(mContext).setScreenSize(SCREEN, SCREEN).setText("Hello").setTextSize(60)
                .setProjection(0.5f, 0.5f).setEnabled(true);
    }

    /** Where something is drawn on the screen-sized overlay. */
    private Rect drawn() {
        Bitmap screen = mOverlay.drawOverlayText(mContext);
        // The rectangle starts inverted, left 1000 and right 0, so the first union sets it to that
        // pixel alone.
        Rect bounds = new Rect(SCREEN, SCREEN, 0, 0);
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                // The top byte of the ARGB pixel is alpha; any non-zero alpha counts as drawn.
                if (screen.getPixel(x, y) >>> 24 != 0) {
                    bounds.union(x, y);
                }
            }
        }
        return bounds;
    }

    /** The first row from the top where column x is drawn. */
    private static int top(Bitmap screen, int x) {
        int y = 0;
        // The scan stops at the last row, so an empty column returns height minus 1 rather than
        // running off the bitmap.
        while (y < screen.getHeight() - 1 && screen.getPixel(x, y) >>> 24 == 0) {
            y++;
        }
        return y;
    }

    /** A normalized overlay point; y counts from the bottom. */
    private static float[] at(float x, float y) {
        // For example, pixel (250, 100) becomes (0.25, 0.9).
        return new float[] {x / SCREEN, 1f - y / SCREEN};
    }

    @Test
    public void cornerButtonsClearEditAndResize() {
        Rect bounds = drawn();
        float half = mButton / 2f;
        // A point half a button radius inside the top-right corner hits the edit button, while a
        // tap in the middle of the text hits no button.
        assertEquals(TextOverlay.State.EDITED, mOverlay.onTap(at(bounds.right - half, bounds.top + half)));
        assertEquals(TextOverlay.State.IGNORED, mOverlay.onTap(at(bounds.centerX(), bounds.centerY())));

        // dragging the lower right button outwards makes the text larger
        assertEquals(TextOverlay.State.RESIZED, mOverlay.onDown(at(bounds.right - half, bounds.bottom - half)));
        // The drag ends 50 pixels past the right edge, level with the bottom.
        mOverlay.onScroll(at(bounds.right + 50, bounds.bottom));
        assertTrue(mOverlay.getTextOverlayInfo(mContext, false).getTextSize() > 60);

        // The resize changed the drawn area, so the bounds are measured again before the next tap.
        bounds = drawn();
        // The top-left button clears the text, after which there is no overlay info at all.
        assertEquals(TextOverlay.State.CLEARED, mOverlay.onTap(at(bounds.left + half, bounds.top + half)));
        assertNull(mOverlay.getTextOverlayInfo(mContext, false));
    }

    @Test
    public void theBodyDragsWithinTheBandAndADisabledOverlayIgnoresTouches() {
        Rect bounds = drawn();
        // Pressing the body rather than a corner picks the overlay up for dragging.
        assertEquals(TextOverlay.State.PICKED, mOverlay.onDown(at(bounds.centerX(), bounds.centerY())));
        // Pixel row 0 is the top of the screen, normalized y 1.0. The 100-pixel move right shifts
        // x from 0.5 to 0.6, but y stays under 0.8 instead of reaching the top.
        mOverlay.onScroll(at(bounds.centerX() + 100, 0));
        TextOverlayInfo info = mOverlay.getTextOverlayInfo(mContext, false);
        assertEquals(0.6f, info.getTextOverlayX(), 0.001f);
        assertTrue(info.getTextOverlayY() < 0.8f);

        mOverlay.setEnabled(false);
        // When disabled, even the clear button reports DISABLED, and the text survives.
        assertEquals(TextOverlay.State.DISABLED, mOverlay.onTap(at(bounds.left + mButton / 2f, bounds.top + mButton / 2f)));
        assertEquals("Hello", mOverlay.getTextOverlayInfo(mContext, false).getTextOverlayString());
    }

    @Test
    public void anOverlayAboveTheCenterBendsAlikeOnBothSides() {
        // Raising the projection to 0.75 puts the text above the centre, where it is drawn curved.
        mOverlay.setProjection(0.5f, 0.75f);
        Rect bounds = drawn();
        Bitmap screen = mOverlay.drawOverlayText(mContext);
        int d = mButton / 2;
        // The columns half a button radius in from each side must start within one pixel of the
        // same row.
        assertEquals(top(screen, bounds.left + d), top(screen, bounds.right - d), 1);
    }

    @Test
    public void theTextureTakesANullBitmapToClear() {
        // A null bitmap is accepted, and the texture then reports none.
        TextOverlayTexture texture = new TextOverlayTexture();
        texture.setBitmap(null);
        assertNull(texture.getBitmap());
    }
}
