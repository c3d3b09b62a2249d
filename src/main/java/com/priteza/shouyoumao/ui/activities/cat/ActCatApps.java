/*
 * Reuses ActSingleApps' paged app list for one catalog, started with the catalog id, game flag and
 * title as extras. It overrides the parent's params to build catalog and is_game filters, the kind
 * of map that getApps sends as extra query parameters.
 */
package com.priteza.shouyoumao.ui.activities.cat;

import android.widget.TextView;

import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.ui.activities.main.ActSingleApps;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * The apps of one catalog, paged the same way as ActSingleApps; only the filter and the title
 * differ.
 */
@EActivity(R.layout.act_cat_apps)
public class ActCatApps extends ActSingleApps {

    @Extra
    int catId;

    @Extra
    boolean isGame;

    @Extra
    String name;

    @ViewById(R.id.tv_title)
    TextView tv_title;

    @AfterViews
    void initTitle() {
        tv_title.setText(name);
    }

    @Override
    protected Map<String, String> params() {
        Map<String, String> params = new HashMap<>();
        params.put("catalog", String.valueOf(catId));
        // The flag goes out as the string "1" or "0", unlike the int is_game of the rank and
        // catalog calls.
        params.put("is_game", isGame ? "1" : "0");
        return params;
    }
}
