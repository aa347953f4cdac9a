/*
 * Reacts to DownloadManager completion broadcasts, but only for downloads this app recorded as
 * pending. The id is first checked against PrefsHelper and removed from the pending set.
 * DownloadManager is then queried for that id. On a successful status, the local file URI is
 * scanned into the media store, announced through FileHelper.videosAdded and reported as an
 * analytics event. Any other status does nothing beyond closing the cursor.
 */
package com.tallefen.gopro.service;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.tallefen.engine.utils.AnalyticsHelper;
import com.tallefen.engine.utils.FileHelper;
import com.tallefen.utils.PrefsHelper;

public class MovieDownloadReceiver extends BroadcastReceiver {
    private static final String TAG = MovieDownloadReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            // A missing id extra yields -1, which passes the check below only if -1 itself was
            // recorded as pending.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (!PrefsHelper.isPendingDownload(context, downloadId)) {
                Log.i(TAG, "Ignoring unknown download: " + downloadId);
                return;
            }
            // The id is removed before the query, so a repeated broadcast for the same id is
            // ignored even when the lookup below finds no record.
            PrefsHelper.removePendingDownload(context, downloadId);

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);

            Cursor c = dm.query(query);
            // An empty cursor means the download record is gone.
            if (!c.moveToFirst()) {
                c.close();
                return;
            }
            switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    // The local URI column of the finished download is parsed so the file can be
                    // scanned and announced.
                    Uri uri = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                    successfulDownload(context, uri);
                    AnalyticsHelper.sendEvent(context, "download_complete", "gopro", null);
                    break;
                case DownloadManager.STATUS_FAILED:
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                default:
                //TODO: inform the user?
            }
            c.close();
        }
    }

    /**
     * Scanning comes before the videos-added notice, in the same order as
     * CopyMovieIntentService.copyFile.
     */
    private void successfulDownload(Context context, Uri downloadUri) {
        Log.i(TAG, "Scanning/broadcasting: " + downloadUri.toString());
        FileHelper.scanMediaUri(context, downloadUri);
        FileHelper.videosAdded(context, downloadUri);
    }
}
