/*
 * Pulls numbers from single progress log lines: the stream frame rate and the current frame count.
 * Each method returns 0 when the line does not match.
 */
package com.tallefen.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamProgressUtil
{
    /**
     * Matches text like ", 29.97 fps," and yields 29.97; it allows one or two integer digits, so
     * "120 fps" gives 0.
     */
    private static final Pattern fpsPattern = Pattern.compile("^.*,\\s+(\\d{1,2}(\\.\\d{1,2})?) fps,.*$");
    /**
     * "frame=  250 fps=30" yields 250; exactly one whitespace must come before "fps".
     */
    private static final Pattern framePattern = Pattern.compile("^frame=\\s*(\\d+)\\sfps.*$");
    public static double getFpsFromLog(String line)
    {
        double result = 0;
        Matcher m = fpsPattern.matcher(line);
        if (m.matches())
        {
            result = Double.valueOf(m.group(1));
        }
        return result;
    }
    public static double getCurrentFrameFromLog(String line)
    {
        double result = 0;
        Matcher m = framePattern.matcher(line);
        if (m.matches())
        {
            result = Double.valueOf(m.group(1));
        }
        return result;
    }
}
