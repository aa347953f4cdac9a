/*
 * Robolectric tests for saving a clip from EditVideoActivityExt. Each test sets a clip start and
 * end on the activity state and clicks save. It then polls the save dialog, the
 * Movies/Unclip/Clips folder and an in-process media store until the outcome appears.
 * MediaStoreProvider records each scanned path and answers with numbered content URIs, so a test
 * can check both the scan and the URI that the share chooser carries. Local sources are written to
 * disk and scanned; cloud sources go through StandInCloud and started services, and leave the
 * clips folder empty.
 */
package com.tallefen.engine.clip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.amazonaws.standin.StandInCloud;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.tallefen.AppRobot;
import com.tallefen.EditVideoActivityExt;
import com.tallefen.LandingActivity;
import com.tallefen.R;
import com.tallefen.SaveClipDialogFragmentExt;
import com.tallefen.UnclipApplicationBase;
import com.tallefen.engine.mp4format.SphericalDataReader;
import com.tallefen.engine.mp4format.SphericalDataWriter;
import com.tallefen.engine.mp4format.SphericalVideoV1;
import com.tallefen.engine.transcode.TranscodeObservable;
import com.tallefen.engine.utils.LoggingErrorHandler;
import com.tallefen.engine.utils.VideoHelper;
import com.tallefen.lambda.models.TokenModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.plugins.RxJavaHooks;

