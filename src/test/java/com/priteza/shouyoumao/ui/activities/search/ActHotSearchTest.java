package com.priteza.shouyoumao.ui.activities.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.TestSupport;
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
        int[] colors = {0xfff74448, 0xfff7a510, 0xff037aff, 0xff000000, 0xff000000};
        int last = Integer.MAX_VALUE;
        // adapter position 0 is the list's refresh header
        for (int p = 1; p <= 5; p++) {
            int position = p;
            lv.scrollToPosition(position);
            waitUntil(() -> lv.findViewHolderForAdapterPosition(position) != null);
            View row = lv.findViewHolderForAdapterPosition(position).itemView;
            TextView rank = row.findViewById(R.id.tv_rank);
            assertEquals(p + "", rank.getText().toString());
            assertEquals(colors[p - 1], rank.getCurrentTextColor());
            int searchs = Integer.parseInt(((TextView) row.findViewById(R.id.tv_searchs)).getText().toString().replace("人搜索", ""));
            assertTrue(searchs < last);
            last = searchs;
        }
    }
}
