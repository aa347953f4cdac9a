/*
 * Tracks nearby Gopro access points by asking WifiManager for a scan every five seconds on a
 * single background thread and rebuilding a list each time the system broadcasts scan results.
 * Only results whose BSSID GoproWifiUtil.isGoproBSSID accepts are kept, sorted from weakest to
 * strongest signal, and observers are told after every scan, even one with no matches. watch must
 * precede stopWatching, which unregisters the receiver and cancels the repeating scan.
 */
package com.tallefen.gopro.observable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.tallefen.gopro.model.GoproWirelessAP;
import com.tallefen.gopro.util.GoproWifiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AvailableGoproAP extends Observable {
    private static final String TAG =
            AvailableGoproAP.class.getName();

    private static final int SCAN_INTERVAL_MS = 5000;
    /**
     * Number of signal buckets passed to calculateSignalLevel, so levels run from 0 to 9.
     */
    private static final int LEVEL_MAX = 10;
    private static final IntentFilter FILTER =
            new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

    private final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1);
    /**
     * Refilled in place on each scan; getAccessPoints hands out this same list, so holders see it
     * cleared and refilled.
     */
    private final List<GoproWirelessAP> accessPoints = new ArrayList<>();

    private final Context context;
    private final WifiManager manager;

    private ScheduledFuture runningTask;

    private final Runnable scheduled = new Runnable() {
        @Override
        public void run() {
            manager.startScan();
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                // Runs on the thread that delivers broadcasts to this receiver, the main thread by
                // default, not on the scheduler thread.
                onScanResults(manager.getScanResults());
            }
        }
    };

    public AvailableGoproAP(Context context) {
        this.context = context;
        this.manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    private void onScanResults(List<ScanResult> scanResults) {
        accessPoints.clear();

        for (ScanResult scanResult : scanResults) {
            if (GoproWifiUtil.isGoproBSSID(scanResult.BSSID)) {
                // Upper-casing the BSSID keeps equality, which GoproWirelessAP bases on BSSID,
                // independent of letter case.
                accessPoints.add(new GoproWirelessAP(
                        scanResult.SSID,
                        scanResult.BSSID.toUpperCase(),
                        WifiManager.calculateSignalLevel(scanResult.level, LEVEL_MAX)
                ));
            }
        }

        Log.d(TAG, "Identified " + accessPoints.size() + " Gopro wireless APs");
        Collections.sort(accessPoints);
        setChanged();
        notifyObservers();
    }

    public boolean hasAccessPoints() {
        return accessPoints.size() > 0;
    }

    public List<GoproWirelessAP> getAccessPoints() {
        return accessPoints;
    }

    public void watch() {
        context.registerReceiver(
                this.receiver,
                FILTER);

        // The first scan starts at once, then one every SCAN_INTERVAL_MS.
        runningTask = scheduler.scheduleAtFixedRate(
                this.scheduled,
                0,
                SCAN_INTERVAL_MS,
                TimeUnit.MILLISECONDS
        );
    }

    public void stopWatching() {
        context.unregisterReceiver(this.receiver);

        if (runningTask != null) {
            // Cancelling with false lets a startScan call in progress finish; the scheduler thread
            // itself stays alive.
            runningTask.cancel(false);
        }
    }
}
