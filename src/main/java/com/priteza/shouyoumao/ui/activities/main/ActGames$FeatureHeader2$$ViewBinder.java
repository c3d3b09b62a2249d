/*
 * Binds the ActGames banner header's views with Butter Knife. bind looks up the notice row, pager
 * and button row in source and casts each into the header's field, and the lookups are required,
 * so a missing view fails the bind. unbind clears those fields again.
 */
package com.priteza.shouyoumao.ui.activities.main;

import android.view.View;

import butterknife.ButterKnife;

import com.priteza.shouyoumao.R;

public class ActGames$FeatureHeader2$$ViewBinder<T extends ActGames.FeatureHeader2> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ll_notice, "field 'll_notice'");
    target.ll_notice = finder.castView(view, R.id.ll_notice, "field 'll_notice'");
    view = finder.findRequiredView(source, R.id.pager, "field 'pager'");
    target.pager = finder.castView(view, R.id.pager, "field 'pager'");
    view = finder.findRequiredView(source, R.id.ll_buttons, "field 'llButtons'");
    target.llButtons = finder.castView(view, R.id.ll_buttons, "field 'llButtons'");
  }

  @Override
  public void unbind(T target) {
    // Clearing the fields drops the header's references to its views.
    target.ll_notice = null;
    target.pager = null;
    target.llButtons = null;
  }
}
