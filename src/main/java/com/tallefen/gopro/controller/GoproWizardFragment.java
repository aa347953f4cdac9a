/*
 * Runs a wizard that finds a camera either through its Wi-Fi access point or through USB storage,
 * then hands the found videos to the host activity via GoproWizardListener. setState moves a small
 * state machine (SEARCHING, PICKING, CONNECTING, IDLE); each change updates the title, shows the
 * USB option only while searching, and arms or disarms a delayed timeout dialog on the shared
 * Handler. Two observables drive it: AvailableGoproAP moves the wizard from searching to picking
 * once access points appear, and CurrentGoproAP moves it to connecting and finishes once the
 * joined camera reports videos. The observers are built in onActivityCreated and watch only
 * between onResume and onPause.
 */
package com.tallefen.gopro.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.photos.views.GoproLayout;
import com.tallefen.R;
import com.tallefen.engine.uicommon.CircularProgressView;
import com.tallefen.engine.utils.AnalyticsHelper;
import com.tallefen.gopro.model.GoproWirelessAP;
import com.tallefen.gopro.model.VideoEntry;
import com.tallefen.gopro.observable.AvailableGoproAP;
import com.tallefen.gopro.observable.CurrentGoproAP;
import com.tallefen.gopro.util.GetAllVideosTask;
import com.tallefen.gopro.util.GoproDialogUtil;
import com.tallefen.gopro.util.GoproDiskUtil;
import com.tallefen.gopro.util.GoproWifiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class GoproWizardFragment extends Fragment {

    private static final String TAG = GoproWizardFragment.class.getName();

    /**
     * SEARCHING and CONNECTING arm the timeout dialog; PICKING and IDLE disarm it.
     */
    private enum State {SEARCHING, PICKING, CONNECTING, IDLE}

    /**
     * This is set in onActivityCreated, so it is still null during onAttach and onCreateView.
     */
    private Activity mActivity;
    /**
     * This holds the last dialog shown (timeout or no-OTG), so onDestroyView can dismiss it.
     */
    private AlertDialog mDialog;
    /**
     * This starts as null, so the first setState call always passes the "state changed" check.
     */
    private State state;
    private GoproWizardListener mListener;
    @BindView(R.id.gopro_grid)
    GoproLayout gridView;
    @BindView(R.id.empty)
    RelativeLayout mPlaceholder;
    @BindView(R.id.layout_usb_connect)
    LinearLayout mUsbConnect;
    @BindView(R.id.progress_bar)
    CircularProgressView mProgress;
    @BindView(R.id.gopro_usb)
    Button mConnectButton;
    @BindView(R.id.title_center)
    TextView mTitle;
    private Unbinder mBinder;
    /**
     * onPause records whether a timeout was pending in an active state, and onResume re-arms it.
     */
    private boolean needsTimeoutDialog = false;
    private final Handler handler = new Handler();
    /**
     * The timeout dialog offers two choices. Continue restarts the full countdown and closes the
     * dialog. Exit ends the wizard through the host's onCancel.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            mDialog = GoproDialogUtil.showTimeoutDialog(mActivity, new GoproDialogUtil.TimeoutDialogListener() {
                @Override
                public void onContinue() {
                    scheduleTimeoutDialog();
                    mDialog.dismiss();
                }

                @Override
                public void onExit() {
                    mListener.onCancel();
                }
            });
        }
    };
    private AvailableGoproAP availableGoproAP;
    private CurrentGoproAP currentGoproAP;

    public GoproWizardFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host activity that does not implement the listener fails here at attach time rather
        // than later at the first callback.
        if (!(activity instanceof GoproWizardListener)) {
            throw new IllegalStateException("Activity should implement GoproWizardListener interface");
        }
        mListener = (GoproWizardListener) activity;
    }

    private void setState(State state) {
        setState(state, null);
    }

    /**
     * Repeating the current state does nothing. So SEARCHING→SEARCHING neither restarts the
     * timeout nor rewrites the title. IDLE leaves label null, which clears the title text.
     * mUsbConnect is used without a null check, so this must run only while the views are bound.
     */
    private void setState(State state, Object data) {
        if (state != this.state) {
            String label = null;

            switch (state) {
                case SEARCHING:
                    label = getString(R.string.gopro_wizard_searching);
                    scheduleTimeoutDialog();
                    break;
                case PICKING:
                    label = getString(R.string.gopro_wizard_picking);
                    unscheduleTimeoutDialog();
                    break;
                case CONNECTING:
                    // For CONNECTING, data must be a GoproWirelessAP; a null or other object fails
                    // here.
                    label = String.format(getString(R.string.gopro_wizard_connecting), ((GoproWirelessAP) data).getName());
                    scheduleTimeoutDialog();
                    // Clearing the grid removes the access point choices while the connection is
                    // attempted.
                    gridView.clear();
                    break;
                case IDLE:
                    unscheduleTimeoutDialog();
                    break;
            }

            if (mTitle != null) {
                mTitle.setText(label);
            }
            mUsbConnect.setVisibility(state == State.SEARCHING ? View.VISIBLE : View.INVISIBLE);

            this.state = state;
        }
    }

    /**
     * Removing before posting keeps at most one pending timeout and restarts the full delay on
     * each call.
     */
    private void scheduleTimeoutDialog() {
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, GoproDialogUtil.TIMEOUT);
    }

    private void unscheduleTimeoutDialog() {
        handler.removeCallbacks(timeoutTask);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gopro_wizard, container, false);

        // Set up the ButterKnife bindings
        mBinder = ButterKnife.bind(this, rootView);

        // Click handler of the USB button
        mConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUsbConnectClicked(v);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();

        // Entering SEARCHING before the observers exist sets the title, shows the USB option and
        // starts the timeout from the moment the wizard appears.
        setState(State.SEARCHING);

        // Set up the model observers and the data they need
        availableGoproAP = new AvailableGoproAP(mActivity);
        // This acts only while SEARCHING, so later updates never rebuild the grid under a user who
        // is picking. The order is clear, switch to PICKING, then refill, because
        // setState(PICKING) itself does not clear the grid.
        availableGoproAP.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (state == State.SEARCHING) {
                    gridView.clear();
                    if (availableGoproAP.hasAccessPoints()) {
                        AnalyticsHelper.sendEvent(mActivity, "list", "gopro_cameras", (long) availableGoproAP.getAccessPoints().size());

                        // Set the state that lets the user pick a camera
                        setState(State.PICKING);

                        gridView.addAll(availableGoproAP.getAccessPoints());
                    }
                }
            }
        });
        currentGoproAP = new CurrentGoproAP(mActivity);
        // There is no state check here: any update while on a camera's access point switches to
        // CONNECTING (ignored if already there). It finishes as soon as videos are present.
        currentGoproAP.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (currentGoproAP.isOnGoproAP()) {
                    GoproWirelessAP ap = currentGoproAP.getCurrentGoproAP();

                    // Switch to the camera connection state
                    setState(State.CONNECTING, ap);

                    // With videos, report success through the callback
                    if (currentGoproAP.hasVideos()) {
                        finishWithResult(false, ap.getName(), currentGoproAP.getVideos());

                        // Send the analytics event
                        AnalyticsHelper.sendEvent(mActivity, "connect_complete", "gopro", null);
                    }
                }
            }
        });

        // Set up the grid view
        gridView.setEmptyView(mPlaceholder);
        gridView.setOnItemClickListener(new GoproLayout.OnItemClickListener() {
            @Override
            public void onItemClick(GoproWirelessAP item) {
                AnalyticsHelper.sendEvent(mActivity, "select", "gopro", null);
                goproSelected(item);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Disarming the timeout and dismissing the dialog before unbinding stops a late timeout
        // from showing a dialog for a fragment whose views are gone.
        unscheduleTimeoutDialog();
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroyView();

        // Unbind the views
        mBinder.unbind();
    }

    /**
     * This runs after onCreateView, so mProgress is already bound here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Animate the searching icon
        mProgress.startAnimation();
    }

    private void goproSelected(GoproWirelessAP goproWirelessAP) {
        // Start connecting to the camera
        setState(State.CONNECTING, goproWirelessAP);

        // Run the connection
        connectBlind(mActivity, goproWirelessAP);
    }

    /**
     * Turns Wi-Fi on if needed, then either joins a saved network directly or asks for the key.
     * The timeout is paused while the key dialog is open and restarted once a key is submitted.
     * Cancelling returns to PICKING with the known access points, or to SEARCHING when none are
     * known.
     */
    public void connectBlind(Context context, final GoproWirelessAP gopro) {
        final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!manager.isWifiEnabled()) {
            manager.setWifiEnabled(true);
        }

        if (GoproWifiUtil.isAPConfigured(manager, gopro)) {
            // A configured AP is picked directly
            GoproWifiUtil.connectToConfigured(manager, gopro);
        } else {
            // A new, unconfigured AP asks for the WPA key
            unscheduleTimeoutDialog();
            GoproDialogUtil.showWpaDialog(context, new GoproDialogUtil.WpaDialogListener() {
                @Override
                public void completed(String key) {
                    GoproWifiUtil.connectNewGoproAP(manager, gopro, key);

                    // Time out the connection attempt with the key
                    scheduleTimeoutDialog();
                }

                @Override
                public void cancelled() {
                    // On cancel with no access points known, the wizard searches again.
                    if (availableGoproAP.hasAccessPoints()) {
                        gridView.clear();

                        // Ask the user to pick one of the available APs again
                        setState(State.PICKING);

                        gridView.addAll(availableGoproAP.getAccessPoints());
                    } else {
                        setState(State.SEARCHING);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // needsTimeoutDialog is only set in onPause, so the first resume never arms a timeout
        // here; setState already did that.
        if (needsTimeoutDialog) {
            scheduleTimeoutDialog();
        }

        // Start watching the observables
        availableGoproAP.watch();
        currentGoproAP.watch();
    }

    @Override
    public void onPause() {
        super.onPause();

        unscheduleTimeoutDialog();
        // Example: pausing while CONNECTING stores true, and the next resume restarts the timeout
        // with its full delay. Pausing while PICKING stores false.
        needsTimeoutDialog = state != State.PICKING && state != State.IDLE;

        availableGoproAP.stopWatching();
        currentGoproAP.stopWatching();
    }

    /**
     * A null list means the wizard failed or was abandoned, so the host gets onCancel. Otherwise
     * local picks the bundle key: USB videos go under the local key, Wi-Fi videos under the remote
     * key. deviceName is null for USB. The cast requires videos to be an ArrayList at runtime.
     */
    protected void finishWithResult(boolean local, String deviceName, List<VideoEntry> videos) {
        if (videos == null) {
            mListener.onCancel();
        } else {
            // Report the wizard's success
            Bundle bundle = new Bundle();
            bundle.putString("extra_name", deviceName);
            bundle.putParcelableArrayList(local
                            ? "extra_local_videos"
                            : "extra_remote_videos",
                    (ArrayList) videos);
            mListener.onSuccess(bundle);

            // Stop the timeout notice from firing
            unscheduleTimeoutDialog();
        }
    }

    /**
     * Switching to IDLE first disarms the timeout and hides the USB option. With storage roots
     * present, videos are read on the thread pool and passed on from onPostExecute. Without them,
     * the no-OTG dialog's completion ends the wizard with null videos, which means cancel.
     */
    public void onUsbConnectClicked(View view) {
        setState(State.IDLE);

        if (GoproDiskUtil.hasStorageRoots()) {
            // Try to connect
            new GetAllVideosTask(mActivity.getApplication(), new GoproDiskUtil.VideoRetriever(view.getContext())) {
                @Override
                protected void onPostExecute(List<VideoEntry> videos) {
                    finishWithResult(true, null, videos);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mDialog = GoproDialogUtil.showNoOtgDialog(mActivity, new GoproDialogUtil.NoOtgDialogListener() {
                @Override
                public void completed() {
                    finishWithResult(true, null, null);
                }
            });
        }
    }

    /**
     * onCancel is called when the user exits or the USB route finds nothing. onSuccess receives a
     * Bundle holding the device name and the video list.
     */
    public interface GoproWizardListener {

        void onCancel();

        void onSuccess(Bundle data);
    }
}
