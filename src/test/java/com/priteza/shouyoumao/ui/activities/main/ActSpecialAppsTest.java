/*
 * Checks the special-collection detail screen, which is started with an AppSpecial in its intent.
 * special fetches the server's first page of 10 collections through the callback API and waits for
 * the entry at index id - 1; open launches the screen with that collection as its extra. The tests
 * cover the header texts, loading the full app list, the case where the carried apps are final or
 * a fetch fails with the server stopped, and the title colour at the collapse threshold.
 */
package com.priteza.shouyoumao.ui.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.AppBarLayout;
import android.widget.TextView;

import com.priteza.shouyoumao.BaseActivity;
import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.TestSupport;
import com.priteza.shouyoumao.api.Api;
import com.priteza.shouyoumao.bean.App;
import com.priteza.shouyoumao.bean.AppSpecial;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActSpecialAppsTest extends TestSupport {
    private static AppSpecial special(int id) {
        AppSpecial[] got = new AppSpecial[1];
        Api.get(RuntimeEnvironment.getApplication()).getSpecialCollections(1, 10, new Callback<List<AppSpecial>>() {
            public void success(List<AppSpecial> list, Response response) {
                // Index id - 1 assumes the page is ordered by id starting at 1.
                got[0] = list.get(id - 1);
            }

            // A failure leaves got[0] null, so the wait below does not end.
            public void failure(RetrofitError error) {
            }
        });
        waitUntil(() -> got[0] != null);
        return got[0];
    }

    private static ActSpecialApps open(AppSpecial special) {
        return Robolectric.buildActivity(ActSpecialApps_.class,
                ActSpecialApps_.intent(RuntimeEnvironment.getApplication()).special(special).get()).setup().get();
    }

    private static List<App> apps(ActSpecialApps activity) {
        return ReflectionHelpers.getField(activity, "apps");
    }

    @Test
    public void titleDescriptionAndFullList() {
        AppSpecial special = special(6);
        ActSpecialApps activity = open(special);
        List<String> texts = shownTexts(activity.getWindow().getDecorView());
        assertTrue(texts.contains(special.getTitle()));
        assertTrue(texts.contains(special.getDesc()));
        // Reaching 10 apps requires the screen's own fetch beyond the apps the special carries.
        waitUntil(() -> apps(activity).size() == 10);
    }

    @Test
    public void fewerThanFourCarriedAppsAreFinalAndAFailedFetchToasts() {
        AppSpecial two = special(2), six = special(6);
        // Both specials are fetched before the server stops, so only the screens' own requests can
        // fail.
        stopServer();
        ActSpecialApps activity = open(two);
        open(six);
        waitUntil(() -> BaseActivity.NETWORK_ERROR.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ShadowToast.shownToastCount());
        // Special 2 carries 3 apps, fewer than four, so its screen keeps them as the full list and
        // makes no request; only special 6's failed fetch produces the single toast.
        assertEquals(3, apps(activity).size());
    }

    @Test
    public void collapsedBarIsGrayFromEightyPercent() {
        ActSpecialApps activity = open(special(6));
        AppBarLayout appbar = activity.findViewById(R.id.appbar);
        TextView title = activity.findViewById(R.id.top_title);
        int range = appbar.getTotalScrollRange();
        assertTrue(range > 0);
        // Collapsing fully without animation moves the offset to -range, past 80 percent, so the
        // title must turn gray.
        appbar.setExpanded(false, false);
        waitUntil(() -> title.getCurrentTextColor() == activity.getResources().getColor(R.color.gray));
        // -range * 79 / 100 is 79 percent of the range: a range of 200 gives -158, just under the
        // 80 percent threshold, so the title turns white again.
        activity.onOffsetChanged(appbar, -range * 79 / 100);
        assertEquals(activity.getResources().getColor(R.color.white), title.getCurrentTextColor());
    }
}
