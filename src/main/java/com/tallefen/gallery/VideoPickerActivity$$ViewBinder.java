/*
 * Connects VideoPickerActivity's fields and click handlers to the views of its inflated layout,
 * and returns an unbinder that later disconnects them. bind looks up each view by id through the
 * Finder, casts it when the field's declared type is narrower than View, and attaches a click
 * listener that calls the matching activity method. Each view that gets a listener is also stored
 * in InnerUnbinder, so unbind can remove the listener after the activity's own fields are nulled.
 * The unbinder can be used once; a second unbind throws.
 */
package com.tallefen.gallery;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.tallefen.R;

public class VideoPickerActivity$$ViewBinder<T extends VideoPickerActivity> implements ViewBinder<T> {
  /**
   * Each findRequiredView call fails when the id is absent from the layout, and the description
   * string names the field or method involved. So every id here except the bottom navigation bar
   * must be present in every layout variant of the activity.
   */
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'mDrawerLayout'");
    target.mDrawerLayout = finder.castView(view, R.id.drawer_layout, "field 'mDrawerLayout'");
    view = finder.findRequiredView(source, R.id.appbar, "field 'mAppBar'");
    target.mAppBar = finder.castView(view, R.id.appbar, "field 'mAppBar'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.toolbar_item_title, "field 'mToolbarTitle'");
    target.mToolbarTitle = finder.castView(view, R.id.toolbar_item_title, "field 'mToolbarTitle'");
    view = finder.findRequiredView(source, R.id.toolbar_tabs_container, "field 'mTabLayout'");
    target.mTabLayout = finder.castView(view, R.id.toolbar_tabs_container, "field 'mTabLayout'");
    view = finder.findRequiredView(source, R.id.context_menu, "field 'mContextMenu'");
    // No castView here because the field is declared as a plain View.
    target.mContextMenu = view;
    view = finder.findRequiredView(source, R.id.left_drawer, "field 'mLeftDrawer'");
    target.mLeftDrawer = finder.castView(view, R.id.left_drawer, "field 'mLeftDrawer'");
    view = finder.findRequiredView(source, R.id.context_menu_text, "field 'mContextMenuText'");
    target.mContextMenuText = finder.castView(view, R.id.context_menu_text, "field 'mContextMenuText'");
    view = finder.findRequiredView(source, R.id.icon_download, "field 'mDownloadIcon' and method 'onCtxDownloadClicked'");
    target.mDownloadIcon = view;
    // The view is also kept in the unbinder, because target.mDownloadIcon is nulled during unbind
    // before the listener could otherwise be reached.
    unbinder.downloadView = view;
    // ButterKnife's DebouncingOnClickListener drops rapid repeat clicks before doClick forwards to
    // the activity. So a fast double tap triggers the download action only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onCtxDownloadClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.icon_delete, "field 'mDeleteIcon' and method 'onCtxDeleteClicked'");
    target.mDeleteIcon = view;
    unbinder.deleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onCtxDeleteClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.icon_remove, "field 'mRemoveIcon' and method 'onCtxRemoveClicked'");
    target.mRemoveIcon = finder.castView(view, R.id.icon_remove, "field 'mRemoveIcon'");
    unbinder.removeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onCtxRemoveClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.icon_save, "field 'mSaveIcon' and method 'onCtxSaveClicked'");
    target.mSaveIcon = finder.castView(view, R.id.icon_save, "field 'mSaveIcon'");
    unbinder.saveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onCtxSaveClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.icon_unsync, "field 'mUnsyncIcon' and method 'onCtxUnsyncClicked'");
    target.mUnsyncIcon = finder.castView(view, R.id.icon_unsync, "field 'mUnsyncIcon'");
    unbinder.unsyncView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onCtxUnsyncClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.icon_sync, "field 'mSyncIcon' and method 'onCtxSyncClicked'");
    target.mSyncIcon = finder.castView(view, R.id.icon_sync, "field 'mSyncIcon'");
    unbinder.syncView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onCtxSyncClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.icon_import, "field 'mImportIcon' and method 'onCtxImportClicked'");
    target.mImportIcon = finder.castView(view, R.id.icon_import, "field 'mImportIcon'");
    unbinder.importView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onCtxImportClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.add, "field 'mAddButton' and method 'onAddClicked'");
    target.mAddButton = view;
    unbinder.addView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onAddClicked();
      }
    });
    // findOptionalView returns null when this layout has no bottom bar, and casting null leaves
    // the field null. The activity checks for null before each use.
    view = finder.findOptionalView(source, R.id.bottom_navigation_bar, null);
    target.mBottomNavigationBar = finder.castView(view, R.id.bottom_navigation_bar, "field 'mBottomNavigationBar'");
    // This view has a click handler but no field, so it is stored only in the unbinder.
    view = finder.findRequiredView(source, R.id.icon_close_context_menu, "method 'onCtxCloseClicked'");
    unbinder.closeContextMenuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onCtxCloseClicked();
      }
    });
    return unbinder;
  }

  /**
   * Protected so that a binder for a subclass of the activity can return its own InnerUnbinder
   * subclass.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * Holds the target until unbind and keeps each view that carries a listener. These views are
   * needed because the target's fields are cleared.
   */
  protected static class InnerUnbinder<T extends VideoPickerActivity> implements Unbinder {
    private T target;

    View downloadView;
    View deleteView;
    View removeView;
    View saveView;
    View unsyncView;
    View syncView;
    View importView;
    View addView;
    View closeContextMenuView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * The null check on target makes a second call throw instead of writing to a released
     * activity. Clearing target afterwards enforces that single use.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Nulls every bound field on the target and removes each click listener through the stored
     * views. The bottom navigation bar had no listener attached here, so only its field is
     * cleared. The close button has no field, so only its listener is removed.
     */
    protected void unbind(T target) {
      target.mDrawerLayout = null;
      target.mAppBar = null;
      target.mToolbar = null;
      target.mToolbarTitle = null;
      target.mTabLayout = null;
      target.mContextMenu = null;
      target.mLeftDrawer = null;
      target.mContextMenuText = null;
      downloadView.setOnClickListener(null);
      target.mDownloadIcon = null;
      deleteView.setOnClickListener(null);
      target.mDeleteIcon = null;
      removeView.setOnClickListener(null);
      target.mRemoveIcon = null;
      saveView.setOnClickListener(null);
      target.mSaveIcon = null;
      unsyncView.setOnClickListener(null);
      target.mUnsyncIcon = null;
      syncView.setOnClickListener(null);
      target.mSyncIcon = null;
      importView.setOnClickListener(null);
      target.mImportIcon = null;
      addView.setOnClickListener(null);
      target.mAddButton = null;
      target.mBottomNavigationBar = null;
      closeContextMenuView.setOnClickListener(null);
    }
  }
}
