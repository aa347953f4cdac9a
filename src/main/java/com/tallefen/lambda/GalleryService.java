package com.tallefen.lambda;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunctionException;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.S3Object;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.tallefen.R;
import com.tallefen.UnclipApplicationBase;
import com.tallefen.engine.utils.ErrorHandler;
import com.tallefen.engine.utils.FileHelper;
import com.tallefen.engine.utils.LoggingErrorHandler;
import com.tallefen.engine.utils.VideoHelper;
import com.tallefen.lambda.interfaces.GalleryInterface;
import com.tallefen.lambda.models.AssetModel;
import com.tallefen.lambda.models.AssetResponseModel;
import com.tallefen.lambda.models.ClipVideoModel;
import com.tallefen.lambda.models.RemoveVideoModel;
import com.tallefen.lambda.models.VideoModel;
import com.tallefen.utils.PrefsHelper;

import io.realm.Realm;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the gallery's Realm rows ({@link VideoModel}) in step with the device's videos and the
 * user's cloud files, and moves videos between the two. Intents run one at a time; each is answered
 * on the local broadcast ACTION with its EVENT and, on failure, ERROR.
 */
public class GalleryService extends IntentService {
    private static final String TAG = "GalleryService";

    public static final String ACTION = "com.tallefen.sync";

    public static final String EVENT = "event";
    public static final String ERROR = "error";
    public static final String VIDEOS = "videos";
    public static final String CLIP = "clip";
    public static final String ID = "id";
    public static final String PATH = "path";

    public static final String CLEAR_TRANSFER_STATE = "clear_transfer_state";
    public static final String FETCH_VIDEOS = "fetch_videos";
    public static final String FETCH_CLIPS = "fetch_clips";
    public static final String FETCH_MOVIES = "fetch_movies";
    public static final String CANCEL_ALL = "cancel_all";
    public static final String UPLOAD_VIDEOS = "upload_videos";
    public static final String GEN_ASSETS = "gen_assets";
    public static final String DOWNLOAD_VIDEOS = "download_videos";
    public static final String DELETE_VIDEOS = "delete_videos";
    public static final String DELETE_LOCAL = "delete_local";
    public static final String DELETE_REMOTE = "delete_remote";
    public static final String DELETE_VIDEO = "delete_video";
    public static final String CLIP_VIDEO = "clip_video";

    /**
     * The bucket the app's cloud keeps its users' files in, each under "<user>/<id>.<ext>" with its
     * thumbnail beside it.
     */
    private static final String BUCKET = "video-files";
    private static final String KEYFRAME_SUFFIX = "-keyframe.jpg";
    private static final String GENERATION = "generation";

    /**
     * Bumped by each cancel_all: intents queued before it are dropped and a running one stops
     * between two videos.
     */
    private static final AtomicInteger sGeneration = new AtomicInteger();

    private UnclipApplicationBase mContext;
    private GalleryInterface mInterface;
    private ErrorHandler mErrorHandler;
    private Realm mRealm;
    private int mGeneration;

