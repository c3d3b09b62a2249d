/*
 * Binds a FragRequired's lv and loading_layout fields to the views with those ids in source,
 * casting each to the field's type, and unbind sets both fields back to null.
 */
package com.priteza.shouyoumao.ui.activities.recommend;

import android.view.View;

import butterknife.ButterKnife;

import com.priteza.shouyoumao.R;

public class FragRequired$$ViewBinder<T extends com.priteza.shouyoumao.ui.activities.recommend.FragRequired>
    implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted text names the field in the error raised when the required view is missing.
    view = finder.findRequiredView(source, R.id.lv, "field 'lv'");
    target.lv = finder.castView(view, R.id.lv, "field 'lv'");
    view = finder.findRequiredView(source, R.id.loading_layout, "field 'loading_layout'");
    target.loading_layout = finder.castView(view, R.id.loading_layout, "field 'loading_layout'");
  }

  @Override
  public void unbind(T target) {
    // Clearing both fields drops the fragment's hold on the unbound views.
    target.lv = null;
    target.loading_layout = null;
  }
}