/**
 * Saving a clip from the editor: the save dialog, MediaTrimObservable through the m4m stand-in, the
 * media scan, the share chooser, and the cloud's clip-video.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveClipTest {

    /** The phone's media store: a scan gives the file a content URI, which resolves to its path. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Scanned paths in scan order; the path at index i has content id i + 1. call and query
         * share this list, and tests read it directly.
         */
        final List<String> mPaths = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            // Only the "scan_file" method records a path; any other method gets an empty Bundle
            // back. The first scan returns .../1 and the second .../2. Scanning the same path
            // twice appends it again under a new id.
            if ("scan_file".equals(method)) {
                mPaths.add(arg);
                result.putParcelable(Intent.EXTRA_STREAM,
                        Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(mPaths.size())));
            }
            return result;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
            for (int i = 0; i < mPaths.size(); i++) {
                String id = String.valueOf(i + 1);
                // With selection args, a row matches when its path equals args[0]; without them,
                // it matches when its id equals the URI's last segment. For example, a URI ending
                // in "1" returns the row for mPaths[0]. Projection, selection and sort are
                // ignored, and no match gives an empty cursor.
                boolean match = args != null ? mPaths.get(i).equals(args[0]) : id.equals(uri.getLastPathSegment());
                if (match) {
                    cursor.addRow(new Object[]{i + 1, mPaths.get(i)});
                }
            }
            return cursor;
        }

        /**
         * The remaining provider methods are inert: every type is reported as video/mp4, and
         * insert, delete and update change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Built in a field initializer, so each test method gets a fresh provider with an empty path
     * list. It is registered under MediaStore.AUTHORITY, so resolver calls to the media store
     * reach it.
     */
    private final MediaStoreProvider mMediaStore =
            Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY).get();

    @After
    public void tearDown() {
        // Removes the subscribe hook that the cancel test installs, so later tests run
        // TranscodeObservable unaltered.
        RxJavaHooks.reset();
    }

    /**
     * Copies the resource /media/<name> into the public DCIM folder, replacing any earlier copy. A
     * missing resource gives a null stream, and the copy then fails.
     */
    private static File copy(String name) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        File file = new File(dir, name);
        try (InputStream in = SaveClipTest.class.getResourceAsStream("/media/" + name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    private static EditVideoActivityExt editor(Intent intent) {
        // setup() runs create, start and resume, so the editor's views exist before a test clicks
        // them.
        return Robolectric.buildActivity(EditVideoActivityExt.class, intent).setup().get();
    }

    private static Intent open(String input) {
        // The "input" extra is a URI string: a file URI, a cloud URL or a media store content URI,
        // depending on the test.
        return new Intent(AppRobot.app(), EditVideoActivityExt.class).putExtra("input", input);
    }

    /** Designates start..end (ms) and presses save; returns the dialog. */
    private static SaveClipDialogFragment save(EditVideoActivityExt activity, int start, int end) {
        // The positions are set before the click so the dialog saves this range; idle() lets the
        // fragment transaction commit before the lookup by tag. The cast yields null if no dialog
        // was shown.
        activity.getState().setClipStartPosition(start);
        activity.getState().setClipEndPosition(end);
        activity.findViewById(R.id.save_clip).performClick();
        AppRobot.idle();
        return (SaveClipDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.save_clip_dialog_tag));
    }

    /** Lets the background work, the main looper and its clock run until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round sleeps 10 ms of real time so background threads can advance, then moves the
        // main looper clock on by 50 ms. That allows at most about 4 s real and 20 s simulated.
        // The final assert fails the test if the condition never held.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.call());
    }

    private static File clipsDir() {
        // Folder where saved local clips are expected to appear.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Unclip/Clips");
    }

    private static Intent chooser(EditVideoActivityExt activity) {
        Intent started;
        // Drains the queue of started activities until a chooser is found. Intents ahead of it are
        // consumed; null means none, which makes assertShares fail.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                return started;
            }
        }
        return null;
    }

    /**
     * A share must be a chooser titled with share_clip, wrapping an ACTION_SEND of video/mp4 whose
     * stream is the clip's content URI and whose text is the share hashtag.
     */
    private static void assertShares(EditVideoActivityExt activity, Intent chooser, Uri clip) {
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals(clip, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(activity.getString(R.string.share_hashtag), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(activity.getString(R.string.share_clip), chooser.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void savesAFlatClipThenSharesIt() throws Exception {
        File video = copy("keys.mp4");
        EditVideoActivityExt activity = editor(open(Uri.fromFile(video).toString()));
        final SaveClipDialogFragment dialog = save(activity, 500, 1500);
        final View success = dialog.getView().findViewById(R.id.success_layout);
        final TextView percent = dialog.getView().findViewById(R.id.text_save_percentage);
        waitFor(() -> success.getVisibility() == View.VISIBLE);
        assertEquals("100%", percent.getText().toString());

        File[] clips = clipsDir().listFiles();
        assertEquals(1, clips.length);
        // 500..1500 yields "_clip_500-1000": the name carries the start and the length (1500 - 500
        // = 1000 ms) after a numeric prefix.
        assertTrue(clips[0].getName().matches("\\d+_keys\\.mp4_clip_500-1000\\.mp4"));
        Movie clip = MovieCreator.build(clips[0].getPath());
        Movie source = MovieCreator.build(video.getPath());
        // The clip keeps both tracks, and each has the same sample entry type as the source track
        // at the same index.
        assertEquals(2, clip.getTracks().size());
        for (int i = 0; i < 2; i++) {
            assertEquals(source.getTracks().get(i).getSampleDescriptionBox().getSampleEntry().getType(),
                    clip.getTracks().get(i).getSampleDescriptionBox().getSampleEntry().getType());
        }
        assertEquals(1.0, durationS(clip.getTracks().get(0)), 0.001);
        // The saved file is the first path scanned, so its content id is 1.
        assertEquals(clips[0].getPath(), mMediaStore.mPaths.get(0));

        Uri contentUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1");
        // The chooser is drained only after the dialog is gone, so the share intent has been
        // started by then.
        waitFor(() -> !dialog.isAdded());
        assertShares(activity, chooser(activity), contentUri);
        // After saving, the editor switches to the clip: its state points at the content URI and
        // the saved file, and the activity stays open.
        assertTrue(activity.getState().isClip());
        assertEquals(contentUri, activity.getState().getCurrentClipUri());
        assertEquals(clips[0], new File(activity.getState().getVideoUri().getPath()));
        assertFalse(activity.isFinishing());
    }

    private static double durationS(Track track) {
        // Sums the sample durations in track ticks and divides by the timescale. For example, 30
        // samples of 1000 ticks at a timescale of 30000 give 1.0 s.
        long ticks = 0;
        for (long d : track.getSampleDurations()) {
            ticks += d;
        }
        return (double) ticks / track.getTrackMetaData().getTimescale();
    }

    @Test
    public void cancelStopsTheSaveAndDeletesThePartialClip() throws Exception {
        // The trim is held at its first progress report until the cancel button is pressed.
        final CountDownLatch cancelled = new CountDownLatch(1);
        // Only TranscodeObservable subscriptions are wrapped. Because the wrapper is built from
        // the downstream subscriber it shares its subscription, so unsubscribing on cancel reaches
        // it too.
        RxJavaHooks.setOnObservableStart((observable, onSubscribe) -> !(onSubscribe instanceof TranscodeObservable)
                ? onSubscribe : (Observable.OnSubscribe<Object>) subscriber -> onSubscribe.call(new Subscriber<Object>(subscriber) {
                    @Override public void onNext(Object o) {
                        try {
                            // Blocks the emitting thread on the latch, so nothing reaches the
                            // dialog until the test releases it.
                            cancelled.await();
                        } catch (InterruptedException e) {
                            // An interrupt is rethrown unchecked, since onNext cannot throw
                            // checked exceptions.
                            throw new RuntimeException(e);
                        }
                        subscriber.onNext(o);
                    }
                    @Override public void onCompleted() { subscriber.onCompleted(); }
                    @Override public void onError(Throwable e) { subscriber.onError(e); }
                }));
        EditVideoActivityExt activity = editor(open(Uri.fromFile(copy("keys.mp4")).toString()));
        SaveClipDialogFragment dialog = save(activity, 0, 1000);
        // A file in the clips folder shows that the trim has started writing before cancel is
        // pressed.
        waitFor(() -> clipsDir().listFiles().length == 1);

        dialog.getView().findViewById(R.id.button_save_cancel).performClick();
        AppRobot.idle();
        // The latch is released only after cancel has run. The 300 ms real sleep gives the
        // unblocked thread time to finish, and the next idle() runs what it posted.
        cancelled.countDown();
        Thread.sleep(300);
        AppRobot.idle();
        assertEquals(0, clipsDir().listFiles().length);
        assertTrue(mMediaStore.mPaths.isEmpty());
        assertFalse(dialog.isAdded());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aClipThatCannotBeWrittenShowsAnAlertAndClosesTheDialog() throws Exception {
        // a file stands where the clips folder goes
        clipsDir().getParentFile().mkdirs();
        // createNewFile succeeds only if nothing existed, so a plain file now occupies the clips
        // folder's path.
        assertTrue(clipsDir().createNewFile());
        EditVideoActivityExt activity = editor(open(Uri.fromFile(copy("keys.mp4")).toString()));
        save(activity, 500, 1500);
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Success means the alert is shown and the save dialog is gone, both at once.
        waitFor(() -> fragments.findFragmentByTag(activity.getString(R.string.alert_dialog_tag)) != null
                && fragments.findFragmentByTag(activity.getString(R.string.save_clip_dialog_tag)) == null);
        // A further second of main-looper time passes before the check that the editor state is
        // not stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.getState().isStopped());
    }

    @Test
    public void savesA360ClipWithItsMetadata() throws Exception {
        File video = copy("keys.mp4");
        // Spherical metadata is written into the source before the editor opens, so the state
        // reports the video as spherical.
        new SphericalDataWriter().write(video.getPath(), new SphericalVideoV1().setSpherical(true));
        EditVideoActivityExt activity = editor(open(Uri.fromFile(video).toString()));
        assertTrue(activity.getState().isSpherical());
        save(activity, 0, 1000);
        // This test waits for the scan rather than for the dialog, then reads the saved clip's
        // metadata back from the scanned path.
        waitFor(() -> !mMediaStore.mPaths.isEmpty());

        SphericalVideoV1 read = new SphericalDataReader().read(mMediaStore.mPaths.get(0));
        assertNotNull(read);
        assertTrue(read.isSpherical());
        assertEquals("equirectangular", read.getProjectionType());
        assertEquals(0, read.getInitialViewHeadingDegrees());
        assertTrue(VideoHelper.isSpherical(new File(mMediaStore.mPaths.get(0)), new LoggingErrorHandler(activity)));
    }

    @Test
    public void sharesASavedClipFromTheEditor() throws Exception {
        File clip = copy("keys.mp4");
        Uri contentUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1");
        // Pre-registering the path makes content id 1 resolve to the copied file, so the editor
        // opens it as an existing clip.
        mMediaStore.mPaths.add(clip.getPath());
        EditVideoActivityExt activity = editor(open(contentUri.toString()).putExtra("is_clip", true));
        // With "is_clip" set, save starts the chooser with no dialog and no idle, and writes
        // nothing to the clips folder.
        activity.findViewById(R.id.save_clip).performClick();
        assertShares(activity, chooser(activity), contentUri);
        assertTrue(clipsDir().list() == null || clipsDir().list().length == 0);
    }

    private static String cloudVideo(TokenModel token) throws Exception {
        StandInCloud cloud = StandInCloud.get(AppRobot.app());
        // Places keys.mp4 in the bucket under <cognito id>/v1.mp4 and runs "gen-assets" for it.
        // The URL returned is baseUrl/<id>/v1.mp4. The copy has no REPLACE_EXISTING, so it throws
        // if that object already exists.
        File object = cloud.object(StandInCloud.BUCKET, token.getCognitoId() + "/v1.mp4");
        object.getParentFile().mkdirs();
        Files.copy(SaveClipTest.class.getResourceAsStream("/media/keys.mp4"), object.toPath());
        cloud.invoke("gen-assets", StandInCloud.QUALIFIER,
                "{\"user\":\"" + token.getCognitoId() + "\",\"filename\":\"v1.mp4\"}");
        return cloud.baseUrl() + "/" + token.getCognitoId() + "/v1.mp4";
    }

    @Test
    public void clipsACloudVideoInTheCloud() throws Exception {
        // The local database client is opened for the same account that signed in.
        TokenModel token = AppRobot.signIn("clip@example.com", "secret1");
        ((UnclipApplicationBase) AppRobot.app()).initLocalDbClient("clip@example.com");
        EditVideoActivityExt activity = editor(open(cloudVideo(token)));
        SaveClipDialogFragment dialog = save(activity, 500, 1500);
        assertTrue(dialog instanceof SaveClipDialogFragmentExt);
        // Cloud saving runs in a started service, so the success view can appear only after the
        // services have run.
        AppRobot.runStartedServices();

        final View success = dialog.getView().findViewById(R.id.success_layout);
        waitFor(() -> success.getVisibility() == View.VISIBLE);
        // The clip's URI lies under the cloud base URL, no local file is written, and the cloud's
        // "files" table holds two records for the user.
        assertTrue(dialog.mUri.toString().startsWith(StandInCloud.get(AppRobot.app()).baseUrl()));
        assertEquals(0, clipsDir().list() == null ? 0 : clipsDir().list().length);
        assertEquals(2, StandInCloud.get(AppRobot.app()).query("files", "user", token.getCognitoId()).size());
    }

    @Test
    public void aCloudClipGoesOnWhenTheScreenTurns() throws Exception {
        TokenModel token = AppRobot.signIn("turn@example.com", "secret1");
        ((UnclipApplicationBase) AppRobot.app()).initLocalDbClient("turn@example.com");
        ActivityController<EditVideoActivityExt> controller =
                Robolectric.buildActivity(EditVideoActivityExt.class, open(cloudVideo(token))).setup();
        save(controller.get(), 500, 1500);
        // The activity is recreated before the service runs, so the job finishes against the
        // rebuilt activity and its restored dialog.
        controller.recreate();
        AppRobot.runStartedServices();

        EditVideoActivityExt activity = controller.get();
        SaveClipDialogFragment dialog = (SaveClipDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.save_clip_dialog_tag));
        final View success = dialog.getView().findViewById(R.id.success_layout);
        waitFor(() -> success.getVisibility() == View.VISIBLE);
        assertTrue(dialog.mUri.toString().startsWith(StandInCloud.get(AppRobot.app()).baseUrl()));
    }

    @Test
    public void aCloudClipWithoutASessionGoesBackToTheLanding() throws Exception {
        ((UnclipApplicationBase) AppRobot.app()).initLocalDbClient("none@example.com");
        EditVideoActivityExt activity = editor(open(StandInCloud.get(AppRobot.app()).baseUrl() + "/u/v1.mp4"));
        save(activity, 0, 1000);
        AppRobot.runStartedServices();

        // Without a session, running the services starts LandingActivity and removes the save
        // dialog.
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), landing.getComponent().getClassName());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.save_clip_dialog_tag)));
    }
}
