/*
 * Loads the full video list on a background thread and fills in each entry's duration. Durations
 * already stored in the database are applied first. Entries without a stored duration get one from
 * the retriever, and these misses are then written back by an insert task launched from the main
 * thread. The result is a new list sorted with VideoEntry.reverseTimestampComparator, or an empty
 * list when the retriever returns null.
 */
package com.tallefen.gopro.util;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.tallefen.UnclipApplication;
import com.tallefen.gopro.model.VideoEntry;
import com.tallefen.utils.db.VideoEntryHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GetAllVideosTask extends AsyncTask<Void, Void, List<VideoEntry>> {
    /**
     * Supplies the entries, plus a way to compute a missing duration. setDuration is called on the
     * task's background thread, once per entry that has no stored duration.
     */
    public static interface VideoRetriever {
        Set<VideoEntry> getAllVideos();
        void setDuration(VideoEntry video);
    }

    public static final String TAG = GetAllVideosTask.class.getName();

    private final Application app;
    private final VideoRetriever retriever;

    public GetAllVideosTask(Application app, VideoRetriever retriever) {
        this.app = app;
        this.retriever = retriever;
    }

    @Override
    protected List<VideoEntry> doInBackground(Void... _v) {
        List<VideoEntry> videos;
        Set<VideoEntry> unDurationedVideos = retriever.getAllVideos();

        if (unDurationedVideos == null) {
            videos = new ArrayList<VideoEntry>();
        } else {
            // app must be an UnclipApplication, since it is cast to reach the database helper.
            VideoEntryHelper helper = ((UnclipApplication) app).getVideoEntryHelper();
            SQLiteDatabase db = helper.getReadableDatabase();

            Map<VideoEntry, Long> durationMap = VideoEntryHelper.durations(db, unDurationedVideos);
            Log.d(TAG, "Found " + durationMap.size() + " stored video durations");

            Set<VideoEntry> misses = new HashSet<VideoEntry>();

            for (VideoEntry video: unDurationedVideos) {
                if (durationMap.containsKey(video)) {
                    // Entries are changed in place, so a set still held by the retriever sees the
                    // new durations too.
                    video.setDuration(durationMap.get(video));
                } else {
                    retriever.setDuration(video);
                    misses.add(video);
                }
            }

            if (misses.size() > 0) insertMisses(misses);

            videos = new ArrayList<VideoEntry>(unDurationedVideos);
            Collections.sort(videos, VideoEntry.reverseTimestampComparator);
        }
        return videos;
    }

    void insertMisses(final Set<VideoEntry> misses) {
        // The insert task is created and executed from the main looper, because AsyncTask
        // instances are meant to be started on the UI thread. The entries already carry their
        // durations when they are posted.
        Handler handler = new Handler(app.getApplicationContext().getMainLooper());

        handler.post(new Runnable(){
            @Override
            public void run() {
                Log.d(TAG, "Inserting " + misses.size() + " unstored video durations");
                new VideoEntryHelper.InsertManyTask(app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, misses.<VideoEntry>toArray(new VideoEntry[misses.size()]));
            }
        });
    }
}
