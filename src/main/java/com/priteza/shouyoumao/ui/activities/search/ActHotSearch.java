/*
 * Shows a ranked list of the most-searched apps, each row with a live download button, and reloads
 * it on pull-to-refresh or a tap on the error or empty view. getDatas fills the shared apps list
 * and resets the holder map, and the adapter then binds rows from apps and the downloadStatus
 * cache. The download listener and the EventBus subscription are registered at the end of init and
 * released in onDestroy. Download progress reaches a visible row through the holders map, keyed by
 * file URL, without rebinding the whole list.
 */
package com.priteza.shouyoumao.ui.activities.search;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.magiepooh.recycleritemdecoration.ItemDecorations;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.priteza.shouyoumao.BaseActivity;
import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.bean.App;
import com.priteza.shouyoumao.download.filedownload.DownloadStatusInfo;
import com.priteza.shouyoumao.download.filedownload.SimpleFileDownloadStatusListener;
import com.priteza.shouyoumao.event.PackageChangeEvent;
import com.priteza.shouyoumao.provider.DisplayImageHelper;
import com.priteza.shouyoumao.ui.activities.app.ActAppDetail_;
import com.priteza.shouyoumao.ui.widgets.CircleDownloadView;
import com.priteza.shouyoumao.ui.widgets.loading.LoadingLayout;
import com.priteza.shouyoumao.utils.StringUtils;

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

import rx.android.schedulers.AndroidSchedulers;

@EActivity(R.layout.act_hot_search)
public class ActHotSearch extends BaseActivity {
    @ViewById(R.id.loading_layout)
    LoadingLayout loadingLayout;

    @ViewById(R.id.lv)
    XRecyclerView lv;

    /**
     * Latest download status per file URL; rows read it when bound, so a row scrolled back into
     * view shows the last known progress.
     */
    private HashMap<String, DownloadStatusInfo> downloadStatus = new HashMap<>();
    private Adapter adapter;
    /**
     * Maps file URL to the holder that last bound that app; weak references let recycled or
     * detached holders be collected, and the map is cleared on each reload.
     */
    private Map<String, WeakReference<ViewHolder>> holders = new HashMap<>();
    private List<App> apps = new ArrayList<>();
    private boolean isScrolling = false;

    @AfterViews
    void init() {
        loadingLayout.makeDefaultViews();
        loadingLayout.showLoadingView();
        // Both retry taps switch back to the loading view first, so a failed retry again shows the
        // error view rather than a toast.
        loadingLayout.getErrorView().setOnClickListener(v -> {
            loadingLayout.showLoadingView();
            getDatas();
        });
        loadingLayout.getEmptyView().setOnClickListener(v -> {
            loadingLayout.showLoadingView();
            getDatas();
        });

        adapter = new Adapter();
        lv.setLayoutManager(new LinearLayoutManager(context));
        lv.setAdapter(adapter);
        // Only refresh triggers a request; the hot-search ranking is fetched whole, so load-more
        // and footer reload do nothing.
        lv.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                getDatas();
            }

            @Override
            public void onLoadMore() {

            }

