/*
 * Exercises EditVideoActivityExt, the video editor, under Robolectric with faked media. Each test
 * copies a small MP4 from the test resources and registers metadata, an extractor track and an AVC
 * decoder with Robolectric's media shadows. It then opens the editor with an intent that names the
 * file. Opening also does the GL thread's part: it loads the MoviePlayer onto a SurfaceTexture
 * surface until the state reports it prepared, then stops the player so tests move the position
 * themselves. Tests drive views with touches and clicks, advance the main looper by fixed spans
 * and read results from the activity's VideoActivityState; one helper passes saved state through a
 * Parcel to mimic the system reclaiming the editor.
 */
package com.tallefen.engine.clip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;
import com.tallefen.engine.SphericalActivity;
import com.tallefen.engine.SphericalVideoView;
import com.tallefen.engine.clip.ui.MediaControlBar;
import com.tallefen.engine.clip.ui.RecenterBar;
import com.tallefen.engine.clip.ui.SeekBox;
import com.tallefen.engine.movie.EnterTextActivity;
import com.tallefen.engine.mp4format.SphericalDataWriter;
import com.tallefen.engine.mp4format.SphericalVideoV1;
import com.tallefen.engine.utils.FilterUtil;
import com.tallefen.engine.utils.TimeHelper;
import com.tallefen.lambda.GalleryService;
import com.tallefen.engine.overlay.ui.TextOverlayControl;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import java.util.concurrent.TimeUnit;

import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaCodecInfo;
import android.net.Uri;
import android.media.MediaMetadataRetriever;
import android.graphics.SurfaceTexture;
import android.graphics.Bitmap;
import android.graphics.Color;
import com.tallefen.UnclipApplicationBase;
import com.tallefen.engine.utils.FileHelper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import com.tallefen.engine.MoviePlayer;
import com.tallefen.engine.R;
import com.tallefen.engine.uicommon.GenericVideoView;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.MediaCodecInfoBuilder;

