/*
 * Shows a ranked list of apps for the rank type and game flag passed in the fragment arguments,
 * and overlays live download progress on its rows. onInitView runs init, which wires the list, the
 * loading layout and the refresh and footer listeners, and registers the fragment with the file
 * downloader and the event bus; onDestroyView removes both registrations. Every load path goes
 * through onLazyLoad, which replaces the whole apps list with the server result. Download events
 * are cached by file URL in downloadStatus and pushed to the holder last bound for that URL, so
 * the adapter and the listener share these URL-keyed maps.
 */
package com.priteza.shouyoumao.ui.activities.rank;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import butterknife.Bind;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.bean.App;
import com.priteza.shouyoumao.download.filedownload.DownloadStatusInfo;
import com.priteza.shouyoumao.download.filedownload.SimpleFileDownloadStatusListener;
import com.priteza.shouyoumao.event.PackageChangeEvent;
import com.priteza.shouyoumao.ui.activities.LazyFrag;
import com.priteza.shouyoumao.ui.viewholders.RankAppViewHolder;
import com.priteza.shouyoumao.ui.widgets.loading.LoadingLayout;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.wlf.filedownloader.FileDownloader;

import rx.android.schedulers.AndroidSchedulers;

public class FragRank extends LazyFrag {

    @Bind(R.id.lv)
    XRecyclerView lv;

    @Bind(R.id.loading_layout)
    LoadingLayout loading_layout;

    /**
     * Latest status per file URL; onBindViewHolder reads it so a row bound later still shows
     * progress that arrived earlier.
     */
    private HashMap<String, DownloadStatusInfo> downloadStatus = new HashMap<>();
    /**
     * Holder last bound for each URL, held weakly so that discarded holders can still be
     * collected.
     */
    private Map<String, WeakReference<RankAppViewHolder>> holders = new HashMap<>();
    private List<App> apps = new ArrayList<>();

    private boolean isScrolling = false;
    private boolean isGame = true;
    String rankType;

    void init() {
        // When an argument is missing, the list defaults to games and to the rank type "all".
        isGame = getArguments().getBoolean("is_game", true);
        rankType = getArguments().getString("rank_type", "all");
        lv.setLayoutManager(new LinearLayoutManager(context));

        FileDownloader.registerDownloadStatusListener(simpleFileDownloadStatusListener);

        loading_layout.makeDefaultViews();
        loading_layout.showLoadingView();
        // The empty view switches back to the loading view before it retries.
        loading_layout.getEmptyView().setOnClickListener(v -> {
            loading_layout.showLoadingView();
            onLazyLoad();
        });
        loading_layout.getErrorView().setOnClickListener(v -> onLazyLoad());

        adapter = new Adapter();
        lv.setAdapter(adapter);

        lv.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                onLazyLoad();
            }

            @Override
            public void onLoadMore() {
                // Load-more does not page: it resets the footer and reloads the whole list, which
                // onLazyLoad then replaces.
                lv.loadMoreReset();
                onLazyLoad();
            }

            @Override
            public void onFooterErrorReloading() {
                lv.loadMoreReset();
                onLazyLoad();
            }
        });

        EventBus.getDefault().register(this);
    }

    private Adapter adapter;

    @Override
    public int getLayoutResId() {
        return R.layout.include_common_listview;
    }

    @Override
    public void onInitView(Bundle savedInstanceState) {
        init();
    }

    @Override
    public void onLazyLoad() {
        // The game flag is sent as 1 or 0, and results and errors are observed on the main thread,
        // where the view calls are allowed.
        api.getRank(rankType, isGame ? 1 : 0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                            lv.refreshComplete();
                            apps.clear();
                            apps.addAll(list);
                            adapter.notifyDataSetChanged();
                            // An empty result shows the empty view, whose click starts a new load.
                            if (apps.isEmpty()) {
                                loading_layout.showEmptyView();
                            } else {
                                loading_layout.showContentView();
                            }
                        },
                        throwable -> {
                            lv.refreshComplete();
                            loading_layout.showErrorView();
                        });
    }

    /**
     * Runs on the main thread for each package change and rebinds every row so each holder redraws
     * with current state.
     */
    public void onEventMainThread(PackageChangeEvent event) {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    // Pushes download progress to the visible holder that still shows the same file
    private SimpleFileDownloadStatusListener simpleFileDownloadStatusListener = new SimpleFileDownloadStatusListener() {
        @Override
        public void onStatusChange(DownloadStatusInfo info) {
            // Events with no file info, or that arrive while isScrolling is set, are dropped and
            // not cached.
            if (info.info == null || isScrolling) return;
            downloadStatus.put(info.info.getUrl(), info);
            if (adapter != null) {
                WeakReference<RankAppViewHolder> holder = holders.get(info.info.getUrl());
                if (holder != null && holder.get() != null) {
                    RankAppViewHolder h = holder.get();
                    // A recycled holder stays in holders under its old URL, so it is updated only
                    // if it still shows this file.
                    if (h.app.getFileUrl().equals(info.info.getUrl())) {
                        holder.get().changeDownloadStatus(info);
                    }
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        FileDownloader.unregisterDownloadStatusListener(simpleFileDownloadStatusListener);
        super.onDestroyView();
    }

    private class Adapter extends RecyclerView.Adapter<RankAppViewHolder> {
        @Override
        public RankAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return RankAppViewHolder.create(context);
        }

        @Override
        public void onBindViewHolder(RankAppViewHolder holder, final int position) {
            App app = apps.get(position);
            // Each bind points the URL at the holder that now shows it.
            holders.put(app.getFileUrl(), new WeakReference<>(holder));
            DownloadStatusInfo info = downloadStatus.get(app.getFileUrl());
            // The third argument is false only for the last row; with 3 apps, only position 2 gets
            // false.
            holder.bindApp(app, info, position != apps.size() - 1, position);
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }
    }
}
