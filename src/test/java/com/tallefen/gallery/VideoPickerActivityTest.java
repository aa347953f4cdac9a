/*
 * Drives VideoPickerActivity under Robolectric as a signed-in user and checks its lists, the
 * editor launch, picking clips for a movie and the new-movie path. Each test copies a bundled MP4
 * into the app's storage folders and opens the activity through open(), which also runs the
 * services the start queued, so the gallery holds the files before any assertion. Tests then tap
 * views and read cells from the grid laid out by grid(). The dialog helpers read the most recently
 * shown AlertDialog, and press() runs services again because confirming a dialog starts work.
 * VideoPickerLocalFragmentTest reuses these static helpers, so changing them affects both classes.
 */
package com.tallefen.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.tallefen.AppRobot;
import com.tallefen.EditVideoActivityExt;
import com.tallefen.MovieActivityExt;
import com.tallefen.R;
import com.tallefen.engine.utils.FileHelper;
import com.tallefen.gopro.controller.GoproWizardFragment;
import com.tallefen.utils.MovieListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The picker as a signed-in user runs it: its lists, opening an item, picking clips for a movie and
 * starting a new movie, with GalleryService filling Realm from the device and the stand-in cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPickerActivityTest {

    @Before
    public void signIn() {
        // Runs before every test, so each test starts with a signed-in user.
        AppRobot.signIn("picker@example.com", "secret-pw");
    }

    /** A copy of the 2 s flat test MP4 where the app keeps videos, clips or movies. */
    static File placeVideo(File folder, String name) throws Exception {
        // REPLACE_EXISTING lets a name be placed again without failing. The copy gets the current
        // modification time, so callers that need a fixed grid order set it afterwards.
        File file = new File(folder, name);
        // The resource is read from the test classpath. If it is missing, in is null and the copy
        // throws.
        try (InputStream in = VideoPickerActivityTest.class.getResourceAsStream("/media/flat.mp4")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Starts the picker, lets GalleryService answer and the grid draw. */
    static VideoPickerActivity open(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume, and the following call runs
        // the services that start queued.
        VideoPickerActivity activity = Robolectric.buildActivity(VideoPickerActivity.class, intent).setup().get();
        AppRobot.runStartedServices();
        return activity;
    }

    static VideoPickerActivity open() throws Exception {
        return open(new Intent(AppRobot.app(), VideoPickerActivity.class));
    }

    static RecyclerView grid(Activity activity) {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.movie_grid);
        // A Robolectric activity is not laid out by itself, so the grid is measured and laid out
        // at a fixed 1080 by 1920 pixels before getChildAt can return cells. Call this again after
        // every list change, as the tests do, so the children match the current adapter.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    static String text(Activity activity, int id) {
        // The cast is unchecked: the id must name a TextView, or a ClassCastException ends the
        // test.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A tap; the idle lets ButterKnife's click debouncing take the next tap. */
    static void click(View view) {
        // performClick returns false when no click listener is attached, so the assertion catches
        // a view that does not react to taps.
        assertTrue(view.performClick());
        AppRobot.idle();
    }

    static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This fails if no dialog has been shown yet, and the cast assumes the picker uses the
        // support AlertDialog.
        assertNotNull(dialog);
        return (AlertDialog) dialog;
    }

    static String dialogTitle() {
        // alertTitle is the title view inside the support AlertDialog layout.
        return ((TextView) latestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    static void press(int button) throws Exception {
        // button is one of the DialogInterface.BUTTON_ constants. After the tap, the services the
        // choice started are run so their effect shows in the next assertion.
        click(latestDialog().getButton(button));
        AppRobot.runStartedServices();
    }

    @Test
    public void drawerBottomBarAndTabsSwitchTheList() throws Exception {
        VideoPickerActivity activity = open();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.toolbar_tabs_container);
        // The picker opens on the videos list, which shows the tabs and hides the add button.
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.add).getVisibility());

        ((NavigationView) activity.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.action_clips, 0);
        // Choosing clips in the drawer swaps the list and hides the tabs. Services run so the new
        // list can load.
        AppRobot.runStartedServices();
        assertEquals("CLIPS", text(activity, R.id.toolbar_item_title));
        assertEquals(View.GONE, tabs.getVisibility());

        // movies_item and videos_item are the bottom-bar way to switch lists. Of the lists visited
        // here, only the movies list shows add.
        click(activity.findViewById(R.id.movies_item));
        AppRobot.runStartedServices();
        assertEquals("MOVIES", text(activity, R.id.toolbar_item_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add).getVisibility());

        click(activity.findViewById(R.id.videos_item));
        AppRobot.runStartedServices();
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_items_container).getVisibility());

        // The second tab replaces the list with GoproWizardFragment. The idle lets the fragment
        // transaction commit before the check.
        tabs.getTabAt(1).select();
        AppRobot.idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_container) instanceof GoproWizardFragment);
    }

    @Test
    public void onlyTheShownListTakesDrawerEvents() throws Exception {
        VideoPickerActivity activity = open();
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.left_drawer);
        // Visits all three lists through the drawer, so each list fragment is created and then
        // replaced.
        for (int item : new int[] {R.id.action_clips, R.id.action_movies, R.id.action_videos}) {
            drawer.getMenu().performIdentifierAction(item, 0);
            AppRobot.runStartedServices();
        }
        // mListeners is the drawer layout's private listener list, read by reflection. Only the
        // fragment now in content_container may remain in it, so a replaced list that stays
        // registered makes the equality fail.
        List<?> listeners = ReflectionHelpers.getField(activity.findViewById(R.id.drawer_layout), "mListeners");
        List<Object> lists = new ArrayList<>();
        for (Object listener : listeners) {
            if (listener instanceof VideoPickerLocalFragment) lists.add(listener);
        }
        assertEquals(Arrays.asList(activity.getFragmentManager().findFragmentById(R.id.content_container)), lists);
    }

    @Test
    public void tapOpensTheEditorWithTheVideo() throws Exception {
        // The tests use getVideoStorageDir(false) for the videos list and true for the clips list.
        File video = placeVideo(FileHelper.getVideoStorageDir(false), "tap.mp4");
        VideoPickerActivity activity = open();
        // Outside selection mode, a plain tap opens the editor instead of selecting the cell.
        click(grid(activity).getChildAt(0));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditVideoActivityExt.class.getName(), started.getComponent().getClassName());
        assertEquals("file://" + video.getAbsolutePath(), started.getStringExtra("input"));
        assertEquals(video.getAbsolutePath(), started.getStringExtra("data"));
        assertFalse(started.getBooleanExtra("is_clip", true));
        assertFalse(started.getBooleanExtra("is_movie", true));
        // bitmap is a Base64 string, and decoding it must give a non-null result.
        assertNotNull(FileHelper.decodeBase64(started.getStringExtra("bitmap")));
    }

    @Test
    public void pickingClipsForAMovieReturnsTheirPathsAndIds() throws Exception {
        // The later modification time puts clip.mp4 at position 0 and cloud.mp4 at position 1.
        File clip = placeVideo(FileHelper.getVideoStorageDir(true), "clip.mp4");
        clip.setLastModified(2000000000000L);
        placeVideo(FileHelper.getVideoStorageDir(true), "cloud.mp4").setLastModified(1000000000000L);
        // The older clip is kept only in the cloud.
        VideoPickerActivity clips = open(new Intent(AppRobot.app(), VideoPickerActivity.class).putExtra("current_video_type", "clips"));
        // A long press starts selection and the tap selects cell 1. Sync uploads it, then remove
        // deletes its device copy.
        grid(clips).getChildAt(1).performLongClick();
        click(grid(clips).getChildAt(1));
        click(clips.findViewById(R.id.icon_sync));
        press(DialogInterface.BUTTON_POSITIVE);
        grid(clips).getChildAt(1).performLongClick();
        click(grid(clips).getChildAt(1));
        click(clips.findViewById(R.id.icon_remove));
        press(DialogInterface.BUTTON_POSITIVE);
        // The cloud-only row's id is read from the cell's ViewHolder tag. The picker must return
        // this value under input_remote.
        String cloudId = ((MovieListAdapter.ViewHolder) grid(clips).getChildAt(1).getTag()).mVideoData.getId();

        Intent intent = new Intent(AppRobot.app(), VideoPickerActivity.class)
                .putExtra("current_video_type", "selection").putExtra(VideoPickerActivity.PREVIOUS_SELECTED_NUM, 2);
        VideoPickerActivity activity = open(intent);
        // In selection mode with PREVIOUS_SELECTED_NUM set to 2, the context bar first shows the
        // select-clips prompt.
        assertEquals(activity.getString(R.string.video_picker_select_clips), text(activity, R.id.context_menu_text));

        // In selection mode taps select cells instead of opening them. The label counts only the 2
        // clips picked now, and startsWith allows further text after the count.
        click(grid(activity).getChildAt(0));
        click(grid(activity).getChildAt(1));
        assertTrue(text(activity, R.id.context_menu_text).startsWith(
                activity.getResources().getQuantityString(R.plurals.video_picker_clips_selected, 2, 2)));
        click(activity.findViewById(R.id.icon_import));

        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("file://" + clip.getAbsolutePath(), result.getStringArrayListExtra("input").get(0));
        assertEquals(cloudId, result.getStringArrayListExtra("input_remote").get(0));
    }

    @Test
    public void newMovieNeedsClips() throws Exception {
        Intent movies = new Intent(AppRobot.app(), VideoPickerActivity.class).putExtra("current_video_type", "movies");
        VideoPickerActivity activity = open(movies);
        // With no clips stored, add shows a dialog instead of starting a movie.
        click(activity.findViewById(R.id.add));
        AppRobot.idle();
        assertEquals(activity.getString(R.string.movie_no_clips_dialog_title),
                dialogTitle());
        press(DialogInterface.BUTTON_POSITIVE);

        placeVideo(FileHelper.getVideoStorageDir(true), "clip.mp4");
        ((NavigationView) activity.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.action_clips, 0);
        // Once a clip file exists, visiting the clips list lets its services record it, and back
        // on movies add starts MovieActivityExt.
        AppRobot.runStartedServices();
        ((NavigationView) activity.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.action_movies, 0);
        AppRobot.runStartedServices();
        click(activity.findViewById(R.id.add));
        assertEquals(MovieActivityExt.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static VideoPickerActivity selection(int previouslySelected, Boolean only360) throws Exception {
        Intent intent = new Intent(AppRobot.app(), VideoPickerActivity.class).putExtra("current_video_type", "selection")
                .putExtra(VideoPickerActivity.PREVIOUS_SELECTED_NUM, previouslySelected);
        if (only360 != null) {
            intent.putExtra(VideoPickerActivity.IS_360_ONLY, only360);
        }
        return open(intent);
    }

    private static String selected(Activity activity, int count) {
        // Gives the text the context bar is expected to start with: the prompt for 0, otherwise
        // the plural count string.
        return count == 0 ? activity.getString(R.string.video_picker_select_clips)
                : activity.getResources().getQuantityString(R.plurals.video_picker_clips_selected, count, count);
    }

    @Test
    public void movieSelectionHoldsItsLimits() throws Exception {
        File clips = FileHelper.getVideoStorageDir(true);
        // Newest first, the grid order is flat1 at 0, flat2 at 1 and sphere at 2.
        placeVideo(clips, "flat1.mp4").setLastModified(3000000000000L);
        placeVideo(clips, "flat2.mp4").setLastModified(2000000000000L);
        VideoPickerLocalFragmentTest.place360(clips, "sphere.mp4").setLastModified(1000000000000L);

        // At most 30 parts, with those already in the movie.
        VideoPickerActivity activity = selection(29, null);
        // 29 clips are already in the movie and 29 + 1 = 30, so after one pick cell 1 is drawn at
        // half alpha and a tap on it leaves the count at 1.
        click(grid(activity).getChildAt(0));
        assertEquals(0.5f, grid(activity).getChildAt(1).findViewById(R.id.container).getAlpha(), 0f);
        click(grid(activity).getChildAt(1));
        assertTrue(text(activity, R.id.context_menu_text).startsWith(selected(activity, 1)));

        // No mix of 360 and flat clips.
        activity = selection(0, null);
        // After a flat clip is picked, the 360 clip at 2 is dimmed and its tap is ignored. The
        // flat clip at 1 can still be added, giving 2.
        click(grid(activity).getChildAt(0));
        assertEquals(0.5f, grid(activity).getChildAt(2).findViewById(R.id.container).getAlpha(), 0f);
        click(grid(activity).getChildAt(2));
        click(grid(activity).getChildAt(1));
        assertTrue(text(activity, R.id.context_menu_text).startsWith(selected(activity, 2)));

        // A 360 movie takes only 360 clips.
        activity = selection(0, true);
        // With IS_360_ONLY set, the flat clip at 0 starts dimmed and tapping it keeps the prompt.
        // The sphere clip at 2 can be picked.
        assertEquals(0.5f, grid(activity).getChildAt(0).findViewById(R.id.container).getAlpha(), 0f);
        click(grid(activity).getChildAt(0));
        assertEquals(selected(activity, 0), text(activity, R.id.context_menu_text));
        click(grid(activity).getChildAt(2));
        assertTrue(text(activity, R.id.context_menu_text).startsWith(selected(activity, 1)));
    }
}
