/*
 * Runs a search screen that shows one of three views at a time: a grid of hot keywords, a live
 * suggestion list, or a result list inside a loading layout. Typed text is debounced and turned
 * into suggestion requests, while a keyword click or the search button runs a full search.
 * setState remembers the previous view, so back steps out of the result or suggestion view before
 * the screen closes. A download-status listener, registered in init and unregistered in onDestroy,
 * caches each URL's status and pushes it to the result row bound to that URL.
 */
package com.priteza.shouyoumao.ui.activities.search;

import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.magiepooh.recycleritemdecoration.ItemDecorations;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.priteza.shouyoumao.BaseActivity;
import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.bean.App;
import com.priteza.shouyoumao.bean.AppSearchKeyword;
import com.priteza.shouyoumao.download.filedownload.DownloadStatusInfo;
import com.priteza.shouyoumao.download.filedownload.SimpleFileDownloadStatusListener;
import com.priteza.shouyoumao.provider.DataProvider;
import com.priteza.shouyoumao.ui.MyButton;
import com.priteza.shouyoumao.ui.activities.app.ActAppDetail_;
import com.priteza.shouyoumao.ui.viewholders.CommonAppViewHolder;
import com.priteza.shouyoumao.ui.widgets.GridViewForScrollView;
import com.priteza.shouyoumao.ui.widgets.loading.LoadingLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.wlf.filedownloader.FileDownloader;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

@EActivity(R.layout.act_search_v2)
public class ActSearch extends BaseActivity {
    @ViewById(R.id.btn_nav_back)
    MyButton btnNavBack;
    @ViewById(R.id.nav_bar)
    LinearLayout navBar;
    @ViewById(R.id.lv)
    XRecyclerView lv;
    @ViewById(R.id.gv_hot_search)
    GridViewForScrollView gvHotSearch;
    @ViewById(R.id.edit_search)
    EditText editSearch;
    @ViewById(R.id.btn_clear)
    View btnClear;
    @ViewById(R.id.ll_content)
    LinearLayout llContent;
    @ViewById(R.id.lv_suggest)
    RecyclerView lvSuggest;
    @ViewById(R.id.loading_layout)
    LoadingLayout loadingLayout;
    /**
     * Allows one search request at a time; startSearch called while a request is pending still
     * switches to the result view but sends no new request.
     */
    private boolean isSearching = false;
    private SearchAdapter searchAdapter;
    private List<App> apps;
    private List<App> suggests;
    private SuggestAdapter suggestAdapter;
    private List<AppSearchKeyword> keywords;
    private SearchKeywordAdapter keywordAdapter;
    /**
     * Holds at most nine keywords in random order; the grid adapter reads only this list, never
     * keywords.
     */
    private List<AppSearchKeyword> finalKeywords;

    /**
     * The three values select which view updateContent shows; preState never holds
     * STATE_SEARCHRESULT because setState maps it to STATE_NORMAL.
     */
    private final static int STATE_NORMAL = 0;
    private final static int STATE_SUGGEST = 1;
    private final static int STATE_SEARCHRESULT = 2;
    private int state = STATE_NORMAL;
    private int preState = state;
    /**
     * 判断是editText内容改变是否来源于用户
     */
    private boolean isTextChangeFromUser = false;

    /**
     * Latest status per file URL, read whenever a result row is bound, so a recycled row shows
     * current progress rather than a blank state.
     */
    private HashMap<String, DownloadStatusInfo> downloadStatus = new HashMap<>();
    /**
     * Maps a file URL to the last holder bound for it, weakly held so recycled or destroyed views
     * can be collected; a holder may since have been rebound to another app.
     */
    private Map<String, WeakReference<CommonAppViewHolder>> holders = new HashMap<>();
    private boolean isScrolling;
    /**
     * Created on the main thread with the activity, so posted tasks run there.
     */
    private Handler handler = new Handler();

