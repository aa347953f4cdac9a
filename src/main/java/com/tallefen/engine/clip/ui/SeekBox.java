/*
 * Draws and drives a video seek bar that observes VideoActivityState; on each notification it
 * moves a scrubber, a time scale, clip start and end markers with a clip background, and a buffer
 * bar, animating from the previous state's layout to the new one. Timeline positions and pixels
 * are linked by a pair of inverse linear maps over the visible range: the current segment, or the
 * clip range with or without padding while fine tuning. On ACTION_DOWN a touch is assigned to the
 * clip start, clip end, whole clip (grabber) or scrubber, later moves are reported through
 * OnManipulationListener, and taps go through a GestureDetector. The host Context must implement
 * VideoStateHolder, and the padding fields are only set in update(). After each animated update,
 * further updates are ignored until the animation duration has passed.
 */
package com.tallefen.engine.clip.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tallefen.engine.R;
import com.tallefen.engine.VideoActivityState;
import com.tallefen.engine.VideoStateHolder;
import com.tallefen.engine.utils.AnalyticsHelper;
import com.tallefen.engine.utils.MathHelper;
import com.tallefen.engine.utils.SeekBoxSegment;
import com.tallefen.engine.utils.TimeHelper;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as an Observer so that update() receives the VideoActivityState each time it changes;
 * every drawing method reads its geometry from that state plus the padding fields set in update().
 */
public class SeekBox extends FrameLayout implements Observer {
    private static final String TAG = SeekBox.class.getName();

    /**
     * Codes for the element the current gesture moves, stored in mCurrentlyDragging from
     * ACTION_DOWN until ACTION_UP or ACTION_CANCEL resets it to NOT_DRAGGING.
     */
    private static final int DRAGGING_START = 0;
    private static final int DRAGGING_END = 1;
    private static final int DRAGGING_SCRUBBER = 2;
    private static final int DRAGGING_GRABBER = 3;
    private static final int NOT_DRAGGING = -1;

    /**
     * Resource lookups in field initializers run after the FrameLayout constructor returns, so
     * getResources() is already usable here.
     */
    private final int TEXT_TOP_OFFSET = getResources().getDimensionPixelSize(R.dimen.seek_box_text_top_offset);
    private final int LARGE_BAR_HEIGHT = getResources().getDimensionPixelSize(R.dimen.seek_box_large_bar_height);
    private final int MEDIUM_BAR_HEIGHT = getResources().getDimensionPixelSize(R.dimen.seek_box_medium_bar_height);
    private final int TOP_PADDING = getResources().getDimensionPixelSize(R.dimen.seek_box_padding);
    private final int CLIP_OFFSET = getResources().getDimensionPixelSize(R.dimen.seek_box_clip_offset);
    private final int SEEK_BOX_HEIGHT = getResources().getDimensionPixelSize(R.dimen.seek_box_height);
    private final int SEEK_BOX_SCALE_PADDING = getResources().getDimensionPixelSize(R.dimen.seek_box_scale_padding);
    private final int TOUCH_TOLERANCE = getResources().getDimensionPixelSize(R.dimen.seek_box_touch_tolerance);
    /**
     * Compared against differences of timeline positions, not pixels; arePositionsClose treats two
     * positions this close in time as the same target.
     */
    private final int MIN_TIME_DIFFERENCE = getResources().getInteger(R.integer.seek_box_min_time_difference);
    /**
     * Minimum horizontal finger travel, in pixels, before ACTION_MOVE starts a drag; shorter
     * movement leaves the gesture to the tap detector.
     */
    private final int MIN_MOVE_DELTA = getResources().getDimensionPixelSize(R.dimen.seek_box_min_move_delta);
    /**
     * Smallest allowed distance between clip start and clip end while dragging either edge; it
     * bounds both clamps in the ACTION_MOVE handler.
     */
    private final int MIN_CLIP_LENGTH = getResources().getInteger(R.integer.min_clip_length);
    private final int BUFFER_HEIGHT = getResources().getDimensionPixelSize(R.dimen.reference_bar_scrubber_width);

    // Recomputed from the state on every update
    private int SIDE_PADDING = 0;

    /**
     * Mode colours picked in the same order in several places: clip or fine tuning gets green,
     * movie gets purple, anything else gets blue.
     */
    private final int COLOR_LIGHT_BLUE = getResources().getColor(R.color.light_blue);
    private final int COLOR_LIGHT_GREEN = getResources().getColor(R.color.light_green);
    private final int COLOR_LIGHT_PURPLE = getResources().getColor(R.color.light_purple);
    private final int ANIMATION_DURATION = getResources().getInteger(R.integer.default_animation_duration);

    private SeekBoxScale mSeekBoxScale;
    private View mClipBackgroundView;
    private View mClipStartView;
    private View mClipEndView;
    private TextView mClipDurationView;
    private TextView mStartTimeView;
    private TextView mEndTimeView;
    private View mBufferBarView;
    private View mBufferScrubberView;
    private View mOverlayView;

    private TextView mCurrentPosition;
    private TextView mMarkerText;
    private View mScrubber;
    private View mScrubberCircleWithPosition;
    private View mScrubberCircle;
    private View mSmallCircle;
    private View mMarkerView;

    /**
     * Top of the bar area, recomputed in update() as view height minus the state's seek box height
     * plus CLIP_OFFSET; the scale, clip views, scrubber and touch bounds are all placed relative
     * to it.
     */
    private int mTopPadding;
    /**
     * Top of the buffer bar, placed BUFFER_HEIGHT above the seek box area; also recomputed in
     * update().
     */
    private int mBufferTopPadding;

    /**
     * Shrinks the touch area from the bottom in eventIsWithinBounds; set when the portrait
     * expanded bar appears and reset to 0 when it hides.
     */
    private int mBottomPadding;

    /**
     * True once a gesture has moved past MIN_MOVE_DELTA; while true, moves and the final up are
     * accepted even outside the bounds, so a drag can leave the bar.
     */
    private boolean mUserDragInProgress;

    /**
     * Stays true after a drag ends so that onSingleTapConfirmed, which the detector may deliver
     * later, ignores the gesture.
     */
    private boolean mTouchMoveHappenedDuringLastGesture;

    private float mTouchStartX;

    private int mCurrentlyDragging = NOT_DRAGGING;

    private OnManipulationListener mManipulationListener;

    /**
     * Guards onLayout so that initialize() runs only once, on the first layout with a non-zero
     * height.
     */
    private boolean mInitialized = false;

    /**
     * Volatile because the Timer thread started in disallowUpdatesFor clears it while update()
     * reads it on the notifying thread.
     */
    private volatile boolean mDisallowUpdates = false;

