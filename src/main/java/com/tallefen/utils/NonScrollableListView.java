/*
 * Shows every item of an adapter as a plain child of this LinearLayout, so nothing scrolls or is
 * recycled. setAdapter builds each item view once, keeps it in mChildren and gives it a click
 * handler that reports the item's index to whatever listener is set. setItemChecked highlights one
 * item by its index in that same list.
 */
package com.tallefen.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class NonScrollableListView extends LinearLayout
{
    private List<View> mChildren = new ArrayList<>();
    private OnItemClickListener mClickListener;

    public NonScrollableListView(final Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Each call appends the adapter's views after any already added; nothing is removed first. The
     * index passed to the listener and to setItemChecked is the position within this call's
     * adapter.
     */
    public void setAdapter(Adapter adapter)
    {
        int count = adapter.getCount();
        for (int i = 0; i < count; ++i)
        {
            View view = adapter.getView(i, null, this);
            mChildren.add(view);
            addView(view);

            // Copies the loop index so each click handler keeps its own position; the anonymous
            // class can only capture an effectively final value.
            final int position = i;
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The listener is read at click time, so one set after setAdapter still
                    // receives clicks.
                    if (mClickListener!=null)
                        mClickListener.onItemClick(position);
                }
            });
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        this.mClickListener = listener;
    }

    /**
     * With checked true, all items are deactivated and dimmed to 0.6 alpha, then the chosen one is
     * activated at full opacity. With false, only that item is deactivated and made opaque, and
     * the others keep their state. A position outside mChildren throws IndexOutOfBoundsException.
     */
    public void setItemChecked(int position, boolean checked)
    {
        if (checked)
        {
            int count = mChildren.size();
            for (int i = 0; i < count; ++i)
            {
                mChildren.get(i).setActivated(false);
                mChildren.get(i).setAlpha(0.6f);
            }
        }

        mChildren.get(position).setActivated(checked);
        mChildren.get(position).setAlpha(1.0f);
    }

    public interface OnItemClickListener
    {
        public void onItemClick(int position);
    }
}
