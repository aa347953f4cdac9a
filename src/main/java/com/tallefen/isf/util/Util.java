/*
 * Reads a raw Android resource into a string and drains pending OpenGL errors into the log.
 */
package com.tallefen.isf.util;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Util {
    private static final String TAG = Util.class.getName();

    public static String readResource(Context context, int resourceId) {
        InputStream resourceStream = context.getResources().openRawResource(resourceId);
        BufferedReader reader = new BufferedReader(new InputStreamReader(resourceStream));
        StringBuilder out = new StringBuilder();
        String line;
        try {
            // readLine strips line endings, so one '\n' is added back per line; a read error logs
            // and returns whatever text was read so far.
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
        } catch (IOException ioe) {
            Log.e(TAG, "Can't read resource", ioe);
        } finally {
            try {
                reader.close();
            } catch (IOException ioe) {
                // Nothing is left to do with a stream that fails to close.
            }
        }
        return out.toString();
    }

    public static void checkGlError(String op) {
        // glGetError reports one flag per call, so this loops until it returns 0 and logs each
        // code under the op label.
        for (int error = GLES20.glGetError(); error != 0; error = GLES20.glGetError()) {
            Log.e(TAG, op + ": glError " + error);
        }
    }
}
