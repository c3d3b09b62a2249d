/*
 * Holds one content child plus, once makeDefaultViews has run, three generated views stacked in
 * the same frame; each show call leaves exactly one of them visible and hides the rest. The empty
 * and error labels are exposed so callers can attach retry taps to them.
 */
package com.priteza.shouyoumao.ui.widgets.loading;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows one of four states over the same area: loading, empty, error, or its content, which is
 * the child it is given in the layout.
 */
public class LoadingLayout extends FrameLayout {
    private View contentView, loadingView, emptyView, errorView;

    public LoadingLayout(Context context) {
        super(context);
    }

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run after the layout's own child exists, since child 0 becomes the content; the early
     * return makes repeated calls add the views only once. It ends showing the content.
     */
    public void makeDefaultViews() {
        if (loadingView != null)
            return;
        contentView = getChildAt(0);

        LinearLayout loading = new LinearLayout(getContext());
        loading.setOrientation(LinearLayout.VERTICAL);
        loading.setGravity(Gravity.CENTER);
        loading.addView(new ProgressBar(getContext()));
        loading.addView(label("加载中..."));
        loadingView = loading;
        emptyView = label("暂无数据，点击重试");
        errorView = label("加载失败，点击重试");
        // Added after the content child, so they draw above it and fill the whole frame.
        addView(loadingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(errorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showContentView();
    }

    private TextView label(String text) {
        TextView tv = new TextView(getContext());
        tv.setGravity(Gravity.CENTER);
        tv.setText(text);
        return tv;
    }

    private void show(View shown) {
        // Null entries are skipped, so before makeDefaultViews every field is null and any show
        // call changes nothing.
        for (View v : new View[]{contentView, loadingView, emptyView, errorView}) {
            if (v != null)
                v.setVisibility(v == shown ? VISIBLE : GONE);
        }
    }

    public void showLoadingView() {
        show(loadingView);
    }

    public void showEmptyView() {
        show(emptyView);
    }

    public void showErrorView() {
        show(errorView);
    }

    public void showContentView() {
        show(contentView);
    }

    /**
     * False rather than failing before makeDefaultViews.
     */
    public boolean isShowLoadingView() {
        return loadingView != null && loadingView.getVisibility() == VISIBLE;
    }

    public View getEmptyView() {
        return emptyView;
    }

    public View getErrorView() {
        return errorView;
    }
}
