/*
 * Holds the whole observable playback and editing state of one video screen: source URIs, clip
 * bounds, buffering range, position, speed, rotation, layout sizes and several tuning modes. Every
 * mutator except setVideoOrientation and useClipDurationPreset stores its value and calls
 * scheduleNotification. That call merges a burst of changes into one Observable notification,
 * posted 5 ms later on the calling thread's Looper. After observers run, a Parcel-based clone is
 * kept as the previous state, so observers can compare current values with those of the last
 * notification. One Parcel format serves both saving and cloning, so writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.tallefen.engine;

import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.tallefen.engine.overlay.TextOverlayInfo;
import com.tallefen.engine.utils.SeekBoxSegment;

import java.util.Observable;

/**
 * Extends java.util.Observable, whose notifyObservers reaches observers only after setChanged,
 * which the posted runnable calls; implements Parcelable so the state can be written into a Bundle
 * or Intent and copied by clone.
 */
public class VideoActivityState extends Observable implements Parcelable {
    /**
     * Guard that keeps at most one delayed notification pending; set in scheduleNotification and
     * cleared when the runnable runs. It is not parcelled, so a clone always starts with false.
     */
    private boolean mNotificationScheduled = false;

    public static final int ORIENTATION_LANDSCAPE = 0x01;
    public static final int ORIENTATION_PORTRAIT = 0x02;

    /**
     * Keys are built from the fully qualified class name, giving for example
     * "com.tallefen.engine.VideoActivityState.POSITION", which keeps them distinct from keys of
     * other classes.
     */
    public static final String KEY_POSITION = VideoActivityState.class.getName() + ".POSITION";
    public static final String KEY_PLAYBACK_SPEED = VideoActivityState.class.getName() + ".PLAYBACK_SPEED";


    /**
     * Set only by useClipDurationPreset and reset to false after each notification, so observers
     * see it true only during the notification that follows the call; it is not written to the
     * Parcel.
     */
    private boolean mClipDurationPresetWasUsed = false;
    /**
     * True after setPlaybackSpeedManually, false after setPlaybackSpeedMultiplier; not parcelled,
     * so a restored or cloned state reads false.
     */
    private boolean mPlaybackSpeedManual = false;

    private Uri mVideoUri   = null;
    private Uri mContentUri = null;

    private boolean mIsClip   = false;
    private boolean mIsMovie  = false;

    private boolean mIsFineTuning    = false;
    private boolean mIsCenterTuning  = false;
    private boolean mIsFilterTuning = false;
    private int mSelectedFilterId = 0;
    private int mSavedFilterId = 0;
    private boolean mIsTextOverlayTuning = false;
    private int mSelectedTextAlignId = -1;
    private TextOverlayInfo mSavedTextOverlayInfo = null;
    private TextOverlayInfo mCurrentTextOverlayInfo = null;


    private boolean mIsMuted = false;

    /**
     * Stays 0 until one of the two speed setters runs; only whole numbers can reach it through
     * setPlaybackSpeedManually, because that method takes an int.
     */
    private double mPlaybackSpeedMultiplier = 0;

    /**
     * Starts as a non-null empty segment, but the setter and the Parcel constructor can replace it
     * with null, which equals and hashCode both allow for.
     */
    private SeekBoxSegment mCurrentSegment = new SeekBoxSegment(null, 0, 0);

    private int    mCurrentPosition        = 0;
    /**
     * Raised by setCurrentPositionManually and cleared only through setPositionWasUpdatedManually;
     * updateCurrentPositionFromVideo leaves it as it is. Not parcelled.
     */
    private boolean mPositionWasUpdatedManually = false;

    private int     mOriginRotation         = 0;
    private int     mVideoRotation          = 0;
    private float   mVideoAspectRatio       = -1.0f;
    private int     mVideoOrientation       = ORIENTATION_LANDSCAPE;
    private boolean mIsFullScreen           = false;

