/*
 * Builds a row of equal-width TextView tabs from a ViewPager's adapter and keeps them in step with
 * the pager through the private tracker listener. The tracker recolours the titles when a page is
 * selected and records the scroll position and fraction for the bar that onDraw paints under the
 * tabs. It then passes each event on to the listener given to setOnPageChangeListener.
 */
package com.zenmebex.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs over a ViewPager, one per page, titled by the adapter's getPageTitle and sharing
 * the row's width. Tapping a tab shows its page; the selected title is coloured, and a bar under
 * the tabs follows the pager as it scrolls.
 */
public class SlidingTabLayout extends LinearLayout {
    private static final int SELECTED_COLOR = 0xFFE8464A;
    private static final int NORMAL_COLOR = 0xFF666666;

    private final Paint barPaint = new Paint();
    private final int barHeight;
    private final int tabPadding;
    /**
     * The page the bar starts from and the fraction, 0 to 1, of its way toward the next page;
     * moveBar writes both.
     */
    private int position;
    private float offset;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private final ViewPager.OnPageChangeListener tracker = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            moveBar(position, positionOffset);
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            select(position);
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout draws nothing of its own by default, and without this onDraw would never
        // run to paint the bar.
        setWillNotDraw(false);
        float density = context.getResources().getDisplayMetrics().density;
        barHeight = (int) (3 * density);
        tabPadding = (int) (12 * density);
        barPaint.setColor(SELECTED_COLOR);
    }

    /**
     * Receives the pager's page events after the tabs have followed them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Builds one tab per page of the pager's current adapter.
     */
    public void setViewPager(ViewPager pager) {
        // Detaches from the previous pager first, so its scrolling no longer moves this bar.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(tracker);
        }
        viewPager = pager;
        removeAllViews();
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(tracker);
        PagerAdapter adapter = pager.getAdapter();
        // A pager without an adapter yields no tabs; onDraw then finds no child and paints
        // nothing.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(tabPadding, tabPadding, tabPadding, tabPadding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field at tap time rather than the pager passed in; the two stay
                    // the same until setViewPager runs again, and that rebuilds the tabs.
                    viewPager.setCurrentItem(page);
                }
            });
            // Width 0 with weight 1 splits the row evenly among the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Marks the page already showing, since no selection event arrives for it.
        select(pager.getCurrentItem());
        moveBar(pager.getCurrentItem(), 0);
    }

    private void select(int selected) {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == selected ? SELECTED_COLOR : NORMAL_COLOR);
        }
    }

    private void moveBar(int position, float offset) {
        this.position = position;
        this.offset = offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = getChildAt(position);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = getChildAt(position + 1);
        // Moves both edges toward the next tab by the scroll fraction: a tab at 0..100 with its
        // neighbour at 100..200 and an offset of 0.25 gives a bar from 25 to 125.
        if (next != null && offset > 0) {
            left += (next.getLeft() - left) * offset;
            right += (next.getRight() - right) * offset;
        }
        canvas.drawRect(left, getHeight() - barHeight, right, getHeight(), barPaint);
    }
}
