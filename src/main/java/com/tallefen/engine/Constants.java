/*
 * Shared string keys and values used across the app. They are grouped as video extras,
 * input/output keys, video type names, action names, analytics category, action and label values,
 * local broadcast actions and extras, bundle keys, and video MIME types. Keeping them in one class
 * keeps senders and receivers of intents, broadcasts and bundles on identical strings; for
 * example, BaseActivity broadcasts RESUME_EVENT with the title under RESUME_VALUE. Every field is
 * a compile-time constant, so its value is inlined into each class that uses it.
 */
package com.tallefen.engine;

public class Constants {

    /**
     * Keys naming the video path and the is_movie, is_clip and is_gopro markers. All four strings
     * differ, so they can share one Bundle.
     */
    public static final String VIDEO_PATH_TAG = "video_path";
    public static final String IS_MOVIE_TAG = "is_movie";
    public static final String IS_CLIP_TAG = "is_clip";
    public static final String IS_GOPRO_TAG = "is_gopro";

    /**
     * INPUT_KEY_NAME and INPUT_TAG hold the same string "input", and the two output constants both
     * hold "output". A value written under one constant of a pair is therefore read back by the
     * other.
     */
    public static final String INPUT_KEY_NAME = "input";
    public static final String OUTPUT_KEY_NAME = "output";
    public static final String INPUT_TAG = "input";
    public static final String OUTPUT_TAG = "output";

    public static final String VIDEOS_TYPE_MOVIES = "movies";
    public static final String VIDEOS_TYPE_CLIPS = "clips";
    public static final String FOLDER_TITLE = "Title";

    public static final String VIDEO_ACTION = "video_action";
    public static final String VIDEO_DELETE = "video_action_delete";

    public static final String EXTRA_EDIT_VIDEO_ERROR = "extra_edit_video_error";

