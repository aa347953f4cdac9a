/*
 * Shows one entry in a reorderable list as a thumbnail, a caption and a background that changes
 * colour when selected. The layout is inflated into this view, and its parts are looked up once
 * and kept. getImage turns the item's cached drawing into a bitmap, for example for a dragged
 * copy.
 */
package com.tallefen.engine.movie.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallefen.engine.R;

public class ReorderingItem extends RelativeLayout {

    private ImageView mImage;

    private View mLayout;
    private int mSelectedColor;
    private int mDefaultColor;

    private View mItem;
    private TextView mText;

    public ReorderingItem(Context context) {
        super(context);
        init(context);
    }

    public ReorderingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ReorderingItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Inflating into this view makes the lookups below search the new children.
        inflate(context, R.layout.view_reordering_item, this);
        mImage = (ImageView) findViewById(R.id.reordering_item_image);
        mLayout = findViewById(R.id.reordering_item_layout);
        mText = (TextView) findViewById(R.id.reordering_item_text);
        mItem = findViewById(R.id.reordering_item);

        mSelectedColor = context.getResources().getColor(R.color.light_purple);
        mDefaultColor = context.getResources().getColor(android.R.color.transparent);

        // Needed for getImage, which reads the drawing cache of this child.
        mItem.setDrawingCacheEnabled(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the bitmap reference when the view leaves the window.
        mImage.setImageBitmap(null);
        super.onDetachedFromWindow();
    }

    public void setImage(Bitmap image){
        mImage.setImageBitmap(image);
    }

    /**
     * Tints the image with the given colour using the ImageView's default colour filter.
     */
    public void setFilter(int color){
        mImage.setColorFilter(color);
    }

    public Bitmap getImage(){
        // Builds a bitmap from the item's cached drawing; the cache is empty until the item has
        // been drawn.
        return Bitmap.createBitmap(mItem.getDrawingCache());
    }

    public void setText(String text){
        mText.setText(text);
    }

    @Override
    public void setSelected(boolean selected) {
        // Only the background colour changes; super.setSelected is not called, so the view's own
        // selected state stays as it was.
        mLayout.setBackgroundColor(selected ? mSelectedColor: mDefaultColor);
    }
}
