/*
 * Holds one image-loader option set per kind of list and shows images through the shared
 * ImageLoader. Banner lists use the banner placeholder and icon lists use the icon placeholder.
 * Every set caches in memory and on disk.
 */
package com.priteza.shouyoumao.provider;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.priteza.shouyoumao.R;

public class DisplayImageHelper {
    private static DisplayImageOptions adList = options(R.drawable.load_banner);
    private static DisplayImageOptions appList = options(R.drawable.load_icon);
    private static DisplayImageOptions appCatGrid = options(R.drawable.load_icon);
    private static DisplayImageOptions specialList = options(R.drawable.load_banner);

    /**
     * One placeholder covers loading, an empty URL and a failed load, so the cell shows the same
     * picture until a real image arrives.
     */
    private static DisplayImageOptions options(int placeholder) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholder)
                .showImageForEmptyUri(placeholder)
                .showImageOnFail(placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    /**
     * ImageLoader must be initialised first, as MyApplication does at start.
     */
    public static void displayImage(String url, ImageView view, DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(url, view, options);
    }

    public static DisplayImageOptions adList() {
        return adList;
    }

    public static DisplayImageOptions appList() {
        return appList;
    }

    public static DisplayImageOptions appCatGrid() {
        return appCatGrid;
    }

    public static DisplayImageOptions specialList() {
        return specialList;
    }
}
