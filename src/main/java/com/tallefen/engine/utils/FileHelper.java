package com.tallefen.engine.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Static helpers for media URIs, storage folders, bitmap files, sharing broadcasts and
 * connectivity.
 */
public class FileHelper {
    private static final String TAG = FileHelper.class.getSimpleName();
    public static final String ACTION_VIDEOS_ADDED = "com.tallefen.intent.VIDEOS_ADDED";
    public static final String EXTRA_URIS = TAG + ".URIS";

    /**
     * Only the exact lowercase schemes "http" and "https" count. A null URI or scheme gives false.
     */
    public static boolean isRemoteUri(Uri uri) {
        return uri != null && uri.getScheme() != null &&
                ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()));
    }

    /**
     * Reads _ID from the first row only. Returns 0 if the query gives no cursor or no rows. The
     * cursor is closed on every path.
     */
    private static int getIdColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = MediaStore.MediaColumns._ID;
        String[] projection = {
                column
        };

        int id = 0;

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(column);
                id = cursor.getInt(columnIndex);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return id;
    }

    /**
     * Returns ID of a file if the specified content URI is valid
     *
     * @param context Context
     * @param uri     Content URI
     * @return File ID if successful; 0 otherwise
     */
    public static int getMediaIdFromUri(Context context, Uri uri) {
        // Only content URIs are resolved; anything else gives 0.
        if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && DocumentsContract.isDocumentUri(context, uri)
                    && DocumentsContract.getDocumentId(uri).startsWith("video:")) {
                // The document ID is split at ':' and the part after it is used. For example,
                // "video:42" is looked up as _id 42 in the external video table. Other documents
                // are queried like a plain content URI.
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                String id = split[1];
                String[] selectionArgs = {
                        id
                };
                return getIdColumn(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        " _id = ? ", selectionArgs);
            } else {
                // A plain content URI is queried directly for its own _ID.
                return getIdColumn(context, uri, null, null);
            }
        }

        return 0;
    }

    /**
     * Returns DATA from the first row, or null if nothing matched. The cursor is always closed.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = MediaStore.MediaColumns.DATA;
        String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }


    /**
     * Returns File URI from a content URI
     *
     * @param context Context
     * @param uri     Content URI
     * @return File URI if successful; the given URI if its file path can't be read;
     *         null for missing or unsupported schemes
     */
    public static Uri getFileUri(Context context, Uri uri) {
        // Stays null only for unsupported schemes; every content URI returns some URI.
        Uri path = null;

        if (uri == null) {
            return null;
        } else if (uri.getScheme() == null) {
            return null;
        } else {
            // Remote and file URIs need no lookup and are returned unchanged.
            switch (uri.getScheme()) {
                case "http":
                case "https":
                    return uri;
                case "file":
                    return uri;
                case "content":
                    String data = null;
                    // Only a video document ("video:42") is looked up in the video table.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                            && DocumentsContract.isDocumentUri(context, uri)
                            && DocumentsContract.getDocumentId(uri).startsWith("video:")) {
                        String docId = DocumentsContract.getDocumentId(uri);
                        String[] split = docId.split(":");
                        String id = split[1];
                        String[] selectionArgs = {
                                id
                        };
                        String selection = " _id = ? ";
                        data = getDataColumn(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                selection, selectionArgs);
                    } else {
                        data = getDataColumn(context, uri, null, null);
                    }

                    // DATA may hold a bare path with no scheme. It is wrapped as a file URI so
                    // that getPath accepts it.
                    if (data != null) {
                        uri = Uri.parse(data);
                        if (uri.getScheme() == null) {
                            uri = new Uri.Builder()
                                    .scheme("file")
                                    .appendEncodedPath(data)
                                    .build();
                        }
                        path = uri;
                    } else {
                        Log.e(TAG, "Can't read file path: " + uri);
                        path = uri;
                    }
                    break;
                // Any other scheme leaves path null.
                default:
                    Log.e(TAG, "Unsupported scheme: " + uri.getScheme());
                    break;
            }

            return path;
        }
    }

    /**
     * Returns the path from a content URI
     *
     * @param context Context
     * @param uri     Content URI
     * @return File path
     */
    public static String getPath(Context context, Uri uri) {
        // Gives a URL string for http(s), an absolute path for file URIs, and null for everything
        // else, including unresolved content URIs.
        String path = null;
        uri = getFileUri(context, uri);

        if (uri == null) {
            return null;
        } else if (uri.getScheme() == null) {
            return null;
        } else {
            switch (uri.getScheme()) {
                case "http":
                case "https":
                    // The .LRV match below is case-sensitive, so a lowercase ".lrv" is left as it
                    // is.
                    path = uri.toString();
                    // Replace a trailing .LRV extension with .MP4
                    path = path.replaceFirst("\\.LRV$",".MP4");
                    break;
                case "file":
                    path = new File(uri.getPath()).getAbsolutePath();
                    break;
                default:
                    Log.e(TAG, "Unsupported scheme: " + uri.getScheme());
                    break;
            }

            return path;
        }
    }

    /**
     * Returns the album directory within the Pictures folder, creating it if needed.
     *
     * @param albumName Name of the album within Pictures folder
     * @return The album directory
     */
    public static File getAlbumStorageDir(String albumName) {
        // The directory is returned even if mkdirs fails, so callers must check that it exists.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        if (file.isDirectory()) {
            Log.i(TAG, "external storage dir exists=" + file);
        } else if (!file.mkdirs()) {
            Log.e(TAG, "Directory not created");
        }

        return file;
    }

    /**
     * true gives Movies/Unclip/Clips and false gives Movies/Unclip/Videos. The mkdirs result is
     * ignored.
     */
    public static File getVideoStorageDir(boolean clip) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Unclip/" + (clip ? "Clips" : "Videos"));
        file.mkdirs();
        return file;
    }

    /**
     * The mkdirs result is ignored, so the folder may not exist on return.
     */
    public static File getMovieStorageDir() {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Unclip/Movies");
        file.mkdirs();
        return file;
    }

    /**
     * Overwrites dst. Copies in 1 KB chunks until read reports no more bytes.
     */
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Make video file made from video recording be present in the MediaStore so that it is available in other apps
     *
     * @param context  Context
     * @param fileUri  File URI of the video file.
     */
    public static void scanMediaUri(Context context, Uri fileUri) {
        // Asks the system media scanner to index this single file URI.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(fileUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Global broadcast. The URIs travel as a Parcelable array under EXTRA_URIS.
     */
    public static void videosAdded(Context context, Uri... uris) {
        Intent intent = new Intent(ACTION_VIDEOS_ADDED);
        intent.putExtra(EXTRA_URIS, uris);
        context.sendBroadcast(intent);
    }

    /**
     * Renders white, centred, word-wrapped text on a transparent width x height bitmap and writes
     * it as PNG to absoluteName. contentCompression is the usable fraction of the width; for
     * example, 1280 x 0.8 gives lines under 1024 px.
     */
    public static void drawText(int width, int height, double contentCompression,
                                String absoluteName, String text,int fontSize, Typeface fontStyle, boolean loop) {
        // ARGB_8888 uses 4 bytes per pixel, so 1920x1080 allocates about 8.3 MB.
        System.gc();
        Bitmap bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        // Prepare canvas
        Canvas c = new Canvas(bitmap);
        // Make background transparent
        c.drawARGB(0, 0, 0, 0);

        // Limit the line width to a fraction of the video width
        int maxWidth = (int)(width *  contentCompression);

        // Prepare text style
        Paint pTxt = new Paint();
        pTxt.setAntiAlias(true);
        pTxt.setTextSize(fontSize);
        pTxt.setTypeface(fontStyle);
        pTxt.setColor(Color.WHITE);

        // Split text into lines so that it doesn't exceed the allowed length
        float textLength[] = new float[]{0};
        ArrayList<String> words = new ArrayList<>();
        // Splits on single spaces, so two spaces in a row produce an empty word.
        words.addAll(Arrays.asList(text.split(" ")));

        String str = "";
        // Text lines
        ArrayList<String> texts = new ArrayList<>();
        // Widths of the text lines
        ArrayList<Float> textsLengths = new ArrayList<>();

        // Break text into lines
        while(!words.isEmpty()) {
            String word = words.remove(0);
            // A word joins the current line only if the line stays strictly narrower than
            // maxWidth.
            if (pTxt.measureText(str + word, 0, (str + word).length())< maxWidth) {
                str += word + " ";
                // The last word falls through so that the final line is emitted.
                if (!words.isEmpty()) {
                    continue;
                }
            }
            else if (str.length() == 0 ) {
                // Word is longer than available length, use
                // parts of the word up to provided length
                int ind = pTxt.breakText(word, true, maxWidth, textLength);
                // breakText returns how many characters fit. The rest is pushed back as the next
                // word.
                str = word.substring(0, ind);
                // Carry over the rest
                words.add(0, word.substring(ind, word.length()));
            }
            else {
                // Carry over the last word
                words.add(0, word);
            }
            // Reached when a word did not fit and was pushed back, or when the input ran out.
            texts.add(str);
            textsLengths.add(pTxt.measureText(str, 0, str.length()));
            str = "";
        }

        // Place text lines to the canvas
        int y = (height - (texts.size() - 1) * fontSize) / 2;
        // The block is centred vertically by baseline, with lines fontSize apart. For example,
        // height 720, 3 lines and size 40 give baselines 320, 360 and 400.
        for (int index = 0; index < texts.size(); index++) {
            c.drawText(texts.get(index), 0, texts.get(index).length(), ((float) width - textsLengths.get(index))/2, y, pTxt);
            // Extra copies are centred on the left and right edges, each cut in half by the
            // border.
            if (loop) {
                c.drawText(texts.get(index), 0, texts.get(index).length(), -textsLengths.get(index)/2, y, pTxt);
                c.drawText(texts.get(index), 0, texts.get(index).length(), width - textsLengths.get(index)/2, y, pTxt);
            }
            y += fontSize;
        }

        // store recycles the bitmap after writing it.
        store(bitmap, new File(absoluteName));
    }

    /**
     * Scales bitmap into the centre of a new width x height canvas. The source is not recycled.
     */
    public static Bitmap resize(Bitmap bitmap, int width, int height, double contentCompression) {

        Rect sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(output);

        double ratio = (double)bitmap.getWidth() / bitmap.getHeight();
        int w;
        int h;
        // A source wider in proportion than the canvas is scaled by width, any other by height, so
        // it fits. For example, a 1000x1000 canvas and compression 0.5 give w 500 for a 400x200
        // source, which then gives h 250.
        if (ratio > (double) width / height) {
            w = (int) (width * contentCompression);
            h = (int) ((double) w / ratio);
        }
        else {
            h = (int) (height * contentCompression);
            w = (int) ((double) h * ratio);
        }

        // Centred rectangle. With the numbers above it spans x 250..750.
        Rect targetRect = new Rect((width - w) / 2,
                (height - h) / 2, (width + w) / 2, (height + h) / 2);

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);

        c.drawBitmap(bitmap, sourceRect, targetRect, p);

        return output;
    }


    /**
     * Returns null only for a null bitmap. Otherwise the path is returned even if writing failed.
     */
    public static String store(Bitmap bm, File file) {
        if (bm == null) {
            return null;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect.
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            // bm is recycled on every path and must not be used by the caller afterwards.
            bm.recycle();
        }

        return file.getPath();

    }


    /**
     * Deletes a directory (or a file) recursively
     * @param fileOrDirectory Directory or file to be deleted
     */
    public static void deleteDir(File fileOrDirectory) {
        // Children are deleted first, because a directory must be empty to delete itself. Delete
        // results are ignored.
        if (fileOrDirectory != null) {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteDir(child);
                }
            }
            fileOrDirectory.delete();
        }
    }

    /**
     * Encodes the passed in bitmap into base64 string.
     *
     * @param image
     *            the bitmap to be encoded
     * @param compressFormat
     *            the format to compress
     * @param quality
     *            the quality to compress
     * @return the encoded base64 string
     */
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat,
                                        int quality) {
        // Base64.DEFAULT inserts line breaks into the output. decodeBase64 accepts them.
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Turns this String containing base64-encoded image data into a Bitmap.
     *
     * @param b64 the base64 string to be decoded
     * @return the decoded bitmap
     */
    public static Bitmap decodeBase64(String b64) {
        // Returns null if the bytes do not decode to an image.
        byte[] decodedBytes = Base64.decode(b64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    /**
     * True only when the active network is Wi-Fi. No active network gives false.
     */
    public static boolean isWifiConnected(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
