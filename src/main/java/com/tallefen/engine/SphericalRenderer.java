package com.tallefen.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;
import com.tallefen.engine.effect.FilteredFragmentShader;
import com.tallefen.engine.overlay.TextOverlay;
import com.tallefen.engine.overlay.TextOverlayInfo;
import com.tallefen.engine.overlay.TextOverlayListener;
import com.tallefen.engine.overlay.TextOverlayTexture;

import javax.microedition.khronos.egl.EGLConfig;

import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.shaders.VertexShader;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.StreamingTexture;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.ScreenQuad;
import org.rajawali3d.primitives.Sphere;
import org.rajawali3d.renderer.Renderer;

/**
 * Stereo renderer of the 360° views. The video streams into a Rajawali texture on the inside of a
 * sphere (equirectangular: the middle of the frame straight ahead), filtered by the fragment
 * shader given to setShader. The text overlay is a screen-sized bitmap in the same projection on a
 * smaller sphere that turns with the video, and a short hint can be shown in front of each eye.
 * Drags turn the video, or move and resize the text overlay while it is edited; the video rotation
 * (yaw, pitch, roll in degrees) is what a recenter keeps.
 */
public class SphericalRenderer extends Renderer implements GvrView.StereoRenderer {
    private static final String TAG = SphericalRenderer.class.getName();

    // The filter shaders sample the video under this name.
    private static final String VIDEO_TEXTURE_NAME = "sTexture";
    private static final String MESSAGE_TEXTURE_NAME = "sphericalMessage";
    private static final float SPHERE_RADIUS = 50f;
    /**
     * Smaller than the video sphere, so from the center the overlay is always in front of the
     * video.
     */
    private static final float OVERLAY_RADIUS = 45f;
    private static final int SPHERE_SEGMENTS_W = 64;
    private static final int SPHERE_SEGMENTS_H = 32;
    private static final float Z_NEAR = 0.1f;
    /**
     * Both spheres (radius 50 and 45) lie between the near and far planes as seen from the center.
     */
    private static final float Z_FAR = 100f;
    // A drag across the whole screen width turns the video by this angle.
    private static final float DRAG_DEGREES_PER_SCREEN_WIDTH = 90f;
    private static final long MESSAGE_DURATION_MS = 3000;
    private static final float MESSAGE_TEXT_SIZE_SP = 18f;
    // Overlay bitmap size while the video size is not known yet (equirectangular, 2:1).
    private static final int DEFAULT_OVERLAY_WIDTH = 2048;
    private static final int DEFAULT_OVERLAY_HEIGHT = 1024;

    private final StreamingTexture.ISurfaceListener mSurfaceListener;
    private final GestureDetector mDragDetector;
    private final TextOverlay mTextOverlay;
    private final Typeface mTypeface;
    private final float mDegreesPerPixel;
    private final EyeCamera mCamera = new EyeCamera();

    // Video rotation in degrees and the last mono (or left) eye, for touches; guarded by mLock.
    private final Object mLock = new Object();
    private double mYaw;
    private double mPitch;
    private double mRoll;
    private final float[] mTouchProjection = new float[16];
    private final float[] mTouchView = new float[16];
    private int mTouchViewportWidth;
    private int mTouchViewportHeight;

    /**
     * These are written on the UI thread and read on the GL thread.
     */
    private volatile String mShader;
    private volatile boolean mShaderChanged;
    private volatile boolean mSensorInputPaused;
    private volatile boolean mOverlayVisible;
    private volatile boolean mOverlayDirty;
    private volatile long mMessageShownAt;
    private volatile boolean mShutdown;
    private TextOverlayListener mTextOverlayListener;
    /**
     * mTouchState and mDragging are used only on the thread that delivers touch events.
     */
    private TextOverlay.State mTouchState = TextOverlay.State.IGNORED;
    private boolean mDragging;

    // Used on the GL thread only.
    private boolean mSurfaceCreated;
    private Sphere mVideoSphere;
    private Sphere mOverlaySphere;
    private StreamingTexture mVideoTexture;
    private TextOverlayTexture mOverlayTexture;
    private ScreenQuad mMessageQuad;
    private Texture mMessageTexture;
    private int mMessageWidth;
    private int mMessageHeight;
    private final float[] mHeadView = new float[16];
    private final float[] mHeadInverse = new float[16];
    private final float[] mPausedEyeView = new float[16];
    private final float[] mSphereRotation = new float[16];
    private final Matrix4 mSphereMatrix = new Matrix4();
    private final Quaternion mSphereOrientation = new Quaternion();

