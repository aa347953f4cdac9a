/*
 * Draws a movable, resizable caption onto a transparent screen-sized bitmap and turns touches on
 * it into edit actions. Setters store text, size, alignment and position in one shared
 * TextOverlayInfo and raise mIsNeedUpdate. drawOverlayText then rebuilds mTextBitmap: drawText
 * renders the lines and drawOverlay adds a frame and three corner buttons. draw then bends the
 * result through a mesh, places it, and records the normalized clear, edit and resize button
 * positions. onDown, onTap and onScroll test touches against those positions, so they rely on a
 * prior draw and on setScreenSize having set RANGE.
 */
package com.tallefen.engine.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.Gravity;

import com.tallefen.engine.R;
import com.tallefen.engine.utils.FileHelper;
import com.tallefen.engine.utils.UiHelper;

import java.io.File;

public class TextOverlay {
    /**
     * Halves the frame, button, stroke and icon dimensions that drawOverlay reads from resources.
     */
    private final float SCALE = 0.5f;
    /**
     * Squared touch radius in normalized units, (BUTTON_SIZE / screen height)²; it stays 0 until
     * setScreenSize runs, and inRange is never true while it is 0.
     */
    private float RANGE;
    /**
     * Pixel radius from overlay_button_radius; it also sets the inward offset of the button
     * projections in draw and the lower text size bound in drawText.
     */
    private float BUTTON_SIZE;

    private Typeface mTypeface;

    private TextOverlayInfo mInfo = new TextOverlayInfo();
    /**
     * Holds the plain text after drawText, then the framed version once drawOverlay replaces it;
     * null before the first draw and after destroy.
     */
    private Bitmap mTextBitmap;

    /**
     * Normalized button centres, x from the left and y from the bottom, rewritten on every draw
     * and read by the touch handlers.
     */
    private float[] mClearProjection = new float[2];
    private float[] mEditProjection = new float[2];
    private float[] mResizeProjection = new float[2];

    /**
     * Previous touch point; a PICKED scroll moves the overlay by the difference from it.
     */
    private float[] mLastTouch = new float[2];

    private State mState = State.DISABLED;
    /**
     * Starts true so the first drawOverlayText renders a bitmap.
     */
    private boolean mIsNeedUpdate = true;

    public TextOverlay(Context context) {
        mTypeface = Typeface.createFromAsset(context.getAssets(), "SofiaProBold.otf");

        BUTTON_SIZE = context.getResources().getDimensionPixelSize(R.dimen.overlay_button_radius);
    }


    /**
     * Configuration methods
     * */

    public TextOverlay setEnabled(boolean enabled) {
        mIsNeedUpdate = true;
        // Enabling only moves to IGNORED; the raised flag makes the next draw add or drop the
        // frame and buttons.
        mState = enabled ? State.IGNORED : State.DISABLED;

        return this;
    }

    public boolean isEnabled() {
        return mState != State.DISABLED;
    }

    public TextOverlayInfo getTextOverlayInfo(Context context, boolean needStoreImage) {
        if (needStoreImage) {
            // The stored image is the screen-sized composite from draw, which includes the frame
            // and buttons while enabled.
            File imageFile = new File(Environment.getExternalStorageDirectory(), "overlay.png");
            FileHelper.store(draw(context), imageFile);
            mInfo.setTextOverlayImagePath(imageFile.getPath());
        }

        // Returns a copy, so callers cannot change this instance's live state; with no text, or
        // after destroy, the result is null.
        return mInfo.getTextOverlayString() == null || mInfo.getTextOverlayString().isEmpty()
                ? null
                : mInfo.clone();
    }

    /**
     * Sets the screen size and updates the touch range of the buttons.
     *
     * @param width is Surface width in pixels.
     * @param height is Surface height in pixels.
     * */
    public TextOverlay setScreenSize(float width, float height) {
        mInfo.setVideoScreenWidth(width);
        mInfo.setVideoScreenHeight(height);

        // Example: a 48 px button on a 1080 px tall screen gives (48/1080)² ≈ 0.00198, a
        // normalized radius of about 0.044.
        RANGE = (float) Math.pow(BUTTON_SIZE / mInfo.getVideoScreenHeight(), 2);

        return this;
    }

    /**
     * Repaint TextOverlay when overlay String changed.
     * */
    public TextOverlay setText(String text) {
        mIsNeedUpdate = true;

        // null is stored as an empty string, which getTextOverlayInfo then reports as null; any
        // call, even with the same text, forces a redraw.
        text = text == null ? "" : text;

        mInfo.setTextOverlayString(text);

        return this;
    }

