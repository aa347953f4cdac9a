/*
 * Robolectric tests for MovieActivityExt. Clips are copied into a temporary folder, registered
 * with the shadow metadata retriever, and passed as file URIs in "input", or as cloud ids in
 * "input_remote". The tests read the strip of ReorderingItem views, the total-time text, the
 * progress spinner and the saved-state "movies" list. These checks cover import, reordering,
 * removal, titles, process death and making the movie. Playback is checked through MovieListPlayer
 * and MovieProgressView, with shadow players whose length setUp fixes unless a test replaces the
 * provider.
 */
package com.tallefen.engine.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazonaws.standin.StandInCloud;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.tallefen.AppRobot;
import com.tallefen.EditVideoActivityExt;
import com.tallefen.MovieActivityExt;
import com.tallefen.UnclipApplicationBase;
import com.tallefen.engine.R;
import com.tallefen.engine.movie.playback.MovieListPlayer;
import com.tallefen.engine.movie.ui.MovieProgressView;
import com.tallefen.engine.mp4format.SphericalDataWriter;
import com.tallefen.engine.mp4format.SphericalVideoV1;
import com.tallefen.engine.movie.ui.ReorderingItem;
import com.tallefen.engine.utils.FileHelper;
import com.tallefen.engine.utils.TimeHelper;
import com.tallefen.gallery.VideoPickerActivity;
import com.tallefen.lambda.GalleryService;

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
import java.io.FileOutputStream;
import java.io.IOException;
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
        // The players answer for any file as a clip of 1 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** A copy of a test clip, known to the retriever (frame, size) and the players. */
    private String clip(String name, String resource) throws Exception {
        // TemporaryFolder.newFile throws if the name already exists, so each clip needs a distinct
        // name within a test.
        File file = mFolder.newFile(name);
        try (InputStream in = getClass().getResourceAsStream("/media/" + resource)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        know(file.getPath());
        return file.getPath();
    }

    /** A clip with the sound of a test clip and no picture, so the retriever knows no frame size. */
    private String soundOnly(String name) throws Exception {
        Movie sound = new Movie();
        // The full copy is named "full_" + name so it cannot collide with the output file. Only
        // tracks whose handler is "soun" are kept.
        for (Track track : MovieCreator.build(clip("full_" + name, "stereo48.mp4")).getTracks()) {
            if ("soun".equals(track.getHandler())) {
                sound.addTrack(track);
            }
        }
        // The output is not passed to know(), so the retriever has no frame or size for it, only
        // for its full_ source.
        File file = mFolder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DefaultMp4Builder().build(sound).writeContainer(out.getChannel());
        }
        return file.getPath();
    }

    private static void know(String path) {
        // Registers, for this path, a 64x32 bitmap as the frame at time -1 and width and height
        // metadata of 64 and 32.
        Bitmap frame = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(path, -1, frame);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "32");
    }

    private static ActivityController<MovieActivityExt> open(Intent intent) {
        ActivityController<MovieActivityExt> controller =
                Robolectric.buildActivity(MovieActivityExt.class, intent).setup();
        // Idling after setup lets work posted during creation run before a test inspects the
        // screen.
        AppRobot.idle();
        return controller;
    }

    private static Intent local(String... paths) {
        Intent intent = new Intent(AppRobot.app(), MovieActivityExt.class);
        ArrayList<String> inputs = new ArrayList<>();
        // Paths become file URIs in the given order, which is the order the strip is expected to
        // show.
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
        // Movie header duration times 1000 over its timescale, with integer division. For example,
        // 135000 at a timescale of 90000 gives 1500 ms; any fraction of a millisecond is dropped.
        try (IsoFile iso = new IsoFile(path)) {
            return iso.getMovieBox().getMovieHeaderBox().getDuration() * 1000
                    / iso.getMovieBox().getMovieHeaderBox().getTimescale();
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 25 ms real sleep plus an idle, about 10 s, before failing with
        // "timed out".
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
        // The total shown is the sum of both clips' header durations, formatted by TimeHelper.
        assertEquals(TimeHelper.displayRoundedWithColons(durationMs(a) + durationMs(b)), total(activity));
        assertFalse(busy(activity));
    }

    @Test
    public void aClipWithoutPictureLoadsLikeAnyOther() throws Exception {
        Activity activity = open(local(soundOnly("c.mp4"))).get();

        assertEquals(1, strip(activity).getChildCount());
        // A clip with no picture still gets one strip item, and the list's progress view ends up
        // GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.movie_list_progress).getVisibility());
    }

    @Test
    public void cloudClipsShowProgressUntilDownloadedAndAFailedOneLeavesNone() throws Exception {
        String user = AppRobot.signIn("movie@test.dev", "secret-1").getCognitoId();
        StandInCloud cloud = StandInCloud.get(AppRobot.app());
        for (String id : Arrays.asList("c1", "c2")) {
            ((UnclipApplicationBase) AppRobot.app()).getS3Client().putObject(StandInCloud.BUCKET,
                    user + "/" + id + ".mp4", new File(clip(id + ".mp4", "flat.mp4")));
            cloud.invoke("gen-assets", StandInCloud.QUALIFIER,
                    "{\"user\":\"" + user + "\",\"filename\":\"" + id + ".mp4\"}");
        }
        assertTrue(cloud.object(StandInCloud.BUCKET, user + "/c2.mp4").delete());
        // Runs the gallery's "fetch_videos" event before the movie screen opens.
        AppRobot.app().startService(new Intent(AppRobot.app(), GalleryService.class).putExtra("event", "fetch_videos"));
        AppRobot.runStartedServices();
        // The downloaded c1 is registered with the retriever so its strip item can get a
        // thumbnail.
        know(new File(FileHelper.getVideoStorageDir(false), "c1.mp4").getPath());

        Intent intent = new Intent(AppRobot.app(), MovieActivityExt.class);
        intent.putStringArrayListExtra("input_remote", new ArrayList<>(Arrays.asList("c1", "c2")));
        Activity activity = open(intent).get();
        // Before the services run, the screen is busy with an empty strip. Afterwards only c1 is
        // shown, and the failed c2 leaves no item and no spinner.
        assertTrue(busy(activity));
        assertEquals(0, strip(activity).getChildCount());

        AppRobot.runStartedServices();
        assertEquals(1, strip(activity).getChildCount());
        assertNotNull(((ReorderingItem) strip(activity).getChildAt(0)).getImage());
        assertFalse(busy(activity));
    }

    @Test
    public void addOpensThePickerInSelectionModeAndAppendsWhatComesBack() throws Exception {
        String a = clip("a.mp4", "flat.mp4");
        String b = clip("b.mp4", "mute.mp4");
        Activity activity = open(local(a)).get();

        activity.findViewById(R.id.reordering_add).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VideoPickerActivity.class.getName(), picker.getComponent().getClassName());
        // The picker is asked for selection mode, flat videos only (is_360 false) and told the
        // current clip count of 1.
        assertEquals("selection", picker.getStringExtra("current_video_type"));
        assertEquals(Boolean.FALSE, picker.getSerializableExtra("is_360"));
        assertEquals(1, picker.getIntExtra("num_selected", -1));

        // The picker's result uses the same "input" list format as the launch intent, and its clip
        // is appended.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, local(b));
        AppRobot.idle();
        assertEquals(2, strip(activity).getChildCount());
        assertEquals(TimeHelper.displayRoundedWithColons(durationMs(a) + durationMs(b)), total(activity));
    }

    private static void drag(View item, View target) {
        Rect bounds = new Rect();
        target.getGlobalVisibleRect(bounds);
        long now = SystemClock.uptimeMillis();
        // Only MOVE and UP are sent, both at the centre of the target's visible rect with one
        // timestamp; tests long-click the item first.
        item.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bounds.centerX(), bounds.centerY(), 0));
        item.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bounds.centerX(), bounds.centerY(), 0));
        AppRobot.idle();
    }

    private static List<String> order(ActivityController<?> controller) {
        // Reads the current order from the saved instance state's "movies" list, which holds the
        // plain file paths.
        android.os.Bundle state = new android.os.Bundle();
        controller.saveInstanceState(state);
        return state.getStringArrayList("movies");
    }

    @Test
    public void dragMovesAClipAndDropOnRemoveTakesItOut() throws Exception {
        String a = clip("a.mp4", "flat.mp4");
        String b = clip("b.mp4", "mute.mp4");
        String c = clip("c.mp4", "stereo48.mp4");
        ActivityController<MovieActivityExt> controller = open(local(a, b, c));
        Activity activity = controller.get();
        LinearLayout strip = strip(activity);

        View first = strip.getChildAt(0);
        first.performLongClick();
        AppRobot.idle();
        // Long-clicking a and dropping it on the third item moves it to the end: [b, c, a].
        drag(first, strip.getChildAt(2));
        assertEquals(Arrays.asList(b, c, a), order(controller));

        View moved = strip.getChildAt(2);
        moved.performLongClick();
        AppRobot.idle();
        // The item now at index 2 is a; dropping it on the remove target leaves [b, c] and lowers
        // the total.
        drag(moved, activity.findViewById(R.id.reordering_remove));
        assertEquals(2, strip.getChildCount());
        assertEquals(TimeHelper.displayRoundedWithColons(durationMs(b) + durationMs(c)), total(activity));
        assertEquals(Arrays.asList(b, c), order(controller));
    }

    @Test
    public void previewPlaysTheClipsInTurnAndATouchSeeksIntoTheRightClip() throws Exception {
        String a = clip("a.mp4", "flat.mp4");
        String b = clip("b.mp4", "mute.mp4");
        final List<MediaPlayer> players = new ArrayList<>();
        // The create listener collects every MediaPlayer made; two exist after opening, one per
        // clip.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Activity activity = open(local(a, b)).get();
        final List<long[]> progress = new ArrayList<>();
        ProgressListener recorder = new ProgressListener() {
            public void onStartUpdate() {
            }

            public void onProgress(int clip, long ms) {
                progress.add(new long[] {clip, ms});
            }

            public void onDuration(long duration) {
            }
        };
        MovieListPlayer player = activity.findViewById(R.id.movie_maker_player);
        player.addListener(recorder);
        assertEquals(2, players.size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.movie_list_surface).getVisibility());

        player.performClick();
        // Each shadow player reports 1 s, so after 1.5 s the second player is playing and the
        // latest report names clip 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(players.get(1).isPlaying());
        assertEquals(1, progress.get(progress.size() - 1)[0]);

        MovieProgressView timeline = activity.findViewById(R.id.movie_maker_timeline);
        assertEquals(durationMs(a) + durationMs(b), timeline.getDuration());
        timeline.addListener(recorder);
        progress.clear();
        float x = timeline.getWidth() * 0.8f;
        long now = SystemClock.uptimeMillis();
        timeline.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        // The test takes the touch x as linear over the width. If a and b were 1000 ms each, 80%
        // of 2000 is 1600, so 600 ms into clip 1.
        long seekMs = (long) (0.8 * timeline.getDuration()) - durationMs(a);
        assertEquals(1, progress.get(0)[0]);
        assertTrue(Math.abs(progress.get(0)[1] - seekMs) < 50);
    }

    @Test
    public void aTitleBecomesAClipInFrontOfTheStrip() throws Exception {
        String a = clip("a.mp4", "flat.mp4");
        ActivityController<MovieActivityExt> controller = open(local(a));
        Activity activity = controller.get();

        shadowOf(activity).clickMenuItem(R.id.action_movie_title);
        Intent enter = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EnterTextActivity.class.getName(), enter.getComponent().getClassName());
        assertEquals(EnterTextActivity.MODE_TITLE, enter.getIntExtra("mode", -1));
        // The returned title text and size make a title clip. waitFor is needed because the strip
        // grows only after background work.
        shadowOf(activity).receiveResult(enter, Activity.RESULT_OK,
                new Intent().putExtra("text", "Our trip").putExtra("size", 30f));
        waitFor(() -> strip(activity).getChildCount() == 2);

        // The title comes first in the saved order, lives under a /Title/ folder, has a positive
        // duration and leaves no .png beside it.
        String title = order(controller).get(0);
        assertTrue(title.contains("/Title/"));
        assertTrue(durationMs(title) > 0);
        assertFalse(new File(title.replace(".mp4", ".png")).exists());
    }

    /** Chooses the title in the menu and gives the text screen's answer. */
    private static void enterTitle(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_movie_title);
        // This answer carries no "size" extra.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("text", "Our trip"));
    }

    @Test
    public void theScreenComesBackAfterTheProcessDiedDuringATitleAndMakesTitles() throws Exception {
        String a = clip("a.mp4", "flat.mp4");
        ActivityController<MovieActivityExt> controller = open(local(a));
        Activity activity = controller.get();
        enterTitle(activity);
        // the state is saved, and kept as the system keeps it, while the title is being made
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // Writing the bundle to a Parcel and reading it back keeps only what survives parcelling,
        // as after the process dies.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        Bundle saved = parcel.readBundle(getClass().getClassLoader());
        // The original activity still finishes its title, while the saved bundle was taken before
        // that.
        waitFor(() -> strip(activity).getChildCount() == 2);

        // a new process brings the screen back from its saved state alone; the title job died
        Activity restored = Robolectric.buildActivity(MovieActivityExt.class, local(a)).setup(saved).get();
        AppRobot.idle();
        // The restored screen shows only the source clip and is not busy, since the title job did
        // not survive, and a new title still works.
        assertEquals(1, strip(restored).getChildCount());
        assertFalse(busy(restored));
        enterTitle(restored);
        waitFor(() -> strip(restored).getChildCount() == 2);
    }

    @Test
    public void makeMovieJoinsTheClipsInOrderPadsSilenceAndOpensTheEditor() throws Exception {
        String a = clip("a.mp4", "stereo48.mp4");
        String b = clip("b.mp4", "mute.mp4");
        long lengthA = durationMs(a);
        long lengthB = durationMs(b);
        Activity activity = open(local(a, b)).get();

        shadowOf(activity).clickMenuItem(R.id.action_movie_make);
        AppRobot.idle();
        // Making the movie finishes this activity, which may take background work, hence the wait.
        waitFor(activity::isFinishing);

        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditVideoActivityExt.class.getName(), editor.getComponent().getClassName());
        // The editor gets the joined file in "data" with "is_movie" set. The file sits in the
        // movie storage folder, has two tracks and lasts within 150 ms of both clips together.
        assertTrue(editor.getBooleanExtra("is_movie", false));
        File movie = new File(editor.getStringExtra("data"));
        assertEquals(FileHelper.getMovieStorageDir(), movie.getParentFile());
        Movie joined = MovieCreator.build(movie.getPath());
        assertEquals(2, joined.getTracks().size());
        assertTrue(Math.abs(durationMs(movie.getPath()) - (lengthA + lengthB)) < 150);
        boolean scanned = false;
        for (Intent broadcast : shadowOf(AppRobot.app()).getBroadcastIntents()) {
            // An ACTION_VIDEOS_ADDED broadcast is taken as the sign the new movie was announced.
            scanned |= FileHelper.ACTION_VIDEOS_ADDED.equals(broadcast.getAction());
        }
        assertTrue(scanned);
        // the user's clip that got silence in place keeps its picture for its whole length
        try (IsoFile iso = new IsoFile(b)) {
            // The first track's header duration is in movie timescale units, so it is divided by
            // the movie header's timescale.
            long trackMs = iso.getMovieBox().getBoxes(TrackBox.class).get(0).getTrackHeaderBox().getDuration() * 1000
                    / iso.getMovieBox().getMovieHeaderBox().getTimescale();
            assertEquals(lengthB, trackMs, 100);
        }
    }

    @Test
    public void aSphericalMoviePlaysOnThe360SurfaceAndAsksThePickerFor360Only() throws Exception {
        String a = clip("a.mp4", "flat.mp4");
        // Marking a as spherical and stitched switches playback to the 360 surface and makes the
        // picker ask for 360 videos.
        new SphericalDataWriter().write(a, new SphericalVideoV1().setSpherical(true).setStitched(true));
        Activity activity = open(local(a)).get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.movie_list_vr_surface).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.movie_list_surface).getVisibility());
        activity.findViewById(R.id.reordering_add).performClick();
        assertEquals(Boolean.TRUE, shadowOf(activity).getNextStartedActivityForResult().intent.getSerializableExtra("is_360"));
    }

    /** Records what a view reports to its progress listeners. */
    private static ProgressListener recorder(final List<long[]> progress) {
        // Ignores start and duration and records each progress report as {clip index, ms}.
        return new ProgressListener() {
            public void onStartUpdate() {
            }

            public void onProgress(int clip, long ms) {
                progress.add(new long[] {clip, ms});
            }

            public void onDuration(long duration) {
            }
        };
    }

    @Test
    public void aClipThatFailsAgainAfterItsRetryGivesWayToTheNext() throws Exception {
        String a = clip("a.mp4", "flat.mp4");
        String b = clip("b.mp4", "mute.mp4");
        // Every player for a's source gets an error at 500 ms, so a retry of a fails the same way.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            if (source.equals(DataSource.toDataSource(a))) {
                info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
        Activity activity = open(local(a, b)).get();
        List<long[]> progress = new ArrayList<>();
        MovieListPlayer player = activity.findViewById(R.id.movie_maker_player);
        player.addListener(recorder(progress));

        player.performClick();
        // Three simulated seconds are enough for the player to fail over; any report for clip
        // index 1 shows it moved on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        boolean second = false;
        for (long[] report : progress) {
            second |= report[0] == 1;
        }
        assertTrue(second);
    }

    @Test
    public void playingReportsOnceASecondHoweverOftenTheSurfaceChanges() throws Exception {
        // Clips of 10 s here, so playback cannot end within the measured second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Activity activity = open(local(clip("a.mp4", "flat.mp4"))).get();
        List<long[]> progress = new ArrayList<>();
        MovieListPlayer player = activity.findViewById(R.id.movie_maker_player);
        player.addListener(recorder(progress));

        player.performClick();
        AppRobot.idle();
        SurfaceHolder holder = ((SurfaceView) activity.findViewById(R.id.movie_list_surface)).getHolder();
        // Two identical surface changes while playing; after clearing, one second of clock must
        // yield exactly one report.
        player.surfaceChanged(holder, PixelFormat.RGBA_8888, 64, 36);
        player.surfaceChanged(holder, PixelFormat.RGBA_8888, 64, 36);
        AppRobot.idle();
        progress.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, progress.size());
    }

    @Test
    public void aClipWhoseFileCannotBeOpenedIsNotStarted() throws Exception {
        String a = clip("a.mp4", "flat.mp4");
        String b = clip("b.mp4", "mute.mp4");
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            // a call in a state that a real player refuses fails the test
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(mp);
        });
        Activity activity = open(local(a, b)).get();
        // The exception is added after the screen opened, so only a later open of a's source
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(a), new IOException("gone"));

        // the user picks the first clip again, then plays
        strip(activity).getChildAt(0).performClick();
        AppRobot.idle();
        activity.findViewById(R.id.movie_maker_player).performClick();
        AppRobot.idle();
        assertFalse(players.get(0).isPlaying());
    }

    @Test
    public void theTimelineOfARemovedLastClipKeepsNoOldPosition() throws Exception {
        Activity activity = open(local(clip("a.mp4", "flat.mp4"))).get();
        MovieProgressView timeline = activity.findViewById(R.id.movie_maker_timeline);
        float x = timeline.getWidth() * 0.8f;
        long now = SystemClock.uptimeMillis();
        // First seeks to 80% of the only clip's timeline.
        timeline.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        AppRobot.idle();

        View item = strip(activity).getChildAt(0);
        item.performLongClick();
        AppRobot.idle();
        drag(item, activity.findViewById(R.id.reordering_remove));
        // After the only clip is removed, a touch at the same x must report position 0, not the
        // earlier seek.
        assertEquals(0, strip(activity).getChildCount());
        List<long[]> progress = new ArrayList<>();
        timeline.addListener(recorder(progress));
        timeline.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        assertEquals(0, progress.get(0)[1]);
    }
}
