/*
 * Checks TimeHelper's duration strings and how a clip around a position is kept inside the video's
 * bounds.
 */
package com.tallefen.engine.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeHelperTest {

    @Test
    public void formatsDurations() {
        // 3725999 ms is 1 h 2 min 5.999 s; the seconds are cut, not rounded, whereas 1500 ms below
        // rounds up to 2s.
        assertEquals("1h 2m 5s", TimeHelper.displayWithLetters(3725999));
        assertEquals("59s", TimeHelper.displayWithLetters(59000));
        assertEquals("1h 0m 5s", TimeHelper.displayWithLetters(3605000));
        assertEquals("2s", TimeHelper.displayRoundedWithLetters(1500));
        assertEquals("1:05", TimeHelper.displayWithColons(65000));
        // 90000000 ms is 25 hours, which are not wrapped into days; for ffmpeg, 3725000 ms puts
        // all 62 minutes in the minutes field.
        assertEquals("25:00:00", TimeHelper.displayWithColons(90000000));
        assertEquals("00:62:05", TimeHelper.formatForFfmpeg(3725000));
    }

    @Test
    public void clipStaysInsideTheVideo() {
        // A 2000 ms clip at 5000 is centred (4000 to 6000); near either end it shifts to fit, and
        // a clip longer than the video is cut to the whole video.
        assertEquals(new TimeHelper.TimeValuePair(4000, 6000), TimeHelper.getClipStartAndEndTime(0, 10000, 5000, 2000));
        assertEquals(new TimeHelper.TimeValuePair(0, 2000), TimeHelper.getClipStartAndEndTime(0, 10000, 500, 2000));
        assertEquals(new TimeHelper.TimeValuePair(8000, 10000), TimeHelper.getClipStartAndEndTime(0, 10000, 9500, 2000));
        assertEquals(new TimeHelper.TimeValuePair(0, 1000), TimeHelper.getClipStartAndEndTime(0, 1000, 500, 3000));
    }
}