    /**
     * Repaint TextOverlay when text size changed.
     * */
    public TextOverlay setTextSize(float textSize) {
        // The |= keeps a redraw that is already pending: a changed size raises the flag, and an
        // unchanged one never clears it.
        mIsNeedUpdate |= textSize != mInfo.getTextSize();
        mInfo.setTextSize(textSize);

        return this;
    }

    /**
     * Repaint TextOverlay when alignment changed.
     * */
    public TextOverlay setAlignment(int alignment) {
        mIsNeedUpdate |= alignment != mInfo.getAlignment();
        mInfo.setAlignment(alignment);

        return this;
    }

    /**
     * Normalized (0..1) overlay position; x wraps around,
     * y is kept inside the 0.2..0.8 band.
     * */
    public TextOverlay setProjection(float... value) {
        // dy is half the bitmap height in normalized units, so the clamp keeps the whole bitmap
        // inside the band. Example: a 216 px bitmap on a 1080 px screen gives dy 0.1 and y held to
        // 0.3..0.7; once dy exceeds 0.3 the result is always 0.8 - dy.
        float dy = mTextBitmap == null ? 0 : mTextBitmap.getHeight() / (2.0f * mInfo.getVideoScreenHeight());

        // format wraps only once, so inputs in -1..2 land in 0..1, e.g. 1.2 becomes 0.2 and -0.3
        // becomes 0.7.
        mInfo.setTextOverlayX(format(value[0]));
        mInfo.setTextOverlayY(Math.min(0.8f - dy, Math.max(0.2f + dy, value[1])));

        return this;
    }

    /**
     * Free resources.
     * */
    public void destroy() {
        if (mTextBitmap != null) {
            // Size -1 matches no real size, so the next setTextSize raises the redraw flag; the
            // empty text makes getTextOverlayInfo return null.
            mInfo.setTextSize(-1);
            mInfo.setTextOverlayString("");

            mTextBitmap.recycle();
            mTextBitmap = null;
        }
    }

    /**
     * User interactions.
     *
     * @return corresponding State, if State was changed,
     * otherwise return Disabled/Ignored.
     * */
    public State onDown(float[] point) {
        mLastTouch[0] = point[0];
        mLastTouch[1] = point[1];

        boolean xPicked;

        // Normally the clear button (top-left) lies left of the resize button (bottom-right), and
        // the body is the box between them; y grows upward, so the top is the larger value.
        if (mClearProjection[0] < mResizeProjection[0]) {
            xPicked = point[0] > mClearProjection[0] && point[0] < mResizeProjection[0]
                    && point[1] < mClearProjection[1] && point[1] > mResizeProjection[1];
        } else {
            // When the overlay wraps across the side edge, the clear x lies right of the resize x,
            // so the body is the two strips x > clear or x < resize.
            xPicked = (point[0] > mClearProjection[0] || point[0] < mResizeProjection[0]) &&
                    (point[1] < mClearProjection[1] && point[1] > mResizeProjection[1]);
        }

        // A touch near the resize handle can also fall inside the body box, so the handle is
        // tested first; a disabled overlay stays DISABLED.
        mState = mState == State.DISABLED
                ? mState
                : inRange(point, mResizeProjection)
                    ? State.RESIZED
                    : xPicked
                        ? State.PICKED
                        : State.IGNORED;

        return mState;
    }

    public State onTap(float[] point) {
        // Clear is checked before edit, so it wins when a tap is within range of both.
        mState = mState == State.DISABLED
                ? mState
                : inRange(point, mClearProjection)
                    ? State.CLEARED
                    : inRange(point, mEditProjection)
                        ? State.EDITED
                        : State.IGNORED;

        // Clearing empties the text, which also flags a redraw.
        if (mState == State.CLEARED)
            setText("");

        return mState;
    }

    public State onScroll(float[] point) {
        switch (mState) {
            case DISABLED:
                //Do nothing
                break;
            case PICKED:
                // Moves by the change since the previous touch; setProjection then wraps x and
                // clamps y.
                setProjection(
                        mInfo.getTextOverlayX() + point[0] - mLastTouch[0],
                        mInfo.getTextOverlayY() + point[1] - mLastTouch[1]
                );
                break;
            case RESIZED:
                // dx is the horizontal offset from the resize handle, taken the short way round
                // the wrapping x axis: touch 0.05 and handle 0.95 give -0.9, corrected to 0.1.
                // Each scroll event multiplies the size by 1 + dx, so 0.1 grows it by 10 %, and
                // drawText clamps it later.
                float dx = Math.abs(point[0] - mResizeProjection[0]) > 0.5
                        ? point[0] - mResizeProjection[0] - Math.signum(point[0] - mResizeProjection[0])
                        : point[0] - mResizeProjection[0];

                setTextSize(mInfo.getTextSize() * (1f + dx));
                break;
            default:
                // IGNORED, CLEARED and EDITED are not drags, so a scroll from them settles to
                // IGNORED.
                mState = State.IGNORED;
                break;
        }

        // Stored in every state, so the next PICKED move is measured from this event.
        mLastTouch[0] = point[0];
        mLastTouch[1] = point[1];

        return mState;
    }

