/*
 * Shows a grid of Realm VideoModel records for one category, picked by the type argument
 * ("all_videos", "clips", "movies" or "selection"), with an optional on-device, synced or 360
 * filter chosen from a popup menu. loadCursor starts an async sorted query. Its change listener
 * calls loadAdapter, which runs mAdapterTask on the UI thread to push the results into
 * MovieListAdapter and update the empty view and menu. Both steps wait while the drawer is not
 * idle: volatile flags record the pending step, and onDrawerStateChanged replays it. Selection
 * mode, long-press drag selection and context-menu actions send the selected ids to
 * GalleryService, and broadcasts received while resumed trigger reloads.
 */
package com.tallefen.gallery;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.design.internal.NavigationMenu;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.photos.views.ItemOffsetDecoration;
import com.tallefen.EditVideoActivityExt;
import com.tallefen.MovieActivityExt;
import com.tallefen.R;
import com.tallefen.SelectionStateUpdateListener;
import com.tallefen.engine.uicommon.CircularProgressView;
import com.tallefen.engine.utils.AnalyticsHelper;
import com.tallefen.engine.utils.FileHelper;
import com.tallefen.engine.utils.UiHelper;
import com.tallefen.engine.utils.UnclipAlertDialogFragment;
import com.tallefen.lambda.GalleryService;
import com.tallefen.lambda.models.VideoModel;
import com.tallefen.utils.MovieListAdapter;
import com.tallefen.utils.MovieSelectionAdapter;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoPickerLocalFragment extends Fragment
        implements VideoPickerActivity.VideoPickerFragment, View.OnClickListener, View.OnLongClickListener, ContextMenuActionListener, DrawerLayout.DrawerListener, View.OnTouchListener {

    /**
     * Argument keys under which newInstance stores values that onCreateView reads back.
     */
    private static final String VIDEOS_TYPE_TAG = "video_set_id";
    private static final String IGNORE_PREFIXES_TAG = "ignore_prefixes";
    public static final String IS_360_ONLY = "is_360";
    public static final String PREVIOUS_SELECTED_NUM = "num_selected";
    private static final IntentFilter VIDEOS_ADDED_FILTER = new IntentFilter(FileHelper.ACTION_VIDEOS_ADDED);
    private static final IntentFilter SYNCHRONIZE_FILTER = new IntentFilter("com.tallefen.sync");
    private static final int VIDEOS_GRID_SIZE = 6;
    private static final int MOVIES_GRID_SIZE = 3;

    private Drawable mFilterDrawable;
    private Drawable mFilterBackground;
    private Unbinder mBinder;
    private VideoPickerActivity mActivity;
    private RealmResults<VideoModel> mCursor;
    private GridLayoutManager mLayoutManager;
    private MovieListAdapter mMovieListAdapter;
    private MovieSelectionAdapter mMovieSelectionAdapter;
    private String mVideosType;
    /**
     * Count of every clip record, whatever the current type or filter. It is recomputed on each
     * query that loadCursor actually runs.
     */
    private int mClipsNumber;
    private boolean mSelectionEnabled;
    private SelectionStateUpdateListener mSelectionStateUpdateListener;
    /**
     * Null means no filter. Otherwise it holds LOCAL_FILTER, REMOTE_FILTER or SPHERE_FILTER.
     * Picking the active filter again sets it back to null.
     */
    private Integer mCurrentFilter = null;
    private Realm mRealm;
    private NavigationMenu mFilterMenu;
    private MenuPopupHelper mFilterHelper;
    private boolean mMultiSelectionEnabled = false;
    private View mCurrentView;
    @BindView(R.id.progress_bar)
    CircularProgressView mProgressView;

    @BindView(R.id.movie_grid)
    RecyclerView mMovieGridView;

    @BindView(R.id.empty_view)
    View mEmptyView;

    /**
     * Stays null when the fragment was built with the shorter newInstance, which never stores
     * IS_360_ONLY.
     */
    private Boolean mIs360Only;
    /**
     * getInt yields 0 when the argument is absent.
     */
    private int mPrevSelectedNum;
    /**
     * Set when loadCursor or loadAdapter is asked to run while the drawer is moving. The start
     * value of mDrawerState is 0, which equals DrawerLayout.STATE_IDLE, so loads run at once until
     * a non-idle state is reported.
     */
    private volatile boolean mIsCursorRestart;
    private volatile boolean mIsAdapterRestart;
    private volatile int mDrawerState;

    @Override
    public void setSelectionStateUpdateListener(SelectionStateUpdateListener listener) {
        mSelectionStateUpdateListener = listener;
    }

    /**
     * Stores the type and the absolute path of each ignored file. The cast to ArrayList holds
     * because the list is created as one. A null ignorePrefixes throws in the loop.
     */
    public static VideoPickerLocalFragment newInstance(String videosType, List<File> ignorePrefixes) {
        VideoPickerLocalFragment videoPickerFragment = new VideoPickerLocalFragment();
        Bundle args = new Bundle();
        args.putString(VIDEOS_TYPE_TAG, videosType);
        List<String> prefixes = new ArrayList<>();
        for (File prefix : ignorePrefixes) {
            prefixes.add(prefix.getAbsolutePath());
        }
        args.putStringArrayList(IGNORE_PREFIXES_TAG, (ArrayList<String>) prefixes);
        videoPickerFragment.setArguments(args);
        return videoPickerFragment;
    }

    /**
     * Also stores the previously selected count and the 360-only flag, which may be null.
     */
    public static VideoPickerLocalFragment newInstance(String videosType, int selectedNum, Boolean is360Only, List<File> ignorePrefixes) {
        VideoPickerLocalFragment videoPickerFragment = new VideoPickerLocalFragment();
        Bundle args = new Bundle();
        args.putString(VIDEOS_TYPE_TAG, videosType);
        args.putInt(PREVIOUS_SELECTED_NUM, selectedNum);
        args.putSerializable(IS_360_ONLY, is360Only);
        List<String> prefixes = new ArrayList<>();
        for (File prefix : ignorePrefixes) {
            prefixes.add(prefix.getAbsolutePath());
        }
        args.putStringArrayList(IGNORE_PREFIXES_TAG, (ArrayList<String>) prefixes);
        videoPickerFragment.setArguments(args);
        return videoPickerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setHasOptionsMenu makes onPrepareOptionsMenu run. The Realm opened here belongs to this
        // fragment and is closed in onDestroy.
        setHasOptionsMenu(true);
        mRealm = Realm.getDefaultInstance();
    }

    private Menu mMenu;

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Kept so setEmptyViewVisibility can show the select and filter items once data has
        // loaded. Until then all three items are hidden.
        mMenu = menu;
        menu.findItem(R.id.action_select).setVisible(false);
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_power).setVisible(false);
        // The filter item shows a custom action view, so its click is wired here to open the
        // popup.
        menu.findItem(R.id.action_filter).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterMenu(v);
            }
        });

        // The filter drawables are created once and reused. Their level encodes the active filter
        // (0 none, 1 local, 2 remote, 3 360). mActivity must already be set by onActivityCreated
        // when this runs.
        if (mFilterDrawable == null) {
            mFilterDrawable = mActivity.getResources().getDrawable(R.drawable.filter_level);
            mFilterDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        }

        if (mFilterBackground == null)
            mFilterBackground = mActivity.getResources().getDrawable(R.drawable.filter_background);

        ImageView view = (ImageView) menu.findItem(R.id.action_filter).getActionView().findViewById(R.id.menu_icon);
        view.setImageDrawable(mFilterDrawable);
        menu.findItem(R.id.action_filter).getActionView().findViewById(R.id.menu_background).setBackground(mFilterBackground);
    }

    private void showFilterMenu(View v) {
        // The popup is built on first use and then reused. onDestroyView sets mFilterMenu to null
        // so the popup is rebuilt for new views. Item picks go back through onOptionsItemSelected.
        // The popup anchors on the R.id.anchor child of the clicked view.
        if (mFilterMenu == null) {

            mFilterMenu = new NavigationMenu(getActivity());
            mFilterMenu.setCallback(new MenuBuilder.Callback() {
                @Override
                public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                    return onOptionsItemSelected(item);
                }

                @Override
                public void onMenuModeChange(MenuBuilder menu) {

                }
            });

            SupportMenuInflater menuInflater = new SupportMenuInflater(getActivity());
            menuInflater.inflate(R.menu.filter_menu, mFilterMenu);

            mFilterHelper = new MenuPopupHelper(getActivity(), mFilterMenu, v.findViewById(R.id.anchor));
            mFilterHelper.setForceShowIcon(true);

        }

        mFilterHelper.show();

    }

    private static final int LOCAL_FILTER = 0;
    private static final int REMOTE_FILTER = 1;
    private static final int SPHERE_FILTER = 2;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The previous value is kept so that picking the active filter again switches it off.
        Integer previousFilter = mCurrentFilter;
        int itemId = item.getItemId();
        boolean result = true;

        switch (itemId) {


            // Entering selection mode returns early and leaves the filter state alone.
            case R.id.action_select: {
                setSelectionState(true);
            }
            return true;

            case R.id.filter_on_device:
                mCurrentFilter = LOCAL_FILTER;
                break;

            case R.id.filter_synced:
                mCurrentFilter = REMOTE_FILTER;
                break;

            case R.id.filter_360:
                mCurrentFilter = SPHERE_FILTER;
                break;

            default: {
                result = false;
            }
            break;
        }

        // Only the three filter items reach here with result true. Their icons and titles are
        // first reset to plain so that at most one item shows the check mark.
        if (result && mFilterMenu != null) {
            mFilterMenu.findItem(R.id.filter_360).setIcon(R.drawable.ic_360);
            mFilterMenu.findItem(R.id.filter_on_device).setIcon(R.drawable.ic_offline);
            mFilterMenu.findItem(R.id.filter_synced).setIcon(R.drawable.ic_sync);

            mFilterMenu.findItem(R.id.filter_360).setTitle(mActivity.getString(R.string.filter_360));
            mFilterMenu.findItem(R.id.filter_on_device).setTitle(mActivity.getString(R.string.filter_local));
            mFilterMenu.findItem(R.id.filter_synced).setTitle(mActivity.getString(R.string.filter_remote));

            // Both sides are autoboxed from 0 to 2, and Integer.valueOf caches those values, so ==
            // matches equal filters. For example, choosing "synced" while REMOTE_FILTER is active
            // gives 1 == 1, which clears the filter.
            if (previousFilter == mCurrentFilter) {

                mCurrentFilter = null;

            } else {

                // Marks the newly chosen item with a tinted check icon and a light-blue title.
                Drawable drawable = mActivity.getResources().getDrawable(R.drawable.ic_check_white_24dp);
                drawable.setColorFilter(new PorterDuffColorFilter(0xFF3399E1, PorterDuff.Mode.SRC_IN));
                item.setIcon(drawable);
                Spannable spannableTitle = new SpannableString(item.getTitle());
                spannableTitle.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.light_blue)), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                item.setTitle(spannableTitle);
            }

            // Maps the filter to a drawable level, for example SPHERE_FILTER gives 3 and null
            // gives 0.
            int level = 0;
            if (mCurrentFilter == null) {
                level = 0;
            } else if (mCurrentFilter == LOCAL_FILTER) {
                level = 1;
            } else if (mCurrentFilter == REMOTE_FILTER) {
                level = 2;
            } else {
                level = 3;
            }

            mFilterDrawable.setLevel(level);
            mFilterBackground.setLevel(level);
            // Runs the query again with the new filter.
            loadCursor();
        } else {
            // result is false here, so the superclass decides.
            result = result || super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments are read here because onActivityCreated, which runs later, depends on
        // mVideosType.
        View rootView = inflater.inflate(R.layout.fragment_video_picker, container, false);
        mBinder = ButterKnife.bind(this, rootView);
        mVideosType = getArguments().getString(VIDEOS_TYPE_TAG);
        mIs360Only = (Boolean) getArguments().getSerializable(IS_360_ONLY);
        mPrevSelectedNum = getArguments().getInt(PREVIOUS_SELECTED_NUM);
        // The spinner color depends on the type: blue for all_videos, lime green for clips, purple
        // for anything else.
        mProgressView.setColor("all_videos".equals(mVideosType) ? R.color.blue : ("clips".equals(mVideosType) ? R.color.lime_green : R.color.light_purple));
        mProgressView.startAnimation();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clearing the flags stops a later drawer-idle event from querying the Realm that is
        // closed just below.
        mIsCursorRestart = false;
        mIsAdapterRestart = false;

        if (mRealm != null) {
            mRealm.close();
            mRealm = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is cleared and detached before unbind nulls mMovieGridView.
        if (mMovieListAdapter != null) {
            mMovieListAdapter.clear();
        }
        mMovieGridView.setAdapter(null);
        mBinder.unbind();

        // The filter resets with the views. The drawables outlive the view, so their level goes
        // back to 0 to match.
        mCurrentFilter = null;
        mFilterMenu = null;

        if (mFilterDrawable != null) {
            mFilterDrawable.setLevel(0);
        }

        if (mFilterBackground != null) {
            mFilterBackground.setLevel(0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must be a VideoPickerActivity, or this cast throws.
        mActivity = (VideoPickerActivity) getActivity();

        boolean isMovies = "movies".equals(mVideosType);

        int backgroundColor = mActivity.getBackgroundColorId();

        int checkbox;

        // Movies and selection share the movie checkbox style, clips have their own, and all
        // others use the default.
        if (isMovies || "selection".equals(mVideosType)) {
            checkbox = R.drawable.checkbox_movie_selector;
        } else if ("clips".equals(mVideosType)) {
            checkbox = R.drawable.checkbox_clips_selector;
        } else {
            checkbox = R.drawable.checkbox_selector;
        }

        int grid_size = isMovies ? this.getResources().getInteger(R.integer.movie_grid_size) : this.getResources().getInteger(R.integer.video_grid_size);

        // A height of -1 is passed for non-movie grids. For movies, the cell height is (screen
        // width / columns − spacing) / (16/9). For example, with a width of 1080, 3 columns and a
        // spacing of 12: 1080/3 = 360, minus 12 gives 348, and 348 / 1.777… ≈ 195.75, which
        // becomes 195.
        float height = -1;
        if (isMovies) {
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int grid_spacing = mActivity.getResources().getDimensionPixelSize(R.dimen.movie_picker_grid_spacing);
            height = ((size.x / grid_size) - grid_spacing) / MOVIE_ASPECT_RATIO;
        }

        // Its constructor reads mVideosType, which onCreateView has already set.
        mMovieSelectionAdapter = new MovieSelectionAdapterImpl(mIs360Only, mPrevSelectedNum);

        // The adapter starts with no data. mAdapterTask fills it once the query loads.
        mMovieListAdapter = new MovieListAdapter(mActivity, null, mMovieSelectionAdapter, mVideosType, this, this, backgroundColor, checkbox, (int) height);
        mLayoutManager = new GridLayoutManager(mActivity.getApplicationContext(), grid_size);

        int grid_spacing = isMovies ? R.dimen.movie_picker_grid_spacing : R.dimen.video_picker_grid_spacing;
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(mActivity, grid_spacing);
        mMovieGridView.addItemDecoration(itemDecoration);
        mMovieGridView.setLayoutManager(mLayoutManager);
        mMovieGridView.setAdapter(mMovieListAdapter);
        mMovieGridView.setOnTouchListener(this);
        mMovieGridView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                // Clean up imageView in case of holder re-use
                ImageView imageView = (ImageView) holder.itemView.findViewById(R.id.thumbnail);
                // Every item layout must contain R.id.thumbnail, or this dereference throws.
                imageView.setImageBitmap(null);
            }
        });
        // Routes the activity's context-menu actions (delete, save, sync and so on) to this
        // fragment.
        mActivity.setContextMenuActionListener(this);
        loadCursor();
    }


    /**
     * Runs after each data push. The filter item stays visible while a filter is active, even if
     * the result is empty, so the filter can still be cleared. The null checks cover views that
     * were already unbound.
     */
    private void setEmptyViewVisibility() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(mMovieListAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
        if (mMenu != null) {

            mMenu.findItem(R.id.action_select).setVisible(!mMovieListAdapter.isEmpty());
            mMenu.findItem(R.id.action_filter).setVisible(!mMovieListAdapter.isEmpty() || mCurrentFilter != null);
        }
        if (mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the spinner and hides the empty view, the reverse of setEmptyViewVisibility.
     */
    private void setProgressViewVisible() {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.VISIBLE);
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    private void loadCursor() {

        // The flag is raised first. If the drawer is busy, the method returns with the flag still
        // set, and onDrawerStateChanged reruns it on idle.
        mIsCursorRestart = true;
        if (mDrawerState == DrawerLayout.STATE_IDLE) {
            mIsCursorRestart = false;
            // isClip is true for clips and selection, and isMovie only for movies. "all_videos"
            // therefore matches records where both are false.
            RealmQuery<VideoModel> query = mRealm.where(VideoModel.class)
                    .equalTo("isClip", "clips".equals(mVideosType) || "selection".equals(mVideosType))
                    .equalTo("isMovie", "movies".equals(mVideosType));


            if (mCurrentFilter != null) {

                switch (mCurrentFilter) {
                    case LOCAL_FILTER: {
                        // A local or remote filter needs the path field to be both non-null and
                        // non-empty.
                        query.isNotNull("local").isNotEmpty("local");
                    }
                    break;
                    case REMOTE_FILTER: {
                        query.isNotNull("remote").isNotEmpty("remote");
                    }
                    break;

                    case SPHERE_FILTER: {
                        query.equalTo("is360", true);
                    }
                    break;
                }
            }


            // The async query returns unloaded results at first. The listener below fires once
            // they load and again on later changes. Newest records come first.
            mCursor = query.findAllSortedAsync("created", Sort.DESCENDING);

            // The user's clips, whatever this list shows. onAddClicked relies on this count.
            mClipsNumber = mRealm.where(VideoModel.class).equalTo("isClip", true).findAll().size();

            // Data reaches the adapter only after the current mCursor reports that it has loaded.
            mCursor.addChangeListener(new RealmChangeListener<RealmResults<VideoModel>>() {
                @Override
                public void onChange(RealmResults<VideoModel> element) {
                    if (mCursor.isLoaded()) {
                        loadAdapter();
                    }
                }
            });
        }
    }

    private void loadAdapter() {
        // This uses the same deferral as loadCursor. runOnUiThread runs the task at once when
        // called on the UI thread.
        mIsAdapterRestart = true;
        if (mDrawerState == DrawerLayout.STATE_IDLE) {
            mIsAdapterRestart = false;
            mActivity.runOnUiThread(mAdapterTask);
        }
    }

    private void startEditing(VideoModel data, Bitmap bitmap) {

        // The local path is used unless it is empty, then the remote one. getLocal must not be
        // null here.
        Uri input = Uri.parse(data.getLocal().isEmpty() ? data.getRemote() : data.getLocal());

        Intent intent = new Intent(mActivity, EditVideoActivityExt.class);
        intent.putExtra("input", input.toString());
        intent.putExtra("is_clip", "clips".equals(mVideosType));
        intent.putExtra("is_movie", "movies".equals(mVideosType));
        // The thumbnail goes to the editor as Base64 JPEG at quality 30. "data" carries only the
        // URI's path part.
        intent.putExtra("bitmap", FileHelper.encodeToBase64(bitmap, Bitmap.CompressFormat.JPEG, 30));
        intent.putExtra("data", input.getPath());
        // The outcome comes back through onActivityResult.
        startActivityForResult(intent, VideoPickerActivity.EDIT_VIDEO_REQUEST);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled edit that returns data carries the editor's error, which is reported as a
        // playback error. Every other result, including a cancel without data, is passed to the
        // activity.
        if (requestCode == VideoPickerActivity.EDIT_VIDEO_REQUEST && resultCode == Activity.RESULT_CANCELED && data != null) {
            Throwable e = (Throwable) data.getSerializableExtra("extra_edit_video_error");
            mActivity.onPlaybackError(e, mVideosType, false);
        } else {
            mActivity.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Configure mode of current ui
     *
     * @param enabled indicates to enable or disable selection
     */
    public void setSelectionState(boolean enabled) {

        // Back from selection in clips editor to edit movie activity
        if (!enabled && "selection".equals(mVideosType)) {
            // In "selection" mode, leaving selection ends the whole picker with RESULT_CANCELED.
            mActivity.setResult(Activity.RESULT_CANCELED);
            mActivity.finish();
        } else {
            // mSelectionStateUpdateListener must have been set before this call. Any change of
            // state also disarms drag selection.
            mMovieListAdapter.setSelectionEnabled(enabled);
            mSelectionStateUpdateListener.onMenuVisibilityUpdated(enabled);
            mSelectionEnabled = enabled;
            mMultiSelectionEnabled = false;
        }
    }

    @Override
    public void onCloseClicked() {
        setSelectionState(false);
    }

    @Override
    public void onDownloadClicked() {
    }

    @Override
    public void onDeleteClicked() {
        // This list is read when the dialog is built, for its count and for analytics.
        // processCtxEvent takes its own copy when the user confirms.
        final ArrayList<String> videos = mMovieSelectionAdapter.getSelectedVideos();
        UnclipAlertDialogFragment dialogFragment = new UnclipAlertDialogFragment();
        dialogFragment.getBuilder(mActivity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getQuantityString(R.plurals.video_picker_delete_title, videos.size(), videos.size()))
                .setMessage(getResources().getQuantityString(R.plurals.video_picker_delete_message, videos.size()))
                .setPositiveButton(R.string.video_picker_delete_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsHelper.sendEvent(mActivity, "delete", "local_videos", (long) videos.size());
                        processCtxEvent("delete_videos");
                    }
                })
                .setNegativeButton(R.string.video_picker_delete_cancel, null);
        dialogFragment.show(mActivity.getSupportFragmentManager(), getString(R.string.alert_dialog_tag));
    }

    @Override
    public void onSaveClicked() {
        // On Wi-Fi the download starts right away. Otherwise the dialog offers to go ahead, open
        // Wi-Fi settings, or cancel.
        if (FileHelper.isWifiConnected(mActivity)) {
            processCtxEvent("download_videos");
        } else {
            UnclipAlertDialogFragment dialogFragment = new UnclipAlertDialogFragment();
            dialogFragment.getBuilder(mActivity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.video_picker_download_title)
                    .setMessage(R.string.video_picker_download_message)
                    .setPositiveButton(R.string.video_picker_download_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            processCtxEvent("download_videos");
                        }
                    })
                    .setNeutralButton(R.string.video_picker_download_neutral, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    })
                    .setNegativeButton(R.string.video_picker_delete_cancel, null);
            dialogFragment.show(mActivity.getSupportFragmentManager(), getString(R.string.alert_dialog_tag));
        }
    }

    @Override
    public void onRemoveClicked() {
        // The dialog's plural and count use the sum of the adapter's local and synced counts.
        int itemsNumber = mMovieSelectionAdapter.getLocalCount() + mMovieSelectionAdapter.getSyncedCount();
        UnclipAlertDialogFragment dialogFragment = new UnclipAlertDialogFragment();
        dialogFragment.getBuilder(mActivity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getQuantityString(R.plurals.video_picker_delete_device_title, itemsNumber, itemsNumber))
                .setMessage(getResources().getQuantityString(R.plurals.video_picker_delete_device_message, itemsNumber))
                .setPositiveButton(R.string.video_picker_delete_remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        processCtxEvent("delete_local");
                    }
                })
                .setNegativeButton(R.string.video_picker_delete_cancel, null);
        dialogFragment.show(mActivity.getSupportFragmentManager(), getString(R.string.alert_dialog_tag));
    }

    @Override
    public void onSyncClicked() {
        // This follows the same Wi-Fi check and three-button choice as onSaveClicked, but for
        // upload.
        if (FileHelper.isWifiConnected(mActivity)) {
            processCtxEvent("upload_videos");
        } else {
            UnclipAlertDialogFragment dialogFragment = new UnclipAlertDialogFragment();
            dialogFragment.getBuilder(mActivity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.video_picker_sync_title)
                    .setMessage(R.string.video_picker_sync_message)
                    .setPositiveButton(R.string.video_picker_sync_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            processCtxEvent("upload_videos");
                        }
                    })
                    .setNeutralButton(R.string.video_picker_sync_neutral, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    })
                    .setNegativeButton(R.string.video_picker_delete_cancel, null);
            dialogFragment.show(mActivity.getSupportFragmentManager(), getString(R.string.alert_dialog_tag));
        }
    }

    @Override
    public void onUnsyncClicked() {
        // The dialog's plural and count use the sum of the remote and synced counts.
        int itemsNumber = mMovieSelectionAdapter.getRemoteCount() + mMovieSelectionAdapter.getSyncedCount();
        UnclipAlertDialogFragment dialogFragment = new UnclipAlertDialogFragment();
        dialogFragment.getBuilder(mActivity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getQuantityString(R.plurals.video_picker_delete_sync_title, itemsNumber, itemsNumber))
                .setMessage(getResources().getQuantityString(R.plurals.video_picker_delete_sync_message, itemsNumber))
                .setPositiveButton(R.string.video_picker_delete_remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        processCtxEvent("delete_remote");
                    }
                })
                .setNegativeButton(R.string.video_picker_delete_cancel, null);
        dialogFragment.show(mActivity.getSupportFragmentManager(), getString(R.string.alert_dialog_tag));
    }

    @Override
    public void onImportClicked() {
        ArrayList<String> selectedList = mMovieSelectionAdapter.getSelectedVideos();
        // The selected ids are looked up inside the current results, so an id no longer there is
        // dropped. Each video goes to localPaths if it has a non-empty local path, and to
        // remoteIds otherwise. For example, one downloaded clip and one cloud-only clip give one
        // entry in each list.
        RealmResults<VideoModel> selectedVideos = mCursor.where().in("id", selectedList.toArray(new String[selectedList.size()])).findAll();
        ArrayList<String> localPaths = new ArrayList<>();
        ArrayList<String> remoteIds = new ArrayList<>();
        for (VideoModel videoModel : selectedVideos) {
            if (videoModel.getLocal() != null && !videoModel.getLocal().isEmpty()) {
                localPaths.add(videoModel.getLocal());
            } else {
                remoteIds.add(videoModel.getId());
            }
        }

        Intent returnIntent = new Intent(mActivity, MovieActivityExt.class);
        returnIntent.putExtra("input", localPaths);
        returnIntent.putExtra("input_remote", remoteIds);
        // Both lists go back to the caller as RESULT_OK, and the picker closes.
        mActivity.setResult(Activity.RESULT_OK, returnIntent);
        mActivity.finish();
    }

    @Override
    public void onAddClicked() {
        // Relies on the count from the last loadCursor. With no clips, an info dialog is shown
        // instead of opening the movie editor.
        if (mClipsNumber > 0) {
            mMovieListAdapter.setSelectionEnabled(false);
            Intent editMovieIntent = new Intent(mActivity, MovieActivityExt.class);
            startActivity(editMovieIntent);
        } else {
            UnclipAlertDialogFragment dialogFragment = new UnclipAlertDialogFragment();
            dialogFragment.getBuilder(mActivity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.movie_no_clips_dialog_title)
                    .setMessage(R.string.movie_no_clips_dialog_msg)
                    .setPositiveButton(R.string.video_picker_playback_error_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialogFragment.show(mActivity.getSupportFragmentManager(), getString(R.string.alert_dialog_tag));
        }
    }

    /**
     * Hands the action and the current selection to GalleryService, then ends selection mode. The
     * selection is copied before it is cleared.
     */
    private void processCtxEvent(String event) {
        // Results come back as broadcasts that mServiceReceiver handles.
        ArrayList<String> videos = new ArrayList<>(mMovieSelectionAdapter.getSelectedVideos());
        Intent intent = new Intent(mActivity.getApplicationContext(), GalleryService.class);
        intent.putExtra("event", event);
        intent.putExtra("videos", videos);
        mActivity.getApplicationContext().startService(intent);
        setSelectionState(false);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // The state is stored for the deferral checks in loadCursor and loadAdapter. On idle, a
        // pending cursor load takes priority, because it ends in an adapter load through the
        // change listener.
        mDrawerState = newState;
        if (newState == DrawerLayout.STATE_IDLE) {
            if (mIsCursorRestart) {
                loadCursor();
            } else if (mIsAdapterRestart) {
                loadAdapter();
            }
        }
    }

    /**
     * This inner class reads the fragment's mVideosType, mCursor and listener.
     */
    private class MovieSelectionAdapterImpl extends MovieSelectionAdapter {


        public MovieSelectionAdapterImpl(Boolean is360Only, int prevSelectedNum) {
            // The first argument is true only in "selection" mode.
            super("selection".equals(mVideosType), is360Only, prevSelectedNum);
        }

        @Override
        public void onDatasetChanged(ArrayList<String> selection) {

            // Keys as used below: SAVE counts remote-only, REMOVE any local copy, SYNC local-only
            // and UNSYNC any remote copy. A video with both copies adds to REMOVE and UNSYNC.
            HashMap<Integer, Integer> result = new HashMap<>();
            result.put(VideoPickerActivity.CATEGORY_SAVE, 0);
            result.put(VideoPickerActivity.CATEGORY_REMOVE, 0);
            result.put(VideoPickerActivity.CATEGORY_SYNC, 0);
            result.put(VideoPickerActivity.CATEGORY_UNSYNC, 0);

            // For example, selecting one video with both copies and one that is only local gives
            // REMOVE 2, UNSYNC 1, SYNC 1 and SAVE 0. A record whose two paths are both empty adds
            // nothing.
            if (selection != null && selection.size() > 0) {
                RealmResults<VideoModel> selectedVideos = mCursor.where()
                        .in("id", selection.toArray(new String[selection.size()])).findAll();

                for (VideoModel video : selectedVideos) {

                    if (!video.getLocal().isEmpty() && !video.getRemote().isEmpty()) {
                        result.put(VideoPickerActivity.CATEGORY_REMOVE, result.get(VideoPickerActivity.CATEGORY_REMOVE) + 1);
                        result.put(VideoPickerActivity.CATEGORY_UNSYNC, result.get(VideoPickerActivity.CATEGORY_UNSYNC) + 1);
                    } else if (!video.getLocal().isEmpty()) {
                        result.put(VideoPickerActivity.CATEGORY_REMOVE, result.get(VideoPickerActivity.CATEGORY_REMOVE) + 1);
                        result.put(VideoPickerActivity.CATEGORY_SYNC, result.get(VideoPickerActivity.CATEGORY_SYNC) + 1);
                    } else if (!video.getRemote().isEmpty()) {
                        result.put(VideoPickerActivity.CATEGORY_UNSYNC, result.get(VideoPickerActivity.CATEGORY_UNSYNC) + 1);
                        result.put(VideoPickerActivity.CATEGORY_SAVE, result.get(VideoPickerActivity.CATEGORY_SAVE) + 1);
                    }

                }
            }

            // Deselecting the last item leaves selection mode, except in "selection" mode, where
            // leaving would finish the activity.
            if (selection.size() == 0 && !"selection".equals(mVideosType)) {
                setSelectionState(false);
            }

            // Passes the selection size, the category counts and the base class's duration sum.
            mSelectionStateUpdateListener.onSelectionUpdated(selection.size(), result, getDurationSum());
        }
    }

    @Override
    public void onClick(View v) {
        // In selection mode a tap toggles the item. Otherwise, once a query exists, it opens the
        // editor with a snapshot of the thumbnail. Each item view's tag holds its ViewHolder.
        if (mSelectionEnabled) {
            mMovieListAdapter.toggleSelection(v);
        } else if (mCursor != null) {
            MovieListAdapter.ViewHolder holder = (MovieListAdapter.ViewHolder) v.getTag();
            View view = v.findViewById(R.id.thumbnail);
            view.buildDrawingCache();
            Bitmap bitmap = view.getDrawingCache();
            startEditing(holder.mVideoData, bitmap);
            bitmap.recycle();
            view.destroyDrawingCache();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press enters selection mode and consumes the event. Drag selection is armed in
        // every case, even when selection was already on.
        boolean result = false;
        if (!mSelectionEnabled) {
            setSelectionState(true);

            result = true;
        }
        mMultiSelectionEnabled = true;
        return result;
    }

    private Runnable mAdapterTask = new Runnable() {
        @Override
        public void run() {
            // Pushes whatever mCursor currently holds, so it is always the latest query's results.
            mMovieListAdapter.updateData(mCursor);
            setEmptyViewVisibility();
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While drag selection is armed, every event other than ACTION_UP finds the visible item
        // under the finger and consumes the event, so the grid's own touch handling such as
        // scrolling does not run. ACTION_UP disarms drag selection.
        if (mMultiSelectionEnabled) {
            if (event.getAction() != MotionEvent.ACTION_UP) {
                Rect childRect = new Rect();
                v.getGlobalVisibleRect(childRect);
                // Scans only visible positions and stops at the first item hit. Y is shifted by
                // the grid's top in global coordinates, while X stays local.
                for (int i = mLayoutManager.findFirstVisibleItemPosition(); i <= mLayoutManager.findLastVisibleItemPosition(); i++) {
                    int touchX = (int) event.getX();

                    int touchY = childRect.top + (int) event.getY();

                    View itemView = mLayoutManager.findViewByPosition(i);

                    if (itemView != null && UiHelper.isInBound(itemView, touchX, touchY)) {
                        // Toggle only when the touch moves onto a different item
                        if (mCurrentView != itemView) {
                            mCurrentView = itemView;
                            mMovieListAdapter.toggleSelection(itemView);
                        }
                        break;
                    }
                }
                // For example, dragging across items A, B and back to A toggles A, then B, then A
                // again. Moving within one item toggles it only once.
                return true;
            } else {
                mMultiSelectionEnabled = false;
                mCurrentView = null;
            }
        }
        return false;
    }

    /**
     * Movie cells use 16:9 to turn their width into a height in onActivityCreated.
     */
    private final float MOVIE_ASPECT_RATIO = 16.0f / 9;

    private BroadcastReceiver mVideosAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows a toast naming the last path segment of each added URI, then runs the query
            // again.
            if (intent != null && FileHelper.ACTION_VIDEOS_ADDED.equals(intent.getAction())) {
                Parcelable[] uris = intent.getParcelableArrayExtra(FileHelper.EXTRA_URIS);
                for (Parcelable uri : uris) {
                    Toast.makeText(context, context.getString(R.string.video_picker_added, ((Uri) uri).getLastPathSegment()), Toast.LENGTH_SHORT).show();
                }
                loadCursor();
            }
        }
    };

    private BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For the listed mutation events, the service is also asked to fetch movies. The case
            // then falls into the empty default. Every event that carries an "event" extra reruns
            // the query.
            if (intent != null && intent.hasExtra("event")) {
                String error = intent.getStringExtra("error");
                switch (intent.getStringExtra("event")) {
                    case "gen_assets":
                    case "delete_local":
                    case "delete_remote":
                    case "delete_videos":
                    case "download_videos":
                    case "upload_videos": {
                        Context appContext = mActivity.getApplicationContext();
                        Intent fetchIntent = new Intent(appContext, GalleryService.class);
                        fetchIntent.putExtra("event", "fetch_movies");
                        appContext.startService(fetchIntent);
                    }
                    default: {
                    }
                }
                loadCursor();
            }
        }
    };

    @Override
    public void onPause() {
        // These pair with the registrations in onResume, so no reload is triggered while the
        // fragment is paused.
        mActivity.unregisterReceiver(mVideosAddedReceiver);
        LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).unregisterReceiver(mServiceReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The shared toolbar is set up for the type: tabs for all_videos, and a titled icon bar
        // for the others. The data request goes to GalleryService on every resume. For an unknown
        // type, the intent is sent without an "event" extra.
        TabLayout tabLayout = (TabLayout) mActivity.findViewById(R.id.toolbar_tabs_container);
        LinearLayout toolbarContainer = (LinearLayout) mActivity.findViewById(R.id.toolbar_items_container);
        TextView toolbarText = (TextView) mActivity.findViewById(R.id.toolbar_item_title);
        ImageView toolbarIcon = (ImageView) mActivity.findViewById(R.id.toolbar_item_icon);
        Intent dataIntent = new Intent(mActivity.getApplicationContext(), GalleryService.class);
        if ("all_videos".equals(mVideosType)) {
            dataIntent.putExtra("event", "fetch_videos");
            tabLayout.setTabTextColors(ContextCompat.getColor(mActivity, R.color.dark_dimmed_white), ContextCompat.getColor(mActivity, R.color.white));
            toolbarContainer.setVisibility(View.GONE);
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.setOnTabSelectedListener(mActivity);
        } else if ("clips".equals(mVideosType)) {
            tabLayout.setVisibility(View.GONE);
            toolbarContainer.setVisibility(View.VISIBLE);
            dataIntent.putExtra("event", "fetch_clips");
            toolbarIcon.setImageResource(R.drawable.ic_clips);
            toolbarText.setText("CLIPS");
        } else if ("movies".equals(mVideosType)) {
            tabLayout.setVisibility(View.GONE);
            toolbarContainer.setVisibility(View.VISIBLE);
            dataIntent.putExtra("event", "fetch_movies");
            toolbarIcon.setImageResource(R.drawable.ic_movies);
            toolbarText.setText("MOVIES");
        } else if ("selection".equals(mVideosType)) {
            tabLayout.setVisibility(View.GONE);
            toolbarContainer.setVisibility(View.VISIBLE);
            dataIntent.putExtra("event", "fetch_clips");
            toolbarIcon.setImageResource(R.drawable.ic_clips);
            toolbarText.setText("CLIPS");
            // "selection" mode re-enters selection on each resume.
            setSelectionState(true);
        }
        // Videos-added broadcasts arrive through the activity, and "com.tallefen.sync" events
        // through LocalBroadcastManager.
        mActivity.registerReceiver(mVideosAddedReceiver, VIDEOS_ADDED_FILTER);
        LocalBroadcastManager.getInstance(mActivity.getApplicationContext())
                .registerReceiver(mServiceReceiver, SYNCHRONIZE_FILTER);
        mActivity.getApplicationContext().startService(dataIntent);
    }

}