    public SphericalRenderer(Context context, StreamingTexture.ISurfaceListener surfaceListener) {
        super(context);
        mSurfaceListener = surfaceListener;
        mTextOverlay = new TextOverlay(context);
        mTypeface = Typeface.createFromAsset(context.getAssets(), "SofiaProBold.otf");
        // Example: on a 1080-pixel-wide screen, one pixel turns the video by 1/12°.
        mDegreesPerPixel = DRAG_DEGREES_PER_SCREEN_WIDTH / context.getResources().getDisplayMetrics().widthPixels;
        mDragDetector = new DragDetector(context);
        Matrix.setIdentityM(mHeadView, 0);
        // Identity until the first frame, so a point asked for before any eye is drawn lies
        // straight ahead.
        Matrix.setIdentityM(mTouchView, 0);
    }

    /**
     * Touch events fed to this detector turn the video, or edit the text overlay while it is
     * enabled. It consumes drags (to their last event) and overlay taps, and leaves other taps to
     * the caller.
     */
    public GestureDetector getDragDetector() {
        return mDragDetector;
    }

    /**
     * The fragment shader text (a filter) that the video is drawn with; null draws it unfiltered.
     */
    public void setShader(String shader) {
        mShader = shader;
        // onNewFrame rebuilds the material on the GL thread once it sees the flag.
        mShaderChanged = true;
    }

    /**
     * Turns the video so that the given heading, pitch and roll (degrees) are in front.
     */
    public void setOrientation(int heading, int pitch, int roll) {
        synchronized (mLock) {
            mYaw = heading;
            mPitch = pitch;
            mRoll = roll;
        }
    }

    /**
     * Turns the video back to its own front: after a recenter is saved, the new file holds it.
     */
    public void resetPosition() {
        setOrientation(0, 0, 0);
    }

    /**
     * The video rotation: x is the yaw (heading), y the pitch and z the roll, in degrees.
     */
    public Vector3 getVideoRotation() {
        synchronized (mLock) {
            return new Vector3(mYaw, mPitch, mRoll);
        }
    }

    /**
     * While paused, head movements are ignored and the view looks straight at the video's front
     * as the drags set it, so that what is in the middle becomes the new center.
     */
    public void pauseSensorInput() {
        mSensorInputPaused = true;
    }

    public void resumeSensorInput() {
        mSensorInputPaused = false;
    }

    /**
     * Shows the drag hint for a few seconds, or until the first drag.
     */
    public void showMessage() {
        mMessageShownAt = SystemClock.uptimeMillis();
    }

    public void removeMessage() {
        mMessageShownAt = 0;
    }

    public TextOverlay getTextOverlay() {
        return mTextOverlay;
    }

    public void setTextOverlayListener(TextOverlayListener listener) {
        mTextOverlayListener = listener;
    }

    /**
     * Starts a new overlay in the middle of the view, on a bitmap of the video's size.
     */
    public void showTextOverlay(String text, float textSize, int videoWidth, int videoHeight) {
        // Before the first frame the viewport is 0 wide, so the center is where the camera looks
        // at rest.
        float[] center = toOverlayPoint(0f, 0f);
        // The GL thread draws the overlay and touches edit it, so both hold its lock.
        synchronized (mTextOverlay) {
            mTextOverlay.setScreenSize(videoWidth > 0 ? videoWidth : DEFAULT_OVERLAY_WIDTH,
                    videoHeight > 0 ? videoHeight : DEFAULT_OVERLAY_HEIGHT)
                    .setText(text)
                    .setTextSize(textSize)
                    .setProjection(center[0], center[1]);
        }
        // The flags are set after the overlay, so the frame that sees them draws the new text.
        mOverlayVisible = true;
        mOverlayDirty = true;
    }

    /**
     * Shows a saved overlay at its normalized position.
     */
    public void showTextOverlay(String text, float textSize, int alignment, float x, float y,
                                float screenWidth, float screenHeight) {
        synchronized (mTextOverlay) {
            mTextOverlay.setScreenSize(screenWidth > 0 ? screenWidth : DEFAULT_OVERLAY_WIDTH,
                    screenHeight > 0 ? screenHeight : DEFAULT_OVERLAY_HEIGHT)
                    .setText(text)
                    .setTextSize(textSize)
                    .setAlignment(alignment)
                    .setProjection(x, y);
        }
        mOverlayVisible = true;
        mOverlayDirty = true;
    }