    private int mClipStartPosition          = 0;
    private int mClipEndPosition            = 0;
    private int mEventPosition              = 0;

    private int mClipStartPositionWithPadding = 0;
    private int mClipEndPositionWithPadding = 0;

    private Uri mCurrentClipUri = null;

    /**
     * Define the buffering range here. If mBufferEnd is less than zero then we are not
     * buffering at all. mBufferStart is otherwise the start of the range and mBufferEnd
     * is the end of the range.
     */
    private int mBufferStart = 0;
    /**
     * isBuffering looks only at this field, so mBufferStart has no meaning while mBufferEnd is
     * negative.
     */
    private int mBufferEnd   = -1;

    private boolean mIsSurfacePrepared = false;

    // this is the initial width of the side bar
    private int mSideBarWidth = 0;

    // this is the initial height of the seek box
    private int mSeekBoxHeight = 0;

    // true if this video has been deleted
    private boolean mIsDeleted = false;

    // true if this video is a 360 shot
    private boolean mIsSpherical = false;

    // true if this video is a GoPro video
    private boolean mIsGoPro = false;

    // true if VR mode is on
    private boolean mIsVrMode = false;

    // true if playback has been stopped
    private boolean mIsStopped = false;

    /**
     * Snapshot taken by the notification runnable right after observers are notified; null until
     * the first notification has run. The snapshot comes from clone, which does not carry this
     * field, so its own previous state is null and equals and hashCode recurse only one level.
     */
    private VideoActivityState mPreviousState;

    /**
     * Sets the two layout sizes and restates the defaults of the other fields; the Parcel
     * constructor relies on this through this(), so fields that are not parcelled still get these
     * values.
     */
    public VideoActivityState(int sideBarWidth, int seekBoxHeight) {
        mPlaybackSpeedManual = false;
        mPositionWasUpdatedManually = false;
        mOriginRotation = 0;
        mVideoRotation = 0;
        mVideoAspectRatio = -1.0f;
        mVideoOrientation = ORIENTATION_LANDSCAPE;
        mIsFullScreen = false;
        mClipStartPosition = 0;
        mClipEndPosition = 0;
        mEventPosition = 0;
        mClipStartPositionWithPadding = 0;
        mClipEndPositionWithPadding = 0;
        mCurrentClipUri = null;
        mBufferStart = 0;
        mBufferEnd = -1;
        mIsSurfacePrepared = false;

        mSideBarWidth = sideBarWidth;
        mSeekBoxHeight = seekBoxHeight;
        mIsDeleted = false;
        mIsSpherical = false;
    }

    /**
     * Zero sizes; also the first step of the Parcel constructor before it overwrites the parcelled
     * fields.
     */
    public VideoActivityState() {
        this(0, 0);
    }

