/*
 * Shows one frame of the observed video, run through the selected filter, and keeps it in step
 * with a VideoActivityState. Each update compares the state with its previous state. It extracts a
 * frame when none is held or the URI changed; otherwise it switches the full-screen look. It then
 * rebuilds the filtered image when needed and clears mIsUpdated. The optional BlurringView is
 * invalidated after each image change.
 */
package com.tallefen.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

import com.tallefen.engine.uicommon.BlurringView;
import com.tallefen.engine.utils.FilterUtil;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

public class VideoFrameView extends AppCompatImageView implements Observer {
    private static final String TAG = VideoFrameView.class.getSimpleName();

    private BlurringView mBlurringView;
	/**
	 * Set once frame extraction throws; after that, a missing frame is retried only when the video
	 * URI changes.
	 */
	private boolean mNotSupported = false;
    private Bitmap mBitmap, mFilteredBitmap;
    /**
     * Cleared at the end of each update; while it is set, full screen and filter are applied as if
     * they had just changed.
     */
    private boolean mIsUpdated = true;

    public VideoFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurringView(BlurringView blurringView) {
        this.mBlurringView = blurringView;
    }

    public void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Only SCREEN_STATE_ON sets the flag, and any other screen state clears it.
        mIsUpdated = screenState == SCREEN_STATE_ON;
    }

    @Override
    public void update(Observable observable, Object data) {
        VideoActivityState state = (VideoActivityState) observable;
        VideoActivityState prevState = state.getPreviousState();

        // && binds tighter than ||, so this reads (not unsupported and no frame) or a new URI.
        if (!mNotSupported && mBitmap == null || isVideoUriUpdatedEvent(state, prevState)) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(getContext(), state.getVideoUri());
                // A negative time asks the retriever for a representative frame rather than one at
                // a given position.
                mBitmap = mmr.getFrameAtTime(-1);
            } catch (RuntimeException e) {
            	mNotSupported = true;
                Log.e(TAG, "Illegal argument. Something seems to be wrong with the video format.");
            } finally {
                try { mmr.release(); } catch (IOException e) { e.printStackTrace(); }
            }
        } else if (isFullScreenEnabledEvent(state, prevState)) {
            setBackgroundColor(getResources().getColor(android.R.color.black));
            setImageBitmap(null);
            if (mBlurringView != null)
                mBlurringView.invalidate();
        } else if (isFullScreenDisabledEvent(state, prevState)) {
            setBackgroundColor(getResources().getColor(android.R.color.transparent));
            setImageBitmap(mBitmap);
            if (mBlurringView != null)
                mBlurringView.invalidate();
        }

        // mIsUpdated is true on the first update and after the screen turns back on, so the
        // filtered image is rebuilt then even without a filter change, as it is for a new video.
        if (mIsUpdated || isFilterChangedEvent(state, prevState) || isVideoUriUpdatedEvent(state, prevState)) {
            // When the filter returned the source bitmap itself, recycling it would destroy
            // mBitmap, hence the identity check.
            if (mFilteredBitmap != null && mFilteredBitmap != mBitmap)
                mFilteredBitmap.recycle();
            mFilteredBitmap = FilterUtil.getFilterById(state.getSelectedFilterId()).getFilter().apply(mBitmap);
            setImageBitmap(mFilteredBitmap);
            if (mBlurringView != null)
                mBlurringView.invalidate();
        }

        mIsUpdated = false;
    }

    private boolean isVideoUriUpdatedEvent(VideoActivityState state, VideoActivityState prevState) {
        // True when there is a URI and either no previous state or a different previous URI; a
        // first update with URI u and a null prevState gives true.
        return state.getVideoUri() != null && ((prevState != null && !state.getVideoUri().equals(prevState.getVideoUri())) || prevState == null);
    }

    private boolean isFullScreenEnabledEvent(VideoActivityState state, VideoActivityState prevState) {
        // mIsUpdated lets the first update after creation or screen-on apply full screen even
        // without a transition.
        return state.getIsFullScreen() && (mIsUpdated || (prevState == null || !prevState.getIsFullScreen()));
    }

    private boolean isFullScreenDisabledEvent(VideoActivityState state, VideoActivityState prevState) {
        return !state.getIsFullScreen() && (mIsUpdated || (prevState == null || prevState.getIsFullScreen()));
    }

    private boolean isFilterChangedEvent(VideoActivityState state, VideoActivityState prevState) {
        return prevState != null && state.getSelectedFilterId() != prevState.getSelectedFilterId();
    }

    @Override
    protected void onDetachedFromWindow() {
        // With both bitmaps released, an update after reattaching finds mBitmap null and extracts
        // the frame again, unless extraction already failed.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mFilteredBitmap != null) {
            mFilteredBitmap.recycle();
            mFilteredBitmap = null;
        }
        super.onDetachedFromWindow();
    }
}