    /**
     * Redraws the overlay bitmap if needed and renders it onto a screen-sized bitmap.
     * */
    public Bitmap drawOverlayText(Context context) {
        // The two steps run together and in this order because drawOverlay pads whatever
        // mTextBitmap holds; clearing the flag keeps later calls from framing an already framed
        // bitmap.
        if (mIsNeedUpdate) {
            mIsNeedUpdate = false;
            drawText(context);
            drawOverlay(context);
        }

        // The composite is rebuilt on every call, which also refreshes the button projections that
        // the touch handlers use.
        return draw(context);
    }


    private void drawText(Context context) {
        // A zero size keeps the previous bitmap as it is.
        if (mInfo.getTextSize() == 0)
            return;

        if (mTextBitmap != null)
            mTextBitmap.recycle();

        String[] text = mInfo.getTextOverlayString().split("\n");
        float[] length = new float[text.length];

        int maxStringLength = 0;

        for (String aText : text)
            maxStringLength = Math.max(maxStringLength, aText.length());

        // The cap allows textSize/2 px per character of the longest line: 1080 px and 20
        // characters give 27. With empty text the divisor is 0, the float quotient is infinite,
        // and the cap becomes 256.
        float maxTextSize = Math.min(256, mInfo.getVideoScreenWidth() / (2.0f * maxStringLength));
        // The lower bound shrinks with more lines, e.g. BUTTON_SIZE 48 and 2 lines give 24; the
        // maximum is checked first, so it wins when the two conflict.
        float minTextSize = BUTTON_SIZE / Math.max(1, text.length);

        if (maxTextSize < mInfo.getTextSize())
            mInfo.setTextSize(maxTextSize);
        else if (minTextSize > mInfo.getTextSize())
            mInfo.setTextSize(minTextSize);

        // Shadow radius and downward offset grow with the size, e.g. 40 px text gives 2.
        int size = (int) (mInfo.getTextSize() / 20);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(mInfo.getTextSize());
        paint.setTypeface(mTypeface);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(size, 0, size, 0x40000000);

        // Each line gets 1.25 sizes of height; the width starts at half a size, so the bitmap
        // keeps that minimum even when every line is empty, then widens to the longest measured
        // line.
        int bitmapHeight = (int) (mInfo.getTextSize() * 1.25 * Math.max(1, text.length));
        int bitmapWidth = (int) (mInfo.getTextSize() * 0.5);

        for (int i = 0; i < text.length; i++) {
            length[i] = paint.measureText(text[i]);

            if (bitmapWidth < length[i])
                bitmapWidth = (int) length[i];
        }

        mTextBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(mTextBitmap);
        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);

        // Baselines start one size down and step one size per line; any alignment other than LEFT
        // or RIGHT centres the line.
        int dy = (int) mInfo.getTextSize();