    @Override
    public int describeContents() {
        // The written data holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes here is the wire format: the Parcel constructor reads fields back in
        // exactly this order, and clone round-trips through it, so a new field must be added at
        // the same position in both methods. Booleans are written as ints 1 or 0, except the last
        // two.
        dest.writeParcelable(mVideoUri, 0);
        dest.writeParcelable(mContentUri, 0);
        dest.writeInt(mIsClip ? 1 : 0);
        dest.writeInt(mIsMovie ? 1 : 0);
        dest.writeInt(mIsFineTuning ? 1 : 0);
        dest.writeInt(mIsCenterTuning ? 1 : 0);
        dest.writeInt(mIsFilterTuning ? 1 : 0);
        dest.writeInt(mSelectedFilterId);
        dest.writeInt(mSavedFilterId);
        dest.writeInt(mIsTextOverlayTuning ? 1 : 0);
        dest.writeInt(mSelectedTextAlignId);
        // Nested Parcelables may be null; Parcel.writeParcelable records a null marker and
        // readParcelable returns null for it.
        dest.writeParcelable(mSavedTextOverlayInfo , 0);
        dest.writeParcelable(mCurrentTextOverlayInfo , 0);
        dest.writeInt(mIsMuted ? 1 : 0);
        dest.writeParcelable(mCurrentSegment , 0);
        dest.writeInt(mCurrentPosition);
        dest.writeInt(mOriginRotation);
        dest.writeInt(mVideoRotation);
        dest.writeFloat(mVideoAspectRatio);
        dest.writeInt(mVideoOrientation);
        dest.writeInt(mIsFullScreen ? 1 : 0);
        dest.writeInt(mClipStartPosition);
        dest.writeInt(mClipEndPosition);
        dest.writeInt(mEventPosition);
        dest.writeInt(mClipStartPositionWithPadding);
        dest.writeInt(mClipEndPositionWithPadding);
        dest.writeParcelable(mCurrentClipUri , 0);
        dest.writeInt(mBufferStart);
        dest.writeInt(mBufferEnd);
        dest.writeInt(mIsSurfacePrepared ? 1 : 0);
        dest.writeInt(mSideBarWidth);
        dest.writeInt(mSeekBoxHeight);
        dest.writeInt(mIsDeleted ? 1 : 0);
        dest.writeInt(mIsSpherical ? 1 : 0);
        dest.writeInt(mIsGoPro ? 1 : 0);
        // Written as a double so fractional multipliers survive the round trip.
        dest.writeDouble(mPlaybackSpeedMultiplier);
        // The last two flags are single bytes, so the reader must use readByte for them, not
        // readInt.
        dest.writeByte((byte) (mIsVrMode ? 1 : 0));
        dest.writeByte((byte) (mIsStopped ? 1 : 0));
    }

    /**
     * Required by Parcelable; readParcelable and readValue, including the one in clone, find it to
     * rebuild a state.
     */
    public static final Parcelable.Creator<VideoActivityState> CREATOR = new Parcelable.Creator<VideoActivityState>() {
        public VideoActivityState createFromParcel(Parcel in) { return new VideoActivityState(in); }
        public VideoActivityState[] newArray(int size) { return new VideoActivityState[size]; }
    };

    private VideoActivityState(Parcel in) {
        // Runs the default constructor first so fields outside the Parcel format start with their
        // declared defaults.
        this();

        // This class's loader is passed to readParcelable so the nested Uri, TextOverlayInfo and
        // SeekBoxSegment values can be resolved.
        ClassLoader loader = VideoActivityState.class.getClassLoader();
        mVideoUri = in.readParcelable(loader);
        mContentUri = in.readParcelable(loader);
        mIsClip = in.readInt() != 0;
        mIsMovie = in.readInt() != 0;
        mIsFineTuning = in.readInt() != 0;
        mIsCenterTuning = in.readInt() != 0;
        mIsFilterTuning = in.readInt() != 0;
        mSelectedFilterId = in.readInt();
        mSavedFilterId = in.readInt();
        mIsTextOverlayTuning = in.readInt() != 0;
        mSelectedTextAlignId = in.readInt();
        mSavedTextOverlayInfo = in.readParcelable(loader);
        mCurrentTextOverlayInfo = in.readParcelable(loader);
        mIsMuted = in.readInt() != 0;
        mCurrentSegment = in.readParcelable(loader);
        mCurrentPosition = in.readInt();
        mOriginRotation = in.readInt();
        mVideoRotation = in.readInt();
        mVideoAspectRatio = in.readFloat();
        mVideoOrientation = in.readInt();
        mIsFullScreen = in.readInt() != 0;
        mClipStartPosition = in.readInt();
        mClipEndPosition = in.readInt();
        mEventPosition = in.readInt();
        mClipStartPositionWithPadding = in.readInt();
        mClipEndPositionWithPadding = in.readInt();
        mCurrentClipUri = in.readParcelable(loader);
        mBufferStart = in.readInt();
        mBufferEnd = in.readInt();
        mIsSurfacePrepared = in.readInt() != 0;
        mSideBarWidth = in.readInt();
        mSeekBoxHeight = in.readInt();
        mIsDeleted = in.readInt() != 0;
        mIsSpherical = in.readInt() != 0;
        mIsGoPro = in.readInt() != 0;
        mPlaybackSpeedMultiplier = in.readDouble();
        // Only a byte of exactly 1 reads as true; the writer only ever writes 0 or 1.
        mIsVrMode = in.readByte() == 1;
        mIsStopped = in.readByte() == 1;
    }

