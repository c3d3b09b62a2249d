/*
 * Opens the single-games screen, waits for its first page of 15 apps, then scrolls to the last
 * adapter position so the list fetches another page, and checks all 18 ids in order.
 */
package com.priteza.shouyoumao.ui.activities.main;

import static org.junit.Assert.assertEquals;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.TestSupport;
import com.priteza.shouyoumao.bean.App;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class ActSingleAppsTest extends TestSupport {
    @Test
    public void singleGamesPageByPage() {
        ActSingleApps activity = Robolectric.buildActivity(ActSingleApps_.class).setup().get();
        XRecyclerView lv = activity.findViewById(R.id.lv);
        List<App> apps = ReflectionHelpers.getField(activity, "apps");
        waitUntil(() -> apps.size() == 15);
        lv.scrollToPosition(lv.getAdapter().getItemCount() - 1);
        waitUntil(() -> apps.size() == 18);
        List<Integer> ids = new ArrayList<>();
        for (App app : apps)
            ids.add(app.getId());
        // The first 15 ids come from page one and the last 3 from the next page, so the order
        // shows pages are appended rather than replaced.
        assertEquals("[3, 4, 6, 7, 9, 10, 12, 15, 17, 19, 20, 24, 25, 27, 29, 30, 32, 33]", ids.toString());
    }
}
