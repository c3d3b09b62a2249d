/*
 * Shows one app special: a header image under a collapsing bar, an optional description above the
 * list, and the apps carried in the special extra. When the extra holds four or more apps, init
 * asks the server for the special's list and, on success, replaces the shown list with it and
 * drops the cached rows and statuses. Download status events, registered in init and unregistered
 * in onDestroy, are cached by file URL and pushed into the row currently bound to that URL. While
 * the activity is resumed, app bar scroll offsets switch the nav bar between a transparent style
 * with white icons and a dark-icon style with a background.
 */
package com.priteza.shouyoumao.ui.activities.main;

import android.graphics.Color;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.priteza.shouyoumao.BaseActivity;
import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.bean.App;
import com.priteza.shouyoumao.bean.AppSpecial;
import com.priteza.shouyoumao.download.filedownload.DownloadStatusInfo;
import com.priteza.shouyoumao.download.filedownload.SimpleFileDownloadStatusListener;
import com.priteza.shouyoumao.ui.activities.app.ActAppDownloadManager_;
import com.priteza.shouyoumao.ui.viewholders.CommonAppViewHolder;
import com.priteza.shouyoumao.utils.DisplayUtils;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.wlf.filedownloader.FileDownloader;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EActivity(R.layout.act_special_apps)
public class ActSpecialApps extends BaseActivity implements AppBarLayout.OnOffsetChangedListener {

    @Extra
    AppSpecial special;

    @ViewById
    ImageView iv;

    @ViewById
    XRecyclerView lv;

    @ViewById
    AppBarLayout appbar;

    @ViewById
    CollapsingToolbarLayout collapsing_toolbar;

    @ViewById
    Toolbar toolbar;

    @ViewById(R.id.top_title)
    TextView tvTitle;

    @ViewById(R.id.btn_download)
    ImageView btnDownload;

    @ViewById(R.id.top_ic_back)
    ImageView ivBack;

    @ViewById(R.id.nav_bar)
    ViewGroup navBar;

    /**
     * 存放当前加载到的控件
     */
    private HashMap<String, WeakReference<CommonAppViewHolder>> holders = new HashMap<>();

    private HashMap<String, DownloadStatusInfo> downloadStatus = new HashMap<>();

    private List<App> apps;

    @Click(R.id.btn_download)
    void download() {
        // Opens the download manager screen.
        ActAppDownloadManager_.intent(context).start();
    }

    @AfterViews
    void init() {
        tvTitle.setText(special.getTitle());

        // The toolbar stays hidden but is still installed as the support action bar; the visible
        // title and buttons belong to the nav bar.
        toolbar.setVisibility(View.INVISIBLE);


        setSupportActionBar(toolbar);

        // Remove scrim by default
        collapsing_toolbar.setContentScrim(null);
        collapsing_toolbar.setScrimsShown(false);
        // Remove status bar scrim by default
        collapsing_toolbar.setStatusBarScrimColor(Color.TRANSPARENT);
        // 去掉默认标题，固定一个标题显示
        collapsing_toolbar.setTitleEnabled(false);
        collapsing_toolbar.setExpandedTitleGravity(Gravity.TOP);
        collapsing_toolbar.setContentScrimResource(R.drawable.top_bj);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // 10 dp converted to pixels, used as the description's padding on all four sides.
        int padding = DisplayUtils.dip2px(context, 10);


        TextView tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        tv.setText(special.getDesc());
        tv.setTextColor(0xFF616060);
        tv.setPadding(padding, padding, padding, padding);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = DisplayUtils.dip2px(context, 10);
        lp.rightMargin = lp.leftMargin;
        lp.topMargin = lp.leftMargin;
        lp.bottomMargin = lp.leftMargin;
        // An empty description is still added as a list header, just hidden with GONE so it takes
        // no space.
        if (TextUtils.isEmpty(special.getDesc()))
            tv.setVisibility(View.GONE);

        apps = new ArrayList<>();
        // The list starts as a copy of the extra's apps, so later clears and refills leave the
        // special object untouched.
        apps.addAll(special.getApps());

        adapter = new Adapter();
        lv.addHeaderView(tv);

        lv.setPullRefreshEnabled(false);
        lv.setLayoutManager(new LinearLayoutManager(context));
        lv.setAdapter(adapter);
        ImageLoader.getInstance().displayImage(special.getPicUrl(), iv);
        // With fewer than four apps the list from the extra is final and no request is made.
        if (apps.size() >= 4) {
            api.getSpecialV2Apps(special.getId(), new Callback<List<App>>() {
                @Override
                public void success(List<App> apps, Response response) {
                    // Old holders and statuses are dropped before the list is replaced, so rows
                    // show no download state until the next status event for their URL arrives.
                    holders.clear();
                    downloadStatus.clear();

                    ActSpecialApps.this.apps.clear();
                    ActSpecialApps.this.apps.addAll(apps);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // On failure the list from the extra stays on screen.
                    toastNetworkError();
                }
            });
        }

        FileDownloader.registerDownloadStatusListener(simpleFileDownloadStatusListener);
    }