    /**
     * Read once at construction; a later orientation change is only picked up by a newly built
     * view.
     */
    private boolean mIsLandscape = true;

    public SeekBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor there is no VideoStateHolder, so the view inflates nothing and
        // installs no listener.
        if (!isInEditMode()) {
            mIsLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            inflate(context, R.layout.component_edit_video_seek_box, this);
            mClipBackgroundView = findViewById(R.id.clip_background);
            mClipStartView = findViewById(R.id.clip_start_view);
            mClipEndView = findViewById(R.id.clip_end_view);
            mClipDurationView = (TextView) findViewById(R.id.clip_duration);
            mStartTimeView = (TextView) findViewById(R.id.start_time);
            mEndTimeView = (TextView) findViewById(R.id.end_time);
            mBufferBarView = findViewById(R.id.buffer_bar);
            mBufferScrubberView = findViewById(R.id.buffer_scrubber);
            mOverlayView = findViewById(R.id.seek_box_overlay);
            mCurrentPosition = (TextView) findViewById(R.id.current_position);
            mMarkerText = (TextView) findViewById(R.id.marker_text);
            mScrubber = findViewById(R.id.scrubber);
            mScrubberCircleWithPosition = findViewById(R.id.scrubber_circle_with_position);
            mScrubberCircle = findViewById(R.id.scrubber_circle);
            mSmallCircle = findViewById(R.id.scrubber_small_circle);
            mMarkerView = findViewById(R.id.marker);

            // All touch handling lives in this listener; the view's own onTouchEvent is bypassed
            // whenever it returns true.
            setOnTouchListener(new OnTouchListener() {
                private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent ev) {
                        VideoActivityState state = ((VideoStateHolder) getContext()).getState();
                        if (state.getIsFineTuning() || !mIsLandscape) {
                            return false;
                        }
                        int position = getPositionByEventX(state, ev.getX());
                        int currentPosition = state.getCurrentPosition();
                        if (arePositionsClose(state, currentPosition, position)) {
                            position = state.getCurrentPosition();
                        }
                        mManipulationListener.onDoubleTap(position);
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent ev) {
                        VideoActivityState state = ((VideoStateHolder) getContext()).getState();
                        if (mTouchMoveHappenedDuringLastGesture) {
                            return false;
                        }
                        int position = getPositionByEventX(state, ev.getX());
                        int currentPosition = state.getCurrentPosition();
                        if (!arePositionsClose(state, currentPosition, position)) {
                            mManipulationListener.onSingleTap(position);
                        }
                        return true;
                    }
                });

                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    VideoActivityState state = ((VideoStateHolder) getContext()).getState();
                    switch (ev.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN: {
                            // Touches that start outside the padded bar area are rejected, so this
                            // gesture's later events go elsewhere.
                            if (!eventIsWithinBounds(state, ev)) {
                                return false;
                            }
                            mUserDragInProgress = false;
                            mTouchMoveHappenedDuringLastGesture = false;
                            mTouchStartX = ev.getX();
                            int eventPosition = getPositionByEventX(state, mTouchStartX);
                            // In clip mode and in every tuning mode but fine tuning, only the
                            // scrubber can be dragged.
                            if (state.isClip() || state.getIsCenterTuning() || state.getIsFilterTuning() || state.getIsTextOverlayTuning()) {
                                mCurrentlyDragging = DRAGGING_SCRUBBER;
                            } else if (state.getIsFineTuning()) {
                                boolean isCloseToStartPosition = arePositionsClose(state, eventPosition, state.getClipStartPosition());
                                boolean isCloseToEndPosition = arePositionsClose(state, eventPosition, state.getClipEndPosition());
                                boolean isCloseToScrubberPosition = arePositionsClose(state, eventPosition, state.getCurrentPosition());
                                // The grabber sits midway between clip start and clip end; with
                                // start 4000 and end 10000 its position is 7000.
                                int grabberScrubberPosition = (state.getClipStartPosition() + state.getClipEndPosition()) / 2;
                                boolean isCloseToGrabberScrubberPosition = arePositionsClose(state, eventPosition, grabberScrubberPosition) && ev.getY() >= mTopPadding + (LARGE_BAR_HEIGHT/2);
                                if (   isCloseToStartPosition
                                    || isCloseToEndPosition
                                    || isCloseToScrubberPosition
                                    || isCloseToGrabberScrubberPosition) {
                                    if (isCloseToGrabberScrubberPosition) {
                                        mCurrentlyDragging = DRAGGING_GRABBER;
                                    } else if (isCloseToStartPosition) {
                                        mCurrentlyDragging = DRAGGING_START;
                                    } else if (isCloseToEndPosition) {
                                        mCurrentlyDragging = DRAGGING_END;
                                    } else {
                                        mCurrentlyDragging = DRAGGING_SCRUBBER;
                                    }
                                } else if(eventPosition < state.getClipStartPosition()) {
                                    mCurrentlyDragging = DRAGGING_START;
                                } else if(eventPosition > state.getClipEndPosition()) {
                                    mCurrentlyDragging = DRAGGING_END;
                                } else {
                                    mCurrentlyDragging = DRAGGING_SCRUBBER;
                                }
                            } else {
                                mCurrentlyDragging = DRAGGING_SCRUBBER;
                            }
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            if (!mUserDragInProgress && !eventIsWithinBounds(state, ev)) {
                                return false;
                            }
                            // The drag begins once the finger has moved MIN_MOVE_DELTA pixels from
                            // the down point; from then on every move is applied, however small.
                            if (mUserDragInProgress || (Math.abs(mTouchStartX - ev.getX(0)) >= MIN_MOVE_DELTA)) {
                                boolean firstMove = !mUserDragInProgress;
                                if (!mUserDragInProgress) {
                                    mUserDragInProgress = true;
                                    // Grows the marker bubble from scale 0 to 1 when the drag
                                    // starts; ACTION_UP shrinks it back.
                                    updateMarkerScale(1);
                                }
                                mTouchMoveHappenedDuringLastGesture = true;
                                switch (mCurrentlyDragging) {
                                    case DRAGGING_START: {
                                        int newPosition = getPositionByEventX(state, ev.getX());
                                        // Start may go down to the padded clip start and up to
                                        // MIN_CLIP_LENGTH before the end; with end 20000 and a
                                        // minimum of 1000 the start stops at 19000.
                                        newPosition = MathHelper.clamp(newPosition, state.getClipStartPositionWithPadding(), state.getClipEndPosition() - MIN_CLIP_LENGTH);
                                        mManipulationListener.onUpdateStart(newPosition);
                                        break;
                                    }
                                    case DRAGGING_END: {
                                        int newPosition = getPositionByEventX(state, ev.getX());
                                        // The mirror of the start bound: the end stays at least
                                        // MIN_CLIP_LENGTH after the start and at most at the
                                        // padded clip end.
                                        newPosition = MathHelper.clamp(newPosition, state.getClipStartPosition() + MIN_CLIP_LENGTH, state.getClipEndPositionWithPadding());
                                        mManipulationListener.onUpdateEnd(newPosition);
                                        break;
                                    }
                                    case DRAGGING_SCRUBBER: {
                                        int startPosition;
                                        int endPosition;
                                        // While fine tuning the scrubber is held inside the clip;
                                        // otherwise it is held inside the current segment.
                                        if (state.getIsFineTuning()) {
                                            startPosition = state.getClipStartPosition();
                                            endPosition = state.getClipEndPosition();
                                        } else {
                                            startPosition = state.getCurrentSegment().getStartPosition();
                                            endPosition = state.getCurrentSegment().getEndPosition();
                                        }
                                        int newPosition = getPositionByEventX(state, ev.getX());
                                        newPosition = MathHelper.clamp(newPosition, startPosition, endPosition);
                                        if (firstMove) {
                                            // Reported once per drag, on the first move, with the
                                            // position divided by 1000 using integer division.
                                            AnalyticsHelper.sendEvent(getContext(), "start", "scrubbing", (long) (newPosition / 1000));
                                        }
                                        mManipulationListener.onScrub(newPosition);
                                        break;
                                    }
                                    case DRAGGING_GRABBER: {
                                        int newPosition = getPositionByEventX(state, ev.getX());
                                        // The touched position and the clip length are handed to
                                        // TimeHelper together with the padded bounds, and the
                                        // start and end it returns are passed on, so the whole
                                        // clip moves as one piece.
                                        TimeHelper.TimeValuePair grabTimes = TimeHelper.getClipStartAndEndTime(
                                            state.getClipStartPositionWithPadding(),
                                            state.getClipEndPositionWithPadding(),
                                            newPosition,
                                            state.getClipEndPosition() - state.getClipStartPosition()
                                        );
                                        mManipulationListener.onGrab(grabTimes.startTime, grabTimes.endTime);
                                        break;
                                    }
                                }
                                // Returning here keeps drag moves from the GestureDetector.
                                return true;
                            }
                            break;
                        }
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP: {
                            // An up or cancel outside the bounds is ignored unless a drag is
                            // running, so a drag released off the bar still finishes and sends its
                            // analytics.
                            if (!mUserDragInProgress && !eventIsWithinBounds(state, ev)) {
                                return false;
                            }
                            mUserDragInProgress = false;
                            updateMarkerScale(0);
                            // Each drag type reports its final value from the current state, which
                            // the listener callbacks are expected to have updated during the drag.
                            switch (mCurrentlyDragging) {
                                case DRAGGING_START:
                                    AnalyticsHelper.sendEvent(getContext(), "move", "trim_start", (long) (state.getClipStartPosition() / 1000));
                                    break;
                                case DRAGGING_END:
                                    AnalyticsHelper.sendEvent(getContext(), "move", "trim_end", (long) (state.getClipEndPosition() / 1000));
                                    break;
                                case DRAGGING_SCRUBBER:
                                    AnalyticsHelper.sendEvent(getContext(), "end", "scrubbing", (long) (state.getCurrentPosition() / 1000));
                                    break;
                                case DRAGGING_GRABBER:
                                    AnalyticsHelper.sendEvent(getContext(), "move", "trim_range", (long) (state.getClipStartPosition() / 1000));
                                    break;
                            }
                            mCurrentlyDragging = NOT_DRAGGING;
                            break;
                        }
                        default:
                            // Other actions, such as secondary pointers, are left unhandled and
                            // are not given to the GestureDetector.
                            return false;
                    }
                    gestureDetector.onTouchEvent(ev);
                    return true;
                }
            });

            mInitialized = false;
        }
    }

    /**
     * Positions count as close when they differ by less than MIN_TIME_DIFFERENCE in time or their
     * pixels are less than TOUCH_TOLERANCE apart. On a long range the pixel test decides; on a
     * short, zoomed range the time test decides.
     */
    private boolean arePositionsClose(VideoActivityState state, int firstPosition, int secondPosition) {
        return (Math.abs(firstPosition - secondPosition) < MIN_TIME_DIFFERENCE
                        || Math.abs(getX(state, firstPosition) - getX(state, secondPosition)) < TOUCH_TOLERANCE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Drawing needs a real height, so the first layout with getHeight() != 0 triggers the
        // one-time initialize().
        super.onLayout(changed, left, top, right, bottom);
        if (!isInEditMode() && !mInitialized && getHeight() != 0) {
            mInitialized = true;
            initialize();
        }
    }

    /**
     * Redraws every part at once, with duration 0, so each animator jumps to its end value; used
     * on first layout and when update() cannot animate from the previous state.
     */
    private void initialize() {
        final VideoActivityState state = ((VideoStateHolder) getContext()).getState();
        if (state != null) {
            setVisibility(VISIBLE);
            // Order matters only in that updateScale removes and re-adds the scale child; the
            // other parts position their own views.
            updateScrubber(state, 0);
            updateScale(state, 0);
            updateClipBackground(state, 0);
            updateBuffer(state, 0);
        }
    }

    private SeekBoxScale createScale() {
        // Each call replaces mSeekBoxScale with a new instance; updateScale keeps track of the old
        // one through getChildAt(0) instead.
        mSeekBoxScale = new SeekBoxScale(getContext());
        // Width starts at 0 and is set by updateScale; the height adds SEEK_BOX_SCALE_PADDING
        // above and below the bar.
        FrameLayout.LayoutParams seekBoxScaleParams = new FrameLayout.LayoutParams(0, SEEK_BOX_HEIGHT + 2 * SEEK_BOX_SCALE_PADDING);
        mSeekBoxScale.setLayoutParams(seekBoxScaleParams);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mSeekBoxScale.getLayoutParams();
        // The top margin is raised by the same padding, so the padded scale is centred vertically
        // on the bar that begins at mTopPadding.
        params.topMargin = mTopPadding - SEEK_BOX_SCALE_PADDING;
        mSeekBoxScale.setLayoutParams(params);
        return mSeekBoxScale;
    }

    /**
     * Takes the clip start from the current state but the pixel mapping from overrideState, so
     * passing the previous state gives where the new start would sit in the old layout. The marker
     * is centred by subtracting half its width.
     */
    private int getClipStartLeftMargin(VideoActivityState overrideState) {
        VideoActivityState state = ((VideoStateHolder) getContext()).getState();
        return (int)(getX(state.getClipStartPosition(), overrideState) - mClipStartView.getWidth() / 2f);
    }

    /**
     * Same as getClipStartLeftMargin, for the end marker and the clip end position.
     */
    private int getClipEndLeftMargin(VideoActivityState overrideState) {
        VideoActivityState state = ((VideoStateHolder) getContext()).getState();
        return (int)(getX(state.getClipEndPosition(), overrideState) - mClipEndView.getWidth() / 2f);
    }

    /**
     * Shows the buffer only while buffering and before the buffer reaches the segment end; in any
     * other case both buffer views are GONE.
     */
    private void updateBuffer(VideoActivityState state, int duration) {
        if (state.isBuffering() && state.getBufferEnd() != state.getCurrentSegment().getEndPosition()) {
            int color;
            if (state.isClip()) {
                color = COLOR_LIGHT_GREEN;
            } else if (state.isMovie()) {
                color = COLOR_LIGHT_PURPLE;
            } else {
                color = COLOR_LIGHT_BLUE;
            }
            mBufferBarView.setBackgroundColor(color);
            mBufferBarView.setVisibility(VISIBLE);
            mBufferScrubberView.setVisibility(VISIBLE);

            // The bar is anchored at mBufferTopPadding, above the seek box, with a fixed height of
            // BUFFER_HEIGHT.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mBufferBarView.getLayoutParams();
            params.topMargin = mBufferTopPadding;
            params.height = BUFFER_HEIGHT;
            mBufferBarView.setLayoutParams(params);

            // The drawn buffer is the overlap of the buffered range with the visible range. With
            // buffer 2000 to 9000 and a segment of 5000 to 15000, the bar covers 5000 to 9000.
            int startPosition = Math.max(state.getBufferStart(), state.getIsFineTuning() ? state.getClipStartPositionWithPadding() : state.getCurrentSegment().getStartPosition());

            float startPoint = getX(state, startPosition);

            int endPosition = Math.min(state.getIsFineTuning() ? state.getClipEndPositionWithPadding() : state.getCurrentSegment().getEndPosition(), state.getBufferEnd());

            float endPoint = getX(state, endPosition);

            // The buffer scrubber follows the playhead but never goes left of the visible range's
            // start.
            int scrubberPosition = Math.max(state.getCurrentPosition(), state.getIsFineTuning() ? state.getClipStartPositionWithPadding() : state.getCurrentSegment().getStartPosition());
            params = (ViewGroup.MarginLayoutParams) mBufferScrubberView.getLayoutParams();
            params.topMargin = mBufferTopPadding;
            mBufferScrubberView.setLayoutParams(params);
            // Subtracting half of BUFFER_HEIGHT, an integer half, centres the scrubber view on the
            // playhead pixel.
            mBufferScrubberView.setX(getX(state, scrubberPosition) - BUFFER_HEIGHT / 2);

            Animator coordinatesAnimator = createCoordinatesAnimator(mBufferBarView, startPoint, endPoint, duration);
            coordinatesAnimator.start();

            // While fine tuning the bar fades out but keeps its layout, so it can fade back in at
            // the right place.
            mBufferBarView.animate().alpha(state.getIsFineTuning() ? 0.0f : 1.0f).setDuration(duration).start();
        }
        else {
            mBufferBarView.setVisibility(GONE);
            mBufferScrubberView.setVisibility(GONE);
        }
    }

    /**
     * Animates a view's left margin to startPoint and its width to endPoint minus startPoint, both
     * from their current values. The two animators share one params object and both call
     * setLayoutParams on every frame. A duration of 0 makes the jump immediate; pixel values are
     * truncated to int.
     */
    private Animator createCoordinatesAnimator(final View view, float startPoint, float endPoint, int duration) {
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        ValueAnimator marginAnimator = ValueAnimator.ofInt(params.leftMargin, (int) startPoint);
        marginAnimator.setDuration(duration);
        marginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.leftMargin = (int) valueAnimator.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });

        ValueAnimator widthAnimator = ValueAnimator.ofInt(params.width, (int) (endPoint - startPoint));
        widthAnimator.setDuration(duration);
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.width = (int) valueAnimator.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });

        AnimatorSet animator = new AnimatorSet();
        animator.play(marginAnimator).with(widthAnimator);
        return animator;
    }

    /**
     * Single-margin version of createCoordinatesAnimator, used for the clip markers, whose width
     * does not change.
     */
    private Animator createLeftMarginAnimator(final View view, int leftMargin, int duration) {
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        ValueAnimator marginAnimator = ValueAnimator.ofInt(params.leftMargin, leftMargin);
        marginAnimator.setDuration(duration);
        marginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.leftMargin = (int) valueAnimator.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        return marginAnimator;
    }

    /**
     * Start of the visible range: the padded clip start while fine tuning, or else the current
     * segment start. getEndPosition mirrors it.
     */
    private int getStartPosition(VideoActivityState state) {
        return state.getIsFineTuning() ? state.getClipStartPositionWithPadding() : state.getCurrentSegment().getStartPosition();
    }

    private int getEndPosition(VideoActivityState state) {
        return state.getIsFineTuning() ? state.getClipEndPositionWithPadding() : state.getCurrentSegment().getEndPosition();
    }

    /**
     * Hides the scale and time labels while the portrait bottom bar shows. Otherwise it
     * cross-fades from the old scale to a newly built one while moving both between the previous
     * and the new layout.
     */
    private void updateScale(final VideoActivityState state, final int duration) {
        if (isBottomBarShown(state)) {
            mStartTimeView.setVisibility(INVISIBLE);
            mEndTimeView.setVisibility(INVISIBLE);
            if (mSeekBoxScale != null) mSeekBoxScale.setVisibility(GONE);
        } else {
            // The scale is always added at child index 0, so a SeekBoxScale found there is the one
            // from the last update.
            View oldScale = getChildAt(0) instanceof SeekBoxScale ? getChildAt(0) : null;

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mStartTimeView.getLayoutParams();
            // The start label is pinned to the left padding and the end label to the right
            // padding, just below the medium bar.
            params.leftMargin = SIDE_PADDING;
            params.topMargin = mTopPadding + MEDIUM_BAR_HEIGHT + TEXT_TOP_OFFSET;
            mStartTimeView.setLayoutParams(params);
            params = (ViewGroup.MarginLayoutParams) mEndTimeView.getLayoutParams();
            params.rightMargin = SIDE_PADDING;
            params.topMargin = mTopPadding + MEDIUM_BAR_HEIGHT + TEXT_TOP_OFFSET;
            mEndTimeView.setLayoutParams(params);

            // The old scale animates to the previous range's ends mapped into the new layout and
            // fades out, then it is removed. The new one is laid out in the previous layout and
            // fades in toward the new layout. With no previous state, the current range is used.
            if (oldScale != null) {
                VideoActivityState oldState = state.getPreviousState() == null ? state : state.getPreviousState();
                int startPosition = getStartPosition(oldState);
                int endPosition = getEndPosition(oldState);
                float startPoint = getX(state, startPosition);
                float endPoint = getX(state, endPosition);
                // The old scale moves to where the old range's ends fall in the new layout, so it
                // appears to stretch or shrink with the zoom as it fades out.
                Animator coordinatesAnimator = createCoordinatesAnimator(oldScale, startPoint, endPoint, duration);
                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(oldScale, "alpha", 1.0f, 0.0f);
                alphaAnimator.setDuration(duration);
                AnimatorSet set = new AnimatorSet();
                set.play(coordinatesAnimator).with(alphaAnimator);
                final View animatedView = oldScale;
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Removed only once its animation ends, so two scales coexist during the
                        // transition.
                        removeView(animatedView);
                    }
                });
                set.start();
            }

            SeekBoxScale newScale = createScale();

            int startPosition = getStartPosition(state);
            int endPosition = getEndPosition(state);

            float startPoint;
            float endPoint;

            // The new scale starts at the new range's ends mapped through the previous layout,
            // matching where the old scale began. It then animates to the new layout, padded by
            // SEEK_BOX_SCALE_PADDING on each side.
            if (state.getPreviousState() == null) {
                startPoint = getX(state, startPosition);
                endPoint = getX(state, endPosition);
            } else {
                startPoint = getX(startPosition, state.getPreviousState());
                endPoint = getX(endPosition, state.getPreviousState());
            }

            params = (ViewGroup.MarginLayoutParams) newScale.getLayoutParams();
            params.width = (int) (endPoint - startPoint) + 2 * SEEK_BOX_SCALE_PADDING;
            params.leftMargin = (int) startPoint - SEEK_BOX_SCALE_PADDING;

            newScale.setLayoutParams(params);
            newScale.setAlpha(0.0f);
            // Index 0 puts the scale beneath every other child, and is where the next updateScale
            // looks for it.
            addView(newScale, 0);

            startPoint = getX(state, startPosition) - SEEK_BOX_SCALE_PADDING;
            endPoint = getX(state, endPosition) + SEEK_BOX_SCALE_PADDING;
            Animator coordinatesAnimator = createCoordinatesAnimator(newScale, startPoint, endPoint, duration);

            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(newScale, "alpha", 0.0f, 1.0f);
            alphaAnimator.setDuration(duration);
            AnimatorSet set = new AnimatorSet();
            set.play(coordinatesAnimator).with(alphaAnimator);
            set.start();

            // In landscape each label fades out, takes its new text when the fade ends, then fades
            // back in, so the change takes twice the duration. The text is read again from state
            // when the fade ends.
            if (mIsLandscape) {
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(mStartTimeView, "alpha", 1.0f, 0.0f);
                fadeOut.setDuration(duration);
                fadeOut.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        mStartTimeView.setText(TimeHelper.displayRoundedWithColons(getStartPosition(state)));
                    }
                });
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(mStartTimeView, "alpha", 0.0f, 1.0f);
                fadeIn.setDuration(duration);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(fadeOut).before(fadeIn);
                animatorSet.start();

                fadeOut = ObjectAnimator.ofFloat(mEndTimeView, "alpha", 1.0f, 0.0f);
                fadeOut.setDuration(duration);
                fadeOut.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        mEndTimeView.setText(TimeHelper.displayRoundedWithColons(getEndPosition(state)));
                    }
                });
                fadeIn = ObjectAnimator.ofFloat(mEndTimeView, "alpha", 0.0f, 1.0f);
                fadeIn.setDuration(duration);

                animatorSet = new AnimatorSet();
                animatorSet.play(fadeOut).before(fadeIn);
                animatorSet.start();
            } else {
                // In portrait the labels are shown only while fine tuning, and are faded in only
                // when they were hidden; outside fine tuning they are hidden.
                if (state.getIsFineTuning()) {
                    if (mEndTimeView.getVisibility() == INVISIBLE) {
                        mStartTimeView.setVisibility(VISIBLE);
                        mStartTimeView.setText(TimeHelper.displayRoundedWithColons(getStartPosition(state)));
                        ObjectAnimator.ofFloat(mStartTimeView, "alpha", 0.0f, 1.0f).start();
                    }
                    if (mEndTimeView.getVisibility() == INVISIBLE) {
                        mEndTimeView.setVisibility(VISIBLE);
                        mEndTimeView.setText(TimeHelper.displayRoundedWithColons(getEndPosition(state)));
                        ObjectAnimator.ofFloat(mEndTimeView, "alpha", 0.0f, 1.0f).start();
                    }
                } else {
                    mStartTimeView.setVisibility(INVISIBLE);
                    mEndTimeView.setVisibility(INVISIBLE);
                }
            }
        }
    }

    /**
     * Lays out the clip background and its start and end markers over the bar and animates them to
     * the clip range. The views are GONE in clip mode and while the portrait bottom bar shows.
     */
    private void updateClipBackground(VideoActivityState state, int duration) {
        VideoActivityState prevState = state.getPreviousState();
        if (!state.isClip() && !isBottomBarShown(state)) {
            ViewGroup.MarginLayoutParams clipBackgroundParams =
                    (ViewGroup.MarginLayoutParams) mClipBackgroundView.getLayoutParams();
            clipBackgroundParams.topMargin = mTopPadding;
            clipBackgroundParams.height = SEEK_BOX_HEIGHT;
            mClipBackgroundView.setLayoutParams(clipBackgroundParams);

            ViewGroup.MarginLayoutParams clipStartParams =
                    (ViewGroup.MarginLayoutParams) mClipStartView.getLayoutParams();
            clipStartParams.topMargin = mTopPadding;
            clipStartParams.height = LARGE_BAR_HEIGHT;
            mClipStartView.setLayoutParams(clipStartParams);

            ViewGroup.MarginLayoutParams clipEndParams =
                    (ViewGroup.MarginLayoutParams) mClipEndView.getLayoutParams();
            clipEndParams.topMargin = mTopPadding;
            clipEndParams.height = LARGE_BAR_HEIGHT;
            mClipEndView.setLayoutParams(clipEndParams);

            // Start from the clip coordinates in the previous state so the clip animates into the new range
            float clipAlpha = state.getIsFineTuning() ? 1.0f : 0.0f;
            float startX = getX(state, state.getClipStartPosition());
            float endX = getX(state, state.getClipEndPosition());
            // When a duration preset was used the views animate from their current geometry.
            // Otherwise, on entering fine tuning, they first jump to the clip's position in the
            // previous layout and become visible.
            if (!state.wasClipDurationPresetUsed()) {
                if (state.getIsFineTuning()) {
                    float oldStartX, oldEndX;
                    if (prevState == null) {
                        oldStartX = getX(state, state.getClipStartPosition());
                        oldEndX = getX(state, state.getClipEndPosition());
                    } else {
                        oldStartX = getX(state.getClipStartPosition(), prevState);
                        oldEndX = getX(state.getClipEndPosition(), prevState);
                    }
                    clipBackgroundParams.width = (int) (oldEndX - oldStartX);
                    clipBackgroundParams.leftMargin = (int) oldStartX;
                    mClipBackgroundView.setLayoutParams(clipBackgroundParams);
                    mClipBackgroundView.setVisibility(VISIBLE);
                    mClipStartView.setVisibility(VISIBLE);
                    mClipEndView.setVisibility(VISIBLE);
                }

                // Puts the markers at the current clip ends mapped through the previous layout, so
                // the animation below slides them into the new layout.
                if (prevState != null) {
                    clipStartParams.leftMargin = getClipStartLeftMargin(prevState);
                    mClipStartView.setLayoutParams(clipStartParams);
                    clipEndParams.leftMargin = getClipEndLeftMargin(prevState);
                    mClipEndView.setLayoutParams(clipEndParams);
                }
            }

            // Shows the clip length, end minus start, formatted by TimeHelper.
            mClipDurationView.setText(TimeHelper.displayRoundedWithLetters(state.getClipEndPosition() - state.getClipStartPosition()));

            Animator clipBackgroundAnimator = createCoordinatesAnimator(mClipBackgroundView, startX, endX, duration);
            clipBackgroundAnimator.start();
            mClipBackgroundView.animate().alpha(clipAlpha).setDuration(duration).start();

            // clip start and end markers
            Animator clipStartAnimator = createLeftMarginAnimator(mClipStartView, getClipStartLeftMargin(state), duration);
            clipStartAnimator.start();
            mClipStartView.animate().alpha(clipAlpha).setDuration(duration).start();

            Animator clipEndAnimator = createLeftMarginAnimator(mClipEndView, getClipEndLeftMargin(state), duration);
            clipEndAnimator.start();
            mClipEndView.animate().alpha(clipAlpha).setDuration(duration).start();
        }
        else {
            mClipBackgroundView.setVisibility(GONE);
            mClipStartView.setVisibility(GONE);
            mClipEndView.setVisibility(GONE);
        }
    }

    /**
     * Animates the marker bubble's scale; 1 shows it when a drag starts, 0 hides it when the
     * gesture ends.
     */
    private void updateMarkerScale(final float scale) {
        mMarkerView.animate().scaleX(scale).scaleY(scale).setDuration(ANIMATION_DURATION).start();
    }

    /**
     * Updates the position texts and moves the scrubber to the current position. Landscape slides
     * it while blending the small circle's colour; portrait shrinks the circle, moves it, then
     * regrows it.
     */
    private void updateScrubber(final VideoActivityState state, final int duration) {
        mCurrentPosition.setText(TimeHelper.displayRoundedWithColons(state.getCurrentPosition()));
        mMarkerText.setText(TimeHelper.displayRoundedWithColons(state.getCurrentPosition()));
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) mScrubber.getLayoutParams();
        // TOP_PADDING is subtracted so the scrubber rises above the bar.
        params.topMargin = mTopPadding - TOP_PADDING;
        mScrubber.setLayoutParams(params);

        // Shifts by half this view's width, so content centred in a scrubber as wide as this view
        // lands on the position's pixel. With width 1100 and pixel 550 the margin is 0.
        final int newPosition = (int) (getX(state, state.getCurrentPosition()) - (getWidth() / 2.0f));
        if (mIsLandscape) {
            ValueAnimator marginAnimator = ValueAnimator.ofInt(params.leftMargin, newPosition);
            marginAnimator.setDuration(duration);
            final ViewGroup.MarginLayoutParams finalParams = params;
            marginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    finalParams.leftMargin = (int) valueAnimator.getAnimatedValue();
                    mScrubber.setLayoutParams(finalParams);
                }
            });
            marginAnimator.start();

            // The blend starts from the previous mode's colour, or from transparent when there is
            // no previous state, and ends at the current mode's colour.
            final int startColor;
            if (state.getPreviousState() == null) {
                startColor = Color.TRANSPARENT;
            } else if (state.getPreviousState().getIsFineTuning() || state.isClip()) {
                startColor = COLOR_LIGHT_GREEN;
            } else if (state.isMovie()) {
                startColor = COLOR_LIGHT_PURPLE;
            } else {
                startColor = COLOR_LIGHT_BLUE;
            }

            final int endColor;
            if (state.getIsFineTuning() || state.isClip()) {
                endColor = COLOR_LIGHT_GREEN;
            } else if (state.isMovie()) {
                endColor = COLOR_LIGHT_PURPLE;
            } else {
                endColor = COLOR_LIGHT_BLUE;
            }

            final Drawable circleBackground = mSmallCircle.getBackground();
            final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
            // A 0 to 1 fraction drives an ArgbEvaluator, so the colour passes through intermediate
            // ARGB values rather than switching at once.
            ValueAnimator colorAnimator = ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(duration);
            colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int color = (int) argbEvaluator.evaluate(
                            valueAnimator.getAnimatedFraction(),
                            startColor,
                            endColor
                    );
                    // The background may be either drawable type, and each stores its colour in a
                    // different place; any other type keeps its colour.
                    if (circleBackground instanceof ShapeDrawable) {
                        ((ShapeDrawable) circleBackground).getPaint().setColor(color);
                    } else if (circleBackground instanceof GradientDrawable) {
                        ((GradientDrawable) circleBackground).setColor(color);
                    }
                }
            });
            colorAnimator.start();
            // The position text fades out only while fine tuning a non-clip, when the clip markers
            // and labels take its place.
            mCurrentPosition.animate().alpha((state.getIsFineTuning() && !state.isClip()) ? 0.0f : 1.0f).setDuration(duration).start();
        } else {
            // In portrait the scrubber drops to the lower clip offset only during plain fine
            // tuning, not in the centre, filter or text overlay modes.
            boolean isBottomPosition = state.getIsFineTuning() && !state.getIsCenterTuning() && !state.getIsFilterTuning() && !state.getIsTextOverlayTuning();
            final int topMargin = getResources().getDimensionPixelSize(isBottomPosition ? R.dimen.seek_box_scrubber_clip_offset : R.dimen.seek_box_scrubber_top_offset);

            // When the scrubber is at the bottom, the marker is lowered by the gap between the two
            // offsets so that it keeps its position relative to the circle.
            final int markerTopMargin = getResources().getDimensionPixelSize(R.dimen.seek_box_scrubber_clip_offset) - getResources().getDimensionPixelSize(R.dimen.seek_box_scrubber_top_offset);
            final boolean finalIsBottomPosition = isBottomPosition;

            if (isBottomPosition) {
                mCurrentPosition.animate().alpha(0.0f).setDuration(duration).start();
            }

            ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(mScrubberCircle, "scaleX", 0.0f);
            ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(mScrubberCircle, "scaleY", 0.0f);
            AnimatorSet scaleDown = new AnimatorSet();
            scaleDown.playTogether(scaleDownX, scaleDownY);
            // All repositioning happens after the shrink ends, while the circle is invisible, so
            // the jump is hidden; then the circle grows back and is recoloured.
            scaleDown.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mScrubberCircleWithPosition.getLayoutParams();
                    params.topMargin = topMargin;
                    mScrubberCircleWithPosition.setLayoutParams(params);

                    ViewGroup.MarginLayoutParams scrubberParams = (ViewGroup.MarginLayoutParams) mScrubber.getLayoutParams();
                    scrubberParams.leftMargin = newPosition;

                    ViewGroup.MarginLayoutParams markerParams = (ViewGroup.MarginLayoutParams) mMarkerView.getLayoutParams();
                    markerParams.topMargin = finalIsBottomPosition ? markerTopMargin : 0;

                    mScrubberCircle.animate().scaleX(1.0f).scaleY(1.0f).setDuration(duration).start();

                    int color;
                    if (state.getIsFineTuning() || state.isClip()) {
                        color = COLOR_LIGHT_GREEN;
                    } else if (state.isMovie()) {
                        color = COLOR_LIGHT_PURPLE;
                    } else {
                        color = COLOR_LIGHT_BLUE;
                        mCurrentPosition.animate().alpha(1.0f).setDuration(duration).start();
                    }

                    // This path casts the background straight to GradientDrawable, so the portrait
                    // drawable must be of that type.
                    GradientDrawable drawable = (GradientDrawable) mSmallCircle.getBackground();
                    drawable.setColor(color);
                }
            });
            scaleDown.setDuration(duration);
            scaleDown.start();
        }
    }


    /**
     * The bottom bar is a portrait-only layout used while centre, filter or text overlay tuning;
     * the scale and clip views stay hidden while it shows.
     */
    private boolean isBottomBarShown(VideoActivityState state) {
        return !mIsLandscape && (state.getIsCenterTuning() || state.getIsFilterTuning() || state.getIsTextOverlayTuning());
    }

    /**
     * Must be set before any gesture reaches a callback, since the touch code calls the listener
     * directly.
     */
    public void setOnManipulationListener(OnManipulationListener listener) {
        mManipulationListener = listener;
    }

    /**
     * Inverse of getX: maps a touch x over the padded width onto the visible range and clamps to
     * it. With SIDE_PADDING 100, width 1100 and range 0 to 10000, x 550 gives 450 / 900 * 10000 =
     * 5000.
     */
    private int getPositionByEventX(VideoActivityState state, float eventX) {
        int dataStartPosition;
        int dataEndPosition;

        // The range rules match getX exactly, so that converting a position to a pixel and back
        // returns the same position.
        if (state.getIsFineTuning()) {
            if (state.getIsFilterTuning() || state.getIsTextOverlayTuning() || state.getIsCenterTuning()) {
                dataStartPosition = state.getClipStartPosition();
                dataEndPosition = state.getClipEndPosition();
            } else {
                dataStartPosition = state.getClipStartPositionWithPadding();
                dataEndPosition = state.getClipEndPositionWithPadding();
            }
        } else {
            SeekBoxSegment currentSegment = state.getCurrentSegment();
            dataStartPosition = currentSegment.getStartPosition();
            dataEndPosition = currentSegment.getEndPosition();
        }

        int position = (int) ((eventX - SIDE_PADDING) / ((float) getWidth() - 2 * SIDE_PADDING) * (dataEndPosition - dataStartPosition) + dataStartPosition);
        return MathHelper.clamp(position, dataStartPosition, dataEndPosition);
    }

    /**
     * Argument-order overload; both orders map a position using the given state's range.
     */
    private float getX(VideoActivityState state, int position) {
        return getX(position, state);
    }

    /**
     * Maps a timeline position linearly onto the bar between the side paddings. With padding 100,
     * width 1100 and range 0 to 10000, the multiplier is 900 / 10000 = 0.09, so position 5000
     * lands at 550.
     */
    private float getX(int position, VideoActivityState state) {
        float seekBoxLeft = SIDE_PADDING;
        float seekBoxRight = getWidth() - SIDE_PADDING;

        int startPosition, endPosition;

        // During fine tuning, centre, filter and text overlay modes show the bare clip; plain fine
        // tuning shows the clip with its padding; all other states show the current segment.
        if (state.getIsFineTuning()) {
            if (state.getIsFilterTuning() || state.getIsTextOverlayTuning() || state.getIsCenterTuning()) {
                startPosition = state.getClipStartPosition();
                endPosition = state.getClipEndPosition();
            } else {
                startPosition = state.getClipStartPositionWithPadding();
                endPosition = state.getClipEndPositionWithPadding();
            }
        } else {
            SeekBoxSegment currentSegment = state.getCurrentSegment();
            startPosition = currentSegment.getStartPosition();
            endPosition = currentSegment.getEndPosition();
        }

        float multiplier = (seekBoxRight - seekBoxLeft) / (endPosition - startPosition);
        return (position - startPosition) * multiplier + seekBoxLeft;
    }

    /**
     * The hit box is the bar area grown by TOUCH_TOLERANCE on each side and by CLIP_OFFSET more at
     * the top, for the markers. At the bottom it is cut by mBottomPadding while the portrait
     * expanded bar shows.
     */
    private boolean eventIsWithinBounds(VideoActivityState state, MotionEvent ev) {
        return ev.getX() >= SIDE_PADDING - TOUCH_TOLERANCE
                && ev.getX() <= getWidth() - SIDE_PADDING + TOUCH_TOLERANCE
                && ev.getY() >= mTopPadding - CLIP_OFFSET - TOUCH_TOLERANCE
                && ev.getY() <= mTopPadding + SEEK_BOX_HEIGHT + TOUCH_TOLERANCE - mBottomPadding;
    }

    /**
     * Uses a new Timer, and so a new thread, on each call; the timer ends its thread once it has
     * fired. A later call can be cleared early by the timer from an earlier call.
     */
    private void disallowUpdatesFor(int milliseconds) {
        // Set before the timer starts, so any update that arrives in the meantime is dropped.
        mDisallowUpdates = true;
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mDisallowUpdates = false;
                // Cancelling from inside its own task stops the Timer and lets its thread end.
                timer.cancel();
            }
        }, milliseconds);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications that arrive during an animation window are dropped entirely; the next
        // accepted one compares with its own previous state.
        if (mDisallowUpdates) {
            return;
        }

        final VideoActivityState state = (VideoActivityState) observable;
        final VideoActivityState prevState = state.getPreviousState();

        // In landscape the sides line up with the side bar; in portrait half a grabber circle is
        // kept so the circle fits at the ends.
        SIDE_PADDING = mIsLandscape
            ? state.getSideBarWidth()
            : getResources().getDimensionPixelSize(R.dimen.seek_box_grabber_circle_size) / 2;

        // Hidden while no video is set, the surface is not ready, or the player is full screen;
        // becoming visible again goes through the GONE check below.
        if (state.getVideoUri() == null || !state.isSurfacePrepared() || state.getIsFullScreen()) {
            setVisibility(GONE);
        } else {
            // The seek box takes the bottom getSeekBoxHeight() pixels of this view. With height
            // 400, box height 150 and CLIP_OFFSET 20, the bar starts at 270.
            mTopPadding = getHeight() - state.getSeekBoxHeight() + CLIP_OFFSET;
            mBufferTopPadding = getHeight() - state.getSeekBoxHeight() - BUFFER_HEIGHT;

            // The branches are tested in order and only the first match runs. A missing previous
            // state, a geometry change or a hidden view forces a full redraw without animation.
            if (prevState == null
                    || state.getSeekBoxHeight() != prevState.getSeekBoxHeight()
                    || state.getSideBarWidth() != prevState.getSideBarWidth()
                    || getVisibility() == GONE) {
                initialize();
            } else if (!prevState.getCurrentSegment().equals(state.getCurrentSegment())) {
                updateScrubber(state, ANIMATION_DURATION);
                updateScale(state, ANIMATION_DURATION);
                updateBuffer(state, ANIMATION_DURATION);
                disallowUpdatesFor(ANIMATION_DURATION);
            } else if (prevState.getIsFineTuning() != state.getIsFineTuning()) {
                updateScrubber(state, ANIMATION_DURATION);
                updateScale(state, ANIMATION_DURATION);
                updateClipBackground(state, ANIMATION_DURATION);
                updateBuffer(state, ANIMATION_DURATION);
                disallowUpdatesFor(ANIMATION_DURATION);
            } else if (state.wasClipDurationPresetUsed()) {
                updateScrubber(state, ANIMATION_DURATION);
                updateClipBackground(state, ANIMATION_DURATION);
                disallowUpdatesFor(ANIMATION_DURATION);
            } else if (isShowExpandedBarEvent(state, prevState)) {
                // Landscape covers the bar with an overlay; portrait relays out for the bottom bar
                // and shrinks the touch area above it.
                if (mIsLandscape) {
                    showOverlay(ANIMATION_DURATION);
                    disallowUpdatesFor(ANIMATION_DURATION);
                } else {
                    updateClipBackground(state, ANIMATION_DURATION);
                    updateScale(state, ANIMATION_DURATION);
                    updateScrubber(state, ANIMATION_DURATION);
                    disallowUpdatesFor(ANIMATION_DURATION);
                    // The touch area loses all but two large circle diameters of the seek box
                    // height.
                    mBottomPadding = state.getSeekBoxHeight() - 2 * getResources().getDimensionPixelSize(R.dimen.seek_box_large_circle_diameter);
                }
            } else if (isHideExpandedBarEvent(state, prevState)) {
                if (mIsLandscape) {
                    hideOverlay(ANIMATION_DURATION);
                    disallowUpdatesFor(ANIMATION_DURATION);
                } else {
                    // In portrait the relayout waits one animation duration, giving the bottom bar
                    // time to go away first. The touch area is restored at once.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            updateClipBackground(state, ANIMATION_DURATION);
                            updateScale(state, ANIMATION_DURATION);
                            updateScrubber(state, ANIMATION_DURATION);
                            disallowUpdatesFor(ANIMATION_DURATION);
                        }
                    }, ANIMATION_DURATION);
                    mBottomPadding = 0;
                }
            } else {
                // Any other change, such as a position update, redraws everything without
                // animation.
                initialize();
            }
        }
    }

    /**
     * True when any of the three expanded modes was just entered; update() only calls it with a
     * previous state, since the first branch handles a missing one.
     */
    private boolean isShowExpandedBarEvent(VideoActivityState state, VideoActivityState prevState) {
        return (state.getIsCenterTuning() && (prevState == null || !prevState.getIsCenterTuning()))
                || (state.getIsFilterTuning() && (prevState == null || !prevState.getIsFilterTuning()))
                || (state.getIsTextOverlayTuning() && (prevState == null || !prevState.getIsTextOverlayTuning()));
    }

    /**
     * True when any of the three expanded modes was just left, compared with the previous state.
     */
    private boolean isHideExpandedBarEvent(VideoActivityState state, VideoActivityState prevState) {
        return (!state.getIsCenterTuning() && (prevState == null || prevState.getIsCenterTuning()))
                || (!state.getIsFilterTuning() && (prevState == null || prevState.getIsFilterTuning()))
                || (!state.getIsTextOverlayTuning() && (prevState == null || prevState.getIsTextOverlayTuning()));
    }

    /**
     * Fades the overlay in from transparent. Setting a listener replaces the one from hideOverlay
     * on the view's shared ViewPropertyAnimator, so a fade-in that interrupts a fade-out is not
     * set to GONE.
     */
    void showOverlay(int duration) {
        mOverlayView.setVisibility(View.VISIBLE);
        mOverlayView.setAlpha(0.0f);
        mOverlayView.animate().alpha(1.0f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mOverlayView.setVisibility(View.VISIBLE);
                        mOverlayView.setAlpha(1.0f);
                    }
                });
    }

    /**
     * Starts from fully opaque and visible, so the fade runs even when the overlay was hidden; it
     * is set to GONE only when the fade ends.
     */
    void hideOverlay(int duration) {
        mOverlayView.setVisibility(View.VISIBLE);
        mOverlayView.setAlpha(1.0f);
        mOverlayView.animate().alpha(0.0f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mOverlayView.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Callbacks for user edits. Positions are in the same units as the state's positions and are
     * already clamped as described in the touch handler; onGrab gets the moved start and end
     * together.
     */
    public interface OnManipulationListener {
        public void onUpdateStart(int newStartPosition);
        public void onUpdateEnd(int newEndPosition);
        public void onGrab(int newStartPosition, int newEndPosition);
        public void onScrub(int newPosition);
        public void onSingleTap(int tapPosition);
        public void onDoubleTap(int tapPosition);
    }
}
