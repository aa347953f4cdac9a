/*
 * Draws a horizontal timeline for a sequence of clips and lets the user scrub it by touch. Clip
 * lengths live in mIncrement and their running end times in mDuration, and both lists start with a
 * zero entry. So clip i spans mDuration[i] to mDuration[i+1] and is stored at mIncrement[i+1].
 * Every change rebuilds the totals, tells listeners the new duration and calls setProgress, which
 * clamps the time and sets the slider and selection pixels that onDraw paints. As a reordering and
 * progress listener it follows clip moves, removals and progress set elsewhere.
 */
package com.tallefen.engine.movie.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tallefen.engine.R;
import com.tallefen.engine.movie.ProgressListener;
import com.tallefen.engine.movie.ReorderingListener;

import java.util.ArrayList;

public class MovieProgressView extends View implements View.OnTouchListener, ReorderingListener, ProgressListener {

    /**
     * Running end times, for example increments 0, 3000 and 2000 give 0, 3000 and 5000 with
     * mMaxDuration 5000.
     */
    private ArrayList<Long> mDuration = new ArrayList<>();
    private ArrayList<Long> mIncrement = new ArrayList<>();
    private long mMaxDuration = 0;
    private long mProgress = 0;
    /**
     * Pixel x-range of the clip holding the current progress, painted in the selection colour.
     */
    private int mSelectionStart = 0;
    private int mSelectionEnd  = 0;
    /**
     * Slider x in pixels, between 0 and the view width.
     */
    private int mCurrentPosition = 0;
    private int mHeight;
    private int mInnerRadius;
    private int mOuterRadius;

    private Paint mBackgroundPaint = new Paint();
    private Paint mSelectorPaint = new Paint();
    private Paint mSelectionPaint = new Paint();
    private ArrayList<ProgressListener> mListeners = new ArrayList<>();

