package com.priteza.shouyoumao.ui.widgets;

import com.jcodecraeer.xrecyclerview.XRecyclerView;

/**
 * A LoadingListener that does nothing; override the calls a list needs.
 */
public class SimpleLoadingListener implements XRecyclerView.LoadingListener {
    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    public void onFooterErrorReloading() {
    }
}
