/*
 * Builds the main screen's eleven pages once the views are bound, each a list fragment configured
 * only through its argument Bundle, and hands them to a ViewPager whose tabs take their titles
 * from TITLES by the same index. Each shortcut button starts another screen through its generated
 * intent builder. init is the only place pages is filled, so the adapter and tabs depend on it
 * having run.
 */
package com.priteza.shouyoumao.ui.activities.main;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.priteza.shouyoumao.BaseActivity;
import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.ui.activities.opentime.FragOpenTimeFuture;
import com.priteza.shouyoumao.ui.activities.opentime.FragOpenTimeToday;
import com.priteza.shouyoumao.ui.activities.rank.FragRank;
import com.priteza.shouyoumao.ui.activities.recommend.FragCatalog;
import com.priteza.shouyoumao.ui.activities.recommend.FragNewest;
import com.priteza.shouyoumao.ui.activities.recommend.FragRequired;
import com.priteza.shouyoumao.ui.activities.recommend.FragTopic;
import com.priteza.shouyoumao.ui.activities.search.ActSearch_;
import com.priteza.shouyoumao.ui.activities.setting.ActFeedback_;
import com.priteza.shouyoumao.ui.activities.setting.ActSystemSetting_;

import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * The start screen: a bar of shortcuts over a tabbed pager of the store's lists.
 */
@EActivity(R.layout.act_main)
public class ActMain extends BaseActivity {

    /**
     * Matched to pages by index: getPageTitle reads TITLES[position] for the page at that
     * position, so adding, removing or moving a page needs the same change here, or titles shift
     * or the lookup runs out of range.
     */
    private static final String[] TITLES = {"最新", "必备游戏", "必备应用", "专题", "游戏分类", "应用分类",
            "游戏排行", "应用排行", "今日开服", "即将开服", "开服表"};

    @ViewById(R.id.tabs)
    TabLayout tabs;

    @ViewById(R.id.pager)
    ViewPager pager;

    /**
     * Fixed-size list from Arrays.asList; the adapter hands out these same instances, so each page
     * keeps the arguments set on it here.
     */
    private List<Fragment> pages;

    /**
     * AndroidAnnotations calls this after the views are injected, so tabs and pager are non-null
     * here.
     */
    @AfterViews
    void init() {
        // In the order of TITLES.
        pages = Arrays.asList(
                withArg(new FragNewest(), "is_game", true),
                withArg(new FragRequired(), "is_game", true),
                withArg(new FragRequired(), "is_game", false),
                withArgs(new FragTopic(), new Bundle()),
                withArg(new FragCatalog(), "is_game", true),
                withArg(new FragCatalog(), "is_game", false),
                rank(true),
                rank(false),
                withArg(new FragOpenTimeToday(), "is_today", true),
                withArg(new FragOpenTimeToday(), "is_today", false),
                withArgs(new FragOpenTimeFuture(), new Bundle()));

        // FragmentPagerAdapter sets the user-visible hint of the current page, which is when a
        // LazyFrag loads its data.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The prebuilt fragment is returned rather than a new one, so the arguments chosen
                // in init are the ones the page sees.
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });
        // Pages keep their views: a list's answer may arrive after the user has moved on.
        pager.setOffscreenPageLimit(pages.size());
        // Creates one tab per page from the adapter's titles, so it runs after setAdapter.
        tabs.setupWithViewPager(pager);
    }

    /**
     * Returns the fragment so construction can be chained inside the list; arguments are set
     * before the fragment is ever attached.
     */
    private static Fragment withArgs(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * One boolean flag per page, e.g. withArg(new FragCatalog(), "is_game", false) yields the app
     * catalog page.
     */
    private static Fragment withArg(Fragment fragment, String key, boolean value) {
        Bundle args = new Bundle();
        args.putBoolean(key, value);
        return withArgs(fragment, args);
    }

    /**
     * getArguments() returns the Bundle withArg just set, so putString adds to it: the page gets
     * is_game plus rank_type "all".
     */
    private static Fragment rank(boolean isGame) {
        Fragment fragment = withArg(new FragRank(), "is_game", isGame);
        fragment.getArguments().putString("rank_type", "all");
        return fragment;
    }

    /**
     * Each shortcut starts its screen with no extras.
     */
    @Click(R.id.btn_search)
    void search() {
        ActSearch_.intent(context).start();
    }

    @Click(R.id.btn_games)
    void games() {
        ActGames_.intent(context).start();
    }

    @Click(R.id.btn_single)
    void single() {
        ActSingleApps_.intent(context).start();
    }

    @Click(R.id.btn_feedback)
    void feedback() {
        ActFeedback_.intent(context).start();
    }

    @Click(R.id.btn_setting)
    void setting() {
        ActSystemSetting_.intent(context).start();
    }
}
