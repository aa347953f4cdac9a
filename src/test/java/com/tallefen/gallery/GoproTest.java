/*
 * Robolectric tests that sign in, open the video picker and drive its GoPro tab through the
 * wizard. Scan and network broadcasts lead the app to a GoproCamera serving a temporary card, or
 * to a local HttpServer whose media list is garbled while a flag is set. A third path reaches a
 * folder named as a USB mount through the gopro.mounts system property. GoproHttpUtil's static
 * HOST and PORT point at whichever server answers, and tearDown stops the activity and the camera
 * and clears the property. The camera answers on other threads, so the helpers alternate real
 * sleeps with main-looper idling, within a bound, before asserting.
 */
package com.tallefen.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tallefen.AppRobot;
import com.tallefen.engine.utils.FileHelper;
import com.tallefen.R;
import com.tallefen.gopro.controller.GoproWizardFragment;
import com.tallefen.gopro.standin.GoproCamera;
import com.tallefen.gopro.util.GoproHttpUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** The GoPro jobs of the video picker, as a user runs them, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class GoproTest {
    /**
     * The same BSSID and SSID go into the scan result, the saved network and the connection info,
     * so the app sees one camera throughout.
     */
    private static final String GOPRO_BSSID = "d4:d9:19:12:34:56";
    private static final String GOPRO_SSID = "HERO-Test";

    /**
     * Holds the card, the mount table and the USB drive folder; it is deleted after each test.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private GoproCamera mCamera;
    private ActivityController<VideoPickerActivity> mController;
    private VideoPickerActivity mActivity;
    private ShadowWifiManager mWifi;

    @Before
    public void setUp() throws Exception {
        // One clip on the card in the camera's layout: the MP4, a low-resolution LRV copy and a
        // THM thumbnail under DCIM/100GOPRO.
        File card = mTmp.newFolder("card");
        File dir = new File(card, "DCIM/100GOPRO");
        dir.mkdirs();
        copy("flat.mp4", new File(dir, "GOPR0001.MP4"));
        copy("flat.mp4", new File(dir, "GOPR0001.LRV"));
        copy("thumb.jpg", new File(dir, "GOPR0001.THM"));
        mCamera = GoproCamera.start(card);
        // These statics outlive a test, so every setUp sets them again; busyCamera later reassigns
        // PORT alone.
        GoproHttpUtil.HOST = mCamera.getHost();
        GoproHttpUtil.PORT = mCamera.getPort();

        AppRobot.signIn("gopro@example.com", "secret1");
        // setup() takes the activity through create, start and resume; the controller is kept so
        // tearDown can take it back down.
        mController = Robolectric.buildActivity(VideoPickerActivity.class).setup();
        mActivity = mController.get();
        mWifi = shadowOf((WifiManager) AppRobot.app().getSystemService(Context.WIFI_SERVICE));
    }

    @After
    public void tearDown() {
        // The activity is torn down before its camera stops, and the property is cleared so a
        // later test's setUp finds no mount file from this one.
        mController.pause().stop().destroy();
        mCamera.stop();
        System.clearProperty("gopro.mounts");
    }

    private static void copy(String media, File to) throws Exception {
        // Copies a classpath resource from /media, replacing any file already at the target.
        try (InputStream in = GoproTest.class.getResourceAsStream("/media/" + media)) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private Fragment content() {
        // The wizard and the remote grid replace each other in this container, so tests tell the
        // screens apart by this fragment's type.
        return mActivity.getFragmentManager().findFragmentById(R.id.content_container);
    }

    /** The user taps the GoPro tab; the phone's scan finds the camera and another network. */
    private GoproWizardFragment openWizard() {
        ((TabLayout) mActivity.findViewById(R.id.toolbar_tabs_container)).getTabAt(1).select();
        // Idles so the tab's wizard is in place before the scan broadcast reaches it.
        AppRobot.idle();
        // Only the first result is a GoPro network; "Home" should not be listed.
        ScanResult gopro = scanResult(GOPRO_SSID, GOPRO_BSSID);
        ScanResult other = scanResult("Home", "00:11:22:33:44:55");
        mWifi.setScanResults(Arrays.asList(gopro, other));
        // Tells receivers that scan results are ready, so the wizard reads the two results just
        // set.
        mActivity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        AppRobot.idle();
        return (GoproWizardFragment) content();
    }

    private static ScanResult scanResult(String ssid, String bssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        // A signal level in dBm, set because a fresh ScanResult has none.
        result.level = -50;
        return result;
    }

    /** The phone joins the camera's network and says so. */
    private void connectToCamera() {
        // Makes WifiManager report the camera's network as the current connection before the
        // broadcast announces it.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(GOPRO_SSID);
        shadowOf(info).setBSSID(GOPRO_BSSID);
        shadowOf(info).setRssi(-50);
        mWifi.setConnectionInfo(info);
        // A connected Wi-Fi NetworkInfo, carried in the broadcast as EXTRA_NETWORK_INFO.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        mActivity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
    }

    /** Lets the camera answer (other threads) while the main looper runs, until the grid shows. */
    private VideoPickerRemoteFragment awaitRemoteGrid() throws Exception {
        // At most 200 rounds of 20 ms, about 4 seconds of real time; the cast below yields null if
        // the grid never came.
        for (int i = 0; i < 200 && !(content() instanceof VideoPickerRemoteFragment); i++) {
            Thread.sleep(20);
            AppRobot.idle();
        }
        return (VideoPickerRemoteFragment) content();
    }

    private View tapCamera(GoproWizardFragment wizard) {
        View grid = wizard.getView().findViewById(R.id.gopro_grid);
        // The first item of the grid has the view id 1; the check that it shows the camera's SSID
        // ties it to the GoPro network.
        View item = grid.findViewById(1);
        assertEquals(GOPRO_SSID, ((TextView) item.findViewById(R.id.gopro_name)).getText().toString());
        item.performClick();
        // Runs one second of main-looper time after the tap, so delayed work from the click is
        // done.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return grid;
    }

    @Test
    public void wizardListsGoproNetworksConnectsWithPasswordAndShowsCameraVideos() throws Exception {
        GoproWizardFragment wizard = openWizard();
        View grid = wizard.getView().findViewById(R.id.gopro_grid);
        // A single child: of the two scanned networks only the camera is listed.
        assertEquals(1, ((android.view.ViewGroup) grid).getChildCount());

        tapCamera(wizard);
        // The camera's network is not yet saved, so the tap asks for its password.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("goprokey");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRobot.idle();
        // The network the app enabled carries the typed password quoted, as WifiConfiguration
        // expects a WPA passphrase.
        int netId = mWifi.getLastEnabledNetwork().first;
        assertEquals("\"goprokey\"", mWifi.getWifiConfiguration(netId).preSharedKey);

        connectToCamera();
        VideoPickerRemoteFragment remote = awaitRemoteGrid();
        assertNotNull(remote);
        RecyclerView videos = (RecyclerView) remote.getView().findViewById(R.id.movie_grid);
        // The MP4 with its LRV and THM files makes a single item, and the progress bar is gone
        // once it shows.
        assertEquals(1, videos.getAdapter().getItemCount());
        assertEquals(View.GONE, remote.getView().findViewById(R.id.progress_bar).getVisibility());
        View item = videos.getChildAt(0);
        assertEquals("0:02", ((TextView) item.findViewById(R.id.duration)).getText().toString());
    }

    /** The phone already knows the camera's network: picking it joins without asking. */
    private VideoPickerRemoteFragment openCameraGrid() throws Exception {
        // A saved network with the quoted SSID lets the wizard join directly; the assertion checks
        // that the id WifiManager gave it is the one enabled.
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"" + GOPRO_SSID + "\"";
        int netId = ((WifiManager) AppRobot.app().getSystemService(Context.WIFI_SERVICE)).addNetwork(saved);
        tapCamera(openWizard());
        assertEquals(netId, (int) mWifi.getLastEnabledNetwork().first);
        connectToCamera();
        return awaitRemoteGrid();
    }

    private RecyclerView grid(VideoPickerRemoteFragment remote) {
        return (RecyclerView) remote.getView().findViewById(R.id.movie_grid);
    }

    /** Long press starts selection with the first video; the download icon of the context menu acts. */
    private void selectFirstAndDownload(VideoPickerRemoteFragment remote) {
        View item = grid(remote).getChildAt(0);
        // The long press starts selection; idling lets the context menu appear before its download
        // icon is looked up.
        item.performLongClick();
        item.performClick();
        AppRobot.idle();
        mActivity.findViewById(R.id.icon_download).performClick();
        AppRobot.idle();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new java.util.ArrayList<>();
        // Filters every broadcast the application sent during the test by its action.
        for (Intent intent : shadowOf(AppRobot.app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    @Test
    public void cameraGridShowsThumbnailsOpensPreviewAndPowersOff() throws Exception {
        // Picasso's singleton keeps counting across tests, so the downloaded total is taken as a
        // baseline and only the difference is compared.
        long downloaded = Picasso.with(mActivity).getSnapshot().totalDownloadSize;
        VideoPickerRemoteFragment remote = openCameraGrid();
        android.widget.ImageView thumb = (android.widget.ImageView) grid(remote).getChildAt(0).findViewById(R.id.thumbnail);
        long thm = new File(mTmp.getRoot(), "card/DCIM/100GOPRO/GOPR0001.THM").length();
        // Waits until this test has downloaded as many bytes as the card's THM file. The exact
        // match below shows the thumbnail came from that file and nothing else was fetched.
        for (int i = 0; i < 200 && Picasso.with(mActivity).getSnapshot().totalDownloadSize - downloaded < thm; i++) {
            Thread.sleep(20);
            AppRobot.idle();
        }
        assertEquals(thm, Picasso.with(mActivity).getSnapshot().totalDownloadSize - downloaded);
        assertNotNull(thumb.getDrawable());

        // A tap on the item opens the editor for a result. Its input is the camera's URL for the
        // LRV file, not the MP4, and it is flagged as a GoPro clip.
        grid(remote).getChildAt(0).performClick();
        Intent editor = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals("http://" + mCamera.getHost() + ":" + mCamera.getPort() + "/videos/DCIM/100GOPRO/GOPR0001.LRV",
                editor.getStringExtra("input"));
        assertTrue(editor.getBooleanExtra("is_gopro", false));

        // The power menu item takes the screen back to the wizard within a second of looper time.
        shadowOf(mActivity).clickMenuItem(R.id.action_power);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(content() instanceof GoproWizardFragment);
    }

    /** The phone's download manager, keeping its last answer to a query. */
    @Implements(DownloadManager.class)
    public static class ShadowQueriedDownloadManager extends ShadowDownloadManager {
        /**
         * Static, so the test can reach the cursor after the app's query through whichever shadow
         * instance Robolectric created.
         */
        static Cursor sLastAnswer;

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Keeps the cursor handed to the app, so the test can check afterwards that the app
            // closed it.
            sLastAnswer = super.query(query);
            return sLastAnswer;
        }
    }

    @Test
    @Config(shadows = ShadowQueriedDownloadManager.class)
    public void downloadStoresPendingIdsAndCompletionAnnouncesTheVideo() throws Exception {
        VideoPickerRemoteFragment remote = openCameraGrid();
        selectFirstAndDownload(remote);
        DownloadManager dm = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        // One request was enqueued, and its id is stored among the pending downloads in
        // preferences.
        assertEquals(1, shadowDm.getRequestCount());
        long id = com.tallefen.utils.PrefsHelper.readPendingDownloads(mActivity).iterator().next();
        DownloadManager.Request request = shadowDm.getRequest(id);
        // The request's URI points at the camera's server port.
        assertEquals(mCamera.getPort(), shadowOf(request).getUri().getPort());

        // The phone's download manager fetches the file and says it is done.
        File dest = new File(shadowOf(request).getDestination().getPath());
        dest.getParentFile().mkdirs();
        try (InputStream in = new java.net.URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, dest.toPath());
        }
        // The status is set before the broadcast, so the app's query on completion reports
        // success.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        mActivity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppRobot.idle();

        // Completion leads to exactly one videos-added broadcast and one media scan request, the
        // id is no longer pending, and the queried cursor is closed.
        assertEquals(1, broadcasts(FileHelper.ACTION_VIDEOS_ADDED).size());
        assertEquals(1, broadcasts(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).size());
        assertFalse(com.tallefen.utils.PrefsHelper.isPendingDownload(mActivity, id));
        assertTrue(ShadowQueriedDownloadManager.sLastAnswer.isClosed());
    }

    @Test
    public void cameraThatStopsAnsweringShowsTheTimeoutDialog() throws Exception {
        // The camera stops before the wizard joins it, so nothing answers, and within 15 seconds
        // of looper time the timeout dialog shows.
        mCamera.stop();
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"" + GOPRO_SSID + "\"";
        ((WifiManager) AppRobot.app().getSystemService(Context.WIFI_SERVICE)).addNetwork(saved);
        tapCamera(openWizard());
        connectToCamera();
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.gopro_timeout_dialog_title), shadowOf(dialog).getTitle().toString());

        // The positive button dismisses the dialog, and after another 15 seconds a new timeout
        // dialog is showing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRobot.idle();
        assertFalse(dialog.isShowing());
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != dialog && again.isShowing());
        // The negative button leaves the wizard.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRobot.idle();
        assertFalse(content() instanceof GoproWizardFragment);
    }

    /**
     * A camera whose API answers but whose media list comes back garbled while busy is set (the
     * app retries it); lists counts the lists asked for. It is empty once busy is cleared.
     */
    private HttpServer busyCamera(final AtomicBoolean busy, final AtomicInteger lists) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0), 0);
        server.createContext("/", exchange -> {
            // Every path but the media list gets an empty JSON object.
            byte[] body = "{}".getBytes("UTF-8");
            if (exchange.getRequestURI().getPath().equals("/gp/gpMediaList")) {
                lists.incrementAndGet();
                // While busy is set the list body is not JSON; once it is cleared, the body is a
                // list with no media.
                body = (busy.get() ? "busy" : "{\"media\":[]}").getBytes("UTF-8");
            }
            // Status 200 with the body's exact length, then the exchange is closed so the response
            // completes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        GoproHttpUtil.PORT = server.getAddress().getPort();
        return server;
    }

    /** Picks the saved camera and joins it; returns once the app asks the camera for its list. */
    private void joinBusyCamera(AtomicInteger lists) throws Exception {
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"" + GOPRO_SSID + "\"";
        ((WifiManager) AppRobot.app().getSystemService(Context.WIFI_SERVICE)).addNetwork(saved);
        tapCamera(openWizard());
        connectToCamera();
        // Up to about 4 seconds for the app to ask for the media list at least once; the assertion
        // fails the test if it never did.
        for (int i = 0; i < 200 && lists.get() == 0; i++) {
            Thread.sleep(20);
            AppRobot.idle();
        }
        assertTrue(lists.get() > 0);
    }

    /** The threads the app runs to wake a camera and list its videos (earlier tests may leave theirs parked). */
    private static Set<Thread> goproWorkers() {
        Set<Thread> workers = new HashSet<>();
        // A thread counts as a worker if any frame of its current stack is in CurrentGoproAP or
        // one of its nested classes, as the prefix test also matches names with a "$".
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.tallefen.gopro.observable.CurrentGoproAP")) {
                    workers.add(thread.getKey());
                }
            }
        }
        return workers;
    }

    @Test
    public void networkNewsWhileTheCameraIsBusyLeavesTheScreenFree() throws Exception {
        AtomicBoolean busy = new AtomicBoolean(true);
        AtomicInteger lists = new AtomicInteger();
        HttpServer camera = busyCamera(busy, lists);
        // The watcher reads the main thread's lock by this thread's id.
        final Thread main = Thread.currentThread();
        final AtomicBoolean blocked = new AtomicBoolean();
        final AtomicBoolean watching = new AtomicBoolean(true);
        // Should the screen's thread wait on the camera's worker, the camera answers, which lets it go.
        Thread watcher = new Thread(() -> {
            while (watching.get() && !blocked.get()) {
                // getLockName names the object the main thread is blocked on or waiting for, or
                // null. A CurrentGoproAP inner class there means the screen waits on the camera's
                // worker.
                String lock = ManagementFactory.getThreadMXBean().getThreadInfo(main.getId()).getLockName();
                if (lock != null && lock.startsWith("com.tallefen.gopro.observable.CurrentGoproAP$")) {
                    blocked.set(true);
                    // Clearing busy lets the worker finish, so a blocked main thread is recorded
                    // instead of hanging the test.
                    busy.set(false);
                }
                // Yields between polls so the busy loop does not starve the threads it watches.
                Thread.yield();
            }
        });
        try {
            // The app is already retrying the list when the watcher starts and a second connection
            // broadcast arrives.
            joinBusyCamera(lists);
            watcher.start();
            connectToCamera();
            AppRobot.idle();
            // The watcher is stopped and joined before blocked is read, so its last value is in.
            watching.set(false);
            watcher.join();
            assertFalse(blocked.get());

            // Once the list answers, the remote grid must still appear.
            busy.set(false);
            assertNotNull(awaitRemoteGrid());
        } finally {
            // Runs whatever the outcome, so a failure does not leave the server running or a
            // worker retrying.
            watching.set(false);
            busy.set(false);
            camera.stop(0);
        }
    }

    @Test
    public void leavingTheWizardWhileTheCameraIsBusyStopsAskingIt() throws Exception {
        AtomicBoolean busy = new AtomicBoolean(true);
        AtomicInteger lists = new AtomicInteger();
        HttpServer camera = busyCamera(busy, lists);
        try {
            // Workers left by earlier tests are taken away, so exactly one new worker must have
            // started for this camera.
            Set<Thread> earlier = goproWorkers();
            joinBusyCamera(lists);
            Set<Thread> started = goproWorkers();
            started.removeAll(earlier);
            assertEquals(1, started.size());
            Thread worker = started.iterator().next();
            // Going back leaves the wizard, and the worker must end within 5 seconds although busy
            // is still set.
            mActivity.onBackPressed();
            AppRobot.idle();
            assertFalse(content() instanceof GoproWizardFragment);
            worker.join(5000);
            assertFalse(worker.isAlive());
        } finally {
            busy.set(false);
            camera.stop(0);
        }
    }

    /** A run names a folder as a mounted USB drive holding a GoPro card. */
    private File mountUsbDrive() throws Exception {
        // A folder under the temporary root plays the drive, with one clip in the GoPro layout
        // under DCIM/101GOPRO.
        File drive = new File(mTmp.getRoot(), "storage/UsbDrive1");
        File dir = new File(drive, "DCIM/101GOPRO");
        dir.mkdirs();
        File video = new File(dir, "GOPR0002.MP4");
        copy("flat.mp4", video);
        File mounts = mTmp.newFile("mounts");
        // One line in the /proc/mounts form: device, mount point, file system type, options and
        // two numbers.
        Files.write(mounts.toPath(), ("/dev/block/sda1 " + drive.getAbsolutePath() + " vfat rw 0 0\n").getBytes("UTF-8"));
        // The property gives the app this file's path as the mount table to read.
        System.setProperty("gopro.mounts", mounts.getAbsolutePath());
        return video;
    }

    /** How many of this process's open file descriptors are on file. */
    private static int openedFiles(File file) throws Exception {
        int count = 0;
        // On Linux each entry of /proc/self/fd is a symbolic link to an open file; one counts when
        // it resolves to the file's real path.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (file.toPath().toRealPath().equals(Files.readSymbolicLink(fd.toPath()))) count++;
            } catch (java.io.IOException closedMeanwhile) {
                // another thread's descriptor, closed since the listing
            }
        }
        return count;
    }

    private VideoPickerRemoteFragment openUsb() throws Exception {
        // The USB button of the wizard leads to the remote grid when a drive is mounted.
        openWizard().getView().findViewById(R.id.gopro_usb).performClick();
        return awaitRemoteGrid();
    }

    @Test
    public void usbDriveListsGoproFilesWithCachedDurationsAndImportsThem() throws Exception {
        File video = mountUsbDrive();
        // The app names disk files by their path segments joined after a "/", so "//tmp/..." (the same file).
        String path = "/" + video.getAbsolutePath();
        // A stored duration of 2000 ms is shown as "0:02".
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        VideoPickerRemoteFragment remote = openUsb();
        TextView duration = (TextView) grid(remote).getChildAt(0).findViewById(R.id.duration);
        assertEquals("0:02", duration.getText().toString());
        // The mount table was read and let go.
        assertEquals(0, openedFiles(new File(System.getProperty("gopro.mounts"))));

        // A second look finds the duration stored (once the app's background insert is done): the
        // file is not read again.
        android.database.sqlite.SQLiteDatabase db = ((com.tallefen.UnclipApplication) AppRobot.app())
                .getVideoEntryHelper().getReadableDatabase();
        // Waits up to about 4 seconds for the app to store an entry in its video database.
        for (int i = 0; i < 200 && com.tallefen.utils.db.VideoEntryHelper.allEntries(db).isEmpty(); i++) {
            Thread.sleep(20);
            AppRobot.idle();
        }
        // The file's metadata now says 9000 ms; a display of "0:02" after reopening shows the
        // stored duration was used.
        ShadowMediaMetadataRetriever.reset();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "9000");
        mActivity.onBackPressed();
        AppRobot.idle();
        remote = openUsb();
        duration = (TextView) grid(remote).getChildAt(0).findViewById(R.id.duration);
        assertEquals("0:02", duration.getText().toString());

        selectFirstAndDownload(remote);
        // Running the started services does the import, which copies the clip into the public
        // Movies folder at full length.
        AppRobot.runStartedServices();
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "GOPR0002.MP4");
        assertEquals(video.length(), copy.length());
        assertEquals(1, broadcasts(FileHelper.ACTION_VIDEOS_ADDED).size());
    }

    @Test
    public void withoutUsbDriveTheNoOtgDialogShows() throws Exception {
        // An empty mount table means no drive is mounted.
        File mounts = mTmp.newFile("mounts");
        System.setProperty("gopro.mounts", mounts.getAbsolutePath());
        openWizard().getView().findViewById(R.id.gopro_usb).performClick();
        AppRobot.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.gopro_no_otg_dialog_title), shadowOf(dialog).getTitle().toString());
        // The dialog's positive button leaves the wizard.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRobot.idle();
        assertFalse(content() instanceof GoproWizardFragment);
    }
}
