/*
 * Stand-in for the InfiniteViewPager library's InfinitePagerAdapter, written for this app.
 * Pager positions map onto items modulo getItemCount(); with 2 or more items the pager sees
 * getItemCount() * 1000 pages, otherwise exactly getItemCount() pages.
 */
package com.zanlabs.widget.infiniteviewpager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class InfinitePagerAdapter extends PagerAdapter {

    static final int LOOPS = 1000;

    public abstract int getItemCount();

    /** position is the item index (0 .. getItemCount() - 1); convertView is always null. */
    public abstract View getView(int position, View convertView, ViewGroup container);

    @Override
    public int getCount() {
        int n = getItemCount();
        return n >= 2 ? n * LOOPS : n;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getView(position % getItemCount(), null, container);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are rebuilt after notifyDataSetChanged, since items may have changed.
        return POSITION_NONE;
    }
}