    public Uri getVideoUri() {
        return mVideoUri;
    }

    public void setVideoUri(Uri videoUri) {
        this.mVideoUri = videoUri;
        this.scheduleNotification();
    }

    public Uri getContentUri() {
        return mContentUri;
    }

    public void setContentUri(Uri contentUri) {
        this.mContentUri = contentUri;
        this.scheduleNotification();
    }

    public boolean isClip() {
        return mIsClip;
    }

    public void setIsClip(boolean isClip) {
        this.mIsClip = isClip;
        this.scheduleNotification();
    }

    public boolean isMovie() {
        return mIsMovie;
    }

    public void setIsMovie(boolean isMovie) {
        this.mIsMovie = isMovie;
        this.scheduleNotification();
    }

    public boolean getIsFineTuning() {
        return mIsFineTuning;
    }

    public void setIsFineTuning(boolean isFineTuning) {
        this.mIsFineTuning = isFineTuning;
        this.scheduleNotification();
    }

    public boolean getIsCenterTuning() {
        return mIsCenterTuning;
    }

    public void setIsCenterTuning(boolean isCenterTuning) {
        this.mIsCenterTuning = isCenterTuning;
        this.scheduleNotification();
    }

    public boolean getIsFilterTuning() {
        return mIsFilterTuning;
    }

    public void setIsFilterTuning(boolean isFilterTuning) {
        this.mIsFilterTuning = isFilterTuning;
        this.scheduleNotification();
    }

    public int getSelectedFilterId() {
        return mSelectedFilterId;
    }

    public void setSelectedFilterId(int selectedFilterId) {
        this.mSelectedFilterId = selectedFilterId;
        this.scheduleNotification();
    }

    public int getSavedFilterId() {
        return mSavedFilterId;
    }

    public void setSavedFilterId(int filterId) {
        this.mSavedFilterId = filterId;
        this.scheduleNotification();
    }

    public boolean getIsTextOverlayTuning() {
        return mIsTextOverlayTuning;
    }

    public void setIsTextOverlayTuning(boolean isTextOverlayTuning) {
        this.mIsTextOverlayTuning = isTextOverlayTuning;
        this.scheduleNotification();
    }

    public int getSelectedTextAlignId() {
        return mSelectedTextAlignId;
    }

    public void setSelectedTextAlignId(int selectedTextAlignId) {
        this.mSelectedTextAlignId = selectedTextAlignId;
        this.scheduleNotification();
    }

    public TextOverlayInfo getSavedTextOverlayInfo() {
        return mSavedTextOverlayInfo;
    }

    public void setSavedTextOverlayInfo(TextOverlayInfo textOverlayInfo) {
        this.mSavedTextOverlayInfo = textOverlayInfo;
        this.scheduleNotification();
    }

    public TextOverlayInfo getCurrentTextOverlayInfo() {
        return mCurrentTextOverlayInfo;
    }

    public void setCurrentTextOverlayInfo(TextOverlayInfo textOverlayInfo) {
        this.mCurrentTextOverlayInfo = textOverlayInfo;
        this.scheduleNotification();
    }

    public boolean getIsMuted() {
        return mIsMuted;
    }

    public void setIsMuted(boolean isMuted) {
        this.mIsMuted = isMuted;
        this.scheduleNotification();
    }

    public SeekBoxSegment getCurrentSegment() {
        return mCurrentSegment;
    }

