/*
 * Shows app categories in a four-column grid and opens a category's app list when a cell is
 * tapped. onInitView runs init, which sets up the grid, its spacing, the loading layout and
 * pull-to-refresh. onLazyLoad is called by the lazy loader, by refresh and by the error view. It
 * fetches the catalogs for the game flag and replaces the contents of cats. When a load fails, it
 * shows the error view only if nothing has been shown yet; otherwise it shows a toast and keeps
 * the old grid.
 */
package com.priteza.shouyoumao.ui.activities.recommend;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.bean.AppCatalog;
import com.priteza.shouyoumao.provider.DimenProvider;
import com.priteza.shouyoumao.provider.DisplayImageHelper;
import com.priteza.shouyoumao.ui.activities.LazyFrag;
import com.priteza.shouyoumao.ui.activities.cat.ActCatApps_;
import com.priteza.shouyoumao.ui.widgets.GridSpacingItemDecoration;
import com.priteza.shouyoumao.ui.widgets.SimpleLoadingListener;
import com.priteza.shouyoumao.ui.widgets.loading.LoadingLayout;
import com.priteza.shouyoumao.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FragCatalog extends LazyFrag {

    @Bind(R.id.lv)
    XRecyclerView lv;

    @Bind(R.id.loading_layout)
    LoadingLayout loading_layout;

    private List<AppCatalog> cats;

    private boolean isGame = true;

    void init() {
        // A missing argument defaults to games.
        isGame = getArguments().getBoolean("is_game", true);
        lv.setLayoutManager(new GridLayoutManager(context, 4));
        lv.addFootView(new View(context));
        int padding = DisplayUtils.dip2px(context, 15);
        // The 15dp gap is converted to pixels once and passed for both spacing arguments, together
        // with the column count 4.
        lv.addItemDecoration(GridSpacingItemDecoration.newInstance(padding, padding, 4));
        cats = new ArrayList<>();
        adapter = new Adapter();
        lv.setAdapter(adapter);

        loading_layout.makeDefaultViews();
        loading_layout.showLoadingView();
        loading_layout.setBackgroundColor(getResources().getColor(R.color.main_bg));

        loading_layout.getErrorView().setOnClickListener(v -> {
            loading_layout.showLoadingView();
            onLazyLoad();
        });

        lv.setLoadingListener(new SimpleLoadingListener() {
            @Override
            public void onRefresh() {
                onLazyLoad();
            }
        });
    }

    private Adapter adapter;

    @Override
    public int getLayoutResId() {
        return R.layout.frag_recommend_catalog;
    }

    @Override
    public void onInitView(Bundle savedInstanceState) {
        init();
    }

    @Override
    public void onLazyLoad() {
        // Retrofit 1 runs these callbacks on the Android main thread, so the views are updated
        // directly.
        api.getAppCatalogs(isGame ? 1 : 0, new Callback<List<AppCatalog>>() {
            @Override
            public void success(List<AppCatalog> datas, Response response) {
                lv.refreshComplete();
                cats.clear();
                cats.addAll(datas);
                adapter.notifyDataSetChanged();
                loading_layout.showContentView();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                lv.refreshComplete();
                // If the loading view is still showing, the first load failed, so the retry view
                // is shown; after content has appeared, such as on a failed pull-to-refresh, the
                // old grid stays and only a toast is shown.
                if (loading_layout.isShowLoadingView()) {
                    loading_layout.showErrorView();
                } else {
                    toastNetworkError();
                }
            }
        });
    }


    class Adapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.holder_app_catalog_grid_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final AppCatalog cat = cats.get(position);
            holder.title.setText(cat.getTitle());
            DisplayImageHelper.displayImage(cat.getPicUrl(), holder.iv, DisplayImageHelper.appCatGrid());
            // A tap opens the category's app list, passing its id, game flag and title.
            holder.itemView.setOnClickListener(v -> ActCatApps_.intent(context).catId(cat.getId()).isGame(cat.isGame()).name(cat.getTitle()).start());

            // Square icon sized to a quarter of the screen width minus the gaps
            final int width = (int) ((DimenProvider.getInstance().getScreenSize()[0] - DisplayUtils.dip2px(context, 35) * 5) / 4f);
            // With a 1080px screen and dip2px(35) = 105, the width is (1080 − 525) / 4 = 138.75,
            // cast down to 138, and is used for both sides.
            holder.iv.getLayoutParams().width = width;
            holder.iv.getLayoutParams().height = width;
            // Passing the params back makes the view request a new layout with the changed size.
            holder.iv.setLayoutParams(holder.iv.getLayoutParams());
            holder.iv.invalidate();
        }

        @Override
        public int getItemCount() {
            // Guards against a null cats, which is assigned only in init.
            return cats == null ? 0 : cats.size();
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView iv;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_title);
            iv = itemView.findViewById(R.id.iv);
        }
    }

}
