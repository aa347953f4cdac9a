package com.tallefen.utils;

import com.tallefen.lambda.models.VideoModel;

import java.util.ArrayList;

/**
 * Helper class for toggling and registering movie selection.
 */
public abstract class MovieSelectionAdapter {
  /**
   * Maximum number of parts allowed in one movie selection, including previously selected ones.
   */
  private static final int MAX_SELECTED_MOVIE_PARTS = 30;
  /**
   * Holds video ids in selection order; it becomes null after destroy, which the null checks below
   * allow for.
   */
  private ArrayList<String> mSelectedVideos = new ArrayList<>();
  private int mSelected360Count;
  private int mSelectedNon360Count;
  private int mSelectedLocalCount;
  private int mSelectedRemoteCount;
  private int mSelectedSyncedCount;
  private long mDurationSum;
  private Boolean mIs360Only;
  private boolean mIsMovieSelector;
  /**
   * Parts already in the movie count against MAX_SELECTED_MOVIE_PARTS together with the new
   * selection.
   */
  private int mPrevSelectedNum;

  /**
   * Standard constructor.
   */
  public MovieSelectionAdapter(boolean isMovieSelector, Boolean is360Only, int prevSelectedNum) {
    mIs360Only = is360Only;
    mIsMovieSelector = isMovieSelector;
    mPrevSelectedNum = prevSelectedNum;
  }

  /**
   * Initial steps towards selection mode switch.
   */
  public void init(boolean selectionEnabled) {
    // Cleaning up counters if selection turned off.
    if (!selectionEnabled) {
      mSelected360Count = 0;
      mSelectedNon360Count = 0;
      mSelectedLocalCount = 0;
      mSelectedRemoteCount = 0;
      mSelectedSyncedCount = 0;
    }
    mSelectedVideos.clear();
    mDurationSum = 0;
  }

  /**
   * Registers a selected video and updates the counters.
   */
  public void add(String videoId, VideoModel video) {
    // Guard for invalid model objects.
    if (video.is360() != null) {
      // Register selected 360/non-360 object for later validation.
      if (video.is360()) {
        mSelected360Count++;
      } else {
        mSelectedNon360Count++;
      }
      // Counting storage locations.
      if (!video.getLocal().isEmpty()) {
        if (!video.getRemote().isEmpty()) {
          mSelectedSyncedCount++;
        } else {
          mSelectedLocalCount++;
        }
      } else if (!video.getRemote().isEmpty()) {
        mSelectedRemoteCount++;
      }
      mSelectedVideos.add(video.getId());
      mDurationSum += video.getDuration();
    }
  }

  /**
   * Unregisters a selected video and updates the counters.
   */
  public void remove(VideoModel video) {
    // Guard for non-initialized list state.
    if (mSelectedVideos != null && !mSelectedVideos.isEmpty()
        && video != null && video.is360() != null) {
      // Decrementing 360/non-360 counter.
      if (video.is360()) {
        mSelected360Count--;
      } else {
        mSelectedNon360Count--;
      }
      // Decrementing storage location counters.
      if (!video.getLocal().isEmpty()) {
        if (!video.getRemote().isEmpty()) {
          mSelectedSyncedCount--;
        } else {
          mSelectedLocalCount--;
        }
      } else if (!video.getRemote().isEmpty()) {
        mSelectedRemoteCount--;
      }
      mDurationSum -= video.getDuration();
      // Removes by value, since the argument is a String and not an index.
      mSelectedVideos.remove(video.getId());
    }
  }

  /**
   * @return true if the video's 360 kind conflicts with the current selection.
   */
  public boolean isSelectionDisabled(VideoModel video) {
    // Throws a NullPointerException if the video's 360 flag is null, because is360 is unboxed.
    return mSelectedVideos != null && !mSelectedVideos.isEmpty() && video != null && mIsMovieSelector
        && ((video.is360() && mSelectedNon360Count > 0)
        || (!video.is360() && mSelected360Count > 0));
  }

  /**
   * @return true if the whole list has to be redrawn after a selection change.
   */
  public boolean isInvalidationRequired() {
    // Triggers one step before the limit, e.g. with 20 earlier parts and 9 selected, 29 >= 29, so
    // the whole list redraws before items turn unselectable.
    return (mIsMovieSelector && mSelectedNon360Count == 0 && mSelected360Count == 0) ||
        (mIsMovieSelector && MAX_SELECTED_MOVIE_PARTS - 1 <= (mPrevSelectedNum + mSelectedVideos.size()));
  }

  /**
   * Verifies if video is selectable for each selection mode.
   *
   * @return true if item is selectable, false otherwise.
   */
  public boolean isSelectable(VideoModel video, Boolean is360) {
    // 360 flag is not flushed=don't let select.
    return !(
        // Validating for MODE_MOVIE_SELECTOR.
        (mIsMovieSelector && is360 == null)
            // Validating for MAX_SELECTED_MOVIE_PARTS.
            || (mIsMovieSelector && MAX_SELECTED_MOVIE_PARTS <= (mPrevSelectedNum + mSelectedVideos.size()) && !mSelectedVideos.contains(video.getId()))
            // Case when 360 was selected, 360 could be continued to select, but regular not.
            || (mIsMovieSelector && mSelected360Count > 0 && !is360)
            // Case when regular was selected, regular could be continued to select, but 360 not.
            || (mIsMovieSelector && mSelectedNon360Count > 0 && is360))
        // Checking if class has additional threshold on selectable item(s).
        && (!(mIsMovieSelector && mIs360Only != null) || mIs360Only.equals(is360));
  }

  /**
   * Verifies if item is selected or not.
   *
   * @return true if item is selected, false otherwise.
   */
  public boolean isSelected(VideoModel video) {
    // Using initialized array against NPE and unexpected exceptions.
    return mSelectedVideos != null && !mSelectedVideos.isEmpty() ? mSelectedVideos.contains(video.getId()) : false;
  }

  /**
   * Cleaning up our counters and array.
   */
  public void destroy() {
    // Resetting instance.
    if (mSelectedVideos != null) {
      mSelectedVideos.clear();
      mSelectedVideos = null;
    }
    mSelected360Count = 0;
    mSelectedNon360Count = 0;
    mSelectedLocalCount = 0;
    mSelectedRemoteCount = 0;
    mSelectedSyncedCount = 0;
  }

  /**
   * Selection results.
   */
  public ArrayList<String> getSelectedVideos() {
    return mSelectedVideos;
  }

  public int getSyncedCount() {
    return mSelectedSyncedCount;
  }

  public int getLocalCount() {
    return mSelectedLocalCount;
  }

  public int getRemoteCount() {
    return mSelectedRemoteCount;
  }

  public long getDurationSum() {
    return mDurationSum;
  }

  public void notifyDatasetChanged() {
    onDatasetChanged(mSelectedVideos);
  }

  public abstract void onDatasetChanged(ArrayList<String> selected);
}
