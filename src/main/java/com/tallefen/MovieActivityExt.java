/*
 * Extends the movie assembly screen so that clips can also be imported by id from the local Realm
 * gallery. importRemoteVideo adds clips that already have a local file right away. It asks
 * GalleryService to download the rest and listens for its local broadcasts. mCounter holds the
 * number of downloads still pending. Each completed broadcast adds the downloaded file and counts
 * down. At zero the receiver is unregistered and update(0) refreshes the list. The selection's 360
 * flag and size are kept for the next picker launch.
 */
package com.tallefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.tallefen.engine.Constants;
import com.tallefen.engine.movie.MovieActivity;
import com.tallefen.engine.utils.LoggingErrorHandler;
import com.tallefen.gallery.VideoPickerActivity;
import com.tallefen.lambda.GalleryService;
import com.tallefen.lambda.models.VideoModel;
import com.tallefen.utils.VideoHelperExt;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class MovieActivityExt extends MovieActivity {
    public static final String INPUT_REMOTE_KEY_NAME = "input_remote";
    /**
     * Pending download count; created only when at least one video needs downloading.
     */
    private AtomicInteger mCounter;
    /**
     * Ids still awaiting download; cleared at the start of each import.
     */
    private ArrayList<String> mRemoteMovies = new ArrayList<>();
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(GalleryService.EVENT) && GalleryService.DOWNLOAD_VIDEOS.equals(intent.getStringExtra(GalleryService.EVENT))) {
                String id = intent.getStringExtra(GalleryService.ID);
                String path = intent.getStringExtra(GalleryService.PATH);
                String error = intent.getStringExtra(GalleryService.ERROR);

                // A broadcast without an id or path only shows the toast and does not count down.
                if (path != null && id != null) {
                    if (error == null) {
                        add(Uri.parse(path).getPath());
                    } else {
                        Toast.makeText(MovieActivityExt.this, "Video download error", Toast.LENGTH_LONG).show();
                    }

                    mRemoteMovies.remove(id);
                    // The receiver stays registered until the last pending download reports, then
                    // the list is refreshed once.
                    if (mCounter.decrementAndGet() == 0) {
                        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
                        update(0);
                    }
                } else {
                    Toast.makeText(MovieActivityExt.this, "Video download error", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void importVideo(Intent intent) {
        super.importVideo(intent);

        // Remote ids are handled after the base class imports whatever else the intent carries.
        if (intent != null && intent.hasExtra(INPUT_REMOTE_KEY_NAME)) {
            ArrayList<String> ids = intent.getStringArrayListExtra(INPUT_REMOTE_KEY_NAME);
            importRemoteVideo(ids);
        }
    }

    @Override
    protected boolean isSpherical(String uri){
        return VideoHelperExt.isSpherical(getApplicationContext(), Uri.parse(uri), new LoggingErrorHandler(getApplicationContext()));
    }

    private void importRemoteVideo(ArrayList<String> inputIds) {
        mRemoteMovies.clear();
        final Realm database = Realm.getDefaultInstance();
        RealmResults<VideoModel> movies = null;
        // A null or empty id list leaves movies null, so nothing is imported and only the Realm
        // instance is closed.
        if (inputIds != null && !inputIds.isEmpty()) {
            movies = database.where(VideoModel.class).in("id", inputIds.toArray(new String[inputIds.size()])).findAll();
        }
        if (movies != null) {
            // The first model decides whether the picker is restricted to 360 videos; no matches
            // give null, meaning no restriction.
            m360Only = movies.isEmpty() ? null : movies.get(0).is360();
            mPrevSelectedNum = movies.size();
            showProgress(true);

            ArrayList<String> downloads = new ArrayList<>();
            for (VideoModel model : movies) {
                // An empty local path marks a video that exists only remotely: for ids a, b and c
                // with only a local, a is added now and the counter starts at 2.
                if (model.getLocal().isEmpty()) {
                    downloads.add(model.getId());
                    mRemoteMovies.add(model.getId());
                } else {
                    add(Uri.parse(model.getLocal()).getPath());
                }
            }

            if (!downloads.isEmpty()) {
                mCounter = new AtomicInteger(downloads.size());

                LocalBroadcastManager.getInstance(getApplicationContext())
                        .registerReceiver(mReceiver, new IntentFilter(GalleryService.ACTION));

                final Intent intent = new Intent(this, GalleryService.class);
                intent.putExtra(GalleryService.EVENT, GalleryService.DOWNLOAD_VIDEOS);
                intent.putExtra(GalleryService.VIDEOS, downloads);
                startService(intent);
            } else {
                // When nothing needs downloading the list is refreshed at once.
                update(0);
            }
        }

        // The results are read fully above, before the Realm instance is closed.
        database.close();
    }

    /* UI */
    @Override
    public void onAdd(View view) {
        super.onAdd(view);

        final Intent intent = new Intent(this, VideoPickerActivity.class);
        intent.putExtra(Constants.CURRENT_VIDEO_TYPE_KEY, "selection");
        intent.putExtra(VideoPickerActivity.IS_360_ONLY, m360Only);
        // The picker is told how many clips are already chosen, counting both paths and movies.
        intent.putExtra(VideoPickerActivity.PREVIOUS_SELECTED_NUM, mPaths.size() + mMovies.size());
        startActivityForResult(intent, REQUEST_CODE_PICK);
    }

    @Override
    protected void onDestroy() {
        // Unregistered here too, in case downloads were still pending when the screen closed.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
