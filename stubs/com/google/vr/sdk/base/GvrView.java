// Stands in for the Google VR SDK (com.google.vr.sdk.base.GvrView): a view group that hosts a
// GLSurfaceView (OpenGL ES 2) and drives a StereoRenderer, either in one full-surface viewport
// (mono) or in two side-by-side eye viewports (stereo). There are no head sensors and no lens
// distortion here: the head stays at rest.
package com.google.vr.sdk.base;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GvrView extends ViewGroup {
    /**
     * The fields of view and the eye separation are fixed numbers in this stub, while the Google
     * VR SDK takes them from the profile of the viewer in use.
     */
    private static final float MONO_FOV_Y = 60f;
    private static final float STEREO_FOV_Y = 90f;
    private static final float INTERPUPILLARY_DISTANCE = 0.064f;

    private final GLSurfaceView mSurfaceView;
    private StereoRenderer mRenderer;
    private volatile boolean mStereoMode;
    private volatile boolean mShutdown;

    public GvrView(Context context) {
        super(context);
        mSurfaceView = new GLSurfaceView(context);
        mSurfaceView.setEGLContextClientVersion(2);
        addView(mSurfaceView);
    }

    public GvrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new GLSurfaceView(context);
        mSurfaceView.setEGLContextClientVersion(2);
        addView(mSurfaceView);
    }

    public void setRenderer(StereoRenderer renderer) {
        mRenderer = renderer;
        mSurfaceView.setRenderer(new FrameDriver());
    }

    public void setStereoModeEnabled(boolean enabled) {
        mStereoMode = enabled;
    }

    public void onResume() {
        mSurfaceView.onResume();
    }

    public void onPause() {
        mSurfaceView.onPause();
    }

    /**
     * Stops drawing and tells the renderer on the GL thread that it is shut down.
     */
    public void shutdown() {
        if (mRenderer == null || mShutdown) {
            return;
        }
        mShutdown = true;
        mSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.onRendererShutdown();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mSurfaceView.measure(
                MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mSurfaceView.layout(0, 0, right - left, bottom - top);
    }

    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);

        void onDrawEye(Eye eye);

        void onFinishFrame(Viewport viewport);

        /** Called with the size of one eye's viewport (the whole surface in mono mode). */
        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated(EGLConfig config);

        void onRendererShutdown();
    }

    /**
     * Runs on the GL thread: lays out the eye viewports and calls the stereo renderer per frame.
     */
    private class FrameDriver implements GLSurfaceView.Renderer {
        private final HeadTransform mHeadTransform = new HeadTransform();
        private final float[] mHeadView = new float[16];
        private final Eye mMonoEye = new Eye(Eye.Type.MONOCULAR);
        private final Eye mLeftEye = new Eye(Eye.Type.LEFT);
        private final Eye mRightEye = new Eye(Eye.Type.RIGHT);
        private final Viewport mFullViewport = new Viewport();
        private boolean mLaidOutStereo;

        FrameDriver() {
            mHeadTransform.getHeadView(mHeadView, 0);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            if (!mShutdown) {
                mRenderer.onSurfaceCreated(config);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            mFullViewport.setViewport(0, 0, width, height);
            layOutEyes();
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            if (mShutdown) {
                return;
            }
            mHeadTransform.getHeadView(mHeadView, 0);
            if (mLaidOutStereo != mStereoMode) {
                layOutEyes();
            } else {
                updateEyes();
            }
            mRenderer.onNewFrame(mHeadTransform);

            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            if (mLaidOutStereo) {
                drawEye(mLeftEye);
                drawEye(mRightEye);
            } else {
                drawEye(mMonoEye);
            }
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

            mFullViewport.setGLViewport();
            mRenderer.onFinishFrame(mFullViewport);
        }

        private void drawEye(Eye eye) {
            eye.getViewport().setGLViewport();
            eye.getViewport().setGLScissor();
            mRenderer.onDrawEye(eye);
        }

        private void layOutEyes() {
            mLaidOutStereo = mStereoMode;
            updateEyes();
            Viewport eyeViewport = (mLaidOutStereo ? mLeftEye : mMonoEye).getViewport();
            if (!mShutdown) {
                mRenderer.onSurfaceChanged(eyeViewport.width, eyeViewport.height);
            }
        }

        private void updateEyes() {
            int width = mFullViewport.width;
            int height = mFullViewport.height;
            if (mLaidOutStereo) {
                mLeftEye.set(0, 0, width / 2, height, STEREO_FOV_Y, mHeadView, -INTERPUPILLARY_DISTANCE / 2);
                mRightEye.set(width / 2, 0, width - width / 2, height, STEREO_FOV_Y, mHeadView, INTERPUPILLARY_DISTANCE / 2);
            } else {
                mMonoEye.set(0, 0, width, height, MONO_FOV_Y, mHeadView, 0f);
            }
        }
    }
}
