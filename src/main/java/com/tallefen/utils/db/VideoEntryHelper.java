/*
 * Stores video metadata (path, size, name, duration, host, port) in a local SQLite table and turns
 * rows back into VideoEntry objects. The helper creates the table and rebuilds it on any version
 * change. The static methods take a database the caller has already opened through the helper.
 * Entries are written by insert, usually in batches by InsertManyTask inside one transaction. They
 * are read either all at once through allEntries or, through durations, as stored durations
 * matched by path, size and host.
 */
package com.tallefen.utils.db;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.tallefen.UnclipApplication;
import com.tallefen.gopro.model.VideoEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VideoEntryHelper extends SQLiteOpenHelper {
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";
    private static final String TAG = VideoEntryHelper.class.getName();
    /**
     * Rows are unique per host, port, path and name, so inserting the same four values replaces
     * the old row and refreshes its size and duration instead of adding a duplicate. SQLite treats
     * NULLs as distinct in UNIQUE constraints, so rows whose host is null never replace each
     * other.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + VideoEntryTable.TABLE_NAME + " (" +
            VideoEntryTable._ID + " INTEGER PRIMARY KEY," +
            VideoEntryTable.COLUMN_NAME_PATH + TEXT_TYPE + COMMA_SEP +
            VideoEntryTable.COLUMN_NAME_SIZE + TEXT_TYPE + COMMA_SEP +
            VideoEntryTable.COLUMN_NAME_NAME + INTEGER_TYPE + COMMA_SEP +
            VideoEntryTable.COLUMN_NAME_DURATION + INTEGER_TYPE + COMMA_SEP +
            VideoEntryTable.COLUMN_NAME_HOST + TEXT_TYPE + COMMA_SEP +
            VideoEntryTable.COLUMN_NAME_PORT + INTEGER_TYPE + COMMA_SEP +
            VideoEntryTable.COLUMN_NAME_CREATED + " DATETIME DEFAULT CURRENT_TIMESTAMP" + COMMA_SEP +
            "UNIQUE(" + VideoEntryTable.COLUMN_NAME_HOST + COMMA_SEP +
                        VideoEntryTable.COLUMN_NAME_PORT + COMMA_SEP +
                        VideoEntryTable.COLUMN_NAME_PATH + COMMA_SEP +
                        VideoEntryTable.COLUMN_NAME_NAME + ") ON CONFLICT REPLACE" +
            ")";
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + VideoEntryTable.TABLE_NAME;

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "VideoMetadata.db";

    public VideoEntryHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }
    /**
     * Any version change, up or down, drops the table and recreates it empty, so every stored row
     * is lost.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discard all stored data and recreate the table
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }
    /**
     * Without this override SQLiteOpenHelper throws on a downgrade; sending it here rebuilds the
     * table instead.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Writes one entry and returns the new row id. SQLiteDatabase.insert reports a failure by
     * returning -1 rather than by throwing.
     */
    public static long insert(SQLiteDatabase db, VideoEntry entry){
        ContentValues values = new ContentValues();
        // Only durations above -1 are stored; otherwise the column stays NULL. Because NULL != -1
        // is not true in SQL, durations() never matches such rows.
        if (-1 < entry.getDuration()) {
            values.put(VideoEntryTable.COLUMN_NAME_DURATION, entry.getDuration());
        }
        values.put(VideoEntryTable.COLUMN_NAME_HOST, entry.getHost());
        values.put(VideoEntryTable.COLUMN_NAME_PORT, entry.getPort());
        values.put(VideoEntryTable.COLUMN_NAME_NAME, entry.getName());
        // Path segments are joined with "/", so [DCIM, 100GOPRO] becomes "DCIM/100GOPRO".
        // videoEntryFromCursor splits them back on the same separator.
        values.put(VideoEntryTable.COLUMN_NAME_PATH, TextUtils.join("/", entry.getPath()));
        values.put(VideoEntryTable.COLUMN_NAME_SIZE, entry.getSizeKilobytes());
        return db.insert(VideoEntryTable.TABLE_NAME, null, values);
    }

    /**
     * The cursor's current row must contain all six columns read below, because getColumnIndex
     * gives -1 for a missing column.
     */
    private static VideoEntry videoEntryFromCursor(Cursor c) {
        String path = c.getString(c.getColumnIndex(VideoEntryTable.COLUMN_NAME_PATH));
        return new VideoEntry(
                getString(c, VideoEntryTable.COLUMN_NAME_NAME),
                Arrays.asList(path.split("/")),
                getLong(c, VideoEntryTable.COLUMN_NAME_SIZE),
                getLong(c, VideoEntryTable.COLUMN_NAME_DURATION),
                getString(c, VideoEntryTable.COLUMN_NAME_HOST),
                getInt(c, VideoEntryTable.COLUMN_NAME_PORT)
        );
    }

    public static List<VideoEntry> allEntries(SQLiteDatabase db) {
        List<VideoEntry> entries = videoEntriesFromCursor(
                db.query(
                        VideoEntryTable.TABLE_NAME,
                        null,
                        null, // selection
                        null, // selectionArgs
                        null, // group by
                        null, // having
                        null,
                        null
                )
        );
        Log.d(TAG, "Database contains " + entries.size() + " entries");
        return entries;
    }

    /**
     * Moves the cursor from its current position to the end and then closes it, so pass a fresh
     * cursor and don't use it afterwards.
     */
    private static List<VideoEntry> videoEntriesFromCursor(Cursor c) {
        List<VideoEntry> entries = new ArrayList<>();
        while (c.moveToNext()) {
            entries.add(videoEntryFromCursor(c));
        }
        c.close();
        return entries;
    }

    /**
     * These look the column up by name on every call and read the current row, so the cursor must
     * already be positioned on a row.
     */
    public static String getString(Cursor c, String cn){
        return c.getString(c.getColumnIndex(cn));
    }
    public static Long getLong(Cursor c, String cn){
        return c.getLong(c.getColumnIndex(cn));
    }
    public static Integer getInt(Cursor c, String cn){
        return c.getInt(c.getColumnIndex(cn));
    }

    /**
     * Builds one selection that joins a parenthesised clause per entry with OR, plus an argument
     * array in placeholder order. For path [DCIM, 100GOPRO], size 512 and host "h", it adds "(path
     * = ? AND size = ? AND duration != -1 AND host = ?)" with the args "DCIM/100GOPRO", "512" and
     * "h".
     */
    private static Pair<String, String[]> durationWhere(Set<VideoEntry> entries) {
        List<String> where = new ArrayList<>();
        List<String> args = new ArrayList<>();
        for (VideoEntry e: entries) {
            String w = VideoEntryTable.COLUMN_NAME_PATH + " = ? AND "+
                       VideoEntryTable.COLUMN_NAME_SIZE + " = ? AND " +
                       VideoEntryTable.COLUMN_NAME_DURATION + " != -1";
            args.add(TextUtils.join("/", e.getPath()));
            args.add(String.valueOf(e.getSizeKilobytes()));
            // "host = NULL" is never true in SQL, so IS NULL is written instead and no argument is
            // added, which keeps placeholders and args aligned.
            if (e.getHost() == null) {
                w += " AND " + VideoEntryTable.COLUMN_NAME_HOST + " IS NULL";
            } else {
                w += " AND " + VideoEntryTable.COLUMN_NAME_HOST + " = ?";
                args.add(e.getHost());
            }
            where.add("(" + w + ")");
        }
        return new Pair<>(
                TextUtils.join(" OR ", where),
                args.toArray(new String[args.size()])
        );
    }


    /**
     * Returns the stored duration for each given entry that has a matching row; entries without a
     * match are left out of the map. Each row is tied back to its entry by rebuilding "/path/name"
     * and looking that up among the entries' getAbsolutePath() values.
     */
    public static Map<VideoEntry, Long> durations(SQLiteDatabase db, Set<VideoEntry> entries) {
        Pair<String, String[]> where = durationWhere(entries);
        Cursor c = db.query(
                VideoEntryTable.TABLE_NAME,
                new String[] {
                        VideoEntryTable.COLUMN_NAME_DURATION,
                        VideoEntryTable.COLUMN_NAME_PATH,
                        VideoEntryTable.COLUMN_NAME_NAME
                },
                where.first,
                where.second,
                null,
                null,
                null
        );
        Map<String, VideoEntry> pathToEntry = new HashMap<>();
        for (VideoEntry e: entries) {
            pathToEntry.put(e.getAbsolutePath(), e);
        }
        Map<VideoEntry, Long> entryToDuration = new HashMap<>();
        while (c.moveToNext()) {
            // Path "DCIM/100GOPRO" and name "GOPR0001.MP4" give "/DCIM/100GOPRO/GOPR0001.MP4".
            // This string must equal the entry's getAbsolutePath() for the lookup to find it.
            String path = "/" + getString(c, VideoEntryTable.COLUMN_NAME_PATH) + "/"
                    + getString(c, VideoEntryTable.COLUMN_NAME_NAME);
            entryToDuration.put(
                    pathToEntry.get(path),
                    getLong(c, VideoEntryTable.COLUMN_NAME_DURATION)
            );
        }
        c.close();
        return entryToDuration;
    }

    public abstract static class VideoEntryTable implements BaseColumns {
        public static final String TABLE_NAME = "video_metadata";
        public static final String COLUMN_NAME_PATH = "path";
        public static final String COLUMN_NAME_SIZE = "size";
        public static final String COLUMN_NAME_DURATION = "duration";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_HOST = "host";
        public static final String COLUMN_NAME_PORT = "port";
        public static final String COLUMN_NAME_CREATED = "created";
    }

    /**
     * Inserts the given entries on a background thread, using the helper that the application
     * holds.
     */
    public static class InsertManyTask extends AsyncTask<VideoEntry, Void, Void> {
        private final VideoEntryHelper helper;

        public InsertManyTask(Application app) {
            this.helper = ((UnclipApplication) app).getVideoEntryHelper();
        }

        @Override
        protected Void doInBackground(VideoEntry... videoEntries) {
            SQLiteDatabase db = this.helper.getWritableDatabase();
            // A single transaction commits the whole batch at once. setTransactionSuccessful must
            // run before endTransaction, or every insert is rolled back.
            db.beginTransaction();
            for (VideoEntry e: videoEntries) {
                VideoEntryHelper.insert(db, e);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            return null;
        }
    }
}
