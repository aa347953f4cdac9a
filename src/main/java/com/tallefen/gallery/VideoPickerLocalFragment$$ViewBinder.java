/*
 * Binds the three view fields of VideoPickerLocalFragment by resource id through ButterKnife's
 * Finder and returns an unbinder that sets those fields back to null. findRequiredView fails if a
 * view is absent, so the layout must contain all three ids.
 */
package com.tallefen.gallery;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.tallefen.R;

public class VideoPickerLocalFragment$$ViewBinder<T extends com.tallefen.gallery.VideoPickerLocalFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> inner = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.empty_view, "field 'mEmptyView'");
    target.mEmptyView = view;
    view = finder.findRequiredView(source, R.id.movie_grid, "field 'mMovieGridView'");
    // castView converts the found View to the field's declared type, here RecyclerView, and uses
    // the description string if that conversion fails.
    target.mMovieGridView = finder.castView(view, R.id.movie_grid, "field 'mMovieGridView'");
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'mProgressView'");
    target.mProgressView = finder.castView(view, R.id.progress_bar, "field 'mProgressView'");
    return inner;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends com.tallefen.gallery.VideoPickerLocalFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // The target is cleared after the first unbind, so a second call throws instead of nulling
      // fields again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mEmptyView = null;
      target.mMovieGridView = null;
      target.mProgressView = null;
    }
  }
}
