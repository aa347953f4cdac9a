/*
 * A GvrView that hosts a SphericalRenderer, with stereo mode taken from the hosting activity's
 * intent extra. Touch events go to an optional gesture detector and to the renderer's drag
 * detector. The renderer reports its streaming surface through a debounced listener. Only after
 * 250 ms pass without a newer surface is that surface stored and handed to the
 * SphericalViewListener. Shutdown notifies the renderer before the GvrView itself shuts down.
 */
package com.tallefen.engine.movie.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.google.vr.sdk.base.GvrView;
import com.tallefen.engine.SphericalActivity;
import com.tallefen.engine.SphericalRenderer;

import java.lang.ref.WeakReference;

import org.rajawali3d.materials.textures.StreamingTexture;

public class SphericalSurfaceView extends GvrView implements View.OnTouchListener {
    private final String TAG = SphericalSurfaceView.class.getName();
    private Surface mSurface;
    private SphericalRenderer mRenderer;
    private GestureDetector mDragDetector;
    private GestureDetector mGestureDetector;
    private SphericalViewListener mListener;

    public SphericalSurfaceView(Context context) {
        super(context);
        initialize(context);
    }

    public SphericalSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(motionEvent);
        }
        if (mDragDetector != null) {
            mDragDetector.onTouchEvent(motionEvent);
        }
        return true;
    }

    public void showMessage() {
        mRenderer.showMessage();
    }

    private void initialize(Context context) {
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        Intent intent = ((Activity) context).getIntent();
        boolean cardboardMode = intent.getBooleanExtra(SphericalActivity.KEY_CARDBOARD_VR_MODE,
                false);
        // The listener holds this view only through a WeakReference, so the renderer's listener
        // does not keep the view reachable.
        mRenderer = new SphericalRenderer(context,
                new DebouncedSurfaceListener(new WeakReference<>(this)));
        mDragDetector = mRenderer.getDragDetector();
        setRenderer(mRenderer);
        setStereoModeEnabled(cardboardMode);
        setOnTouchListener(this);
    }

    public Surface getSurface() {
        return mSurface;
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.mGestureDetector = gestureDetector;
    }

    public void setOrientation(int heading, int pitch, int roll) {
        mRenderer.setOrientation(heading, pitch, roll);
    }

    /**
     * Called when the debounce timer finishes; a listener that is set after this point gets no
     * onReady call and must read getSurface instead.
     */
    void setSurface(Surface surface) {
        this.mSurface = surface;
        if (mListener != null)
            mListener.onReady(surface);
    }

    @Override
    public void shutdown() {
        mRenderer.onRendererShutdown();
        super.shutdown();
    }

    public void setListener(SphericalViewListener listener) {
        this.mListener = listener;
    }

    public interface SphericalViewListener {
        void onReady(Surface surface);
    }

    /**
     * Each setSurface call restarts a 250 ms CountDownTimer, so only the last surface of a burst
     * is delivered. Example: calls at 0 and 100 ms produce one delivery at about 350 ms with the
     * second surface.
     */
    private static class DebouncedSurfaceListener implements StreamingTexture.ISurfaceListener {

        private final CountDownTimer timer;
        Surface surface;

        public DebouncedSurfaceListener(final WeakReference<SphericalSurfaceView> view) {
            this.timer = new CountDownTimer(250, 250) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // If the view has been collected, the surface is dropped.
                    SphericalSurfaceView surfaceView = view.get();
                    if (surfaceView != null)
                        surfaceView.setSurface(surface);
                }
            };
        }

        @Override
        public void setSurface(Surface surface) {
            this.surface = surface;
            timer.cancel();
            timer.start();
        }
    }
}
