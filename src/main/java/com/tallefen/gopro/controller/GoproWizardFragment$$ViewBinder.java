/*
 * Looks up six required views in the fragment's layout by resource id, casts each one and stores
 * it in the matching fragment field. It returns an unbinder that later sets the same six fields
 * back to null. bind must run before the fragment touches those fields. The unbinder works once; a
 * second unbind call throws.
 */
package com.tallefen.gopro.controller;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.android.photos.views.GoproLayout;
import com.tallefen.R;
import com.tallefen.engine.uicommon.CircularProgressView;

public class GoproWizardFragment$$ViewBinder<T extends GoproWizardFragment> implements ViewBinder<T> {
  /**
   * Each field takes two steps: findRequiredView fetches the view, then castView converts it to
   * the field's type. The quoted text names the field in the finder's error if the view is absent
   * or of the wrong type.
   */
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.gopro_grid, "field 'gridView'");
    target.gridView = finder.castView(view, R.id.gopro_grid, "field 'gridView'");
    view = finder.findRequiredView(source, R.id.empty, "field 'mPlaceholder'");
    target.mPlaceholder = finder.castView(view, R.id.empty, "field 'mPlaceholder'");
    view = finder.findRequiredView(source, R.id.layout_usb_connect, "field 'mUsbConnect'");
    target.mUsbConnect = finder.castView(view, R.id.layout_usb_connect, "field 'mUsbConnect'");
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'mProgress'");
    target.mProgress = finder.castView(view, R.id.progress_bar, "field 'mProgress'");
    view = finder.findRequiredView(source, R.id.gopro_usb, "field 'mConnectButton'");
    target.mConnectButton = finder.castView(view, R.id.gopro_usb, "field 'mConnectButton'");
    view = finder.findRequiredView(source, R.id.title_center, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.title_center, "field 'mTitle'");
    return unbinder;
  }

  /**
   * This is protected, so a subclass binder can return its own InnerUnbinder subclass, for example
   * one that also clears extra fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends GoproWizardFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * target doubles as the "already unbound" flag: it is nulled after the first call, so a repeat
     * call hits the exception rather than touching a released fragment.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * This must clear exactly the fields assigned in bind; a field added there needs a matching
     * line here.
     */
    protected void unbind(T target) {
      target.gridView = null;
      target.mPlaceholder = null;
      target.mUsbConnect = null;
      target.mProgress = null;
      target.mConnectButton = null;
      target.mTitle = null;
    }
  }
}
