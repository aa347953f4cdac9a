/*
 * Checks what VideoPickerActivity's grid shows for videos in the app folder, the media store and
 * the cloud, and how its filters and its sync, remove, download, unsync and delete actions behave
 * on a selection. Tests copy MP4s with fixed modification times, so the grid's newest-first order
 * is known. They open the picker through VideoPickerActivityTest's helpers, enter selection mode
 * from the toolbar, confirm each action's dialog and then read the marks on each cell. Cloud
 * effects are checked directly in StandInCloud's table and object store under the id from mToken.
 * One test holds the background sphere checks in a list and runs them after their row is gone.
 */
package com.tallefen.gallery;

import static com.tallefen.gallery.VideoPickerActivityTest.click;
import static com.tallefen.gallery.VideoPickerActivityTest.dialogTitle;
import static com.tallefen.gallery.VideoPickerActivityTest.grid;
import static com.tallefen.gallery.VideoPickerActivityTest.open;
import static com.tallefen.gallery.VideoPickerActivityTest.placeVideo;
import static com.tallefen.gallery.VideoPickerActivityTest.press;
import static com.tallefen.gallery.VideoPickerActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.amazonaws.standin.StandInCloud;
import com.google.gson.JsonObject;
import com.tallefen.AppRobot;
import com.tallefen.R;
import com.tallefen.engine.mp4format.SphericalDataWriter;
import com.tallefen.engine.mp4format.SphericalVideoV1;
import com.tallefen.engine.utils.FileHelper;
import com.tallefen.lambda.models.TokenModel;
import com.tallefen.lambda.models.VideoModel;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The picker's grid: what it shows of the device's and the cloud's videos, its filters and the
 * actions on a selection, done by GalleryService on the device and the stand-in cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPickerLocalFragmentTest {

    /**
     * The signed-in user's token, set before each test. Its getCognitoId() value keys the cloud
     * rows and object paths checked below.
     */
    private TokenModel mToken;

    @Before
    public void signIn() {
        mToken = AppRobot.signIn("grid@example.com", "secret-pw");
    }

    static File place360(String name) throws Exception {
        return place360(FileHelper.getVideoStorageDir(false), name);
    }

    static File place360(File folder, String name) throws Exception {
        File file = placeVideo(folder, name);
        // Writes spherical metadata into the copied MP4 so the grid marks it as 360.
        // setSpherical(true) is the only property set.
        new SphericalDataWriter().write(file.getPath(), new SphericalVideoV1().setSpherical(true));
        return file;
    }

    /** A camera video the media store indexes: its row, and the file at the row's path. */
    private static void saveToMediaStore(String name) throws Exception {
        // RELATIVE_PATH and DISPLAY_NAME let the media store pick the file path. The DATA column
        // read back says where the file must go.
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        ContentResolver resolver = AppRobot.app().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.Video.VideoColumns.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The insert creates only a row, so the file is written at the row's path. Its parent
            // folder may not exist yet, hence mkdirs.
            File file = new File(cursor.getString(0));
            file.getParentFile().mkdirs();
            // In gridShowsDeviceVideosWithTheirMarks, 1500000000000 falls between the other two
            // times, so the camera video lands at position 1.
            placeVideo(file.getParentFile(), file.getName()).setLastModified(1500000000000L);
        }
    }

    private static View cell(VideoPickerActivity activity, int position, int id) {
        // Lays the grid out again on every call, so the cell reflects the current list.
        return grid(activity).getChildAt(position).findViewById(id);
    }

    @Test
    public void gridShowsDeviceVideosWithTheirMarks() throws Exception {
        // Newest first, the grid holds flat at 0, the media-store video at 1 and sphere at 2.
        File flat = placeVideo(FileHelper.getVideoStorageDir(false), "flat.mp4");
        flat.setLastModified(2000000000000L);
        place360("sphere.mp4").setLastModified(1000000000000L);
        saveToMediaStore("cam.mp4");

        VideoPickerActivity activity = open();
        RecyclerView grid = grid(activity);
        // The count of 3 includes the media-store video along with the two files in the app
        // folder.
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
        // The 2 s test file shows as minutes:seconds.
        assertEquals("0:02", ((android.widget.TextView) cell(activity, 0, R.id.duration)).getText().toString());
        assertEquals(View.GONE, cell(activity, 0, R.id.sphere).getVisibility());
        assertEquals(View.VISIBLE, cell(activity, 2, R.id.sphere).getVisibility());
        assertEquals(View.VISIBLE, cell(activity, 1, R.id.local).getVisibility());
        // Nothing has been synced yet, so no cell shows the remote mark.
        assertEquals(View.GONE, cell(activity, 1, R.id.remote).getVisibility());

        // The clips list reads another folder, so none of these videos appear there and the empty
        // view shows.
        click(activity.findViewById(R.id.clips_item));
        AppRobot.runStartedServices();
        assertEquals(0, grid(activity).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void listShowsOnFirstOpening() throws Exception {
        placeVideo(FileHelper.getVideoStorageDir(false), "known.mp4");
        // The first opening lets the services record the file, and finishing it leaves that row in
        // the gallery.
        open().finish();
        // The next opening shows what the gallery holds before the fetch it starts answers.
        VideoPickerActivity activity = Robolectric.buildActivity(VideoPickerActivity.class).setup().get();
        // This opening runs no services, so the single cell can only come from the row the first
        // opening stored, and the progress bar must already be hidden.
        AppRobot.idle();
        assertEquals(1, grid(activity).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    private static void select(VideoPickerActivity activity, int... positions) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The toolbar's select action must be visible. Choosing it enters selection mode, after
        // which each tap toggles the cell at that grid index.
        assertTrue(toolbar.getMenu().findItem(R.id.action_select).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_select, 0);
        AppRobot.idle();
        for (int position : positions) {
            click(grid(activity).getChildAt(position));
        }
    }

    /** Taps an action of the context bar and confirms the code's dialog with its title. */
    private static void act(VideoPickerActivity activity, int icon, String title) throws Exception {
        // press runs the services the confirmation starts, so callers can check results right
        // after this returns.
        click(activity.findViewById(icon));
        assertEquals(title, dialogTitle());
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void selectedVideosSyncDownloadAndDelete() throws Exception {
        File file = placeVideo(FileHelper.getVideoStorageDir(false), "trip.mp4");
        VideoPickerActivity activity = open();
        StandInCloud cloud = StandInCloud.get(activity);
        String noWifi = activity.getString(R.string.video_picker_sync_title);

        select(activity, 0);
        assertEquals(activity.getResources().getQuantityString(R.plurals.video_picker_videos_selected, 1, 1),
                text(activity, R.id.context_menu_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.icon_sync).getVisibility());
        // Sync adds one row to the files table for this user and uploads the video and a keyframe
        // image.
        act(activity, R.id.icon_sync, noWifi);
        assertEquals(View.VISIBLE, cell(activity, 0, R.id.remote).getVisibility());
        List<JsonObject> rows = cloud.query("files", "user", mToken.getCognitoId());
        assertEquals(1, rows.size());
        // The object key is the user id, then the row id with .mp4. The keyframe key appends
        // -keyframe.jpg to it.
        String key = mToken.getCognitoId() + "/" + rows.get(0).get("id").getAsString() + ".mp4";
        assertTrue(cloud.object(StandInCloud.BUCKET, key).isFile());
        assertTrue(cloud.object(StandInCloud.BUCKET, key + "-keyframe.jpg").isFile());

        select(activity, 0);
        // Remove deletes only the device file: the cell loses its local mark and keeps its remote
        // mark.
        act(activity, R.id.icon_remove, activity.getResources().getQuantityString(R.plurals.video_picker_delete_device_title, 1, 1));
        assertFalse(file.exists());
        assertEquals(View.GONE, cell(activity, 0, R.id.local).getVisibility());
        assertEquals(View.VISIBLE, cell(activity, 0, R.id.remote).getVisibility());

        select(activity, 0);
        // Download saves the cloud copy in the videos folder under the row id, not under the
        // original name trip.mp4.
        act(activity, R.id.icon_save, activity.getString(R.string.video_picker_download_title));
        assertEquals(View.VISIBLE, cell(activity, 0, R.id.local).getVisibility());
        File downloaded = new File(FileHelper.getVideoStorageDir(false), rows.get(0).get("id").getAsString() + ".mp4");
        assertTrue(downloaded.isFile());

        select(activity, 0);
        // Unsync removes both the cloud row and its object and leaves only the downloaded device
        // copy.
        act(activity, R.id.icon_unsync, activity.getResources().getQuantityString(R.plurals.video_picker_delete_sync_title, 1, 1));
        assertTrue(cloud.query("files", "user", mToken.getCognitoId()).isEmpty());
        assertFalse(cloud.object(StandInCloud.BUCKET, key).exists());
        assertEquals(View.GONE, cell(activity, 0, R.id.remote).getVisibility());

        select(activity, 0);
        // Delete removes that last copy, and with no copy left the row leaves the grid.
        act(activity, R.id.icon_delete, activity.getResources().getQuantityString(R.plurals.video_picker_delete_title, 1, 1));
        assertFalse(downloaded.exists());
        assertEquals(0, grid(activity).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void aVideoDeletedBeforeItsSphereCheckRunsIsSkipped() throws Exception {
        placeVideo(FileHelper.getVideoStorageDir(false), "trip.mp4");
        VideoPickerActivity activity = open();
        List<Runnable> checks = new ArrayList<>();
        // Background tasks are collected instead of run, so the test can decide when the sphere
        // check runs.
        ShadowPausedAsyncTask.overrideExecutor(checks::add);
        try {
            // A row whose 360 mark is not known yet: the grid starts a check in the background.
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            // set360(null) marks the row's 360 state as unknown, and binding its cell starts
            // exactly one check, which the size assertion confirms.
            realm.where(VideoModel.class).findFirst().set360(null);
            realm.commitTransaction();
            AppRobot.idle();
            assertEquals(View.VISIBLE, cell(activity, 0, R.id.local).getVisibility());
            assertEquals(1, checks.size());

            // The gallery drops the row before the check runs.
            realm.beginTransaction();
            // The row is deleted and the Realm instance closed before the held check runs. The
            // check must then skip the deleted row, and the grid ends up empty.
            realm.where(VideoModel.class).findFirst().deleteFromRealm();
            realm.commitTransaction();
            realm.close();
            AppRobot.idle();
            for (Runnable check : checks) {
                check.run();
            }
            assertEquals(0, grid(activity).getAdapter().getItemCount());
        } finally {
            // The reset sits in finally so later tests get the normal executor even after a
            // failure.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    /** Picks an entry of the action bar's filter pop-up, as a tap on it does. */
    private static void filter(VideoPickerActivity activity, int position) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_filter).isVisible());
        // Tapping the filter action's view opens a pop-up, and its list is found inside the latest
        // popup window's content.
        click(toolbar.getMenu().findItem(R.id.action_filter).getActionView());
        ListView list = listIn(org.robolectric.Shadows.shadowOf(AppRobot.app()).getLatestPopupWindow().getContentView());
        // The item id is passed along with the position so the call matches what a real tap sends.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        AppRobot.idle();
    }

    private static ListView listIn(View view) {
        // This is a depth-first search for the first ListView. It returns null when there is none,
        // and filter then fails with a NullPointerException.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof test in the loop condition makes a view that is not a ViewGroup end the
        // search at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    @Test
    public void filtersNarrowTheGrid() throws Exception {
        File folder = FileHelper.getVideoStorageDir(false);
        // Sorted as synced at 0, sphere at 1 and cloud at 2. Both synced and cloud are uploaded,
        // then cloud loses its device copy.
        placeVideo(folder, "synced.mp4").setLastModified(3000000000000L);
        place360("sphere.mp4").setLastModified(2000000000000L);
        placeVideo(folder, "cloud.mp4").setLastModified(1000000000000L);
        VideoPickerActivity activity = open();
        select(activity, 0, 2);
        act(activity, R.id.icon_sync, activity.getString(R.string.video_picker_sync_title));
        select(activity, 2);
        act(activity, R.id.icon_remove, activity.getResources().getQuantityString(R.plurals.video_picker_delete_device_title, 1, 1));

        // Entry 0 keeps the two videos with a device copy, with sphere at 1.
        filter(activity, 0);
        assertEquals(2, grid(activity).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, cell(activity, 1, R.id.sphere).getVisibility());
        // Entry 1 keeps the two videos in the cloud. The cloud-only one at 1 shows no local mark.
        filter(activity, 1);
        assertEquals(2, grid(activity).getAdapter().getItemCount());
        assertEquals(View.GONE, cell(activity, 1, R.id.local).getVisibility());
        // Entry 2 keeps only the 360 video.
        filter(activity, 2);
        assertEquals(1, grid(activity).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, cell(activity, 0, R.id.sphere).getVisibility());
        // Choosing entry 2 again clears the filter, and all three videos return.
        filter(activity, 2);
        assertEquals(3, grid(activity).getAdapter().getItemCount());
    }
}
