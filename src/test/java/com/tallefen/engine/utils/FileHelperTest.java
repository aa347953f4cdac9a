/*
 * Tests how FileHelper resolves document URIs handed out by the downloads and media document
 * authorities, and how it fits a bitmap into a frame. setUp registers content providers for
 * MediaStore and for both document authorities. The media store provider answers one video row,
 * and the document providers answer rows of nulls. Only a media document typed as video therefore
 * yields a file path and a media id.
 */
package com.tallefen.engine.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.tallefen.AppRobot;
import com.tallefen.engine.clip.SaveClipTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Document URIs as the system's pickers hand them out, and the fit of an image into a frame.
 */
@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {

    /**
     * Authorities of the downloads and media documents providers; each gets a Documents provider
     * in setUp.
     */
    private static final String DOWNLOADS = "com.android.providers.downloads.documents";
    private static final String MEDIA = "com.android.providers.media.documents";

    /** The media store's video table: video 5 is a file on the card. */
    public static class Videos extends SaveClipTest.MediaStoreProvider {
        /**
         * Answers a row only for the external video table when the first selection argument is
         * "5"; any other query gets an empty cursor with the _ID and DATA columns.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
            if (MediaStore.Video.Media.EXTERNAL_CONTENT_URI.equals(uri) && "5".equals(args[0])) {
                cursor.addRow(new Object[]{5, "/sdcard/Movies/five.mp4"});
            }
            return cursor;
        }
    }

    /** A documents provider, which keeps no file path for its documents. */
    public static class Documents extends Videos {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Builds the cursor from whatever projection was asked for and adds one row of nulls,
            // so any path column read from it is null.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[projection.length]);
            return cursor;
        }
    }

    @Before
    public void setUp() {
        // The video table lives under the MediaStore authority, so lookups by media id reach
        // Videos.
        Robolectric.buildContentProvider(Videos.class).create(MediaStore.AUTHORITY);
        // Each document authority gets a provider plus a package manager entry whose intent filter
        // carries DocumentsContract.PROVIDER_INTERFACE, the action by which a documents provider
        // is recognised.
        for (String authority : new String[]{DOWNLOADS, MEDIA}) {
            Robolectric.buildContentProvider(Documents.class).create(authority);
            ProviderInfo info = new ProviderInfo();
            info.authority = authority;
            info.packageName = authority;
            info.name = authority + ".Provider";
            shadowOf(AppRobot.app().getPackageManager()).addOrUpdateProvider(info);
            shadowOf(AppRobot.app().getPackageManager()).addIntentFilterForProvider(
                    new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        }
    }

    @Test
    public void onlyVideoDocumentsAreLookedUpInTheVideoTable() {
        // The id "video:5" carries a type and a number: the type sends the lookup to the video
        // table and the number 5 matches the row Videos returns.
        Uri video = DocumentsContract.buildDocumentUri(MEDIA, "video:5");
        assertEquals("/sdcard/Movies/five.mp4", FileHelper.getPath(AppRobot.app(), video));
        assertEquals(5, FileHelper.getMediaIdFromUri(AppRobot.app(), video));

        // a download's document id has no type, and an image is not video 5
        for (String id : new String[]{"42", "image:5"}) {
            // "42" has no colon and goes to the downloads authority; "image:5" goes to the media
            // authority.
            Uri document = DocumentsContract.buildDocumentUri(id.contains(":") ? MEDIA : DOWNLOADS, id);
            // Neither URI is rewritten, neither yields a path (the Documents row is null), and the
            // media id falls back to 0.
            assertEquals(document, FileHelper.getFileUri(AppRobot.app(), document));
            assertNull(FileHelper.getPath(AppRobot.app(), document));
            assertEquals(0, FileHelper.getMediaIdFromUri(AppRobot.app(), document));
        }
    }

    /**
     * Native graphics mode makes the bitmaps hold real pixels, so getPixel reads what resize drew.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void resizeFitsTallAndWideImagesInsideTheFrame() {
        Bitmap tall = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.WHITE);
        // A 100x200 image in a 400x200 frame at 1.0 is limited by height, so it stays 200 high and
        // 100 wide. The middle column x 200 is covered and x 50 lies in a transparent side margin.
        Bitmap fitted = FileHelper.resize(tall, 400, 200, 1.0);
        assertEquals(Color.WHITE, fitted.getPixel(200, 100));
        assertEquals(Color.TRANSPARENT, fitted.getPixel(50, 100));

        Bitmap wide = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.WHITE);
        // A 400x100 image in the same frame is limited by width, so it stays 400 wide and 100
        // high. Row y 100 is covered and y 20 lies in a transparent band above it.
        fitted = FileHelper.resize(wide, 400, 200, 1.0);
        assertEquals(Color.WHITE, fitted.getPixel(50, 100));
        assertEquals(Color.TRANSPARENT, fitted.getPixel(200, 20));
    }
}
