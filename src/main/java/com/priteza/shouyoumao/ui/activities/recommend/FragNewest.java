/*
 * Lists apps from the API, queried with update_in_week set and ordering -id, fifteen per page,
 * under one section per creation day. onLazyLoad requests the current page, and on success
 * bindData files each app in the sections map under its day string and adds a MySection for each
 * new day; every MySection reads its items back from that map. A download listener caches each
 * status by file URL and pushes it to the holder that last bound that URL, and package-change
 * events redraw the list. initViews must run before any load, since it creates the adapter, and
 * onDestroyView removes both registrations.
 */
package com.priteza.shouyoumao.ui.activities.recommend;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.api.ApiPageResponse;
import com.priteza.shouyoumao.bean.App;
import com.priteza.shouyoumao.download.filedownload.DownloadStatusInfo;
import com.priteza.shouyoumao.download.filedownload.SimpleFileDownloadStatusListener;
import com.priteza.shouyoumao.event.PackageChangeEvent;
import com.priteza.shouyoumao.ui.activities.LazyFrag;
import com.priteza.shouyoumao.ui.viewholders.CommonAppViewHolder;
import com.priteza.shouyoumao.ui.widgets.loading.LoadingLayout;

import de.greenrobot.event.EventBus;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.base.Log;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FragNewest extends LazyFrag {

  @Bind(R.id.lv)
  XRecyclerView lv;

  @Bind(R.id.loading_layout)
  LoadingLayout loading_layout;

  private boolean isGame = true;

  /**
   * Next page to request; set to 1 by initViews and pull-to-refresh, and advanced only after a
   * successful page that is not the last.
   */
  private int page = 1;

  private int pageSize = 15;

  private SectionedRecyclerViewAdapter adapter;

  /**
   * Day string to that day's apps in arrival order; adapter sections use the same keys, so both
   * are cleared together.
   */
  private Map<String, List<App>> sections = new HashMap<>();

  /**
   * While true, incoming download statuses are dropped without being cached.
   */
  private boolean isScrolling = false;

  /**
   * File URL to the item holder that last bound that app; weak references let discarded holders be
   * collected, so an entry can come back empty.
   */
  private HashMap<String, WeakReference<CommonAppViewHolder>> holders = new HashMap<>();

  /**
   * Latest status per file URL, passed to bindApp so a holder bound later shows the current
   * download state.
   */
  private HashMap<String, DownloadStatusInfo> downloadStatus = new HashMap<>();

  private SimpleFileDownloadStatusListener simpleFileDownloadStatusListener =
      new SimpleFileDownloadStatusListener() {
        @Override
        public void onStatusChange(DownloadStatusInfo info) {
          // A status without file info has no URL to key on.
          if (info.info == null) {
            return;
          }

          if (isScrolling) {
            return;
          }
          // Cached before the holder checks, so the status is kept even when no row shows this app
          // now.
          downloadStatus.put(info.info.getUrl(), info);
          if (adapter == null) {
            return;
          }
          WeakReference<CommonAppViewHolder> holder = holders.get(info.info.getUrl());
          if (holder == null) {
            return;
          }
          CommonAppViewHolder h = holder.get();
          if (h == null || h.app == null) {
            return;
          }
          // Holders are reused for other apps, so the stored one is updated only while it still
          // shows the app with this URL.
          if (h.app.getFileUrl().equals(info.info.getUrl())) {
            holder.get().changeDownloadStatus(info);
          }
        }
      };

  void initViews() {
    // Needs the fragment's arguments bundle; is_game defaults to true when the bundle lacks it.
    isGame = getArguments().getBoolean("is_game", true);

    page = 1;

    loading_layout.makeDefaultViews();
    loading_layout.showLoadingView();

    // Tapping the empty or error view shows the spinner again and retries the current page.
    loading_layout.getEmptyView().setOnClickListener(v -> {
      loading_layout.showLoadingView();
      onLazyLoad();
    });
    loading_layout.getErrorView().setOnClickListener(v -> {
      loading_layout.showLoadingView();
      onLazyLoad();
    });

    lv.setLoadingMoreEnabled(true);
    lv.setLayoutManager(new LinearLayoutManager(context));
    lv.setLoadingListener(new XRecyclerView.LoadingListener() {
      @Override
      public void onRefresh() {
        page = 1;
        onLazyLoad();
      }

      @Override
      public void onLoadMore() {
        // Resets the footer, then requests page, which the last success already moved forward.
        lv.loadMoreReset();
        onLazyLoad();
      }

      @Override
      public void onFooterErrorReloading() {
        lv.loadMoreReset();
        onLazyLoad();
      }
    });
    adapter = new SectionedRecyclerViewAdapter();

    lv.setAdapter(adapter);
    FileDownloader.registerDownloadStatusListener(simpleFileDownloadStatusListener);
    EventBus.getDefault().register(this);
  }

  public void onEventMainThread(PackageChangeEvent event) {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  private void bindData(List<App> datas) {
    // Page 1 replaces every day and section; later pages add to them.
    if (page == 1) {
      sections.clear();
      adapter.removeAllSections();
    }

    for (App app : datas) {
      // Groups by calendar day of creation, e.g. three apps from two days give one section of two
      // and one of one.
      String date = new SimpleDateFormat("yyyy-MM-dd").format(app.getCreated());
      Log.d("date", app.getId() + ":" + date);
      if (!sections.containsKey(date)) {
        List<App> list = new ArrayList<>();
        list.add(app);
        sections.put(date, list);
      } else {
        sections.get(date).add(app);
      }
      // Sections are added in the order their day first appears, so section order follows the
      // response, not the HashMap's order.
      if (adapter.getSection(date) == null) {
        adapter.addSection(date, new MySection(date));
      }
    }
    adapter.notifyDataSetChanged();
  }

  @Override
  public int getLayoutResId() {
    return R.layout.frag_recommend_newest;
  }

  @Override
  public void onInitView(Bundle savedInstanceState) {
    initViews();
  }

  @Override
  public void onLazyLoad() {
    Map<String, String> params = new HashMap<>();
    params.put("update_in_week", "1");
    params.put("ordering", "-id");
    api.getApps(page, pageSize, params, new Callback<ApiPageResponse<App>>() {
      @Override
      public void success(ApiPageResponse<App> pageResponse, Response response) {
        // Stops the refresh indicator whatever the page held.
        lv.refreshComplete();
        if (page == 1) {
          sections.clear();
          adapter.removeAllSections();
        }
        bindData(pageResponse.getResults());

        adapter.notifyDataSetChanged();

        // sections counts days, so any app at all brings up the content view.
        if (sections.size() == 0) {
          loading_layout.showEmptyView();
        } else {
          loading_layout.showContentView();
        }

        // On the last page, a single-page result hides the load-more footer, while a later page
        // shows the no-more footer; otherwise page moves on for the next load.
        if (pageResponse.isEnd()) {
          if (page == 1) {
            lv.setLoadingMoreEnabled(false);
          } else {
            lv.setLoadingMoreEnabled(true);
            lv.noMoreLoading();
          }
        } else {
          page++;
          lv.setLoadingMoreEnabled(true);
        }
      }

      @Override
      public void failure(RetrofitError retrofitError) {
        lv.refreshComplete();
        // Only a load still showing the full-screen spinner turns into the error view; afterwards
        // a failed later page flags the footer and a failed first page only shows a toast.
        if (loading_layout.isShowLoadingView()) {
          loading_layout.showErrorView();
        } else {
          if (page > 1) {
            lv.loadMoreError();
          } else {
            toastNetworkError();
          }
        }
      }
    });
  }

  @Override
  public void onDestroyView() {
    // Unregistering here stops events and statuses from reaching views that are being torn down.
    EventBus.getDefault().unregister(this);
    FileDownloader.unregisterDownloadStatusListener(simpleFileDownloadStatusListener);
    super.onDestroyView();
  }

  private class SectionHolder extends RecyclerView.ViewHolder {

    TextView title;

    public SectionHolder(View itemView) {
      super(itemView);
      title = itemView.findViewById(R.id.tv_title);
    }
  }

  private class MySection extends StatelessSection {

    private final String date;

    public MySection(String date) {
      // Header layout for the day title, item layout for each app.
      super(R.layout.holder_newest_app_header, R.layout.holder_feature_app);
      this.date = date;
    }

    @Override
    public int getContentItemsTotal() {
      // Reads the live list, so apps added to an existing day appear after the next
      // notifyDataSetChanged.
      return sections.get(date).size();
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
      SectionHolder sectionHolder = (SectionHolder) holder;
      sectionHolder.title.setText(date);
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
      return new SectionHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
      return new CommonAppViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
      App app = sections.get(date).get(position);
      CommonAppViewHolder h = (CommonAppViewHolder) holder;
      // Makes this holder the target for the app's URL, replacing the holder that showed it
      // before.
      holders.put(app.getFileUrl(), new WeakReference<>(h));
      DownloadStatusInfo info = downloadStatus.get(app.getFileUrl());
      // The last argument is false only for the day's last app.
      h.bindApp(app, info, position != sections.get(date).size() - 1);
    }
  }
}
