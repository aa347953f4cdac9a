/*
 * A preset icon built from XML attributes: it reads a duration and an image resource, shows the
 * duration as a rounded label, and exposes the duration and the label's center so
 * ClipDurationControl can place its marker and dim presets.
 */
package com.tallefen.engine.clip.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallefen.engine.R;
import com.tallefen.engine.utils.TimeHelper;

public class ClipDurationIcon extends FrameLayout {
    private static final int NO_RESOURCE = -1;

    private TextView mLabel;
    private ImageView mIcon1;

    /**
     * Comes from the clipDuration attribute and is 0 when the attribute is absent.
     */
    private int mDuration;

    public ClipDurationIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.component_clip_duration_icon, this);

        mLabel = (TextView) findViewById(R.id.label);
        mIcon1 = (ImageView) findViewById(R.id.icon1);

        // Attributes are read through the theme so styled values apply; recycling in finally
        // releases the array even if reading throws.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ClipDurationIcon, 0, 0);
        try {
            mDuration = attributes.getInteger(R.styleable.ClipDurationIcon_clipDuration, 0);
            String label = TimeHelper.displayRoundedWithLetters(mDuration);
            mLabel.setText(label);

            int icon1Resource = attributes.getResourceId(R.styleable.ClipDurationIcon_icon1, NO_RESOURCE);
            mIcon1.setImageResource(icon1Resource);
        }
        finally {
            attributes.recycle();
        }
    }

    public int getDuration() {
        return mDuration;
    }

    /**
     * Label center relative to this view's top; before layout both values are 0, so it returns 0.
     */
    public int getLabelCenterY() {
        return mLabel.getTop() + mLabel.getHeight() / 2;
    }

    public void setIconEnabled(boolean enabled) {
        // Only the label and image drop to half opacity; click handling is unchanged.
        float alpha = enabled ? 1.0f : 0.5f;
        mLabel.setAlpha(alpha);
        mIcon1.setAlpha(alpha);
    }
}
