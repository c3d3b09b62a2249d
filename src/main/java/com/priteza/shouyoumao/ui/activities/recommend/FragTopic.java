/*
 * Shows a paged list of special app collections as a sectioned 4-column grid and keeps each app
 * cell's download status in sync. onInitView calls init, which builds the loading layout, grid,
 * adapter and download listener; onLazyLoad then fetches one page and turns each collection into a
 * header-plus-apps section. The shared page counter drives whether a response replaces or appends
 * sections. Bound item holders are tracked by file URL so download events from the file downloader
 * can update the matching visible cell.
 */
package com.priteza.shouyoumao.ui.activities.recommend;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.bean.App;
import com.priteza.shouyoumao.bean.AppSpecial;
import com.priteza.shouyoumao.download.filedownload.DownloadStatusInfo;
import com.priteza.shouyoumao.download.filedownload.SimpleFileDownloadStatusListener;
import com.priteza.shouyoumao.provider.DimenProvider;
import com.priteza.shouyoumao.provider.DisplayImageHelper;
import com.priteza.shouyoumao.ui.activities.LazyFrag;
import com.priteza.shouyoumao.ui.activities.app.ActAppDetail_;
import com.priteza.shouyoumao.ui.activities.main.ActSpecialApps_;
import com.priteza.shouyoumao.ui.viewholders.CommonAppGridViewHolder;
import com.priteza.shouyoumao.ui.widgets.loading.LoadingLayout;
import com.priteza.shouyoumao.utils.DisplayUtils;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.wlf.filedownloader.FileDownloader;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FragTopic extends LazyFrag {

    @Bind(R.id.lv)
    XRecyclerView lv;
    @Bind(R.id.loading_layout)
    LoadingLayout loading_layout;

    private int page = 1;
    private int pageSize = 8;
    private List<AppSpecial> list;

    private boolean isScrolling = false;

    /**
     * Weak references keyed by app file URL, so a recycled holder can still be collected; binding
     * a new holder for the same URL replaces the older entry.
     */
    private HashMap<String, WeakReference<CommonAppGridViewHolder>> holders = new HashMap<>();
    /**
     * Last known status per file URL, reapplied when a cell is bound again so its progress
     * survives scrolling and recycling.
     */
    private HashMap<String, DownloadStatusInfo> downloadStatus = new HashMap<>();

    private SimpleFileDownloadStatusListener simpleFileDownloadStatusListener = new SimpleFileDownloadStatusListener() {
        @Override
        public void onStatusChange(DownloadStatusInfo info) {
            // While isScrolling is true, events are neither shown nor cached, so a rebound cell
            // may show an older status.
            if (info.info == null || isScrolling) {
                return;
            }

            downloadStatus.put(info.info.getUrl(), info);
            if (adapter != null) {
                WeakReference<CommonAppGridViewHolder> holder = holders.get(info.info.getUrl());
                if (holder != null && holder.get() != null) {
                    CommonAppGridViewHolder h = holder.get();
                    // The holder may have been recycled for a different app since it was
                    // registered, so only update it if it still shows this URL.
                    if (h.app != null && h.app.getFileUrl().equals(info.info.getUrl())) {
                        holder.get().changeDownloadStatus(info);

                    }
                }
            }
        }
    };

    void init() {
        // Resets paging so the first onLazyLoad replaces rather than appends.
        page = 1;
        list = new ArrayList<>();
        loading_layout.makeDefaultViews();
        loading_layout.showLoadingView();

        // Both the empty and error views act as retry buttons that reload the current page.
        loading_layout.getEmptyView().setOnClickListener(view -> {
            loading_layout.showLoadingView();
            onLazyLoad();
        });

        loading_layout.getErrorView().setOnClickListener(view -> {
            loading_layout.showLoadingView();
            onLazyLoad();
        });

        // Header cells span all 4 columns and app cells take 1; a collection with 6 apps shows a
        // full-width header, a row of 4, then a row of 2.
        lv.setLayoutManager(new GridLayoutManager(context, 4));
        lv.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                int viewType = adapter.getSectionItemViewType(position);
                switch (viewType) {
                    // Header
                    case 0:
                        return 4;
                    default:
                        return 1;
                }
            }
        });
        lv.setLoadingMoreEnabled(true);
        lv.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts at page 1, so the success callback clears the list and
                // all sections.
                page = 1;
                onLazyLoad();
            }

            @Override
            public void onLoadMore() {
                onLazyLoad();
            }

            @Override
            public void onFooterErrorReloading() {
                onLazyLoad();
            }
        });
        adapter = new SectionedRecyclerViewAdapter();
        lv.setAdapter(adapter);

        // Registered here and unregistered in onDestroyView, so events stop once the view is gone.
        FileDownloader.registerDownloadStatusListener(simpleFileDownloadStatusListener);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.frag_recommend_topic;
    }

    @Override
    public void onInitView(Bundle savedInstanceState) {
        init();
    }

    @Override
    public void onLazyLoad() {
        api.getSpecialCollections(page, pageSize, new Callback<List<AppSpecial>>() {
            @Override
            public void success(List<AppSpecial> datas, Response response) {
                lv.refreshComplete();
                // A first-page result replaces everything; later pages are appended as new
                // sections.
                if (page == 1) {
                    list.clear();
                    adapter.removeAllSections();
                }

                int oldPos = list.size();
                list.addAll(datas);

                // Starting index for the new sections: with 0 items it is 0, with 8 already loaded
                // it is 7, so the next 8 collections get 7 to 14.
                int i = oldPos == 0 ? 0 : oldPos - 1;
                for (AppSpecial s : datas) {
                    adapter.addSection(new MySection(s, i));
                    i++;
                }


                // A short page is the last one; with pageSize 8, a page 2 returning 5 marks no
                // more loading and leaves page at 2, while a full page advances page for the next
                // load.
                if (datas.size() < pageSize) {
                    if (page == 1) {
                        lv.setLoadingMoreEnabled(false);
                    } else {
                        lv.noMoreLoading();
                    }
                } else {
                    lv.setLoadingMoreEnabled(true);
                    page++;
                }
                // The empty view only replaces the initial loading view; an empty refresh while
                // content is shown keeps the content view.
                if (list.size() == 0 && loading_layout.isShowLoadingView()) {
                    loading_layout.showEmptyView();
                } else {
                    loading_layout.showContentView();
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                lv.refreshComplete();
                // The page counter is not advanced on failure, so a retry requests the same page
                // again; the first page shows the full error view, later pages show a footer
                // error.
                if (page == 1) {
                    loading_layout.showErrorView();
                } else {
                    lv.loadMoreError();
                }
            }
        });
    }

    /**
     * Created in init and read by the span lookup and the download listener, so neither may run
     * before init.
     */
    private SectionedRecyclerViewAdapter adapter;

    /**
     * One section per collection: a header with title and picture, then one grid cell per app in
     * the collection.
     */
    class MySection extends StatelessSection {
        private final AppSpecial s;
        private final int position;

        public MySection(AppSpecial s, int position) {
            super(R.layout.holder_speical_app_collection_header,
                    R.layout.holder_common_app_grid);

            this.s = s;
            this.position = position;

        }

        @Override
        public int getContentItemsTotal() {
            return s.getApps().size();
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            SectionHolder sectionHolder = (SectionHolder) holder;
            sectionHolder.title.setText(s.getTitle());

            DisplayImageHelper.displayImage(s.getPicUrl(), sectionHolder.iv, DisplayImageHelper.specialList());

            // Both the "all" button and the header picture open the full collection screen.
            sectionHolder.all.setOnClickListener(view -> ActSpecialApps_.intent(context).special(s).start());
            sectionHolder.iv.setOnClickListener(view -> ActSpecialApps_.intent(context).special(s).start());
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new SectionHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new CommonAppGridViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            App app = s.getApps().get(position);

            CommonAppGridViewHolder h = (CommonAppGridViewHolder) holder;

            // Registering the holder under its file URL lets the download listener find this cell;
            // the cached status is applied immediately so the cell shows current progress.
            holders.put(app.getFileUrl(), new WeakReference<>(h));
            DownloadStatusInfo info = downloadStatus.get(app.getFileUrl());
            h.bindApp(app, info);

            holder.itemView.setOnClickListener(view -> {
                ActAppDetail_.intent(context).app(app).start();
            });
        }
    }

    private class SectionHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView all;
        ImageView iv;

        public SectionHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.tv_title);
            all = itemView.findViewById(R.id.btn_all);
            iv = itemView.findViewById(R.id.iv);

            // The picture height is 40% of the screen width minus a 20dp margin; for a 1080 px
            // screen where that margin converts to 60 px, width is 1020 and height 408.
            int width = DimenProvider.getInstance().getScreenSize()[0] - DisplayUtils.dip2px(context, 20);
            int height = (int) (width * 0.4f);
            iv.getLayoutParams().height = height;
        }
    }

    @Override
    public void onDestroyView() {
        // Stops download callbacks from touching holders and views that are being torn down.
        FileDownloader.unregisterDownloadStatusListener(simpleFileDownloadStatusListener);
        super.onDestroyView();
    }
}
