/*
 * Drives the main pager screen under Robolectric and checks each page against the same server the
 * app calls. open must run first, because every helper reads the activity and pager fields it
 * sets. show moves the ViewPager and idles the main looper so that page's fragment loads. rows
 * then builds and binds every list row through the screen's own adapter, so assertions see each
 * row the adapter would render, not just those scrolled into view. server fetches the expected
 * data straight from the API, and the tests compare it with fields read from the screens by
 * reflection.
 */
package com.priteza.shouyoumao.ui.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.TestSupport;
import com.priteza.shouyoumao.api.Api;
import com.priteza.shouyoumao.api.ApiService;
import com.priteza.shouyoumao.bean.App;
import com.priteza.shouyoumao.bean.AppCatalog;
import com.priteza.shouyoumao.bean.AppSpecial;
import com.priteza.shouyoumao.bean.GameOpenTime;
import com.priteza.shouyoumao.ui.activities.cat.ActCatApps;
import com.priteza.shouyoumao.ui.activities.cat.ActCatApps_;
import com.priteza.shouyoumao.ui.activities.search.ActSearch_;
import com.priteza.shouyoumao.ui.activities.setting.ActFeedback_;
import com.priteza.shouyoumao.ui.activities.setting.ActSystemSetting_;
import com.priteza.shouyoumao.ui.viewholders.CommonAppViewHolder;
import com.priteza.shouyoumao.ui.widgets.loading.LoadingLayout;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import rx.Observable;

public class ActMainTest extends TestSupport {
    private ActMain activity;
    private ViewPager pager;

    /**
     * setup takes the activity through create, start and resume, so its views exist before the
     * pager lookup.
     */
    private void open() {
        activity = Robolectric.buildActivity(ActMain_.class).setup().get();
        pager = activity.findViewById(R.id.pager);
    }

    /** Makes page i visible, which loads it, and returns its fragment. */
    private Fragment show(int i) {
        pager.setCurrentItem(i);
        // Idling the main looper runs the pager's pending fragment work; without it the fragment
        // may not be created or have started loading yet.
        shadowOf(Looper.getMainLooper()).idle();
        // The tests only read fields from the returned fragment, so whatever the screen's adapter
        // returns for position i is what gets inspected.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
    }

    /** Every row of the list, made and bound by the screen's own adapter. */
    private static List<RecyclerView.ViewHolder> rows(Object screen) {
        // The screens' private fields named adapter and lv are read by name, so renaming either in
        // a screen breaks every test that calls rows.
        RecyclerView.Adapter a = ReflectionHelpers.getField(screen, "adapter");
        ViewGroup lv = ReflectionHelpers.getField(screen, "lv");
        List<RecyclerView.ViewHolder> rows = new ArrayList<>();
        for (int p = 0; p < a.getItemCount(); p++) {
            // Each holder is created with the view type the adapter reports for its position, so
            // header rows and app rows get their own layouts; lv serves only as the parent
            // argument.
            RecyclerView.ViewHolder h = a.createViewHolder(lv, a.getItemViewType(p));
            a.bindViewHolder(h, p);
            rows.add(h);
        }
        return rows;
    }

    /**
     * Fails with ClassCastException if the view with this id is not a TextView, and with
     * NullPointerException if the row has no such view.
     */
    private static String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    private static List<Integer> ids(List<App> apps) {
        List<Integer> ids = new ArrayList<>();
        for (App app : apps)
            ids.add(app.getId());
        return ids;
    }

