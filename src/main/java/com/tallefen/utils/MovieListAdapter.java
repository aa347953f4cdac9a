/*
 * Shows a Realm collection of VideoModel rows in a RecyclerView. Each bind sets the duration text,
 * loads a thumbnail through Picasso (from a remote keyframe URL or a local thumbnail request), and
 * sets the 360, local and remote badges, the selection checkbox, the overlay and the progress
 * animations. Selection rules and counters live in MovieSelectionAdapter. This class asks it
 * whether a row is selectable or selected, and reports toggles to it. When a video's 360 flag is
 * unknown, a background task computes it and writes it to Realm, keyed by the row view so that
 * rebinding that view cancels the earlier task.
 */
package com.tallefen.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.photos.views.AnimatedView;
import com.squareup.picasso.Picasso;
import com.tallefen.R;
import com.tallefen.UnclipApplicationBase;
import com.tallefen.engine.utils.LoggingErrorHandler;
import com.tallefen.engine.utils.TimeHelper;
import com.tallefen.lambda.models.VideoModel;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;

import java.util.HashMap;

/**
 * Adapter for the main movie list
 */
public class MovieListAdapter extends RealmRecyclerViewAdapter<VideoModel, MovieListAdapter.ViewHolder> {
  /**
   * Background color applied to each row's selection overlay.
   */
  private int mColor;
  /**
   * Drawable resource used as the checkbox button.
   */
  private int mCheckbox;
  /**
   * Row height in pixels. It is applied only when greater than zero, so zero or less keeps the
   * layout's own height.
   */
  private int mMovieItemHeight;
  /**
   * Loaded from slide_out_filter_animation and started on the local badge when remote processing
   * begins.
   */
  private Animation mFadeInAnimation;
  private Picasso mPicassoLoader;
  /**
   * Keyed by row view rather than position, because RecyclerView reuses views. The entry for a
   * view is replaced on each bind that starts a task.
   */
  private HashMap<View, Validate360Task> asyncTasks = new HashMap<>();
  private LayoutInflater mInflater;
  private final MovieSelectionAdapter mSelectionAdapter;
  private final View.OnLongClickListener mLongClickListener;
  private final View.OnClickListener mClickListener;
  /**
   * When true, durations are formatted with letters; otherwise with colons.
   */
  private boolean mIsClipAdapter;
  /**
   * Controls checkbox visibility on every bind. It changes only through setSelectionEnabled.
   */
  private boolean mSelectionEnabled;