    public void removeTextOverlay() {
        synchronized (mTextOverlay) {
            mTextOverlay.destroy();
        }
        mOverlayVisible = false;
        mOverlayDirty = true;
    }

    /**
     * Redraws the overlay after its text, alignment or enabled state changed.
     */
    public void updateTextOverlay() {
        mOverlayDirty = true;
    }

    @Override
    public void onSurfaceCreated(EGLConfig config) {
        makeCurrent();
        onRenderSurfaceCreated(config, null, -1, -1);
        // Tells onSurfaceChanged that this is a new context, not only a new size.
        mSurfaceCreated = true;
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        makeCurrent();
        if (mSurfaceCreated) {
            // A new GL context: Rajawali builds the scene the first time, and later reloads the
            // textures and materials into the new context.
            mSurfaceCreated = false;
            onRenderSurfaceSizeChanged(null, width, height);
        } else {
            // Same context; only the viewport changes.
            setViewPort(width, height);
        }
        // The hint bitmap fills the viewport, so it is redrawn only when the size differs from the
        // one it was drawn at.
        if (mMessageTexture != null && (width != mMessageWidth || height != mMessageHeight)) {
            mMessageTexture.setBitmap(drawMessage(width, height));
            replaceTexture(mMessageTexture);
        }
    }

    @Override
    public void startRendering() {
        // GvrView draws the frames; Rajawali's own frame timer, which needs its own surface view,
        // stays off.
    }

    @Override
    protected void initScene() {
        // The scene's camera takes its matrices from the eye that GvrView is drawing.
        getCurrentScene().replaceAndSwitchCamera(mCamera, 0);
        try {
            mVideoTexture = new StreamingTexture(VIDEO_TEXTURE_NAME, mSurfaceListener);
            mVideoSphere = createSphere(SPHERE_RADIUS);
            mVideoSphere.setMaterial(createVideoMaterial(mShader));
            // The material already uses the current shader, so onNewFrame need not rebuild it.
            mShaderChanged = false;
            getCurrentScene().addChild(mVideoSphere);

            mOverlayTexture = new TextOverlayTexture();
            // A texture needs a bitmap before it is added; a 1×1 one is used until the first
            // overlay is drawn.
            mOverlayTexture.setBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
            mOverlaySphere = createSphere(OVERLAY_RADIUS);
            mOverlaySphere.setMaterial(createTextureMaterial(mOverlayTexture));
            mOverlaySphere.setTransparent(true);
            // Android bitmaps hold premultiplied alpha, so the source colour is added unscaled.
            mOverlaySphere.setBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            mOverlaySphere.setVisible(false);
            // The first frame draws the overlay if one was set before the scene existed.
            mOverlayDirty = true;
            // As a child of the video sphere, the overlay turns with the video.
            mVideoSphere.addChild(mOverlaySphere);

            mMessageTexture = new Texture(MESSAGE_TEXTURE_NAME, drawMessage(getViewportWidth(), getViewportHeight()));
            mMessageQuad = new ScreenQuad();
            mMessageQuad.setMaterial(createTextureMaterial(mMessageTexture));
            mMessageQuad.setTransparent(true);
            mMessageQuad.setBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // With no depth test, the hint is always drawn over both spheres.
            mMessageQuad.setDepthTestEnabled(false);
            mMessageQuad.setVisible(false);
            getCurrentScene().addChild(mMessageQuad);
        } catch (ATexture.TextureException e) {
            Log.e(TAG, "Could not set up the sphere textures", e);
        }
    }

