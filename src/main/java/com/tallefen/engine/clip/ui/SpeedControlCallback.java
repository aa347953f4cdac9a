package com.tallefen.engine.clip.ui;

import android.util.Log;

/**
 * Paces decoded frames to the playback speed: before each frame is released to the surface,
 * {@link #preRender} sleeps until the frame's presentation time, measured from the first frame and
 * divided by the speed, has passed in real time. A new instance starts timing afresh, so the
 * player makes one after every seek or speed change.
 */
public class SpeedControlCallback {
    private static final String TAG = SpeedControlCallback.class.getSimpleName();
    /**
     * A frame due more than this after the previous one marks a jump in the stream (a loop or a
     * gap), not a wait, so timing restarts from it.
     */
    private static final long MAX_FRAME_WAIT_US = 2000000L;

    private boolean mStarted;
    private long mPrevPtsUs;
    /** Real time, from System.nanoTime, at which the previous frame was due. */
    private long mPrevDueUs;

    /**
     * @param ptsUs presentation time of the frame about to be rendered, in microseconds
     * @param speed playback speed multiplier; negative plays in reverse, with times that fall
     */
    public void preRender(long ptsUs, double speed) {
        long nowUs = System.nanoTime() / 1000;
        // A zero speed restarts timing at this frame instead of dividing by zero.
        if (!mStarted || speed == 0) {
            mStarted = true;
            mPrevPtsUs = ptsUs;
            mPrevDueUs = nowUs;
            return;
        }

        // Only the gap between times counts, so reverse play waits as long as forward play. Frames
        // 33,333 µs apart at speed 2 wait 16,666 µs.
        long waitUs = (long) (Math.abs(ptsUs - mPrevPtsUs) / Math.abs(speed));
        long dueUs = mPrevDueUs + waitUs;
        if (waitUs > MAX_FRAME_WAIT_US) {
            dueUs = nowUs;
        } else if (dueUs > nowUs) {
            long sleepUs = dueUs - nowUs;
            try {
                // Milliseconds plus extra nanoseconds: 16,666 µs is 16 ms and 666,000 ns.
                Thread.sleep(sleepUs / 1000, (int) (sleepUs % 1000) * 1000);
            } catch (InterruptedException e) {
                Log.w(TAG, "Frame wait interrupted", e);
            }
        } else {
            // Behind schedule: the frame goes out at once and later frames are timed from now,
            // so a slow decode does not make the following frames rush to catch up.
            dueUs = nowUs;
        }
        mPrevPtsUs = ptsUs;
        // The due time is kept rather than the wake-up time, so oversleeping on one frame is not
        // carried into the next wait.
        mPrevDueUs = dueUs;
    }
}
