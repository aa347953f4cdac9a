/*
 * Holds the string keys and values shared by the app's code: intent extras, a view tag key,
 * analytics category, action and label names, SharedPreferences keys and the video-type
 * identifiers. The classes shown only read these values. VIDEOS_TYPE_OPTION_VALUES is read by
 * position, so the order of its entries is part of its contract.
 */
package com.tallefen.utils;

/**
 * Application level constants
 */
public class Constants {
  /**
   * Intent extra key for a video editing error
   */
  public static final String EXTRA_EDIT_VIDEO_ERROR = "extra_edit_video_error";

  /**
   * Tag key for a video path
   */
  public static final String VIDEO_PATH_TAG = "video_path";

  /**
   * GoPro related constants
   */
  public static final String EXTRA_GOPRO_NAME = "extra_name";
  /**
   * Intent extra keys that go with EXTRA_GOPRO_NAME: one for local videos and one for remote
   * videos.
   */
  public static final String EXTRA_GOPRO_LOCAL_VIDEOS = "extra_local_videos";
  public static final String EXTRA_GOPRO_REMOTE_VIDEOS = "extra_remote_videos";

  /**
   * Analytics category constants
   */
  public static final String ANALYTICS_CATEGORY = "unclip";
  /**
   * Action names that are sent under ANALYTICS_CATEGORY.
   */
  public static final String ANALYTICS_ACTION_OPEN = "open";
  public static final String ANALYTICS_ACTION_CLOSE = "close";
  public static final String ANALYTICS_ACTION_SELECT = "select";
  public static final String ANALYTICS_ACTION_DELETE = "delete";
  public static final String ANALYTICS_ACTION_LIST = "list";
  public static final String ANALYTICS_ACTION_CONNECT_COMPLETE = "connect_complete";
  public static final String ANALYTICS_ACTION_ENABLE = "enable";
  public static final String ANALYTICS_ACTION_DOWNLOAD_START = "download_start";
  public static final String ANALYTICS_ACTION_DOWNLOAD_COMPLETE = "download_complete";

  /**
   * Analytics label constants
   */
  public static final String ANALYTICS_LABEL_DRAWER = "drawer";
  /**
   * Label names that tell apart which drawer entry, browser view or feature an analytics event
   * came from.
   */
  public static final String ANALYTICS_LABEL_DRAWER_ALL_VIDEOS = "drawer_all_videos";
  public static final String ANALYTICS_LABEL_DRAWER_MOVIES = "drawer_movies";
  public static final String ANALYTICS_LABEL_DRAWER_CLIPS = "drawer_clips";
  public static final String ANALYTICS_LABEL_DRAWER_GOPRO = "drawer_gopro";
  public static final String ANALYTICS_LABEL_DRAWER_SEND_FEEDBACK = "drawer_send_feedback";
  public static final String ANALYTICS_LABEL_DRAWER_HELP = "drawer_help";
  public static final String ANALYTICS_LABEL_LOGOUT = "logout";
  public static final String ANALYTICS_LABEL_BROWSER_ALL_VIDEOS = "browser_all_videos";
  public static final String ANALYTICS_LABEL_BROWSER_MOVIES = "browser_movies";
  public static final String ANALYTICS_LABEL_BROWSER_CLIPS = "browser_clips";
  public static final String ANALYTICS_LABEL_BROWSER_GOPRO = "browser_gopro";
  public static final String ANALYTICS_LABEL_GOPRO = "gopro";
  public static final String ANALYTICS_LABEL_MULTI_SELECT = "multi_select";
  public static final String ANALYTICS_LABEL_GOPRO_CAMERAS = "gopro_cameras";
  public static final String ANALYTICS_LABEL_LOCAL_VIDEOS = "local_videos";

  /**
   * SharedPreferences storage key for videos type.
   */
  public static final String PREF_VIDEOS_TYPE_KEY = "videos_type";
  /**
   * SharedPreferences storage key for coach marks viewed.
   */
  public static final String PREF_COACH_MARKS_VIEWED_KEY = "coach_marks_viewed";

  /**
   * Constants identifying the videos type.
   */
  public static final String VIDEOS_TYPE_ALL_VIDEOS = "all_videos";
  /**
   * The "selection" type is not in VIDEOS_TYPE_OPTION_VALUES below.
   */
  public static final String VIDEOS_TYPE_SELECTION = "selection";
  public static final String VIDEOS_TYPE_GOPRO_VIDEOS = "gopro_videos";
  /**
   * Index 1 holds the literal "clips", and MovieListAdapter compares against that index to decide
   * whether it shows clips. Reordering the entries changes that check.
   */
  public static final String[] VIDEOS_TYPE_OPTION_VALUES = {
      VIDEOS_TYPE_ALL_VIDEOS,
      "clips",
      VIDEOS_TYPE_GOPRO_VIDEOS};
}