    @Override
    protected void onDestroy() {
        FileDownloader.unregisterDownloadStatusListener(simpleFileDownloadStatusListener);
        super.onDestroy();
    }

    @Click(R.id.top_ic_back)
    void back() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything keeps the options menu empty.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onPause so offset callbacks only arrive while the activity is
        // in the foreground.
        appbar.addOnOffsetChangedListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        appbar.removeOnOffsetChangedListener(this);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int maxScroll = appBarLayout.getTotalScrollRange();
        // Fraction of the scroll range used: 0 when fully expanded, 1 when fully collapsed.
        float percentage = (float) Math.abs(verticalOffset) / maxScroll;
        // Clearing the scrim on every offset change replaces the scrim drawable set in init.
        collapsing_toolbar.setContentScrim(null);
        // Example with a 400 px range: offset -340 gives 0.85, so the nav bar takes its background
        // and dark icons at alpha 0.85.
        if (percentage >= 0.8) {
            ViewHelper.setAlpha(navBar, percentage);
            navBar.setBackgroundResource(R.drawable.tab_bj_line);
            ivBack.setImageResource(R.drawable.top_ic_out_small);
            tvTitle.setTextColor(getResources().getColor(R.color.gray));
            btnDownload.setImageResource(R.drawable.top_ic_download);
        } else {
            navBar.setBackgroundResource(R.drawable.transparent);
            tvTitle.setTextColor(getResources().getColor(R.color.white));
            ivBack.setImageResource(R.drawable.top_ic_out_white_small);
            btnDownload.setImageResource(R.drawable.top_ic_download_white);
            // Example with a 400 px range: offset -40 gives 0.1, so the nav bar stays fully
            // opaque, while -200 gives 0.5 and alpha 0.5, both with white icons on a transparent
            // background.
            if (percentage <= 0.2) {
                ViewHelper.setAlpha(navBar, 1.0f);
            } else {
                ViewHelper.setAlpha(navBar, percentage);
            }
        }
    }

    private Adapter adapter;

    private class Adapter extends RecyclerView.Adapter<CommonAppViewHolder> {
        @Override
        public CommonAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return CommonAppViewHolder.create(context);
        }

        @Override
        public void onBindViewHolder(CommonAppViewHolder holder, int position) {
            App app = apps.get(position);
            holders.put(app.getFileUrl(), new WeakReference<>(holder));
            DownloadStatusInfo info = downloadStatus.get(app.getFileUrl());
            // Passes true for every row, including the last.
            holder.bindApp(app, info, true);
        }

        @Override
        public int getItemCount() {
            // apps is null until init runs, so a count requested earlier is 0.
            return apps == null ? 0 : apps.size();
        }
    }

    private SimpleFileDownloadStatusListener simpleFileDownloadStatusListener = new SimpleFileDownloadStatusListener() {
        @Override
        public void onStatusChange(DownloadStatusInfo info) {
            // Events without file info are ignored; others are cached even when no row is bound to
            // their URL, so the next bind shows them.
            if (info.info != null) {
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
