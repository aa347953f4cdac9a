/*
 * Copies one file to another path on the IntentService worker thread, then makes the copy known to
 * the media system. Callers use startActionCopy, which packs both absolute paths into an intent.
 * onHandleIntent unpacks them and runs copyFile. IntentService handles queued intents one at a
 * time, in the order they arrive.
 */
package com.tallefen.gopro.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.tallefen.engine.utils.FileHelper;

import java.io.File;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class CopyMovieIntentService extends IntentService {
    private static final String ACTION_COPY = "com.tallefen.gopro.action.COPY";
    private static final String EXTRA_PARAM_SOURCE = "com.tallefen.gopro.extra.PARAM_SOURCE";
    private static final String EXTRA_PARAM_DEST = "com.tallefen.gopro.extra.PARAM_DEST";
    private static final String TAG = CopyMovieIntentService.class.getName();

    /**
     * Only the absolute path strings travel in the intent, so the service rebuilds its own File
     * objects from them.
     */
    public static void startActionCopy(Context context, File source, File dest) {
        Intent intent = new Intent(context, CopyMovieIntentService.class);
        intent.setAction(ACTION_COPY);
        intent.putExtra(EXTRA_PARAM_SOURCE, source.getAbsolutePath());
        intent.putExtra(EXTRA_PARAM_DEST, dest.getAbsolutePath());
        context.startService(intent);
    }

    public CopyMovieIntentService() {
        super("CopyMovieIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one with any other action, does nothing.
        if (intent != null) {
            if (ACTION_COPY.equals(intent.getAction())) {
                copyFile(new File(intent.getStringExtra(EXTRA_PARAM_SOURCE)), new File(intent.getStringExtra(EXTRA_PARAM_DEST)));
            }
        }
    }

    private void copyFile(File source, File dest) {
        try {
            FileHelper.copy(source, dest);
        } catch (IOException ioe) {
            Log.e(TAG, "Problem copying", ioe);
            // When the copy fails, the media scan and the videos-added notice are both skipped.
            return;
        }
        Log.i(TAG, "Finished copying to: " + dest.getAbsolutePath());
        Uri destUri = Uri.fromFile(dest);
        // Scanning runs before videosAdded, and both get the file URI of the destination.
        FileHelper.scanMediaUri(this, destUri);
        FileHelper.videosAdded(this, destUri);
    }

}
