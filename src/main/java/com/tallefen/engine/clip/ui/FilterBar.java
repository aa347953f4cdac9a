/*
 * A filter picker bar that slides in when filter tuning starts and out when it ends, driven by
 * VideoActivityState changes. Its RecyclerView lists a fixed set of filters, previews each one by
 * applying it to the current video frame bitmap, and marks the selected one. Item taps update the
 * adapter's selection and report the filter id through the registered OnClickListener. The done
 * and cancel buttons report whether to keep the filter. Orientation, read in init, decides whether
 * the list scrolls vertically and whether the bar slides sideways or up and down.
 */
package com.tallefen.engine.clip.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallefen.engine.R;
import com.tallefen.engine.VideoActivityState;
import com.tallefen.engine.utils.FilterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

public class FilterBar extends RelativeLayout implements Observer {
    /**
     * Colors and duration are resolved during field initialization, before any constructor body
     * calls init.
     */
    private final int COLOR_WHITE = getResources().getColor(R.color.white);
    private final int COLOR_BLACK = getResources().getColor(R.color.black);
    private final int COLOR_TRANSPARENT = getResources().getColor(android.R.color.transparent);
    private final int ANIMATION_DURATION = getResources().getInteger(R.integer.default_animation_duration);

    /**
     * Read once in init; it decides the slide axis of both animations.
     */
    private boolean mIsLandscape;
    /**
     * Frame used for row previews; while null, binding skips setting a preview image.
     */
    private Bitmap mBitmap;
    private Typeface mSofiaTypeface;

    private ImageButton mCancelButton;
    private ImageButton mDoneButton;
    private RecyclerView mRecyclerView;
    private FilterAdapter mFilterAdapter;

    /**
     * Affects only rows bound after this call; setSelectedFilter rebinds every row and so
     * regenerates their previews.
     */
    public void setVideoFrameBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public FilterBar(Context context) {
        super(context);
        init(context);
    }

    public FilterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FilterBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Looks the filter up by id, stores it as selected and rebinds all rows, so only the matching
     * row shows the selected image.
     */
    public void setSelectedFilter(int filterId) {
        if(mFilterAdapter != null) {
            mFilterAdapter.setSelectedFilter(FilterUtil.getFilterById(filterId));
            mFilterAdapter.notifyDataSetChanged();
        }
    }

