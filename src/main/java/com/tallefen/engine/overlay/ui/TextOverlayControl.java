/*
 * Draws user-entered text as a bitmap over a video view and lets the user drag it, resize it from
 * a corner handle, clear it or send it out for editing, then exports it as a full-frame
 * transparent image for the video. Text is rendered by createBitmapWithText into a bitmap sized
 * from measured line widths plus padding, and setTextOverlay places that bitmap inside mVideoRect
 * while updateButtonPositions keeps the corner icons and border on it. Layout moves in both
 * directions through TextOverlayInfo: getTextOverlayInfo snapshots the current views and
 * setTextOverlay rebuilds them from a snapshot. Per-orientation snapshots are saved in
 * onSaveInstanceState and returned by updateIfOrientationChanged, and resetInfoForOrientations
 * discards them after new text, a drag or a resize. As an Observer of VideoActivityState it hides
 * itself in some modes and switches edit mode when text overlay tuning starts or stops.
 */
package com.tallefen.engine.overlay.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tallefen.engine.R;
import com.tallefen.engine.VideoActivityState;
import com.tallefen.engine.overlay.TextOverlayInfo;
import com.tallefen.engine.overlay.TextOverlayListener;
import com.tallefen.engine.overlay.TextOverlayView;
import com.tallefen.engine.utils.FileHelper;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextOverlayControl extends FrameLayout implements Observer, TextOverlayView {

    private ImageView mTextOverlayImage;
    private ImageView mClearButton;
    private ImageView mEditButton;
    private ImageView mResizeButton;
    private ImageView mStartHidingPanel;
    private ImageView mEndHidingPanel;
    private View mGreenBorders;

    private final String IMAGE_FILE_NAME = "overlay.png";
    /**
     * Resource sizes are read during field initialization, so getResources() must already work
     * when the superclass constructor returns.
     */
    private final int ICON_SIZE = getResources().getDimensionPixelSize(R.dimen.text_overlay_icon_size);
    private final int TEXT_OVERLAY_PADDING = getResources().getDimensionPixelSize(R.dimen.text_overlay_padding);
    /**
     * Minimum overlay box used for empty text; for example an icon size of 48 gives 72 x 96.
     */
    private final int MIN_WIDTH = (int)(1.5 * ICON_SIZE);
    private final int MIN_HEIGHT = 2 * ICON_SIZE;
    /**
     * Smallest text size setTextOverlay allows, the room left inside one icon after padding on
     * both sides; icon 48 and padding 8 give 32.
     */
    private final int MIN_TEXT_SIZE = ICON_SIZE - TEXT_OVERLAY_PADDING * 2;
    /**
     * Above this size, text containing a match of EMOJI_REGEX is drawn at this size and then
     * scaled up into the bitmap instead of being drawn directly.
     */
    private final int MAX_EMOJI_TEXT_SIZE = 256;
    private final String EMOJI_REGEX = "([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee])";
    /**
     * True after resetInfoForOrientations and false again after updateIfOrientationChanged
     * rescales; while true, onSaveInstanceState does not take a new snapshot of the current
     * layout.
     */
    private boolean mIsInfoForOrientationsReseted;
    /**
     * Snapshot reused by updateIfOrientationChanged when the view comes back to landscape; null
     * means it must be rescaled instead.
     */
    private TextOverlayInfo mLandscapeInfo;
    private TextOverlayInfo mPortraitInfo;
    /**
     * Written only by showImageButtons; both touch listeners ignore events while it is false.
     */
    private boolean mIsEditMode;
    /**
     * Null means no overlay: getTextOverlayInfo returns null, setAlignment does nothing and
     * resizing is ignored.
     */
    private String mTextOverlayString;
    private int mCurrentAlignment;
    private TextOverlayListener mTextOverlayListener;
    /**
     * Read from the configuration only in the attribute constructor; the single-argument
     * constructor keeps the default true.
     */
    private boolean mIsLandscape = true;
    /**
     * On-screen area of the video inside this view, used to fit and clamp the overlay.
     */
    private Rect mVideoRect;
    /**
     * Current text size, changed by setTextOverlay and by resize drags, and reported by
     * getTextOverlayInfo.
     */
    private float mTextSize;

    /**
     * Does not inflate the layout, so all child view fields stay null and most methods here need
     * the attribute constructor.
     */
    public TextOverlayControl(Context context) {
        super(context);
    }

    public TextOverlayControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflation must come before the findViewById lookups below, which would otherwise return
        // null.
        inflate(context, R.layout.component_text_overlay, this);

        mTextOverlayImage = findViewById(R.id.text_overlay);
        mClearButton = findViewById(R.id.clear_button);
        mEditButton = findViewById(R.id.edit_button);
        mResizeButton = findViewById(R.id.resize_button);

        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearTextOverlayView();
            }
        });

        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mTextOverlayListener) {
                    // Line breaks are removed before the text goes to the editor, so it receives
                    // one line.
                    String editedTextOverlayString = mTextOverlayString != null ? mTextOverlayString.replace("\n", "") : null;
                    mTextOverlayListener.onEdit(editedTextOverlayString);
                    // Leaves edit mode and hides the whole control while editing happens
                    // elsewhere; setTextOverlay makes it visible again.
                    showImageButtons(false);
                    setVisibility(INVISIBLE);
                }
            }
        });
        mGreenBorders = findViewById(R.id.green_border);
        mTextOverlayImage.setOnTouchListener(onTouchListener);
        mResizeButton.setOnTouchListener(onResizeTouchListener);
        mStartHidingPanel = findViewById(R.id.start_hiding_panel);
        mEndHidingPanel = findViewById(R.id.end_hiding_panel);
        mIsLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Wraps the superclass state in a Bundle with both orientation snapshots. If the current
     * orientation has no snapshot and none was reset since the last rescale, the live layout is
     * captured first, so after rotating back the user's layout is restored exactly rather than
     * rescaled.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());

        if(!mIsInfoForOrientationsReseted && mIsLandscape && mLandscapeInfo == null) {
            mLandscapeInfo = getTextOverlayInfo(false);
            bundle.putParcelable("mLandscapeInfo", mLandscapeInfo);
        } else if (!mIsInfoForOrientationsReseted && !mIsLandscape && mPortraitInfo == null) {
            mPortraitInfo = getTextOverlayInfo(false);
        }

        bundle.putParcelable("mPortraitInfo", mPortraitInfo);
        bundle.putParcelable("mLandscapeInfo", mLandscapeInfo);
        return bundle;
    }

    /**
     * Restores the two snapshots and unwraps the superclass state; a non-Bundle state goes
     * straight to the superclass.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if(state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            mLandscapeInfo = bundle.getParcelable("mLandscapeInfo");
            mPortraitInfo = bundle.getParcelable("mPortraitInfo");
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Centres freshly entered text in the video. The text size is the largest that fits the video
     * width, capped at originTextSize. For example, a video rect (0,100)-(1080,700) has centre
     * (540,400), so a 400 x 150 bitmap is placed at x=340, y=325. Setting mTextOverlayString first
     * makes setTextOverlay skip its re-fit branch, because the strings are equal.
     */
    @Override
    public void initTextOverlay(String overlayText, float originTextSize, Rect videoRect) {
        showImageButtons(true);
        mVideoRect = videoRect;
        mTextOverlayString = overlayText;
        int videoWidth = videoRect.right - videoRect.left;
        float textSize = getTextSizeByWidth(overlayText, videoWidth, TEXT_OVERLAY_PADDING);
        if (originTextSize < textSize) {
            textSize = originTextSize;
        }

        Bitmap bitmap = createBitmapWithText(overlayText, textSize);
        float centerVideoX = (videoRect.right + videoRect.left) * 0.5f;
        float centerVideoY = (videoRect.top + videoRect.bottom) * 0.5f;
        float textOverlayWidth = bitmap.getWidth();
        float textOverlayHeight = bitmap.getHeight();
        float x = centerVideoX - 0.5f * textOverlayWidth;
        float y = centerVideoY - 0.5f * textOverlayHeight;

        // Set initial text overlay info for editing in middle of video
        TextOverlayInfo info = new TextOverlayInfo();
        info.setTextOverlayX(x);
        info.setTextOverlayY(y);
        info.setTextOverlayWidth(textOverlayWidth);
        info.setTextOverlayHeight(textOverlayHeight);

        info.setTextSize(textSize);
        info.setTextOverlayString(overlayText);
        // Screen size is stored as left+right, which equals the full width when the video is
        // centred: a rect from 60 to 1020 gives 1080, that is 60 + 960 + 60. getVideoRect(info)
        // reverses this.
        info.setVideoScreenWidth(videoRect.left + videoRect.right);
        info.setVideoScreenHeight(videoRect.bottom + videoRect.top);
        info.setVideoHeight(videoRect.bottom - videoRect.top);
        info.setVideoWidth(videoWidth);
        info.setVideoHeight(videoRect.bottom - videoRect.top);
        setTextOverlay(info);
        // Placing new text makes both orientation snapshots outdated.
        resetInfoForOrientations();
    }

    /**
     * Applies a snapshot to the views. Empty text clears the overlay. New text is re-rendered,
     * shrunk to the video width and clamped inside the video. A text size of 0 is then derived
     * from the stored width, and sizes below MIN_TEXT_SIZE are raised to it. The final bitmap size
     * overrides the width and height in info, and info is modified in place.
     */
    @Override
    public void setTextOverlay(TextOverlayInfo info) {
        if (info.getTextOverlayString().isEmpty()) {
            setVisibility(VISIBLE);
            clearTextOverlayView();
        } else {
            // The re-fit runs only when text already exists and differs from the incoming text.
            if (mTextOverlayString != null && !mTextOverlayString.equals(info.getTextOverlayString())) {
                resetInfoForOrientations();
                Bitmap bitmap = createBitmapWithText(info.getTextOverlayString(), info.getTextSize(), mCurrentAlignment);
                // Rebuilt from info assuming the video is centred in its screen.
                mVideoRect = getVideoRect(info);
                float textOverlayWidth = bitmap.getWidth();
                float textOverlayHeight = bitmap.getHeight();
                float videoWidth = mVideoRect.right - mVideoRect.left;
                // Only shrinks: text narrower than the video keeps its size.
                if (textOverlayWidth > videoWidth) {
                    float textSize = getTextSizeByWidth(info.getTextOverlayString(), videoWidth, TEXT_OVERLAY_PADDING);
                    info.setTextSize(textSize);
                    bitmap = createBitmapWithText(info.getTextOverlayString(), info.getTextSize(), mCurrentAlignment);
                    textOverlayWidth = bitmap.getWidth();
                    textOverlayHeight = bitmap.getHeight();
                }
                float left = info.getTextOverlayX();
                float top = info.getTextOverlayY();

                // First moves the top-left corner into the video. For example, with the video at
                // top 100 and y=40, y becomes 100.
                if (!mVideoRect.contains((int) left, (int) top)) {
                    if (info.getTextOverlayX() < mVideoRect.left) {
                        info.setTextOverlayX(mVideoRect.left);
                    }
                    if (info.getTextOverlayY() < mVideoRect.top) {
                        info.setTextOverlayY(mVideoRect.top);
                    }
                }
                float right = info.getTextOverlayX() + textOverlayWidth;
                float bottom = info.getTextOverlayY() + textOverlayHeight;
                // Then pulls the box back so the bottom-right corner stays inside: with right edge
                // 1020, a 300-wide box at x=900 moves to x=720.
                if (!mVideoRect.contains((int) right, (int) bottom)) {
                    if (right > mVideoRect.right) {
                        info.setTextOverlayX(mVideoRect.right - textOverlayWidth);
                    }
                    if (bottom > mVideoRect.bottom) {
                        info.setTextOverlayY(mVideoRect.bottom - textOverlayHeight);
                    }
                }
            }
            // Zero is set by updateIfOrientationChanged after rescaling, so the size is fitted to
            // the scaled width here.
            if (info.getTextSize() == 0) {
                info.setTextSize(getTextSizeByWidth(info.getTextOverlayString(), info.getTextOverlayWidth(), TEXT_OVERLAY_PADDING));
            }
            if (info.getTextSize() < MIN_TEXT_SIZE) {
                info.setTextSize(MIN_TEXT_SIZE);
            }
            Bitmap bitmap = createBitmapWithText(info.getTextOverlayString(), info.getTextSize(), info.getAlignment());
            mTextOverlayImage.setImageBitmap(bitmap);
            info.setTextOverlayWidth(bitmap.getWidth());
            info.setTextOverlayHeight(bitmap.getHeight());
            // Resizes the image view and border to the bitmap so touch and button positions match
            // the drawn text.
            updateTextOverlaySize(bitmap.getWidth(), bitmap.getHeight());

            // Remember text overlay and it's alignment for future operations
            mTextOverlayString = info.getTextOverlayString();
            mCurrentAlignment = info.getAlignment();
            setAlignment(mCurrentAlignment);
            mTextSize = info.getTextSize();
            // Needs the video and screen sizes in info to decide which bars to cover.
            setupHidingPanels(info);

            mTextOverlayImage.setX(info.getTextOverlayX());
            mTextOverlayImage.setY(info.getTextOverlayY());
            updateButtonPositions(info.getTextOverlayX(), info.getTextOverlayY(), info.getTextOverlayWidth(), info.getTextOverlayHeight());
            bitmap = createBitmapWithText(info.getTextOverlayString(), info.getTextSize(), info.getAlignment());
            mTextOverlayImage.setImageBitmap(bitmap);
            mTextOverlayImage.setVisibility(VISIBLE);
            setVisibility(VISIBLE);
        }
    }

    /**
     * Sizes two panels over the bars outside the video: left and right bars when the screen width
     * differs from the video width, top and bottom bars when the heights differ, otherwise both
     * are hidden. The panel bitmap is a copy of a drawable with every pixel cleared by CLEAR mode,
     * so its pixels are fully transparent. For example, a screen width of 1080 and a video width
     * of 960 give 60 px bars, and the end panel starts at x = 60 + 960 = 1020.
     */
    private void setupHidingPanels(TextOverlayInfo info) {
        Bitmap resourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hiding_text_overlay_image);
        // Canvas needs a mutable bitmap, and decoded resources may be immutable, hence the copy.
        Bitmap panelBitmap = resourceBitmap.copy(resourceBitmap.getConfig(), true);

        Canvas canvas = new Canvas(panelBitmap);
        Paint transPainter = new Paint();
        transPainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRect(0, 0, panelBitmap.getWidth(), panelBitmap.getHeight(), transPainter);

        mStartHidingPanel.setImageBitmap(panelBitmap);
        mEndHidingPanel.setImageBitmap(panelBitmap);
        int hidingPanelHeight;
        int hidingPanelWidth;

        if (info.getVideoScreenWidth() != info.getVideoWidth()) {
            hidingPanelWidth = (int)((info.getVideoScreenWidth() - info.getVideoWidth()) / 2.0f);

            LayoutParams startPanelLayoutParams = (LayoutParams) mStartHidingPanel.getLayoutParams();
            // Vertical side bars span the full height.
            startPanelLayoutParams.height = LayoutParams.MATCH_PARENT;
            startPanelLayoutParams.width = hidingPanelWidth;
            mStartHidingPanel.setLayoutParams(startPanelLayoutParams);

            LayoutParams endPanelLayoutParams = (LayoutParams) mEndHidingPanel.getLayoutParams();
            endPanelLayoutParams.height = LayoutParams.MATCH_PARENT;
            endPanelLayoutParams.width = hidingPanelWidth * 2;
            mEndHidingPanel.setLayoutParams(endPanelLayoutParams);
            mEndHidingPanel.setX(hidingPanelWidth + info.getVideoWidth());
            mEndHidingPanel.setY(0);
            mStartHidingPanel.setVisibility(VISIBLE);
            mEndHidingPanel.setVisibility(VISIBLE);
        } else if (info.getVideoScreenHeight() != info.getVideoHeight()) {
            // Same halving for height: screen height 1920 and video height 1080 give 420 px bars.
            hidingPanelHeight = (int)((info.getVideoScreenHeight() - info.getVideoHeight()) / 2.0f);

            LayoutParams startPanelLayoutParams = (LayoutParams) mStartHidingPanel.getLayoutParams();
            startPanelLayoutParams.width = LayoutParams.MATCH_PARENT;
            startPanelLayoutParams.height = hidingPanelHeight;
            mStartHidingPanel.setLayoutParams(startPanelLayoutParams);

            LayoutParams endPanelLayoutParams = (LayoutParams) mEndHidingPanel.getLayoutParams();
            endPanelLayoutParams.width = LayoutParams.MATCH_PARENT;
            endPanelLayoutParams.height = hidingPanelHeight;
            mEndHidingPanel.setLayoutParams(endPanelLayoutParams);
            mEndHidingPanel.setX(0);
            mEndHidingPanel.setY(hidingPanelHeight + info.getVideoHeight());
            mStartHidingPanel.setVisibility(VISIBLE);
            mEndHidingPanel.setVisibility(VISIBLE);
        } else {
            mStartHidingPanel.setVisibility(GONE);
            mEndHidingPanel.setVisibility(GONE);
        }
    }

    /**
     * Called when the video rect changes. If the current orientation has a snapshot, that snapshot
     * is returned and info is ignored. Otherwise info is mapped from the old video rect to the new
     * one and returned. For example, text at (960,540) over a 1920x1080 video starting at (0,0),
     * moved to a 1080x608 video at top 656, gets scale 0.5625 and lands at about (540,960).
     */
    public TextOverlayInfo updateIfOrientationChanged(TextOverlayInfo info, Rect videoRect) {
        mVideoRect = videoRect;
        if ((mIsLandscape && mLandscapeInfo == null) || (!mIsLandscape && mPortraitInfo == null)) {
            float oldVideoWidth = info.getVideoWidth();
            float oldVideoHeight = info.getVideoHeight();
            float newVideoWidth = (videoRect.right - videoRect.left);
            float newVideoHeight = (videoRect.bottom - videoRect.top);
            if (oldVideoWidth != newVideoWidth || oldVideoHeight != newVideoHeight) {
                float scaleX = newVideoWidth / oldVideoWidth;
                float scaleY = newVideoHeight / oldVideoHeight;
                // Old offsets assume the old video was centred, as in getVideoRect(info).
                float oldDx = (info.getVideoScreenWidth() - oldVideoWidth) / 2.0f;
                float oldDy = (info.getVideoScreenHeight() - oldVideoHeight) / 2.0f;
                float newDx = videoRect.left;
                float newDy = videoRect.top;
                float newX = (info.getTextOverlayX() - oldDx) * scaleX + newDx;
                float newY = (info.getTextOverlayY() - oldDy) * scaleY + newDy;

                info.setTextOverlayX(newX);
                info.setTextOverlayY(newY);
                info.setTextOverlayWidth(info.getTextOverlayWidth() * scaleX);
                info.setTextOverlayHeight(info.getTextOverlayHeight() * scaleY);
                // Forces setTextOverlay to refit the text size to the scaled width.
                info.setTextSize(0);
            }

            info.setVideoWidth(videoRect.right - videoRect.left);
            info.setVideoHeight(videoRect.bottom - videoRect.top);
            info.setVideoScreenWidth(videoRect.right + videoRect.left);
            info.setVideoScreenHeight(videoRect.bottom + videoRect.top);
            // Allows onSaveInstanceState to snapshot the layout again.
            mIsInfoForOrientationsReseted = false;
        } else if (mIsLandscape && mLandscapeInfo != null) {
            info = mLandscapeInfo;
        } else if (!mIsLandscape && mPortraitInfo != null) {
            info = mPortraitInfo;
        }

        return info;
    }

    /**
     * Inverse of the left+right storage used in initTextOverlay: screen width 1080 and video width
     * 960 give left 60 and right 1020.
     */
    private Rect getVideoRect(TextOverlayInfo info) {
        float left = (info.getVideoScreenWidth() - info.getVideoWidth()) / 2.0f;
        float top = (info.getVideoScreenHeight() - info.getVideoHeight()) / 2.0f;
        float right = left + info.getVideoWidth();
        float bottom = top + info.getVideoHeight();

        return new Rect((int)left, (int)top, (int)right, (int)bottom);
    }

    /**
     * Picks the line with the most characters, not the widest when measured; ties keep the first
     * such line, and null input returns null.
     */
    private String getMaxLineString(String overlayTextString) {
        String maxLineString = null;

        if (overlayTextString != null) {
            String[] lineStrings = overlayTextString.split("\n");
            maxLineString = lineStrings[0];

            for (int i = 0; i < lineStrings.length; i++) {
                if (maxLineString.length() < lineStrings[i].length()) {
                    maxLineString = lineStrings[i];
                }
            }
        }

        return maxLineString;
    }

    /**
     * The image and the border share one LayoutParams object, so their sizes always match.
     */
    private void updateTextOverlaySize(float width, float height) {
        LayoutParams layoutParams = (LayoutParams) mTextOverlayImage.getLayoutParams();
        layoutParams.height = (int) height;
        layoutParams.width = (int) width;
        mTextOverlayImage.setLayoutParams(layoutParams);
        mGreenBorders.setLayoutParams(layoutParams);
        // Uses measured sizes, which may still be the old ones until the next layout pass.
        updateButtonPositions();
    }

    private void updateButtonPositions() {
        updateButtonPositions(mTextOverlayImage.getX(), mTextOverlayImage.getY(), mTextOverlayImage.getMeasuredWidth(), mTextOverlayImage.getMeasuredHeight());
    }

    /**
     * Centres the icons on corners: clear on the top-left, edit on the top-right, resize on the
     * bottom-right. ICON_SIZE / 2 is integer division.
     */
    private void updateButtonPositions(float x, float y, float width, float height) {
        mClearButton.setX(x - ICON_SIZE / 2 );
        mClearButton.setY(y - ICON_SIZE / 2 );
        mEditButton.setX(x + width - ICON_SIZE / 2 );
        mEditButton.setY(y - ICON_SIZE / 2 );
        mResizeButton.setX(x + width - ICON_SIZE / 2 );
        mResizeButton.setY(y + height - ICON_SIZE / 2 );
        mGreenBorders.setX(x );
        mGreenBorders.setY(y );
    }

    /**
     * Computes the width createBitmapWithText would produce without drawing, for
     * getTextSizeByWidth's search: the widest line (at least half the text size) plus padding on
     * both sides. For example, size 40, lines measuring 300 and 180, and padding 10 give 320.
     */
    private int getImageWidth(String text, float textSize, int padding) {
        // The font asset is loaded again on every call, and this runs once per step of the size
        // search.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "SofiaProBold.otf");

        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(typeface);

        String[] texts = text.split("\n");
        float[] widths = new float[texts.length];
        int width = (int) (0.5 * textSize);
        for (int i=0; i<texts.length; i++) {
            widths[i] = textPaint.measureText(texts[i]);
            if (width < widths[i]) {
                width = (int) widths[i];
            }
        }

        if (width <= 0) {
            width = MIN_WIDTH;
        }

        return width  + padding * 2;
    }

    /**
     * Centred alignment by default.
     */
    private Bitmap createBitmapWithText(String text, float textSize) {
        return createBitmapWithText(text, textSize, Gravity.CENTER_HORIZONTAL);
    }

    private Bitmap createBitmapWithText(String text, float textSize, int alignId) {
        return createBitmapWithText(text, textSize, alignId, TEXT_OVERLAY_PADDING);
    }

    /**
     * Draws white, antialiased, shadowed lines into a transparent bitmap. Each line gets 1.25 x
     * textSize of height and baselines are textSize apart, starting one textSize below the top
     * padding. For example, size 40, two lines with the widest at 300, and padding 10 give a 320 x
     * 120 bitmap.
     */
    private Bitmap createBitmapWithText(String text, float textSize, int alignId, int padding) {

        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "SofiaProBold.otf");
        // The shadow scales with the text: size 40 gives a 2 px radius and offset.
        int shadowWidth = (int)(textSize / 20.0f);
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(typeface);
        textPaint.setColor(Color.WHITE);
        // The shadow is translucent black, drawn below the text.
        textPaint.setShadowLayer(shadowWidth, 0, shadowWidth, 0x40000000);

        String[] texts = text.split("\n");
        float[] widths = new float[texts.length];
        int height = (int) (1.25 * textSize * Math.max(1, texts.length));
        int width = (int) (0.5 * textSize);
        for (int i=0; i<texts.length; i++) {
            widths[i] = textPaint.measureText(texts[i]);
            if (width < widths[i]){
                width = (int) widths[i];
            }
        }

        // Reached when the minimum width truncates to 0, for example empty text at size 1 from
        // clearTextOverlayView, which then gets the minimum box.
        if (width <= 0) {
            width = MIN_WIDTH;
            height = MIN_HEIGHT;
        }

        Bitmap bitmap = Bitmap.createBitmap(width + padding * 2, height + padding * 2, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(0, 0, 0, 0);

        // The nested call uses exactly MAX_EMOJI_TEXT_SIZE, which is not greater than itself, so
        // it never comes back to this branch.
        if (isEmojiPresent(text) && textSize > MAX_EMOJI_TEXT_SIZE) {
            // Large emoji are drawn at a capped size and scaled up into the padded area
            Bitmap textBitmap = createBitmapWithText(text, MAX_EMOJI_TEXT_SIZE, alignId, 0);
            Rect src = new Rect(0, 0, textBitmap.getWidth() - 1, textBitmap.getHeight() - 1);
            Rect dest = new Rect(padding, padding, bitmap.getWidth() - padding, bitmap.getHeight() - padding);
            canvas.drawBitmap(textBitmap, src, dest, null);
        } else {
            int y = (int) textSize;
            float x;
            for (int i = 0; i < texts.length; i++) {
                // The offset is computed within the content width, so each alignment applies per
                // line inside the widest line.
                if(alignId == Gravity.RIGHT) {
                    x = width - widths[i];
                } else if (alignId == Gravity.LEFT) {
                    x = 0;
                } else {
                    x = (width - widths[i]) / 2.0f;
                }

                canvas.drawText(texts[i], 0, texts[i].length(), padding + x, padding + y, textPaint);
                y += textSize;
            }
        }

        return bitmap;
    }

    /**
     * The pattern is compiled again on every call; this returns true on the first match anywhere
     * in the text.
     */
    private boolean isEmojiPresent(String text) {
        Pattern p = Pattern.compile(EMOJI_REGEX);
        Matcher m = p.matcher(text);
        return  m.find();
    }

    /**
     * Shrinks to the minimum box and sets the string to null, so the control counts as having no
     * overlay. The x shift keeps the box centred: going from 400 to 72 wide moves x right by 164.
     * getWidth still reports the old width because the layout has not been applied yet.
     */
    private void clearTextOverlayView() {
        updateTextOverlaySize(MIN_WIDTH, MIN_HEIGHT);
        mTextOverlayString = null;
        Bitmap bitmap = createBitmapWithText("", 1);
        mTextOverlayImage.setImageBitmap(bitmap);
        mTextOverlayImage.setX(mTextOverlayImage.getX() + (mTextOverlayImage.getWidth() - MIN_WIDTH) / 2);
        // We need a little delay for get right numbers when compute positions
        new Handler().postDelayed(new Runnable() {
            public void run() {
                updateButtonPositions();
            }
        }, 5);
    }

    /**
     * Drags the text image in edit mode. At down it records the offset between the view and the
     * finger, so the grabbed point stays under the finger: a view at x=200 touched at raw x=350
     * gives dX=-150, and raw x 400 moves it to 250. When the finger lifts, the snapshots are
     * dropped so the moved position wins.
     */
    public View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        float dX,dY;
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean processed = false;
            // Returning false outside edit mode lets the touch pass to views underneath.
            if(view.getId() == R.id.text_overlay && mIsEditMode) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        dX = view.getX() - event.getRawX();
                        dY = view.getY() - event.getRawY();
                        processed = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        view.animate().x(event.getRawX() + dX).y(event.getRawY() + dY).setDuration(0).start();
                        updateButtonPositions();
                        processed = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        resetInfoForOrientations();
                        processed = true;
                        break;
                }
            }

            return processed;
        }
    };

    /**
     * Resizes by horizontal drags on the corner icon. Each move adds the finger's x change since
     * the last event to the width, refits the text size to that width and accepts the result only
     * within limits. The box grows and shrinks around its centre.
     */
    public View.OnTouchListener onResizeTouchListener = new View.OnTouchListener() {
        private float rawX;
        private float maxTextSize;
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean processed = false;

            if(view.getId() == R.id.resize_button && mIsEditMode && mTextOverlayString != null) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        rawX = event.getRawX();
                        if (mTextOverlayString != null) {
                            // Upper bound of 1.5 x this control's height per line: height 1000
                            // with two lines gives 750.
                            maxTextSize = (getMeasuredHeight() / mTextOverlayString.split("\n").length) * 1.5f;
                        }
                        processed = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // rawX is updated after every move, so each delta is only the change since
                        // the previous event.
                        float newWidth = mTextOverlayImage.getWidth() + event.getRawX() - rawX;
                        float textSize = determineTextSizeByWidth(getMaxLineString(mTextOverlayString), newWidth - TEXT_OVERLAY_PADDING * 2);

                        // When shrinking, a size estimate above the current one is nudged down by
                        // one.
                        if (newWidth < mTextOverlayImage.getWidth() && textSize > mTextSize) {
                            textSize--;
                        }
                        Bitmap bitmap = createBitmapWithText(mTextOverlayString, textSize, mCurrentAlignment);
                        float newHeight = bitmap.getHeight();
                        // A result at or below one icon in either dimension, or at or above
                        // maxTextSize, is dropped and its bitmap recycled.
                        if (newWidth > ICON_SIZE && newHeight > ICON_SIZE && textSize < maxTextSize) {
                            mTextSize = textSize;
                            mTextOverlayImage.setImageBitmap(bitmap);
                            // Moves left by half the width gain so the box grows evenly on both
                            // sides.
                            mTextOverlayImage.setX(mTextOverlayImage.getX() + (mTextOverlayImage.getWidth() - newWidth) / 2);
                            updateTextOverlaySize(newWidth, newHeight);
                            updateButtonPositions(mTextOverlayImage.getX(), mTextOverlayImage.getY(), newWidth, newHeight);
                        } else {
                            bitmap.recycle();
                        }

                        rawX = event.getRawX();
                        processed = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        resetInfoForOrientations();
                        processed = true;
                        break;
                }
            }

            return processed;
        }
    };

    /**
     * The observed object must be a VideoActivityState; the cast fails otherwise. Spherical, movie
     * and clip states hide the control. Entering fine tuning restores the saved overlay and
     * leaving it hides the control. An alignment change re-renders the text, and the start or end
     * of text overlay tuning shows or hides the edit controls.
     */
    @Override
    public void update(Observable o, Object arg) {
        VideoActivityState videoActivityState = (VideoActivityState) o;
        VideoActivityState previousState = videoActivityState.getPreviousState();

        if (videoActivityState.isSpherical() || videoActivityState.isMovie() || videoActivityState.isClip()) {
            setVisibility(GONE);
        } else {
            if (videoActivityState.getIsFineTuning() && previousState != null && !previousState.getIsFineTuning()) {
                TextOverlayInfo info = videoActivityState.getSavedTextOverlayInfo();
                if (info != null) {
                    setTextOverlay(info);
                }
            } else if (!videoActivityState.getIsFineTuning() && previousState != null && previousState.getIsFineTuning()) {
                setVisibility(GONE);
            }

            if (previousState != null && videoActivityState.getSelectedTextAlignId() != previousState.getSelectedTextAlignId()) {
                setAlignment(videoActivityState.getSelectedTextAlignId());
            }

            if(isTextOverlayEnableEvent(videoActivityState, previousState)) {
                showImageButtons(true);
            } else if (isTextOverlayDisabledEvent(videoActivityState, previousState)) {
                showImageButtons(false);
            }
        }
    }

    /**
     * Re-renders the current text at its current size with the new alignment; the view size stays
     * the same because line widths do not change.
     */
    @Override
    public void setAlignment(int alignId) {
        mCurrentAlignment = alignId;
        if (null != mTextOverlayImage && mTextOverlayString != null) {
            TextOverlayInfo info = getTextOverlayInfo(false);
            Bitmap bitmap = createBitmapWithText(info.getTextOverlayString(), info.getTextSize(), alignId);
            mTextOverlayImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Edit mode and the visibility of the buttons and border always change together.
     */
    private void showImageButtons(boolean showButtons) {
        mIsEditMode = showButtons;
        if (showButtons) {
            mClearButton.setVisibility(View.VISIBLE);
            mEditButton.setVisibility(View.VISIBLE);
            mResizeButton.setVisibility(View.VISIBLE);
            mGreenBorders.setVisibility(View.VISIBLE);
            // Buttons are repositioned only when shown, because hidden ones need no position.
            updateButtonPositions();
        } else {
            mClearButton.setVisibility(View.GONE);
            mEditButton.setVisibility(View.GONE);
            mResizeButton.setVisibility(View.GONE);
            mGreenBorders.setVisibility(View.GONE);
        }
    }

    /**
     * True only when tuning switches on; with no previous state, being in tuning is enough.
     */
    private boolean isTextOverlayEnableEvent(VideoActivityState videoActivityState, VideoActivityState previousState) {
        return videoActivityState.getIsTextOverlayTuning() && (previousState == null || !previousState.getIsTextOverlayTuning());
    }

    /**
     * True when tuning switches off, and also whenever there is no previous state and tuning is
     * off.
     */
    private boolean isTextOverlayDisabledEvent(VideoActivityState videoActivityState, VideoActivityState previousState) {
        return !videoActivityState.getIsTextOverlayTuning() && (previousState == null  || previousState.getIsTextOverlayTuning());
    }

    /**
     * Builds a snapshot from the live views; it is null when there is no text. The screen size is
     * this control's measured size, and the video size comes from mVideoRect when set, otherwise
     * the whole control.
     */
    @Override
    public TextOverlayInfo getTextOverlayInfo(boolean saveAsFile) {

        TextOverlayInfo info = null;
        if (mTextOverlayString != null) {

            info = new TextOverlayInfo();
            info.setTextOverlayString(mTextOverlayString);
            info.setTextOverlayX(mTextOverlayImage.getX());
            info.setTextOverlayY(mTextOverlayImage.getY());
            info.setTextOverlayWidth(mTextOverlayImage.getMeasuredWidth());
            info.setTextOverlayHeight(mTextOverlayImage.getMeasuredHeight());
            info.setVideoScreenWidth(getMeasuredWidth());
            info.setVideoScreenHeight(getMeasuredHeight());
            if (mVideoRect != null) {
                info.setVideoWidth(mVideoRect.right - mVideoRect.left);
                info.setVideoHeight(mVideoRect.bottom - mVideoRect.top);
            } else {
                info.setVideoWidth(getMeasuredWidth());
                info.setVideoHeight(getMeasuredHeight());
            }
            info.setTextSize(mTextSize);
            info.setAlignment(mCurrentAlignment);
        }

        return info;
    }

    /**
     * Clears the text, leaves edit mode and removes the control from layout.
     */
    @Override
    public void removeTextOverlay() {
        clearTextOverlayView();
        showImageButtons(false);
        setVisibility(GONE);
    }

    /**
     * The next orientation change rescales from the live layout instead of reusing an old
     * snapshot.
     */
    public void resetInfoForOrientations() {
        mLandscapeInfo = null;
        mPortraitInfo = null;
        mIsInfoForOrientationsReseted = true;
    }

    /**
     * Converts the overlay box to an integer Rect, truncating each edge toward zero.
     */
    public Rect getTextOverlayRect(TextOverlayInfo info) {

        float left = info.getTextOverlayX();
        float top = info.getTextOverlayY();
        float right = left + info.getTextOverlayWidth();
        float bottom = top + info.getTextOverlayHeight();

        return new Rect((int) left, (int) top, (int) right, (int) bottom);
    }

    /**
     * Renders the overlay for a landscape video into a transparent image the size of the video
     * frame. newTextOverlayRect is already in frame pixels. The padding is scaled by the
     * frame-to-screen height ratio (10 px on a 540 px video in a 1080 frame becomes 20), and text
     * is fitted to the rest of the box and centred in it. The PNG path is stored back into info.
     */
    public void createImageForHorizontalVideo(TextOverlayInfo info, Rect newTextOverlayRect, float videoResolutionWidth, float videoResolutionHeight) {

        info.setTextOverlayX(newTextOverlayRect.left);
        info.setTextOverlayY(newTextOverlayRect.top);
        info.setTextOverlayWidth(newTextOverlayRect.right - newTextOverlayRect.left);
        info.setTextOverlayHeight(newTextOverlayRect.bottom - newTextOverlayRect.top);

        float newPadding = TEXT_OVERLAY_PADDING * (videoResolutionHeight / info.getVideoHeight());
        float textSize = getTextSizeByWidth(info.getTextOverlayString(), info.getTextOverlayWidth() - 2 * newPadding, 0);
        Bitmap bitmap = createBitmapWithText(info.getTextOverlayString(), textSize, info.getAlignment(), 0);

        // Offsets that centre the text bitmap inside the target box; they are negative if the
        // bitmap is larger.
        float textX = (info.getTextOverlayWidth() - bitmap.getWidth()) / 2.0f;
        float textY = (info.getTextOverlayHeight() - bitmap.getHeight()) / 2.0f;

        Bitmap frameBitmap = Bitmap.createBitmap((int) videoResolutionWidth, (int) videoResolutionHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(frameBitmap);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawBitmap(bitmap, info.getTextOverlayX() + textX, info.getTextOverlayY() + textY, null);

        Bitmap mutableBitmap = frameBitmap.copy(frameBitmap.getConfig(), true);
        // The file name is fixed, so each export overwrites the previous image in the external
        // storage root.
        File imageFile = new File( Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME);
        FileHelper.store(mutableBitmap, imageFile);
        info.setTextOverlayImagePath(imageFile.getPath());
    }

    /**
     * Renders the overlay for a portrait video placed upright and pillarboxed inside a landscape
     * frame. The on-screen box is scaled from the on-screen video size to that pillarboxed area.
     * For example, a 1080 x 1920 on-screen video in a 1920x1080 frame maps to a 607-wide area
     * starting at x=656, a scale of about 0.562 in both directions. Drawing is then offset by the
     * area's origin.
     */
    public void createImageForVerticalVideo(TextOverlayInfo info, Rect videoRect, float videoResolutionWidth, float videoResolutionHeight) {
        int h1 = videoRect.bottom - videoRect.top;
        int w1 = videoRect.right - videoRect.left;
        // Width and height are passed swapped so the frame's shorter side is fitted to its full
        // height.
        Rect projectedVideoRect = getVideoRect(videoResolutionWidth, videoResolutionHeight, videoResolutionHeight, videoResolutionWidth);

        int h2 = projectedVideoRect.bottom - projectedVideoRect.top;
        int w2 = projectedVideoRect.right - projectedVideoRect.left;

        // x is taken relative to the video's left edge; y is used as it is.
        float left = (info.getTextOverlayX() - videoRect.left) * w2 / w1;
        float right = left + info.getTextOverlayWidth() * w2 / w1;
        float top = info.getTextOverlayY() * h2 / h1;
        float bottom = (info.getTextOverlayY() + info.getTextOverlayHeight()) * h2 / h1;
        Rect textOverlayRect = new Rect((int) left, (int) top, (int) right, (int) bottom);

        info.setTextOverlayX(textOverlayRect.left);
        info.setTextOverlayY(textOverlayRect.top);
        info.setTextOverlayWidth(textOverlayRect.right - textOverlayRect.left);
        info.setTextOverlayHeight(textOverlayRect.bottom - textOverlayRect.top);

        // Padding scales with the vertical ratio, the same as the box height.
        float newPadding = TEXT_OVERLAY_PADDING * ((float) h2 / h1);
        float textSize = getTextSizeByWidth(info.getTextOverlayString(), info.getTextOverlayWidth() - 2 * newPadding, 0);
        Bitmap bitmap = createBitmapWithText(info.getTextOverlayString(), textSize, info.getAlignment(), 0);

        float textX = (info.getTextOverlayWidth() - bitmap.getWidth()) / 2.0f;
        float textY = (info.getTextOverlayHeight() - bitmap.getHeight()) / 2.0f;

        Bitmap frameBitmap = Bitmap.createBitmap((int) videoResolutionWidth, (int) videoResolutionHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(frameBitmap);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawBitmap(bitmap, projectedVideoRect.left + textOverlayRect.left + textX, projectedVideoRect.top + textOverlayRect.top + textY, null);

        Bitmap mutableBitmap = frameBitmap.copy(frameBitmap.getConfig(), true);
        File imageFile = new File( Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME);
        FileHelper.store(mutableBitmap, imageFile);
        info.setTextOverlayImagePath(imageFile.getPath());
    }

    /**
     * Fits a video of the given resolution to the full screen height and centres it horizontally.
     * A 1080 x 1920 video on a 1920 x 1080 screen is 607.5 wide, giving left 656 and right 1263
     * after truncation.
     */
    public Rect getVideoRect(float screenWidth, float screenHeight, float videoResolutionWidth, float videoResolutionHeight) {
        float left;
        float top = 0;
        float videoWidth = videoResolutionWidth * (screenHeight / videoResolutionHeight);

        left = (screenWidth - videoWidth) / 2.0f;
        float right = left + videoWidth;
        float bottom = screenHeight;

        return new Rect((int)left, (int)top, (int)right, (int)bottom);
    }

    /**
     * Finds the integer text size whose image width, padding included, best fits width. A rough
     * guess from the longest line is corrected one size at a time with the real font through
     * getImageWidth: stepping down until it fits, or up until it reaches width. Width 0 or less
     * returns 0, which setTextOverlay then raises to MIN_TEXT_SIZE.
     */
    private float getTextSizeByWidth(String text, float width, int padding) {
        float textSize = 0;
        if (width > 0) {
            // The guess uses the longest line by character count and subtracts four paddings, so
            // it starts a little small.
            textSize = determineTextSizeByWidth(getMaxLineString(text), width - padding * 4);
            int newWidth = getImageWidth(text, textSize, padding);
            if (newWidth > width) {
                do {
                    textSize--;
                } while (getImageWidth(text, textSize, padding) > width);

            } else if (newWidth < width) {
                // Steps up until the width reaches the target, then back one size if that
                // overshoots it.
                do {
                    textSize++;
                } while (getImageWidth(text, textSize, padding) < width);
                if (getImageWidth(text, textSize, padding) > width) {
                    textSize--;
                }
            }
        }

        return textSize;
    }

    /**
     * Smallest integer size at which the text measured with a default Paint (no custom font)
     * reaches width. It returns at least 1, even when width is 0 or less.
     */
    private float determineTextSizeByWidth(String text, float width) {
        Paint paint = new Paint();
        int textSize = 0;
        do {
            textSize += 1;
            paint.setTextSize(textSize);
        } while (paint.measureText(text) < width);

        return  textSize;
    }

    /**
     * Without a listener the edit button does nothing.
     */
    @Override
    public void setTextOverlayListener(TextOverlayListener textOverlayListener) {
        this.mTextOverlayListener = textOverlayListener;
    }
}
