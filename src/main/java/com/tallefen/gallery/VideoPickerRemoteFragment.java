/*
 * Shows a grid of remote videos, reached over Wi-Fi when the wireless flag is set and through file
 * paths otherwise. Users can open one video in the editor, or select several and download or copy
 * them. newInstance packs the device name, video list and wireless flag into the arguments.
 * onCreateView builds the adapter from them, and onActivityCreated attaches it to the grid,
 * relabels the second toolbar tab and registers the context menu handling with
 * VideoPickerActivity. The Select menu item or a long click turns on selection mode, in which taps
 * toggle items. After a long click, dragging across the grid toggles each item the finger enters.
 * Removing the last selected item leaves selection mode.
 */
package com.tallefen.gallery;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnTouch;
import butterknife.Unbinder;

import com.android.photos.views.ItemOffsetDecoration;
import com.tallefen.EditVideoActivityExt;
import com.tallefen.R;
import com.tallefen.SelectionStateUpdateListener;
import com.tallefen.engine.utils.AnalyticsHelper;
import com.tallefen.engine.utils.FileHelper;
import com.tallefen.engine.utils.UiHelper;
import com.tallefen.gopro.controller.RemoteVideoArrayAdapter;
import com.tallefen.gopro.model.VideoEntry;
import com.tallefen.gopro.service.CopyMovieIntentService;
import com.tallefen.utils.PrefsHelper;

import io.realm.Realm;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A fragment to host the remote video grid (GoPro WiFi and OTG videos)
 */
public class VideoPickerRemoteFragment extends Fragment implements VideoPickerActivity.VideoPickerFragment, View.OnClickListener, View.OnLongClickListener {
    private RemoteVideoArrayAdapter mAdapter;
    private Unbinder mBinder;
    private Realm mRealm;
    /**
     * Chooses the transfer path (DownloadManager or the copy service), which URI is opened in the
     * editor and the tab label.
     */
    private boolean mWireless;
    /**
     * While true, tapping an item toggles its selection instead of opening the editor.
     */
    private boolean mSelectionEnabled;
    /**
     * Set by a long click. It is cleared when the finger lifts or when setSelectionState runs, and
     * while it is set onItemTouch consumes grid touches.
     */
    private boolean mMultiSelectionEnabled;
    /**
     * The item toggled last during a drag, so that moving inside the same item does not toggle it
     * again and again.
     */
    private View mCurrentView;
    /**
     * Created in onActivityCreated. onItemTouch uses it to walk only the visible positions.
     */
    private GridLayoutManager mLayoutManager;

    // Used to listen for updates to the selection state
    private SelectionStateUpdateListener mSelectionStateUpdateListener;

    private static final String DEVICE_NAME_TAG = "device_name";
    private static final String VIDEOS_TAG = "videos";
    private static final String WIRELESS_TAG = "wireless";

    public VideoPickerRemoteFragment() {
    }

    @BindView(R.id.empty_view)
    View mEmptyView;

    @BindView(R.id.movie_grid)
    RecyclerView mMovieGridView;

    @Override
    public void setSelectionStateUpdateListener(SelectionStateUpdateListener listener) {
        mSelectionStateUpdateListener = listener;
    }