        for (int i = 0; i < text.length; i++) {
            canvas.drawText(
                    text[i], 0, text[i].length(), mInfo.getAlignment() == Gravity.RIGHT
                            ? bitmapWidth - length[i]
                            : mInfo.getAlignment() == Gravity.LEFT
                            ? 0
                            : (bitmapWidth - length[i]) / 2,
                    dy, paint
            );

            dy += mInfo.getTextSize();
        }
    }


    private void drawOverlay(Context context) {
        if (mTextBitmap == null)
            return;

        int color = context.getResources().getColor(R.color.light_green);
        int padding = (int) (SCALE * context.getResources().getDimensionPixelSize(R.dimen.overlay_padding));
        int buttonPadding = (int) (SCALE * context.getResources().getDimensionPixelSize(R.dimen.overlay_button_padding));
        int buttonRadius = (int) (SCALE * context.getResources().getDimensionPixelSize(R.dimen.overlay_button_radius));

        // Adds one button diameter plus buttonPadding on every side, so circles centred
        // buttonPadding outside the text corners fit completely.
        int bitmapWidth = mTextBitmap.getWidth() + (buttonRadius * 2 + buttonPadding) * 2;
        int bitmapHeight = mTextBitmap.getHeight() + (buttonRadius * 2 + buttonPadding) * 2;

        Bitmap overlay = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(overlay);
        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(false);
        paint.setStrokeWidth(SCALE * context.getResources().getDimensionPixelSize(R.dimen.overlay_stroke));

        int leftX = buttonRadius * 2 + buttonPadding;
        int leftY = buttonRadius * 2 + buttonPadding;
        int rightX = leftX + mTextBitmap.getWidth();
        int rightY = leftY + mTextBitmap.getHeight();

        canvas.drawBitmap(mTextBitmap, leftX, leftY, paint);

        // Frame and buttons appear only while enabled; otherwise the result is the text with empty
        // margins.
        if (isEnabled()) {
            canvas.drawRect(new Rect(leftX - padding, leftY - padding, rightX + padding, rightY + padding), paint);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            Bitmap close = UiHelper.getVectorBitmap(context,  R.drawable.ic_close_18dp, SCALE);
            Bitmap edit  = UiHelper.getVectorBitmap(context, R.drawable.ic_pencil, SCALE);
            Bitmap resize  = UiHelper.getVectorBitmap(context, R.drawable.ic_resize, SCALE);

            // Close goes top-left, resize bottom-right and edit top-right, the same corners draw
            // uses for the touch projections.
            canvas.drawCircle(leftX - buttonPadding, leftY - buttonPadding, buttonRadius, paint);
            canvas.drawCircle(rightX + buttonPadding, rightY + buttonPadding, buttonRadius, paint);
            canvas.drawCircle(rightX + buttonPadding, leftY - buttonPadding, buttonRadius, paint);

            canvas.drawBitmap(close,  leftX - buttonPadding - close.getWidth() / 2,  leftY - buttonPadding - close.getHeight() / 2, paint);
            canvas.drawBitmap(resize, rightX + buttonPadding - resize.getWidth() / 2, rightY + buttonPadding - resize.getHeight() / 2, paint);
            canvas.drawBitmap(edit,   rightX + buttonPadding - edit.getWidth() / 2,   leftY - buttonPadding - edit.getHeight() / 2, paint);

            // The icon bitmaps are only needed for this drawing and are recycled once drawn.
            close.recycle();
            edit.recycle();
            resize.recycle();
        }

        // The plain text bitmap is replaced by the framed one, which draw and setProjection
        // measure from then on.
        mTextBitmap.recycle();
        mTextBitmap = overlay;
    }


    private Bitmap draw(Context context) {
        if (mTextBitmap == null)
            return null;

        Bitmap source = Bitmap.createBitmap(
                (int) mInfo.getVideoScreenWidth(), (int) mInfo.getVideoScreenHeight(), Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(source);
        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);

        // Re-clamps y to the current bitmap height, which may have changed since the position was
        // set.
        setProjection(mInfo.getTextOverlayX(), mInfo.getTextOverlayY());

        // Turns the normalized centre into a top-left pixel corner, flipping y because normalized
        // y counts from the bottom.
        int leftX = (int) (mInfo.getTextOverlayX() * mInfo.getVideoScreenWidth()) - mTextBitmap.getWidth() / 2;
        int leftY = (int) ((1 - mInfo.getTextOverlayY()) * mInfo.getVideoScreenHeight()) - mTextBitmap.getHeight() / 2;

        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        float[] vertices = transform(leftX, leftY, mTextBitmap.getWidth(), mTextBitmap.getHeight(), mInfo.getVideoScreenHeight());
        // transform puts rows - 1 in both trailing slots, so the two counts are equal and their
        // order in the call does not matter.
        int heightInSquares  = (int) vertices[vertices.length - 2];
        int widthInSquares  = (int) vertices[vertices.length - 1];
        canvas.drawBitmapMesh(mTextBitmap, heightInSquares, widthInSquares, vertices, 0, null, 0, paint);

        // Vertex 0 is the mesh's top-left corner, vertex widthInSquares its top-right and the last
        // vertex its bottom-right. Each is moved BUTTON_SIZE inward and normalized, giving the
        // clear, edit and resize targets.
        setProjection(mClearProjection, vertices[0] + BUTTON_SIZE, vertices[1] + BUTTON_SIZE);
        setProjection(mEditProjection, vertices[widthInSquares * 2] - BUTTON_SIZE, vertices[widthInSquares * 2 + 1] + BUTTON_SIZE);
        setProjection(mResizeProjection, vertices[vertices.length - 4] - BUTTON_SIZE, vertices[vertices.length - 3] - BUTTON_SIZE);

        // Draw a wrapped copy when the overlay crosses the horizontal screen edge
        if (mTextBitmap.getWidth() + leftX >= mInfo.getVideoScreenWidth()) {
            // Shifting by the screen width makes the part cut off at one side reappear at the
            // other, matching the x wrapping in format.
            vertices = transform(leftX - mInfo.getVideoScreenWidth(), leftY, mTextBitmap.getWidth(), mTextBitmap.getHeight(), mInfo.getVideoScreenHeight());
            canvas.drawBitmapMesh(mTextBitmap, heightInSquares, widthInSquares, vertices, 0, null, 0, paint);
        } else if (leftX < mTextBitmap.getWidth()) {
            vertices = transform(leftX + mInfo.getVideoScreenWidth(), leftY, mTextBitmap.getWidth(), mTextBitmap.getHeight(), mInfo.getVideoScreenHeight());
            canvas.drawBitmapMesh(mTextBitmap, heightInSquares, widthInSquares, vertices, 0, null, 0, paint);
        }

        return source;
    }

    private void setProjection(float[] dest, float x, float y) {
        // x wraps as overlay positions do, and y is flipped, so the projections share the
        // bottom-based space of touch points.
        dest[0] = format(x / mInfo.getVideoScreenWidth());
        dest[1] = 1.0f - y / mInfo.getVideoScreenHeight();
    }


    /**
     * Builds a bent mesh for drawBitmapMesh; the last two values hold the mesh rows and columns.
     * */
    private float[] transform(float left, float top, float width, float height, float screenHeight) {
        // Maps the bitmap's top and bottom onto -1..1 across the screen height, with -1 at the top
        // and 0 at the middle.
        float topY = 2 * ((top) / screenHeight - 0.5f);
        float bottomY = 2 * ((top + height) / screenHeight - 0.5f);
        // One row per 0.025 of that range, so a bitmap spanning a fifth of the screen height (0.4)
        // gets about 17 rows.
        int rows = (int) ((bottomY - topY) / 0.025 + 1);

        float rowStepY = (bottomY - topY) / ((rows - 1));
        float rowHeight = height / ((rows - 1));

        // Holds rows × rows vertices of two floats each, plus two trailing mesh-size slots;
        // drawBitmapMesh reads (meshWidth + 1) × (meshHeight + 1) × 2 floats from offset 0, so the
        // slots lie past that.
        float[] verts = new float[rows * 2 * rows + 2];
        verts[verts.length - 2] = rows - 1;
        verts[verts.length - 1] = rows - 1;

        for (int i = 0; i < rows; i++) {
            float fi = topY + i * rowStepY;

            // k is 0 at the screen's middle and rises toward 1 at the top or bottom edge, e.g. fi
            // 0.6 gives 1 - 0.8 = 0.2.
            float k = transformX(fi);
            // h carries fi's sign, so rows below the middle sag downward and rows above bow
            // upward, more strongly for wider bitmaps.
            float h = fi * 0.35f * width;

            for (int j = 0; j < rows; j++) {
                float fj = (float) j / (rows - 1);

                // The left column moves left by k × width, the right column moves right by the
                // same amount, and the centre column stays put, so rows widen away from the
                // vertical middle.
                verts[rows * 2 * i + j * 2] = (fj - k * (1.0f - 2.0f * fj)) * width + left;
                // transformY is 1 at the middle column and 0 at both ends, so each row bends as a
                // parabola of depth h while its ends stay on the straight row.
                verts[rows * 2 * i + j * 2 + 1] = i * rowHeight + top + transformY(j, (rows - 1) / 2.0f) * h;
            }
        }

        return verts;
    }

    private float transformX(float x) {
        return (float) (1.0 - Math.cos(Math.asin(x)));
    }

    private float transformY(float y, float h) {
        y = (y - h) / h;
        return 1 - y * y;
    }


    /**
     * Normalized Corner-based Position (0..1, 0..1).
     * */
    private boolean inRange(float[] point, float[] position) {
        // This is a squared distance in normalized units; x spans the width and y the height, so
        // on a wide screen the hit area is stretched horizontally in pixels.
        return (position[0] - point[0]) * (position[0] - point[0]) +
               (position[1] - point[1]) * (position[1] - point[1]) < RANGE;
    }


    private float format(float p) {
        if      (p > 1)  p--;
        else if (p < 0)  p++;

        return p;
    }

    public enum State {
        DISABLED,
        IGNORED,
        PICKED,
        RESIZED,
        CLEARED,
        EDITED;

        /**
         * True only for PICKED, RESIZED, CLEARED and EDITED.
         */
        public boolean isUpdated() {
            return this != DISABLED && this != IGNORED;
        }
    }
}