    /**
     * Nothing is drawn until initScene has built the whole scene.
     */
    @Override
    public void onNewFrame(HeadTransform headTransform) {
        // mMessageQuad is the last object initScene creates. A TextureException leaves it null,
        // and then no frame is ever drawn.
        if (mShutdown || mMessageQuad == null) {
            return;
        }
        // Another renderer may have registered with the shared managers since the last frame.
        makeCurrent();
        headTransform.getHeadView(mHeadView, 0);
        // Takes the latest decoded video frame into the texture.
        mVideoTexture.update();

        if (mShaderChanged) {
            mShaderChanged = false;
            try {
                Material previous = mVideoSphere.getMaterial();
                mVideoSphere.setMaterial(createVideoMaterial(mShader));
                // The old material is removed only after the new one is set, so the sphere always
                // has one. On failure the old material stays.
                removeMaterial(previous);
            } catch (ATexture.TextureException e) {
                Log.e(TAG, "Could not apply the filter shader", e);
            }
        }

        if (mOverlayDirty) {
            // Cleared before drawing, so a change made during the draw sets the flag again and is
            // drawn next frame.
            mOverlayDirty = false;
            Bitmap overlay = null;
            if (mOverlayVisible) {
                synchronized (mTextOverlay) {
                    overlay = mTextOverlay.drawOverlayText(getContext());
                }
            }
            if (overlay != null) {
                mOverlayTexture.setBitmap(overlay);
            }
            // A null bitmap (hidden or empty overlay) hides the sphere and leaves the old texture
            // in place.
            mOverlaySphere.setVisible(overlay != null);
        }

        // Read once so the test uses one value; 0 hides the hint.
        long messageShownAt = mMessageShownAt;
        mMessageQuad.setVisible(messageShownAt > 0
                && SystemClock.uptimeMillis() - messageShownAt < MESSAGE_DURATION_MS);

        // Only the matrix is built under mLock; the sphere is updated outside it.
        synchronized (mLock) {
            sphereRotation(mSphereRotation);
        }
        mVideoSphere.setOrientation(mSphereOrientation.fromMatrix(mSphereMatrix.setAll(mSphereRotation)));
    }

