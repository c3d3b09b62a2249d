/*
 * Shows a paged list of games with server openings, either today's or upcoming ones depending on
 * the is_today argument, with pull-to-refresh, load-more and a loading, empty and error state
 * layer. The page field drives paging: refresh sets it back to 1, each full page of pageSize moves
 * it forward, and the shared callback cb decides whether to replace or append rows and how the
 * footer behaves. Download status updates are cached by file URL and pushed to the row that
 * currently shows that URL, and package-change events redraw all rows. init runs from onInitView
 * before any load, and onDestroyView undoes its two registrations.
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

public class FragOpenTimeToday extends LazyFrag {
    @Bind(R.id.lv)
    XRecyclerView lv;
    @Bind(R.id.loading_layout)
    LoadingLayout loading_layout;
    private boolean is_today = true;

    private HashMap<String, DownloadStatusInfo> downloadStatus = new HashMap<>();
    private Adapter adapter;

    void init() {
        // Without the argument the list shows today's openings, but the fragment still needs an
        // arguments bundle, since getArguments() is dereferenced here.
        is_today = getArguments().getBoolean("is_today", true);
        lv.setLayoutManager(new LinearLayoutManager(context));
        FileDownloader.registerDownloadStatusListener(simpleFileDownloadStatusListener);
        lv.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Resetting to page 1 makes the success callback clear the old rows instead of
                // appending.
                page = 1;
                onLazyLoad();
            }

            @Override
            public void onLoadMore() {
                // Requests the page that the last full page moved page forward to.
                lv.loadMoreReset();
                onLazyLoad();
            }

            @Override
            public void onFooterErrorReloading() {
                // Failure never advances page, so retrying from the footer asks for the same page
                // again.
                lv.loadMoreReset();
                onLazyLoad();
            }
        });

        loading_layout.makeDefaultViews();

        loading_layout.getEmptyView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries keep the current page; after a first-page failure page is still 1.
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

        loading_layout.showLoadingView();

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
    private Map<String, WeakReference<CommonAppViewHolder>> holders = new HashMap<>();

    private SimpleFileDownloadStatusListener simpleFileDownloadStatusListener = new SimpleFileDownloadStatusListener() {
        @Override
        public void onStatusChange(DownloadStatusInfo info) {
            // Updates without file info are ignored, and the cache is written before looking for
            // an on-screen holder.
            if (info.info != null && !isScrolling) {
                downloadStatus.put(info.info.getUrl(), info);
                if (adapter != null) {
                    WeakReference<CommonAppViewHolder> holder = holders.get(info.info.getUrl());
                    if (holder != null) {
                        CommonAppViewHolder h=holder.get();
                        // Holders are reused, so a holder stored under this URL is updated only if
                        // it still shows the app with this URL.
                        if(h!=null&&h.app!=null&&h.app.getFileUrl().equals(info.info.getUrl())) {
                            holder.get().changeDownloadStatus(info);
                        }
                    }
                }
            }
        }
    };

    /**
     * The next page to request. It advances only after a full page arrives.
     */
    private int page = 1;
    private int pageSize = 15;

    @Override
    public void onLazyLoad() {
        if (is_today) {
            api.getTodayOpenApps(page, pageSize, cb);
        } else {
            api.getFutureOpenApps(page, pageSize, cb);
        }
    }

    private Callback<List<GameOpenTime>> cb = new Callback<List<GameOpenTime>>() {
        @Override
        public void success(List<GameOpenTime> list, Response response) {
            lv.refreshComplete();
            // Page 1 replaces the rows and later pages append to them.
            if (page == 1) {
                apps.clear();
            }
            apps.addAll(list);
            if (apps.isEmpty()) {
                loading_layout.showEmptyView();
            } else {
                loading_layout.showContentView();
                // With pageSize 15: a first page of 8 turns load-more off entirely. A short third
                // page of 4 keeps the footer on but marks that nothing more remains. A full page
                // of 15 resets the footer and moves page to the next number.
                if (list.size() < pageSize) {
                    if (page == 1) {
                        lv.setLoadingMoreEnabled(false);
                    } else {
                        lv.setLoadingMoreEnabled(true);
                        lv.noMoreLoading();
                    }
                } else {
                    lv.loadMoreReset();
                    page++;
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            lv.refreshComplete();
            // A failed first page replaces the whole view with the error view. A failed later page
            // only marks the footer, so the rows already loaded stay visible.
            if (page == 1) {
                loading_layout.showErrorView();
            } else {
                lv.loadMoreError();
            }
        }
    };

    private List<GameOpenTime> apps = new ArrayList<>();

    private class Adapter extends RecyclerView.Adapter<CommonAppViewHolder> {
        @Override
        public CommonAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return CommonAppViewHolder.create(context);
        }

        @Override
        public void onBindViewHolder(CommonAppViewHolder holder, int position) {
            GameOpenTime openTime = apps.get(position);
            App app = openTime.app;
            // Copies the opening's server name and time onto the shared App object on every bind,
            // before the holder receives it.
            app.setServerName(openTime.name);
            app.setOpenTime(openTime.openTime);
            holder.displayOpenTime();
            holders.put(app.getFileUrl(), new WeakReference<>(holder));
            DownloadStatusInfo info = downloadStatus.get(app.getFileUrl());
            // The last argument is false only for the final row.
            holder.bindApp(app, info, position != apps.size() - 1);
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }
    }

    public void onEventMainThread(PackageChangeEvent event) {
        // Redraws every row. The null check covers an event arriving before the adapter exists.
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
