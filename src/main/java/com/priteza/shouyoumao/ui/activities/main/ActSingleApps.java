/*
 * Shows a paged, pull-to-refresh list of apps fetched from the server with the filter from
 * params(), and keeps each row's download progress current. init wires up the list, the loading
 * layout and the paging listener, starts the first request, and registers for download status and
 * package change events; onDestroy undoes both registrations. getDatas is the one path for the
 * first load, refresh, load-more and retries; it reads and advances the shared page counter and
 * rewrites the apps list the adapter draws from. Download status events are cached by file URL in
 * downloadStatus for later binds and pushed straight into the row bound to that URL, found through
 * holders.
 */
package com.priteza.shouyoumao.ui.activities.main;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.priteza.shouyoumao.BaseActivity;
import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.api.ApiPageResponse;
import com.priteza.shouyoumao.bean.App;
import com.priteza.shouyoumao.download.filedownload.DownloadStatusInfo;
import com.priteza.shouyoumao.download.filedownload.SimpleFileDownloadStatusListener;
import com.priteza.shouyoumao.event.PackageChangeEvent;
import com.priteza.shouyoumao.ui.viewholders.CommonAppViewHolder;
import com.priteza.shouyoumao.ui.widgets.loading.LoadingLayout;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.wlf.filedownloader.FileDownloader;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EActivity(R.layout.act_single_apps)
public class ActSingleApps extends BaseActivity {

    @ViewById(R.id.lv)
    protected XRecyclerView lv;

    @ViewById(R.id.loading_layout)
    protected LoadingLayout loading_layout;

    /**
     * Latest download status per file URL, read by onBindViewHolder so a row bound after an event
     * still shows the right state.
     */
    private HashMap<String, DownloadStatusInfo> downloadStatus = new HashMap<>();

    private Adapter adapter;

    /**
     * 存放当前加载到的控件
     */
    private Map<String, WeakReference<CommonAppViewHolder>> holders = new HashMap<>();

    private List<App> apps = new ArrayList<>();

    private boolean isScrolling = false;

    @AfterViews
    protected void init() {
        lv.setLayoutManager(new LinearLayoutManager(context));

        FileDownloader.registerDownloadStatusListener(simpleFileDownloadStatusListener);

        loading_layout.makeDefaultViews();
        loading_layout.showLoadingView();
        // The empty view's click shows the loading view again before refetching, so a failure of
        // that retry lands on the error view.
        loading_layout.getEmptyView().setOnClickListener(view -> {
            loading_layout.showLoadingView();
            getDatas();
        });
        loading_layout.getErrorView().setOnClickListener(view -> {
            getDatas();
        });

        lv.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Resetting to page 1 makes the next success clear apps before adding, so a
                // refresh replaces the list instead of appending.
                page = 1;
                getDatas();
            }

            @Override
            public void onLoadMore() {
                lv.loadMoreReset();
                getDatas();
            }

            @Override
            public void onFooterErrorReloading() {
                lv.loadMoreComplete();
                getDatas();
            }
        });

        adapter = new Adapter();
        lv.setAdapter(adapter);

        getDatas();

        EventBus.getDefault().register(this);
    }

    @Click(R.id.back)
    protected void back() {
        finish();
    }

    private int page = 1;
    private int pageSize = 15;

    /**
     * The filter sent with each page request; a subclass that lists other apps overrides it.
     */
    protected Map<String, String> params() {
        // The keys and values go to api.getApps as query filters alongside page and pageSize.
        Map<String, String> params = new HashMap<>();
        params.put("single", "1");
        params.put("is_game", "1");
        return params;
    }

    private void getDatas() {
        api.getApps(page, pageSize, params(), new Callback<ApiPageResponse<App>>() {
            @Override
            public void success(ApiPageResponse<App> ar, Response response) {
                lv.refreshComplete();

                // Only a first-page result replaces the list; later pages append to it.
                if (page == 1)
                    apps.clear();

                apps.addAll(ar.getResults());

                if (apps.size() == 0)
                    loading_layout.showEmptyView();
                else
                    loading_layout.showContentView();

                // Example: a first page that is also the last turns load-more off entirely, while
                // a later last page keeps it on but marks it with noMoreLoading, and page is not
                // advanced.
                if (ar.isEnd()) {
                    if (page == 1) {
                        lv.setLoadingMoreEnabled(false);
                    } else {
                        lv.setLoadingMoreEnabled(true);
                        lv.noMoreLoading();
                    }
                } else {
                    // page only grows on a non-final success, so after a failure any retry asks
                    // for the same page again.
                    page++;
                    lv.setLoadingMoreEnabled(true);
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                lv.refreshComplete();
                // The loading view is still showing only while no request has succeeded yet, so
                // the first load fails onto the error view, whose click retries.
                if (loading_layout.isShowLoadingView()) {
                    loading_layout.showErrorView();
                } else {
                    // With content already shown, a failed refresh gets a toast and a failed page
                    // after the first gets the list footer's error state.
                    if (page == 1) {
                        toastNetworkError();
                    } else {
                        lv.loadMoreError();
                    }
                }
            }
        });
    }

    /**
     * Rebinds every row after a package change so each row's bindApp runs again.
     */
    public void onEventMainThread(PackageChangeEvent event) {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private class Adapter extends RecyclerView.Adapter<CommonAppViewHolder> {
        @Override
        public CommonAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return CommonAppViewHolder.create(context);
        }

        @Override
        public void onBindViewHolder(CommonAppViewHolder holder, int position) {
            App app = apps.get(position);
            // Rebinding overwrites the entry for this URL, and a recycled holder stays under its
            // old URL until then, which is why the status listener checks the holder's current
            // app.
            holders.put(app.getFileUrl(), new WeakReference<>(holder));
            DownloadStatusInfo info = downloadStatus.get(app.getFileUrl());
            // The last flag is false only for the final row.
            holder.bindApp(app, info, position != apps.size() - 1);
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }
    }

    @Override
    public void onDestroy() {
        // Both registrations made in init are removed here so the bus and the downloader stop
        // calling into a finished activity.
        EventBus.getDefault().unregister(this);

        FileDownloader.unregisterDownloadStatusListener(simpleFileDownloadStatusListener);

        super.onDestroy();
    }

    private SimpleFileDownloadStatusListener simpleFileDownloadStatusListener = new SimpleFileDownloadStatusListener() {
        @Override
        public void onStatusChange(DownloadStatusInfo info) {
            // Events without file info are ignored; others are cached even when no row is bound to
            // their URL.
            if (info.info != null && !isScrolling) {
                downloadStatus.put(info.info.getUrl(), info);
                if (adapter != null) {
                    WeakReference<CommonAppViewHolder> holder = holders.get(info.info.getUrl());
                    if (holder != null) {
                        CommonAppViewHolder h = holder.get();
                        // Skips holders that were collected or rebound to a different app since
                        // being stored under this URL.
                        if (h != null && h.app != null && h.app.getFileUrl().equals(info.info.getUrl()))
                            holder.get().changeDownloadStatus(info);
                    }
                }
            }
        }
    };
}