    @Override
    public void onDrawEye(Eye eye) {
        if (mShutdown || mMessageQuad == null) {
            return;
        }
        float[] view = eye.getEyeView();
        if (mSensorInputPaused) {
            // Takes the head rotation back out of the eye view.
            Matrix.transposeM(mHeadInverse, 0, mHeadView, 0);
            Matrix.multiplyMM(mPausedEyeView, 0, view, 0, mHeadInverse, 0);
            view = mPausedEyeView;
        }
        float[] projection = eye.getPerspective(Z_NEAR, Z_FAR);
        // The mono or left eye is kept for touches; the right eye is never used.
        if (eye.getType() != Eye.Type.RIGHT) {
            synchronized (mLock) {
                System.arraycopy(projection, 0, mTouchProjection, 0, 16);
                System.arraycopy(view, 0, mTouchView, 0, 16);
                mTouchViewportWidth = eye.getViewport().width;
                mTouchViewportHeight = eye.getViewport().height;
            }
        }
        mCamera.setEye(view, projection);
        onRenderFrame(null);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        mDragDetector.onTouchEvent(event);
    }

    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                                 int xPixelOffset, int yPixelOffset) {
        // Only live wallpapers have offsets.
    }

    @Override
    public void onFinishFrame(Viewport viewport) {
        // Each eye is complete after onDrawEye; nothing is drawn across both.
    }

    /**
     * Idempotent, and safe on any thread: stops drawing, drops the overlay and the listener, and
     * takes this renderer out of Rajawali's shared texture and material managers. The GL objects
     * go with the GL context.
     */
    @Override
    public void onRendererShutdown() {
        // Both GL callbacks check this flag before drawing.
        mShutdown = true;
        mTextOverlayListener = null;
        mOverlayVisible = false;
        synchronized (mTextOverlay) {
            mTextOverlay.destroy();
        }
        mTextureManager.unregisterRenderer(this);
        mMaterialManager.unregisterRenderer(this);
    }

    /**
     * Rajawali's texture and material managers are shared by all renderers and queue their GL work
     * on the last one registered; this renderer takes that place on its own GL thread before it
     * adds or reloads textures and materials.
     */
    private void makeCurrent() {
        mTextureManager.registerRenderer(this);
        mMaterialManager.registerRenderer(this);
    }

    private Sphere createSphere(float radius) {
        // Mirrored texture coordinates read the frame the right way round from inside the sphere.
        Sphere sphere = new Sphere(radius, SPHERE_SEGMENTS_W, SPHERE_SEGMENTS_H, true);
        // Drawn from the inside, where the camera is.
        sphere.setDoubleSided(true);
        return sphere;
    }

    private Material createVideoMaterial(String shader) throws ATexture.TextureException {
        Material material;
        if (shader == null) {
            material = new Material();
            // With no colour influence, only the texture shows.
            material.setColorInfluence(0f);
        } else {
            FilteredFragmentShader fragmentShader = new FilteredFragmentShader();
            fragmentShader.setShader(shader);
            fragmentShader.setTexture(mVideoTexture);
            material = new Material(new VertexShader(), fragmentShader);
        }
        // The video texture is added with or without a filter.
        material.addTexture(mVideoTexture);
        return material;
    }

    private Material createTextureMaterial(ATexture texture) throws ATexture.TextureException {
        Material material = new Material();
        material.setColorInfluence(0f);
        material.addTexture(texture);
        return material;
    }

    private Bitmap drawMessage(int width, int height) {
        // createBitmap rejects a zero size, which the viewport can have before its first size
        // change.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(mTypeface);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(MESSAGE_TEXT_SIZE_SP * getContext().getResources().getDisplayMetrics().scaledDensity);
        // Shadow radius is 1/8 of the text size and the shadow falls 1/16 of it downwards.
        // Example: 18 sp at scaled density 2 is 36 px, a 4.5 px radius and a 2.25 px drop.
        paint.setShadowLayer(paint.getTextSize() / 8, 0, paint.getTextSize() / 16, 0x80000000);
        new Canvas(bitmap).drawText(getContext().getString(R.string.spherical_drag_message),
                width / 2f, height / 2f, paint);
        // Kept so onSurfaceChanged only redraws for a new size.
        mMessageWidth = width;
        mMessageHeight = height;
        return bitmap;
    }

    /**
     * The sphere's rotation (world from sphere) for the video rotation; mLock must be held. The
     * middle of the frame (longitude 180° of the mirrored sphere, on its -x axis) faces -z, where
     * the camera looks at rest; a positive yaw brings the right of the frame to the front, a
     * positive pitch its upper part.
     */
    private void sphereRotation(float[] rotation) {
        // rotateM multiplies on the right, so a vector is turned by yaw first, then pitch, then
        // roll.
        Matrix.setRotateM(rotation, 0, (float) -mRoll, 0f, 0f, 1f);
        Matrix.rotateM(rotation, 0, (float) -mPitch, 1f, 0f, 0f);
        // The -90 turns the frame's middle, on -x, to face -z at yaw 0.
        Matrix.rotateM(rotation, 0, (float) (mYaw - 90), 0f, 1f, 0f);
    }

    /**
     * The overlay point (normalized x to the right, y upwards, as TextOverlay keeps them) seen at
     * the given normalized device coordinates of the mono (or left) eye.
     */
    private float[] toOverlayPoint(float ndcX, float ndcY) {
        float[] eyeDirection = {0f, 0f, -1f, 0f};
        float[] viewInverse = new float[16];
        float[] worldDirection = new float[4];
        float[] rotationInverse = new float[16];
        float[] sphereDirection = new float[4];
        synchronized (mLock) {
            if (mTouchViewportWidth > 0) {
                // Undoes the perspective scale, giving a direction at z = -1. Example: with a 90°
                // field of view, proj[0] is 1, so ndcX 1 points 45° to the right.
                eyeDirection[0] = ndcX / mTouchProjection[0];
                eyeDirection[1] = ndcY / mTouchProjection[5];
            }
            // The direction has w = 0, so only the rotation of the view matters.
            Matrix.transposeM(viewInverse, 0, mTouchView, 0);
            sphereRotation(rotationInverse);
        }
        Matrix.multiplyMV(worldDirection, 0, viewInverse, 0, eyeDirection, 0);
        // transposeM cannot read and write the same array, so the source is a copy.
        Matrix.transposeM(rotationInverse, 0, rotationInverse.clone(), 0);
        Matrix.multiplyMV(sphereDirection, 0, rotationInverse, 0, worldDirection, 0);

        double x = sphereDirection[0];
        double y = sphereDirection[1];
        double z = sphereDirection[2];
        // Wrapped into [0, 2π). Example: the frame's middle, -x, gives π and so x 0.5; the horizon
        // gives y 0.5.
        double longitude = Math.atan2(z, x);
        if (longitude < 0) {
            longitude += 2 * Math.PI;
        }
        // Straight up gives y 1 and straight down 0.
        double colatitude = Math.acos(y / Math.sqrt(x * x + y * y + z * z));
        return new float[]{(float) (longitude / (2 * Math.PI)), (float) (1 - colatitude / Math.PI)};
    }

    /**
     * The overlay point under a touch, or null before the first frame has been drawn.
     */
    private float[] toOverlayPoint(MotionEvent event) {
        int width;
        int height;
        synchronized (mLock) {
            width = mTouchViewportWidth;
            height = mTouchViewportHeight;
        }
        if (width <= 0 || height <= 0) {
            return null;
        }
        // Pixels to device coordinates with y flipped. Example: the viewport's center gives (0,
        // 0).
        return toOverlayPoint(2f * event.getX() / width - 1f, 1f - 2f * event.getY() / height);
    }

    private class DragListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // While no overlay shows, every touch turns the video.
            float[] point = mOverlayVisible ? toOverlayPoint(e) : null;
            synchronized (mTextOverlay) {
                mTouchState = point == null ? TextOverlay.State.IGNORED : mTextOverlay.onDown(point);
            }
            // A grabbed overlay keeps the whole gesture; otherwise taps stay with the caller.
            return mTouchState.isUpdated();
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // From now on DragDetector consumes every event of this gesture.
            mDragging = true;
            // The hint goes away at the first drag.
            removeMessage();
            float[] point = mTouchState.isUpdated() ? toOverlayPoint(e2) : null;
            if (point != null) {
                synchronized (mTextOverlay) {
                    mTouchState = mTextOverlay.onScroll(point);
                }
                mOverlayDirty = true;
            } else {
                synchronized (mLock) {
                    // Dragging left brings the right of the frame to the front; dragging up its
                    // lower part.
                    mYaw += distanceX * mDegreesPerPixel;
                    // Keeps yaw in [-180, 180). Example: 190 becomes -170.
                    mYaw -= 360 * Math.floor((mYaw + 180) / 360);
                    // Clamped to ±90, so the view never turns over a pole.
                    mPitch = Math.max(-90, Math.min(90, mPitch - distanceY * mDegreesPerPixel));
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            float[] point = mOverlayVisible ? toOverlayPoint(e) : null;
            if (point == null) {
                return false;
            }
            TextOverlay.State state;
            TextOverlayInfo info;
            synchronized (mTextOverlay) {
                state = mTextOverlay.onTap(point);
                // The info is read under the same lock as the tap, so it matches the state the tap
                // left.
                info = mTextOverlay.getTextOverlayInfo(getContext(), false);
            }
            if (state == TextOverlay.State.CLEARED) {
                mOverlayDirty = true;
            } else if (state == TextOverlay.State.EDITED && mTextOverlayListener != null) {
                // A missing info hands the listener an empty text.
                mTextOverlayListener.onEdit(info == null ? "" : info.getTextOverlayString());
            }
            return state.isUpdated();
        }
    }

    /**
     * Consumes every event of a gesture once it turns into a drag or grabs the overlay, so that a
     * caller that passes unconsumed events on does not take its end for a tap.
     */
    private class DragDetector extends GestureDetector {
        DragDetector(Context context) {
            super(context, new DragListener());
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean down = event.getActionMasked() == MotionEvent.ACTION_DOWN;
            if (down) {
                // Reset for each gesture. The down's own result then decides whether an overlay
                // grab consumes it from the start.
                mDragging = false;
            }
            boolean handled = super.onTouchEvent(event);
            if (down) {
                mDragging = handled;
            }
            // After a drag has begun, even events the detector ignores are reported as consumed.
            return handled || mDragging;
        }
    }

    /**
     * A camera whose view and projection come from the eye being drawn.
     */
    private static class EyeCamera extends Camera {
        private final Matrix4 mEyeView = new Matrix4();
        private final Matrix4 mEyeProjection = new Matrix4();

        void setEye(float[] view, float[] projection) {
            mEyeView.setAll(view);
            // Goes through Camera's own setter; the size-based setter below is empty, so viewport
            // changes keep this projection.
            setProjectionMatrix(mEyeProjection.setAll(projection));
        }

        @Override
        public Matrix4 getViewMatrix() {
            return mEyeView;
        }

        @Override
        public void setProjectionMatrix(int width, int height) {
            // The projection comes from the eye, not from the viewport size.
        }
    }
}