            @Override
            public void onFooterErrorReloading() {

            }
        });
        // Uses the same 5dp divider drawable for item view type 0 and for view type -4.
        RecyclerView.ItemDecoration decoration = ItemDecorations.vertical(context)
                .type(-4, R.drawable.shape_list_divider_5dp)
                .type(0, R.drawable.shape_list_divider_5dp).create();
        lv.addItemDecoration(decoration);

        getDatas();

        // Registered after the adapter exists, so callbacks arriving right away can reach bound
        // rows.
        FileDownloader.registerDownloadStatusListener(simpleFileDownloadStatusListener);
        EventBus.getDefault().register(this);
    }

    /**
     * On success, the old rows and holder lookups are replaced together, which keeps the holders
     * map from pointing at positions in the previous list.
     */
    private void getDatas() {
        api.getSearchRanks()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    lv.refreshComplete();
                    apps.clear();
                    apps.addAll(list);
                    holders.clear();
                    adapter.notifyDataSetChanged();
                    loadingLayout.showContentView();
                    // The content view is shown first and then replaced by the empty view when the
                    // server returned no apps.
                    if (apps.size() == 0) {
                        loadingLayout.showEmptyView();
                    }

                }, error -> {
                    lv.refreshComplete();
                    // A still-visible loading view means the first load or a retry failed, so the
                    // error page is shown; a failed pull-to-refresh keeps the current rows and
                    // only shows a toast.
                    if (loadingLayout.isShowLoadingView()) {
                        loadingLayout.showErrorView();
                    } else
                        toastNetworkError();
                });
    }

    /**
     * Installs or removals change what each download button should show, so every visible row is
     * rebound.
     */
    public void onEventMainThread(PackageChangeEvent event) {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations from init so neither keeps delivering callbacks to this
        // activity after it is destroyed.
        EventBus.getDefault().unregister(this);
        FileDownloader.unregisterDownloadStatusListener(simpleFileDownloadStatusListener);
        super.onDestroy();
    }

    @Click(R.id.back)
    void back() {
        finish();
    }


    private class ViewHolder extends RecyclerView.ViewHolder {
        public App app;
        private int appId;

        private TextView tvRank, tvRankName, tvSearchs;
        public CircleDownloadView btnDownload;
        public TextView title, desc, downloads, size;
        public ImageView iv;
        // Rank colors for the top three entries, the last one for all others
        private int[] RANK_COLORS = {0xfff74448, 0xfff7a510, 0xff037aff, 0xff000000};

        public ViewHolder(View itemView) {
            super(itemView);
            tvRank = itemView.findViewById(R.id.tv_rank);
            tvRankName = itemView.findViewById(R.id.tv_rank_name);
            tvSearchs = itemView.findViewById(R.id.tv_searchs);
            btnDownload = itemView.findViewById(R.id.btn_download);
            title = itemView.findViewById(R.id.tv_title);
            desc = itemView.findViewById(R.id.tv_desc);
            downloads = itemView.findViewById(R.id.tv_downloads);
            size = itemView.findViewById(R.id.tv_filesize);
            iv = itemView.findViewById(R.id.iv);
        }

        /**
         * The rank and rank color come from the list position, not from the app.
         */
        public void bindApp(App app, DownloadStatusInfo status, boolean drawDivider, int position) {
            this.app = app;
            // Text fields are only rewritten when the holder gets a different app id. The rank,
            // search count, download button, icon and rank color are still refreshed on every
            // bind, since a refresh can move the same app to another position.
            if (appId != app.getId()) {
                appId = app.getId();
                title.setText(app.getName());
                desc.setText(app.getShortDesc());
                downloads.setText(StringUtils.formatDownloads(app.getDownloads()) + "次下载");
                size.setText(app.getFileSizeStr());
                tvRankName.setText(app.getName());
            }
            // Shows a 1-based rank, so position 0 is displayed as 1.
            tvRank.setText("" + (position + 1));
            tvSearchs.setText(app.getSearchs() + "人搜索");
            btnDownload.setApp(app, status);
            DisplayImageHelper.displayImage(app.getPicUrl(), iv, DisplayImageHelper.appList());
            // Clamps the index into RANK_COLORS; for example position 1 uses the second color,
            // while positions 3 and 7 both use the last one.
            position = position < 3 ? position : 3;
            tvRank.setTextColor(RANK_COLORS[position]);
        }

        /**
         * Checks app so a status update for a holder that was never bound is ignored.
         */
        public void changeDownloadStatus(DownloadStatusInfo info) {
            if (app != null) {
                btnDownload.setApp(app, info);
            }
        }
    }

    private class Adapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(getLayoutInflater().inflate(
                    R.layout.holder_hot_search_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final App app = apps.get(position);
            // Replaces any earlier holder stored for this URL, so status updates go to the holder
            // bound most recently.
            holders.put(app.getFileUrl(), new WeakReference<>(holder));
            DownloadStatusInfo info = downloadStatus.get(app.getFileUrl());
            // Passes a cached status, or null when no update has arrived yet for this URL.
            holder.bindApp(app, info, position != (apps.size() - 1), position);

            // The lambda captures this row's app, so rebinding a recycled holder installs a new
            // listener for the new app.
            holder.itemView.setOnClickListener(v -> ActAppDetail_.intent(context).app(app).start());
        }

        @Override
        public int getItemCount() {
            return apps == null ? 0 : apps.size();
        }
    }

    /**
     * Receives status changes for every download, including apps that are not in this list.
     */
    private SimpleFileDownloadStatusListener simpleFileDownloadStatusListener = new SimpleFileDownloadStatusListener() {
        @Override
        public void onStatusChange(DownloadStatusInfo info) {
            if (info.info != null) {
                // While isScrolling is set, an update is dropped entirely and not even cached in
                // downloadStatus.
                if (isScrolling)
                    return;
                // Cached before the holder lookup, so a row bound later still shows this status
                // even if no holder currently matches.
                downloadStatus.put(info.info.getUrl(), info);
                if (adapter != null) {
                    WeakReference<ViewHolder> weakReference = holders.get(info.info.getUrl());
                    if (weakReference != null) {
                        ViewHolder holder = weakReference.get();
                        if (holder != null) {
                            // A recycled holder may now show a different app while an old map
                            // entry still points to it, so the URL is compared again before
                            // updating.
                            if (holder.app != null && holder.app.getFileUrl().equals(info.info.getUrl()))
                                holder.changeDownloadStatus(info);
                        }
                    }
                }
            }
        }
    };
}
