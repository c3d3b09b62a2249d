/*
 * Binds the target fragment's view fields from the layout by id and clears them on unbind; the
 * loading layout and the list view are both looked up as required views.
 */
package com.priteza.shouyoumao.ui.activities.recommend;

import android.view.View;

import butterknife.ButterKnife;

import com.priteza.shouyoumao.R;

public class FragTopic$$ViewBinder<T extends FragTopic> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lv, "field 'lv'");
    target.lv = finder.castView(view, R.id.lv, "field 'lv'");
    view = finder.findRequiredView(source, R.id.loading_layout, "field 'loading_layout'");
    target.loading_layout = finder.castView(view, R.id.loading_layout, "field 'loading_layout'");
  }

  @Override public void unbind(T target) {
    target.lv = null;
    target.loading_layout = null;
  }
}
