// Stand-in for the InfiniteViewPager library, written for this app: wraps, auto-scrolls.
package com.zanlabs.widget.infiniteviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class InfiniteViewPager extends ViewPager {

    private long autoScrollTime = 3000;
    private boolean autoScroll;
    private final Runnable tick = this::next;

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Starts in the middle, on item 0.
    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        setCurrentItem(adapter.getCount() / 2, false);
    }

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
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    private void next() {
        int count = getAdapter().getCount();
        if (count >= 2) {
            int next = getCurrentItem() + 1;
            setCurrentItem(next < count ? next : count / 2, next < count);
        }
        schedule();
    }

    private void schedule() {
        removeCallbacks(tick);
        if (autoScroll && isAttachedToWindow()) {
            postDelayed(tick, autoScrollTime);
        }
    }
}