    public GalleryService() {
        super("GalleryService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application must be an UnclipApplicationBase, or this cast throws.
        mContext = (UnclipApplicationBase) getApplicationContext();
        mErrorHandler = new LoggingErrorHandler(mContext);
        CognitoCachingCredentialsProvider provider = mContext.getCachingCredentialsProvider();
        LambdaInvokerFactory factory = new LambdaInvokerFactory(mContext, Regions.US_EAST_1, provider);
        mInterface = factory.build(GalleryInterface.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (CANCEL_ALL.equals(intent.getStringExtra(EVENT))) {
                // This runs on the main thread as each intent arrives, before it is queued. A
                // cancel_all therefore takes effect at once rather than after the intents ahead of
                // it, and is itself stamped with the new generation so it still runs.
                sGeneration.incrementAndGet();
            }
            intent.putExtra(GENERATION, sGeneration.get());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EVENT)) {
            return;
        }
        // An intent without a stamp counts as current.
        mGeneration = intent.getIntExtra(GENERATION, sGeneration.get());
        // Intents stamped before a later cancel_all are dropped unanswered.
        if (isCancelled()) {
            return;
        }
        String event = intent.getStringExtra(EVENT);
        // A Realm instance belongs to the thread that opened it, so each intent opens one on the
        // worker thread and closes it below.
        mRealm = Realm.getDefaultInstance();
        try {
            switch (event) {
                case CLEAR_TRANSFER_STATE:
                case CANCEL_ALL:
                    clearTransferState();
                    sendBroadcast(event, null, null, null);
                    break;
                case FETCH_VIDEOS:
                    fetch(event, false, false);
                    break;
                case FETCH_CLIPS:
                    fetch(event, true, false);
                    break;
                case FETCH_MOVIES:
                    fetch(event, false, true);
                    break;
                case UPLOAD_VIDEOS:
                    upload(videos(intent));
                    break;
                case DOWNLOAD_VIDEOS:
                    download(videos(intent));
                    break;
                case DELETE_VIDEOS:
                    delete(event, videos(intent), true, true);
                    break;
                case DELETE_LOCAL:
                    delete(event, videos(intent), true, false);
                    break;
                case DELETE_REMOTE:
                    delete(event, videos(intent), false, true);
                    break;
                case DELETE_VIDEO:
                    deleteVideo(intent.getStringExtra(VIDEOS));
                    break;
                case CLIP_VIDEO:
                    clipVideo((ClipVideoModel) intent.getParcelableExtra(CLIP));
                    break;
            }
        } finally {
            if (mRealm != null) {
                mRealm.close();
                mRealm = null;
            }
        }
    }

    private boolean isCancelled() {
        return mGeneration != sGeneration.get();
    }

    /**
     * Transfers cut short (by cancel_all or a previous run of the app) are no longer in progress.
     */
    private void clearTransferState() {
        mRealm.beginTransaction();
        // Copied first because the query result is live, and clearing the flag it filters on could
        // shift it during the loop.
        for (VideoModel video : new ArrayList<>(mRealm.where(VideoModel.class).equalTo("isUpdating", true).findAll())) {
            video.setUpdating(false);
        }
        mRealm.commitTransaction();
    }

    // region fetch

