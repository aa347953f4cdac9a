/*
 * Runs a clip-save dialog that, for a remote source not fetched over plain HTTP from the GoPro
 * host, hands the trim to a background service instead of the inherited progress flow.
 * onActivityCreated picks the mode, gives the inherited progress views an indeterminate look,
 * registers a local broadcast receiver and starts GalleryService with a clip_video request. The
 * receiver then either reports an error and dismisses, or shows the resulting path as a success.
 * onDismiss unregisters the receiver, so registration and dismissal pair up over the dialog's
 * life.
 */
package com.tallefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.tallefen.R;
import com.tallefen.engine.clip.EditVideoActivity;
import com.tallefen.engine.clip.SaveClipDialogFragment;
import com.tallefen.engine.utils.FileHelper;
import com.tallefen.gopro.util.GoproHttpUtil;
import com.tallefen.lambda.GalleryService;
import com.tallefen.lambda.models.ClipVideoModel;

public class SaveClipDialogFragmentExt extends SaveClipDialogFragment {

    /**
     * Listens for the local "com.tallefen.sync" action. An error extra wins over any event: it is
     * toasted, the auth error string also calls mActivity.onError(), and the dialog closes.
     * Without an error, only the clip_video event is acted on, and its path is shown as a remote
     * (not local) success.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        private String mTitle;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.hasExtra("event")) {
                String error = intent.getStringExtra("error");
                if (error != null) {
                    Toast.makeText(mActivity, error, Toast.LENGTH_LONG).show();
                    if (error.equals(mActivity.getString(R.string.auth_error))) {
                        mActivity.onError();
                    }
                    dismiss();
                } else {
                    switch (intent.getStringExtra("event")) {
                        case "clip_video":
                            String path = intent.getStringExtra("path");
                            showSuccess(Uri.parse(path), false);
                            break;
                    }
                }
            }
        }
    };

    /**
     * Returns the subclass typed as the base dialog, with arguments built by the inherited
     * buildBundle, so the overrides below are the ones that run.
     */
    public static SaveClipDialogFragment newInstance(String input, String output, int startPosition, int endPosition,
                                                     int videoRotation, int originRotation, boolean isSpherical,
                                                     int heading, int pitch, int roll, String shader, String textOverlayImagePath) {
        SaveClipDialogFragment newFragment = new SaveClipDialogFragmentExt();
        newFragment.setArguments(buildBundle(input, output, startPosition, endPosition, videoRotation, originRotation,
                isSpherical, heading, pitch, roll, shader, textOverlayImagePath));
        return newFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        mActivity = (EditVideoActivity) getActivity();

        Uri uri = FileHelper.getFileUri(mActivity, mTrimData.getSource());
        mIsIndeterminate = uri != null && FileHelper.isRemoteUri(uri) && !uri.toString().startsWith("http://" + GoproHttpUtil.HOST);

        if (mIsIndeterminate) {
            mProgressBar.setIndeterminate(true);
            mTextPercentage.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.GONE);
            // On recreation the request has already gone out, so the receiver is not registered
            // again and the service is not restarted; a success already held in mUri is shown
            // again.
            if (savedInstanceState != null) {
                if (mUri != null) {
                    showSuccess(mUri, mIsLocal);
                }
                super.onActivityCreated(savedInstanceState);
                return;
            }

            // E.g. a start of 2000 and an end of 5000 give a duration of 3000, in the same unit as
            // those fields.
            long duration = mClipEndTime - mClipStartTime;

            LocalBroadcastManager.getInstance(mActivity)
                    .registerReceiver(mReceiver, new IntentFilter("com.tallefen.sync"));

            // Only the last path segment goes to the service, not the full URI.
            String fileName = uri.getLastPathSegment();

            Intent intent = new Intent(mActivity, GalleryService.class);
            intent.putExtra("event", "clip_video");
            intent.putExtra("clip", new ClipVideoModel()
                    .setFile(fileName)
                    .setStartTime(mClipStartTime)
                    .setDuration(duration)
                    .setRotation(mTrimData.getRotation()));

            mActivity.startService(intent);
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!getRetainInstance()) {
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mReceiver);
        }
        super.onDismiss(dialog);
    }
}
