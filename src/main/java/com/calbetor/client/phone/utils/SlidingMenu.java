package com.calbetor.client.phone.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * A side menu that slides in from the left, pushing the content page aside. It holds one horizontal
 * LinearLayout with two children: the menu first, the content second. The content is as wide as
 * this view, and the menu as wide less 80 dp, so a strip of the content stays in sight while the
 * menu is open. It starts closed. A drag settles open or closed by whichever half it ends in, and
 * the listener is told when that changes the state; toggle and closeMenu do not tell it.
 */
public class SlidingMenu extends HorizontalScrollView {
    private final int contentPeek;
    private int menuWidth;
    private boolean opened;
    private SlidingMenuListener listener;

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        contentPeek = (int) (80 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Sets the listener told after a drag has opened or closed the menu.
     */
    public void SlidingMenuListener(SlidingMenuListener listener) {
        this.listener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    public void toggle() {
        if (opened) {
            closeMenu();
        } else {
            openMenu();
        }
    }

    public void closeMenu() {
        opened = false;
        smoothScrollTo(menuWidth, 0);
    }

    private void openMenu() {
        opened = true;
        smoothScrollTo(0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View wrapper = getChildAt(0);
        if (wrapper instanceof ViewGroup && ((ViewGroup) wrapper).getChildCount() >= 2) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            menuWidth = Math.max(0, width - contentPeek);
            ((ViewGroup) wrapper).getChildAt(0).getLayoutParams().width = menuWidth;
            ((ViewGroup) wrapper).getChildAt(1).getLayoutParams().width = width;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            scrollTo(opened ? 0 : menuWidth, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The scroll view ends its drag here; the settling scroll below replaces any fling.
            super.onTouchEvent(ev);
            boolean wasOpened = opened;
            if (getScrollX() < menuWidth / 2) {
                openMenu();
            } else {
                closeMenu();
            }
            if (listener != null && opened != wasOpened) {
                if (opened) {
                    listener.open();
                } else {
                    listener.close();
                }
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    public interface SlidingMenuListener {
        void open();

        void close();
    }
}