    /**
     * ANALYTICS_VALUE, ANALYTICS_ACTION, ANALYTICS_EVENT and ANALYTICS_LABEL are key strings. The
     * ANALYTICS_ACTION_ and ANALYTICS_LABEL_ constants below are the values that go with them.
     */
    public static final String ANALYTICS_CATEGORY = "unclip";
    public static final String ANALYTICS_VALUE = "analytics_value";
    public static final String ANALYTICS_ACTION = "analytics_action";
    public static final String ANALYTICS_EVENT = "analytics_event";
    public static final String ANALYTICS_LABEL = "analytics_label";
    /**
     * Action values are distinct lowercase strings. Several come in opposite pairs, such as
     * open/close, zoom_in/zoom_out and start/end.
     */
    public static final String ANALYTICS_ACTION_CONNECT_COMPLETE = "connect_complete";
    public static final String ANALYTICS_ACTION_DOWNLOAD_START = "download_start";
    public static final String ANALYTICS_ACTION_DOWNLOAD_COMPLETE = "download_complete";
    public static final String ANALYTICS_ACTION_LIST = "list";
    public static final String ANALYTICS_ACTION_DELETE = "delete";
    public static final String ANALYTICS_ACTION_OPEN = "open";
    public static final String ANALYTICS_ACTION_CLOSE = "close";
    public static final String ANALYTICS_ACTION_ENABLE = "enable";
    public static final String ANALYTICS_ACTION_MUTE = "mute";
    public static final String ANALYTICS_ACTION_FINISH = "finish";
    public static final String ANALYTICS_ACTION_ZOOM_IN = "zoom_in";
    public static final String ANALYTICS_ACTION_ZOOM_OUT = "zoom_out";
    public static final String ANALYTICS_ACTION_MOVE = "move";
    public static final String ANALYTICS_ACTION_SELECT = "select";
    public static final String ANALYTICS_ACTION_END = "end";
    public static final String ANALYTICS_ACTION_START = "start";
    public static final String ANALYTICS_ACTION_CANCEL = "cancel";
    /**
     * Label values come in parallel browser_ and drawer_ sets for gopro, clips, movies and all
     * videos, so only the prefix tells the two members of each pair apart.
     */
    public static final String ANALYTICS_LABEL_BROWSER_GOPRO = "browser_gopro";
    public static final String ANALYTICS_LABEL_BROWSER_CLIPS = "browser_clips";
    public static final String ANALYTICS_LABEL_BROWSER_ALL_VIDEOS = "browser_all_videos";
    public static final String ANALYTICS_LABEL_BROWSER_MOVIES = "browser_movies";
    public static final String ANALYTICS_LABEL_DRAWER_GOPRO = "drawer_gopro";
    public static final String ANALYTICS_LABEL_DRAWER_CLIPS = "drawer_clips";
    public static final String ANALYTICS_LABEL_DRAWER_MOVIES = "drawer_movies";
    public static final String ANALYTICS_LABEL_DRAWER_ALL_VIDEOS = "drawer_all_videos";
    public static final String ANALYTICS_LABEL_FULLSCREEN = "fullscreen";
    public static final String ANALYTICS_LABEL_EDIT_MODE = "edit_mode";
    public static final String ANALYTICS_LABEL_PAUSE = "pause";
    public static final String ANALYTICS_LABEL_REWIND = "rewind";
    public static final String ANALYTICS_LABEL_FAST_FORWARD = "fast_forward";
    public static final String ANALYTICS_LABEL_PLAY = "play";
    public static final String ANALYTICS_LABEL_SCRUBBING = "scrubbing";
    public static final String ANALYTICS_LABEL_TRIM_END = "trim_end";
    public static final String ANALYTICS_LABEL_TRIM_START = "trim_start";
    public static final String ANALYTICS_LABEL_TRIM_RANGE = "trim_range";
    public static final String ANALYTICS_LABEL_GOPRO = "gopro";
    public static final String ANALYTICS_LABEL_GOPRO_CAMERAS = "gopro_cameras";
    public static final String ANALYTICS_LABEL_LOCAL_VIDEOS = "local_videos";
    public static final String ANALYTICS_LABEL_VIDEO = "video";
    public static final String ANALYTICS_LABEL_AUDIO = "audio";
    public static final String ANALYTICS_LABEL_TIMELINE = "timeline";
    public static final String ANALYTICS_LABEL_CLIP_CREATION = "clip_creation";
    public static final String ANALYTICS_LABEL_LOGOUT = "logout";
    public static final String ANALYTICS_LABEL_DRAWER_HELP = "drawer_help";
    public static final String ANALYTICS_LABEL_DRAWER_SEND_FEEDBACK = "drawer_send_feedback";
    public static final String ANALYTICS_LABEL_MULTI_SELECT = "multi_select";

    /**
     * BaseActivity uses RESUME_EVENT as the broadcast action and RESUME_VALUE as the extra holding
     * the activity title. ERROR_EVENT and ERROR_VALUE follow the same action-plus-extra naming.
     */
    public static final String RESUME_EVENT = "resume_event";
    public static final String RESUME_VALUE = "resume_value";
    public static final String ERROR_EVENT = "error_event";
    public static final String ERROR_VALUE = "error_value";

    /**
     * These labels are declared after the broadcast keys but share the analytics label values, so
     * each must stay distinct from the labels above.
     */
    public static final String ANALYTICS_LABEL_DRAWER = "drawer";
    public static final String ANALYTICS_LABEL_TRAFFIC_LIGHT_TWITTER = "traffic_light_twitter";
    public static final String ANALYTICS_LABEL_TRAFFIC_LIGHT_VINE = "traffic_light_vine";
    public static final String ANALYTICS_LABEL_TRAFFIC_LIGHT_INSTAGRAM = "traffic_light_instagram";
    public static final String VIDEO_EVENT = "video_event";

    //map bundle keys
    public static final String CURRENT_VIDEO_TYPE_KEY = "current_video_type";
    /**
     * Standard MIME type strings for H.265/HEVC and H.264/AVC video, in the form Android's
     * MediaFormat and MediaCodec use.
     */
    public static final String MIMETYPE_VIDEO_HEVC = "video/hevc";
    public static final String MIMETYPE_VIDEO_AVC = "video/avc";
}
