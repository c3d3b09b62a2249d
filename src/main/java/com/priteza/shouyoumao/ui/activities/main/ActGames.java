/*
 * Shows a paged list of game apps under a header holding an auto-scrolling ad banner. getData
 * fetches a page, bindDatas appends it to apps and advances page, and the loading layout and the
 * list's footer show each outcome. While adList is empty the ads are fetched together with the
 * page, so the banner and the list fill in one step. Download status events are cached by file URL
 * and pushed to the holder last bound for that URL, and package change events redraw the list.
 * Listeners registered in init are removed in onDestroy.
 */
package com.priteza.shouyoumao.ui.activities.main;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.priteza.shouyoumao.BaseActivity;
import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.api.ApiPageResponse;
import com.priteza.shouyoumao.bean.AD;
import com.priteza.shouyoumao.bean.App;
import com.priteza.shouyoumao.common.ActWebHtml;
import com.priteza.shouyoumao.download.filedownload.DownloadStatusInfo;
import com.priteza.shouyoumao.download.filedownload.SimpleFileDownloadStatusListener;
import com.priteza.shouyoumao.event.PackageChangeEvent;
import com.priteza.shouyoumao.provider.DisplayImageHelper;
import com.priteza.shouyoumao.ui.activities.app.ActAppDetail_;
import com.priteza.shouyoumao.ui.viewholders.CommonAppViewHolder;
import com.priteza.shouyoumao.ui.widgets.loading.LoadingLayout;
import com.priteza.shouyoumao.utils.BitmapUtils;
import com.zanlabs.widget.infiniteviewpager.InfinitePagerAdapter;
import com.zanlabs.widget.infiniteviewpager.InfiniteViewPager;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.wlf.filedownloader.FileDownloader;

import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

@EActivity(R.layout.act_games)
public class ActGames extends BaseActivity {
    @ViewById(R.id.lv)
    XRecyclerView lv;
    @ViewById(R.id.loading_layout)
    LoadingLayout loading_layout;
    private List<AD> adList;

    private Adapter adapter;
    private FeatureHeader2 header;
    /**
     * Latest download status per file URL, read whenever a row is bound so that a recycled row
     * shows the current state.
     */
    private HashMap<String, DownloadStatusInfo> downloadStatus = new HashMap<>();
    /**
     * Maps a file URL to the holder last bound for it; weak references let discarded holders be
     * collected, and each later bind for the same URL replaces the entry.
     */
    private Map<String, WeakReference<CommonAppViewHolder>> holders = new HashMap<>();
    private List<App> apps = new ArrayList<>();
    /**
     * While true, download status events are dropped entirely, neither cached nor shown.
     */
    private boolean isScrolling = false;

    /**
     * Next page to request, starting at 1; bindDatas advances it only after a full page, and the
     * refresh paths reset it to 1.
     */
    private int page = 1;
    private int pageSize = 15;
    private Subscription subscription;

    @AfterViews
    void init() {
        adList = new ArrayList<>();
        lv.setLayoutManager(new LinearLayoutManager(context));
        header = new FeatureHeader2(context);
        header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Added as a header view of the XRecyclerView, so it takes no position in the adapter.
        lv.addHeaderView(header);
        lv.setLoadingMoreEnabled(true);
        lv.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // With page back at 1, bindDatas clears apps before adding the fresh results.
                page = 1;
                getData();
            }

            @Override
            public void onLoadMore() {
                // page was already advanced by the last full page, so this asks for the next one.
                getData();
            }

