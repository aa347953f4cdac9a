/*
 * Follows the phone's Wi-Fi connection and, while it is joined to a Gopro access point, wakes the
 * camera and fetches its video list. A network-state receiver updates currentGoproAP and notifies
 * a worker thread, which sleeps on the wakeOnLan monitor until a Gopro is connected, calls
 * WakeOnLanUtil until GoproHttpUtil reports the API available, lists the videos once, then sleeps
 * until the next connection. Observers are notified on the main thread for network changes and on
 * the worker thread for API and video updates. watch starts the receiver and thread; stopWatching
 * clears running and interrupts the thread.
 */
package com.tallefen.gopro.observable;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.tallefen.gopro.model.GoproWirelessAP;
import com.tallefen.gopro.model.VideoEntry;
import com.tallefen.gopro.util.GetAllVideosTask;
import com.tallefen.gopro.util.GoproHttpUtil;
import com.tallefen.gopro.util.GoproWifiUtil;
import com.tallefen.gopro.util.WakeOnLanUtil;

import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public class CurrentGoproAP extends Observable {
    private static final String TAG =
            CurrentGoproAP.class.getName();

    private static final int LIST_VIDEOS_INTERVAL = 100;
    private final IntentFilter FILTER =
            new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);

    /**
     * Null until a listing completes, and reset to null on leaving the Gopro network or when
     * fetching fails.
     */
    private List<VideoEntry> videos;
    private GoproWirelessAP currentGoproAP = null;
    private Thread wakeOnLanThread;
    private boolean apiAvailable = false;
    /**
     * Loop condition of the worker thread; stopWatching clears it before interrupting, so the loop
     * ends instead of restarting.
     */
    private boolean running = false;

    private final Context context;
    private final WifiManager manager;

    private void notifyWakeOnLan() {
        // Must lock the runnable itself, because run() waits on that monitor.
        synchronized (wakeOnLan) {
            wakeOnLan.notify();
        }
    }

    private void setApiAvailable(boolean apiAvailable) {
        this.apiAvailable = apiAvailable;
        setChanged();
        notifyObservers();
    }

    private void setVideos(List<VideoEntry> videos) {
        this.videos = videos;
        setChanged();
        notifyObservers();
    }

    private final Runnable wakeOnLan = new Runnable() {
        private static final long WAKEUP_GRACE_MS = 200;

        private void listVideos() {
            // Stays null if GetAllVideosTask fails, and setVideos then publishes null, so
            // hasVideos reports false.
            List<VideoEntry> videos = null;

            // Retry the listing until the camera answers
            while (true) {
                Set<VideoEntry> videoPaths;

                try {
                    videoPaths = GoproHttpUtil.listVideos();
                } catch (IOException|JSONException e) {
                    // Listing failures are retried every 100 ms with no limit; the loop ends once a
                    // listing succeeds or stopWatching interrupts it.
                    try {
                        Thread.sleep(CurrentGoproAP.LIST_VIDEOS_INTERVAL);
                    } catch (InterruptedException e1) {
                        // Restores the interrupt flag so that run's next wait throws at once and
                        // the loop rechecks running.
                        Thread.currentThread().interrupt();
                        return;
                    }
                    continue;
                }

                try {
                    GetAllVideosTask getAllVideos = new GetAllVideosTask(
                            (Application) context.getApplicationContext(),
                            new GoproHttpUtil.VideoRetriever(videoPaths));

                    // Blocks this worker thread on the task's result.
                    videos = getAllVideos.execute().get();
                } catch (InterruptedException|ExecutionException e) {
                    Log.e(TAG, "Problem fetching videos", e);
                }
                // Leaves after the first listing that returned a path set, whether or not fetching
                // the entries succeeded.
                break;
            }

            setVideos(videos);
        }

        private boolean wakeAttempt() throws InterruptedException {
            boolean readyForCamera =  GoproHttpUtil.isApiAvailable();

            if (!readyForCamera) {
                Log.i(TAG, "Waking Gopro");
                try {
                    // networkChanged can set currentGoproAP to null meanwhile; the resulting
                    // NullPointerException is caught below like an IOException.
                    WakeOnLanUtil.wake(
                            currentGoproAP.getBSSID(),
                            GoproHttpUtil.HOST);
                } catch (IOException | NullPointerException e) {
                    // ignore, retry
                    return readyForCamera;
                }

                // Gives the camera WAKEUP_GRACE_MS before checking again; an interrupt here
                // propagates to run, which resets request.
                Thread.sleep(WAKEUP_GRACE_MS);
                readyForCamera = GoproHttpUtil.isApiAvailable();
            }

            // Reached only after a completed check, so observers hear both true and false results;
            // the early return above skips this.
            setApiAvailable(readyForCamera);
            return readyForCamera;
        }

        @Override
        public void run() {
            int request = 0;
            Log.d(TAG, "Starting Gopro wake task");

            // Each pass makes one wake attempt; failed attempts loop straight into another with no
            // delay beyond the grace sleep inside wakeAttempt.
            while (running) {
                try {
                    // The monitor is held only to check and wait, so notifyWakeOnLan never waits
                    // for a wake attempt or a listing to finish.
                    synchronized (this) {
                        // notifyWakeOnLan needs this same monitor, so it cannot slip in between
                        // this check and wait(); a connection noted after the check still wakes
                        // the thread.
                        if (currentGoproAP == null) {
                            Log.d(TAG, "Suspending Gopro wake task due to absence of Gopro");
                            wait();
                        }
                    }

                    Log.d(TAG, "Making request #" + request + " to wake the Gopro");
                    request++;

                    if (wakeAttempt()) {
                        Log.d(TAG, "Listing Gopro videos after wake-up");
                        listVideos();
                        Log.d(TAG, "Suspending Gopro wake task due to successful attempt");
                        synchronized (this) {
                            // After a successful listing the thread sleeps until the next Gopro
                            // connection notifies it or stopWatching interrupts it.
                            wait();
                        }
                    }
                } catch (InterruptedException ignored) {
                    // An interrupt from stopWatching, or one left by listVideos, restarts the
                    // count; the loop then exits once running is false.
                    request = 0;
                }
            }

            Log.d(TAG, "Stopping Gopro wake task");
        }
    };

    private void networkChanged(boolean isGoproConnected) {
        Log.i(TAG, "Network changed");
        WifiInfo info = manager.getConnectionInfo();
        // Missing connection info, a state other than connected, or a BSSID that GoproWifiUtil
        // does not accept drops all Gopro state.
        if (info == null || !isGoproConnected || !GoproWifiUtil.isGoproBSSID(info.getBSSID())) {
            Log.i(TAG, info == null ? "No network" : "Not Gopro: " + info.getBSSID());
            currentGoproAP = null;
            // The worker is not notified here; if it is between attempts, its next pass sees the
            // null access point and waits.
            apiAvailable = false;
            videos = null;
        } else {
            Log.i(TAG, "Connected to Gopro: " + info.getSSID());
            // Uses the same 10 buckets as AvailableGoproAP, giving levels 0 to 9.
            currentGoproAP = new GoproWirelessAP(
                    info.getSSID(),
                    info.getBSSID(),
                    WifiManager.calculateSignalLevel(info.getRssi(), 10)
            );

            // Every connected broadcast notifies, so a reconnection makes a waiting worker wake
            // the camera and list videos again.
            notifyWakeOnLan();
        }


        setChanged();
        notifyObservers();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Only the CONNECTED state counts; connecting or disconnected states clear the
                // current access point.
                networkChanged(NetworkInfo.State.CONNECTED.equals(networkInfo.getState()));
            }
        }
    };

    public CurrentGoproAP(Context context) {
        this.context = context;
        this.manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public void watch() {
        context.registerReceiver(receiver, FILTER);
        this.running = true;
        wakeOnLanThread = new Thread(this.wakeOnLan);
        wakeOnLanThread.start();
    }

    public void stopWatching() {
        context.unregisterReceiver(receiver);
        this.running = false;
        wakeOnLanThread.interrupt();
    }

    public boolean isOnGoproAP() {
        return currentGoproAP != null;
    }

    public boolean isApiAvailable() {
        return this.apiAvailable;
    }

    public List<VideoEntry> getVideos() {
        return videos;
    }

    public boolean hasVideos() {
        return this.videos != null;
    }

    public GoproWirelessAP getCurrentGoproAP() {
        return currentGoproAP;
    }
}
