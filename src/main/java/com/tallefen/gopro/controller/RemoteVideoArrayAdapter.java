/*
 * Lists VideoEntry items in a RecyclerView with optional multi-selection. Each row's item view
 * carries its ViewHolder as the plain tag and the two video URIs under keyed tags, so the shared
 * click listeners passed in can identify the row. The host passes a clicked view to
 * toggleSelection, which updates selectedVideos and notifies the SelectionChangedListener. The
 * selected set survives view recycling because each bind re-derives the checkbox and overlay from
 * it.
 */
package com.tallefen.gopro.controller;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.tallefen.R;
import com.tallefen.engine.utils.TimeHelper;
import com.tallefen.gopro.model.VideoEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class RemoteVideoArrayAdapter extends RecyclerView.Adapter<RemoteVideoArrayAdapter.ViewHolder> {

    private final View.OnClickListener mClickListener;
    private final View.OnLongClickListener mLongClickListener;
    private final SelectionChangedListener mSelectionListener;
    /**
     * Membership depends on VideoEntry's equals and hashCode, so equal entries at different
     * positions count as one selection.
     */
    private final Set<VideoEntry> selectedVideos = new HashSet<>();
    private Context mContext;
    /**
     * A null list is allowed and counts as empty with zero items.
     */
    private ArrayList<VideoEntry> mAdapterData;
    private boolean mSelectionEnabled;

    public RemoteVideoArrayAdapter(Context context, ArrayList<VideoEntry> items, SelectionChangedListener selectionChangedListener, boolean selectionEnabled, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        mContext = context;
        mAdapterData = items;
        mClickListener = clickListener;
        mLongClickListener = longClickListener;
        mSelectionListener = selectionChangedListener;
        mSelectionEnabled = selectionEnabled;
    }

    public boolean isEmpty() {
        return mAdapterData == null || mAdapterData.isEmpty();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.movie_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VideoEntry video = mAdapterData.get(position);

        holder.itemView.setOnLongClickListener(mLongClickListener);
        holder.itemView.setOnClickListener(mClickListener);

        // toggleSelection uses this stored position to find the entry; it is refreshed on every
        // bind of the holder.
        holder.mVideoPosition = position;

        holder.itemView.setTag(R.id.video_uri_low_selection, video.getLowQualityUri());
        holder.itemView.setTag(R.id.video_uri_selection, video.getUri());
        // This plain tag is separate from the two keyed tags above; toggleSelection reads it back
        // as the ViewHolder.
        holder.itemView.setTag(holder);

        holder.mCheckBox.setVisibility(mSelectionEnabled ? View.VISIBLE : View.GONE);

        // A recycled holder may still show the previous row's check state, so the checkbox and
        // overlay are reset from the set.
        boolean isChecked = selectedVideos.contains(video);
        holder.mCheckBox.setChecked(isChecked);
        setChecked(holder, isChecked);

        long duration = video.getDuration();
        // A negative duration hides the label, though its text is still set.
        holder.mDuration.setVisibility(duration < 0L ? View.GONE : View.VISIBLE);
        holder.mDuration.setText(TimeHelper.displayRoundedWithColons(duration));
        holder.mDurationValue = duration;

        Uri uri = video.getThumbnailUri();
        if (uri != null) {
            Picasso.with(mContext)
                    .load(uri)
                    .placeholder(R.drawable.thumbnail_default)
                    .error(R.drawable.thumbnail_default)
                    .fit()
                    .centerCrop()
                    .into(holder.mThumb);
        }
    }

    @Override
    public int getItemCount() {
        return mAdapterData == null ? 0 : mAdapterData.size();
    }

    public Set<VideoEntry> getSelectedVideos() {
        return selectedVideos;
    }

    /**
     * Switching selection mode either way empties the selection; removeAll on the set itself
     * removes every element. notifyDataSetChanged then rebinds every row so the checkboxes show or
     * hide.
     */
    public void setSelectionEnabled(boolean enabled) {
        mSelectionEnabled = enabled;
        selectedVideos.removeAll(selectedVideos);

        notifyDataSetChanged();
    }

    /**
     * The view's tag must be a ViewHolder, as set in onBindViewHolder; a view with no tag is
     * ignored. The toggled checkbox is the source of truth, and the set follows it. The listener
     * receives the same live set that getSelectedVideos returns.
     */
    public void toggleSelection(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder != null) {
            holder.mCheckBox.toggle();

            VideoEntry video = mAdapterData.get(holder.mVideoPosition);
            if (holder.mCheckBox.isChecked()) {
                selectedVideos.add(video);
            } else {
                selectedVideos.remove(video);
            }

            mSelectionListener.onSelectionChanged(selectedVideos);

            // Show the new state in the layout
            setChecked(holder, holder.mCheckBox.isChecked());
        }
    }

    /**
     * A checked row shows the overlay and shrinks to 80% over 100 ms; unchecking hides the overlay
     * and restores full size.
     */
    private void setChecked(ViewHolder holder, boolean checked) {
        if (checked) {
            holder.mOverlay.setVisibility(View.VISIBLE);
            holder.mContainer.animate()
                    .scaleX(0.8f)
                    .scaleY(0.8f)
                    .setDuration(100);
        } else {
            holder.mOverlay.setVisibility(View.GONE);
            holder.mContainer.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(100);
        }
    }

    public interface SelectionChangedListener {
        void onSelectionChanged(Set<VideoEntry> videos);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.duration)
        TextView mDuration;
        @BindView(R.id.thumbnail)
        ImageView mThumb;
        @BindView(R.id.checkbox)
        CheckBox mCheckBox;
        @BindView(R.id.overlay)
        View mOverlay;
        @BindView(R.id.container)
        View mContainer;
        /**
         * This is the raw duration of the bound entry, negative when unknown, kept alongside the
         * formatted text.
         */
        public long mDurationValue;
        private int mVideoPosition;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

}
