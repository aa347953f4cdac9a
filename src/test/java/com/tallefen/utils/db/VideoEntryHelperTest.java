package com.tallefen.utils.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.tallefen.AppRobot;
import com.tallefen.gopro.model.VideoEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

/** The duration cache: a stored duration is found again only for the same host, path and size. */
@RunWith(RobolectricTestRunner.class)
public class VideoEntryHelperTest {

    private static VideoEntry entry(String host, long kilobytes) {
        return new VideoEntry("GOPR0001.MP4", Arrays.asList("videos", "DCIM", "100GOPRO"), kilobytes, 1000L, host, 8080);
    }

    @Test
    public void durationsAreKeyedByHostPathAndSize() {
        SQLiteDatabase db = new VideoEntryHelper(AppRobot.app()).getWritableDatabase();
        VideoEntry camera = entry("127.0.0.1", 12);
        camera.setDuration(2000);
        VideoEntryHelper.insert(db, camera);

        VideoEntry again = entry("127.0.0.1", 12);
        Map<VideoEntry, Long> found = VideoEntryHelper.durations(db, Collections.singleton(again));
        assertEquals(Long.valueOf(2000), found.get(again));

        // Another camera, a disk file (no host) or a changed file of the same name: no stored duration.
        Map<VideoEntry, Long> misses = VideoEntryHelper.durations(db,
                new HashSet<>(Arrays.asList(entry("127.0.0.2", 12), entry(null, 12), entry("127.0.0.1", 13))));
        assertTrue(misses.isEmpty());
    }
}
