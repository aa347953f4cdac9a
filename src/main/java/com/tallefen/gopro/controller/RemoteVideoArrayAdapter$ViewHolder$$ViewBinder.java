/*
 * Looks up the five required views of a video row by resource id and stores them in the ViewHolder
 * fields. It returns an unbinder that nulls those fields again. The duration, thumbnail and
 * checkbox views are cast to their widget types. The overlay and container are stored as plain
 * View, so they need no cast. The unbinder can be used once; a second unbind throws.
 */
package com.tallefen.gopro.controller;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.tallefen.R;

public class RemoteVideoArrayAdapter$ViewHolder$$ViewBinder<T extends RemoteVideoArrayAdapter.ViewHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.duration, "field 'mDuration'");
    target.mDuration = finder.castView(view, R.id.duration, "field 'mDuration'");
    view = finder.findRequiredView(source, R.id.thumbnail, "field 'mThumb'");
    target.mThumb = finder.castView(view, R.id.thumbnail, "field 'mThumb'");
    view = finder.findRequiredView(source, R.id.checkbox, "field 'mCheckBox'");
    target.mCheckBox = finder.castView(view, R.id.checkbox, "field 'mCheckBox'");
    view = finder.findRequiredView(source, R.id.overlay, "field 'mOverlay'");
    target.mOverlay = view;
    view = finder.findRequiredView(source, R.id.container, "field 'mContainer'");
    target.mContainer = view;
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends RemoteVideoArrayAdapter.ViewHolder> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * target doubles as the "already unbound" flag: nulling it after the first call makes a repeat
     * call throw rather than touch a released holder.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * This must clear exactly the fields assigned in bind.
     */
    protected void unbind(T target) {
      target.mDuration = null;
      target.mThumb = null;
      target.mCheckBox = null;
      target.mOverlay = null;
      target.mContainer = null;
    }
  }
}
