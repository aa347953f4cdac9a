/*
 * Runs a multi-pass fragment shader as a video effect. start builds one Program, wraps each pass
 * of the Specification in a PassWrapper with its own texture, and takes a framebuffer from the
 * shared ResourceHolder. applyEffect binds the incoming external frame, renders every pass in
 * order into its texture through that framebuffer, then paint draws the last pass's texture to the
 * default framebuffer. setInputResolution may be called before or after start, because the
 * resolution is stored and applied once the program and passes exist.
 */
package com.tallefen.isf.m4m;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.tallefen.isf.Pass;
import com.tallefen.isf.PassWrapper;
import com.tallefen.isf.Program;
import com.tallefen.isf.Specification;
import com.tallefen.isf.util.ResourceHolder;
import com.tallefen.isf.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.m4m.IVideoEffect;
import org.m4m.domain.FileSegment;
import org.m4m.domain.Resolution;
import org.m4m.domain.graphics.TextureRenderer.FillMode;

import static android.opengl.GLES20.*;

/**
 * OpenGL ES 2.0 support for the ISF shader standard; see {@link Specification}. Create
 * such a Specification, where you can specify the vertex and fragment shaders and any number of
 * passes. Then create your {@code ISFEffect} with the created Specification and register it as a
 * video effect.
 */
public class ISFEffect implements IVideoEffect {
    private static final String TAG = ISFEffect.class.getName();
    /**
     * Sampler name for the incoming frame, which the shader reads from texture unit 2.
     */
    private static final String INPUT_NAME = "inputImage";
    private static final String UNIFORM_RENDER_SIZE = "RENDERSIZE";
    private static final String UNIFORM_PASS_INDEX = "PASSINDEX";
    /**
     * paint always uses this output viewport size, whatever the input or pass sizes are.
     */
    public static final int DEFAULT_SPHERICAL_VIDEO_WIDTH = 3840; // 4K
    public static final int DEFAULT_SPHERICAL_VIDEO_HEIGHT = 2160; // 4K

    private FileSegment segment = new FileSegment(0, 0);
    private FillMode fillMode = FillMode.PreserveAspectCrop;

    private Specification spec;
    private boolean isStarted;
    private Program program;
    private PassWrapper finalPass;
    private List<PassWrapper> passes;
    private int framebuffer;
    private int rounds;
    private Resolution resolution;
    private int degrees;

    /**
     * Create a new {@code ISFEffect} with a given {@link Specification}.
     *
     * @param spec mandatory specification
     */
    public ISFEffect(Specification spec) {
        this.spec = spec;
    }

    /** {@inheritDoc} */
    @Override public void setSegment(FileSegment segment) {
        this.segment = segment;
    }

    /** {@inheritDoc} */
    @Override public FileSegment getSegment() {
        return segment;
    }

    /** {@inheritDoc} */
    @Override public void start() {
        glClearColor(0f, 0f, 0f, 0f);
        // Each PassWrapper takes a texture unit from this holder, and the holder also supplies the
        // vertex buffer, the textures and the framebuffer.
        program = new Program(spec, new ResourceHolder(spec.getPassCount()));
        program.bindVertices();
        // bindVertices has just made this program current, which these uniform writes depend on.
        setConstantInputUniforms();

        passes = new ArrayList<>(spec.getPassCount());
        for (Pass p : spec.getPasses()) {
            passes.add(new PassWrapper(p, program));
        }
        // Without a stored resolution, the pass sizes stay 0x0 until setInputResolution is called.
        if (resolution != null) {
            setInputResolution(resolution);
        }
        // An empty pass list makes get(-1) throw here.
        finalPass = passes.get(passes.size() -1);
        framebuffer = program.getResourceHolder().getFramebuffer();

        isStarted = true;
        rounds = 0;
    }

    private void setConstantInputUniforms() {
        program.getUniform("_inputImage_flip").set(1);
        program.getUniform("_inputImage_imgRect").set(0f, 0f, 1f, 1f);
    }

