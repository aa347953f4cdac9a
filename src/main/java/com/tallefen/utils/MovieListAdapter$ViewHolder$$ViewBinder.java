/*
 * Binds MovieListAdapter.ViewHolder fields to their views. bind looks up each view id in the
 * source view, casts it to the field's type where needed, and assigns it. It returns an Unbinder
 * whose unbind sets the same fields back to null, and unbind can run only once.
 */
package com.tallefen.utils;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.android.photos.views.AnimatedView;
import com.tallefen.R;

// Generated code from Butter Knife. Do not modify!
public class MovieListAdapter$ViewHolder$$ViewBinder<T extends MovieListAdapter.ViewHolder> implements ViewBinder<T> {
  /**
   * Every lookup uses findRequiredView, so a layout without one of these ids fails at bind time.
   * The quoted field name is what the error message shows.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is built before any lookup, and it keeps the target so unbind can clear the
    // same fields.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.duration, "field 'mDuration'");
    target.mDuration = finder.castView(view, R.id.duration, "field 'mDuration'");
    view = finder.findRequiredView(source, R.id.thumbnail, "field 'mThumb'");
    target.mThumb = finder.castView(view, R.id.thumbnail, "field 'mThumb'");
    view = finder.findRequiredView(source, R.id.sphere, "field 'mIcon360'");
    target.mIcon360 = finder.castView(view, R.id.sphere, "field 'mIcon360'");
    view = finder.findRequiredView(source, R.id.local, "field 'mLocalIcon'");
    target.mLocalIcon = finder.castView(view, R.id.local, "field 'mLocalIcon'");
    view = finder.findRequiredView(source, R.id.remote, "field 'mRemoteIcon'");
    target.mRemoteIcon = finder.castView(view, R.id.remote, "field 'mRemoteIcon'");
    view = finder.findRequiredView(source, R.id.checkbox, "field 'mCheckBox'");
    target.mCheckBox = finder.castView(view, R.id.checkbox, "field 'mCheckBox'");
    view = finder.findRequiredView(source, R.id.overlay, "field 'mOverlay'");
    // mOverlay is a plain View, so no cast is needed. The same holds for mContainer below.
    target.mOverlay = view;
    view = finder.findRequiredView(source, R.id.local_anim, "field 'mLocalProgress'");
    target.mLocalProgress = finder.castView(view, R.id.local_anim, "field 'mLocalProgress'");
    view = finder.findRequiredView(source, R.id.remote_anim, "field 'mRemoteProgress'");
    target.mRemoteProgress = finder.castView(view, R.id.remote_anim, "field 'mRemoteProgress'");
    view = finder.findRequiredView(source, R.id.container, "field 'mContainer'");
    target.mContainer = view;
    return unbinder;
  }

  /**
   * A subclass can override this to return its own InnerUnbinder that clears extra fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  /**
   * Holds the target until unbind runs, then drops it so the holder is no longer referenced.
   */
  protected static class InnerUnbinder<T extends MovieListAdapter.ViewHolder> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second unbind finds target null and throws instead of clearing twice.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Clearing the reference makes any later call hit the check above.
      target = null;
    }

    /**
     * Nulls the same ten fields that bind assigned. A field added to bind must also be added here.
     */
    protected void unbind(T target) {
      target.mDuration = null;
      target.mThumb = null;
      target.mIcon360 = null;
      target.mLocalIcon = null;
      target.mRemoteIcon = null;
      target.mCheckBox = null;
      target.mOverlay = null;
      target.mLocalProgress = null;
      target.mRemoteProgress = null;
      target.mContainer = null;
    }
  }
}
