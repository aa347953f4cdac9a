/*
 * Turns millisecond durations into display strings ("1h 2m 3s", "1:02:03" or an ffmpeg timestamp),
 * and places a fixed-length clip window inside a video's bounds. The rounded variants round to the
 * whole second and then call the plain formatters. Every method is static and keeps no state.
 */
package com.tallefen.engine.utils;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class TimeHelper {

    /**
     * Takes off whole hours, then whole minutes, then whole seconds, and drops the leftover
     * milliseconds. Minutes are shown whenever hours are, so 3,605,000 ms gives "1h 0m 5s", 65,000
     * gives "1m 5s" and 999 gives "0s".
     */
    public static String displayWithLetters(long milliseconds) {
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
        milliseconds -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        milliseconds -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);

        StringBuilder stringBuilder = new StringBuilder(64);
        if(hours > 0) {
            stringBuilder.append(hours);
            stringBuilder.append("h ");
        }
        if(minutes > 0 || hours > 0) {
            stringBuilder.append(minutes);
            stringBuilder.append("m ");
        }
        stringBuilder.append(seconds);
        stringBuilder.append("s");

        return stringBuilder.toString();
    }

    public static String displayRoundedWithLetters(long milliseconds) {
        // Rounds to the nearest second: 1499 ms becomes 1000 and 1500 becomes
        // 2000. The float division loses precision for very large inputs.
        long roundedMilliseconds = Math.round(milliseconds / 1000f) * 1000L;
        return displayWithLetters(roundedMilliseconds);
    }

    public static String displayRoundedWithColons(long milliseconds) {
        long roundedMilliseconds = Math.round(milliseconds / 1000f) * 1000L;
        return displayWithColons(roundedMilliseconds);
    }

    public static String displayWithColons(long milliseconds) {
        // Seconds and minutes wrap at 60 but hours do not, so 3,725,000 ms gives "1:02:05" and
        // 125,000 ms gives "2:05".
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) % 60;
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);

        return (hours > 0) ?
                String.format("%d:%02d:%02d", hours, minutes, seconds) :
                String.format("%d:%02d", minutes, seconds);
    }

    //Formats time as 00:mm:ss for ffmpeg.
    public static String formatForFfmpeg(long milliseconds) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);

        // Hours are fixed at zero and minutes do not wrap, so 3,725,000 ms (3725 s) gives
        // "00:62:05".
        return String.format("00:%02d:%02d", seconds/60, seconds%60);
    }

    public static boolean hasHourDigits(long milliseconds) {
        return TimeUnit.MILLISECONDS.toHours(milliseconds) > 0;
    }

    public static TimeValuePair getClipStartAndEndTime
            (int videoStartTime, int videoEndTime, int clipCenter, int clipDuration) {
        boolean startClipAtStartOfVideo, endClipAtEndOfVideo;
        int clipStartTime;
        int clipEndTime;

        // Centres the clip on clipCenter, then pins it to whichever end it overruns. With a video
        // of 0..10000 and a duration of 4000, centre 1000 first gives -1000..3000 and becomes
        // 0..4000. Centre 9000 gives 7000..11000 and becomes 6000..10000. The start check is
        // tested first, and min/max keep the clip inside a video shorter than clipDuration. An odd
        // duration loses one unit to integer halving.
        int startTimeFirstAttempt = clipCenter - clipDuration/2;
        int endTimeFirstAttempt = clipCenter + clipDuration/2;
        startClipAtStartOfVideo = startTimeFirstAttempt < videoStartTime;
        endClipAtEndOfVideo = endTimeFirstAttempt > videoEndTime;

        if(startClipAtStartOfVideo) {
            clipStartTime = videoStartTime;
            clipEndTime = Math.min(videoStartTime + clipDuration, videoEndTime);
        }
        else if(endClipAtEndOfVideo) {
            clipStartTime = Math.max(videoStartTime, videoEndTime - clipDuration);
            clipEndTime = videoEndTime;
        }
        else {
            clipStartTime = startTimeFirstAttempt;
            clipEndTime = endTimeFirstAttempt;
        }

        return new TimeValuePair(clipStartTime, clipEndTime);
    }

    public static long getCurrentTime() {
        Calendar c = Calendar.getInstance();

        long currentLocalTime = c.getTimeInMillis();
        int offset = c.get(Calendar.ZONE_OFFSET);
        int dstOffset = c.get(Calendar.DST_OFFSET);

        // Shifts the epoch time by the zone and daylight-saving offsets. In a UTC+1 zone without
        // daylight saving, the result is one hour ahead of the epoch value.
        return currentLocalTime + offset + dstOffset;
    }

    /**
     * Clip bounds from getClipStartAndEndTime, in the caller's units. Two pairs are equal when
     * both fields match.
     */
    public static class TimeValuePair {
        public int startTime;
        public int endTime;

        public TimeValuePair(int startTime, int endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        @Override
        public boolean equals(Object other) {
            TimeValuePair otherTimeValuePair = (TimeValuePair) other;
            return startTime == otherTimeValuePair.startTime && endTime == otherTimeValuePair.endTime;
        }
    }
}