import com.tallefen.AppRobot;
import com.tallefen.EditVideoActivityExt;
import com.tallefen.engine.VideoActivityState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class EditVideoActivityTest {

    /**
     * A fresh copy made before every test, so a test that deletes or rewrites it does not affect
     * the next.
     */
    private File mFlat;

    @Before
    public void setUp() throws Exception {
        mFlat = copy("flat.mp4");
        register(mFlat);
    }

    /**
     * Whatever name is given, the bytes written are those of flat.mp4; files differ only in the
     * duration and spherical data registered for them, for example long.mp4 registered at 30000
     * ms.
     */
    private static File copy(String name) throws Exception {
        File file = new File(AppRobot.app().getFilesDir(), name);
        try (InputStream in = new FileInputStream("src/test/resources/media/flat.mp4");
             OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            // read returns -1 at end of stream, which ends the loop; each pass copies up to 8192
            // bytes.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return file;
    }

    /** What the host's media players would read from the file: 2 s, 64x32 H.264 and AAC. */
    private static void register(File file) {
        register(file, 2000);
    }

    /**
     * Registers every fake for one path, keyed by a DataSource built from the file's path, so the
     * retriever, extractor and codec list all answer for that file.
     */
    private static void register(File file, int durationMs) {
        DataSource source = DataSource.toDataSource(file.getPath());
        // Metadata values are strings: the duration in milliseconds and a rotation of 0 degrees.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 32);
        // MediaFormat durations are in microseconds, so 2000 ms becomes 2,000,000.
        video.setLong(MediaFormat.KEY_DURATION, durationMs * 1000L);
        // The track's sample data is 16 zero bytes.
        ShadowMediaExtractor.addTrack(source, video, new byte[16]);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(64 * 32 * 2, 64 * 32 * 2, (in, out) -> out.put(in)));
        // A codec named after the AVC MIME type that accepts the video format and outputs to a
        // surface, so the player can find a decoder for the track.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(MediaFormat.MIMETYPE_VIDEO_AVC)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(video)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
    }

    /**
     * What the GL thread does once its texture exists: hands the player a surface to decode into.
     * Once prepared, the decode thread is let go: the host's extractor reports a cache for local
     * files, so the thread would post buffer updates faster than the main looper idles them. Tests
     * move the player's position as decoding would.
     */
    private static void surfaceCreated(EditVideoActivityExt activity) throws Exception {
        // The player belongs to the video view, found as the container's last child.
        MoviePlayer player = ((GenericVideoView) videoView(activity)).getMoviePlayer();
        player.load(activity.getState().getVideoUri(), new Surface(new SurfaceTexture(0)));
        // Polls up to 50 times with 20 ms sleeps, about one second, idling the main looper each
        // pass; if the surface never becomes prepared the loop simply ends and later assertions
        // fail.
        for (int i = 0; i < 50 && !activity.getState().isSurfacePrepared(); i++) {
            Thread.sleep(20);
            AppRobot.idle();
        }
        // Stopping the player leaves the position under the test's control; decoding would
        // otherwise keep posting updates.
        player.stop();
        AppRobot.idle();
    }

    /**
     * Assumes the video view is the last child added to its container.
     */
    private static View videoView(EditVideoActivityExt activity) {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.video_view_container);
        return container.getChildAt(container.getChildCount() - 1);
    }

    /**
     * Set by open and replaced by reclaim; tearDown only acts when a test opened an editor.
     */
    private ActivityController<EditVideoActivityExt> mController;

    @After
    public void tearDown() {
        if (mController != null) {
            // Runs the remaining lifecycle so each test's activity and player are torn down before
            // the next test.
            mController.pause().stop().destroy();
        }
    }

    private EditVideoActivityExt open(File file) throws Exception {
        Intent intent = new Intent(AppRobot.app(), EditVideoActivityExt.class);
        intent.putExtra("input", Uri.fromFile(file).toString());
        // Opens as a plain video, neither a clip nor a movie, with "data" carrying the raw file
        // path beside the URI in "input".
        intent.putExtra("is_clip", false);
        intent.putExtra("is_movie", false);
        intent.putExtra("data", file.getPath());
        // A 64x32 orange frame, encoded as base64 JPEG at quality 30, is passed as the opening
        // image.
        Bitmap frame = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(200, 120, 40));
        intent.putExtra("bitmap", FileHelper.encodeToBase64(frame, Bitmap.CompressFormat.JPEG, 30));
        mController = Robolectric.buildActivity(EditVideoActivityExt.class, intent).setup();
        // Waits for the player to prepare, so every test starts with a loaded video.
        surfaceCreated(mController.get());
        return mController.get();
    }

    private EditVideoActivityExt open360() throws Exception {
        ((UnclipApplicationBase) AppRobot.app()).initLocalDbClient("editor");
        File sphere = copy("sphere.mp4");
        // Marks the copy as spherical before registering and opening it, so the editor builds a
        // SphericalVideoView.
        new SphericalDataWriter().write(sphere.getPath(), new SphericalVideoV1().setSpherical(true));
        register(sphere);
        return open(sphere);
    }

    /**
     * Searches inside the named bar so that an id used in more than one bar resolves to the icon
     * in that bar.
     */
    private static View icon(EditVideoActivityExt activity, int bar, int id) {
        return activity.findViewById(bar).findViewById(id);
    }

    /**
     * One event with equal down and event times and no meta state, sent straight to the view.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A touch on the media control bar's outer edge, a fraction along it (it stands upright in landscape). */
    private static void touchBar(MediaControlBar bar, int action, float fraction) {
        // In landscape the bar stands upright, so its outer edge is the last column and "along"
        // runs down its height; in portrait they swap. A portrait bar 1000 by 100 with fraction
        // 0.5 is touched at (500, 99).
        boolean landscape = bar.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        float across = (landscape ? bar.getWidth() : bar.getHeight()) - 1;
        float along = (landscape ? bar.getHeight() : bar.getWidth()) * fraction;
        touch(bar, action, landscape ? across : along, landscape ? along : across);
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        // Advances the main looper 400 ms so work posted by the tap, such as seeking, takes
        // effect.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    private static void click(View view) {
        // performClick returns true only when a click listener ran, so the assertion fails if the
        // view has none.
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void tapOnTheVideoPlaysAndPauses() throws Exception {
        EditVideoActivityExt activity = open(mFlat);
        VideoActivityState state = activity.getState();
        View video = videoView(activity);
        // The opening speed may be 0 (paused) or not, and the test's expectations are worked out
        // from either case.
        double before = state.getPlaybackSpeedMultiplier();

        touch(video, MotionEvent.ACTION_DOWN, 10, 10);
        touch(video, MotionEvent.ACTION_UP, 10, 10);
        // A tap toggles playback: a speed of 0 becomes 1.0, any other speed becomes 0.
        assertEquals(before == 0 ? 1.0 : 0.0, state.getPlaybackSpeedMultiplier(), 0);
        // the state indicator shows what the tap did once the state notifies its observers
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // After the first tap the indicator shows the play arrow if playback started and the pause
        // sign if it stopped.
        ImageView icon = (ImageView) activity.findViewById(R.id.state_indicator_icon);
        assertEquals(before == 0 ? R.drawable.ic_play_arrow_white_48dp : R.drawable.ic_pause_white_48dp,
                shadowOf(icon.getDrawable()).getCreatedFromResId());
        // A full second passes before the second tap.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        touch(video, MotionEvent.ACTION_DOWN, 10, 10);
        touch(video, MotionEvent.ACTION_UP, 10, 10);
        // The second tap puts the speed back to its opening value.
        assertEquals(before, state.getPlaybackSpeedMultiplier(), 0);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertEquals(before == 0 ? R.drawable.ic_pause_white_48dp : R.drawable.ic_play_arrow_white_48dp,
                shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void seekBoxesAndJogMoveThePosition() throws Exception {
        EditVideoActivityExt activity = open(mFlat);
        VideoActivityState state = activity.getState();
        SeekBox seekBox = (SeekBox) activity.findViewById(R.id.seek_box);
        // A tap three quarters along the 2 s bar seeks to about 1500 ms, hence above 1000.
        tap(seekBox, seekBox.getWidth() * 3 / 4f, seekBox.getHeight() / 2f);
        assertTrue(state.getCurrentPosition() > 1000);
        // The box's label shows the new position in TimeHelper's colon format.
        assertEquals(TimeHelper.displayRoundedWithColons(state.getCurrentPosition()),
                ((TextView) seekBox.findViewById(R.id.current_position)).getText().toString());

        // The full-screen icon opens a second seek box at the screen's bottom edge.
        click(icon(activity, R.id.icon_bar_default, R.id.full_screen_icon));
        View fullScreenSeekBox = activity.findViewById(R.id.full_screen_seek_box);
        // Touching the middle of the bottom row and dragging to x = 0 seeks back to the start,
        // position 0.
        touch(fullScreenSeekBox, MotionEvent.ACTION_DOWN, fullScreenSeekBox.getWidth() / 2f, fullScreenSeekBox.getHeight() - 1);
        touch(fullScreenSeekBox, MotionEvent.ACTION_MOVE, 0, fullScreenSeekBox.getHeight() - 1);
        assertEquals(0, state.getCurrentPosition());

        click(activity.findViewById(R.id.exit_full_screen_icon));
        // a 2 s video jogs between -2x and 2x (the code's cap below 12 s)
        MediaControlBar bar = (MediaControlBar) activity.findViewById(R.id.media_control_bar);
        // Down at the middle and then a move to one end gives the speed at that end; a move to the
        // other end must give the same magnitude with the opposite sign.
        touchBar(bar, MotionEvent.ACTION_DOWN, 0.5f);
        touchBar(bar, MotionEvent.ACTION_MOVE, 0);
        double first = state.getPlaybackSpeedMultiplier();
        touchBar(bar, MotionEvent.ACTION_MOVE, 1);
        assertEquals(2.0, Math.abs(first), 0);
        assertEquals(-first, state.getPlaybackSpeedMultiplier(), 0);
    }

    @Test
    public void longVideoJogsUpToEightTimesAndTheLoopShowsThePlayersPosition() throws Exception {
        File longVideo = copy("long.mp4");
        // Same bytes as flat.mp4 but registered as 30 s long, above the 12 s threshold the flat
        // test's comment names.
        register(longVideo, 30000);
        EditVideoActivityExt activity = open(longVideo);
        VideoActivityState state = activity.getState();
        MoviePlayer player = ((GenericVideoView) videoView(activity)).getMoviePlayer();
        MediaControlBar bar = (MediaControlBar) activity.findViewById(R.id.media_control_bar);
        // the middle band is normal speed, the ends are -8x and 8x, as the knob shows them
        touchBar(bar, MotionEvent.ACTION_DOWN, 0.5f);
        // A touch at the middle band leaves normal speed, 1.0.
        assertEquals(1.0, state.getPlaybackSpeedMultiplier(), 0);
        touchBar(bar, MotionEvent.ACTION_MOVE, 0);
        assertEquals(-8.0, state.getPlaybackSpeedMultiplier(), 0);
        touchBar(bar, MotionEvent.ACTION_MOVE, 1);
        assertEquals(8.0, state.getPlaybackSpeedMultiplier(), 0);
        touchBar(bar, MotionEvent.ACTION_UP, 1);

        // Plays at normal speed, then seeks to 5 s.
        state.setPlaybackSpeedMultiplier(1.0);
        player.seekTo(5000);
        // Waits 450 ms of real time, then runs the main looper so the position after the seek
        // reaches the state and the seek box's label.
        Thread.sleep(450);
        ShadowLooper.idleMainLooper();
        assertEquals(5000, state.getCurrentPosition());
        assertEquals(TimeHelper.displayRoundedWithColons(5000),
                ((TextView) activity.findViewById(R.id.seek_box).findViewById(R.id.current_position)).getText().toString());

        // in a clip, playing past its end pauses and goes back to its start
        activity.findViewById(R.id.designate_event).performClick();
        state.setPlaybackSpeedMultiplier(1.0);
        // Seeks 100 ms past the clip's end while playing.
        player.seekTo(state.getClipEndPosition() + 100);
        Thread.sleep(450);
        ShadowLooper.idleMainLooper();
        // The editor paused and moved back to the clip's start.
        assertEquals(0, state.getPlaybackSpeedMultiplier(), 0);
        assertEquals(state.getClipStartPosition(), state.getCurrentPosition());
    }

    @Test
    public void designateMakesAClipAndBackRestores() throws Exception {
        EditVideoActivityExt activity = open(mFlat);
        VideoActivityState state = activity.getState();
        // Designating on the 2 s video enters fine tuning with a clip covering all of it, 0 to
        // 2000 ms.
        activity.findViewById(R.id.designate_event).performClick();
        assertTrue(state.getIsFineTuning());
        assertEquals(0, state.getClipStartPosition());
        assertEquals(2000, state.getClipEndPosition());

        // A 1000 ms preset gives a clip exactly 1000 ms long.
        activity.onDurationSet(1000);
        assertEquals(1000, state.getClipEndPosition() - state.getClipStartPosition());
        // a preset longer than the padded window is cut to it
        activity.onDurationSet(60000);
        // The 60 s preset is cut to the whole 2 s video, 0 to 2000 ms.
        assertEquals(0, state.getClipStartPosition());
        assertEquals(2000, state.getClipEndPosition());

        // The back icon on the edit bar leaves fine tuning.
        icon(activity, R.id.icon_bar_edit, R.id.back_to_editing_icon).performClick();
        assertFalse(state.getIsFineTuning());
    }

    @Test
    public void muteAndRotateRight() throws Exception {
        EditVideoActivityExt activity = open(mFlat);
        VideoActivityState state = activity.getState();
        icon(activity, R.id.icon_bar_default, R.id.mute_icon).performClick();
        assertTrue(state.getIsMuted());
        // Two taps from a rotation of 0 give 180, so each tap adds 90 degrees.
        icon(activity, R.id.icon_bar_default, R.id.rotate_right_icon).performClick();
        icon(activity, R.id.icon_bar_default, R.id.rotate_right_icon).performClick();
        assertEquals(180, state.getVideoRotation());
    }

    @Test
    public void deleteAsksThenSendsToTheGallery() throws Exception {
        EditVideoActivityExt activity = open(mFlat);
        // Delete first shows a confirmation dialog; only its positive button goes on.
        icon(activity, R.id.icon_bar_default, R.id.icon_delete).performClick();
        AppRobot.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRobot.idle();
        // The deletion is sent as a GalleryService intent with event "delete_video" and the file's
        // path in "videos"; the state is marked deleted and the editor finishes.
        Intent sent = shadowOf(AppRobot.app()).getNextStartedService();
        assertEquals(GalleryService.class.getName(), sent.getComponent().getClassName());
        assertEquals("delete_video", sent.getStringExtra("event"));
        assertEquals(mFlat.getPath(), sent.getStringExtra("videos"));
        assertTrue(activity.getState().isDeleted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void flatFullScreenByButtonFlingAndBack() throws Exception {
        EditVideoActivityExt activity = open(mFlat);
        VideoActivityState state = activity.getState();
        // The full-screen icon and the exit icon toggle the state's full-screen flag.
        icon(activity, R.id.icon_bar_default, R.id.full_screen_icon).performClick();
        assertTrue(state.getIsFullScreen());
        activity.findViewById(R.id.exit_full_screen_icon).performClick();
        assertFalse(state.getIsFullScreen());

        View video = videoView(activity);
        long now = SystemClock.uptimeMillis();
        // A fast downward swipe from (50, 50) to (50, 300) in 20 ms is taken as a fling and enters
        // full screen.
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 50, 150, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 50, 300, 0));
        assertTrue(state.getIsFullScreen());
        // Back first leaves full screen instead of closing the editor.
        activity.onBackPressed();
        assertFalse(state.getIsFullScreen());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void filterPickDoneKeepsCancelRestores() throws Exception {
        EditVideoActivityExt activity = open(mFlat);
        VideoActivityState state = activity.getState();
        // Clicking the filter icon enters filter tuning.
        click(icon(activity, R.id.icon_bar_default, R.id.filter_icon));
        assertTrue(state.getIsFilterTuning());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.filter_list);
        // The list is measured and laid out at 2000 by 200 by hand so it creates its child views;
        // without this getChildAt would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 200);
        // One list item for each FilterUtil.Filter value.
        assertEquals(FilterUtil.Filter.values().length, list.getAdapter().getItemCount());
        // The second item's preview already holds a bitmap made from the video's frame.
        ImageView preview = (ImageView) list.getChildAt(1).findViewById(R.id.preview_filter_image);
        assertNotNull(((BitmapDrawable) preview.getDrawable()).getBitmap());

        // Picking the second item selects a filter other than 0, and the positive button saves it.
        list.getChildAt(1).performClick();
        int picked = state.getSelectedFilterId();
        assertNotEquals(0, picked);
        activity.findViewById(R.id.filter_positive).performClick();
        assertEquals(picked, state.getSavedFilterId());

        icon(activity, R.id.icon_bar_default, R.id.filter_icon).performClick();
        // Picking the third item and then the negative button puts the selection back to the saved
        // filter.
        list.getChildAt(2).performClick();
        activity.findViewById(R.id.filter_negative).performClick();
        assertEquals(picked, state.getSelectedFilterId());
    }

    /** Native graphics: the overlay sizes its text by what Paint really measures. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textOverlayFromEnterTextIsKept() throws Exception {
        EditVideoActivityExt activity = open(mFlat);
        VideoActivityState state = activity.getState();
        icon(activity, R.id.icon_bar_default, R.id.text_overlay_icon).performClick();
        // The text overlay icon starts EnterTextActivity for a result.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EnterTextActivity.class.getName(), started.getComponent().getClassName());

        // A result carrying "text" and "size" puts the editor into text overlay tuning with the
        // resize button shown.
        Intent result = new Intent().putExtra("text", "Hello").putExtra("size", 40f);
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(state.getIsTextOverlayTuning());
        View control = activity.findViewById(R.id.text_overlay_control);
        assertEquals(View.VISIBLE, control.findViewById(R.id.resize_button).getVisibility());
        click(activity.findViewById(R.id.text_align_left));
        // The left align button maps to Gravity.LEFT in the state.
        assertEquals(Gravity.LEFT, state.getSelectedTextAlignId());

        // dragging the resize button to the right makes the text larger
        float size = ((TextOverlayControl) control).getTextOverlayInfo(false).getTextSize();
        View resize = control.findViewById(R.id.resize_button);
        touch(resize, MotionEvent.ACTION_DOWN, 0, 0);
        // The resize button is dragged 60 px to the right.
        touch(resize, MotionEvent.ACTION_MOVE, 60, 0);
        touch(resize, MotionEvent.ACTION_UP, 60, 0);
        assertTrue(((TextOverlayControl) control).getTextOverlayInfo(false).getTextSize() > size);
        // Done saves the overlay with its text.
        click(activity.findViewById(R.id.done_button));
        assertEquals("Hello", state.getSavedTextOverlayInfo().getTextOverlayString());

        // edit opens the text screen with the text and shows what it returns; clear then done keeps nothing
        click(icon(activity, R.id.icon_bar_default, R.id.text_overlay_icon));
        assertTrue(state.getIsTextOverlayTuning());
        // Edit starts the text screen again, passing the current text "Hello" in its "text" extra.
        click(control.findViewById(R.id.edit_button));
        started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Hello", started.getStringExtra("text"));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("text", "Bye").putExtra("size", 40f));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        click(activity.findViewById(R.id.done_button));
        assertEquals("Bye", state.getSavedTextOverlayInfo().getTextOverlayString());
        click(icon(activity, R.id.icon_bar_default, R.id.text_overlay_icon));
        // With saved text, the clear button is shown; clear then done leaves no saved overlay.
        assertEquals(View.VISIBLE, control.findViewById(R.id.clear_button).getVisibility());
        click(control.findViewById(R.id.clear_button));
        click(activity.findViewById(R.id.done_button));
        assertNull(state.getSavedTextOverlayInfo());
    }

    @Test
    public void sphericalFullScreenAndVrReturnPositionAndSpeed() throws Exception {
        // The copied file is marked spherical, so the state reports a 360 video.
        EditVideoActivityExt activity = open360();
        VideoActivityState state = activity.getState();
        assertTrue(state.isSpherical());
        // The cardboard icon starts an activity for a result with the VR mode extra set.
        icon(activity, R.id.icon_bar_default, R.id.icon_cardboard).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(started.getBooleanExtra(SphericalActivity.KEY_CARDBOARD_VR_MODE, false));

        // The started intent is run as a real SphericalActivity; position 1500 ms and speed 2.0
        // are set there, and back turns them into its result.
        ActivityController<SphericalActivity> full = Robolectric.buildActivity(SphericalActivity.class, started).setup();
        full.get().getState().setCurrentPositionManually(1500);
        full.get().getState().setPlaybackSpeedMultiplier(2.0);
        full.get().onBackPressed();
        Intent result = shadowOf(full.get()).getResultIntent();
        full.pause().stop().destroy();

        // Handing that result to the editor carries both values into its state.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        assertEquals(1500, state.getCurrentPosition());
        assertEquals(2.0, state.getPlaybackSpeedMultiplier(), 0);
    }

    @Test
    public void recenterDoneKeepsTheTurnCancelDropsIt() throws Exception {
        EditVideoActivityExt activity = open360();
        VideoActivityState state = activity.getState();
        SphericalVideoView video = (SphericalVideoView) videoView(activity);
        // The reorient icon on the edit bar enters center tuning.
        icon(activity, R.id.icon_bar_edit, R.id.reorient_icon).performClick();
        assertTrue(state.getIsCenterTuning());
        long now = SystemClock.uptimeMillis();
        // A horizontal drag of 120 px in two moves turns the sphere, giving a non-zero rotation.
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 160, 100, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_MOVE, 220, 100, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 220, 100, 0));
        int yaw = video.getRotX();
        assertNotEquals(0, yaw);
        // The positive button ends center tuning and keeps the turn as mYaw.
        activity.findViewById(R.id.reorient_positive).performClick();
        assertFalse(state.getIsCenterTuning());
        assertEquals(yaw, activity.mYaw);

        icon(activity, R.id.icon_bar_edit, R.id.reorient_icon).performClick();
        // A second drag, of 100 px, followed by the negative button ends tuning without changing
        // mYaw.
        video.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_DOWN, 100, 100, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_MOVE, 200, 100, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_UP, 200, 100, 0));
        activity.findViewById(R.id.reorient_negative).performClick();
        assertFalse(state.getIsCenterTuning());
        assertEquals(yaw, activity.mYaw);
    }

    @Test
    public void seekBoxIgnoresTapsOffItsBarAndExtendsTheClipInFineTune() throws Exception {
        EditVideoActivityExt activity = open(mFlat);
        VideoActivityState state = activity.getState();
        SeekBox seekBox = (SeekBox) activity.findViewById(R.id.seek_box);
        int before = state.getCurrentPosition();
        // A tap 100 px below the box's bottom edge leaves the position unchanged.
        tap(seekBox, seekBox.getWidth() * 3 / 4f, seekBox.getHeight() + 100);
        assertEquals(before, state.getCurrentPosition());

        // Fine tuning with a 1000 ms clip, given time for the box to show it.
        activity.findViewById(R.id.designate_event).performClick();
        activity.onDurationSet(1000);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int end = state.getClipEndPosition();
        // A tap at the box's right end moves the clip's end later and puts the position at that
        // new end.
        tap(seekBox, seekBox.getWidth() - 1, seekBox.getHeight() / 2f);
        assertTrue(state.getClipEndPosition() > end);
        assertEquals(state.getClipEndPosition(), state.getCurrentPosition());
    }

    @Test
    public void textOnTheSphereIsKept() throws Exception {
        EditVideoActivityExt activity = open360();
        VideoActivityState state = activity.getState();
        SphericalVideoView video = (SphericalVideoView) videoView(activity);
        icon(activity, R.id.icon_bar_default, R.id.text_overlay_icon).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // For a 360 video the text screen is started with the "spherical" extra set.
        assertTrue(started.getBooleanExtra("spherical", false));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("text", "Up").putExtra("size", 30f));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The text appears on the sphere view before done saves it into the state.
        assertEquals("Up", video.getTextOverlayInfo(false).getTextOverlayString());
        click(activity.findViewById(R.id.done_button));
        assertEquals("Up", state.getSavedTextOverlayInfo().getTextOverlayString());
    }

    /** What Android does when it reclaims the editor in the background: its state goes through a Parcel into a new one. */
    private ActivityController<EditVideoActivityExt> reclaim(EditVideoActivityExt activity) {
        // The old activity is paused, stopped, saved and destroyed in the order the system uses.
        Bundle saved = new Bundle();
        mController.pause().stop().saveInstanceState(saved).destroy();
        // Writing the Bundle to a Parcel and reading it back forces every saved value through real
        // parceling, as happens across process death.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        // The read-back Bundle needs a class loader that can see VideoActivityState before its
        // contents are unparceled.
        restored.setClassLoader(VideoActivityState.class.getClassLoader());
        parcel.recycle();
        // The new activity gets the same intent as the old one, as a relaunch would.
        mController = Robolectric.buildActivity(EditVideoActivityExt.class, activity.getIntent());
        // Only create, start, restore and postCreate run here; callers decide whether to deliver a
        // result before resuming.
        return mController.create(restored).start().restoreInstanceState(restored).postCreate(restored);
    }

    @Test
    public void editorComesBackAfterTheSystemReclaimedIt() throws Exception {
        // After recreation the seek box is visible again.
        reclaim(open(mFlat)).resume().visible();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, mController.get().findViewById(R.id.seek_box).getVisibility());
    }

    @Test
    public void textFromEnterTextReachesAnEditorTheSystemReclaimed() throws Exception {
        EditVideoActivityExt activity = open(mFlat);
        icon(activity, R.id.icon_bar_default, R.id.text_overlay_icon).performClick();
        // The request code of the text screen is kept so its result can be delivered to the
        // recreated editor.
        int request = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        reclaim(activity);
        // The result reaches the new instance before it resumes, which must still enter text
        // overlay tuning.
        shadowOf(mController.get()).callOnActivityResult(request, Activity.RESULT_OK,
                new Intent().putExtra("text", "Hi").putExtra("size", 30f));
        mController.resume().visible();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(mController.get().getState().getIsTextOverlayTuning());
    }

    @Test
    public void referenceBarShowsAgainForTheNextVideo() throws Exception {
        EditVideoActivityExt activity = open(mFlat);
        VideoActivityState state = activity.getState();
        View bar = activity.findViewById(R.id.video_reference_bar);
        Uri video = state.getVideoUri();
        // Clearing the video URI hides the reference bar; setting it back shows it again.
        state.setVideoUri(null);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, bar.getVisibility());
        state.setVideoUri(video);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void recenterButtonsTappedWithNoListenerDoNothing() throws Exception {
        // A RecenterBar built in a plain activity, outside the editor and with no listener set.
        RecenterBar bar = new RecenterBar(Robolectric.buildActivity(Activity.class).setup().get());
        // Its buttons must still report a click and not throw.
        click(bar.findViewById(R.id.reorient_positive));
        click(bar.findViewById(R.id.reorient_negative));
    }

    /**
     * Collects live threads whose names begin with "Timer-", the default names java.util.Timer
     * gives its threads.
     */
    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void systemBarChangesStartNoThreads() throws Exception {
        EditVideoActivityExt activity = open(mFlat);
        // Three system bar visibility changes must not add any such thread.
        Set<Thread> before = timerThreads();
        for (int i = 0; i < 3; i++) {
            activity.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        Set<Thread> started = timerThreads();
        started.removeAll(before);
        assertEquals(0, started.size());
    }

    @Test
    public void aNewVideoShowsItsOwnFrame() throws Exception {
        Bitmap first = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        first.eraseColor(Color.RED);
        // Registers a red frame for the first file, so its frame and the next file's differ.
        ShadowMediaMetadataRetriever.addFrame(AppRobot.app(), Uri.fromFile(mFlat), -1, first);
        EditVideoActivityExt activity = open(mFlat);
        File other = copy("other.mp4");
        register(other);
        Uri uri = Uri.fromFile(other);
        Bitmap frame = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // A blue frame for the second file.
        ShadowMediaMetadataRetriever.addFrame(AppRobot.app(), uri, -1, frame);

        // Switching the URI must show the new file's frame, blue at pixel (0, 0).
        activity.getState().setVideoUri(uri);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        ImageView shown = (ImageView) activity.findViewById(R.id.video_frame);
        assertEquals(Color.BLUE, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void a360VideoLoadsAgainWhenItsUriComesBackAfterBeingCleared() throws Exception {
        EditVideoActivityExt activity = open360();
        VideoActivityState state = activity.getState();
        File other = copy("other.mp4");
        new SphericalDataWriter().write(other.getPath(), new SphericalVideoV1().setSpherical(true));
        register(other);

        // Clears the URI, then resets the prepared flag so the wait below sees a new preparation
        // rather than the old one.
        state.setVideoUri(null);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        state.setSurfacePrepared(false);
        // Gives back a different spherical file's URI, which must load again.
        state.setVideoUri(Uri.fromFile(other));
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // Polls up to 100 times with 20 ms sleeps, about two seconds, idling the main looper each
        // pass.
        for (int i = 0; i < 100 && !state.isSurfacePrepared(); i++) {
            Thread.sleep(20);
            AppRobot.idle();
        }
        ((GenericVideoView) videoView(activity)).getMoviePlayer().stop();
        AppRobot.idle();
        assertTrue(state.isSurfacePrepared());
    }
}