    /** {@inheritDoc} */
    @Override public void applyEffect(int uTexture, long timeProgress, float[] transformMatrix) {
        // Lazy start, so setup runs on the first frame with a current GL context.
        if (!isStarted) {
            start();
        }

        program.use();
        glActiveTexture(GLES20.GL_TEXTURE2);
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, uTexture);
        Util.checkGlError("applyEffect: bind texture");

        program.getUniform(INPUT_NAME).set(2);
        Util.checkGlError("applyEffect: process passed");


        // Binds each pass's texture on its own unit and points that pass's sampler at it, so later
        // passes can read the output of earlier ones.
        for (int i = 0; i < passes.size(); i++) {
            PassWrapper pass = passes.get(i);
            pass.getTexture().bind();
            pass.getUniform().set(pass.getTexture());
            pass.setUniforms();
        }

        for (int i = 0; i < passes.size(); i++) {
            PassWrapper pass = passes.get(i);
            // PASSINDEX lets the single fragment shader pick which pass to compute. For example, i
            // = 0 selects the first pass.
            program.getUniform(UNIFORM_PASS_INDEX).set(i);
            glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
            Util.checkGlError("Bind pass framebuffer");
            // The same framebuffer is reused for every pass, with only its color attachment
            // swapped to this pass's texture.
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, pass.getTexture().getId(), 0);
            Util.checkGlError("pass #" + i+ " framebufferTexture2D");

            // RENDERSIZE and the viewport both match the pass size. For a 1920x1080 pass, both are
            // 1920x1080.
            program.getUniform(UNIFORM_RENDER_SIZE).set(pass.getWidth(), pass.getHeight());
            Log.v(TAG, pass.getName() + ": " + pass.getWidth() + "x" + pass.getHeight());
            glViewport(0, 0, pass.getWidth(), pass.getHeight());
            Util.checkGlError("Setting pass #" + i + " viewport size");

            // Six vertices form the two triangles in Program, which cover the whole target.
            glDrawArrays(GL_TRIANGLES, 0, 6);
            Util.checkGlError("pass #" + i + " tris");
        }
        paint(finalPass);
    }

    // Draws the final pass to the default framebuffer.
    private void paint(PassWrapper finalPass) {
        // Binding framebuffer 0 sends drawing to the default output surface again.
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        glViewport(0, 0, DEFAULT_SPHERICAL_VIDEO_WIDTH, DEFAULT_SPHERICAL_VIDEO_HEIGHT);
        Util.checkGlError("Setting output viewport size");

        Log.i(TAG, "Binding read texture of final pass");
        // PASSINDEX still holds the final pass's index from the loop, so this draw runs the shader
        // with that index.
        finalPass.getTexture().bind();
        glClear(GL_COLOR_BUFFER_BIT);
        glDrawArrays(GL_TRIANGLES, 0, 6);

        // reset active texture unit
        glActiveTexture(GLES20.GL_TEXTURE0);
    }

    /** {@inheritDoc} */
    @Override public void setInputResolution(Resolution resolution) {
        Log.i(TAG, "Setting input resolution: " + resolution.width() + "x" + resolution.height());
        this.resolution = resolution;
        // Before start, the program and passes are null, and the stored resolution is applied
        // later inside start.
        if (program != null) {
            program.getUniform("_inputImage_imgSize").set(resolution.width(), resolution.height());
        }
        if (passes != null) {
            for (PassWrapper pass : passes) {
                // resize reallocates the texture only when the computed width or height has
                // changed.
                pass.resize(resolution.width(), resolution.height());
                pass.setUniforms(); //uniforms applied to each pass
            }
        }
    }

    /** {@inheritDoc} */
    @Override public void setFillMode(FillMode fillMode) {
        this.fillMode = fillMode;
    }

    /** {@inheritDoc} */
    @Override public FillMode getFillMode() {
        return fillMode;
    }

    @Override
    public void setAngle(int degrees) {
        this.degrees = degrees;
    }

    @Override
    public int getAngle() {
        return degrees;
    }

    @Override
    protected void finalize() throws Throwable {
        // Resources exist only if start has run.
        if (program != null) {
            program.getResourceHolder().release();
        }
        super.finalize();
    }
}
