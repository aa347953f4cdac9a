/*
 * Compiles GLSL shader source and links vertex and fragment shaders into a program, returning the
 * GL handles. Failures are logged and then thrown as exceptions, so callers never receive a zero
 * handle.
 */
package com.tallefen.isf.util;

import android.opengl.GLES20;
import android.util.Log;

/**
 * A utility class for compiling shaders.
 */
public class Shader {
    private static final String TAG = Shader.class.getName();

    /**
     * Carries the GL and GLSL version strings and a "frag" or "vert" label along with the compiler
     * log.
     */
    public static class ShaderCompilationException extends RuntimeException {
        private final String version;
        private final String glslVersion;
        private final String type;

        public ShaderCompilationException(String reason, String version, String glslVersion, String type) {
            super(reason);
            this.version = version;
            this.glslVersion = glslVersion;
            this.type = type;
        }

        public String getVersion() {
            return version;
        }

        public String getGlslVersion() {
            return glslVersion;
        }

        public String getType() {
            return type;
        }
    }

    public static int compileShader(int shaderType, String text) {
        String error = null;
        // glCreateShader returns 0 when it cannot create a shader; in that case no compile is
        // tried and error stays null.
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, text);
            GLES20.glCompileShader(shader);
            int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            // A status of 0 means the compile failed. The log is read before the shader is
            // deleted, because deleting first would lose it.
            if (compileStatus[0] == 0) {
                error = GLES20.glGetShaderInfoLog(shader);
                Log.e(TAG, "Error compiling shader: " + error);
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        // Both a creation failure and a compile failure reach this check. Only the compile path
        // sets error, so a creation failure is reported as "Unknown".
        if (shader == 0) {
            String glslVersion = GLES20.glGetString(GLES20.GL_SHADING_LANGUAGE_VERSION);
            String version = GLES20.glGetString(GLES20.GL_VERSION);
            throw new ShaderCompilationException(
                    error != null ? error : "Unknown",
                    version,
                    glslVersion,
                    (shaderType == GLES20.GL_FRAGMENT_SHADER) ? "frag" : "vert");
        }
        return shader;
    }

    public static int createAndLinkProgram(int vertexShaderHandle, int fragmentShaderHandle) {
        // Binds "position" to attribute index 0 by default.
        return createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle, new String[] { "position"});
    }

    public static int createAndLinkProgram(int vertexShader, int fragmentShader, String[] attributes) {
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            if (attributes != null) {
                // Each name is bound to its array index, e.g. {"position", "uv"} puts uv at 1. The
                // bindings must come before glLinkProgram, because they only take effect at link
                // time.
                for (int index = 0, size = attributes.length; index < size; index++) {
                    GLES20.glBindAttribLocation(program, index, attributes[index]);
                }
            }
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // On a failed link the log is written out and the program deleted, so the handle is
            // not leaked before the throw.
            if (linkStatus[0] == 0) {
                Log.e(TAG, "Error compiling program: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        if (program == 0) {
            throw new RuntimeException("Error creating program.");
        }
        return program;
    }
}
