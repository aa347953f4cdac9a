package com.tallefen.engine.effect;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.tallefen.engine.effect.player.FilterPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a FilterPlayer's video through a filter fragment shader. The player decodes into a
 * SurfaceTexture on an external (OES) texture. The surface's frame is the whole surface scaled by
 * scaleX/scaleY; the background bitmap, when set, fills that frame; the video is fitted into the
 * frame's videoScaleX/videoScaleY box and turned by the rotation (degrees, clockwise).
 * Everything but destroy() runs on the GL thread; GL objects are made when a frame is drawn, since
 * the settings may arrive before the GL context exists.
 */
public class FilterRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = FilterRenderer.class.getName();

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private static final String BACKGROUND_FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    // x, y, u, v of a quad drawn as a triangle strip.
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };
    private static final int FLOAT_SIZE = 4;
    private static final int STRIDE = 4 * FLOAT_SIZE;

    private final FloatBuffer mQuad;
    private final float[] mVideoMatrix = new float[16];
    private final float[] mFrameMatrix = new float[16];
    private final float[] mTextureMatrix = new float[16];
    private final float[] mBitmapTextureMatrix = new float[16];

    private FilterPlayer mPlayer;
    private boolean mPlayerChanged;
    private String mShader;
    private boolean mShaderChanged;
    private Bitmap mBackground;
    private boolean mBackgroundChanged;
    private int mRotation;
    private float mScaleX = 1f;
    private float mScaleY = 1f;
    private float mVideoScaleX = 1f;
    private float mVideoScaleY = 1f;
    private float mVideoAspectRatio;

    private int mWidth;
    private int mHeight;
    private int mVideoProgram;
    private int mBackgroundProgram;
    private int mVideoTextureId;
    private int mBackgroundTextureId;
    private SurfaceTexture mSurfaceTexture;
    /**
     * Set from the thread SurfaceTexture calls back on, then read and cleared on the GL thread.
     */
    private volatile boolean mFrameAvailable;

    public FilterRenderer() {
        // GL reads client-side vertex arrays from native memory, so the buffer is direct and in
        // native byte order.
        mQuad = ByteBuffer.allocateDirect(QUAD.length * FLOAT_SIZE)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mQuad.put(QUAD).position(0);
        Matrix.setIdentityM(mTextureMatrix, 0);
        // Bitmaps are uploaded top row first, so their v runs downwards.
        Matrix.setIdentityM(mBitmapTextureMatrix, 0);
        // Together with the scale below, v becomes 1 − v, so v = 0 samples the bitmap's last row.
        Matrix.translateM(mBitmapTextureMatrix, 0, 0f, 1f, 0f);
        Matrix.scaleM(mBitmapTextureMatrix, 0, 1f, -1f, 1f);
    }

    /**
     * The player gets a new SurfaceTexture to decode into on the next frame.
     */
    public void setPlayer(FilterPlayer player, String shader) {
        mPlayer = player;
        mPlayerChanged = true;
        setShader(shader);
    }

    /**
     * The fragment shader text: it samples the video as samplerExternalOES sTexture at
     * vTextureCoord.
     */
    public void setShader(String shader) {
        mShader = shader;
        mShaderChanged = true;
    }

    public void rotate(int degrees) {
        mRotation = degrees;
    }

    public void scaleX(float scale) {
        mScaleX = scale;
    }

    public void scaleY(float scale) {
        mScaleY = scale;
    }

    public void videoScaleX(float scale) {
        mVideoScaleX = scale;
    }

    public void videoScaleY(float scale) {
        mVideoScaleY = scale;
    }

    public void setBackground(Bitmap bitmap) {
        mBackground = bitmap;
        mBackgroundChanged = true;
    }

    /**
     * Called on the UI thread once the GL thread has stopped: its context, and every GL object
     * with it, is gone, so only the player, the bitmap and the SurfaceTexture are let go.
     */
    public void destroy() {
        mPlayer = null;
        mBackground = null;
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        mFrameAvailable = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context: the old GL objects are gone and the player needs a new SurfaceTexture.
        mVideoProgram = 0;
        // The old names are dropped, not deleted, since they named objects of the lost context.
        mBackgroundProgram = 0;
        mVideoTextureId = 0;
        mBackgroundTextureId = 0;
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        // Each change is raised again so onDrawFrame rebuilds what the old context held.
        mPlayerChanged = mPlayer != null;
        mShaderChanged = mShader != null;
        mBackgroundChanged = mBackground != null;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (mPlayerChanged) {
            mPlayerChanged = false;
            attachPlayer();
        }
        if (mShaderChanged) {
            mShaderChanged = false;
            // GL ignores deleting program 0, so the first shader needs no check.
            GLES20.glDeleteProgram(mVideoProgram);
            mVideoProgram = mShader == null ? 0 : createProgram(VERTEX_SHADER, mShader);
        }
        if (mBackgroundChanged) {
            mBackgroundChanged = false;
            uploadBackground();
        }
        if (mFrameAvailable && mSurfaceTexture != null) {
            mFrameAvailable = false;
            mSurfaceTexture.updateTexImage();
            // The matrix is read only after a latch and kept, so redraws without a new frame
            // sample the same way.
            mSurfaceTexture.getTransformMatrix(mTextureMatrix);
        }

        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Before onSurfaceChanged both are 0, and updateVideoMatrix would divide by them.
        if (mWidth == 0 || mHeight == 0) {
            return;
        }

        Matrix.setIdentityM(mFrameMatrix, 0);
        Matrix.scaleM(mFrameMatrix, 0, mScaleX, mScaleY, 1f);
        if (mBackgroundTextureId != 0) {
            if (mBackgroundProgram == 0) {
                // Made only once a background exists, and again after a context loss.
                mBackgroundProgram = createProgram(VERTEX_SHADER, BACKGROUND_FRAGMENT_SHADER);
            }
            drawQuad(mBackgroundProgram, GLES20.GL_TEXTURE_2D, mBackgroundTextureId, mFrameMatrix, mBitmapTextureMatrix);
        }
        if (mVideoProgram != 0 && mSurfaceTexture != null) {
            updateVideoMatrix();
            drawQuad(mVideoProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mVideoTextureId, mVideoMatrix, mTextureMatrix);
        }
    }

    private void attachPlayer() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        // The external texture outlives player changes; only the SurfaceTexture on it is replaced.
        if (mVideoTextureId == 0) {
            mVideoTextureId = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        }
        if (mPlayer != null) {
            // Made on the GL thread, whose context holds the texture that decoded frames are
            // latched into.
            mSurfaceTexture = new SurfaceTexture(mVideoTextureId);
            mSurfaceTexture.setOnFrameAvailableListener(this);
            mPlayer.setTexture(mSurfaceTexture);
        }
    }

    private void uploadBackground() {
        Bitmap background = mBackground;
        if (background == null || background.isRecycled()) {
            // GL ignores texture name 0 as well, so this also runs when nothing was uploaded.
            GLES20.glDeleteTextures(1, new int[]{mBackgroundTextureId}, 0);
            mBackgroundTextureId = 0;
            return;
        }
        if (mBackgroundTextureId == 0) {
            mBackgroundTextureId = createTexture(GLES20.GL_TEXTURE_2D);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBackgroundTextureId);
        // GLUtils takes the GL format and type from the bitmap's config.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, background, 0);
    }

    /**
     * The video quad: a rectangle of the video's aspect ratio, turned by the rotation and as large
     * as fits in its box, in pixels, then mapped to the surface.
     */
    private void updateVideoMatrix() {
        float boxWidth = mWidth * mScaleX * mVideoScaleX;
        float boxHeight = mHeight * mScaleY * mVideoScaleY;
        // Brings any angle into 0 to 359, negatives too: -90 becomes 270.
        int degrees = ((mRotation % 360) + 360) % 360;
        // At rest (a multiple of 90°) the box is the turned video exactly, which gives its aspect
        // ratio; while a rotation animates, the last one is kept.
        if (degrees % 180 == 0) {
            mVideoAspectRatio = boxWidth / boxHeight;
        } else if (degrees % 90 == 0) {
            mVideoAspectRatio = boxHeight / boxWidth;
        } else if (mVideoAspectRatio == 0) {
            mVideoAspectRatio = boxWidth / boxHeight;
        }
        double radians = Math.toRadians(mRotation);
        float cos = (float) Math.abs(Math.cos(radians));
        float sin = (float) Math.abs(Math.sin(radians));
        // A w×h rectangle turned by θ spans w·|cos θ| + h·|sin θ| across and w·|sin θ| + h·|cos θ|
        // up, with w = h·ratio. The height is the largest whose turned bounds fit the box. A
        // 1920×1080 box at 0° gives a ratio of 1.778 and a height of min(1080, 1080) = 1080, so
        // the width is 1920.
        float height = Math.min(boxWidth / (mVideoAspectRatio * cos + sin),
                boxHeight / (mVideoAspectRatio * sin + cos));
        float width = height * mVideoAspectRatio;

        Matrix.setIdentityM(mVideoMatrix, 0);
        // Read from the bottom up. The unit quad is sized in pixels, then turned in pixels so its
        // corners stay square on a surface that is not, then mapped to clip space, where the
        // surface spans 2 in each axis.
        Matrix.scaleM(mVideoMatrix, 0, 2f / mWidth, 2f / mHeight, 1f);
        // Clockwise on screen is negative with y up.
        Matrix.rotateM(mVideoMatrix, 0, -mRotation, 0f, 0f, 1f);
        Matrix.scaleM(mVideoMatrix, 0, width / 2f, height / 2f, 1f);
    }

    private void drawQuad(int program, int textureTarget, int textureId, float[] mvpMatrix, float[] textureMatrix) {
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int textureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");

        mQuad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, STRIDE, mQuad);
        GLES20.glEnableVertexAttribArray(position);
        // Starts two floats in, at the u, v half of each 16-byte vertex.
        mQuad.position(2);
        GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, STRIDE, mQuad);
        GLES20.glEnableVertexAttribArray(textureCoord);

        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false, textureMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        // The sampler reads texture unit 0, the unit made active above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(textureCoord);
        GLES20.glBindTexture(textureTarget, 0);
    }

    private int createTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * Returns 0 (nothing is drawn with it) when a shader does not compile or the program does not
     * link; the GL log says why.
     */
    private int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // GL ignores deleting shader 0, so whichever shader did compile is freed without a check.
        if (vertexShader == 0 || fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The program keeps the shaders it was linked from.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not link the filter program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "Could not compile a filter shader: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
