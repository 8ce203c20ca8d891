/*
 * Keeps every page laid out at once and shows one of them by its horizontal scroll offset.
 * onInterceptTouchEvent decides when a drag belongs to this view rather than to a child page.
 * onTouchEvent then moves the offset with the finger and, on release, picks a page. snapToScreen
 * starts a Scroller animation toward that page, and computeScroll advances it frame by frame.
 * currentScreen is the shared record of the settled page, read by layout and by the fling rules.
 */
package com.calbetor.client.phone.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages side by side, each as wide as this view, paged by horizontal swipes. A swipe settles on the
 * nearest page, or on the next one in the swipe's direction when it is fast. When a swipe brings a
 * different page in, the listener is told its index; a swipe that falls back to the same page, or
 * a tap, tells it nothing.
 */
public class MyScrollLayout extends ViewGroup {
    /**
     * In pixels per second, matching computeCurrentVelocity(1000) below.
     */
    private static final int SNAP_VELOCITY = 600;

    private final Scroller scroller;
    private final int touchSlop;
    private VelocityTracker velocityTracker;
    private OnViewChangeListener onViewChangeListener;
    /**
     * Updated only in snapToScreen, so during a drag it still names the page the drag started
     * from.
     */
    private int currentScreen;
    private float lastX;
    private float downX;
    private float downY;
    private boolean dragging;

    public MyScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void SetOnViewChangeListener(OnViewChangeListener listener) {
        onViewChangeListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Each child gets this view's own specs, so every page is as wide and as tall as this
            // view.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Page i spans i*width to (i+1)*width, e.g. at width 1080 page 2 covers 2160 to 3240.
            child.layout(i * width, 0, i * width + width, child.getMeasuredHeight());
        }
        if (changed) {
            // On a size change the old offset would point between pages, so the current page is
            // scrolled back into view at the new width.
            scrollTo(currentScreen * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // A touch that lands while a snap is still animating is taken at once, letting the
                // user catch the moving page.
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                // The drag must pass the touch slop and be more horizontal than vertical, so taps
                // and vertical scrolls stay with the children.
                if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    // Restarting from here keeps the page from jumping by the slop distance on the
                    // first drag step.
                    lastX = ev.getX();
                }
                break;
            default:
                dragging = false;
                break;
        }
        // Once true, the rest of the gesture goes to onTouchEvent instead of the child.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger left gives a positive delta, which raises the offset toward
                // later pages.
                int delta = (int) (lastX - event.getX());
                lastX = event.getX();
                // With three pages at width 1080 the offset stays within 0 to 2160; with no
                // children the limit is 0.
                int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
                int target = Math.max(0, Math.min(maxScroll, getScrollX() + delta));
                scrollTo(target, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                // Rounds to the closest page, e.g. offset 1700 at width 1080 gives (1700+540)/1080
                // = 2; a zero width would divide by zero, so the current page is kept instead.
                int nearest = getWidth() == 0 ? currentScreen : (getScrollX() + getWidth() / 2) / getWidth();
                // A fast rightward swipe goes to the page before the one the drag began on, not
                // the nearest one, so a fling moves at most one page.
                if (velocity > SNAP_VELOCITY && currentScreen > 0) {
                    snapToScreen(currentScreen - 1);
                } else if (velocity < -SNAP_VELOCITY && currentScreen < getChildCount() - 1) {
                    snapToScreen(currentScreen + 1);
                } else {
                    snapToScreen(nearest);
                }
                // The tracker is recycled after each gesture and obtained again on the next event.
                velocityTracker.recycle();
                velocityTracker = null;
                dragging = false;
                break;
            default:
                break;
        }
        return true;
    }

    private void snapToScreen(int screen) {
        // Clamps to a real page; with no children the minimum gives -1 and the maximum then lifts
        // it to 0.
        screen = Math.max(0, Math.min(screen, getChildCount() - 1));
        int delta = screen * getWidth() - getScrollX();
        // The animation takes 2 ms per pixel, capped at 600 ms, e.g. 200 px takes 400 ms and a
        // full 1080 px page takes 600 ms.
        scroller.startScroll(getScrollX(), 0, delta, 0, Math.min(Math.abs(delta) * 2, 600));
        invalidate();
        if (screen != currentScreen) {
            currentScreen = screen;
            if (onViewChangeListener != null) {
                onViewChangeListener.OnViewChange(screen);
            }
        }
    }

    @Override
    public void computeScroll() {
        // While the Scroller still runs, each frame moves the offset and asks for another draw, so
        // the animation continues until it finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }
}