    /**
     * params are read as key, value pairs, so server(15, "required", "1") becomes the query map
     * {required=1}; an odd count would index past the array end.
     */
    private List<App> server(int pageSize, String... params) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2)
            map.put(params[i], params[i + 1]);
        // Always asks for page 1 and blocks for the first emission, so pageSize bounds how many
        // items can be compared.
        return Api.get(activity).getAppsAsync(1, pageSize, map).toBlocking().first().getResults();
    }

    @Test
    public void showsNewestRowsAndButtonsOpenTheirScreens() {
        open();
        // The first page must have loaded and be visible in the pager before the buttons are
        // pressed.
        waitUntil(() -> shownTexts(pager).stream().anyMatch(t -> t.endsWith("次下载")));
        int[] buttons = {R.id.btn_search, R.id.btn_games, R.id.btn_single, R.id.btn_feedback, R.id.btn_setting};
        Class<?>[] screens = {ActSearch_.class, ActGames_.class, ActSingleApps_.class, ActFeedback_.class,
                ActSystemSetting_.class};
        // buttons and screens are parallel arrays: the i-th click must start the i-th activity,
        // and getNextStartedActivity consumes the intent, so each check sees only its own click's
        // launch.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void newestHasOneSectionPerCreationDayInServerOrder() {
        open();
        Fragment newest = show(0);
        Map<String, List<App>> sections = ReflectionHelpers.getField(newest, "sections");
        // sections is the fragment's own map, so a non-empty map means the first fetch has
        // arrived.
        waitUntil(() -> !sections.isEmpty());
        // SimpleDateFormat uses the JVM's default time zone, so day boundaries here follow that
        // zone.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, List<Integer>> expected = new LinkedHashMap<>(), shown = new LinkedHashMap<>();
        // Sections in the order their day first comes in the server's -id list.
        for (App app : server(50, "update_in_week", "1", "ordering", "-id"))
            expected.computeIfAbsent(day.format(app.getCreated()), d -> new ArrayList<>()).add(app.getId());
        // Every row that is not an app row is a header that starts a new section, and each app row
        // joins the latest header; an app row before any header would call get(null) and throw
        // NullPointerException.
        String header = null;
        for (RecyclerView.ViewHolder row : rows(newest)) {
            if (row instanceof CommonAppViewHolder)
                shown.get(header).add(((CommonAppViewHolder) row).app.getId());
            else
                shown.put(header = text(row, R.id.tv_title), new ArrayList<>());
        }
        // Comparing the toString of both LinkedHashMaps checks section days, section order and app
        // ids within each section in one assertion.
        assertEquals(expected.toString(), shown.toString());
    }

    @Test
    public void requiredPagesListOnlyRequiredGamesOrApps() {
        open();
        // Page 1 must match the server's required games with page size 15; page 2 is compared with
        // a fixed list of four ids.
        for (int i = 1; i <= 2; i++) {
            List<App> apps = ReflectionHelpers.getField(show(i), "apps");
            // apps is read fresh in each iteration, so each wait refers to the page just shown.
            waitUntil(() -> !apps.isEmpty());
            assertEquals(i == 1 ? ids(server(15, "required", "1", "is_game", "1")) : Arrays.asList(35, 36, 39, 41), ids(apps));
        }
    }

    @Test
    public void topicsShowEachSpecialWithItsAppsAndHeaderOpensIt() {
        open();
        Fragment topic = show(3);
        List<AppSpecial> specials = ReflectionHelpers.getField(topic, "list");
        // The first load yields 8 specials; scrolling to the last adapter position makes the list
        // load more, after which there must be 10.
        waitUntil(() -> specials.size() == 8);
        XRecyclerView lv = topic.getView().findViewById(R.id.lv);
        lv.scrollToPosition(lv.getAdapter().getItemCount() - 1);
        waitUntil(() -> specials.size() == 10);
        List<String> expected = new ArrayList<>(), shown = new ArrayList<>();
        for (int s = 0; s < 10; s++) {
            // Ids must run 1 to 10 in list order, which also rules out a page appended twice.
            assertEquals(s + 1, specials.get(s).getId());
            expected.add(specials.get(s).getTitle());
            for (App app : specials.get(s).getApps())
                expected.add(app.getName());
        }
        List<RecyclerView.ViewHolder> rows = rows(topic);
        for (RecyclerView.ViewHolder row : rows)
            shown.add(text(row, R.id.tv_title));
        // 10 headers and up to 4 apps each: 4+3+4+4+3+4+4+4+3+4.
        assertEquals(47, shown.size());
        assertEquals(expected, shown);

        for (int id = 1; id <= 2; id++) {
            // Special 1's header is row 0, special 2's is row 5, after special 1's 4 apps.
            rows.get(id == 1 ? 0 : 5).itemView.findViewById(id == 1 ? R.id.btn_all : R.id.iv).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(ActSpecialApps_.class.getName(), intent.getComponent().getClassName());
            // The intent carries the whole AppSpecial as a Serializable extra named special.
            assertEquals(id, ((AppSpecial) intent.getSerializableExtra("special")).getId());
        }
    }

    @Test
    public void gameCatalogTapOpensThatCatalogsApps() {
        open();
        Fragment catalog = show(4);
        List<AppCatalog> cats = ReflectionHelpers.getField(catalog, "cats");
        waitUntil(() -> !cats.isEmpty());
        List<Integer> catIds = new ArrayList<>();
        for (AppCatalog cat : cats)
            catIds.add(cat.getId());
        // Game catalogs must arrive as ids 1 to 4 in this order, so row 2 below is catalog id 3.
        assertEquals(Arrays.asList(1, 2, 3, 4), catIds);

        rows(catalog).get(2).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActCatApps_.class.getName(), intent.getComponent().getClassName());
        // The defaults, 0 for catId and false for isGame, make a missing extra fail these checks.
        assertEquals(3, intent.getIntExtra("catId", 0));
        assertTrue(intent.getBooleanExtra("isGame", false));
        String name = cats.get(2).getTitle();
        assertEquals(name, intent.getStringExtra("name"));

        // Starting ActCatApps_ with the captured intent checks that its extras are the ones that
        // screen reads: its list must match the server's catalog 3 apps and its title the catalog
        // name.
        ActCatApps apps = Robolectric.buildActivity(ActCatApps_.class, intent).setup().get();
        List<App> shown = ReflectionHelpers.getField(apps, "apps");
        List<Integer> expected = ids(server(50, "catalog", "3"));
        // Waiting on the size and then comparing ids means a list of the right length in the wrong
        // order still fails.
        waitUntil(() -> shown.size() == expected.size());
        assertEquals(expected, ids(shown));
        assertEquals(name, ((TextView) apps.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void ranksListGamesOrAppsByDescendingDownloads() {
        open();
        for (int i = 6; i <= 7; i++) {
            Fragment rank = show(i);
            List<App> apps = ReflectionHelpers.getField(rank, "apps");
            waitUntil(() -> !apps.isEmpty());
            // Page 6 must hold 33 entries and page 7 must hold 12.
            assertEquals(i == 6 ? 33 : 12, apps.size());
            for (int r = 0; r < apps.size(); r++) {
                // Id 33 is the split: every id on page 6 must be at most 33, and every id on page
                // 7 above it.
                assertEquals(i == 6, apps.get(r).getId() <= 33);
                // Strictly greater, so two neighbouring entries with equal download counts fail
                // the check.
                assertTrue(r == 0 || apps.get(r - 1).getDownloads() > apps.get(r).getDownloads());
            }
            RecyclerView.ViewHolder first = rows(rank).get(0);
            // The rank label is 1-based, so the first row reads 1.
            assertEquals("1", text(first, R.id.tv_rank));
            assertEquals(apps.get(0).getName(), text(first, R.id.tv_title));
        }
    }

    @Test
    public void emptyRankOnRefreshNotifiesTheList() {
        open();
        Fragment rank = show(6);
        List<App> apps = ReflectionHelpers.getField(rank, "apps");
        waitUntil(() -> !apps.isEmpty());
        // A one-element array lets the anonymous observer set a flag the test can read afterwards.
        boolean[] notified = {false};
        RecyclerView.Adapter a = ReflectionHelpers.getField(rank, "adapter");
        // Registered after the first load, so only a notification from the refresh can set the
        // flag.
        a.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notified[0] = true;
            }
        });
        // The ranking comes back empty this time.
        ReflectionHelpers.setField(rank, "api", Proxy.newProxyInstance(ApiService.class.getClassLoader(),
                new Class[] {ApiService.class}, (proxy, method, args) -> Observable.just(new ArrayList<App>())));
        // The refresh runs against the proxy, which answers every ApiService method with an
        // Observable of an empty list, whatever the arguments.
        pullDown(rank.getView().findViewById(R.id.lv));
        LoadingLayout loading = rank.getView().findViewById(R.id.loading_layout);
        waitUntil(() -> loading.getEmptyView().isShown());
        // The list must be notified even though the refresh returned nothing, so rows from the
        // first load do not stay bound.
        assertTrue(notified[0]);
    }

    @Test
    public void openingsTodayAndComingShowServerNameAndTime() {
        open();
        // Comparing yyyy-MM-dd strings orders days correctly, because the fields are fixed width
        // and run from most to least significant; a day one month later compares greater.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd"), time = new SimpleDateFormat("MM-dd HH:mm");
        String today = day.format(new Date());
        for (int i = 8; i <= 9; i++) {
            Fragment openings = show(i);
            // On these pages the field named apps holds GameOpenTime entries.
            List<GameOpenTime> times = ReflectionHelpers.getField(openings, "apps");
            waitUntil(() -> times.size() == 7);
            List<RecyclerView.ViewHolder> rows = rows(openings);
            for (int r = 0; r < 7; r++) {
                GameOpenTime t = times.get(r);
                assertEquals(t.name + " " + time.format(t.openTime), text(rows.get(r), R.id.tv_desc));
                int later = day.format(t.openTime).compareTo(today);
                // Page 8 may list only openings dated today and page 9 only later days.
                assertTrue(i == 8 ? later == 0 : later > 0);
            }
        }
    }

    @Test
    public void openingTableShowsAllComingOpenings() {
        open();
        // 7 openings on days +1..+5; the screen must not ask for a page of 1.
        Fragment table = show(10);
        List<GameOpenTime> times = ReflectionHelpers.getField(table, "apps");
        waitUntil(() -> !times.isEmpty());
        // Every one of the 7 openings must become a row; a request for a page of 1 would show only
        // one.
        assertEquals(7, rows(table).size());
    }
}
