/*
 * Runs the video editing screen. It plays a flat or 360-degree video and lets the user pick a clip
 * range on a seek box, zoom the timeline, change speed, rotate, recenter, filter and place a text
 * overlay, then hands the range and settings to a save dialog. All screen state lives in one
 * VideoActivityState; the controls are registered as its observers, and the activity mostly calls
 * its setters in response to gestures, listener callbacks and activity results. A 200 ms timer
 * polls the player and posts position updates to the UI thread, pausing and snapping back when
 * playback leaves the active range. onCreate must build or restore the state before initView,
 * which picks the video view, wires the player and registers observers in that order.
 */
package com.tallefen.engine.clip;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.tallefen.engine.BaseActivity;
import com.tallefen.engine.MediaControlBarBase;
import com.tallefen.engine.MoviePlayer;
import com.tallefen.engine.R;
import com.tallefen.engine.SphericalActivity;
import com.tallefen.engine.SphericalVideoView;
import com.tallefen.engine.UnclipVideoView;
import com.tallefen.engine.VideoActivityState;
import com.tallefen.engine.VideoFrameView;
import com.tallefen.engine.VideoStateHolder;
import com.tallefen.engine.clip.fullscreen.FullScreenMediaControlBar;
import com.tallefen.engine.clip.fullscreen.FullScreenSeekBox;
import com.tallefen.engine.clip.ui.ClipDurationControl;
import com.tallefen.engine.clip.ui.FilterBar;
import com.tallefen.engine.clip.ui.MediaControlBar;
import com.tallefen.engine.clip.ui.RecenterBar;
import com.tallefen.engine.clip.ui.SeekBox;
import com.tallefen.engine.movie.EnterTextActivity;
import com.tallefen.engine.mp4format.SphericalDataReader;
import com.tallefen.engine.mp4format.SphericalVideoV1;
import com.tallefen.engine.overlay.TextOverlayInfo;
import com.tallefen.engine.overlay.TextOverlayListener;
import com.tallefen.engine.overlay.TextOverlayView;
import com.tallefen.engine.overlay.ui.TextOverlayBar;
import com.tallefen.engine.overlay.ui.TextOverlayControl;
import com.tallefen.engine.uicommon.BlurringView;
import com.tallefen.engine.uicommon.CircularProgressView;
import com.tallefen.engine.uicommon.GenericVideoView;
import com.tallefen.engine.uicommon.PrimaryActionButton;
import com.tallefen.engine.utils.AnalyticsHelper;
import com.tallefen.engine.utils.FileHelper;
import com.tallefen.engine.utils.FilterUtil;
import com.tallefen.engine.utils.LoggingErrorHandler;
import com.tallefen.engine.utils.SeekBoxSegment;
import com.tallefen.engine.utils.ShareHelper;
import com.tallefen.engine.utils.TimeHelper;
import com.tallefen.engine.utils.UiHelper;
import com.tallefen.engine.utils.UiVisibilityHelper;
import com.tallefen.engine.utils.UnclipAlertDialogFragment;
import com.tallefen.engine.utils.VideoHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class EditVideoActivity extends BaseActivity implements MediaControlBarBase.OnSpeedUpdateListener,
        ClipDurationControl.OnDurationSetListener, SaveClipDialogFragment.ProgressListener, VideoStateHolder,
        RecenterBar.OnClickListener, FilterBar.OnClickListener, TextOverlayBar.OnClickListener, TextOverlayListener {

    /**
     * Bundle key under which the whole VideoActivityState is saved and restored, and the extra
     * under which sphericalFullScreen passes a copy of it.
     */
    public static final String STATE_KEY = "edit_video_activity_state";

    /**
     * Request codes that onActivityResult uses to tell a return from the 360-degree full-screen
     * activity apart from a return from the text entry screen.
     */
    private static final int REQUEST_CODE_SPHERICAL_FULLSCREEN = 0;
    private static final int REQUEST_CODE_TEXT_OVERLAY = 1;

    /**
     * Clip lengths in milliseconds used by onGoToFineTune: a 15000 ms clip window and a 30000 ms
     * padded window that later bounds onDurationSet.
     */
    private final int SHAREABLE_CLIP_DURATION = 15 * 1000;
    private final int SHAREABLE_CLIP_DURATION_WITH_PADDING = 30 * 1000;

    /**
     * Bundle keys for the recenter angles; these live outside mState, so onSaveInstanceState and
     * onCreate store and read them separately.
     */
    public static final String RECENTER_YAW = "recenter_yaw";
    public static final String RECENTER_PITCH = "recenter_pitch";
    public static final String RECENTER_ROLL = "recenter_roll";

    /**
     * Single observable state shared by every registered view; nearly every user action becomes a
     * setter call here, and the views redraw from it.
     */
    protected VideoActivityState mState;
    private MoviePlayer mPlayer;

    private View mVideoView;
    private VideoFrameView mVideoFrameView;
    private BlurringView mBlurringView;
    private TextOverlayView mTextOverlayView;
    private FrameLayout mVideoContainer;
    private RelativeLayout mRootLayout;
    private RelativeLayout mVideoGroup;
    private SeekBox mSeekBox;
    private FrameLayout mVideoReferenceBar;
    private PrimaryActionButton mPrimaryActionButton;
    private RecenterBar mRecenterBar;
    private FilterBar mFilterBar;
    private TextOverlayBar mTextOverlayBar;
    private TextOverlayControl mTextOverlayControl;
    private MediaControlBar mMediaControlBar;
    private FullScreenMediaControlBar mFullScreenMediaControlBar;
    private CircularProgressView mThrobber;
    private FrameLayout mClipDurationControl;
    private View mBackActionButton;

    /**
     * Set by onSystemUiVisibilityChange when the status bar appears and cleared on each new
     * touch-down, so a fling in that same gesture cannot toggle full screen.
     */
    private boolean mFlingInterrupted;
    /**
     * Guards the one-shot global layout listener so updateDimensions runs at most once from it.
     */
    private boolean mIsLayoutComplete;
    private FrameLayout mDeleteIcon;

    //Frame layout to show done check mark
    private FrameLayout mDoneAnimationControl;

    private Timer mVideoProgressUpdateTimer;

    /**
     * Output path from the launching intent, forwarded to the save dialog; it is set only when the
     * state is built from the intent.
     */
    protected String mOutput;

    /**
     * Recenter angles captured from the spherical view in onRecenterFinished and passed to the
     * save dialog; they stay 0 until a recenter is saved.
     */
    protected int mYaw;
    protected int mPitch;
    protected int mRoll;

    /**
     * Read from the configuration at creation; the side-panel slide animations run only when this
     * is true.
     */
    private boolean mIsLandscape = true;


    @Override
    public VideoActivityState getState() {
        return mState;
    }

    /**
     * Runs before onResume on return. For the full-screen 360 view it copies back position and
     * speed and clears the stopped flag that sphericalFullScreen set; for a confirmed text entry
     * it creates or updates the overlay and enters overlay tuning. Because onPause clears the
     * tuning flag, setting it here also makes onResume keep the overlay that was just entered.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SPHERICAL_FULLSCREEN) {
            // Falls back to the current values when the extras are missing.
            mState.setCurrentPositionManually(data.getIntExtra(VideoActivityState.KEY_POSITION, mState.getCurrentPosition()));
            mState.setPlaybackSpeedMultiplier(data.getDoubleExtra(VideoActivityState.KEY_PLAYBACK_SPEED, mState.getPlaybackSpeedMultiplier()));
            mState.setStopped(false);
            ((SphericalVideoView) mVideoView).onResume();

        } else if (requestCode == REQUEST_CODE_TEXT_OVERLAY && resultCode == RESULT_OK) {
            String text = data.getStringExtra("text");
            // The size defaults to 30 when the result carries none.
            float size = data.getFloatExtra("size", 30.0F);
            TextOverlayInfo textOverlayInfo = mState.getCurrentTextOverlayInfo();

            if (textOverlayInfo == null) {
                //we will new a text overlay only when user input text
                if (text != null) {
                    // A negative id means no alignment has been chosen yet, so a new overlay
                    // starts centered.
                    if (mState.getSelectedTextAlignId() < 0) {
                        mState.setSelectedTextAlignId(Gravity.CENTER);
                    }
                    mTextOverlayView.setAlignment(mState.getSelectedTextAlignId());
                    // Only flat videos report a video rectangle; the 360 view gets a null
                    // rectangle.
                    Rect rect = null;
                    if (mVideoView instanceof UnclipVideoView) {
                        rect = ((UnclipVideoView) mVideoView).getVideoRect();
                    }
                    mTextOverlayView.initTextOverlay(text, size, rect);
                }

            } else {

                // An existing overlay is kept even when no text comes back, with its string set to
                // empty.
                if (text == null) {
                    text = "";
                }

                textOverlayInfo.setTextOverlayString(text);

                if (mVideoView instanceof UnclipVideoView) {
                    Rect rect = ((UnclipVideoView) mVideoView).getVideoRect();
                    // Width and height are the rectangle's size, while right + left and bottom +
                    // top add the near margin twice: for left 100 and right 900 this stores a
                    // video width of 800 and a screen width of 1000, which is the container width
                    // when both margins are equal.
                    textOverlayInfo.setVideoWidth(rect.right - rect.left);
                    textOverlayInfo.setVideoHeight(rect.bottom - rect.top);
                    textOverlayInfo.setVideoScreenWidth(rect.right + rect.left);
                    textOverlayInfo.setVideoScreenHeight(rect.bottom + rect.top);
                }

                //overwrite this text overlay info
                mState.setCurrentTextOverlayInfo(textOverlayInfo);
                mTextOverlayView.setTextOverlay(textOverlayInfo);
            }

            // Both branches enter overlay tuning, even when no overlay was created because the
            // text was null.
            mState.setIsTextOverlayTuning(true);
            if (mIsLandscape) {
                getMoveRightAnimatorSet().start();
            }
        }
    }

    /**
     * Restores state from the bundle when there is one; otherwise builds a new state from the
     * intent: the input URI (the "input" extra if non-empty, else the intent data), clip or movie
     * flags, content URI, GoPro flag, rotation read from the "data" path and whether the file is
     * spherical. The layout is built only after mState exists, because initView and getFrameBitmap
     * read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fixed for this instance; a configuration change that recreates the activity reads it
        // again.
        mIsLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        mIsLayoutComplete = false;
        Intent intent = getIntent();
        String videoPath = "";
        if (intent != null) {
            videoPath = intent.getStringExtra("data");
        }

        if (savedInstanceState != null) {
            mState = savedInstanceState.getParcelable(STATE_KEY);
            mYaw = savedInstanceState.getInt(RECENTER_YAW);
            mPitch = savedInstanceState.getInt(RECENTER_PITCH);
            mRoll = savedInstanceState.getInt(RECENTER_ROLL);

        } else if (intent != null) {
            // Side bar width and seek box height are passed in pixels from dimension resources.
            mState = new VideoActivityState(
                    getResources().getDimensionPixelSize(R.dimen.side_bar_width),
                    getResources().getDimensionPixelSize(R.dimen.seek_box_height));

            boolean isClip = intent.getBooleanExtra("is_clip", false);
            boolean isMovie = intent.getBooleanExtra("is_movie", false);

            String input = intent.getStringExtra("input");
            Uri uri;
            if (input != null && !input.isEmpty()) {
                uri = Uri.parse(input);
            } else {
                uri = intent.getData();
            }
            mOutput = intent.getStringExtra("output");
            mState.setIsClip(isClip);
            mState.setIsMovie(isMovie);

            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                mState.setContentUri(uri);
            }

            mState.setVideoUri(FileHelper.getFileUri(this, uri));

            // Starts at normal speed unless the state already reports buffering.
            if (!mState.isBuffering()) {
                mState.setPlaybackSpeedMultiplier(1.0);
            }

            mState.setGoPro(intent.getBooleanExtra("is_gopro", false));
            // The rotation comes from the "data" extra; with no such path it is 0.
            mState.setOriginRotation(getRotation(videoPath));
            mState.setIsSpherical(isSpherical(uri));
        }



        setContentView(R.layout.activity_edit_video);

        initView();
        // getFrameBitmap decodes or extracts the frame on each call, so the frame view and the
        // filter bar each get their own bitmap.
        mVideoFrameView.setBitmap(getFrameBitmap());

        mFilterBar.setVideoFrameBitmap(getFrameBitmap());

        // With share_on_start the video is paused and the share sheet opened right away for the
        // content URI.
        if (intent != null && intent.getBooleanExtra("share_on_start", false)) {
            mState.setPlaybackSpeedMultiplier(0);
            ShareHelper.shareClip(this, mState.getContentUri());
        }
    }

    /**
     * Prefers a Base64-encoded bitmap passed in the "bitmap" extra; without it, extracts a
     * thumbnail from the file behind the video URI and logs any error through the handler.
     */
    protected Bitmap getFrameBitmap() {
        Intent intent = getIntent();
        Bitmap bitmap;
        if (intent != null && intent.hasExtra("bitmap")) {
            bitmap = FileHelper.decodeBase64(intent.getStringExtra("bitmap"));

        } else {
            bitmap = VideoHelper.getThumbnail(FileHelper.getPath(this, mState.getVideoUri()),
                    new LoggingErrorHandler(this));
        }
        return bitmap;
    }

    /**
     * Returns 0 for a null or empty path without touching any file.
     */
    protected int getRotation(String videoPath) {
        return videoPath != null && !videoPath.isEmpty() ? VideoHelper.getRotation(videoPath,
                new LoggingErrorHandler(getApplicationContext())) : 0;
    }

    protected boolean isSpherical(Uri uri) {
        return VideoHelper.isSpherical(this, uri, new LoggingErrorHandler(getApplicationContext()));
    }

    /**
     * Binds views, sets the speed limit, picks the video view and player, registers observers, and
     * installs the polling timer plus all seek box and action button listeners. setVideoView must
     * run before setPlayer and setObservers, since both read mVideoView.
     */
    protected void initView() {
        mMediaControlBar = (MediaControlBar) findViewById(R.id.media_control_bar);
        mFullScreenMediaControlBar = (FullScreenMediaControlBar) findViewById(R.id.full_screen_media_control_bar);
        mRootLayout = (RelativeLayout) findViewById(R.id.root_layout);

        mThrobber = (CircularProgressView) findViewById(R.id.video_throbber);
        mDeleteIcon = (FrameLayout) findViewById(R.id.icon_delete);
        mDoneAnimationControl = (FrameLayout) findViewById(R.id.done_animation_control);

        mVideoGroup = (RelativeLayout) findViewById(R.id.video_group);

        mClipDurationControl = (FrameLayout) findViewById(R.id.clip_duration_control);
        mSeekBox = (SeekBox) findViewById(R.id.seek_box);
        mVideoReferenceBar = (FrameLayout) findViewById(R.id.video_reference_bar);
        mPrimaryActionButton = (PrimaryActionButton) findViewById(R.id.primary_action_button);
        mRecenterBar = (RecenterBar) findViewById(R.id.recenter_bar);
        mFilterBar = (FilterBar) findViewById(R.id.filter_bar);
        mTextOverlayBar = (TextOverlayBar) findViewById(R.id.text_overlay_bar);
        mVideoContainer = (FrameLayout) findViewById(R.id.video_view_container);
        mBlurringView = (BlurringView) findViewById(R.id.blurring_view);
        mTextOverlayControl = (TextOverlayControl) findViewById(R.id.text_overlay_control);

        mBackActionButton = findViewById(R.id.back_action_button);

        //set video frame reference
        mVideoFrameView = (VideoFrameView) findViewById(R.id.video_frame);
        mBlurringView.setBlurredView(mVideoFrameView);

        View rightBar = findViewById(R.id.right_action_bar);
        if (rightBar != null) {
            ViewGroup.LayoutParams params = findViewById(R.id.right_action_bar).getLayoutParams();
            if (params != null) {
                // In full screen the right bar collapses to zero width; otherwise it takes the
                // side bar width.
                params.width = mState.getIsFullScreen()
                        ? 0
                        : getResources().getDimensionPixelOffset(R.dimen.side_bar_width);
            }
        }

        mRecenterBar.setOnClickListener(this);
        mFilterBar.setOnClickListener(this);
        mTextOverlayBar.setOnClickListener(this);
        mVideoFrameView.setBlurringView(mBlurringView);

        FullScreenSeekBox fullScreenSeekBox = (FullScreenSeekBox) findViewById(R.id.full_screen_seek_box);
        mMediaControlBar.setOnSpeedUpdateListener(this);
        mFullScreenMediaControlBar.setOnSpeedUpdateListener(this);

        // Runs before the player is prepared, so it uses whatever duration the state's current
        // segment already holds; onPrepared calls it again once the real duration is known.
        setDuration();

        if (mState.isClip() || mState.isMovie()) {
            // Opening a clip or movie points the current clip URI at the file itself, preferring
            // the content URI, so sharing works without saving first.
            mState.setCurrentClipUri(mState.getContentUri() == null
                    ? mState.getVideoUri()
                    : mState.getContentUri());
            mState.setIsFineTuning(false);
        }

        setVideoView();
        setPlayer();
        setObservers();

        // Fires after the first layout pass and removes itself. If the surface is not prepared
        // yet, onPrepared calls updateDimensions instead.
        mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mState.isSurfacePrepared() && !mIsLayoutComplete) {
                    updateDimensions();
                }
                mIsLayoutComplete = true;
                mRootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Polls every 200 ms on the timer thread from creation onward; UI work is posted to the
        // main thread.
        mVideoProgressUpdateTimer = new Timer();
        mVideoProgressUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // onDestroy nulls mPlayer and mVideoView after cancelling this timer, so a tick
                // that is already running reads each once and stops if either is gone.
                MoviePlayer player = mPlayer;
                View videoView = mVideoView;
                if (player == null || videoView == null) {
                    return;
                }
                // While playing, the posted work keeps the screen on and either records the polled
                // position or, when it is out of range, pauses and seeks.
                if (player.isPlaying()) {
                    mSeekBox.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mVideoView != null) {
                                mVideoView.setKeepScreenOn(true);
                                int currentPosition = mPlayer.getCurrentPosition();
                                int newPosition = 0;
                                boolean needNewPosition = false;
                                if (mState.getIsFineTuning()) {
                                    // Playback stays inside the active range. Going past the end,
                                    // or jumping more than 2000 ms before the start, pauses and
                                    // snaps back to the start. For a clip of 10000–25000,
                                    // positions below 8000 snap back, and 25000 snaps back.
                                    if (currentPosition < mState.getClipStartPosition() - 2000
                                            || currentPosition >= mState.getClipEndPosition()) {
                                        needNewPosition = true;
                                        newPosition = mState.getClipStartPosition();
                                    }
                                } else {
                                    // Outside fine tuning the bounds are the visible timeline
                                    // segment instead of the clip, with the same 2000 ms grace
                                    // before its start.
                                    if (currentPosition < mState.getCurrentSegment().getStartPosition() - 2000
                                            || currentPosition >= mState.getCurrentSegment().getEndPosition()) {
                                        needNewPosition = true;
                                        newPosition = mState.getCurrentSegment().getStartPosition();
                                    }
                                }
                                // The snap-back needs a prepared surface; before that the polled
                                // position is recorded as is.
                                if (needNewPosition && mState.isSurfacePrepared()) {
                                    mState.setPlaybackSpeedMultiplier(0);
                                    mState.setCurrentPositionManually(newPosition);
                                } else {
                                    mState.updateCurrentPositionFromVideo(currentPosition);

                                }
                            }
                        }
                    });
                } else {
                    // The inner null check covers a removal after this post.
                    videoView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mVideoView != null) {
                                mVideoView.setKeepScreenOn(false);
                            }
                        }
                    });
                }
            }
        }, 0, 200);

        mSeekBox.setOnManipulationListener(new SeekBox.OnManipulationListener() {
            @Override
            public void onSingleTap(int newPosition) {
                // In recenter tuning, taps outside the clip range do not seek.
                if (!mState.getIsCenterTuning() || (newPosition >= mState.getClipStartPosition()
                        && newPosition <= mState.getClipEndPosition())) {
                    mState.setCurrentPositionManually(newPosition);
                }
                // In fine tuning a tap outside the clip stretches it to the tap: with a clip of
                // 10000–25000, a tap at 5000 moves the start to 5000, and a tap at 30000 moves the
                // end to 30000 and pauses. Taps inside leave the range unchanged.
                if (mState.getIsFineTuning() && !mState.getIsCenterTuning()) {
                    if (newPosition <= mState.getClipStartPosition()) {
                        mState.setClipStartPosition(newPosition);
                    } else if (newPosition >= mState.getClipEndPosition()) {
                        mState.setClipEndPosition(newPosition);
                        mState.setPlaybackSpeedMultiplier(0);
                    }
                }
            }

            @Override
            public void onDoubleTap(int position) {
                if (position != mState.getCurrentPosition()) {
                    mState.setCurrentPositionManually(position);
                }
                // Zooms only when the current segment has child segments; the new segment is built
                // around the tapped position and its zoom level is reported.
                if (mState.getCurrentSegment().getChildSegments().size() != 0) {
                    SeekBoxSegment newSegment =
                            mState.getCurrentSegment().createChildSegmentAroundPosition(position);
                    mState.setCurrentSegment(newSegment);

                    AnalyticsHelper.sendEvent(EditVideoActivity.this,
                            "zoom_in", "timeline", (long) newSegment.getZoomLevel());

                }
            }

            // Scrubbing pauses playback, then seeks to the dragged position.
            @Override
            public void onScrub(int newPosition) {
                mState.setPlaybackSpeedMultiplier(0);
                mState.setCurrentPositionManually(newPosition);
            }

            // Dragging a handle, or the whole range in onGrab, pauses, moves the playhead to the
            // changed start or end, and clears the current clip URI.
            @Override
            public void onUpdateStart(int newPosition) {
                mState.setPlaybackSpeedMultiplier(0);
                mState.setClipStartPosition(newPosition);
                mState.setCurrentPositionManually(newPosition);
                mState.setCurrentClipUri(null);
            }

            @Override
            public void onUpdateEnd(int newPosition) {
                mState.setPlaybackSpeedMultiplier(0);
                mState.setClipEndPosition(newPosition);
                mState.setCurrentPositionManually(newPosition);
                mState.setCurrentClipUri(null);
            }

            @Override
            public void onGrab(int newStartPosition, int newEndPosition) {
                mState.setPlaybackSpeedMultiplier(0);
                mState.setClipStartPosition(newStartPosition);
                mState.setClipEndPosition(newEndPosition);
                mState.setCurrentPositionManually(newStartPosition);
                mState.setCurrentClipUri(null);
            }
        });

        fullScreenSeekBox.setOnManipulationListener(new FullScreenSeekBox.OnManipulationListener() {

            @Override
            public void onScrub(int newPosition) {
                mState.setPlaybackSpeedMultiplier(0);
                mState.setCurrentPositionManually(newPosition);
            }
        });

        // The primary button drives the three steps of clip creation: entering fine tuning,
        // saving, and sharing.
        mPrimaryActionButton.setOnActionListener(new PrimaryActionButton.OnActionListener() {
            @Override
            public void onGoToFineTune() {
                AnalyticsHelper.sendEvent(EditVideoActivity.this, "open", "edit_mode", null);

                // Remembers where the playhead was when fine tuning began.
                mState.setEventPosition(mState.getCurrentPosition());
                mState.setPlaybackSpeedMultiplier(0);
                int videoDuration = mState.getCurrentSegment().getFullDuration();
                // Asks TimeHelper for a 15 s window around the playhead inside 0 to the full
                // duration, then a 30 s padded window by the same call; the padded bounds later
                // limit onDurationSet.
                TimeHelper.TimeValuePair clipStartAndEndTime = TimeHelper.getClipStartAndEndTime(0,
                        videoDuration, mState.getCurrentPosition(), SHAREABLE_CLIP_DURATION);
                mState.setClipStartPosition(clipStartAndEndTime.startTime);
                mState.setClipEndPosition(clipStartAndEndTime.endTime);
                TimeHelper.TimeValuePair result = TimeHelper.getClipStartAndEndTime(0,
                        videoDuration, mState.getCurrentPosition(), SHAREABLE_CLIP_DURATION_WITH_PADDING);
                mState.setClipStartPositionWithPadding(result.startTime);
                mState.setClipEndPositionWithPadding(result.endTime);

                mState.setIsFineTuning(true);
            }

            @Override
            public void onSaveClip() {
                // true is passed to getTextOverlayInfo only here; onTextOverlayFinished and onEdit
                // pass false.
                TextOverlayInfo info = mTextOverlayView.getTextOverlayInfo(true);
                // A flat video with an overlay gets the overlay rendered to an image before
                // saving; 360 video skips this.
                if (!mState.isSpherical() && info != null) {
                    Rect textOverlayRect = mTextOverlayControl.getTextOverlayRect(info);
                    // The rotations are summed before taking modulo 360 because rotateRight never
                    // wraps: origin 90 plus video rotation 180 gives 270, so the video counts as
                    // vertical; 90 plus 270 gives 0, horizontal.
                    boolean verticalVideo = (mState.getOriginRotation() + mState.getVideoRotation()) % 360 == 90
                            || (mState.getOriginRotation() + mState.getVideoRotation()) % 360 == 270;
                    // The on-screen overlay corners are projected into video coordinates; only the
                    // horizontal branch uses this rectangle.
                    Rect bitmapRect = new Rect(
                            ((UnclipVideoView) mVideoView).getProjectionX(textOverlayRect.left, verticalVideo),
                            ((UnclipVideoView) mVideoView).getProjectionY(textOverlayRect.top, verticalVideo),
                            ((UnclipVideoView) mVideoView).getProjectionX(textOverlayRect.right, verticalVideo),
                            ((UnclipVideoView) mVideoView).getProjectionY(textOverlayRect.bottom, verticalVideo));

                    if (verticalVideo) {
                        mTextOverlayControl.createImageForVerticalVideo(info,
                                ((UnclipVideoView) mVideoView).getVideoRect(),
                                mPlayer.getVideoWidth(),
                                mPlayer.getVideoHeight());
                    } else {
                        mTextOverlayControl.createImageForHorizontalVideo(info, bitmapRect,
                                mPlayer.getVideoWidth(),
                                mPlayer.getVideoHeight());
                    }
                }

                mState.setPlaybackSpeedMultiplier(0);
                openEditingMode(info);

                // Clip length in whole seconds by integer division: a range of 10000–25500 reports
                // 15.
                AnalyticsHelper.sendEvent(
                        EditVideoActivity.this, "start",
                        "clip_creation",
                        (long) ((mState.getClipEndPosition() - mState.getClipStartPosition()) / 1000));
            }


            @Override
            public void onShareClip() {
                // Shares whatever the current clip URI holds; each range change above clears it.
                mState.setPlaybackSpeedMultiplier(0);
                ShareHelper.shareClip(EditVideoActivity.this, mState.getCurrentClipUri());

            }
        });


    }

    /**
     * Picks the top speed from the current segment length in ms: 30000 gives 8x, 20000 gives 4x,
     * and exactly 12000 gives 2x because each test is strictly greater.
     */
    private void setDuration() {
        long duration = getVideoDuration();
        double maxRate;
        if (duration > 24000) {
            maxRate = 8.0;
        } else if (duration > 12000) {
            maxRate = 4.0;
        } else {
            maxRate = 2.0;
        }
        mMediaControlBar.setSpeedMax(maxRate);
        mFullScreenMediaControlBar.setSpeedMax(maxRate);
    }

    /**
     * Chooses a 360 view or a flat view from the state flag and points mTextOverlayView at the 360
     * view itself or at the separate overlay control. The view is added to the container before
     * touch listeners are attached.
     */
    private void setVideoView() {
        if (mState.isSpherical()) {
            SphericalVideoView sphericalVideoView = new SphericalVideoView(this);
            // Initial heading, pitch and roll come from the file's spherical metadata when it can
            // be read; otherwise the view keeps its defaults.
            SphericalVideoV1 info = new SphericalDataReader().read(mState.getVideoUri().getPath());
            if (info != null) {
                sphericalVideoView.setOrientation(info.getInitialViewHeadingDegrees(),
                        info.getInitialPitchDegrees(),
                        info.getInitialViewRollDegrees());
            }
            mVideoView = sphericalVideoView;

            //SphericalVideoView implements TextOverlayView
            mTextOverlayView = sphericalVideoView;

        } else {
            mVideoView = new UnclipVideoView(this, null);
            mBlurringView.setListener((BlurringView.BlurringViewListener) mVideoView);
            ((UnclipVideoView) mVideoView).setVideoViewListener(new UnclipVideoView.VideoViewChangeListener() {
                @Override
                public void onVideoPrepared(float videoViewWidth, float videoViewHeight, float videoViewMeasuredWidth,
                                            float videoViewMeasuredHeight) {
                    // On prepare, a saved overlay is refitted to the current video rectangle
                    // unless overlay tuning is in progress; outside fine tuning it is loaded but
                    // hidden.
                    if (!mState.getIsTextOverlayTuning()) {
                        TextOverlayInfo info = mState.getSavedTextOverlayInfo();
                        if (info != null) {
                            Rect videoRect = ((UnclipVideoView) mVideoView).getVideoRect();
                            info = mTextOverlayControl.updateIfOrientationChanged(info, videoRect);
                            mTextOverlayControl.setTextOverlay(info);
                            if (!mState.getIsFineTuning()) {
                                mTextOverlayControl.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }


                @Override
                public void onRotated(float videoViewMeasuredWidth, float videoViewMeasuredHeight) {
                    // After a rotation the saved overlay gets the new measured size and is
                    // reapplied, hidden again outside fine tuning.
                    TextOverlayInfo info = mState.getSavedTextOverlayInfo();
                    if (info != null) {
                        info.setVideoWidth(videoViewMeasuredWidth);
                        info.setVideoHeight(videoViewMeasuredHeight);
                        mTextOverlayControl.resetInfoForOrientations();
                        mTextOverlayControl.setTextOverlay(info);
                        if (!mState.getIsFineTuning()) {
                            mTextOverlayControl.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });

            //TextOverlayControl implements TextOverlayView
            mTextOverlayView = mTextOverlayControl;
        }
        mVideoContainer.addView(mVideoView);
        setVideoViewListeners();
    }

    /**
     * A tap toggles playback; a mostly vertical fling toggles full screen on flat video outside
     * fine tuning. On 360 video the view's drag detector sees each event first.
     */
    private void setVideoViewListeners() {
        final GestureDetector gestureDetector =
                new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        togglePlayPause();
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        if (!mState.isSpherical()
                                && !mState.getIsFineTuning()
                                && !mFlingInterrupted) {
                            // Rotates the fling velocity by the view's rotation so direction is
                            // judged in the video's frame: at 90 degrees cos is 0 and sin is 1, so
                            // rotatedX is -velocityY and rotatedY is velocityX, and a sideways
                            // screen fling counts as vertical.
                            double degrees = mVideoView.getRotation();
                            double radians = Math.PI * degrees / 180;
                            double rotatedX = velocityX * Math.cos(radians) - velocityY * Math.sin(radians);
                            double rotatedY = velocityX * Math.sin(radians) + velocityY * Math.cos(radians);

                            if (Math.abs(rotatedY) > Math.abs(rotatedX)) {
                                // An upward fling (negative Y) calls setSystemUi(true), which
                                // leaves full screen; a downward one enters it.
                                setSystemUi(rotatedY < 0);
                                return true;
                            }
                        }
                        return false;
                    }
                });

        final GestureDetector dragDetector = mState.isSpherical()
                ? ((SphericalVideoView) mVideoView).getDragDetector() : null;

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each new touch clears the interruption flag, so only the gesture in progress
                // when the status bar appeared is blocked.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mFlingInterrupted = false;
                }
                if (dragDetector == null || !dragDetector.onTouchEvent(event)) {
                    //taps and flings not consumed by dragging go to the gesture detector
                    gestureDetector.onTouchEvent(event);
                }
                // Always consumes the event so the view keeps receiving the rest of the gesture.
                return true;
            }
        });
    }

    /**
     * Both view types are GenericVideoView and supply the player; the listener feeds its callbacks
     * into mState on the UI thread.
     */
    private void setPlayer() {
        mPlayer = ((GenericVideoView) mVideoView).getMoviePlayer();
        mPlayer.setListener(new MoviePlayerListener());
    }

    /**
     * Sets the seek box height: a fixed value in portrait, or for 360 video in landscape;
     * otherwise whatever UiHelper computes from the root size and the video's aspect ratio.
     */
    private void updateDimensions() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mState.setSeekBoxHeight(getResources().getDimensionPixelSize(R.dimen.edit_video_control_height));
        } else {
            if (mState.isSpherical()) {
                mState.setSeekBoxHeight(getResources().getDimensionPixelSize(R.dimen.seek_box_height));
            } else {
                float aspectRatio = mState.getVideoAspectRatio();
                if (mState.getVideoOrientation() != VideoActivityState.ORIENTATION_LANDSCAPE) {
                    // The ratio is flipped for portrait videos so it is at least 1: a 1080x1920
                    // video gives 0.5625, which becomes about 1.78, like 1920x1080.
                    aspectRatio = 1 / aspectRatio;
                }
                UiHelper.DimensionPair pair = UiHelper.getUiDimensions(this, mRootLayout.getWidth(),
                        mRootLayout.getHeight(), aspectRatio);
                mState.setSeekBoxHeight(pair.seekBoxHeight);
            }
        }
    }

    private void observeState(int id) {
        observeState(findViewById(id));
    }

    /**
     * Each registered view must implement Observer; an id missing from the current layout yields
     * null and is skipped.
     */
    private void observeState(View view) {
        if (view != null) {
            mState.addObserver((Observer) view);
        }
    }

    /**
     * Registers every view that reacts to state changes. onSaveTaskDone removes all observers and
     * calls this again, so any new observer belongs here.
     */
    private void setObservers() {
        observeState(mVideoView);
        observeState(mClipDurationControl);
        observeState(mSeekBox);
        observeState(mVideoReferenceBar);
        observeState(mPrimaryActionButton);
        observeState(mRecenterBar);
        observeState(mFilterBar);
        observeState(mTextOverlayBar);
        observeState(mTextOverlayControl);
        observeState(mDoneAnimationControl);
        observeState(mBackActionButton);
        observeState(R.id.video_frame);
        observeState(R.id.left_action_bar);
        observeState(R.id.right_action_bar);
        observeState(R.id.zoom_out_icon);
        observeState(R.id.exit_full_screen_icon);
        observeState(R.id.state_indicator_icon_container);
        observeState(R.id.full_screen_seek_box);
        observeState(R.id.media_control_bar);
        observeState(R.id.full_screen_media_control_bar);
        observeState(R.id.icon_bar_default);
        observeState(R.id.icon_bar_edit);
        observeState(R.id.video_throbber);
        observeState(R.id.recenter_scope_control);
    }

    /**
     * Any non-zero speed, including fast forward or rewind, pauses; a paused video resumes at 1x.
     */
    private void togglePlayPause() {
        double previousMultiplier = mState.getPlaybackSpeedMultiplier();
        mState.setPlaybackSpeedManually(previousMultiplier == 0 ? 1 : 0);
    }

    /**
     * setSystemUi restores whichever mode the state records. For 360 video a saved overlay is
     * reapplied here; flat video reapplies it in onVideoPrepared.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setSystemUi(!mState.getIsFullScreen());

        if (mState.isSpherical()) {
            ((SphericalVideoView) mVideoView).onResume();
        } else {
            ((UnclipVideoView) mVideoView).onResume();
        }

        // Skipped during overlay tuning, so an overlay just returned from the text screen is not
        // replaced.
        if (!mState.getIsTextOverlayTuning()) {
            if (mState.getSavedTextOverlayInfo() != null) {
                if (mVideoView instanceof SphericalVideoView) {
                    mTextOverlayView.setTextOverlay(mState.getSavedTextOverlayInfo());
                }
            } else {
                mTextOverlayView.removeTextOverlay();
            }
        }
    }

    /**
     * Pauses and leaves every tuning mode, so after a return the screen starts outside recenter,
     * filter and overlay tuning, with no pending done animation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        mDoneAnimationControl.setTag(R.id.show_done_anim_state, false);

        mState.setPlaybackSpeedMultiplier(0);
        mState.setIsCenterTuning(false);
        mState.setIsFilterTuning(false);
        mState.setIsTextOverlayTuning(false);
        if (mState.isSpherical()) {
            ((SphericalVideoView) mVideoView).onPause();
        } else {
            ((UnclipVideoView) mVideoView).onPause();
        }
    }

    private void stop() {
        ((GenericVideoView) mVideoView).stop();
    }

    /**
     * Stops the player, shows the throbber until the next onPrepared hides it, and detaches the
     * overlay listener that onStart attaches again.
     */
    @Override
    protected void onStop() {
        stop();

        if (mThrobber != null) {
            mThrobber.setVisibility(View.VISIBLE);
        }

        mTextOverlayView.setTextOverlayListener(null);

        super.onStop();
    }

    /**
     * Clears any side-panel slide left from a tuning mode, which onPause has already ended, then
     * forces observers to redraw from the state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        resetViewPosition();
        if (mState != null) {
            mState.forceUpdate();
        }
        mTextOverlayView.setTextOverlayListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putParcelable(STATE_KEY, mState);
        outState.putInt(RECENTER_YAW, mYaw);
        outState.putInt(RECENTER_PITCH, mPitch);
        outState.putInt(RECENTER_ROLL, mRoll);

        super.onSaveInstanceState(outState);
    }

    /**
     * The filter bar's listeners are removed and the video view is taken out of its container
     * before it is destroyed.
     */
    @Override
    protected void onDestroy() {

        mState.deleteObservers();
        mVideoProgressUpdateTimer.cancel();

        if (mFilterBar != null) {
            mFilterBar.removeListeners();
            mFilterBar = null;
        }

        if (mVideoView != null) {
            mVideoContainer.removeAllViews();
            GenericVideoView genericVideoView = (GenericVideoView) mVideoView;
            genericVideoView.destroy();
            mVideoView = null;
        }
        mPlayer = null;
        super.onDestroy();
    }

    /**
     * When the status bar becomes visible the state leaves full screen, and after the
     * status_bar_hide_delay setSystemUi hides the status bar again, or all system UI if the state
     * has gone full screen meanwhile; the fling flag stops the current gesture from toggling it
     * back.
     */
    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if (UiVisibilityHelper.statusBarIsVisible(visibility)) {
            mState.setIsFullScreen(false);
            mVideoProgressUpdateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                                      @Override
                                      public void run() {
                                          setSystemUi(!mState.getIsFullScreen());
                                      }
                                  }
                    );
                }
            }, getResources().getInteger(R.integer.status_bar_hide_delay));
            mFlingInterrupted = true;
        }

        // A forced state update 100 ms later lets observers lay out against the new system UI.
        // Both delays run on the polling timer, which onDestroy cancels.
        mVideoProgressUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mVideoView.post(new Runnable() {
                    @Override
                    public void run() {
                        mState.forceUpdate();
                    }
                });
            }
        }, 100);
    }

    /**
     * Back unwinds one level at a time: full screen first, then recenter, filter and overlay
     * tuning (each discarded), then fine tuning. Only at the top level does it close: a plain
     * video closes normally, while a clip or movie returns RESULT_OK with its type.
     */
    @Override
    public void onBackPressed() {
        if (mState.getIsFullScreen()) {
            mState.setIsFullScreen(false);

        } else if (mState.getIsCenterTuning()) {
            onRecenterFinished(false);

        } else if (mState.getIsFilterTuning()) {
            onFilterFinished(false);

        } else if (mState.getIsTextOverlayTuning()) {
            onTextOverlayFinished(false);

        } else if (mState.getIsFineTuning()) {
            goBackToEditing();

        } else if (!mState.isClip() && !mState.isMovie()) {
            AnalyticsHelper.sendEvent(this, "close", "video",
                    (long) (mState.getCurrentSegment().getFullDuration() / 1000));
            super.onBackPressed();

        } else {
            Intent intent = new Intent();
            intent.putExtra("current_video_type",
                    mState.isClip() ? "clips" : "movies");
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Queries the media store for the id of a video row whose data column matches the path, then
     * closes the cursor.
     */
    private void updateVideoData(String path) {
        if (path == null) {
            return;
        }
        // replace removes every double slash, not only the leading one: "//sdcard//a.mp4" becomes
        // "/sdcard/a.mp4".
        String compatiblePath = path.startsWith("//") ? path.replace("//", "/") : path;
        Cursor cur = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.VideoColumns._ID}, MediaStore.Video.VideoColumns.DATA + " LIKE ? ",
                new String[]{compatiblePath}, null);
        if (cur != null && cur.moveToFirst()) {
            cur.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID);
        }
        if (cur != null) {
            cur.close();
        }
    }

    /**
     * Receives the saved clip's URI; the reset runs on the UI thread and turns this screen into a
     * viewer for the new clip: a timeline from 0 to the clip length, playhead at 0, rotations and
     * overlays cleared, filter back to 0, and the surface unprepared until the new file fires
     * onPrepared.
     */
    @Override
    public void onSaveTaskDone(final Uri output) {
        mVideoView.post(new Runnable() {
            @Override
            public void run() {
                setSystemUi(true);
                // The segment length is the saved range: a clip of 10000–25000 gives a 0–15000
                // timeline.
                mState.setCurrentSegment(new SeekBoxSegment(null, 0,
                        mState.getClipEndPosition() - mState.getClipStartPosition()));
                mState.setCurrentPositionManually(0);
                // Observers are detached for the first resets and registered again partway
                // through; moving setObservers changes which of these updates reach the views.
                mState.deleteObservers();
                mState.getPreviousState().setOriginRotation(0);
                mState.getPreviousState().setVideoRotation(0);
                mState.setOriginRotation(0);
                mState.setVideoRotation(0);
                mState.setStopped(false);
                mState.setCurrentTextOverlayInfo(null);
                mState.setSavedTextOverlayInfo(null);
                Uri videoUri = FileHelper.getFileUri(EditVideoActivity.this, output);
                String path = FileHelper.getPath(EditVideoActivity.this, videoUri);
                updateVideoData(path);
                // The rotation is read from the new file when its path resolves; otherwise it
                // stays 0.
                if (path != null && !path.isEmpty()) {
                    mState.setOriginRotation(getRotation(path));
                }
                setObservers();
                mState.setSavedFilterId(0);
                mState.setSurfacePrepared(false);

                if (ContentResolver.SCHEME_CONTENT.equals(output.getScheme())) {
                    mState.setContentUri(output);
                }

                mState.setIsClip(true);
                mState.setVideoUri(videoUri);
                mState.setCurrentClipUri(
                        mState.getContentUri() == null ? mState.getVideoUri() : mState.getContentUri());
                mState.setIsFineTuning(false);

                // The green throbber shows until the new clip is prepared.
                mThrobber.setColor(R.color.light_green);
                mThrobber.setVisibility(View.VISIBLE);
                mTextOverlayView.removeTextOverlay();

                if (mState.isSpherical()) {
                    ((SphericalVideoView) mVideoView).resetPosition();
                }
            }
        });
    }

    /**
     * Finishes with RESULT_OK, telling the caller to show clips.
     */
    @Override
    public void onClippingDone() {
        Intent intent = new Intent();
        intent.putExtra("current_video_type", "clips");
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onError() {
        // Nothing to do.
    }

    /**
     * The stopped flag clears one second after the cancel, through the video view's message queue.
     */
    @Override
    public void onCancel() {
        mVideoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mState.setStopped(false);
            }
        }, 1000);
    }

    /**
     * Stops the player and records it in the state so observers know playback is halted.
     */
    @Override
    public void stopPlayer() {
        mPlayer.stop();
        mState.setStopped(true);
    }

    /**
     * true hides only the status bar and leaves full screen; false hides all system UI and enters
     * full screen. The state flag always ends as the opposite of the argument.
     */
    private void setSystemUi(boolean showStatusBar) {
        if (showStatusBar) {
            UiVisibilityHelper.hideStatusBar(this);
        } else {
            UiVisibilityHelper.hideAllUi(this);
        }
        mState.setIsFullScreen(!showStatusBar);
    }

    /**
     * Adds 90 with no wrap, so repeated presses give 90, 180, 270, 360, 450; readers take it
     * modulo 360.
     */
    public void rotateRight(View view) {
        mState.setVideoRotation(mState.getVideoRotation() + 90);
    }

    /**
     * Enters recenter tuning on 360 video: pauses, slides the panels right in landscape and stops
     * sensor input until onRecenterFinished resumes it.
     */
    public void reorientVideo(View view) {
        mState.setPlaybackSpeedMultiplier(0);
        mState.setIsCenterTuning(true);
        if (mIsLandscape) {
            getMoveRightAnimatorSet().start();
        }
        ((SphericalVideoView) mVideoView).pauseSensorInput();
    }

    /**
     * The filter bar opens on the saved filter, which onFilterFinished restores on cancel.
     */
    public void filterVideo(View view) {
        mFilterBar.setSelectedFilter(mState.getSavedFilterId());
        mState.setIsFilterTuning(true);

        if (mIsLandscape) {
            getMoveRightAnimatorSet().start();
        }
    }

    /**
     * With no saved overlay, opens the text screen, whose result arrives in onActivityResult;
     * otherwise starts tuning the saved overlay directly.
     */
    public void addTextOverlay(View view) {
        if (mState.getSavedTextOverlayInfo() == null) {
            Intent intent = new Intent(this, EnterTextActivity.class);
            intent.putExtra("mode", EnterTextActivity.MODE_TEXT_OVERLAY);
            intent.putExtra("spherical", mState.isSpherical());
            startActivityForResult(intent, REQUEST_CODE_TEXT_OVERLAY);
        } else {
            mState.setCurrentTextOverlayInfo(mState.getSavedTextOverlayInfo());
            mState.setIsTextOverlayTuning(true);
            if (mIsLandscape) {
                getMoveRightAnimatorSet().start();
            }
        }
    }

    /**
     * 360 video opens its own full-screen activity; flat video hides system UI and, outside fine
     * tuning, zooms the timeline out to the root segment.
     */
    public void goFullScreen(View view) {
        AnalyticsHelper.sendEvent(this, "enable", "fullscreen", 1L);
        if (mState.isSpherical()) {
            sphericalFullScreen(false);
        } else {
            setSystemUi(false);
            if (!mState.getIsFineTuning()) {
                mState.setCurrentSegment(mState.getCurrentSegment().getRootSegment());
            }
        }
    }

    /**
     * Passes a clone marked full screen so this screen's state is left as it is, and marks
     * playback stopped here; onActivityResult reads back position and speed and clears stopped.
     */
    private void sphericalFullScreen(boolean vrMode) {
        Intent intent = new Intent(this, SphericalActivity.class);
        VideoActivityState stateCopy = mState.clone();
        stateCopy.setIsFullScreen(true);
        intent.putExtra(STATE_KEY, stateCopy);
        intent.putExtra(SphericalActivity.KEY_CARDBOARD_VR_MODE, vrMode);
        startActivityForResult(intent, REQUEST_CODE_SPHERICAL_FULLSCREEN);
        mState.setStopped(true);
    }

    /**
     * Asks for confirmation; on confirm it stops playback, marks the state deleted, removes the
     * file and its media row, and leaves through the base class back handling, skipping the tuning
     * levels of onBackPressed.
     */
    public void deleteVideo(View view) {
        UnclipAlertDialogFragment dialog = new UnclipAlertDialogFragment();
        dialog.getBuilder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getQuantityString(
                        R.plurals.video_picker_delete_title, 1, 1))
                .setMessage(getResources().getQuantityString(
                        R.plurals.video_picker_delete_message, 1))
                .setPositiveButton(R.string.video_picker_delete_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsHelper.sendEvent(EditVideoActivity.this, "delete",
                                "local_videos", 1L);
                        stop();
                        mState.setIsDeleted(true);
                        String path = FileHelper.getPath(EditVideoActivity.this, mState.getVideoUri());
                        deleteVideo(path);
                        EditVideoActivity.super.onBackPressed();
                    }
                })
                .setNegativeButton(R.string.video_picker_delete_cancel, null);

        dialog.show(getSupportFragmentManager(), getString(R.string.alert_dialog_tag));
    }

    protected void deleteVideo(String path) {
        File f = new File(Uri.parse(path).getPath());
        if (f.exists()) {
            f.delete();
        }
        // The media row is matched on the exact path string, whether or not the file existed.
        getContentResolver().delete(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.VideoColumns.DATA + "=?",
                new String[]{path});
    }

    public void enableCardboardVrMode(View view) {
        if (mState.isSpherical()) {
            sphericalFullScreen(true);
        }
    }

    /**
     * Leaving full screen also turns off stereo rendering on 360 video.
     */
    public void exitFullScreen(View view) {
        AnalyticsHelper.sendEvent(this, "enable", "fullscreen", 0L);
        setSystemUi(true);
        if (mState.isSpherical()) {
            ((SphericalVideoView) mVideoView).setStereoModeEnabled(false);
        }
    }

    public void goToParentActivity(View view) {
        onBackPressed();
    }

    /**
     * Sends analytics only when the speed crosses 2x or 0, testing the branches in order so each
     * change sends at most one event: going from 1 to 4 starts fast forward, and from 4 to -2 ends
     * fast forward without starting rewind.
     */
    @Override
    public void onSpeedUpdate(double playbackSpeedMultiplier) {
        double curMul = mState.getPlaybackSpeedMultiplier();
        if (curMul < 2 && playbackSpeedMultiplier >= 2) {
            AnalyticsHelper.sendEvent(this, "start", "fast_forward", null);

        } else if (curMul >= 2 && playbackSpeedMultiplier < 2) {
            AnalyticsHelper.sendEvent(this, "end", "fast_forward", null);

        } else if (curMul >= 0 && playbackSpeedMultiplier < 0) {
            AnalyticsHelper.sendEvent(this, "start", "rewind", null);

        } else if (curMul < 0 && playbackSpeedMultiplier >= 0) {
            AnalyticsHelper.sendEvent(this, "end", "rewind", null);
        }

        mState.setPlaybackSpeedMultiplier(playbackSpeedMultiplier);
    }

    /**
     * Recenters the clip on the midpoint of the current range with the chosen duration, limited by
     * the padded bounds from onGoToFineTune: a clip of 10000–25000 has midpoint 17500. The
     * playhead jumps to the new start only when it lies outside the new range.
     */
    @Override
    public void onDurationSet(int duration) {
        mState.setPlaybackSpeedMultiplier(0);
        int clipStartTime;
        int clipEndTime;
        int eventPosition = (mState.getClipStartPosition() + mState.getClipEndPosition()) / 2;

        TimeHelper.TimeValuePair result = TimeHelper.getClipStartAndEndTime(mState.getClipStartPositionWithPadding(),
                mState.getClipEndPositionWithPadding(), eventPosition, duration);

        clipStartTime = result.startTime;
        clipEndTime = result.endTime;


        mState.setClipStartPosition(clipStartTime);
        mState.setClipEndPosition(clipEndTime);
        mState.useClipDurationPreset();
        mState.setCurrentClipUri(null);
        if (mState.getCurrentPosition() < clipStartTime || mState.getCurrentPosition() > clipEndTime) {
            mState.setCurrentPositionManually(clipStartTime);
        }
    }

    /**
     * At the root there is no parent, and the tap does nothing.
     */
    public void goToParentSegment(View view) {
        SeekBoxSegment newSegment = mState.getCurrentSegment().getParentSegment();
        if (newSegment != null) {
            mState.setCurrentSegment(newSegment);
            AnalyticsHelper.sendEvent(EditVideoActivity.this,
                    "zoom_out", "timeline", (long) newSegment.getZoomLevel());
        }
    }

    public void toggleMute(View view) {
        boolean isMuted = mState.getIsMuted();
        isMuted = !isMuted;
        // The analytics value is 1 when muting and 0 when unmuting.
        AnalyticsHelper.sendEvent(this, "mute", "audio",
                (long) (isMuted ? 1 : 0));

        mState.setIsMuted(isMuted);
    }

    public void onBackToEditing(View view) {
        goBackToEditing();
    }

    /**
     * Leaves fine tuning and drops its edits: filter back to the original, overlay removed,
     * recenter tuning off and clip URI cleared; the clip range itself stays in the state.
     */
    private void goBackToEditing() {
        AnalyticsHelper.sendEvent(this, "close", "edit_mode", null);

        mState.setSelectedFilterId(FilterUtil.Filter.ORIGINAL.getFilterId());
        mState.setSavedFilterId(FilterUtil.Filter.ORIGINAL.getFilterId());
        mState.setCurrentTextOverlayInfo(null);
        mTextOverlayView.removeTextOverlay();

        mState.setPlaybackSpeedMultiplier(0);
        mState.setIsFineTuning(false);
        mState.setIsCenterTuning(false);
        mState.setCurrentClipUri(null);
    }

    /**
     * Reads the duration from the current segment; before onPrepared creates the first segment,
     * this is whatever the state already holds.
     */
    public int getVideoDuration() {
        return mState.getCurrentSegment().getFullDuration();
    }

    /**
     * On save, the view's current rotations become the yaw, pitch and roll sent with the clip; on
     * cancel they keep their earlier values. Either way the done-animation tag records the choice,
     * tuning ends and sensor input resumes.
     */
    @Override
    public void onRecenterFinished(boolean shouldSaveChanges) {
        if (shouldSaveChanges) {
            SphericalVideoView sphericalVideoView = (SphericalVideoView) mVideoView;
            mYaw = sphericalVideoView.getRotX();
            mPitch = sphericalVideoView.getRotY();
            mRoll = sphericalVideoView.getRotZ();
        }

        mDoneAnimationControl.setTag(R.id.show_done_anim_state, shouldSaveChanges);

        mState.setIsCenterTuning(false);

        if (mIsLandscape) {
            getMoveLeftAnimatorSet().start();
        }
        ((SphericalVideoView) mVideoView).resumeSensorInput();
    }

    /**
     * Save copies the selected filter into the saved one; cancel copies the saved one back, so the
     * preview returns to the last saved filter.
     */
    @Override
    public void onFilterFinished(boolean shouldSaveChanges) {
        mDoneAnimationControl.setTag(R.id.show_done_anim_state, shouldSaveChanges);
        mState.setIsFilterTuning(false);

        if (mIsLandscape) {
            getMoveLeftAnimatorSet().start();
        }

        if (shouldSaveChanges) {
            mState.setSavedFilterId(mState.getSelectedFilterId());
        } else {
            mState.setSelectedFilterId(mState.getSavedFilterId());
        }
    }

    /**
     * On save the overlay is committed to both the saved and the current state; on cancel the last
     * saved overlay and its alignment are restored, or the overlay is removed when none was saved.
     */
    @Override
    public void onTextOverlayFinished(boolean shouldSaveChanges) {
        //set whether we should show done check mark
        mDoneAnimationControl.setTag(R.id.show_done_anim_state, shouldSaveChanges);
        mState.setIsTextOverlayTuning(false);

        if (mIsLandscape) {
            getMoveLeftAnimatorSet().start();
        }

        if(shouldSaveChanges){
            TextOverlayInfo textOverlayInfo = mTextOverlayView.getTextOverlayInfo(false);
            if(textOverlayInfo != null) {
                if(mVideoView instanceof  UnclipVideoView){
                    Rect videoRect = ((UnclipVideoView) mVideoView).getVideoRect();
                    // The overlay box is built from its position and size and tested against the
                    // video area; Rect.intersects needs real overlap, so a box only touching the
                    // edge counts as outside. With a video rect of (0,100)-(1000,700), an overlay
                    // at y 750 of height 40 spans 750–790 and is dropped.
                    Rect textOverlayRect = new Rect((int) textOverlayInfo.getTextOverlayX(),
                            (int) textOverlayInfo.getTextOverlayY(),
                            (int) (textOverlayInfo.getTextOverlayX() + textOverlayInfo.getTextOverlayWidth()),
                            (int) (textOverlayInfo.getTextOverlayY() + textOverlayInfo.getTextOverlayHeight()));
                    if(!Rect.intersects(videoRect, textOverlayRect)){
                        mTextOverlayControl.setVisibility(View.INVISIBLE);
                        textOverlayInfo = null;
                    }else {
                        textOverlayInfo.setVideoWidth(videoRect.right - videoRect.left);
                        textOverlayInfo.setVideoHeight(videoRect.bottom - videoRect.top);
                    }
                }

            }
            // A dropped overlay stores null, which clears the saved overlay.
            mState.setSavedTextOverlayInfo(textOverlayInfo);
            mState.setCurrentTextOverlayInfo(textOverlayInfo);
        }else{
            //restore the saved text overlay, or remove it if none was saved
            if(mState.getSavedTextOverlayInfo() != null){
                TextOverlayInfo textOverlayInfo = mState.getSavedTextOverlayInfo();
                mTextOverlayView.setTextOverlay(textOverlayInfo);
                mState.setSelectedTextAlignId(textOverlayInfo.getAlignment());
            }else {
                mTextOverlayView.removeTextOverlay();
            }

        }
    }

    @Override
    public void onTextOverlayAlignChanged(int alignId){
        mState.setSelectedTextAlignId(alignId);
    }

    @Override
    public void onFilterListItemClick(int filterId) {
        mState.setSelectedFilterId(filterId);
    }

    /**
     * Puts every panel moved by getMoveRightAnimatorSet back at its rest position at once, without
     * animation.
     */
    private void resetViewPosition() {
        mVideoGroup.setTranslationX(0);
        mSeekBox.setTranslationX(0);
        mVideoReferenceBar.setTranslationX(0);
        mPrimaryActionButton.setTranslationX(0);
        mPrimaryActionButton.setAlpha(1);
        if (mClipDurationControl != null) {
            mClipDurationControl.setTranslationX(0);
        }
    }


    /**
     * Slides the video group, seek box, reference bar and duration control right by the side bar
     * width, while the primary button moves twice as far and fades out; all run together for the
     * default duration.
     */
    private AnimatorSet getMoveRightAnimatorSet() {
        int duration = getResources().getInteger(R.integer.default_animation_duration);
        int width = mState.getSideBarWidth();
        ArrayList<Animator> animators = new ArrayList<Animator>();
        animators.add(ObjectAnimator.ofFloat(mVideoGroup, View.TRANSLATION_X, width));
        animators.add(ObjectAnimator.ofFloat(mSeekBox, View.TRANSLATION_X, width));
        animators.add(ObjectAnimator.ofFloat(mVideoReferenceBar, View.TRANSLATION_X, width));
        animators.add(ObjectAnimator.ofFloat(mPrimaryActionButton, View.TRANSLATION_X, width * 2));
        animators.add(ObjectAnimator.ofFloat(mPrimaryActionButton, View.ALPHA, 0));

        if (mClipDurationControl != null) {
            animators.add(ObjectAnimator.ofFloat(mClipDurationControl, View.TRANSLATION_X, width));
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(duration).playTogether(animators);
        return animatorSet;
    }

    /**
     * Reverse of the right slide: every panel back to zero offset and the button fully opaque.
     */
    private AnimatorSet getMoveLeftAnimatorSet() {
        int duration = getResources().getInteger(R.integer.default_animation_duration);
        ArrayList<Animator> animators = new ArrayList<Animator>();
        animators.add(ObjectAnimator.ofFloat(mVideoGroup, View.TRANSLATION_X, 0));
        animators.add(ObjectAnimator.ofFloat(mSeekBox, View.TRANSLATION_X, 0));
        animators.add(ObjectAnimator.ofFloat(mVideoReferenceBar, View.TRANSLATION_X, 0));
        animators.add(ObjectAnimator.ofFloat(mPrimaryActionButton, View.TRANSLATION_X, 0));
        animators.add(ObjectAnimator.ofFloat(mPrimaryActionButton, View.ALPHA, 1));

        if (mClipDurationControl != null) {
            animators.add(ObjectAnimator.ofFloat(mClipDurationControl, View.TRANSLATION_X, 0));
        }

        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.setDuration(duration).playTogether(animators);
        return animatorSet;
    }

    /**
     * Player callbacks; all but onError move to the UI thread before touching state or views.
     */
    private class MoviePlayerListener implements MoviePlayer.Listener {
        @Override
        public void onError(Throwable e) {
            // The throwable is returned in the result under extra_edit_video_error, and the
            // activity finishes as cancelled.
            Intent intent = new Intent();
            intent.putExtra("extra_edit_video_error", e);
            setResult(RESULT_CANCELED, intent);
            finish();
        }

        @Override
        public void onCompletion() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // At exactly 1x the playhead rewinds to the segment start; at any other speed
                    // it stays where playback ended. Playback pauses either way, and the control
                    // bar for the current mode is told the video ended.
                    if (mState.getPlaybackSpeedMultiplier() == 1.0) {
                        mState.setCurrentPositionManually(mState.getCurrentSegment().getStartPosition());
                    }
                    mState.setPlaybackSpeedMultiplier(0);
                    if (mState.getIsFullScreen()) {
                        mFullScreenMediaControlBar.onVideoEnd();
                    } else {
                        mMediaControlBar.onVideoEnd();
                    }
                }
            });
        }

        @Override
        public void onPrepared(final int width, final int height) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mThrobber.setVisibility(View.INVISIBLE);
                    // Width over height, so 1920x1080 gives about 1.78; equal sides count as
                    // portrait.
                    mState.setVideoAspectRatio((float) width / height);
                    mState.setVideoOrientation(width > height ? VideoActivityState.ORIENTATION_LANDSCAPE : VideoActivityState.ORIENTATION_PORTRAIT);
                    updateDimensions();
                    // An end position of 0 marks a segment never sized, so that prepare creates
                    // the root timeline from the file's duration and recomputes the speed limit;
                    // when the end is already set, the segment and zoom are kept.
                    if (mState.getCurrentSegment().getEndPosition() == 0) {
                        mState.setCurrentSegment(new SeekBoxSegment(null, 0, mPlayer.getVideoDuration()));

                        AnalyticsHelper.sendEvent(EditVideoActivity.this, "open", "video",
                                (long) (mPlayer.getVideoDuration() / 1000));
                        setDuration();
                    }
                    // Delete is offered only for content URIs not flagged as GoPro.
                    if (mState.getContentUri() != null && !mState.isGoPro()) {
                        mDeleteIcon.setVisibility(View.VISIBLE);
                    }

                    // A clip or movie uses its whole length as both the clip range and the padded
                    // bounds.
                    if (mState.isClip() || mState.isMovie()) {
                        mState.setClipStartPosition(0);
                        mState.setClipEndPosition(mPlayer.getVideoDuration());
                        mState.setClipStartPositionWithPadding(0);
                        mState.setClipEndPositionWithPadding(mPlayer.getVideoDuration());
                    }
                    mState.setSurfacePrepared(true);
                    mState.forceUpdate();
                }
            });
        }

        @Override
        public void onBufferUpdate(final int bufferEnd) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The buffer end only grows and the buffer start only moves back to the
                    // playhead, so the buffered range widens but never shrinks here.
                    if (bufferEnd > mState.getBufferEnd()) {
                        mState.setBufferEnd(bufferEnd);
                    }
                    if (mState.getCurrentPosition() < mState.getBufferStart()) {
                        mState.setBufferStart(mState.getCurrentPosition());
                    }
                }
            });
        }

        @Override
        public void onBufferedSeekStart() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The throbber shows only when nothing is buffered, that is, when start equals
                    // end.
                    if (mState.getBufferStart() == mState.getBufferEnd()) {
                        mThrobber.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        public void onBufferedSeekStop() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mThrobber.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Stores the current overlay in the state, then reopens the text screen with the text filled
     * in; the result lands in the existing-overlay branch of onActivityResult.
     */
    @Override
    public void onEdit(String text) {
        //keep the current text overlay state
        mState.setCurrentTextOverlayInfo(mTextOverlayView.getTextOverlayInfo(false));

        //start edit at TextOverlay
        Intent intent = new Intent(this, EnterTextActivity.class);
        intent.putExtra("text", text);
        intent.putExtra("mode", EnterTextActivity.MODE_TEXT_OVERLAY);
        intent.putExtra("spherical", mState.isSpherical());
        startActivityForResult(intent, REQUEST_CODE_TEXT_OVERLAY);
    }

    /**
     * Hands the save dialog the file path, output, clip range, both rotations, recenter angles,
     * the shader of the saved filter (not the one merely selected) and the overlay image path, or
     * null when there is no overlay.
     */
    protected void openEditingMode(TextOverlayInfo textOverlayInfo) {
        SaveClipDialogFragment saveClipDialogFragment = SaveClipDialogFragment.newInstance(
                FileHelper.getPath(this, getState().getVideoUri()),
                mOutput,
                getState().getClipStartPosition(),
                getState().getClipEndPosition(),
                getState().getVideoRotation(),
                getState().getOriginRotation(),
                getState().isSpherical(),
                mYaw,
                mPitch,
                mRoll,
                FilterUtil.getShaderByFilterId(this, getState().getSavedFilterId()),
                textOverlayInfo != null ? textOverlayInfo.getTextOverlayImagePath() : null);
        saveClipDialogFragment.show(getSupportFragmentManager(), getString(R.string.save_clip_dialog_tag));
    }

}