    public MovieProgressView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public MovieProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public MovieProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        mProgress = 0;
        mMaxDuration = 0;
        // Leading zeros that every clip index is offset against; without them the +1 index
        // arithmetic throughout would point at the wrong clip.
        mDuration.add(0l);
        mIncrement.add(0l);

        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.MovieProgressView, defStyle, 0);

        int backgroundColor = a.getColor(R.styleable.MovieProgressView_mpv_background_color,
                context.getResources().getColor(R.color.black));

        int selectionColor = a.getColor(R.styleable.MovieProgressView_mpv_selection_color,
                context.getResources().getColor(R.color.light_purple));

        int selectorColor = a.getColor(R.styleable.MovieProgressView_mpv_selector_color,
                context.getResources().getColor(R.color.white));

        // Load dimensions
        mHeight = a.getDimensionPixelSize(R.styleable.MovieProgressView_mpv_height,
                context.getResources().getDimensionPixelSize(R.dimen.seek_box_grabber_inner_padding));

        mInnerRadius = a.getDimensionPixelSize(R.styleable.MovieProgressView_mpv_inner_radius,
                context.getResources().getDimensionPixelSize(R.dimen.seek_box_grabber_inner_padding));

        mOuterRadius = a.getDimensionPixelSize(R.styleable.MovieProgressView_mpv_outer_radius,
                context.getResources().getDimensionPixelSize(R.dimen.seek_box_grabber_outer_padding));

        // Set up the paints
        mBackgroundPaint.setColor(backgroundColor);
        mBackgroundPaint.setAntiAlias(true);
        // All three paints draw lines mHeight pixels thick, so the bar, selection and marks share
        // one height.
        mBackgroundPaint.setStrokeWidth(mHeight);

        mSelectionPaint.setColor(selectionColor);
        mSelectionPaint.setAntiAlias(true);
        mSelectionPaint.setStrokeWidth(mHeight);

        mSelectorPaint.setColor(selectorColor);
        mSelectorPaint.setAntiAlias(true);
        mSelectorPaint.setStrokeWidth(mHeight);


        a.recycle();

        // The view takes its own touches through onTouch.
        setOnTouchListener(this);
    }

    public void addListener(ProgressListener listener){
        mListeners.add(listener);
        // A new listener is told the current total at once instead of waiting for the next change.
        listener.onDuration(mMaxDuration);
    }

    public void removeListener(ProgressListener listener){
        mListeners.remove(listener);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {

        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // Pixel positions are not saved; they keep their current values until the next setProgress
        // call recomputes them.
        this.mIncrement = ss.mIncrement;
        this.mDuration = ss.mDuration;
        this.mMaxDuration = ss.mMaxDuration;
        this.mProgress = ss.mProgress;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        SavedState ss = new SavedState(superState);

        ss.mIncrement = this.mIncrement;
        ss.mDuration = this.mDuration;
        ss.mMaxDuration = this.mMaxDuration;
        ss.mProgress = this.mProgress;

        return ss;
    }

    static class SavedState extends BaseSavedState {
        ArrayList<Long> mIncrement;
        ArrayList<Long> mDuration;
        long mMaxDuration;
        long mProgress;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Fields are read in the same order writeToParcel writes them, and changing one order
         * without the other breaks the restore.
         */
        private SavedState(Parcel in) {
            super(in);
            this.mIncrement = in.readArrayList(Long.class.getClassLoader());
            this.mDuration = in.readArrayList(Long.class.getClassLoader());
            this.mMaxDuration = in.readLong();
            this.mProgress = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeList(mIncrement);
            out.writeList(mDuration);
            out.writeLong(mMaxDuration);
            out.writeLong(mProgress);
        }

        public static final Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn before the view has a size.
        if(getHeight() == 0 || getWidth() == 0)
            return;

        //Background
        canvas.drawLine(0, getHeight()/2, canvas.getWidth(), getHeight()/2, mBackgroundPaint);
        //Selection
        canvas.drawLine(mSelectionStart, getHeight()/2, mSelectionEnd, getHeight()/2, mSelectionPaint);
        //Marks
        for(int i = 0; i < mDuration.size(); i++){
            int position;

            if(mMaxDuration == 0){
                position = 0;
            }
            else{
                // The product is formed in long before dividing, for example width 1000 and mark
                // 3000 of 5000 give 600.
                position = (int) (getWidth()*mDuration.get(i)/mMaxDuration);
            }

            // Each mark is a segment mHeight pixels long, centred on a clip boundary.
            canvas.drawLine(position - mHeight /2, getHeight()/2, position + mHeight /2, getHeight()/2, mSelectorPaint);
        }
        //Slider
        int sliderPos = mCurrentPosition;

        // Clamping keeps the whole outer circle inside the view; mCurrentPosition itself is left
        // unchanged.
        if (sliderPos < mOuterRadius)
            sliderPos = mOuterRadius;
        else if (sliderPos > getWidth() - mOuterRadius )
            sliderPos = getWidth() - mOuterRadius;

        canvas.drawCircle(sliderPos,  getHeight()/2, mOuterRadius, mSelectorPaint);
        canvas.drawCircle(sliderPos,  getHeight()/2, mInnerRadius, mSelectionPaint);
    }

    /**
     * Appends a clip at the end; calling setProgress with the unchanged time rescales the slider
     * and selection to the longer total.
     */
    public synchronized void add(long increment){
        mIncrement.add(increment);
        mMaxDuration += increment;
        mDuration.add(mMaxDuration);
        setProgress(mProgress);

        for(ProgressListener listener: mListeners){
            listener.onDuration(mMaxDuration);
        }
    }

    public synchronized void add(int position, long increment){
        // The +1 skips the leading zero, so position 0 inserts after the first clip; update(0)
        // then moves progress to the start.
        mIncrement.add(position+1, increment);
        update(0);
    }

    /**
     * Rebuilds all running totals from the increments, so it serves inserts, moves and removals
     * alike. The index must be a valid entry of the rebuilt mDuration, and that clip's start
     * becomes the new progress.
     */
    private synchronized void update(int index){
        mDuration.clear();
        mMaxDuration = 0;

        for(long increment: mIncrement){
            mMaxDuration += increment;
            mDuration.add(mMaxDuration);
        }

        for(ProgressListener listener: mListeners){
            listener.onDuration(mMaxDuration);
        }

        setProgress(mDuration.get(index));
    }

    private int setProgress(long progress){

        // With no duration the progress, slider and selection go back to the start and clip 0 is
        // reported, which also avoids dividing by zero.
        if(mMaxDuration == 0){
            mProgress = mCurrentPosition = mSelectionStart = mSelectionEnd = 0;
            postInvalidate();
            return 0;
        }
        else{
            // Out-of-range times are clamped, for example -10 becomes 0 and 6000 becomes 5000 when
            // the total is 5000.
            if(progress < 0){
                mProgress = 0;
            }
            else if(progress > mMaxDuration){
                mProgress = mMaxDuration;
            }
            else{
                mProgress = progress;
            }

            // For example progress 1250 of 5000 on a 1000-pixel view gives 250.
            mCurrentPosition = (int) (getWidth() * mProgress / mMaxDuration);

            // findIndex returns at most size minus 2 here, so index+1 is always a valid entry.
            int index = findIndex(mProgress);
            mSelectionStart = (int) (getWidth()*mDuration.get(index)/mMaxDuration);
            mSelectionEnd = (int) (getWidth()*mDuration.get(index+1)/mMaxDuration);

            postInvalidate();

            // The clip index is returned for onTouch to report.
            return index;
        }
    }

    public long getDuration(){
        return mMaxDuration;
    }

    private int findIndex(long duration){

        // At exactly the end the last clip is chosen, because no end time exceeds the total.
        if(duration == mMaxDuration){
            return mDuration.size() - 2;
        }
        else{
            // Picks the first end time strictly greater than the time: with 0, 3000, 5000, time
            // 2999 gives clip 0 and 3000 gives clip 1. Zero-length clips never match.
            for(int i = 1; i < mDuration.size(); i++){
                if(duration < mDuration.get(i)){
                    return i-1;
                }
            }
        }

        return 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The touch x becomes a time by proportion, for example x 250 on 1000 pixels with total
        // 5000 gives 1250.
        int index =  setProgress( (long)(event.getX()*mMaxDuration/getWidth()));

        // Listeners hear only the start and the end of a drag; move events update just the view.
        if(event.getAction() == MotionEvent.ACTION_DOWN)
            for(ProgressListener listener: mListeners){
                listener.onStartUpdate();
            }

        if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            for(ProgressListener listener: mListeners){
                // Reports the clip and the time within it, for example 1250 lies in the clip
                // starting at 0, so clip 0 with offset 1250.
                listener.onProgress(index, mProgress - mDuration.get(index));
            }

        return true;
    }

    @Override
    public void onStartUpdate() {}

    @Override
    public void onShift(int from, int to) {
        // Removal happens before insertion, so to indexes the shortened list; update(to) then puts
        // progress at the start of the moved clip.
        long increment = mIncrement.get(from + 1);
        mIncrement.remove(from + 1);
        mIncrement.add(to+1, increment);
        update(to);
    }

    @Override
    public void onRemove(int index) {
        // Progress returns to the start after a removal.
        mIncrement.remove(index + 1);
        update(0);
    }

    @Override
    public void onProgress(int index, long progress) {
        // Turns a clip-relative time into an absolute one; only the view moves, and listeners are
        // not called.
        setProgress(progress + mDuration.get(index));
    }

    @Override
    public void onDuration(long duration) {}
}
