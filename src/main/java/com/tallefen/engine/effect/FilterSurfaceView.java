/*
 * A GLSurfaceView that owns one FilterRenderer and forwards every change to it: player, shader,
 * rotation, scales and background. Each public setter wraps its work in queueEvent, so the
 * renderer is only touched on the GL thread, and then calls onPlayerUpdate to ask for a new frame.
 * onPausePlayer and onResumePlayer switch between drawing on demand and drawing continuously. The
 * renderer is destroyed when the view leaves its window.
 */
package com.tallefen.engine.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.tallefen.engine.effect.player.FilterPlayer;

public class FilterSurfaceView extends GLSurfaceView implements FilterView {

    private FilterRenderer mRenderer;

    public FilterSurfaceView(Context context) {
        super(context);
        initRenderer();
    }


    public FilterSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRenderer();
    }

    /**
     * setEGLContextClientVersion must come before setRenderer, because GLSurfaceView throws if the
     * version is requested after the renderer and its GL thread exist.
     */
    private void initRenderer() {
        setEGLContextClientVersion(2);

        mRenderer = new FilterRenderer();
        setRenderer(mRenderer);

        // post delays setVisibility until the view's message queue runs it on the UI thread, after
        // the constructor has returned.
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Runs on the GL thread. The renderer gets the player and the shader source in one step, and
     * the redraw request that follows makes the change visible even in RENDERMODE_WHEN_DIRTY.
     */
    public void init(final FilterPlayer filterPlayer, final String shader) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.setPlayer(filterPlayer, shader);
                onPlayerUpdate();
            }
        });
    }

    public void update(final String shader) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.setShader(shader);
                onPlayerUpdate();
            }
        });
    }

    public void rotate(final int degrees) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.rotate(degrees);
                onPlayerUpdate();
            }
        });
    }

    public void scaleX(final float scale) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.scaleX(scale);
                onPlayerUpdate();
            }
        });
    }

    public void scaleY(final float scale) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.scaleY(scale);
                onPlayerUpdate();
            }
        });
    }

    public void videoScaleX(final float scale) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.videoScaleX(scale);
                onPlayerUpdate();
            }
        });
    }

    public void videoScaleY(final float scale) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.videoScaleY(scale);
                onPlayerUpdate();
            }
        });
    }

    public void setBackground(final Bitmap bitmap) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.setBackground(bitmap);
                onPlayerUpdate();
            }
        });
    }

    /**
     * destroy is called directly on the UI thread, not through queueEvent, after the base class
     * has handled the detach.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mRenderer.destroy();
    }

    /**
     * In WHEN_DIRTY mode a frame is drawn only when requestRender is called, for example by the
     * setters through onPlayerUpdate.
     */
    public void onPausePlayer() {
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void onResumePlayer() {
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    public void onPlayerUpdate() {
        requestRender();
    }
}
