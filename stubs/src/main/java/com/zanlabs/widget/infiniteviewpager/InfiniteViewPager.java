/*
 * Stand-in for the InfiniteViewPager library's InfiniteViewPager, written for this app.
 * setAdapter starts in the middle of an InfinitePagerAdapter so it can be swiped both ways;
 * startAutoScroll moves to the next page every setAutoScrollTime ms while attached to a window
 * and the adapter has 2 or more items.
 */
package com.zanlabs.widget.infiniteviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class InfiniteViewPager extends ViewPager {

    private long autoScrollTime = 3000;
    private boolean autoScroll;
    private boolean attached;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!autoScroll || !attached) {
                return;
            }
            PagerAdapter adapter = getAdapter();
            if (adapter instanceof InfinitePagerAdapter && ((InfinitePagerAdapter) adapter).getItemCount() >= 2) {
                int next = getCurrentItem() + 1;
                if (next >= adapter.getCount()) {
                    setCurrentItem(middle((InfinitePagerAdapter) adapter), false);
                } else {
                    setCurrentItem(next, true);
                }
            }
            schedule();
        }
    };

    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof InfinitePagerAdapter && ((InfinitePagerAdapter) adapter).getItemCount() >= 2) {
            setCurrentItem(middle((InfinitePagerAdapter) adapter), false);
        }
    }

    /** Period of the auto scroll, in milliseconds. */
    public void setAutoScrollTime(long ms) {
        autoScrollTime = ms;
    }

    public void startAutoScroll() {
        autoScroll = true;
        schedule();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (autoScroll) {
            schedule();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    private void schedule() {
        removeCallbacks(tick);
        if (attached) {
            postDelayed(tick, autoScrollTime);
        }
    }

    /** A page in the middle that shows item 0. */
    private static int middle(InfinitePagerAdapter adapter) {
        return adapter.getItemCount() * (InfinitePagerAdapter.LOOPS / 2);
    }
}
