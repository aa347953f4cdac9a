package com.tallefen.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tallefen.AppRobot;
import com.tallefen.R;
import com.tallefen.gopro.controller.GoproWizardFragment;
import com.tallefen.gopro.standin.GoproCamera;
import com.tallefen.gopro.util.GoproHttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/** The GoPro jobs of the video picker, as a user runs them, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class GoproTest {
    private static final String GOPRO_BSSID = "d4:d9:19:12:34:56";
    private static final String GOPRO_SSID = "HERO-Test";

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private GoproCamera mCamera;
    private ActivityController<VideoPickerActivity> mController;
    private VideoPickerActivity mActivity;
    private ShadowWifiManager mWifi;

    @Before
    public void setUp() throws Exception {
        File card = mTmp.newFolder("card");
        File dir = new File(card, "DCIM/100GOPRO");
        dir.mkdirs();
        copy("flat.mp4", new File(dir, "GOPR0001.MP4"));
        copy("flat.mp4", new File(dir, "GOPR0001.LRV"));
        copy("thumb.jpg", new File(dir, "GOPR0001.THM"));
        mCamera = GoproCamera.start(card);
        GoproHttpUtil.HOST = mCamera.getHost();
        GoproHttpUtil.PORT = mCamera.getPort();

        AppRobot.signIn("gopro@example.com", "secret1");
        mController = Robolectric.buildActivity(VideoPickerActivity.class).setup();
        mActivity = mController.get();
        mWifi = shadowOf((WifiManager) AppRobot.app().getSystemService(Context.WIFI_SERVICE));
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
        mCamera.stop();
    }

    private static void copy(String media, File to) throws Exception {
        try (InputStream in = GoproTest.class.getResourceAsStream("/media/" + media)) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private Fragment content() {
        return mActivity.getFragmentManager().findFragmentById(R.id.content_container);
    }

    /** The user taps the GoPro tab; the phone's scan finds the camera and another network. */
    private GoproWizardFragment openWizard() {
        ((TabLayout) mActivity.findViewById(R.id.toolbar_tabs_container)).getTabAt(1).select();
        AppRobot.idle();
        ScanResult gopro = scanResult(GOPRO_SSID, GOPRO_BSSID);
        ScanResult other = scanResult("Home", "00:11:22:33:44:55");
        mWifi.setScanResults(Arrays.asList(gopro, other));
        mActivity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        AppRobot.idle();
        return (GoproWizardFragment) content();
    }

    private static ScanResult scanResult(String ssid, String bssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = -50;
        return result;
    }

    /** The phone joins the camera's network and says so. */
    private void connectToCamera() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(GOPRO_SSID);
        shadowOf(info).setBSSID(GOPRO_BSSID);
        shadowOf(info).setRssi(-50);
        mWifi.setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        mActivity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
    }

    /** Lets the camera answer (other threads) while the main looper runs, until the grid shows. */
    private VideoPickerRemoteFragment awaitRemoteGrid() throws Exception {
        for (int i = 0; i < 200 && !(content() instanceof VideoPickerRemoteFragment); i++) {
            Thread.sleep(20);
            AppRobot.idle();
        }
        return (VideoPickerRemoteFragment) content();
    }

    private View tapCamera(GoproWizardFragment wizard) {
        View grid = wizard.getView().findViewById(R.id.gopro_grid);
        View item = grid.findViewById(1);
        assertEquals(GOPRO_SSID, ((TextView) item.findViewById(R.id.gopro_name)).getText().toString());
        item.performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return grid;
    }

    @Test
    public void wizardListsGoproNetworksConnectsWithPasswordAndShowsCameraVideos() throws Exception {
        GoproWizardFragment wizard = openWizard();
        View grid = wizard.getView().findViewById(R.id.gopro_grid);
        assertEquals(1, ((android.view.ViewGroup) grid).getChildCount());

        tapCamera(wizard);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("goprokey");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRobot.idle();
        int netId = mWifi.getLastEnabledNetwork().first;
        assertEquals("\"goprokey\"", mWifi.getWifiConfiguration(netId).preSharedKey);

        connectToCamera();
        VideoPickerRemoteFragment remote = awaitRemoteGrid();
        assertNotNull(remote);
        RecyclerView videos = (RecyclerView) remote.getView().findViewById(R.id.movie_grid);
        assertEquals(1, videos.getAdapter().getItemCount());
        View item = videos.getChildAt(0);
        assertEquals("0:02", ((TextView) item.findViewById(R.id.duration)).getText().toString());
    }
}
