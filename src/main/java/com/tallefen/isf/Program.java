package com.tallefen.isf;

import android.opengl.GLES20;

import com.tallefen.isf.util.ResourceHolder;
import com.tallefen.isf.util.Shader;
import com.tallefen.isf.util.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import static android.opengl.GLES20.*;

/**
 * Wrapper for an OpenGL ES 2.0 program.
 */
public class Program {
    /**
     * 32 / 8 = 4 bytes per float.
     */
    private static final int FLOAT_BYTES = Float.SIZE / Byte.SIZE;
    private static final String ATTRIBUTE_POSITION = "position";
    // Vertices of two screen-filling triangles.
    private static final float[] POSITION = {
        -1f, -1f, /* low left */  /* first triangle */
         1f, -1f, /* low right */
        -1f,  1f, /* top left */
        -1f,  1f, /* top left */  /* second triangle */
         1f, -1f, /* low right */
         1f,  1f, /* top right */
    };

    private final int vert;
    private final int frag;
    private final int program;
    private final ResourceHolder res;

    /**
     * Caches uniforms by name so each location is looked up only once per program.
     */
    private Map<String, Uniform> uniforms = new HashMap<>();

    /**
     * Constructs a new {@code Program} given a {@link Specification} and {@link ResourceHolder}.
     *
     * @param spec program specification
     * @param res resource holder
     */
    public Program(Specification spec, ResourceHolder res) {
        this.vert = Shader.compileShader(GL_VERTEX_SHADER, spec.getVertexShader());
        this.frag = Shader.compileShader(GL_FRAGMENT_SHADER, spec.getFragmentShader());
        this.program = Shader.createAndLinkProgram(vert, frag);
        this.res = res;
        Util.checkGlError("Program constructor");
    }

    /**
     * Instruct OpenGL ES 2.0 to use this program for the next rendering.
     */
    public void use() {
        GLES20.glUseProgram(program);
    }

    /**
     * Instruct OpenGL ES 2.0 to bind the vertices of this program.
     */
    public void bindVertices() {
        use();

        // Each vertex in this program is a vec2 (two float values);
        // since we have 6 vertices, each array has 6 * 2 = 12 entries.
        glBindBuffer(GL_ARRAY_BUFFER, res.getBuffer());
        // GL reads client memory directly, so the buffer must be direct and in native byte order.
        // Here it is 12 floats * 4 = 48 bytes.
        FloatBuffer arr = ByteBuffer.allocateDirect(POSITION.length * FLOAT_BYTES)
                                .order(ByteOrder.nativeOrder())
                                .asFloatBuffer()
                                .put(POSITION);
        // put() leaves the position at the end. Rewinding lets GL read from the start.
        arr.rewind();
        glBufferData(GL_ARRAY_BUFFER, arr.capacity() * FLOAT_BYTES, arr, GL_STATIC_DRAW);
        int aPos = glGetAttribLocation(program, ATTRIBUTE_POSITION);
        glEnableVertexAttribArray(aPos);
        // Two floats per vertex, tightly packed (stride 0), starting at offset 0 of the bound
        // buffer.
        glVertexAttribPointer(aPos, 2, GL_FLOAT, false, 0, 0);
        Util.checkGlError("Program.bindVertices");
    }

    /**
     * Get the {@link Uniform} with the given name from this program.
     *
     * @param name name of the uniform
     * @return the {@code Uniform}
     */
    public Uniform getUniform(String name) {
        // Creating a Uniform needs a GL location query, so this must run on the GL thread with a
        // current context.
        if (!uniforms.containsKey(name)) {
            uniforms.put(name, new Uniform(program, name));
        }
        return uniforms.get(name);
    }

    /**
     * Get the {@link ResourceHolder} for this {@code Program}.
     *
     * @return the {@code ResourceHolder}
     */
    public ResourceHolder getResourceHolder() {
        return res;
    }
}
