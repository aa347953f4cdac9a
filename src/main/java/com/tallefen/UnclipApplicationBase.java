/*
 * Application base that builds shared services once in onCreate and hands them out through
 * getters. These are a Picasso loader with an extra video-thumbnail handler, a VideoEntryHelper,
 * and an S3 client tied to a Cognito credentials provider in us-east-1. A local receiver routes
 * error broadcasts to logCaughtException, which subclasses can override. The Realm database is set
 * up separately by initLocalDbClient once a username is known, and swapping the credentials
 * provider rebuilds the S3 client.
 */
package com.tallefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.tallefen.engine.Constants;
import com.tallefen.lambda.GalleryService;
import com.tallefen.lambda.MigrationHelper;
import com.tallefen.utils.db.VideoEntryHelper;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.IOException;

public class UnclipApplicationBase extends MultiDexApplication {

    public static final String UNCLIP_POOL_ID = "us-east-1:YOUR_IDENTITY_POOL_ID";

    private static final String TAG = UnclipApplicationBase.class.getName();
    private static final IntentFilter ERROR_FILTER = new IntentFilter(Constants.ERROR_EVENT);
    private CognitoCachingCredentialsProvider mProvider;
    private AmazonS3 mClient;
    private Picasso mPicassoLoader;
    private VideoEntryHelper videoEntryHelper;
    /**
     * Set by the first initLocalDbClient call; volatile makes the change visible across threads.
     */
    private volatile boolean mDbInitialized;

    private BroadcastReceiver mDefaultErrorReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case Constants.ERROR_EVENT:
                        logCaughtException((Throwable) intent.getSerializableExtra(Constants.ERROR_VALUE));
                        break;
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // The filter is copied from the static ERROR_FILTER, so this receiver only gets
        // ERROR_EVENT actions.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(mDefaultErrorReceiver, new IntentFilter(ERROR_FILTER));

        mPicassoLoader = new Picasso.Builder(this).addRequestHandler(new ThumbsRequestHandler()).build();

        videoEntryHelper = new VideoEntryHelper(this);

        mProvider = new CognitoCachingCredentialsProvider(this, UNCLIP_POOL_ID, Regions.US_EAST_1);
        initS3Client(mProvider);
    }

    /**
     * Only the first call does anything: Realm's default configuration is named after that
     * username with schema version 0, and GalleryService is asked to clear its transfer state.
     * Later calls, even with another username, leave the first configuration in place.
     */
    public void initLocalDbClient(String username) {
        if (!mDbInitialized) {
            mDbInitialized = true;

            new MigrationHelper();

            Realm.init(this);
            RealmConfiguration config = new RealmConfiguration.Builder()
                    .name(username)
                    .schemaVersion(0L)
                    .build();
            Realm.setDefaultConfiguration(config);

            Intent intent = new Intent(this, GalleryService.class);
            intent.putExtra(GalleryService.EVENT, GalleryService.CLEAR_TRANSFER_STATE);
            startService(intent);
        }
    }

    /**
     * Rebuilds mClient from the new provider, so getS3Client then returns a client using it; a
     * client obtained earlier keeps the provider it was built with.
     */
    public void setCachingCredentialsProvider(CognitoCachingCredentialsProvider provider) {
        mProvider = provider;
        initS3Client(mProvider);
    }

    public CognitoCachingCredentialsProvider getCachingCredentialsProvider() {
        return mProvider;
    }

    private void initS3Client(CognitoCachingCredentialsProvider provider) {
        mClient = new AmazonS3Client(provider);
        mClient.setRegion(Region.getRegion(Regions.US_EAST_1));
    }

    public Picasso getImageLoader() {
        return mPicassoLoader;
    }

    public AmazonS3 getS3Client() {
        return mClient;
    }

    public VideoEntryHelper getVideoEntryHelper() {
        return videoEntryHelper;
    }

    public void logCaughtException(Throwable throwable) {
        Log.e(TAG, "Non-fatal error", throwable);
    }

    public void log(int level, String tag, String message) {
        Log.println(level, tag, message);
    }

    /**
     * Picasso handler for URIs whose scheme is thumb_request_db: the URI path names a video file,
     * and the fragment holds a time in milliseconds.
     */
    public static class ThumbsRequestHandler extends RequestHandler {

        public static final String THUMB_REQUEST_DB = "thumb_request_db";

        @Override
        public boolean canHandleRequest(Request data) {
            String scheme = data.uri.getScheme();
            return THUMB_REQUEST_DB.equals(scheme);
        }

        @Override
        public Result load(Request request, int networkPolicy) throws IOException {
            // Tries the MINI_KIND thumbnail first; the frame lookup below runs only when that
            // returns null.
            Bitmap bm = ThumbnailUtils.createVideoThumbnail(request.uri.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
            if (bm == null) {
                // Fall back to the frame at the time given in the URI fragment
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(request.uri.getPath());
                    String time = request.uri.getFragment();
                    // A missing or non-numeric fragment makes parseLong throw
                    // NumberFormatException, and the finally block still releases the retriever.
                    // E.g. the fragment "1500" becomes 1,500,000.
                    long ms = Long.parseLong(time);
                    // The retriever takes microseconds.
                    bm = retriever.getFrameAtTime(ms * 1000);
                } finally {
                    retriever.release();
                }
            }
            // Reported as loaded from disk on both paths.
            return new RequestHandler.Result(bm, Picasso.LoadedFrom.DISK);
        }
    }
}