    public void setCurrentSegment(SeekBoxSegment currentSegment) {
        this.mCurrentSegment = currentSegment;
        this.scheduleNotification();
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    /**
     * Update the video position coming straight from the video player. Do not
     * use this method to update the position manually. If you want to update
     * the position manually, use setCurrentPositionManually()
     */
    public void updateCurrentPositionFromVideo(int currentPosition) {
        // A position from the player changes neither the manual flag nor the buffering range.
        this.mCurrentPosition = currentPosition;
        this.scheduleNotification();
    }

    /**
     * Update the current position manually. A position outside the buffering
     * range restarts the range at that position.
     */
    public void setCurrentPositionManually(int currentPosition) {
        this.mCurrentPosition = currentPosition;
        this.mPositionWasUpdatedManually = true;

        // Both bounds are inclusive. Example: with a range of 1000 to 5000, setting 7000 collapses
        // it to 7000..7000, while 3000 leaves it intact; when mBufferEnd is negative the range is
        // not touched.
        if(this.isBuffering() && (mCurrentPosition < mBufferStart || mCurrentPosition > mBufferEnd)) {
            mBufferStart = currentPosition;
            mBufferEnd = currentPosition;
        }

        this.scheduleNotification();
    }

    public boolean getPositionWasUpdatedManually() {
        return mPositionWasUpdatedManually;
    }

    public void setPositionWasUpdatedManually(boolean positionWasUpdatedManually) {
        this.mPositionWasUpdatedManually = positionWasUpdatedManually;
        this.scheduleNotification();
    }

    public double getPlaybackSpeedMultiplier() {
        return mPlaybackSpeedMultiplier;
    }

    public void setPlaybackSpeedMultiplier(double playbackSpeedMultiplier) {
        this.mPlaybackSpeedMultiplier = playbackSpeedMultiplier;

        // An automatic speed clears the manual flag, so isPlaybackSpeedManual reports which setter
        // ran last.
        mPlaybackSpeedManual = false;
        this.scheduleNotification();
    }

    public void setPlaybackSpeedManually(int playbackSpeedMultiplier) {
        // The int argument is widened to double, so 2 is stored as 2.0.
        this.mPlaybackSpeedMultiplier = playbackSpeedMultiplier;

        mPlaybackSpeedManual = true;
        this.scheduleNotification();
    }

    public boolean isPlaybackSpeedManual() {
        return mPlaybackSpeedManual;
    }

    public int getOriginRotation() {
        return mOriginRotation;
    }

    public void setOriginRotation(int rotation) {
        this.mOriginRotation = rotation;
        this.scheduleNotification();
    }

    public int getVideoRotation() {
        return mVideoRotation;
    }

    public void setVideoRotation(int rotation) {
        this.mVideoRotation = rotation;
        this.scheduleNotification();
    }

    public float getVideoAspectRatio() {
        return mVideoAspectRatio;
    }

    public void setVideoAspectRatio(float aspectRatio) {
        this.mVideoAspectRatio = aspectRatio;
        this.scheduleNotification();
    }

    public int getVideoOrientation() {
        return mVideoOrientation;
    }

    public void setVideoOrientation(int orientation) {
        // Schedules no notification; observers see the new orientation only when another change or
        // forceUpdate triggers one.
        this.mVideoOrientation = orientation;
    }

    public boolean getIsFullScreen() {
        return mIsFullScreen;
    }

    public void setIsFullScreen(boolean isFullScreen) {
        this.mIsFullScreen = isFullScreen;
        this.scheduleNotification();
    }

    public int getClipStartPosition() {
        return mClipStartPosition;
    }

    public void setClipStartPosition(int startPosition) {
        this.mClipStartPosition = startPosition;
        this.scheduleNotification();
    }

    public int getClipEndPosition() {
        return mClipEndPosition;
    }

    public void setClipEndPosition(int endPosition) {
        this.mClipEndPosition = endPosition;
        this.scheduleNotification();
    }

    public int getEventPosition() {
        return mEventPosition;
    }

    /**
     * Stores the position and notifies like the other setters.
     */
    public void setEventPosition(int eventPosition) { this.mEventPosition = eventPosition; this.scheduleNotification(); }

    public int getClipStartPositionWithPadding() {
        return mClipStartPositionWithPadding;
    }

    public void setClipStartPositionWithPadding(int startPositionWithPadding) {
        this.mClipStartPositionWithPadding = startPositionWithPadding;
        this.scheduleNotification();
    }

    public int getClipEndPositionWithPadding() {
        return mClipEndPositionWithPadding;
    }

    public void setClipEndPositionWithPadding(int endPositionWithPadding) {
        this.mClipEndPositionWithPadding = endPositionWithPadding;
        this.scheduleNotification();
    }

    public Uri getCurrentClipUri() {
        return mCurrentClipUri;
    }

    public void setCurrentClipUri(Uri currentClipUri) {
        mCurrentClipUri = currentClipUri;
        this.scheduleNotification();
    }

    public int getBufferStart() {
        return mBufferStart;
    }

    public void setBufferStart(int bufferStart) {
        mBufferStart = bufferStart;
        this.scheduleNotification();
    }

    public int getBufferEnd() {
        return mBufferEnd;
    }

    public void setBufferEnd(int bufferEnd) {
        mBufferEnd = bufferEnd;
        this.scheduleNotification();
    }

    public boolean isBuffering() {
        // Only the end is checked: start 0 and end 0 count as buffering a single point, while end
        // -1 means not buffering whatever the start.
        return mBufferEnd >= 0;
    }

    public boolean isSurfacePrepared() {
        return mIsSurfacePrepared;
    }

    public void setSurfacePrepared(boolean isSurfacePrepared) {
        this.mIsSurfacePrepared = isSurfacePrepared;
        this.scheduleNotification();
    }

    public int getSideBarWidth() {
        return mSideBarWidth;
    }

    public void setSideBarWidth(int sideBarWidth) {
        mSideBarWidth = sideBarWidth;
        this.scheduleNotification();
    }

    public int getSeekBoxHeight() {
        return mSeekBoxHeight;
    }

    public void setSeekBoxHeight(int seekBoxHeight) {
        mSeekBoxHeight = seekBoxHeight;
        this.scheduleNotification();
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.mIsDeleted = isDeleted;
        this.scheduleNotification();
    }

    public boolean isSpherical() {
        return mIsSpherical;
    }

    public void setIsSpherical(boolean isSpherical) {
        this.mIsSpherical = isSpherical;
        this.scheduleNotification();
    }

    public boolean isGoPro() {
        return mIsGoPro;
    }

    public void setGoPro(boolean isGoPro) {
        this.mIsGoPro = isGoPro;
        this.scheduleNotification();
    }

    public boolean isVrMode() {
        return mIsVrMode;
    }

    public void setVrMode(boolean vrMode) {
        mIsVrMode = vrMode;
        this.scheduleNotification();
    }

    public boolean isStopped() {
        return mIsStopped;
    }

    public void setStopped(boolean stopped) {
        this.mIsStopped = stopped;
        this.scheduleNotification();
    }

    public void useClipDurationPreset() {
        // Schedules no notification; the flag stays true until the next notification has been
        // delivered.
        mClipDurationPresetWasUsed = true;
    }

    public boolean wasClipDurationPresetUsed() {
        return mClipDurationPresetWasUsed;
    }

    public void forceUpdate() {
        // Lets callers notify observers without changing any value; it still merges with a
        // notification already pending.
        scheduleNotification();
    }

    private void scheduleNotification() {
        // Merging example: three setters called back to back post a single runnable, and observers
        // receive one update that already holds all three values.
        if(!mNotificationScheduled) {
            mNotificationScheduled = true;
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one, and observers are then notified on that same thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared before notifying, so setters called by observers inside
                    // notifyObservers schedule a fresh notification instead of being absorbed.
                    mNotificationScheduled = false;
                    // Observable.notifyObservers does nothing unless the changed flag is set;
                    // notifyObservers clears it again afterwards.
                    setChanged();
                    notifyObservers();
                    // Snapshot taken after observers ran, so during notifyObservers
                    // getPreviousState still returns the state from the notification before this
                    // one.
                    mPreviousState = VideoActivityState.this.clone();
                    // Reset after observers and the snapshot, so the preset flag lasts for exactly
                    // one notification.
                    mClipDurationPresetWasUsed = false;
                }
            }, 5);
        }
    }

    /**
     * Returns null until the first notification has run.
     */
    public VideoActivityState getPreviousState() {
        return mPreviousState;
    }

    @Override
    public VideoActivityState clone() {
        // Deep copy by a Parcel round trip: writeValue records the class and its parcelled fields,
        // readValue rebuilds them through CREATOR, and recycle returns the Parcel to the pool. The
        // notification guard, preset flag, manual speed and position flags and previous state are
        // not in the format, so the copy has their defaults.
        Parcel p = Parcel.obtain();
        p.writeValue(this);
        p.setDataPosition(0);
        VideoActivityState state = (VideoActivityState) p.readValue(VideoActivityState.class.getClassLoader());
        p.recycle();
        return state;
    }

    @Override
    public boolean equals(Object o) {
        // Text overlay fields, mIsFilterTuning, mIsTextOverlayTuning and mSelectedTextAlignId are
        // not compared, so states that differ only there are equal; the notification guard and
        // previous state are compared.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VideoActivityState that = (VideoActivityState) o;

        if (mNotificationScheduled != that.mNotificationScheduled) return false;
        if (mIsClip != that.mIsClip) return false;
        if (mIsMovie != that.mIsMovie) return false;
        if (mIsFineTuning != that.mIsFineTuning) return false;
        if (mIsCenterTuning != that.mIsCenterTuning) return false;
        if (mIsMuted != that.mIsMuted) return false;
        // Double.compare and Float.compare treat NaN as equal to itself and +0.0 as different from
        // -0.0, unlike the == operator.
        if (Double.compare(that.mPlaybackSpeedMultiplier, mPlaybackSpeedMultiplier) != 0) return false;
        if (mCurrentPosition != that.mCurrentPosition) return false;
        if (mPositionWasUpdatedManually != that.mPositionWasUpdatedManually) return false;
        if (mOriginRotation != that.mOriginRotation) return false;
        if (mVideoRotation != that.mVideoRotation) return false;
        if (Float.compare(that.mVideoAspectRatio, mVideoAspectRatio) != 0) return false;
        if (mVideoOrientation != that.mVideoOrientation) return false;
        if (mIsFullScreen != that.mIsFullScreen) return false;
        if (mClipStartPosition != that.mClipStartPosition) return false;
        if (mClipEndPosition != that.mClipEndPosition) return false;
        if (mEventPosition != that.mEventPosition) return false;
        if (mClipStartPositionWithPadding != that.mClipStartPositionWithPadding) return false;
        if (mClipEndPositionWithPadding != that.mClipEndPositionWithPadding) return false;
        if (mBufferStart != that.mBufferStart) return false;
        if (mBufferEnd != that.mBufferEnd) return false;
        if (mIsSurfacePrepared != that.mIsSurfacePrepared) return false;
        if (mSideBarWidth != that.mSideBarWidth) return false;
        if (mSeekBoxHeight != that.mSeekBoxHeight) return false;
        if (mIsDeleted != that.mIsDeleted) return false;
        if (mIsSpherical != that.mIsSpherical) return false;
        if (mIsGoPro != that.mIsGoPro) return false;
        if (mIsVrMode != that.mIsVrMode) return false;
        if (mIsStopped != that.mIsStopped) return false;
        if (mClipDurationPresetWasUsed != that.mClipDurationPresetWasUsed) return false;
        if (mPlaybackSpeedManual != that.mPlaybackSpeedManual) return false;
        // Recurses into the snapshot; it stops after one level, because a snapshot's own previous
        // state is always null.
        if (mPreviousState != null ? !mPreviousState.equals(that.mPreviousState) : that.mPreviousState != null)
            return false;
        if (mVideoUri != null ? !mVideoUri.equals(that.mVideoUri) : that.mVideoUri != null)
            return false;
        if (mContentUri != null ? !mContentUri.equals(that.mContentUri) : that.mContentUri != null)
            return false;
        if (mCurrentSegment != null ? !mCurrentSegment.equals(that.mCurrentSegment) : that.mCurrentSegment != null)
            return false;
        if (mSelectedFilterId != that.mSelectedFilterId) return false;
        if (mSavedFilterId != that.mSavedFilterId) return false;
        return mCurrentClipUri != null ? mCurrentClipUri.equals(that.mCurrentClipUri) : that.mCurrentClipUri == null;

    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals, each step multiplying by 31, so equal states always
        // get equal hashes.
        int result;
        long temp;
        result = (mNotificationScheduled ? 1 : 0);
        result = 31 * result + (mPreviousState != null ? mPreviousState.hashCode() : 0);
        result = 31 * result + (mVideoUri != null ? mVideoUri.hashCode() : 0);
        result = 31 * result + (mContentUri != null ? mContentUri.hashCode() : 0);
        result = 31 * result + (mIsClip ? 1 : 0);
        result = 31 * result + (mIsMovie ? 1 : 0);
        result = 31 * result + (mIsFineTuning ? 1 : 0);
        result = 31 * result + (mIsCenterTuning ? 1 : 0);
        result = 31 * result + (mIsMuted ? 1 : 0);
        // Folds the 64-bit pattern of the speed into an int by XOR of its high and low halves.
        temp = Double.doubleToLongBits(mPlaybackSpeedMultiplier);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (mCurrentSegment != null ? mCurrentSegment.hashCode() : 0);
        result = 31 * result + mCurrentPosition;
        result = 31 * result + (mPositionWasUpdatedManually ? 1 : 0);
        result = 31 * result + mOriginRotation;
        result = 31 * result + mVideoRotation;
        // +0.0f and -0.0f both hash to 0 because != treats them as equal, while the default -1.0f
        // hashes by its bit pattern.
        result = 31 * result + (mVideoAspectRatio != +0.0f ? Float.floatToIntBits(mVideoAspectRatio) : 0);
        result = 31 * result + mVideoOrientation;
        result = 31 * result + (mIsFullScreen ? 1 : 0);
        result = 31 * result + mClipStartPosition;
        result = 31 * result + mClipEndPosition;
        result = 31 * result + mEventPosition;
        result = 31 * result + mClipStartPositionWithPadding;
        result = 31 * result + mClipEndPositionWithPadding;
        result = 31 * result + (mCurrentClipUri != null ? mCurrentClipUri.hashCode() : 0);
        result = 31 * result + mBufferStart;
        result = 31 * result + mBufferEnd;
        result = 31 * result + (mIsSurfacePrepared ? 1 : 0);
        result = 31 * result + mSideBarWidth;
        result = 31 * result + mSeekBoxHeight;
        result = 31 * result + (mIsDeleted ? 1 : 0);
        result = 31 * result + (mIsSpherical ? 1 : 0);
        result = 31 * result + (mIsGoPro ? 1 : 0);
        result = 31 * result + (mIsVrMode ? 1 : 0);
        result = 31 * result + (mIsStopped ? 1 : 0);
        result = 31 * result + (mClipDurationPresetWasUsed ? 1 : 0);
        result = 31 * result + (mPlaybackSpeedManual ? 1 : 0);
        result = 31 * result + mSelectedFilterId;
        result = 31 * result + mSavedFilterId;
        return result;
    }
}