    @AfterViews
    void init() {
        // All three lists and adapters must exist before the text stream subscribes, because its
        // subscriber clears suggests and notifies suggestAdapter.
        initSearchKeywordsView();
        initSuggestView();
        initSearchResultView();

        //当输入框文本改变时显示suggest
        RxTextView.textChanges(editSearch)
                .debounce(150, TimeUnit.MILLISECONDS)
                .switchMap(text -> {
                    // debounce delivers on a background scheduler, so the clear button's
                    // visibility is changed through the main-thread handler.
                    handler.post(() -> {
                        btnClear.setVisibility(TextUtils.isEmpty(editSearch.getText().toString()) ? View.INVISIBLE : View.VISIBLE);
                    });
                    // The flag starts false, so the current text that textChanges emits on
                    // subscribe is swallowed and flips the flag; a keyword click sets it false
                    // again so its programmatic setText opens no suggestions.
                    if (!isTextChangeFromUser) {
                        isTextChangeFromUser = true;
                        return Observable.empty();
                    }
                    // Empty text maps to a null list, which the subscriber turns into the normal
                    // view. switchMap drops a suggest request still in flight once newer text
                    // arrives.
                    return !TextUtils.isEmpty(text) ? api.getSearchSuggest(text.toString()) : Observable.just(null);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    // A suggest answer that arrives after a keyword click, before its text change, is
                    // dropped.
                    if (!isTextChangeFromUser) {
                        return;
                    }
                    // A null list comes from empty text, for example after the clear button, and
                    // returns the screen to the keyword grid.
                    if (list == null) {
                        suggests.clear();
                        //为空就显示搜索框
                        suggestAdapter.notifyDataSetChanged();
                        setState(STATE_NORMAL);
                    } else {
                        suggests.clear();
                        suggests.addAll(list);
                        //不为空就显示suggest列表
                        suggestAdapter.notifyDataSetChanged();
                        setState(STATE_SUGGEST);
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                });

        // Paired with the unregister call in onDestroy; the listener holds references to this
        // activity's holders.
        FileDownloader.registerDownloadStatusListener(simpleFileDownloadStatusListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed through back() so it leaves suggestion or result view first
        // instead of closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class SearchKeywordHolder {
        TextView title;
    }

    /**
     * Grid adapter over finalKeywords that reuses row views through a holder stored in the view's
     * tag.
     */
    private class SearchKeywordAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return finalKeywords.size();
        }

        @Override
        public Object getItem(int position) {
            return finalKeywords.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final AppSearchKeyword keyword = finalKeywords.get(position);
            SearchKeywordHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.holder_search_keyword_grid_item, parent, false);
                holder = new SearchKeywordHolder();
                holder.title = convertView.findViewById(R.id.tv_title);
                convertView.setTag(holder);
            } else {
                holder = (SearchKeywordHolder) convertView.getTag();
            }

