package com.calbetor.client.phone.utils;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that, once started, moves to the next page every 5 s and from the last page back to
 * the first, until it is stopped. With fewer than two pages it stays where it is.
 */
public class AutoScrollViewPager extends ViewPager {
    private static final long INTERVAL_MS = 5000;

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
            }
            postDelayed(this, INTERVAL_MS);
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The first move comes one interval after this call. Calling it again restarts the interval.
     */
    public void startAutoScroll() {
        removeCallbacks(advance);
        postDelayed(advance, INTERVAL_MS);
    }

    public void stopAutoScroll() {
        removeCallbacks(advance);
    }
}
