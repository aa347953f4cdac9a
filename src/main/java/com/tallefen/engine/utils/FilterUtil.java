/*
 * Maps integer filter IDs to a fixed set of filter effects, each with a string resource for its
 * name, and loads each effect's shader source from a raw resource. getShaderByFilterId resolves
 * the ID through getFilterById and asks that effect for its shader resource ID. It then reads that
 * resource line by line into one string. An unknown ID falls back to the original filter, so a
 * shader lookup never fails on a bad ID.
 */
package com.tallefen.engine.utils;

import android.content.Context;

import com.tallefen.engine.R;
import com.tallefen.engine.effect.filter.BW1FilterEffect;
import com.tallefen.engine.effect.filter.DefaultFilterEffect;
import com.tallefen.engine.effect.filter.F1FilterEffect;
import com.tallefen.engine.effect.filter.FilterEffect;
import com.tallefen.engine.effect.filter.M1FilterEffect;
import com.tallefen.engine.effect.filter.M2FilterEffect;
import com.tallefen.engine.effect.filter.T1FilterEffect;
import com.tallefen.engine.effect.filter.T2FilterEffect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FilterUtil {

    /**
     * Each constant holds a numeric ID, a string resource for its display name, and one effect
     * instance that is created once, when the enum is initialized, and shared by every caller.
     */
    public enum Filter {
        ORIGINAL (0, R.string.filter_original, new DefaultFilterEffect()),
        M1 (1, R.string.filter_m1, new M1FilterEffect()),
        BW1 (2,R.string.filter_bw1, new BW1FilterEffect()),
        F1 (3,R.string.filter_f1, new F1FilterEffect()),
        M2 (4, R.string.filter_m2, new M2FilterEffect()),
        T1 (5, R.string.filter_t1, new T1FilterEffect()),
        T2 (6,R.string.filter_t2, new T2FilterEffect());

        private int mFilterId;
        private int mFilterNameResId;
        private FilterEffect mFilter;

        public int getFilterId() {
            return mFilterId;
        }

        public int getFilterNameResId() {
            return mFilterNameResId;
        }

        public FilterEffect getFilter() {
            return mFilter;
        }

        Filter(int id, int nameResId, FilterEffect f) {
            mFilterId = id;
            mFilterNameResId = nameResId;
            mFilter = f;
        }
    }

    /**
     * Reads shader from the specified raw resource file.
     *
     * @param resId The resource id
     * @return the shader as string
     */
    public static String getShaderFromResource(Context context, final int resId)
    {
        // The resource stream is wrapped in a buffered reader, and closing that reader in the
        // finally block also closes the stream beneath it.
        final InputStream inputStream = context.getResources().openRawResource(resId);
        final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        String nextLine;
        final StringBuilder body = new StringBuilder();

        try
        {
            while ((nextLine = bufferedReader.readLine()) != null)
            {
                // readLine strips line terminators, so a newline is appended after each line to
                // keep the shader's line structure.
                body.append(nextLine);
                body.append('\n');
            }
        }
        catch (IOException e)
        {
            // A read failure returns null rather than partial text, so callers of either shader
            // method must handle null.
            return null;
        }
        finally
        {
            try
            {
                bufferedReader.close();
            }
            catch (IOException e)
            {
                // Nothing is left to do with a stream that fails to close.
            }
        }

        return body.toString();
    }

    /**
     * Gets the shader for the requested filter
     * @param context Application context
     * @param filterId Filter ID
     * @return String contain the filter shader
     */
    public static String getShaderByFilterId(Context context, int filterId) {
        return getShaderFromResource(context, getFilterById(filterId).getFilter().getShaderId());
    }

    /**
     * The cases mirror the IDs given to the constants, and any other value, such as -1 or 7,
     * returns ORIGINAL. A new constant needs a matching case here, or its ID resolves to ORIGINAL.
     */
    public static Filter getFilterById(int id) {
        switch(id) {
            case 0:
                return Filter.ORIGINAL;
            case 1:
                return Filter.M1;
            case 2:
                return Filter.BW1;
            case 3:
                return Filter.F1;
            case 4:
                return Filter.M2;
            case 5:
                return Filter.T1;
            case 6:
                return Filter.T2;
            default:
                return Filter.ORIGINAL;
        }
    }
}
