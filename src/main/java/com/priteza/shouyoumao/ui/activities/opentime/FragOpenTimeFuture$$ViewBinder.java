/*
 * Copies the fragment's list view and loading-state layout out of the inflated layout into its
 * fields on bind. Unbind sets both fields back to null, so the fragment keeps no view references
 * afterwards.
 */
package com.priteza.shouyoumao.ui.activities.opentime;

import android.view.View;

import butterknife.ButterKnife;

import com.priteza.shouyoumao.R;

public class FragOpenTimeFuture$$ViewBinder<T extends com.priteza.shouyoumao.ui.activities.opentime.FragOpenTimeFuture> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lv, "field 'lv'");
    target.lv = finder.castView(view, R.id.lv, "field 'lv'");
    view = finder.findRequiredView(source, R.id.loading_layout, "field 'loading_layout'");
    target.loading_layout = finder.castView(view, R.id.loading_layout, "field 'loading_layout'");
  }

  @Override
  public void unbind(T target) {
    target.lv = null;
    target.loading_layout = null;
  }
}
