/*
 * Walks the search screen through its states: the idle content with hot keywords, suggestions
 * while typing, results after a search, and back one state per back press until the activity
 * finishes. open caches the state views and waits until the screen marks later text changes as
 * coming from the user, so the test's setText calls are not ignored. Expected suggestions and
 * results are fetched straight from the API and compared with what the screen holds and shows.
 */
package com.priteza.shouyoumao.ui.activities.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.TestSupport;
import com.priteza.shouyoumao.api.Api;
import com.priteza.shouyoumao.bean.App;
import com.priteza.shouyoumao.ui.widgets.loading.LoadingLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class ActSearchTest extends TestSupport {
    private ActSearch activity;
    private EditText edit;
    private View content, suggest, lv;
    private LoadingLayout loading;

    private void open() {
        activity = Robolectric.buildActivity(ActSearch_.class).setup().get();
        edit = activity.findViewById(R.id.edit_search);
        content = activity.findViewById(R.id.ll_content);
        suggest = activity.findViewById(R.id.lv_suggest);
        loading = activity.findViewById(R.id.loading_layout);
        lv = activity.findViewById(R.id.lv);
        // the screen drops the first emission of the box
        waitUntil(() -> ReflectionHelpers.getField(activity, "isTextChangeFromUser"));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private static List<String> names(List<App> apps) {
        List<String> names = new ArrayList<>();
        for (App app : apps)
            names.add(app.getName());
        return names;
    }

    @Test
    public void suggestionsResultsAndBackThroughTheStates() {
        open();
        edit.setText("剑");
        waitUntil(suggest::isShown);
        // The visible suggestion texts must equal the API's suggestion names, in order and with
        // nothing extra.
        assertEquals(names(Api.get(activity).getSearchSuggest("剑").toBlocking().first()), shownTexts(suggest));
        click(R.id.btn_search);
        waitUntil(lv::isShown);
        assertFalse(suggest.isShown());
        List<String> found = names(Api.get(activity).getSearch("剑").toBlocking().first());
        assertEquals(found, names(ReflectionHelpers.getField(activity, "apps")));
        assertTrue(shownTexts(lv).contains(found.get(0)));
        // Each back press steps back one state: results to suggestions, suggestions to the content
        // with the box cleared, and from the content the activity finishes.
        click(R.id.btn_nav_back);
        assertTrue(suggest.isShown());
        click(R.id.btn_nav_back);
        assertTrue(content.isShown());
        assertEquals("", edit.getText().toString());
        click(R.id.btn_nav_back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noMatchGivesEmptyViewAndClearEmptiesTheBox() {
        open();
        // This query is expected to match nothing, so the search must end on the loading layout's
        // empty view.
        edit.setText("zzz");
        waitUntil(suggest::isShown);
        click(R.id.btn_search);
        waitUntil(() -> loading.getEmptyView().isShown());
        click(R.id.btn_clear);
        assertEquals("", edit.getText().toString());
        // The return to the content state after clearing happens asynchronously, hence the wait.
        waitUntil(content::isShown);
    }

    @Test
    public void hotKeywordsShowAtMostNineAndATapSearchesOne() {
        open();
        GridView grid = activity.findViewById(R.id.gv_hot_search);
        waitUntil(() -> grid.getAdapter().getCount() > 0);
        // Exactly nine are expected, so the server must supply at least nine keywords.
        assertEquals(9, grid.getAdapter().getCount());
        // The cell comes from the adapter's getView, not from the grid's laid-out children, and
        // its tv_title is what gets clicked.
        View first = grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_title);
        first.performClick();
        waitUntil(lv::isShown);
        click(R.id.btn_nav_back);
        assertTrue(content.isShown());
    }
}