    /**
     * The values go into the arguments Bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static VideoPickerRemoteFragment newInstance(String deviceName, ArrayList<VideoEntry> videos, boolean isWireless) {
        VideoPickerRemoteFragment fragment = new VideoPickerRemoteFragment();
        Bundle args = new Bundle();
        args.putString(DEVICE_NAME_TAG, deviceName);

        args.putParcelableArrayList(VIDEOS_TAG, videos);
        args.putBoolean(WIRELESS_TAG, isWireless);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment receives no onPrepareOptionsMenu or onOptionsItemSelected
        // calls.
        setHasOptionsMenu(true);
        mRealm = Realm.getDefaultInstance();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Select is offered only once an adapter exists and holds videos. For example, it is
        // hidden before onCreateView has run or when the list is empty.
        menu.findItem(R.id.action_select).setVisible(mAdapter != null && !mAdapter.isEmpty());
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_power).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_select:
                setSelectionState(true);
                break;
            case R.id.action_power:
                // Power puts the generic label back on the second tab and tells the selection
                // listener that the device was disconnected.
                updateTab(getString(R.string.toolbar_tab_gopro));
                mSelectionStateUpdateListener.onGoproDisconnected();
                break;
            default:
                // Items not handled here go to the superclass, whose answer becomes the result.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_picker, container, false);

        mBinder = ButterKnife.bind(this, rootView);
        // This assumes the fragment was created through newInstance, because the arguments are
        // read without a null check.
        ArrayList<VideoEntry> videos = getArguments().getParcelableArrayList(VIDEOS_TAG);
        mWireless = getArguments().getBoolean(WIRELESS_TAG);

        mAdapter = new RemoteVideoArrayAdapter(getActivity(),
                videos,
                new RemoteVideoArrayAdapter.SelectionChangedListener() {
                    @Override
                    public void onSelectionChanged(Set<VideoEntry> selection) {
                        // Deselecting the last item first leaves selection mode, then reports a
                        // count of 0 to the listener.
                        if (selection.size() == 0) {
                            setSelectionState(false);
                        }

                        mSelectionStateUpdateListener.onSelectionUpdated(selection.size(), null, 0L);
                    }
                },
                false,
                this,
                this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding nulls mEmptyView and mMovieGridView and removes the grid touch listener. Those
        // fields stay null until the next onCreateView.
        mBinder.unbind();

        // The Realm reference is set to null after closing, so a later call skips the close.
        if (null != mRealm) {
            mRealm.close();
            mRealm = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = getActivity();
        // The number of grid columns comes from the video_grid_size integer resource.
        mLayoutManager = new GridLayoutManager(context.getApplicationContext(), context.getResources().getInteger(R.integer.video_grid_size));

        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(context, R.dimen.video_picker_grid_spacing);
        mMovieGridView.addItemDecoration(itemDecoration);
        mMovieGridView.setLayoutManager(mLayoutManager);
        mMovieGridView.setAdapter(mAdapter);

        // The empty view is shown only when the adapter has no videos. This is checked once, here.
        setEmptyViewVisibility();

        if (mWireless) {
            String deviceName = getArguments().getString(DEVICE_NAME_TAG);
            // Locale.US keeps the upper-casing independent of the device language. For example,
            // "my cam" becomes "MY CAM".
            updateTab(deviceName.toUpperCase(Locale.US));
        } else {
            updateTab(getString(R.string.video_picker_otg_label));
        }

        // We need to be notified of context menu events to process them here
        ((VideoPickerActivity) getActivity()).setContextMenuActionListener(new ContextMenuActionListener() {
            @Override
            public void onCloseClicked() {
                VideoPickerRemoteFragment.this.setSelectionState(false);
            }

            @Override
            public void onDownloadClicked() {
                // The selection is read when the action is tapped, so it holds whatever is checked
                // at that moment.
                Set<VideoEntry> selection = VideoPickerRemoteFragment.this.mAdapter.getSelectedVideos();
                AnalyticsHelper.sendEvent(getActivity(), "download_start", "gopro", (long) selection.size());

                if (mWireless) {
                    // Each enqueue returns its own id, so the set holds one entry for each
                    // selected video.
                    Set<Long> downloads = new HashSet<>();

                    for (VideoEntry video : selection) {
                        downloads.add(downloadGoproVideo(video));
                    }

                    PrefsHelper.writePendingDownloads(getActivity(), downloads);

                    // The selection size is used both to pick the plural form and as the number in
                    // the text. For example, 3 videos give the plural text for 3 with 3 filled in.
                    Toast.makeText(getActivity(), getActivity().getResources().getQuantityString(R.plurals.video_picker_downloading_files, selection.size(), selection.size()), Toast.LENGTH_SHORT).show();
                } else {
                    // Each file is copied under its own name into the public Movies directory,
                    // with one copy-service start per video.
                    File targetDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

                    for (VideoEntry video : selection) {
                        CopyMovieIntentService.startActionCopy(getActivity(), new File(video.getAbsolutePath()), new File(targetDirectory, video.getName()));
                    }

                    Toast.makeText(getActivity(), getActivity().getResources().getQuantityString(R.plurals.video_picker_copying_files, selection.size(), selection.size()), Toast.LENGTH_SHORT).show();
                }

                // Selection mode ends once the transfers start, which also clears drag selection.
                VideoPickerRemoteFragment.this.setSelectionState(false);
            }

            @Override
            public void onSaveClicked() {
                // Not supported here
            }

            @Override
            public void onRemoveClicked() {
                // Not supported here
            }

            @Override
            public void onSyncClicked() {
                // Not supported here
            }

            @Override
            public void onUnsyncClicked() {
                // Not supported here
            }

            @Override
            public void onDeleteClicked() {
                // Not implemented
            }

            @Override
            public void onImportClicked() {
                // Not supported here
            }

            @Override
            public void onAddClicked() {
                // Not supported here
            }
        });
    }

    private void updateTab(String newLabel) {
        TabLayout tabs = (TabLayout) getActivity().findViewById(R.id.toolbar_tabs_container);
        // Index 1 is the second tab. getTabAt returns null when the bar has fewer tabs, and the
        // label is then left unchanged.
        TabLayout.Tab tab = tabs.getTabAt(1);

        if (null != tab) {
            tab.setText(newLabel);
        }
    }

    private void setEmptyViewVisibility() {
        mEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Both flags change together. Drag selection is always turned off, so a drag does not carry
     * over a change of mode.
     */
    private void setSelectionState(boolean enable) {
        mAdapter.setSelectionEnabled(enable);
        mSelectionStateUpdateListener.onMenuVisibilityUpdated(enable);
        mSelectionEnabled = enable;
        mMultiSelectionEnabled = false;
    }

