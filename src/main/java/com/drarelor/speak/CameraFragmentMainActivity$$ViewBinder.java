/*
 * Binds the activity's annotated views and click handlers. bind finds each view by id, casts the
 * three image views, and attaches debouncing click listeners that call onLensButtonClicked and
 * onRecordButtonClicked. unbind sets the four view fields back to null.
 */
package com.drarelor.speak;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

// Generated code from Butter Knife. Do not modify!
public class CameraFragmentMainActivity$$ViewBinder<T extends com.drarelor.speak.CameraFragmentMainActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView throws when an id is missing from the layout, and its description names the
   * field or method for that error. The layout must therefore hold all six ids.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.main_control_panel, "field 'mainControls'");
    target.mainControls = view;
    view = finder.findRequiredView(source, R.id.screen_right, "field 'mScreen_right'");
    target.mScreen_right = finder.castView(view, R.id.screen_right, "field 'mScreen_right'");
    view = finder.findRequiredView(source, R.id.screen_left, "field 'mScreen_left'");
    target.mScreen_left = finder.castView(view, R.id.screen_left, "field 'mScreen_left'");
    view = finder.findRequiredView(source, R.id.screen_bottom, "field 'mScreen_bottom'");
    target.mScreen_bottom = finder.castView(view, R.id.screen_bottom, "field 'mScreen_bottom'");
    view = finder.findRequiredView(source, R.id.lens_button, "method 'onLensButtonClicked'");
    // DebouncingOnClickListener drops clicks that follow another too closely, so double taps do
    // not start two captures.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onLensButtonClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.document, "method 'onRecordButtonClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onRecordButtonClicked();
      }
    });
  }

  /**
   * Only the fields are cleared; the click listeners stay attached to their views.
   */
  @Override public void unbind(T target) {
    target.mainControls = null;
    target.mScreen_right = null;
    target.mScreen_left = null;
    target.mScreen_bottom = null;
  }
}
