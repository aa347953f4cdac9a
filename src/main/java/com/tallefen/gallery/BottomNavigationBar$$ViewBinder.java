/*
 * Binds the three buttons of a BottomNavigationBar to its videosButton, clipsButton and
 * moviesButton fields and sends their clicks to onButtonClicked. bind looks up each view by id in
 * source through the Finder, casts it into the target field, keeps the view in an InnerUnbinder
 * and attaches a debouncing click listener. The returned unbinder removes those listeners and
 * nulls the fields, and it throws if it is called a second time.
 */
package com.tallefen.gallery;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.tallefen.R;

public class BottomNavigationBar$$ViewBinder<T extends BottomNavigationBar> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The description string names the field and method that need this view, for the error raised
    // when the id is missing from source.
    view = finder.findRequiredView(source, R.id.videos_item, "field 'videosButton' and method 'onButtonClicked'");
    target.videosButton = finder.castView(view, R.id.videos_item, "field 'videosButton'");
    // The view is kept here so that unbind can still remove its listener after the target field is
    // set to null.
    unbinder.videosView = view;
    // The debouncing listener drops clicks that arrive in quick succession, so a double tap
    // reaches onButtonClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.clips_item, "field 'clipsButton' and method 'onButtonClicked'");
    target.clipsButton = finder.castView(view, R.id.clips_item, "field 'clipsButton'");
    unbinder.clipsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.movies_item, "field 'moviesButton' and method 'onButtonClicked'");
    target.moviesButton = finder.castView(view, R.id.movies_item, "field 'moviesButton'");
    unbinder.moviesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonClicked(p0);
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * Holds the target until the first unbind and keeps the raw views whose click listeners must be
   * removed.
   */
  protected static class InnerUnbinder<T extends BottomNavigationBar> implements Unbinder {
    private T target;

    View videosView;

    View clipsView;

    View moviesView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // The target is set to null only after the fields are cleared, so a second call fails here
      // and does not touch any view.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      videosView.setOnClickListener(null);
      target.videosButton = null;
      clipsView.setOnClickListener(null);
      target.clipsButton = null;
      moviesView.setOnClickListener(null);
      target.moviesButton = null;
    }
  }
}
