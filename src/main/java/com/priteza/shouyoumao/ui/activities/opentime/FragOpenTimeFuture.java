/*
 * Shows one list of games with upcoming server openings, loaded as a single first page of 15
 * items, with a loading, empty and error state layer over it. init creates the list, adapter and
 * listeners and must run before onLazyLoad, which uses lv, adapter and loading_layout.
 * File-downloader status updates are cached by file URL in downloadStatus and pushed to the row
 * holder found in holders, while package-change events on the event bus redraw every row.
 * onDestroyView unregisters both listeners that init registered.
 */
package com.priteza.shouyoumao.ui.activities.opentime;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.bean.App;
import com.priteza.shouyoumao.bean.GameOpenTime;
import com.priteza.shouyoumao.download.filedownload.DownloadStatusInfo;
import com.priteza.shouyoumao.download.filedownload.SimpleFileDownloadStatusListener;
import com.priteza.shouyoumao.event.PackageChangeEvent;
import com.priteza.shouyoumao.ui.activities.LazyFrag;
import com.priteza.shouyoumao.ui.viewholders.CommonAppViewHolder;
import com.priteza.shouyoumao.ui.widgets.loading.LoadingLayout;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.wlf.filedownloader.FileDownloader;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FragOpenTimeFuture extends LazyFrag {
    @Bind(R.id.lv)
    XRecyclerView lv;
    @Bind(R.id.loading_layout)
    LoadingLayout loading_layout;

    /**
     * Last known download status per file URL. It is read whenever a row is bound, so a rebound
     * row shows progress that arrived while it was off screen.
     */
    private HashMap<String, DownloadStatusInfo> downloadStatus = new HashMap<>();
    private Adapter adapter;

    void init() {
        lv.setLayoutManager(new LinearLayoutManager(context));
        // Paired with the unregister call in onDestroyView.
        FileDownloader.registerDownloadStatusListener(simpleFileDownloadStatusListener);
        lv.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the same first page, and load-more does nothing, so the
                // list never grows past one page.
                onLazyLoad();
            }

            @Override
            public void onLoadMore() {

            }

            @Override
            public void onFooterErrorReloading() {

            }
        });

        loading_layout.makeDefaultViews();
        loading_layout.showLoadingView();

        // Tapping the empty or error view shows the spinner again and retries the whole load.
        loading_layout.getEmptyView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loading_layout.showLoadingView();
                onLazyLoad();
            }
        });

        loading_layout.getErrorView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loading_layout.showLoadingView();
                onLazyLoad();
            }
        });

        adapter = new Adapter();
        lv.setAdapter(adapter);

        EventBus.getDefault().register(this);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.include_common_listview;
    }

    @Override
    public void onInitView(final Bundle savedInstanceState) {
        init();
    }

    private boolean isScrolling = false;
    /**
     * Maps a file URL to the holder that last bound it. Weak references let discarded holders be
     * collected, and a holder found here may since show a different app.
     */
    private Map<String, WeakReference<CommonAppViewHolder>> holders = new HashMap<>();

    private SimpleFileDownloadStatusListener simpleFileDownloadStatusListener = new SimpleFileDownloadStatusListener() {
        @Override
        public void onStatusChange(DownloadStatusInfo info) {
            if (info.info != null && !isScrolling) {
                downloadStatus.put(info.info.getUrl(), info);
                if (adapter != null) {
                    WeakReference<CommonAppViewHolder> holder = holders.get(info.info.getUrl());
                    if (holder != null) {
                        CommonAppViewHolder h=holder.get();
                        // Holders are reused, so the app a holder shows now is compared first. For
                        // example, a holder bound for URL A and later rebound to B is still stored
                        // under A, and an update for A must not change it.
                        if(h!=null&&h.app!=null&&h.app.getFileUrl().equals(info.info.getUrl())) {
                            holder.get().changeDownloadStatus(info);
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onLazyLoad() {
        // Always requests page 1 with 15 items; success replaces the list instead of appending to
        // it.
        api.getFutureOpenApps(1, 15, new Callback<List<GameOpenTime>>() {
            @Override
            public void success(List<GameOpenTime> list, Response response) {
                lv.refreshComplete();
                apps.clear();
                apps.addAll(list);
                adapter.notifyDataSetChanged();
                // An empty result shows the empty view, otherwise the list content.
                if (apps.size() == 0) {
                    loading_layout.showEmptyView();
                } else {
                    loading_layout.showContentView();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                lv.refreshComplete();
                // Any failure replaces the list with the error view, even if rows were already
                // loaded.
                loading_layout.showErrorView();
            }
        });
    }

    private List<GameOpenTime> apps = new ArrayList<>();

    private class Adapter extends RecyclerView.Adapter<CommonAppViewHolder> {
        @Override
        public CommonAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return CommonAppViewHolder.create(context);
        }

        @Override
        public void onBindViewHolder(CommonAppViewHolder holder, int position) {
            App app = apps.get(position).app;
            holders.put(app.getFileUrl(), new WeakReference<>(holder));
            DownloadStatusInfo info = downloadStatus.get(app.getFileUrl());
            // The last argument is false only for the final row: with 3 items, positions 0 and 1
            // pass true and position 2 passes false.
            holder.bindApp(app, info, position != apps.size() - 1);
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }
    }

    public void onEventMainThread(PackageChangeEvent event) {
        // Redraws every row. The null check covers an event arriving before init has created the
        // adapter.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // Undoes both registrations from init before the view goes away.
        EventBus.getDefault().unregister(this);
        FileDownloader.unregisterDownloadStatusListener(simpleFileDownloadStatusListener);
        super.onDestroyView();
    }
}
