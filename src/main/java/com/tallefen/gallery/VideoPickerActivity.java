/*
 * Hosts the video browser: a drawer, tabs and an optional bottom bar pick a video category, and
 * one content fragment at a time shows that category. onCreate binds views and picks the first
 * category from the intent, saved state or a default. setVideosType builds the fragment for a
 * category, swaps it in, and registers it for drawer events and selection callbacks. Fragments
 * report selection through onSelectionUpdated and onMenuVisibilityUpdated, which drive the context
 * menu's title, colour and action icons. Context menu clicks go to mContextMenuActionListener,
 * which must be set before those icons are tapped. The GoPro wizard fragment calls back into
 * onSuccess to show a remote list.
 */
package com.tallefen.gallery;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.tallefen.IntercomWrapper;
import com.tallefen.LandingActivity;
import com.tallefen.LearnAboutActivity;
import com.tallefen.R;
import com.tallefen.SelectionStateUpdateListener;
import com.tallefen.UnclipApplication;
import com.tallefen.engine.BaseActivity;
import com.tallefen.engine.UnplayableSourceException;
import com.tallefen.engine.utils.AnalyticsHelper;
import com.tallefen.engine.utils.TimeHelper;
import com.tallefen.engine.utils.UiVisibilityHelper;
import com.tallefen.engine.utils.UnclipAlertDialogFragment;
import com.tallefen.gopro.controller.GoproWizardFragment;
import com.tallefen.gopro.model.VideoEntry;
import com.tallefen.gopro.util.GoproDiskUtil;
import com.tallefen.lambda.GalleryService;
import com.tallefen.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoPickerActivity extends BaseActivity
  implements NavigationView.OnNavigationItemSelectedListener, GoproWizardFragment.GoproWizardListener,
             SelectionStateUpdateListener, View.OnClickListener, TabLayout.OnTabSelectedListener,
             BottomNavigationBar.OnItemSelectedListener {

  /**
   * Request code checked in onActivityResult.
   */
  public static final int EDIT_VIDEO_REQUEST = 0;
  /**
   * Intent extra read in onCreate and passed to the "selection" fragment.
   */
  public static final String PREVIOUS_SELECTED_NUM = "num_selected";
  /**
   * Intent extra read as a Boolean in onCreate and passed to the "selection" fragment.
   */
  public static final String IS_360_ONLY = "is_360";
  /**
   * Keys of the categories map in updateContextMenuVisibility, each choosing one action icon.
   * CATEGORY_REMOVE and any other unlisted key fall to the remove icon.
   */
  public static final int CATEGORY_SAVE = 1;
  public static final int CATEGORY_REMOVE = 2;
  public static final int CATEGORY_SYNC = 3;
  public static final int CATEGORY_UNSYNC = 4;

  @BindView(R.id.drawer_layout) DrawerLayout mDrawerLayout;
  @BindView(R.id.appbar) AppBarLayout mAppBar;
  @BindView(R.id.toolbar) Toolbar mToolbar;
  @BindView(R.id.toolbar_item_title) TextView mToolbarTitle;
  @BindView(R.id.toolbar_tabs_container) TabLayout mTabLayout;
  @BindView(R.id.context_menu) View mContextMenu;
  @BindView(R.id.left_drawer) NavigationView mLeftDrawer;
  @BindView(R.id.context_menu_text) TextView mContextMenuText;
  @BindView(R.id.icon_download) View mDownloadIcon;
  @BindView(R.id.icon_delete) View mDeleteIcon;
  @BindView(R.id.icon_remove) TextView mRemoveIcon;
  @BindView(R.id.icon_save) TextView mSaveIcon;
  @BindView(R.id.icon_unsync) TextView mUnsyncIcon;
  @BindView(R.id.icon_sync) TextView mSyncIcon;
  @BindView(R.id.icon_import) TextView mImportIcon;
  @BindView(R.id.add) View mAddButton;
  /**
   * May be null when the current layout has no bottom bar, so every use is null-checked.
   */
  @Nullable @BindView(R.id.bottom_navigation_bar) BottomNavigationBar mBottomNavigationBar;

  private ActionBarDrawerToggle mToggle;
  /**
   * One of "all_videos", "gopro_videos", "clips", "movies" or "selection". It is set only after a
   * fragment swap succeeds, and it is saved in onSaveInstanceState.
   */
  private String mCurrentVideoType;
  private DrawerEventsAdapter mDrawerEventAdapter;
  /**
   * The fragment currently shown. It is replaced by setVideosType and by onSuccess.
   */
  private Fragment mFragment;
  /**
   * Stays null until setContextMenuActionListener is called. The onCtx* handlers and onAddClicked
   * call it without a check.
   */
  private ContextMenuActionListener mContextMenuActionListener;
  private boolean mIsPortrait;
  private boolean mIsTablet;
  /**
   * Boxed so that null can mean the extra was absent.
   */
  private Boolean mIs360Only;
  private int mPrevSelectedNum;

  public void setContextMenuActionListener(ContextMenuActionListener listener) {
    mContextMenuActionListener = listener;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    UnclipApplication app = (UnclipApplication) getApplicationContext();
    // Initialises the local database client for the stored user before any content fragment is
    // created.
    app.initLocalDbClient(PrefsHelper.readUser(app));
    setContentView(R.layout.activity_video_picker);
    ButterKnife.bind(this);
    mIsPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    mIsTablet = getResources().getBoolean(R.bool.isTablet);
    // mHideStatusBar is true only in landscape on a non-tablet.
    mHideStatusBar = !mIsPortrait && !mIsTablet;
    setSupportActionBar(mToolbar);
    //noinspection ConstantConditions
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    //noinspection ConstantConditions
    getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
    //noinspection ConstantConditions
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    // The built-in drawer indicator is turned off, so the toolbar shows the custom menu icon. Taps
    // on that icon reach onClick, which toggles the drawer.
    mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, 0, 0);
    mToggle.setDrawerIndicatorEnabled(false);
    mToggle.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
    mToggle.setToolbarNavigationClickListener(this);
    mLeftDrawer.setNavigationItemSelectedListener(this);
    mDrawerEventAdapter = new DrawerEventsAdapter(this);
    mDrawerLayout.addDrawerListener(mToggle);
    mDrawerLayout.addDrawerListener(mDrawerEventAdapter);
    mToggle.syncState();
    // Only below Lollipop, a new layout is requested each time the app bar returns to offset 0,
    // unless a layout pass is already running.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      mAppBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
        @Override public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
          if (verticalOffset == 0 && !mAppBar.isInLayout()) {
            mAppBar.requestLayout();
          }
        }
      });
    }
    Typeface sofia = Typeface.createFromAsset(getAssets(), "SofiaProBold.otf");
    mToolbarTitle.setTypeface(sofia);
    Intent intent = getIntent();
    if (intent != null && intent.hasExtra(IS_360_ONLY)) {
      mIs360Only = (Boolean) intent.getSerializableExtra(IS_360_ONLY);
    }
    if (intent != null && intent.hasExtra(PREVIOUS_SELECTED_NUM)) {
      mPrevSelectedNum = intent.getIntExtra(PREVIOUS_SELECTED_NUM, 0);
    }
    // The intent extra wins even on recreation; saved state is read only when there is no such
    // extra and a bundle exists. For example, a restart from a saved "clips" state with no intent
    // extra resumes "clips", while a fresh start goes to "all_videos".
    if (intent != null && intent.hasExtra("current_video_type")) {
      setVideosType(intent.getStringExtra("current_video_type"));
    } else if (savedInstanceState == null) {
      setVideosType("all_videos");
    } else {
      setVideosType(savedInstanceState.getString("current_video_type"));
    }
    // In selection mode the drawer is locked closed, so the category cannot be changed.
    if ("selection".equals(mCurrentVideoType)) {
      mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
    // The first call does not animate. The menu is shown only in selection mode, where it shows
    // the zero-selection title.
    updateContextMenuVisibility(false, "selection".equals(mCurrentVideoType), 0, null, 0L);
    // Moves the second tab's custom view down by the indicator height, so it starts out drawn as
    // unselected.
    onTabUnselected(mTabLayout.getTabAt(1));
    changeTabsFont(sofia);
    // Registered after setVideosType on purpose. The tab select() calls made there then do not
    // reach onTabSelected, which would call setVideosType a second time and send an analytics
    // event.
    mTabLayout.setOnTabSelectedListener(this);
    if (mBottomNavigationBar != null) {
      mBottomNavigationBar.setOnItemSelectedListener(this);
    }
  }

  /**
   * Every tab must have a custom view containing a TextView with id text1, or this loop fails.
   */
  private void changeTabsFont(Typeface typeface) {
    for (int i=0; i<mTabLayout.getTabCount(); i++) {
      ((TextView) mTabLayout.getTabAt(i).getCustomView().findViewById(android.R.id.text1)).setTypeface(typeface);
    }
  }

  /**
   * Position 0 maps to all videos and position 1 to GoPro. Any other position switches nothing and
   * sends an empty event label.
   */
  @Override public void onTabSelected(TabLayout.Tab tab) {
    String eventLabel = "";
    if (tab.getCustomView() != null) {
      tab.getCustomView().setTranslationY(0);
    }
    switch (tab.getPosition()) {
      case 0: eventLabel = "drawer_all_videos"; setVideosType("all_videos"); break;
      case 1: eventLabel = "drawer_gopro"; setVideosType("gopro_videos"); break;
    }
    AnalyticsHelper.sendEvent(this, "select", eventLabel, null);
  }

  /**
   * Shifts the tab's custom view down by the indicator height. onTabSelected resets the shift to
   * 0.
   */
  @Override public void onTabUnselected(TabLayout.Tab tab) {
    if (tab.getCustomView() != null) {
      int translation = getResources().getDimensionPixelSize(R.dimen.tab_indicator_height);
      tab.getCustomView().setTranslationY(translation);
    }
  }

  @Override public void onTabReselected(TabLayout.Tab tab) {

  }

  /**
   * Routes a bottom bar selection through the drawer handler, so the ids must also exist in the
   * drawer menu.
   */
  @Override public void onNavigationItemSelected(int itemId) {
    onNavigationItemSelected(mLeftDrawer.getMenu().findItem(itemId));
  }

  /**
   * Reached from the toolbar navigation icon. It toggles the start drawer.
   */
  @Override public void onClick(View view) {
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    } else {
      drawer.openDrawer(GravityCompat.START);
    }
  }

  @Override protected void onSaveInstanceState(Bundle savedInstanceState) {
    // onCreate restores this value when the intent carries no video type.
    savedInstanceState.putString("current_video_type", mCurrentVideoType);
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.action_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    mToggle.onConfigurationChanged(newConfig);
  }

  @Override public void onMenuVisibilityUpdated(boolean visible) {
    // Sends 1 when the menu is turned on and 0 when it is turned off. The menu is then updated
    // with an empty selection.
    AnalyticsHelper.sendEvent(this, "enable", "multi_select", (long) (visible ? 1 : 0));
    updateContextMenuVisibility(visible, 0, null, 0);
  }

  @Override public void onSelectionUpdated(final int numItems, HashMap<Integer, Integer> categories, long duration) {
    // The menu shows while at least one item is selected, and always in selection mode.
    updateContextMenuVisibility(numItems != 0, numItems, categories, duration);
  }

  @Override public void setExpanded(boolean isExpanded, boolean isAnimated) {
    mAppBar.setExpanded(isExpanded, isAnimated);
  }

  /**
   * Drops the Wi-Fi connection, then after 200 ms reloads the GoPro category, which creates a
   * fresh wizard fragment.
   */
  @Override public void onGoproDisconnected() {
    WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    wifi.disconnect();
    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        setVideosType("gopro_videos");
      }
    }, 200);
  }

  /**
   * Only "gopro_videos" and "all_videos" also select a tab. The other three types keep the current
   * tab and show a local list.
   */
  private void setVideosType(String value) {
    Fragment newFragment = null;
    if ("gopro_videos".equals(value)) {
      mTabLayout.getTabAt(1).select();
      newFragment = new GoproWizardFragment();
    } else if ("all_videos".equals(value)) {
      mTabLayout.getTabAt(0).select();
      newFragment = VideoPickerLocalFragment.newInstance("all_videos", GoproDiskUtil.getStorageRoots());
    } else if ("clips".equals(value)) {
      newFragment = VideoPickerLocalFragment.newInstance("clips", GoproDiskUtil.getStorageRoots());
    } else if ("movies".equals(value)) {
      newFragment = VideoPickerLocalFragment.newInstance("movies", GoproDiskUtil.getStorageRoots());
    } else if ("selection".equals(value)) {
      newFragment = VideoPickerLocalFragment.newInstance("selection", mPrevSelectedNum, mIs360Only, GoproDiskUtil.getStorageRoots());
    }
    // If replace throws IllegalArgumentException, the method returns before mFragment or
    // mCurrentVideoType change, so the old state stays.
    try {
      replaceFragment(newFragment);
    } catch (IllegalArgumentException e) {
      return;
    }
    // The replaced list stops taking drawer events.
    if (mFragment instanceof VideoPickerLocalFragment) {
      mDrawerLayout.removeDrawerListener((VideoPickerLocalFragment) mFragment);
    }
    mFragment = newFragment;
    // Each non-GoPro branch creates a VideoPickerLocalFragment, so both casts hold. That fragment
    // then receives selection callbacks and drawer events, and the second tab's label is reset.
    if (!"gopro_videos".equals(value)) {
      ((VideoPickerFragment) mFragment).setSelectionStateUpdateListener(this);
      mDrawerLayout.addDrawerListener((VideoPickerLocalFragment) mFragment);
      TabLayout.Tab tab = mTabLayout.getTabAt(1);
      if (tab != null) {
        tab.setText(getString(R.string.toolbar_tab_gopro));
      }
    }
    mCurrentVideoType = value;
    // The add button shows only for "movies".
    mAddButton.setVisibility("movies".equals(mCurrentVideoType) ? View.VISIBLE : View.GONE);
  }

  public void openDrawer(View view) {
    mDrawerLayout.openDrawer(mLeftDrawer);
  }

  public void closeDrawer(View view) {
    mDrawerLayout.closeDrawer(mLeftDrawer);
  }

  /**
   * From the GoPro category, Back returns to all videos instead of leaving the activity.
   */
  @Override public void onBackPressed() {
    if ("gopro_videos".equals(mCurrentVideoType)) {
      mLeftDrawer.getMenu().findItem(R.id.action_videos).setChecked(true);
      mTabLayout.getTabAt(0).select();
      setVideosType("all_videos");
    } else {
      super.onBackPressed();
    }
  }

  private void replaceFragment(Fragment fragment) {
    // Expands the app bar so the new list starts below a fully shown toolbar. commit schedules the
    // swap rather than running it at once.
    mAppBar.setExpanded(true, true);
    getFragmentManager().beginTransaction().replace(R.id.content_container, fragment).commit();
  }

  /**
   * The presence of the remote key decides both which list is read and the remote flag. For
   * example, a bundle holding "extra_remote_videos" yields the remote list with remote set to
   * true.
   */
  @Override public void onSuccess(final Bundle data) {
    final boolean remote = data.containsKey("extra_remote_videos");
    final ArrayList<VideoEntry> videos = data.getParcelableArrayList(remote ? "extra_remote_videos"
                                                                            : "extra_local_videos");
    AnalyticsHelper.sendEvent(this, "open", "browser_gopro", (long) videos.size());
    // The fragment swap is posted to the UI thread, so this callback can arrive on any thread.
    runOnUiThread(new Runnable() {
      @Override public void run() {
        // The remote fragment is not registered as a drawer listener. It is not a
        // VideoPickerLocalFragment, so the next setVideosType does not try to remove it either.
        mFragment = VideoPickerRemoteFragment.newInstance(data.getString("extra_name"),
                videos, remote);
        ((VideoPickerFragment) mFragment).setSelectionStateUpdateListener(VideoPickerActivity.this);
        replaceFragment(mFragment);
      }
    });
  }

  @Override public void onCancel() {
    // Cancelling the wizard behaves like Back, which from GoPro returns to all videos.
    onBackPressed();
  }

  /**
   * Any id not listed opens the feedback composer. After the switch, the bottom bar is synced to
   * the chosen id, the drawer closes and the event is sent, for every item including logout.
   * Returning true marks the item as handled.
   */
  @Override public boolean onNavigationItemSelected(MenuItem item) {
    String eventLabel;
    switch (item.getItemId()) {
      case R.id.action_videos:
        eventLabel = "drawer_all_videos"; setVideosType("all_videos"); item.setChecked(true); break;
      case R.id.action_clips:
        eventLabel = "drawer_clips"; setVideosType("clips"); item.setChecked(true); break;
      case R.id.action_movies:
        eventLabel = "drawer_movies"; setVideosType("movies"); item.setChecked(true); break;
      case R.id.action_help:
        eventLabel = "drawer_help"; startActivity(new Intent(this, LearnAboutActivity.class)); break;
      // Logout first asks for confirmation. The drawer closes while the dialog is still open.
      case R.id.action_logout:
        eventLabel = "logout";
        final UnclipAlertDialogFragment dialog = new UnclipAlertDialogFragment();
        dialog.getBuilder(this).setIcon(android.R.drawable.ic_dialog_alert)
          .setTitle(R.string.video_picker_logout_title)
          .setMessage(getString(R.string.video_picker_logout_message))
          .setPositiveButton(R.string.video_picker_logout_title, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              // On confirm: tells the gallery service to cancel all work, clears cached
              // credentials, resets Intercom, clears the stored cache, opens the landing screen
              // and finishes this activity.
              Intent intent = new Intent(VideoPickerActivity.this, GalleryService.class);
              intent.putExtra("event", "cancel_all");
              startService(intent);
              UnclipApplication context = (UnclipApplication) getApplicationContext();
              CognitoCachingCredentialsProvider provider = context.getCachingCredentialsProvider();
              provider.clearCredentials();
              IntercomWrapper.reset();
              PrefsHelper.clearCache(context);
              Intent landingIntent = new Intent(VideoPickerActivity.this, LandingActivity.class);
              startActivity(landingIntent);
              finish();
            }
          }).setNegativeButton(R.string.video_picker_delete_cancel, null);
        dialog.show(getSupportFragmentManager(), getString(R.string.alert_dialog_tag)); break;
      default:
        eventLabel = "drawer_send_feedback"; IntercomWrapper.displayMessageComposer(); break;
    }
    if (mBottomNavigationBar != null) {
      mBottomNavigationBar.setSelectedItem(item.getItemId());
    }
    mDrawerEventAdapter.onNavigationItemSelected();
    mDrawerLayout.closeDrawer(mLeftDrawer);
    AnalyticsHelper.sendEvent(this, "select", eventLabel, null);
    return true;
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Of the results from the edit screen, only a "clips" type switches the list, and the drawer
    // check is moved to match it.
    if (requestCode == EDIT_VIDEO_REQUEST && resultCode == Activity.RESULT_OK) {
      String type = data.getStringExtra("current_video_type");
      if ("clips".equals(type)) {
        mLeftDrawer.getMenu().findItem(R.id.action_clips).setChecked(true);
        setVideosType(type);
      }
    }
  }

  /**
   * Only UnplayableSourceException is handled; other errors are ignored. For a GoPro video, the
   * message depends on remoteError, the view falls back to all videos, and that list is reloaded.
   * For a local video, the current type is reloaded.
   */
  protected void onPlaybackError(Throwable error, String videoType, boolean remoteError) {
    if (error instanceof UnplayableSourceException) {
      final UnclipAlertDialogFragment dialog = new UnclipAlertDialogFragment();
      int res;
      if (videoType.equals("gopro_videos")) {
        res = remoteError ? R.string.video_picker_playback_error_message_gopro_remote :
                            R.string.video_picker_playback_error_message_gopro_local;
        videoType = "all_videos";
        mLeftDrawer.getMenu().findItem(R.id.action_videos).setChecked(true);
        mTabLayout.getTabAt(0).select();
      } else {
        res = R.string.video_picker_playback_error_message_local;
      }
      dialog.getBuilder(this).setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.video_picker_playback_error_title)
        .setMessage(res)
        .setPositiveButton(R.string.video_picker_playback_error_ok, null);
      // showAllowingStateLoss lets the dialog appear even if this runs after the activity state
      // was saved.
      dialog.showAllowingStateLoss(getSupportFragmentManager(), getString(R.string.alert_dialog_tag));
      setVideosType(videoType);
    }
  }

  /**
   * Always animates and forces the menu to show in selection mode. So, in that mode, a visibility
   * callback of false still leaves the menu shown.
   */
  private void updateContextMenuVisibility(boolean visible, int numSelectedItems, HashMap<Integer, Integer> categories, long duration) {
    updateContextMenuVisibility(true, "selection".equals(mCurrentVideoType) || visible,
                                      numSelectedItems,
                                      categories,
                                      duration);
  }

  private void updateContextMenuVisibility(boolean animated, boolean visible, int numSelectedItems,
                                           HashMap<Integer, Integer> categories, long duration) {
    // The title, plural and colour default to videos and are overridden for movies, clips and
    // selection. Selection reuses the clip strings with the movie colour.
    boolean displayingMovie = "movies".equals(mCurrentVideoType);
    boolean displayingSelection = "selection".equals(mCurrentVideoType);
    boolean displayingClips = "clips".equals(mCurrentVideoType);
    boolean displayingVideos = "all_videos".equals(mCurrentVideoType) ||
                               "gopro_videos".equals(mCurrentVideoType);
    int titleId = R.string.video_picker_select_videos;
    int titleSelectId = R.plurals.video_picker_videos_selected;
    int backgroundColorId = R.color.light_blue;
    if (displayingMovie) {
      titleId = R.string.video_picker_select_movies;
      titleSelectId = R.plurals.video_picker_movies_selected;
      backgroundColorId = R.color.light_purple;
    } else if (displayingClips) {
      titleId = R.string.video_picker_select_clips;
      titleSelectId = R.plurals.video_picker_clips_selected;
      backgroundColorId = R.color.light_green;
    } else if (displayingSelection) {
      titleId = R.string.video_picker_select_clips;
      titleSelectId = R.plurals.video_picker_clips_selected;
      backgroundColorId = R.color.light_purple;
    }
    // The slide animation, visibility, colour and tab collapse run only when the shown state
    // changes. isShown also reports false while an ancestor is hidden.
    if (mContextMenu.isShown() != visible) {
      if (animated) {
        Animation animation = AnimationUtils.loadAnimation(this, visible ? R.anim.abc_slide_in_top
          : R.anim.abc_slide_out_top);
        mContextMenu.startAnimation(animation);
      }
      mContextMenu.setVisibility(visible ? View.VISIBLE : View.GONE);
      mContextMenu.setBackgroundColor(ContextCompat.getColor(this, backgroundColorId));
      // In portrait, for the all-videos and GoPro lists, the tab row collapses while the menu is
      // shown and expands back to its layout height when it hides.
      if (displayingVideos && mIsPortrait) {
        if (visible) {
          UiVisibilityHelper.collapse(mTabLayout);
        } else {
          UiVisibilityHelper.expand(mTabLayout,
                  getResources().getDimensionPixelSize(R.dimen.video_picker_tab_layout_height));
        }
      }
    }
    // When the menu is hidden, the action icons keep whatever visibility they last had.
    if (visible) {
      boolean displayingLocalVideos = mFragment instanceof VideoPickerLocalFragment;
      if (numSelectedItems == 0) {
        mContextMenuText.setText(getString(titleId));
        mDownloadIcon.setVisibility(View.GONE);
        mDeleteIcon.setVisibility(View.GONE);
        mImportIcon.setVisibility(View.GONE);
      } else {
        // The count selects the plural form. In selection mode the rounded total duration is
        // appended in parentheses.
        String title = getResources().getQuantityString(titleSelectId, numSelectedItems, numSelectedItems);
        title += displayingSelection ? " (" + TimeHelper.displayRoundedWithLetters(duration) + ") " : "";
        mContextMenuText.setText(title);
        // Download shows only for non-local lists. Delete shows only for local lists outside
        // selection mode. Import shows only in selection mode.
        mDownloadIcon.setVisibility(displayingLocalVideos ? View.GONE : View.VISIBLE);
        mDeleteIcon.setVisibility(displayingLocalVideos && !displayingSelection ? View.VISIBLE : View.GONE);
        mImportIcon.setVisibility(displayingSelection ? View.VISIBLE : View.GONE);
      }
      // Each entry maps a category to how many selected items it applies to. An icon shows no
      // number when that count equals the whole selection. For example, with 5 selected and 2
      // syncable the sync icon shows "2"; with 5 syncable it shows no number. Categories missing
      // from the map leave their icon's visibility as it was.
      if (categories != null && !displayingSelection) {
        for (int category : categories.keySet()) {
          int value = categories.get(category);
          TextView view;
          switch (category) {
            case CATEGORY_SAVE: view = mSaveIcon; break;
            case CATEGORY_SYNC: view = mSyncIcon; break;
            case CATEGORY_UNSYNC: view = mUnsyncIcon; break;
            default: view = mRemoveIcon;
          }
          if (value > 0) {
            view.setVisibility(View.VISIBLE);
            view.setText(value == numSelectedItems ? "" : String.valueOf(value));
          } else {
            view.setVisibility(View.GONE);
          }
        }
      } else {
        mRemoveIcon.setVisibility(View.GONE);
        mSaveIcon.setVisibility(View.GONE);
        mUnsyncIcon.setVisibility(View.GONE);
        mSyncIcon.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Uses the same type-to-colour mapping as the context menu. Despite the name, it returns the
   * resolved colour value, not the resource id.
   */
  public int getBackgroundColorId() {
    boolean displayingMovie = "movies".equals(mCurrentVideoType);
    boolean displayingSelection = "selection".equals(mCurrentVideoType);
    boolean displayingClips = "clips".equals(mCurrentVideoType);
    int id = R.color.light_blue;
    if (displayingMovie) {
      id = R.color.light_purple;
    } else if (displayingClips) {
      id = R.color.light_green;
    } else if (displayingSelection) {
      id = R.color.light_purple;
    }
    return ContextCompat.getColor(this, id);
  }

  public boolean isPortrait() {
    return mIsPortrait;
  }

  @OnClick(R.id.icon_close_context_menu) public void onCtxCloseClicked() {
    // Each context menu handler forwards straight to the listener, which must be set first.
    mContextMenuActionListener.onCloseClicked();
  }

  @OnClick(R.id.icon_download) public void onCtxDownloadClicked() {
    mContextMenuActionListener.onDownloadClicked();
  }

  @OnClick(R.id.icon_delete) public void onCtxDeleteClicked() {
    mContextMenuActionListener.onDeleteClicked();
  }

  @OnClick(R.id.icon_save) public void onCtxSaveClicked() {
    mContextMenuActionListener.onSaveClicked();
  }

  @OnClick(R.id.icon_remove) public void onCtxRemoveClicked() {
    mContextMenuActionListener.onRemoveClicked();
  }

  @OnClick(R.id.icon_sync) public void onCtxSyncClicked() {
    mContextMenuActionListener.onSyncClicked();
  }

  @OnClick(R.id.icon_unsync) public void onCtxUnsyncClicked() {
    mContextMenuActionListener.onUnsyncClicked();
  }

  @OnClick(R.id.icon_import) public void onCtxImportClicked() {
    mContextMenuActionListener.onImportClicked();
  }

  @OnClick(R.id.add) public void onAddClicked() {
    mContextMenuActionListener.onAddClicked();
  }


  /**
   * Implemented by content fragments so they can report selection changes back to this activity.
   */
  public interface VideoPickerFragment {
    void setSelectionStateUpdateListener(SelectionStateUpdateListener listener);
  }
}
