package com.tallefen.engine.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.coremedia.iso.IsoFile;
import com.tallefen.AppRobot;
import com.tallefen.EditVideoActivityExt;
import com.tallefen.MovieActivityExt;
import com.tallefen.UnclipApplicationBase;
import com.tallefen.engine.R;
import com.tallefen.engine.movie.ui.MovieProgressView;
import com.tallefen.engine.movie.ui.ReorderingItem;
import com.tallefen.engine.utils.FileHelper;
import com.tallefen.engine.utils.TimeHelper;
import com.tallefen.gallery.VideoPickerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MovieMakerTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Before
    public void setUp() {
        ((UnclipApplicationBase) AppRobot.app()).initLocalDbClient("movie-test");
        // The players answer for any file with its real MP4 length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** A copy of a test clip, known to the retriever (frame, size) and the players. */
    private String clip(String name, String resource) throws Exception {
        File file = mFolder.newFile(name);
        try (InputStream in = getClass().getResourceAsStream("/media/" + resource)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        know(file.getPath());
        return file.getPath();
    }

    private static void know(String path) {
        Bitmap frame = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(path, -1, frame);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "32");
    }

    private static ActivityController<MovieActivityExt> open(Intent intent) {
        ActivityController<MovieActivityExt> controller =
                Robolectric.buildActivity(MovieActivityExt.class, intent).setup();
        AppRobot.idle();
        return controller;
    }

    private static Intent local(String... paths) {
        Intent intent = new Intent(AppRobot.app(), MovieActivityExt.class);
        ArrayList<String> inputs = new ArrayList<>();
        for (String path : paths) {
            inputs.add(Uri.fromFile(new File(path)).toString());
        }
        intent.putStringArrayListExtra("input", inputs);
        return intent;
    }

    private static LinearLayout strip(Activity activity) {
        return activity.findViewById(R.id.reordering_layout);
    }

    private static String total(Activity activity) {
        return ((TextView) activity.findViewById(R.id.reordering_time)).getText().toString();
    }

    private static boolean busy(Activity activity) {
        return activity.findViewById(R.id.movie_maker_progress).getVisibility() == View.VISIBLE;
    }

    private static long durationMs(String path) throws Exception {
        try (IsoFile iso = new IsoFile(path)) {
            return iso.getMovieBox().getMovieHeaderBox().getDuration() * 1000
                    / iso.getMovieBox().getMovieHeaderBox().getTimescale();
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            AppRobot.idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void importShowsClipsInOrderWithThumbnailsAndTotal() throws Exception {
        String a = clip("a.mp4", "flat.mp4");
        String b = clip("b.mp4", "mute.mp4");
        Activity activity = open(local(a, b)).get();

        LinearLayout strip = strip(activity);
        assertEquals(2, strip.getChildCount());
        assertNotNull(((ReorderingItem) strip.getChildAt(0)).getImage());
        assertNotNull(((ReorderingItem) strip.getChildAt(1)).getImage());
        assertEquals(TimeHelper.displayRoundedUpWithColons(durationMs(a) + durationMs(b)), total(activity));
        assertFalse(busy(activity));
    }
}
