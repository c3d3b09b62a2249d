/*
 * Checks the hot-search list: the first five rows must show ranks 1 to 5, their rank colours and
 * strictly falling search counts, and a pull-down refresh must rewrite a moved app's rank. The
 * first test scrolls the real XRecyclerView so rows get laid out. The second builds one holder
 * straight from the adapter and rebinds it at the app's new position.
 */
package com.priteza.shouyoumao.ui.activities.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.TestSupport;
import com.priteza.shouyoumao.api.Api;
import com.priteza.shouyoumao.bean.App;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class ActHotSearchTest extends TestSupport {
    @Test
    public void rowsRankedBySearchCount() {
        ActHotSearch activity = Robolectric.buildActivity(ActHotSearch_.class).setup().get();
        XRecyclerView lv = activity.findViewById(R.id.lv);
        List<App> apps = ReflectionHelpers.getField(activity, "apps");
        waitUntil(() -> !apps.isEmpty());
        // Indexed by rank minus one: ranks 1 to 3 each get their own colour, and ranks 4 and 5
        // share opaque black.
        int[] colors = {0xfff74448, 0xfff7a510, 0xff037aff, 0xff000000, 0xff000000};
        int last = Integer.MAX_VALUE;
        // adapter position 0 is the list's refresh header
        for (int p = 1; p <= 5; p++) {
            // position copies p into an effectively final local so the lambdas can capture it.
            int position = p;
            lv.scrollToPosition(position);
            waitUntil(() -> lv.findViewHolderForAdapterPosition(position) != null);
            View row = lv.findViewHolderForAdapterPosition(position).itemView;
            TextView rank = row.findViewById(R.id.tv_rank);
            assertEquals(p + "", rank.getText().toString());
            assertEquals(colors[p - 1], rank.getCurrentTextColor());
            // The count is parsed after the label's suffix is removed; strict less-than requires
            // each count to be below the one ranked above.
            int searchs = Integer.parseInt(((TextView) row.findViewById(R.id.tv_searchs)).getText().toString().replace("人搜索", ""));
            assertTrue(searchs < last);
            last = searchs;
        }
    }

    @Test
    public void refreshRewritesTheRankOfAnAppThatMoved() {
        ActHotSearch activity = Robolectric.buildActivity(ActHotSearch_.class).setup().get();
        XRecyclerView lv = activity.findViewById(R.id.lv);
        List<App> apps = ReflectionHelpers.getField(activity, "apps");
        waitUntil(() -> !apps.isEmpty());
        RecyclerView.Adapter a = ReflectionHelpers.getField(activity, "adapter");
        // Built straight from the adapter with view type 0 and no header offset, so adapter
        // position 12 is apps.get(12), rank 13.
        RecyclerView.ViewHolder row = a.createViewHolder(lv, 0);
        a.bindViewHolder(row, 12);
        // id is captured before the refresh reorders apps. The loop below raises rank 13 from its
        // count up to one past rank 12's count: 40 against 42 gives three calls and 43.
        int id = apps.get(12).getId();
        // Enough searches to lift rank 13 over rank 12.
        for (int i = apps.get(12).getSearchs(); i <= apps.get(11).getSearchs(); i++)
            Api.get(activity).addSearchCount(id).toBlocking().first();
        pullDown(lv);
        // After the refresh the moved app must sit at index 11, which is rank 12.
        waitUntil(() -> apps.get(11).getId() == id);
        // Rebinding the holder last bound at 12 checks that rank and count texts are rewritten,
        // not kept from the earlier bind.
        a.bindViewHolder(row, 11);
        assertEquals("12", ((TextView) row.itemView.findViewById(R.id.tv_rank)).getText().toString());
        assertEquals(apps.get(11).getSearchs() + "人搜索", ((TextView) row.itemView.findViewById(R.id.tv_searchs)).getText().toString());
    }
}
