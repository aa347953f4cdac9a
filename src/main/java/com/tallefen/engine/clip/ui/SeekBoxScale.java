/*
 * Draws the grey tick scale for a seek box: end bars, plus bars at the boundaries of the current
 * segment's children and grandchildren. All drawing reads a clone of the activity state taken when
 * the view is built, so later state changes do not reach an existing view. getX places each
 * position horizontally inside the padding.
 */
package com.tallefen.engine.clip.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.tallefen.engine.R;
import com.tallefen.engine.VideoActivityState;
import com.tallefen.engine.clip.EditVideoActivity;
import com.tallefen.engine.utils.SeekBoxSegment;

import java.util.ArrayList;

public class SeekBoxScale extends View {
    private final int LINE_THICKNESS = getResources().getDimensionPixelSize(R.dimen.seek_box_line_thickness);
    private final int LARGE_BAR_HEIGHT = getResources().getDimensionPixelSize(R.dimen.seek_box_large_bar_height);
    private final int MEDIUM_BAR_HEIGHT = getResources().getDimensionPixelSize(R.dimen.seek_box_medium_bar_height);
    private final int SMALL_BAR_HEIGHT = getResources().getDimensionPixelSize(R.dimen.seek_box_small_bar_height);
    private final int PADDING = getResources().getDimensionPixelSize(R.dimen.seek_box_scale_padding);
    private final int COLOR_GRAY_BORDER = getResources().getColor(R.color.gray_border);
    VideoActivityState mInitialState;
    Paint mPaint;
    private boolean mIsLandscape = true;

    public SeekBoxScale(Context context) {
        super(context);
        initialize(context);
    }

    public SeekBoxScale(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {
        if (!isInEditMode()) {
            // Orientation is read once here and is not updated while the view lives.
            mIsLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // The context must be an EditVideoActivity. mInitialState stays null if the activity
            // has no state yet, and onDraw checks for that.
            final VideoActivityState currentState = ((EditVideoActivity) context).getState();
            if (currentState != null) mInitialState = currentState.clone();
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
    }

    /**
     * Maps a position linearly onto the width between the two paddings. While fine tuning it uses
     * the padded clip bounds, otherwise the current segment's bounds. For width 1000, padding 20
     * and range 0–4800, position 1200 gives 1200 × 960/4800 + 20 = 260.
     */
    private float getX(int position) {
        int start, end;
        if (mInitialState.getIsFineTuning()) {
            start = mInitialState.getClipStartPositionWithPadding();
            end = mInitialState.getClipEndPositionWithPadding();
        } else {
            final SeekBoxSegment currentSegment = mInitialState.getCurrentSegment();
            start = currentSegment.getStartPosition();
            end = currentSegment.getEndPosition();
        }
        float ratio = (getWidth() - PADDING * 2) / (float) (end - start);
        return (position - start) * ratio + PADDING;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isInEditMode()) {
            if (mInitialState != null && mInitialState.getVideoUri() != null) {
                mPaint.setStrokeWidth(LINE_THICKNESS);
                mPaint.setColor(COLOR_GRAY_BORDER);

                // The two medium end bars at the padding edges are drawn in landscape, and in
                // portrait only while fine tuning.
                if (mInitialState.getIsFineTuning() || mIsLandscape) {
                    canvas.drawLine(PADDING, PADDING, PADDING, PADDING + MEDIUM_BAR_HEIGHT, mPaint);
                    canvas.drawLine(getWidth() - PADDING, PADDING, getWidth() - PADDING, PADDING + MEDIUM_BAR_HEIGHT, mPaint);
                }

                // Inner bars appear in landscape unless a non-clip is being fine tuned, and in
                // portrait only when one is. The XOR flips both cases at once.
                if (mIsLandscape ^ (mInitialState.getIsFineTuning() && !mInitialState.isClip())) {
                    final SeekBoxSegment currentSegment = mInitialState.getCurrentSegment();

                    for (int i = 0; i < currentSegment.getChildSegments().size(); ++i) {
                        final SeekBoxSegment childSegment = currentSegment.getChildSegments().get(i);
                        // The first child's start gets no bar. Each later child start gets a large
                        // bar in landscape and a small one in portrait.
                        if (i != 0) {
                            mPaint.setStrokeWidth(LINE_THICKNESS);
                            mPaint.setColor(COLOR_GRAY_BORDER);
                            canvas.drawLine(getX(childSegment.getStartPosition()), PADDING, getX(childSegment.getStartPosition()), PADDING + (mIsLandscape ? LARGE_BAR_HEIGHT : SMALL_BAR_HEIGHT), mPaint);
                        }

                        final ArrayList<SeekBoxSegment> secondLevelChildSegments = childSegment.getChildSegments();
                        // Grandchild bars start at index 1, which skips each child's first
                        // grandchild, and they always use the small height.
                        for (int j = 1; j < secondLevelChildSegments.size(); ++j) {
                            final SeekBoxSegment childChildSegment = secondLevelChildSegments.get(j);
                            mPaint.setStrokeWidth(LINE_THICKNESS);
                            mPaint.setColor(COLOR_GRAY_BORDER);
                            canvas.drawLine(getX(childChildSegment.getStartPosition()), PADDING, getX(childChildSegment.getStartPosition()), PADDING + SMALL_BAR_HEIGHT, mPaint);
                        }
                    }
                }
            }
        }
    }
}
