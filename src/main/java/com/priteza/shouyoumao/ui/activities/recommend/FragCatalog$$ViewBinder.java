/*
 * Fills the catalog fragment's lv and loading_layout fields from the inflated layout, failing with
 * the quoted field name if a view id is missing. Both fields are set back to null on unbind.
 */
package com.priteza.shouyoumao.ui.activities.recommend;

import android.view.View;

import butterknife.ButterKnife;

import com.priteza.shouyoumao.R;

public class FragCatalog$$ViewBinder<T extends FragCatalog> implements ButterKnife.ViewBinder<T> {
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