    private long downloadGoproVideo(VideoEntry entry) {
        // The request saves into the public Movies directory under the entry's name and runs only
        // over Wi-Fi. enqueue returns the download id.
        DownloadManager.Request request = new DownloadManager.Request(entry.getUri());
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, entry.getName());
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);

        DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        return downloadManager.enqueue(request);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled edit that carries data is treated as a playback error, and the serialized
        // error is passed on with the wireless flag. Every other result is forwarded to the
        // activity.
        if (requestCode == VideoPickerActivity.EDIT_VIDEO_REQUEST && resultCode == Activity.RESULT_CANCELED && data != null) {
            Serializable error = data.getSerializableExtra("extra_edit_video_error");
            ((VideoPickerActivity) getActivity()).onPlaybackError((Throwable) error, "gopro_videos", mWireless);
        } else {
            ((VideoPickerActivity) getActivity()).onActivityResult(requestCode, resultCode, data);
        }
    }

    @OnTouch(R.id.movie_grid)
    boolean onItemTouch(View view, MotionEvent event) {
        boolean mustConsumeEvent = false;
        // Outside drag selection the result stays false, so the grid scrolls and handles the touch
        // as usual.
        if (!mMultiSelectionEnabled) {
            switch (view.getId()) {
                default:
                    break;
            }
        } else {
            if (event.getAction() != MotionEvent.ACTION_UP) {
                // If not released, check positions for multi-select
                Rect gridPos = new Rect();
                view.getGlobalVisibleRect(gridPos);

                for (int i = mLayoutManager.findFirstVisibleItemPosition(); i <= mLayoutManager.findLastVisibleItemPosition(); i++) {
                    int x = (int) event.getX();
                    // The y value is shifted by the grid's visible top before the hit test, while
                    // x is used as reported. For example, a touch at y 120 in a grid whose top is
                    // 200 is tested at 320.
                    int y = (int) event.getY() + gridPos.top;
                    View itemView = mLayoutManager.findViewByPosition(i);
                    if (itemView != null && UiHelper.isInBound(itemView, x, y)) {
                        // An item is toggled only when the finger enters a different item.
                        // Dragging over A, B and back to A toggles A, then B, then A again, which
                        // deselects A.
                        if (mCurrentView != itemView) {
                            mCurrentView = itemView;
                            mAdapter.toggleSelection(itemView);
                        }
                        break;
                    }
                }
                // The move is consumed even when no item is hit, so the grid does not scroll
                // during a drag.
                mustConsumeEvent = true;
            } else {
                // Lifting the finger ends the drag, but selection mode stays on. The release event
                // itself is not consumed.
                mMultiSelectionEnabled = false;
                mCurrentView = null;
            }
        }

        return mustConsumeEvent;
    }

    @Override
    public void onClick(View view) {
        // In selection mode a tap only toggles the item. Otherwise the tap opens the video in the
        // editor.
        if (mSelectionEnabled) {
            mAdapter.toggleSelection(view);
        } else {
            Intent intent = new Intent(getActivity(), EditVideoActivityExt.class);
            Uri videoUri = (Uri) view.getTag(R.id.video_uri_low_selection);
            Uri highQualityVideoUri = (Uri) view.getTag(R.id.video_uri_selection);
            // The low-quality URI is used only in wireless mode; otherwise the high-quality tag is
            // used.
            if (!mWireless) {
                videoUri = highQualityVideoUri;
            }

            intent.putExtra("input", videoUri.toString());
            intent.putExtra("is_gopro", true);

            // pass thumbnail
            View thumbnailView = view.findViewById(R.id.thumbnail);
            // The thumbnail is encoded as base64 JPEG at quality 30 before the bitmap is recycled,
            // so the encoding must come before recycle and destroyDrawingCache.
            thumbnailView.buildDrawingCache();
            Bitmap bitmap = thumbnailView.getDrawingCache();
            String encodedBitmap = FileHelper.encodeToBase64(bitmap, Bitmap.CompressFormat.JPEG, 30);
            bitmap.recycle();
            thumbnailView.destroyDrawingCache();

            intent.putExtra("bitmap", encodedBitmap);
            intent.putExtra("video_path", videoUri.getPath());
            intent.putExtra("data", videoUri.getPath());
            // The result comes back to onActivityResult under EDIT_VIDEO_REQUEST.
            startActivityForResult(intent, VideoPickerActivity.EDIT_VIDEO_REQUEST);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        boolean success = false;
        // Only the long click that starts selection mode reports the event as handled. Later long
        // clicks return false but still turn on drag selection.
        if (!mSelectionEnabled) {
            setSelectionState(true);
            success = true;
        }
        // Further selection by dragging is handled in onItemTouch
        mMultiSelectionEnabled = true;
        return success;
    }
}
