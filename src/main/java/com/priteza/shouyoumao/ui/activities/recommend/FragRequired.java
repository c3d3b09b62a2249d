/*
 * Shows apps the API returns for required set to 1 and is_game taken from the fragment's argument,
 * fifteen per page, in one flat list. onLazyLoad fetches the page held in page; success replaces
 * or extends apps, picks the empty or content view and sets the load-more footer. Adapter binds
 * each row from apps and records its holder and cached download status by file URL, which the
 * download listener uses to update a visible row. init must run before any load, since it creates
 * the adapter and registers the listeners that onDestroyView removes.
 */
package com.priteza.shouyoumao.ui.activities.recommend;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.wlf.filedownloader.FileDownloader;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FragRequired extends LazyFrag {

  @Bind(R.id.lv)
  XRecyclerView lv;

  @Bind(R.id.loading_layout)
  LoadingLayout loading_layout;

  /**
   * Latest download status per file URL, applied on each bind so it survives holder reuse.
   */
  private HashMap<String, DownloadStatusInfo> downloadStatus = new HashMap<>();

  // file URL -> the holder that last bound that app
  private Map<String, WeakReference<CommonAppViewHolder>> holders = new HashMap<>();

  /**
   * Every loaded app in page order; the adapter's only data.
   */
  private List<App> apps = new ArrayList<>();

  /**
   * While true, incoming download statuses are dropped without being cached.
   */
  private boolean isScrolling = false;

  /**
   * Next page to load; set to 1 by init and refresh, and to one past the answered page after a
   * page that is not the last.
   */
  private int page = 1;

  private int pageSize = 15;

  private Adapter adapter;

  private boolean isGame = true;

  void init() {

    // Needs the fragment's arguments bundle; is_game defaults to true when the bundle lacks it.
    isGame = getArguments().getBoolean("is_game", true);

    page = 1;

    lv.setLayoutManager(new LinearLayoutManager(context));

    FileDownloader.registerDownloadStatusListener(simpleFileDownloadStatusListener);

    lv.setLoadingMoreEnabled(true);

    lv.setLoadingListener(new XRecyclerView.LoadingListener() {
      @Override
      public void onRefresh() {
        // The loaded apps stay on screen until page 1 arrives and clears them.
        page = 1;


        onLazyLoad();
      }

      @Override
      public void onLoadMore() {
        // Uses page, already moved past the last loaded page.
        onLazyLoad();
      }

      @Override public void onFooterErrorReloading() {
        onLazyLoad();
      }
    });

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

    adapter = new Adapter();
    lv.setAdapter(adapter);
    EventBus.getDefault().register(this);
  }

  @Override
  public int getLayoutResId() {
    return R.layout.frag_recommend_required;
  }


  @Override
  public void onInitView(Bundle savedInstanceState) {
    init();
  }

  @Override
  public void onLazyLoad() {
    Map<String, String> params = new HashMap<>();
    params.put("required", "1");
    // Sent as 1 or 0, e.g. no argument gives true and so 1.
    params.put("is_game", (isGame ? 1 : 0) + "");
    // The answer is handled as the page it was asked for, even when a refresh has reset page
    // since.
    final int requestPage = page;
    api.getApps(requestPage, pageSize, params, new Callback<ApiPageResponse<App>>() {
      @Override
      public void success(ApiPageResponse<App> pageResponse, Response response) {
        lv.refreshComplete();
        // A first page replaces the list; later pages append.
        if (requestPage == 1) {
          apps.clear();
        }
        apps.addAll(pageResponse.getResults());

        if (apps.size() == 0) {
          loading_layout.showEmptyView();
        } else {
          loading_layout.showContentView();
        }

        lv.setLoadingMoreEnabled(true);
        // At the end, a single page of results hides the footer and a later page marks no more;
        // otherwise a full page 2, say, sets page to 3.
        if (pageResponse.isEnd()) {
          if (requestPage > 1) {
            lv.noMoreLoading();
          } else {
            lv.setLoadingMoreEnabled(false);
          }
        } else {
          lv.setLoadingMoreEnabled(true);
          page = requestPage + 1;
        }

        adapter.notifyDataSetChanged();
      }

      @Override
      public void failure(RetrofitError retrofitError) {
        lv.refreshComplete();
        // Only a load still showing the full-screen spinner turns into the error view; afterwards
        // a failed later page flags the footer and a failed first page shows a toast.
        if (loading_layout.isShowLoadingView()) {
          loading_layout.showErrorView();
        } else {
          if (requestPage > 1) {
            lv.loadMoreError();
          } else {
            toastNetworkError();
          }
        }
      }
    });
  }

  public void onEventMainThread(PackageChangeEvent event) {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  private SimpleFileDownloadStatusListener simpleFileDownloadStatusListener =
      new SimpleFileDownloadStatusListener() {

        @Override
        public void onStatusChange(DownloadStatusInfo info) {
          if (info.info == null) {
            return;
          }

          if (isScrolling) {
            return;
          }
          // Cached before the holder checks, so a later bind still gets the status.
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
          // Holders are reused, so only one still showing this URL is updated.
          if (h.app.getFileUrl().equals(info.info.getUrl())) {
            holder.get().changeDownloadStatus(info);
          }
        }
      };

  @Override
  public void onDestroyView() {
    EventBus.getDefault().unregister(this);
    FileDownloader.unregisterDownloadStatusListener(simpleFileDownloadStatusListener);
    super.onDestroyView();
  }

  private class Adapter extends RecyclerView.Adapter<CommonAppViewHolder> {

    @Override
    public CommonAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return CommonAppViewHolder.create(context);
    }

    @Override
    public void onBindViewHolder(CommonAppViewHolder holder, int position) {
      App app = apps.get(position);
      // A later bind of the same URL replaces this entry, so the listener reaches only the newest
      // holder.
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
}