            @Override
            public void onFooterErrorReloading() {
                getData();
            }
        });

        FileDownloader.registerDownloadStatusListener(simpleFileDownloadStatusListener);

        loading_layout.makeDefaultViews();
        loading_layout.showLoadingView();
        // Tapping the empty or error view restarts from page 1 behind the full-screen loading
        // view, so a failure there leads back to the error view.
        loading_layout.getEmptyView().setOnClickListener(v -> {
            page = 1;
            loading_layout.showLoadingView();
            getData();
        });
        loading_layout.getErrorView().setOnClickListener(v -> {
            page = 1;
            loading_layout.showLoadingView();
            getData();
        });

        adapter = new Adapter();
        lv.setAdapter(adapter);

        getData();
        EventBus.getDefault().register(this);
    }

    /**
     * Asks for the current page of games, newest update first and then highest id. A failure is
     * shown where the user is: the error view if the full-screen loading view is up, the load-more
     * error footer on a later page, and otherwise a toast.
     */
    private void getData() {
        Map<String, String> params = new HashMap<>();
        params.put("is_game", "1");
        params.put("ordering", "-updated,-id");

        // Once ads are held only the app page is fetched; while adList is empty, including when
        // the ads came back empty, each load fetches the ads again.
        if (adList.size() > 0) {
            api.getApps(page, pageSize, params, new retrofit.Callback<ApiPageResponse<App>>() {
                @Override
                public void success(ApiPageResponse<App> ar, Response response) {
                    bindDatas(ar);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    lv.refreshComplete();
                    if (loading_layout.isShowLoadingView())
                        loading_layout.showErrorView();
                    else if (page > 1)
                        lv.loadMoreError();
                    else
                        toastNetworkError();
                }
            });
        } else {
            // No banner ads yet: load them together with the app list
            subscription = Observable.combineLatest(api.getADList(30), api.getAppsAsync(page, pageSize, params),
                    (ads, featureCategories) -> new Object[]{ads, featureCategories})
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ar -> {
                        lv.refreshComplete();

                        // The array holds the ad list at index 0 and the app page at index 1, in
                        // the order given to combineLatest; the banner then gets a fresh adapter
                        // so it reads the new adList.
                        adList = (List<AD>) ar[0];
                        header.resetAdapter();

                        bindDatas((ApiPageResponse<App>) ar[1]);
                    }, throwable -> {
                        lv.refreshComplete();
                        if (loading_layout.isShowLoadingView())
                            loading_layout.showErrorView();
                        else if (page > 1)
                            lv.loadMoreError();
                        else
                            toastNetworkError();
                    });
        }

    }
    
    /**
     * With pageSize 15: page 1 returning 15 apps shows them and moves page to 2; page 2 returning
     * 7 appends them for 22 rows and ends loading more; page 1 returning 7 switches loading more
     * off instead.
     */
    private void bindDatas(ApiPageResponse<App> ar){
        lv.refreshComplete();

        // A first-page result replaces the list instead of appending, which is how a refresh drops
        // the old rows.
        if (page == 1) {
            apps.clear();
        }
        apps.addAll(ar.getResults());
        adapter.notifyDataSetChanged();

        // The empty view appears only when the whole list is empty, not when just this page is.
        if (apps.isEmpty())
            loading_layout.showEmptyView();
        else
            loading_layout.showContentView();

        if (ar.getResults().size() < pageSize) {
            if (page == 1)
                lv.setLoadingMoreEnabled(false);
            else
                lv.noMoreLoading();
        } else {
            lv.setLoadingMoreEnabled(true);
            page++;
        }
    }

    /**
     * EventBus calls this on the main thread; every row is redrawn so that rows reflect the
     * package change.
     */
    public void onEventMainThread(PackageChangeEvent event) {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // This undoes both registrations made in init and drops a pending first load, so the bus,
        // the downloader and that request stop referring to this activity.
        if (subscription != null)
            subscription.unsubscribe();
        EventBus.getDefault().unregister(this);
        FileDownloader.unregisterDownloadStatusListener(simpleFileDownloadStatusListener);
        super.onDestroy();
    }

    private SimpleFileDownloadStatusListener simpleFileDownloadStatusListener = new SimpleFileDownloadStatusListener() {
        @Override
        public void onStatusChange(DownloadStatusInfo info) {
            // Events without file info are ignored.
            if (info.info == null || isScrolling)
                return;

            downloadStatus.put(info.info.getUrl(), info);

            if (adapter != null) {
                // Only the row last bound for this URL is updated, and only while it still shows
                // an app with the same URL, since a recycled holder may now show another app.
                WeakReference<CommonAppViewHolder> holder = holders.get(info.info.getUrl());
                if (holder != null) {
                    CommonAppViewHolder h = holder.get();
                    if (h != null && h.app != null && h.app.getFileUrl().equals(info.info.getUrl()))
                        holder.get().changeDownloadStatus(info);
                }
            }
        }

    };

    /**
     * Pages are built from the activity's adList when each view is asked for, so after adList is
     * replaced the pager needs a new adapter.
     */
    class ADPagerAdapter extends InfinitePagerAdapter {
        @Override
        public int getItemCount() {
            return adList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            final AD ad = adList.get(position);

            ImageView iv = new ImageView(context);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setOnClickListener(v -> {
                // A positive appId opens that app's detail screen; otherwise the ad's url and
                // title open in the web page screen.
                if (ad.appId > 0) {
                    ActAppDetail_.intent(context).appId(ad.appId).start();
                } else {
                    Intent it = new Intent(context, ActWebHtml.class);
                    it.putExtra("url", ad.url);
                    it.putExtra("title", ad.title);
                    startActivity(it);
                }
            });

            DisplayImageHelper.displayImage(ad.picUrl, iv, DisplayImageHelper.adList());

            return iv;
        }
    }

    /**
     * Hides the notice and button rows, leaving only the pager visible.
     */
    public class FeatureHeader2 extends LinearLayout {
        @Bind(R.id.ll_notice)
        ViewGroup ll_notice;
        @Bind(R.id.pager)
        InfiniteViewPager pager;
        @Bind(R.id.ll_buttons)
        ViewGroup llButtons;

        public FeatureHeader2(Context context) {
            this(context, null);
        }

        public FeatureHeader2(Context context, AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater.from(context).inflate(R.layout.view_main_recommend_header2, this, true);
            ButterKnife.bind(this);

            ll_notice.setVisibility(GONE);
            llButtons.setVisibility(GONE);

            // The second value from getDrawableWH for load_banner sets the pager height, so the
            // banner's height follows that drawable and not the ad images.
            int[] wh = BitmapUtils.getDrawableWH(context, R.drawable.load_banner);
            pager.getLayoutParams().height = wh[1];
            pager.setAdapter(new ADPagerAdapter());
            pager.setAutoScrollTime(2500);
        }

        /**
         * Called once adList has been replaced; the new adapter rebuilds its pages from that list
         * and auto scroll restarts.
         */
        public void resetAdapter() {
            pager.setAdapter(new ADPagerAdapter());
            pager.startAutoScroll();
        }

    }

    private class Adapter extends RecyclerView.Adapter<CommonAppViewHolder> {

        @Override
        public CommonAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return CommonAppViewHolder.create(context);
        }

        @Override
        public void onBindViewHolder(CommonAppViewHolder holder, int position) {
            App app = apps.get(position);
            // Marks this holder as the current one for the URL, so status events for that URL
            // reach it.
            holders.put(app.getFileUrl(), new WeakReference<CommonAppViewHolder>(holder));
            DownloadStatusInfo info = downloadStatus.get(app.getFileUrl());
            // The third argument is false only for the last row.
            holder.bindApp(app, info, position != apps.size() - 1);
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

    }

}
