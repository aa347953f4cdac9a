/*
 * Robolectric tests that put a SuccessView subclass into a bare activity and advance the main
 * looper's clock. They check that a shown badge stays visible, then hides itself on the main
 * thread and runs its callback once. They also check that an explicit hide runs the callback, and
 * that a later show stays up without running it again.
 */
package com.tallefen.engine.uicommon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.tallefen.engine.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The success badge: it pops in, hides itself after two seconds and then runs its callback. */
@RunWith(RobolectricTestRunner.class)
public class SuccessViewTest {

    /** Notes the thread that hides the badge. */
    static class RecordingSuccessView extends SuccessView {
        /**
         * Written by hide(), so it holds the thread of the most recent hide and stays null until
         * one happens.
         */
        Thread mHidBy;

        RecordingSuccessView(Activity activity) {
            super(activity);
        }

        @Override
        public void hide() {
            // Records the thread before the real hide runs, so the test can compare it with the
            // main looper's thread.
            mHidBy = Thread.currentThread();
            super.hide();
        }
    }

    private RecordingSuccessView mView;
    private View mLayout;
    private int mRuns;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mView = new RecordingSuccessView(activity);
        activity.setContentView(mView);
        mLayout = mView.findViewById(R.id.success_layout);
        // Counts each run of the callback; both tests expect exactly one.
        mView.setRunnable(() -> mRuns++);
    }

    /**
     * Robolectric's paused main looper does not move on its own; this advances its clock by ms and
     * runs whatever falls due.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void hidesOnTheUiThreadAfterTwoSeconds() throws Exception {
        mView.show();
        idleFor(400);
        assertEquals(View.VISIBLE, mLayout.getVisibility());
        // Sleeps in real time as well as advancing the looper, so work timed off the main thread
        // can post back. It stops at the first callback run or after 100 rounds, about 5 seconds
        // of each clock.
        for (int i = 0; i < 100 && mRuns == 0; i++) {
            Thread.sleep(50);
            idleFor(50);
        }
        assertEquals(1, mRuns);
        assertEquals(Looper.getMainLooper().getThread(), mView.mHidBy);
        assertEquals(View.GONE, mLayout.getVisibility());
    }

    @Test
    public void aSecondShowAfterAHideStaysUp() {
        mView.show();
        idleFor(400);
        // An explicit hide before the timeout also runs the callback, which gives the count of 1
        // checked below.
        mView.hide();
        idleFor(400);
        assertEquals(1, mRuns);
        assertEquals(View.GONE, mLayout.getVisibility());

        // After a hide, a new show at 400 ms is still visible and the callback has not run a
        // second time.
        mView.show();
        idleFor(400);
        assertEquals(View.VISIBLE, mLayout.getVisibility());
        assertEquals(1, mRuns);
    }
}