    /**
     * Merges the device's videos of one kind (videos, clips or movies) and the user's cloud files
     * of that kind into Realm: a row per video, with its local file URI and/or its CloudFront URL.
     * Without a session only the device side is refreshed and the answer carries the auth error.
     */
    private void fetch(String event, boolean isClip, boolean isMovie) {
        String error = null;
        String user = null;
        List<VideoModel> remote = null;
        try {
            // Without a session, remote stays null and only the device side is merged.
            user = requireUser();
            remote = queryRemote(user);
        } catch (Exception e) {
            error = errorOf(e);
        }
        Map<String, File> local = localVideos(isClip, isMovie);
        // Files new to the gallery are read (duration, checksum) before the write transaction,
        // which they would otherwise hold up.
        Set<String> known = new HashSet<>();
        for (VideoModel row : mRealm.where(VideoModel.class).equalTo("isClip", isClip).equalTo("isMovie", isMovie).findAll()) {
            known.add(row.getLocal());
        }
        List<VideoModel> fresh = new ArrayList<>();
        for (Map.Entry<String, File> entry : local.entrySet()) {
            // Only files not yet in a row are read. An unreadable one gets no row and is read
            // again on the next fetch.
            VideoModel video = known.contains(entry.getKey()) ? null
                    : localVideo(entry.getValue(), entry.getKey(), user, isClip, isMovie);
            if (video != null) {
                fresh.add(video);
            }
        }

        Map<String, VideoModel> remoteById = new HashMap<>();
        if (remote != null) {
            for (VideoModel video : remote) {
                // The query returns all the user's files; only those of this kind are merged.
                if (video.isClip() == isClip && video.isMovie() == isMovie) {
                    remoteById.put(video.getId(), video);
                }
            }
        }

        mRealm.beginTransaction();
        try {
            List<VideoModel> rows = new ArrayList<>(mRealm.where(VideoModel.class)
                    .equalTo("isClip", isClip).equalTo("isMovie", isMovie).findAll());
            for (VideoModel row : rows) {
                if (!row.getLocal().isEmpty() && !local.containsKey(row.getLocal())) {
                    row.setLocal("");
                }
                // Removed as matched, so what remains afterwards is cloud files with no row yet.
                VideoModel cloud = remoteById.remove(row.getId());
                if (cloud != null) {
                    row.setUser(cloud.getUser()).setBucket(cloud.getBucket()).setKey(cloud.getKey())
                            .setRemote(remoteUrl(cloud.getKey())).setUpdated(cloud.getUpdated());
                    // A 360 flag already read from the device file is kept; the cloud's value only
                    // fills a gap.
                    if (row.is360() == null) {
                        row.set360(cloud.is360());
                    }
                } else if (remote != null && !row.isUpdating()) {
                    row.setRemote("");
                }
            }
            for (VideoModel cloud : remoteById.values()) {
                cloud.setLocal("").setRemote(remoteUrl(cloud.getKey())).setUpdating(false);
                rows.add(mRealm.copyToRealmOrUpdate(cloud));
            }
            for (VideoModel video : fresh) {
                VideoModel twin = null;
                // A cloud-only row with the same checksum is this same video. The file is attached
                // to it instead of adding a second row; the last such row wins. Fresh rows never
                // match, as their remote is empty.
                for (VideoModel row : rows) {
                    if (row.getLocal().isEmpty() && !row.getRemote().isEmpty() && row.getChecksum().equals(video.getChecksum())) {
                        twin = row;
                    }
                }
                if (twin != null) {
                    twin.setLocal(video.getLocal());
                } else {
                    rows.add(mRealm.copyToRealmOrUpdate(video));
                }
            }
            // A row with neither copy and no transfer running is dropped. This includes one whose
            // file just vanished and whose cloud file is gone.
            for (VideoModel row : rows) {
                if (row.getLocal().isEmpty() && row.getRemote().isEmpty() && !row.isUpdating()) {
                    row.deleteFromRealm();
                }
            }
        } finally {
            // Commits in every case, so a failure partway keeps the changes made before it.
            mRealm.commitTransaction();
        }
        sendBroadcast(event, error, null, null);
    }