  /**
   * Custom ViewHolder that takes care of our module's domain logic.
   */
  public static class ViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.duration)
    TextView mDuration;
    @BindView(R.id.thumbnail)
    ImageView mThumb;
    @BindView(R.id.sphere)
    ImageView mIcon360;
    @BindView(R.id.local)
    ImageView mLocalIcon;
    @BindView(R.id.remote)
    ImageView mRemoteIcon;
    @BindView(R.id.checkbox)
    CheckBox mCheckBox;
    @BindView(R.id.overlay)
    View mOverlay;
    @BindView(R.id.local_anim)
    AnimatedView mLocalProgress;
    @BindView(R.id.remote_anim)
    AnimatedView mRemoteProgress;
    @BindView(R.id.container)
    View mContainer;
    /**
     * The model bound last. toggleSelection reaches it through the item view's tag.
     */
    public VideoModel mVideoData;

    ViewHolder(View itemView) {
      super(itemView);

      // Binding here fills all the annotated fields before onCreateViewHolder touches mOverlay and
      // mCheckBox.
      ButterKnife.bind(this, itemView);
    }

    /**
     * Cancels a pending thumbnail load and releases the thumbnail image.
     */
    void cleanup() {
      // Cancelling first stops a slow load from landing in a view that now shows a different
      // video.
      Picasso.with(mThumb.getContext()).cancelRequest(mThumb);
      mThumb.setImageDrawable(null);
    }
  }

  /**
   * {@link AsyncTask} for validating if video is 360.
   */
  private class Validate360Task extends AsyncTask<Void, Void, Void> {
    /**
     * The application context, so a running task does not hold an activity.
     */
    private Context mContext;
    private String mVideoId;

    /**
     * Standard constructor.
     */
    Validate360Task(Context context, String videoId) {
      mContext = context;
      mVideoId = videoId;
    }

    @Override
    protected Void doInBackground(Void... params) {
      Realm localDb = Realm.getDefaultInstance();

      // Updating DB with non-nullable 360 property value.
      VideoModel video = localDb.where(VideoModel.class).equalTo("id", mVideoId).findFirst();
      // Runs off the UI thread with its own Realm instance, since Realm instances cannot be shared
      // across threads; findFirst returns null if the id no longer exists, and then there is
      // nothing to check. getLocal must hold a parseable URI.
      if (video == null) {
        localDb.close();
        return null;
      }
      Uri videoUri = Uri.parse(video.getLocal());
      // Errors during the check go to a LoggingErrorHandler rather than being thrown.
      boolean isSpherical = VideoHelperExt.isSpherical(mContext, videoUri, new LoggingErrorHandler(mContext.getApplicationContext()));
      // Realm allows writes to managed objects only inside a transaction. The instance is closed
      // afterwards because each getDefaultInstance call has to be matched by a close.
      localDb.beginTransaction();
      video.set360(isSpherical);
      localDb.commitTransaction();
      localDb.close();

      return null;
    }
  }

  /**
   * Standard constructor
   */
  public MovieListAdapter(Context context, OrderedRealmCollection<VideoModel> movies,
                          MovieSelectionAdapter selectionAdapter, String videosType,
                          View.OnLongClickListener longClickListener,
                          View.OnClickListener clickListener, int color,
                          int checkbox, int movieItemHeight) {
    // The third argument turns on auto-update, so changes to the collection, including the 360
    // flag written by Validate360Task, notify the adapter.
    super(context, movies, true);
    // The application object has to be an UnclipApplicationBase, or this cast throws.
    mPicassoLoader = ((UnclipApplicationBase) context.getApplicationContext()).getImageLoader();
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Compares against index 1 of VIDEOS_TYPE_OPTION_VALUES ("clips"). A null videosType yields
    // false.
    mIsClipAdapter = Constants.VIDEOS_TYPE_OPTION_VALUES[1].equals(videosType);
    mSelectionAdapter = selectionAdapter;
    mLongClickListener = longClickListener;
    mClickListener = clickListener;
    mSelectionEnabled = false;
    mFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_filter_animation);
    mColor = color;
    mCheckbox = checkbox;
    mMovieItemHeight = movieItemHeight;
  }

  @Override
  public void setHasStableIds(boolean hasStableIds) {
    // The argument is ignored, and stable ids are always on.
    super.setHasStableIds(true);
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Passing parent with false gives the view layout params without attaching it, which the
    // height override below relies on.
    View view = mInflater.inflate(R.layout.movie_list_item, parent, false);

    if (mMovieItemHeight > 0) {
      ViewGroup.LayoutParams params = view.getLayoutParams();
      params.height = mMovieItemHeight;
      view.setLayoutParams(params);
    }

    ViewHolder holder = new ViewHolder(view);
    // The color and drawable are the same for every row, so they are set once per holder rather
    // than on each bind.
    holder.mOverlay.setBackgroundColor(mColor);
    holder.mCheckBox.setButtonDrawable(mCheckbox);

    return holder;
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, int position) {
    // Guard for missing data.
    if (getData() != null) {
      holder.mVideoData = getData().get(position);
      holder.itemView.setOnLongClickListener(mLongClickListener);
      holder.itemView.setOnClickListener(mClickListener);
      // Tagging the row with its holder lets the shared click listeners pass the view to
      // toggleSelection.
      holder.itemView.setTag(holder);

      // Setting duration, rounded to the second.
      long duration = holder.mVideoData.getDuration().longValue();
      holder.mDuration.setText(mIsClipAdapter ?
          TimeHelper.displayRoundedWithLetters(duration) :
          TimeHelper.displayRoundedWithColons(duration));

      // Loading thumbnail for the main thumbnail image view.
      String localPath = holder.mVideoData.getLocal();
      String remotePath = holder.mVideoData.getRemote();

      // Cancel previous async task, if any.
      Validate360Task previousAsyncTask = asyncTasks.get(holder.itemView);
      // The earlier task for this recycled view may belong to another video. Cancelling it keeps
      // tasks from piling up.
      if (previousAsyncTask != null) {
        previousAsyncTask.cancel(true);
      }

      // A row with both paths empty also takes the local branch.
      boolean onlyRemote = localPath.isEmpty() && !remotePath.isEmpty();
      if (onlyRemote) {
        // The remote path must contain "?", or substring receives -1 and throws. Example:
        // "a/v.mp4?s=1" becomes "a/v.mp4-keyframe.jpg?s=1".
        int paramIndex = remotePath.indexOf("?");
        String videoThumbPath = remotePath.substring(0, paramIndex) + "-keyframe.jpg" +
            remotePath.substring(paramIndex, remotePath.length());

        mPicassoLoader.load(videoThumbPath)
            .fit().centerCrop()
            .placeholder(R.drawable.thumbnail_default)
            .error(R.drawable.thumbnail_default)
            .into(holder.mThumb);
      } else {
        // Local thumbnails go through the app's thumbnail request handler, using its scheme prefix
        // plus the path of the local URI.
        mPicassoLoader.load(UnclipApplicationBase.ThumbsRequestHandler.THUMB_REQUEST_DB + ":" + Uri.parse(localPath).getPath())
            .fit().centerCrop()
            .placeholder(R.drawable.thumbnail_default)
            .error(R.drawable.thumbnail_default)
            .into(holder.mThumb);
      }

      // Showing 360 badge if applicable.
      Boolean is360 = holder.mVideoData.is360();
      // Rows the selection rules reject are dimmed to half opacity but still shown.
      if (is360 != null) {
        boolean selectable = mSelectionAdapter.isSelectable(holder.mVideoData, is360);
        holder.mContainer.setAlpha(selectable ? 1.f : 0.5f);
        holder.mIcon360.setVisibility(is360 ? View.VISIBLE : View.GONE);
      } else if (!localPath.isEmpty()) {
        // Resolving the 360 flag in the background.
        Validate360Task newAsyncTask = new Validate360Task(context.getApplicationContext(), holder.mVideoData.getId());
        asyncTasks.put(holder.itemView, newAsyncTask);
        // SERIAL_EXECUTOR runs the checks one at a time, in the order they were queued.
        newAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
      }

      // Showing local badge if applicable.
      holder.mLocalIcon.setVisibility(localPath.isEmpty() ? View.GONE : View.VISIBLE);

      // Showing remote badge if applicable.
      holder.mRemoteIcon.setVisibility(remotePath.isEmpty() ? holder.mVideoData.isUpdating() ? View.INVISIBLE : View.GONE : View.VISIBLE);

      // Checking if selection is enabled and item is selected.
      holder.mCheckBox.setVisibility(mSelectionEnabled ? View.VISIBLE : View.GONE);
      boolean checked = mSelectionAdapter.isSelected(holder.mVideoData);
      holder.mCheckBox.setChecked(checked);
      // Keeps the overlay and scale in line with the checkbox for reused views.
      setChecked(holder, checked);

      // Checking for remote and local video progress icons
      boolean localProcessing = localPath.isEmpty() && holder.mVideoData.isUpdating();
      boolean remoteProcessing = remotePath.isEmpty() && holder.mVideoData.isUpdating();

      // The current visibility is checked first, so rebinding does not restart an animation that
      // is already showing.
      if (localProcessing && holder.mLocalProgress.getVisibility() != View.VISIBLE) {
        holder.mLocalProgress.show();
      } else if (!localProcessing && holder.mLocalProgress.getVisibility() == View.VISIBLE) {
        holder.mLocalProgress.hide();
      }

      if (remoteProcessing && holder.mRemoteProgress.getVisibility() != View.VISIBLE) {
        holder.mLocalIcon.startAnimation(mFadeInAnimation);
        holder.mRemoteProgress.show();
      } else if (!remoteProcessing && holder.mRemoteProgress.getVisibility() == View.VISIBLE) {
        holder.mRemoteProgress.hide();
      }
    }
  }

  /**
   * Checks for items count
   *
   * @return true if list is empty
   */
  public boolean isEmpty() {
    // Counts the bound collection, so a missing collection reads as empty.
    return getItemCount() <= 0;
  }

  @Override
  public void onViewRecycled(ViewHolder holder) {
    super.onViewRecycled(holder);
    // Frees the thumbnail when a row leaves the screen, not only when it is rebound.
    holder.cleanup();
  }

  /**
   * Releases the async tasks and the selection state.
   */
  public void clear() {
    // Ends the adapter's use. Binds after this read asyncTasks, which is then null.
    if (asyncTasks != null) {
      asyncTasks.clear();
      // Nullifying.
      asyncTasks = null;
    }
    mSelectionAdapter.destroy();
    // Suggesting GC;
    System.gc();
  }

  /**
   * Enables/disables selection.
   */
  public void setSelectionEnabled(boolean enabled) {
    mSelectionEnabled = enabled;
    // Turning selection on or off resets the selected list and duration. Counters are reset only
    // when turning off.
    mSelectionAdapter.init(enabled);
    // Rebinds every row so checkboxes appear or hide.
    notifyDataSetChanged();
  }

  /**
   * Toggles and registers item selection based on the selection mode.
   */
  public void toggleSelection(View view) {
    ViewHolder holder = (ViewHolder) view.getTag();
    // Selectability uses the model's current 360 flag, so rows whose flag is still null cannot be
    // toggled in movie-selector mode.
    if (holder != null && mSelectionAdapter.isSelectable(holder.mVideoData, holder.mVideoData.is360())) {
      // Read before the change. For example, with nothing selected it is true, so the first pick
      // redraws every row and dims the incompatible ones.
      boolean invalidationRequired = mSelectionAdapter.isInvalidationRequired();
      holder.mCheckBox.toggle();
      boolean checked = holder.mCheckBox.isChecked();
      if (checked) {
        mSelectionAdapter.add(holder.mVideoData.getId(), holder.mVideoData);
        setChecked(holder, true);
      } else {
        mSelectionAdapter.remove(holder.mVideoData);
        setChecked(holder, false);
        // Read again after removal, so dropping the last selected item redraws the rows that had
        // been dimmed.
        invalidationRequired = mSelectionAdapter.isInvalidationRequired();
      }
      if (invalidationRequired) {
        notifyDataSetChanged();
      }
      // Passes the updated id list to the subclass after every toggle.
      mSelectionAdapter.notifyDatasetChanged();
    }
  }

  /**
   * Selected rows show the overlay and shrink to 80% over 100 ms. Unselected rows hide it and
   * return to full size.
   */
  private void setChecked(ViewHolder holder, boolean checked) {
    if (checked) {
      holder.mOverlay.setVisibility(View.VISIBLE);
      holder.mContainer.animate().scaleX(0.8f).scaleY(0.8f).setDuration(100);
    } else {
      holder.mOverlay.setVisibility(View.GONE);
      holder.mContainer.animate().scaleX(1.f).scaleY(1.f).setDuration(100);
    }
  }
}