            holder.title.setText(keyword.getKeyword());
            // The listener is set again on every bind because recycled views would otherwise keep
            // the keyword of an earlier position.
            holder.title.setOnClickListener(v -> {
                // Cleared before setText so the resulting text change is not treated as typing and
                // does not replace the result view with suggestions.
                isTextChangeFromUser = false;
                editSearch.setText(keyword.getKeyword());
                startSearch(keyword.getKeyword());
            });
            return convertView;
        }
    }

    /**
     * When download progress change, this method will be call
     */
    private SimpleFileDownloadStatusListener simpleFileDownloadStatusListener = new SimpleFileDownloadStatusListener() {
        @Override
        public void onStatusChange(DownloadStatusInfo info) {
            // Status without file info has no URL to key on, so it is ignored.
            if (info.info == null) {
                return;
            }

            if (isScrolling) {
                return;
            }

            // Cached before the row update so a row bound later still receives this status.
            downloadStatus.put(info.info.getUrl(), info);

            if (searchAdapter != null) {
                WeakReference<CommonAppViewHolder> holder = holders.get(info.info.getUrl());
                if (holder != null) {
                    CommonAppViewHolder h = holder.get();
                    // The URL check skips holders that were rebound to another app after being
                    // registered under this URL.
                    if (h != null && h.app != null && h.app.getFileUrl().equals(info.info.getUrl()))
                        holder.get().changeDownloadStatus(info);
                }
            }
        }
    };

    /**
     * Result list adapter; each bind registers its holder for download updates and attaches a
     * click that counts the visit and opens details.
     */
    private class SearchAdapter extends RecyclerView.Adapter<CommonAppViewHolder> {

        @Override
        public CommonAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return CommonAppViewHolder.create(context);
        }

        @Override
        public void onBindViewHolder(CommonAppViewHolder h, int position) {
            final App app = apps.get(position);
            // Replaces any earlier holder registered for the same URL.
            holders.put(app.getFileUrl(), new WeakReference<CommonAppViewHolder>(h));
            DownloadStatusInfo info = downloadStatus.get(app.getFileUrl());
            // The last argument is true for every row but the last; with three apps, positions 0
            // and 1 pass true and position 2 passes false.
            h.bindApp(app, info, position != apps.size() - 1);
            h.itemView.setOnClickListener(v -> {
                //进入详情页统计次数
                api.addSearchCount(app.getId())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                        }, throwable -> {
                            throwable.printStackTrace();
                        });
                h.gotoDetail();
            });
        }

        @Override
        public int getItemCount() {
            return apps == null ? 0 : apps.size();
        }
    }

    /**
     * Suggestion adapter showing app names; a click counts the visit and opens the detail screen
     * with that app.
     */
    private class SuggestAdapter extends RecyclerView.Adapter<SuggestViewHolder> {

        @Override
        public SuggestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SuggestViewHolder(getLayoutInflater().inflate(R.layout.holder_app_search_suggest, parent, false));
        }

        @Override
        public void onBindViewHolder(SuggestViewHolder holder, int position) {
            final App app = suggests.get(position);
            holder.title.setText(app.getName());
            holder.itemView.setOnClickListener(view -> {
                api.addSearchCount(app.getId())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {

                        }, throwable -> {
                            throwable.printStackTrace();
                        });
                ActAppDetail_.intent(context).app(app).start();
            });
        }

        @Override
        public int getItemCount() {
            return suggests.size();
        }
    }

    private class SuggestViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public SuggestViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_title);
        }
    }

    @Override
    protected void onDestroy() {
        //取消下载状态监听
        FileDownloader.unregisterDownloadStatusListener(simpleFileDownloadStatusListener);
        super.onDestroy();
    }

    /**
     * 点击搜索等同于完成输入，开始搜索
     */
    @Click(R.id.btn_search)
    void search() {
        //如果是点击了完成按钮，则开始搜索
        String text = editSearch.getText().toString();
        // Empty input is ignored, so the search button does nothing on a blank field.
        if (!TextUtils.isEmpty(text)) startSearch(text);
    }

    @Click(R.id.btn_clear)
    void clear() {
        // The empty text flows through the text stream as a null list, which hides the clear
        // button and shows the keyword grid.
        editSearch.setText("");
    }

    /**
     * 直接开始搜索
     */
    private void startSearch(String s) {
        if (TextUtils.isEmpty(s)) return;
        //显示搜索结果界面，开始搜索
        setState(STATE_SEARCHRESULT);
        if (!isSearching) {
            isSearching = true;
            loadingLayout.showLoadingView();
            // Old results are dropped at once so they do not reappear behind the loading view.
            apps.clear();
            searchAdapter.notifyDataSetChanged();
            api.getSearch(s.trim()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> {
                        // Both a null and an empty list show the empty view.
                        if (list == null || list.isEmpty()) {
                            loadingLayout.showEmptyView();
                        } else {
                            apps.clear();
                            apps.addAll(list);
                            searchAdapter.notifyDataSetChanged();
                            loadingLayout.showContentView();
                        }
                        // Reset in both success and error paths; otherwise every later search
                        // would be skipped.
                        isSearching = false;
                    }, throwable -> {
                        loadingLayout.showErrorView();
                        isSearching = false;
                    });
        }
    }

    /**
     * 初始化搜索结果
     */
    private void initSearchResultView() {
        // The loading layout's views are made before any show call in startSearch uses them.
        loadingLayout.makeDefaultViews();
        apps = new ArrayList<>();
        searchAdapter = new SearchAdapter();
        // Pull-to-refresh is disabled; results change only through a new search.
        lv.setPullRefreshEnabled(false);
        lv.setLayoutManager(new LinearLayoutManager(context));
        lv.setAdapter(searchAdapter);
        RecyclerView.ItemDecoration decoration = ItemDecorations.vertical(context)
                .type(-4, R.drawable.shape_list_divider)
                .type(0, R.drawable.shape_list_divider)
                .create();
        lv.addItemDecoration(decoration);
    }

    /**
     * 初始化suggest列表
     */
    private void initSuggestView() {
        suggests = new ArrayList<>();
        suggestAdapter = new SuggestAdapter();
        lvSuggest.setLayoutManager(new LinearLayoutManager(context));
        lvSuggest.setAdapter(suggestAdapter);
        RecyclerView.ItemDecoration decoration = ItemDecorations.vertical(context)
                .type(-4, R.drawable.shape_list_divider)
                .type(0, R.drawable.shape_list_divider)
                .create();
        lvSuggest.addItemDecoration(decoration);
    }

    /**
     * 初始化热词
     */
    private void initSearchKeywordsView() {
        // Keywords come from the DataProvider singleton; only when it has none are they fetched
        // and stored back there.
        keywords = DataProvider.getInstance().getKeywords();
        finalKeywords = new ArrayList<>();
        keywordAdapter = new SearchKeywordAdapter();
        gvHotSearch.setAdapter(keywordAdapter);
        if (keywords.size() == 0) {
            api.getSearchKeywords()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> {
                        if (list != null) {
                            DataProvider.getInstance().setKeywords(list);
                            keywords.clear();
                            keywords.addAll(list);
                            processKeywords();
                        }
                    }, throwable -> {
                        // On failure the grid stays empty until keywords load on a later visit.
                        toast("获取热词搜索失败");
                    });
        } else {
            processKeywords();
        }
    }

    /**
     * Fills finalKeywords with up to nine keywords: with five keywords all five are shown
     * shuffled; with twelve the whole list is shuffled in place and its first nine are copied.
     */
    private void processKeywords() {
        finalKeywords.clear();
        if (keywords.size() <= 9) {
            finalKeywords.addAll(keywords);
            Collections.shuffle(finalKeywords);
        } else {
            Collections.shuffle(keywords);
            finalKeywords.addAll(keywords.subList(0, 9));
        }
        keywordAdapter.notifyDataSetChanged();
    }

    @Click(R.id.img_hot_search)
    void hotSearch() {
        ActHotSearch_.intent(context).start();
    }

    /**
     * 点击返回就隐藏suggest
     */
    @Click(R.id.btn_nav_back)
    void back() {
        // Example: typing opens suggestions (preState NORMAL), searching opens results (preState
        // SUGGEST); back returns to suggestions with preState NORMAL, back again shows the grid
        // and clears the text, and a third back finishes.
        if (state == STATE_NORMAL) {
            finish();
        } else {
            setState(preState);
            if (state == STATE_NORMAL) {
                editSearch.setText("");
            }
        }
    }

    /**
     * 设置界面状态
     *
     * @param state
     */
    private void setState(int state) {
        // Setting the current state again does nothing, so preState is not overwritten by the
        // state itself.
        if (this.state != state) {
            preState = this.state;
            if (preState == STATE_SEARCHRESULT) preState = STATE_NORMAL;
            this.state = state;
            updateContent();
        }
    }

    /**
     * 根据界面状态更新界面
     */
    private void updateContent() {
        // Exactly one of the three views is visible in each state.
        if (state == STATE_NORMAL) {
            llContent.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            lvSuggest.setVisibility(View.GONE);
        } else if (state == STATE_SUGGEST) {
            llContent.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            lvSuggest.setVisibility(View.VISIBLE);
        } else {
            llContent.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            lvSuggest.setVisibility(View.GONE);
        }
    }

    @Click(R.id.btn_random_keyword)
    void randomKeyword() {
        // With nine or fewer keywords this only reorders them; with more it picks a new random
        // nine.
        processKeywords();
    }
}
