/*
 * Binds the empty-state view and the movie grid of a VideoPickerRemoteFragment, and passes raw
 * touch events on the grid to onItemTouch. Whatever onItemTouch returns decides whether the touch
 * is consumed. The returned unbinder removes the touch listener, clears both fields and throws if
 * it is called twice.
 */
package com.tallefen.gallery;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.tallefen.R;

public class VideoPickerRemoteFragment$$ViewBinder<T extends VideoPickerRemoteFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.empty_view, "field 'mEmptyView'");
    target.mEmptyView = view;
    // Only the grid gets a listener, so only the grid view is kept in the unbinder for later
    // removal.
    view = finder.findRequiredView(source, R.id.movie_grid, "field 'mMovieGridView' and method 'onItemTouch'");
    target.mMovieGridView = finder.castView(view, R.id.movie_grid, "field 'mMovieGridView'");
    unbinder.movieGridView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        // A true result consumes the touch so that the RecyclerView does not handle it, for
        // example while a drag is selecting items.
        return target.onItemTouch(p0, p1);
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends VideoPickerRemoteFragment> implements Unbinder {
    private T target;

    View movieGridView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Unlike the button binder, this unbinder also drops its own reference to the grid view after
     * removing the listener.
     */
    protected void unbind(T target) {
      target.mEmptyView = null;
      movieGridView.setOnTouchListener(null);
      movieGridView = null;
      target.mMovieGridView = null;
    }
  }
}