    private void init(Context context) {
        inflate(context, R.layout.component_filter_bar, this);
        mIsLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        mDoneButton = (ImageButton) findViewById(R.id.filter_positive);
        mCancelButton = (ImageButton) findViewById(R.id.filter_negative);

        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires a listener set through setOnClickListener; mClickListener is not
                // null-checked here. true means the chosen filter should be kept.
                mClickListener.onFilterFinished(true);
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false means the chosen filter should be discarded.
                mClickListener.onFilterFinished(false);
            }
        });

        // The font is loaded from assets in each init and applied to the portrait title and to
        // every row label.
        mSofiaTypeface = Typeface.createFromAsset(context.getAssets(), "SofiaProBold.otf");

        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Landscape lists filters vertically and portrait horizontally; neither is reversed.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, isLandscape ?  LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false);

        // The title view is looked up and styled only in portrait.
        if (!isLandscape) {
            TextView filterTitle = (TextView) findViewById(R.id.filter_title);
            filterTitle.setTypeface(mSofiaTypeface);
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.filter_list);
        mRecyclerView.setLayoutManager(layoutManager);

        // Display order of the filters; ORIGINAL comes first and is also the adapter's initial
        // selection.
        ArrayList<FilterUtil.Filter> filterList = new ArrayList<>(Arrays.asList(FilterUtil.Filter.ORIGINAL, FilterUtil.Filter.M1, FilterUtil.Filter.BW1, FilterUtil.Filter.F1, FilterUtil.Filter.M2, FilterUtil.Filter.T1, FilterUtil.Filter.T2));
        // A tap first moves the local selection and redraws the rows, then forwards the filter id
        // to the bar's listener.
        mFilterAdapter = new FilterAdapter(filterList, new OnFilterListItemClickListener() {
            @Override
            public void onItemClick(FilterUtil.Filter filter) {
                mFilterAdapter.setSelectedFilter(filter);
                mFilterAdapter.notifyDataSetChanged();
                mClickListener.onFilterListItemClick(filter.getFilterId());
            }
        });
        mRecyclerView.setAdapter(mFilterAdapter);
    }

    private void hideAnimated() {
        // Landscape slides out to the left by the full width and portrait slides down by the full
        // height; translation is reset after GONE so showAnimated can place the bar again.
        if (mIsLandscape) {
            animate()
                    .translationX(-getWidth())
                    .setDuration(ANIMATION_DURATION)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            setVisibility(View.GONE);
                            setTranslationX(0);
                        }
                    });
        }
        else {
            animate()
                    .translationY(getHeight())
                    .setDuration(ANIMATION_DURATION)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            setVisibility(View.GONE);
                            setTranslationY(0);
                        }
                    });
        }
    }

    private void showAnimated() {
        if (mIsLandscape) {
            // The start offsets mirror where hideAnimated ends, so the bar returns along the same
            // path.
            setTranslationX(-getWidth());
            setVisibility(View.VISIBLE);
            animate()
                    .translationX(0)
                    .setDuration(ANIMATION_DURATION)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            setVisibility(View.VISIBLE);
                        }
                    });
        }
        else {
            setTranslationY(getHeight());
            setVisibility(View.VISIBLE);
            animate()
                    .translationY(0)
                    .setDuration(ANIMATION_DURATION)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    @Override
    public void update(Observable observable, Object object) {
        VideoActivityState videoActivityState = (VideoActivityState) observable;
        VideoActivityState prevState = videoActivityState.getPreviousState();

        // Only changes in filter tuning move the bar; with no previous state and filter tuning
        // off, the disabled check is true and the bar hides.
        if (isFilteringEnabledEvent(videoActivityState, prevState)) {
            showAnimated();
        } else if (isFilteringDisabledEvent(videoActivityState, prevState)) {
            hideAnimated();
        }
    }

    private boolean isFilteringEnabledEvent(VideoActivityState videoActivityState, VideoActivityState prevState) {
        return (videoActivityState.getIsFilterTuning() && (prevState == null || !prevState.getIsFilterTuning()));
    }

    private boolean isFilteringDisabledEvent(VideoActivityState videoActivityState, VideoActivityState prevState) {
        return (!videoActivityState.getIsFilterTuning() && (prevState == null || prevState.getIsFilterTuning()));
    }

    /**
     * Interface for clicks on FilterBar.
     */
    public interface OnClickListener {
        void onFilterListItemClick(int filterId);
        void onFilterFinished(boolean saveFilter);
    }

    /**
     * Single listener shared by both buttons and the list taps.
     */
    private OnClickListener mClickListener;

    public void setOnClickListener(OnClickListener clickListener) {
        mClickListener = clickListener;
    }

    public void removeListeners() {
        mClickListener = null;
    }

    public interface OnFilterListItemClickListener {
        void onItemClick(FilterUtil.Filter filter);
    }

    /**
     * Non-static inner class, so each row can use the bar's colors, typeface and bitmap.
     */
    private final class FilterHolder extends RecyclerView.ViewHolder {
        private View mItemView;
        private ImageView mPreviewFilterImage;
        private ImageView mFilterSelectedImage;
        private TextView mFilterTextView;

        public FilterHolder(View itemView) {
            super(itemView);
            mItemView = itemView;
            mPreviewFilterImage = (ImageView) itemView.findViewById(R.id.preview_filter_image);
            mFilterSelectedImage = (ImageView) itemView.findViewById(R.id.filter_selected_image);
            mFilterTextView = (TextView) itemView.findViewById(R.id.filter_name);
        }

        public void bindFilter(final FilterUtil.Filter filter, boolean selected, final OnFilterListItemClickListener listener) {
            // ORIGINAL gets black text on white; every other filter gets white text on a
            // transparent background.
            mFilterTextView.setTextColor(filter.equals(FilterUtil.Filter.ORIGINAL) ? COLOR_BLACK : COLOR_WHITE);
            mFilterTextView.setBackgroundColor(filter.equals(FilterUtil.Filter.ORIGINAL) ? COLOR_WHITE : COLOR_TRANSPARENT);
            mFilterTextView.setText(filter.getFilterNameResId());
            mFilterTextView.setTypeface(mSofiaTypeface);

            // The selected row shows the selected image in place of its preview.
            mFilterSelectedImage.setVisibility(selected ? VISIBLE : GONE);
            mPreviewFilterImage.setVisibility(selected ? GONE : VISIBLE);
            if (mBitmap != null) {
                // The filter is applied to the frame each time a row binds, which includes every
                // notifyDataSetChanged.
                mPreviewFilterImage.setImageBitmap(filter.getFilter().apply(mBitmap));
            }

            // The click listener is replaced on each bind, so it always refers to the filter now
            // shown in this row.
            mItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(filter);
                    }
                }
            });
        }
    }

    /**
     * Holds the list and one selected filter; rows are marked by equals, so only the entry equal
     * to the selection shows as selected.
     */
    private class FilterAdapter extends RecyclerView.Adapter<FilterHolder> {
        private ArrayList<FilterUtil.Filter> mFilterList;
        private FilterUtil.Filter mSelectedFilter;
        private OnFilterListItemClickListener mListener;

        public FilterAdapter(ArrayList<FilterUtil.Filter> filterList,
                             OnFilterListItemClickListener listener) {
            mListener = listener;
            mFilterList = filterList;
            mSelectedFilter = FilterUtil.Filter.ORIGINAL;
        }

        @Override
        public FilterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with the bar's context, not the parent's.
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View view = layoutInflater.inflate(R.layout.filter_list_item, parent, false);
            return new FilterHolder(view);
        }

        @Override
        public void onBindViewHolder(FilterHolder holder, int position) {
            FilterUtil.Filter filter = mFilterList.get(position);
            holder.bindFilter(filter, filter.equals(mSelectedFilter), mListener);
        }

        @Override
        public int getItemCount() {
            return mFilterList.size();
        }

        /**
         * Only stores the selection; the callers call notifyDataSetChanged to redraw the rows.
         */
        void setSelectedFilter(FilterUtil.Filter filter) {
            mSelectedFilter = filter;
        }
    }
}
