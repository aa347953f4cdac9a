/*
 * A FrameLayout that inflates a bar of three buttons (videos, clips, movies) and gives them a
 * typeface loaded from assets. When a button is tapped, its top icon is swapped so that the chosen
 * item shows its normal icon while the others show their white variants, and the matching action
 * id is then reported to the listener. Clicks reach onButtonClicked through the ButterKnife
 * binding made in init. setSelectedItem can also be called directly to move the highlight without
 * notifying the listener.
 */
package com.tallefen.gallery;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallefen.R;

public class BottomNavigationBar extends FrameLayout {

    private OnItemSelectedListener mItemSelectedListener;

    /**
     * These initializers run after the FrameLayout constructor returns and before init, so
     * getContext() is already set. Each instance loads its own six drawables.
     */
    private Drawable videosIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_videos);
    private Drawable videosWhiteIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_videos_white_24dp);
    private Drawable clipsIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_clips);
    private Drawable clipsWhiteIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_clips_white_24dp);
    private Drawable moviesIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_movies);
    private Drawable moviesWhiteIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_movies_white_24dp);

    /**
     * Every constructor ends in init, so the buttons are bound and styled whichever way the view
     * is created.
     */
    public BottomNavigationBar(Context context) {
        super(context);
        init(context);
    }

    public BottomNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BottomNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * These fields stay null until ButterKnife.bind in init fills them from the inflated layout.
     */
    @BindView(R.id.videos_item)
    Button videosButton;

    @BindView(R.id.clips_item)
    Button clipsButton;

    @BindView(R.id.movies_item)
    Button moviesButton;

    private void init(Context context) {
        // The layout must be inflated into this view before bind, because bind looks up the button
        // ids among its children.
        inflate(context, R.layout.bottom_navigation_bar, this);
        ButterKnife.bind(this);

        // Init typeface.
        Typeface sofiaTypeface = Typeface.createFromAsset(context.getAssets(), "SofiaProBold.otf");
        videosButton.setTypeface(sofiaTypeface);
        clipsButton.setTypeface(sofiaTypeface);
        moviesButton.setTypeface(sofiaTypeface);
    }

    @OnClick({R.id.videos_item, R.id.clips_item, R.id.movies_item})
    public void onButtonClicked(View view) {
        // Maps the tapped button id to a navigation action id. Any other id falls back to the
        // videos action, so an unknown view selects videos.
        int actionId;
        switch (view.getId()) {
            case R.id.videos_item:
                actionId = R.id.action_videos;
                break;
            case R.id.clips_item:
                actionId = R.id.action_clips;
                break;
            case R.id.movies_item:
                actionId = R.id.action_movies;
                break;
            default:
                actionId = R.id.action_videos;
                break;
        }

        // The icons are updated before the listener is called, so the listener already sees the
        // new highlight.
        setSelectedItem(actionId);

        if (mItemSelectedListener != null) {
            mItemSelectedListener.onNavigationItemSelected(actionId);
        }
    }

    /**
     * Only the chosen item keeps its normal icon, placed as the top drawable. For example,
     * action_clips gives white videos, normal clips and white movies. An action id that matches no
     * case leaves all icons as they are.
     */
    public void setSelectedItem(int actionId) {
        switch (actionId) {
            case R.id.action_videos:
                videosButton.setCompoundDrawablesWithIntrinsicBounds(null, videosIcon, null, null);
                clipsButton.setCompoundDrawablesWithIntrinsicBounds(null, clipsWhiteIcon, null, null);
                moviesButton.setCompoundDrawablesWithIntrinsicBounds(null, moviesWhiteIcon, null, null);
                break;
            case R.id.action_clips:
                videosButton.setCompoundDrawablesWithIntrinsicBounds(null, videosWhiteIcon, null, null);
                clipsButton.setCompoundDrawablesWithIntrinsicBounds(null, clipsIcon, null, null);
                moviesButton.setCompoundDrawablesWithIntrinsicBounds(null, moviesWhiteIcon, null, null);
                break;
            case R.id.action_movies:
                videosButton.setCompoundDrawablesWithIntrinsicBounds(null, videosWhiteIcon, null, null);
                clipsButton.setCompoundDrawablesWithIntrinsicBounds(null, clipsWhiteIcon, null, null);
                moviesButton.setCompoundDrawablesWithIntrinsicBounds(null, moviesIcon, null, null);
                break;
        }
    }

    /**
     * Only one listener is kept. A new call replaces it, and passing null stops notifications.
     */
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mItemSelectedListener = listener;
    }

    public interface OnItemSelectedListener {
        void onNavigationItemSelected(int actionId);
    }
}