    /**
     * The device's videos of one kind by file URI: the MediaStore's videos and the files of the
     * app's own folders (Movies/Unclip/Videos, Clips, Movies); clips and movies are told apart by
     * their folder.
     */
    private Map<String, File> localVideos(boolean isClip, boolean isMovie) {
        File clips = FileHelper.getVideoStorageDir(true);
        File movies = FileHelper.getMovieStorageDir();
        List<File> candidates = new ArrayList<>();
        for (File folder : new File[]{FileHelper.getVideoStorageDir(false), clips, movies}) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Folder files must end in ".mp4"; MediaStore entries are taken whatever their
                    // name.
                    if (file.getName().toLowerCase(Locale.US).endsWith(".mp4")) {
                        candidates.add(file);
                    }
                }
            }
        }
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.VideoColumns.DATA}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // The DATA column can be null.
                    if (cursor.getString(0) != null) {
                        candidates.add(new File(cursor.getString(0)));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        Map<String, File> result = new LinkedHashMap<>();
        for (File file : candidates) {
            // Folders are compared as absolute paths. A MediaStore video outside the clip and
            // movie folders counts as a plain video.
            File folder = file.getAbsoluteFile().getParentFile();
            // isFile drops MediaStore entries whose file is gone. The map is keyed by URI, so a
            // file found both in a folder and in MediaStore appears once.
            if (file.isFile() && clips.equals(folder) == isClip && movies.equals(folder) == isMovie) {
                result.put(Uri.fromFile(file).toString(), file);
            }
        }
        return result;
    }

    /**
     * A new row for a device video, or null when the file cannot be read as a video.
     */
    private VideoModel localVideo(File file, String uri, String user, boolean isClip, boolean isMovie) {
        long duration = duration(file);
        if (duration < 0) {
            return null;
        }
        try {
            // A signed-out scan gives rows with an empty user.
            return new VideoModel(user != null ? user : "")
                    .setId(UUID.randomUUID().toString())
                    .setLocal(uri)
                    .setRemote("")
                    .setDuration((double) duration)
                    .setCreated(file.lastModified())
                    .setModified(file.lastModified())
                    .setChecksum(md5(file))
                    .set360(VideoHelper.isSpherical(file, mErrorHandler))
                    .setClip(isClip)
                    .setMovie(isMovie)
                    .setUpdating(false);
        } catch (IOException | RuntimeException e) {
            mContext.logCaughtException(e);
            return null;
        }
    }

    /**
     * Milliseconds, from the media framework or else from the MP4's movie header; -1 if neither
     * can read the file.
     */
    private long duration(File file) {
        long duration = VideoHelper.getDuration(file.getAbsolutePath(), mErrorHandler);
        if (duration < 0) {
            // Only an MP4, which opens with its file type box, goes to the parser: other bytes can
            // claim a box longer than the file, which it then waits for for ever.
            try (DataInputStream in = new DataInputStream(new FileInputStream(file));
                 IsoFile isoFile = new IsoFile(file.getAbsolutePath())) {
                if (in.skipBytes(4) < 4 || in.readInt() != 0x66747970) { // "ftyp"
                    throw new IOException(file + " is not an MP4");
                }
                MovieHeaderBox header = isoFile.getMovieBox().getMovieHeaderBox();
                // Header duration is in timescale units per second. Multiplying first keeps the
                // milliseconds: 270000 at 90000 gives 3000. A zero timescale throws and yields -1.
                duration = header.getDuration() * 1000 / header.getTimescale();
            } catch (IOException | RuntimeException e) {
                duration = -1;
            }
        }
        return duration;
    }

    // endregion

    // region transfers

    private void upload(List<VideoModel> videos) {
        String user;
        try {
            user = requireUser();
        } catch (Exception e) {
            sendBroadcast(UPLOAD_VIDEOS, errorOf(e), null, null);
            return;
        }
        List<VideoModel> pending = new ArrayList<>();
        for (VideoModel video : videos) {
            if (!video.getLocal().isEmpty() && video.getRemote().isEmpty()) {
                pending.add(video);
            }
        }
        // All pending rows are marked at once, so the gallery shows each as in progress and fetch
        // leaves their URLs alone.
        setUpdating(pending, true);
        String error = null;
        for (VideoModel video : pending) {
            // The videos left unsent keep isUpdating set until the cancel_all intent, which runs
            // next, clears them.
            if (isCancelled()) {
                break;
            }
            try {
                upload(video, user);
                // Sent after each video the cloud has recorded.
                sendBroadcast(GEN_ASSETS, null, null, null);
            } catch (Exception e) {
                // Only the last error is reported, and the remaining videos are still tried.
                error = errorOf(e);
            } finally {
                setUpdating(Collections.singletonList(video), false);
            }
        }
        sendBroadcast(UPLOAD_VIDEOS, error, null, null);
    }

    /**
     * Puts the file and its keyframe into the bucket, then has the cloud record them (gen-assets).
     */
    private void upload(VideoModel video, String user) throws IOException {
        File file = new File(Uri.parse(video.getLocal()).getPath());
        String md5 = md5(file);
        String name = file.getName();
        // The id plus the local extension, lowercased, or ".mp4" when the name has none:
        // "Clip.MOV" becomes "<id>.mov".
        String fileName = video.getId() + (name.contains(".") ? name.substring(name.lastIndexOf('.')).toLowerCase(Locale.US) : ".mp4");
        String key = user + "/" + fileName;

        AmazonS3 s3 = mContext.getS3Client();
        s3.putObject(BUCKET, key, file);
        File keyframe = keyframe(file);
        try {
            s3.putObject(BUCKET, key + KEYFRAME_SUFFIX, keyframe);
        } finally {
            // The temporary JPEG is deleted whether or not the put worked.
            keyframe.delete();
        }

        AssetResponseModel response = mInterface.createAsset(new AssetModel()
                .setCognitoId(user)
                .setFileName(fileName)
                .setOriginFileName(name)
                .setMd5(md5)
                .setIsClip(video.isClip())
                .setIsMovie(video.isMovie())
                .setParent(""));
        // The answer lists the keys the cloud holds; without ours the upload counts as failed.
        if (response == null || response.getAssets() == null || !response.getAssets().contains(key)) {
            throw new IOException("The cloud did not record " + key);
        }

        // The row gets its cloud fields only after the cloud has confirmed. A failure leaves it
        // device-only, so it can be uploaded again.
        mRealm.beginTransaction();
        video.setUser(user).setBucket(BUCKET).setKey(key).setChecksum(md5)
                .setRemote(remoteUrl(key)).setUpdated(System.currentTimeMillis());
        mRealm.commitTransaction();
    }

    /**
     * A JPEG of the video's frame, or of a plain colour when no frame can be had.
     */
    private File keyframe(File video) throws IOException {
        Bitmap frame = VideoHelper.getThumbnail(video.getAbsolutePath(), mErrorHandler);
        if (frame == null) {
            // A 320x180 grey placeholder so every upload has a keyframe.
            frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.DKGRAY);
        }
        File jpeg = File.createTempFile("keyframe", ".jpg", getCacheDir());
        try (OutputStream out = new FileOutputStream(jpeg)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return jpeg;
    }

    /**
     * Gets each video without a local copy from the bucket into the app's folder of its kind;
     * answers once per video with its id and file URI (and the error when it failed).
     */
    private void download(List<VideoModel> videos) {
        for (VideoModel video : videos) {
            if (isCancelled()) {
                break;
            }
            // Already on the device: answered at once with the existing URI.
            if (!video.getLocal().isEmpty()) {
                sendBroadcast(DOWNLOAD_VIDEOS, null, video.getId(), video.getLocal());
                continue;
            }
            String key = video.getKey();
            File folder = video.isClip() ? FileHelper.getVideoStorageDir(true)
                    : video.isMovie() ? FileHelper.getMovieStorageDir() : FileHelper.getVideoStorageDir(false);
            File target = new File(folder, video.getId() + (key.contains(".") ? key.substring(key.lastIndexOf('.')) : ".mp4"));
            // Bytes go to a ".part" file first. An interrupted download never leaves a file at the
            // target name, and fetch only takes ".mp4" names from these folders.
            File part = new File(target.getPath() + ".part");
            String path = Uri.fromFile(target).toString();
            String error = null;
            try {
                // Without a session only this video fails with the auth error; the loop goes on to
                // the next.
                requireUser();
                setUpdating(Collections.singletonList(video), true);
                S3Object object = mContext.getS3Client().getObject(bucket(video), key);
                try (InputStream in = object.getObjectContent(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
                if (!part.renameTo(target)) {
                    throw new IOException("Cannot move " + part + " to " + target);
                }
                // Has the media store index the new file so fetch finds it there too.
                FileHelper.scanMediaUri(mContext, Uri.fromFile(target));
                mRealm.beginTransaction();
                video.setLocal(path);
                mRealm.commitTransaction();
            } catch (Exception e) {
                // A partial file is removed.
                part.delete();
                error = errorOf(e);
            } finally {
                setUpdating(Collections.singletonList(video), false);
            }
            // PATH is the intended URI even when the download failed.
            sendBroadcast(DOWNLOAD_VIDEOS, error, video.getId(), path);
        }
    }

    // endregion

    // region delete

    /**
     * Deletes the cloud copy (first, so a failure there keeps the device copy) and/or the device
     * copy of each video; a row with neither left is removed.
     */
    private void delete(String event, List<VideoModel> videos, boolean local, boolean remote) {
        String error = null;
        for (VideoModel video : videos) {
            if (isCancelled()) {
                break;
            }
            try {
                if (remote && !video.getRemote().isEmpty()) {
                    deleteRemote(video);
                }
                if (local && !video.getLocal().isEmpty()) {
                    deleteLocal(new File(Uri.parse(video.getLocal()).getPath()));
                    mRealm.beginTransaction();
                    video.setLocal("");
                    mRealm.commitTransaction();
                }
            } catch (Exception e) {
                error = errorOf(e);
            }
            // Checked even after a failure, so a row loses only what was actually deleted.
            if (video.getLocal().isEmpty() && video.getRemote().isEmpty()) {
                mRealm.beginTransaction();
                video.deleteFromRealm();
                mRealm.commitTransaction();
            }
        }
        sendBroadcast(event, error, null, null);
    }

    /**
     * Deletes everywhere the video the editor shows, given by its file path or CloudFront URL; a
     * path the gallery does not know is deleted from the device only.
     */
    private void deleteVideo(String path) {
        if (path == null) {
            return;
        }
        String filePath = Uri.parse(path).getPath();
        // Query parameters are cut so a URL matches its row whatever its signature.
        String url = path.split("\\?")[0];
        for (VideoModel video : mRealm.where(VideoModel.class).findAll()) {
            // Compared by path, so a file URI and a plain path name the same file.
            if ((!video.getLocal().isEmpty() && Uri.parse(video.getLocal()).getPath().equals(filePath))
                    || (!video.getRemote().isEmpty() && video.getRemote().split("\\?")[0].equals(url))) {
                delete(DELETE_VIDEO, Collections.singletonList(video), true, true);
                return;
            }
        }
        String error = null;
        try {
            // A cloud URL the gallery does not know deletes nothing but is still answered.
            if (!FileHelper.isRemoteUri(Uri.parse(path))) {
                deleteLocal(new File(filePath));
            }
        } catch (Exception e) {
            error = errorOf(e);
        }
        sendBroadcast(DELETE_VIDEO, error, null, null);
    }

    private void deleteRemote(VideoModel video) {
        String user = requireUser();
        String key = video.getKey();
        AmazonS3 s3 = mContext.getS3Client();
        // The video, then its keyframe, then the cloud's record. The row is cleared only after all
        // three succeed, so a failure keeps the URL and the delete can be retried.
        s3.deleteObject(bucket(video), key);
        s3.deleteObject(bucket(video), key + KEYFRAME_SUFFIX);
        mInterface.deleteVideos(new RemoveVideoModel()
                .setCognitoId(user)
                .setFileName(key.substring(key.lastIndexOf('/') + 1)));
        mRealm.beginTransaction();
        video.setRemote("").setKey("").setBucket("");
        mRealm.commitTransaction();
    }

    private void deleteLocal(File file) throws IOException {
        // A file already gone is not an error.
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot delete " + file);
        }
        // Only a row that exists is deleted: the media store refuses to delete none.
        String[] path = {file.getAbsolutePath()};
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.VideoColumns._ID}, MediaStore.Video.VideoColumns.DATA + "=?", path, null);
        boolean indexed = cursor != null && cursor.moveToFirst();
        if (cursor != null) {
            cursor.close();
        }
        if (indexed) {
            getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.VideoColumns.DATA + "=?", path);
        }
    }

    // endregion

    /**
     * Has the cloud cut the clip from the user's file, adds the new clip to Realm and answers with
     * its CloudFront URL.
     */
    private void clipVideo(ClipVideoModel clip) {
        try {
            String user = requireUser();
            Set<String> before = new HashSet<>();
            // The ids before and after the call tell the new clip apart; the first new clip row
            // wins. None found answers with the Lambda error.
            for (VideoModel video : queryRemote(user)) {
                before.add(video.getId());
            }
            mInterface.clipVideo(clip.setCognitoId(user));
            for (VideoModel video : queryRemote(user)) {
                if (video.isClip() && !before.contains(video.getId())) {
                    String url = remoteUrl(video.getKey());
                    mRealm.beginTransaction();
                    mRealm.copyToRealmOrUpdate(video.setLocal("").setRemote(url).setUpdating(false));
                    mRealm.commitTransaction();
                    sendBroadcast(CLIP_VIDEO, null, null, url);
                    return;
                }
            }
            sendBroadcast(CLIP_VIDEO, mContext.getString(R.string.lambda_error), null, null);
        } catch (Exception e) {
            sendBroadcast(CLIP_VIDEO, errorOf(e), null, null);
        }
    }

    private List<VideoModel> videos(Intent intent) {
        ArrayList<String> ids = intent.getStringArrayListExtra(VIDEOS);
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        // Ids not in Realm are dropped, and the rows come in Realm's order, not the intent's.
        return new ArrayList<>(mRealm.where(VideoModel.class).in("id", ids.toArray(new String[ids.size()])).findAll());
    }

    private void setUpdating(List<VideoModel> videos, boolean updating) {
        mRealm.beginTransaction();
        for (VideoModel video : videos) {
            video.setUpdating(updating);
        }
        mRealm.commitTransaction();
    }

    /**
     * The user's rows of the cloud's `files` table.
     */
    private List<VideoModel> queryRemote(String user) {
        DynamoDBMapper mapper = new DynamoDBMapper(new AmazonDynamoDBClient(mContext.getCachingCredentialsProvider()));
        return mapper.query(VideoModel.class, new DynamoDBQueryExpression<VideoModel>()
                .withHashKeyValues(new VideoModel(user)));
    }

    /**
     * The signed-in identity id; throws when there is no live session.
     */
    private String requireUser() {
        CognitoCachingCredentialsProvider provider = mContext.getCachingCredentialsProvider();
        Date expiration = provider.getSessionCredentitalsExpiration();
        String user = provider.getIdentityId();
        // An expired session counts as signed out. So does a missing CloudFront URL, since
        // remoteUrl cannot be built without it.
        if (expiration == null || expiration.before(new Date()) || user == null
                || PrefsHelper.readCloudfrontUrl(mContext) == null) {
            throw new NotSignedInException();
        }
        return user;
    }

    /**
     * The CloudFront URL of a key: the session's URL with the key in place of its "*".
     */
    private String remoteUrl(String key) {
        return PrefsHelper.readCloudfrontUrl(mContext).replace("*", key);
    }

    private static String bucket(VideoModel video) {
        // Rows with no bucket recorded use the default one.
        return video.getBucket().isEmpty() ? BUCKET : video.getBucket();
    }

    private String errorOf(Exception e) {
        // An auth failure is not logged. Other failures are, and are shown as a Lambda or a
        // network error.
        if (e instanceof NotSignedInException) {
            return mContext.getString(R.string.auth_error);
        }
        mContext.logCaughtException(e);
        return mContext.getString(e instanceof LambdaFunctionException ? R.string.lambda_error : R.string.network_error);
    }

    private static String md5(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Formatter adds 256 to a negative byte, so each byte gives two lowercase hex
                // digits: -1 gives "ff". The 32 characters must match the checksums fetch
                // compares.
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Every outcome goes out on the same local ACTION; receivers tell requests apart by EVENT and
     * failures by a non-null ERROR. Downloads add ID and PATH, clips add PATH.
     */
    private void sendBroadcast(String event, String error, String id, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION);
        localIntent.putExtra(EVENT, event);
        // Put even when null, so receivers can read a missing ERROR as success.
        localIntent.putExtra(ERROR, error);
        if (id != null) {
            localIntent.putExtra(ID, id);
        }
        if (path != null) {
            localIntent.putExtra(PATH, path);
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(localIntent);
    }

    /**
     * Unchecked, so requireUser needs no throws clause; errorOf picks it out by type.
     */
    private static class NotSignedInException extends IllegalStateException {
    }
}
