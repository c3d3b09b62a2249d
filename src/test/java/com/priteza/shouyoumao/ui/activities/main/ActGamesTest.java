/*
 * Robolectric tests of the games list screen against the local API server TestSupport runs: the
 * first page and one more load, the banner ads and where their taps lead, and how a stopped server
 * shows on first load, on load-more and on pull-to-refresh. Each test builds a fresh activity with
 * open and polls the main looper with waitUntil until the list read by reflection reaches the
 * expected size.
 */
package com.priteza.shouyoumao.ui.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.priteza.shouyoumao.BaseActivity;
import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.TestSupport;
import com.priteza.shouyoumao.api.Api;
import com.priteza.shouyoumao.bean.App;
import com.priteza.shouyoumao.common.ActWebHtml;
import com.priteza.shouyoumao.ui.activities.app.ActAppDetail_;
import com.priteza.shouyoumao.ui.widgets.loading.LoadingLayout;
import com.zanlabs.widget.infiniteviewpager.InfinitePagerAdapter;
import com.zanlabs.widget.infiniteviewpager.InfiniteViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ActGamesTest extends TestSupport {
    private ActGames activity;
    private XRecyclerView lv;
    private LoadingLayout loading;
    private List<App> apps;

    private void open() {
        activity = Robolectric.buildActivity(ActGames_.class).setup().get();
        lv = activity.findViewById(R.id.lv);
        loading = activity.findViewById(R.id.loading_layout);
        // Read once by reflection; the waits only see later loads while the activity keeps this
        // same list object.
        apps = ReflectionHelpers.getField(activity, "apps");
    }

    private void loadMore() {
        // Scrolls to the last adapter position so the list reaches its end and the next page is
        // requested.
        lv.scrollToPosition(lv.getAdapter().getItemCount() - 1);
    }

    @Test
    public void bannerAdsAndGamesPageByPage() {
        open();
        // 15 is one page; 30 after a load-more means a second page was appended.
        waitUntil(() -> apps.size() == 15);
        InfiniteViewPager pager = activity.findViewById(R.id.pager);
        InfinitePagerAdapter ads = (InfinitePagerAdapter) pager.getAdapter();
        assertEquals(3, ads.getItemCount());

        loadMore();
        waitUntil(() -> apps.size() == 30);
        Map<String, String> params = new HashMap<>();
        params.put("is_game", "1");
        params.put("ordering", "-updated,-id");
        List<Integer> expected = new ArrayList<>(), shown = new ArrayList<>();
        // The expected order comes from one request for 30 games with newest-updated-first
        // ordering, ties by descending id; the two loaded pages of 15 must match it exactly, with
        // no gap or duplicate.
        for (App app : Api.get(activity).getAppsAsync(1, 30, params).toBlocking().first().getResults())
            expected.add(app.getId());
        for (App app : apps)
            shown.add(app.getId());
        assertEquals(expected, shown);

        // Ad 0 points at an app: its tap starts the detail screen with appId 2, which is then
        // built to check the name loaded from the server.
        ads.getView(0, null, pager).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActAppDetail_.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("appId", 0));
        TextView name = Robolectric.buildActivity(ActAppDetail_.class, detail).setup().get().findViewById(R.id.tv_title);
        waitUntil(() -> name.isShown() && "青云剑歌".equals(name.getText().toString()));
        // Ad 2 is a web page: its tap starts ActWebHtml with a title and URL, and the web view
        // must load exactly that URL.
        ads.getView(2, null, pager).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActWebHtml.class.getName(), web.getComponent().getClassName());
        assertEquals("夏日游戏节", web.getStringExtra("title"));
        assertTrue(web.getStringExtra("url").endsWith("/pages/summer.html"));
        WebView page = Robolectric.buildActivity(ActWebHtml.class, web).setup().get().findViewById(R.id.web_view);
        assertEquals(web.getStringExtra("url"), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void stoppedServerGivesErrorViewAndItsTapRetries() throws Exception {
        // Stopping the server before the activity exists makes the very first load fail, so the
        // whole area shows the error view.
        stopServer();
        open();
        waitUntil(() -> loading.getErrorView().isShown());
        // stopServer cleared the field, so this starts a new server on the same port before the
        // tap retries.
        startServer();
        loading.getErrorView().performClick();
        waitUntil(() -> apps.size() == 15 && lv.isShown());
    }

    @Test
    public void failedLoadMoreShowsFooterErrorAndItsTapRetries() throws Exception {
        open();
        waitUntil(() -> apps.size() == 15);
        stopServer();
        loadMore();
        // Taken after scrolling, when the footer is the last adapter position; its holder may not
        // exist yet, hence the null check in the wait.
        int footer = lv.getAdapter().getItemCount() - 1;
        waitUntil(() -> lv.findViewHolderForAdapterPosition(footer) != null
                && shownTexts(lv.findViewHolderForAdapterPosition(footer).itemView).contains("加载失败，点击重试"));
        startServer();
        lv.findViewHolderForAdapterPosition(footer).itemView.performClick();
        waitUntil(() -> apps.size() == 30);
    }

    @Test
    public void failedRefreshOverContentOnlyToasts() throws Exception {
        open();
        waitUntil(() -> apps.size() == 15);
        stopServer();
        pullDown(lv);
        // A refresh that fails over loaded content only toasts NETWORK_ERROR; the list stays shown
        // with its 15 apps.
        waitUntil(() -> BaseActivity.NETWORK_ERROR.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(lv.isShown());
        assertEquals(15, apps.size());
        startServer();
    }
}
