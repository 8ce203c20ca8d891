/*
 * List adapter whose rows can be swiped sideways: each row from processView is wrapped in a
 * HorizontalScrollView whose first child is stretched to the row width, so a left swipe reveals
 * the children after it. The touch listener snaps a row open or shut when the finger lifts, and
 * currentScroll tracks the last touched row so that touching another row closes it first.
 */
package com.zenmebex.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;

public abstract class SwipeListAdapter extends BaseAdapter {

    protected final LayoutInflater inflater;
    /**
     * Last row the user touched; scrollBack and the ACTION_DOWN handler close it.
     */
    private HorizontalScrollView currentScroll;

    public SwipeListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void scrollBack() {
        if (currentScroll != null) {
            currentScroll.scrollTo(0, 0);
        }
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // A new row wraps a freshly created view; a recycled row passes its existing child group
        // back into processView, which must fill it in place because the return value is ignored
        // on reuse, and the row is then scrolled back closed.
        if (convertView == null) {
            ScrollViewHolder holder = new ScrollViewHolder(processView(position, null, parent));
            convertView = holder.scrollView;
        } else {
            ScrollViewHolder holder = (ScrollViewHolder) convertView.getTag();
            processView(position, holder.childGroup, parent);
            holder.scrollBack();
        }
        return convertView;
    }

    /**
     * 填充view
     *
     * @param position item position
     * @param self     view to reuse, or null to create one
     * @param parent   parent view
     * @return the filled view
     */
    public abstract ViewGroup processView(int position, ViewGroup self, ViewGroup parent);

    private class ScrollViewHolder {

        private final HorizontalScrollView scrollView;
        private final ViewGroup childGroup;
        private final View firstItem;

        ScrollViewHolder(ViewGroup child) {
            scrollView = new HorizontalScrollView(inflater.getContext());
            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.setHorizontalScrollBarEnabled(false);
            scrollView.addView(child);
            scrollView.setTag(this);
            childGroup = child;
            firstItem = child.getChildAt(0);
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                // Swipe distance in pixels that must be exceeded before a row snaps.
                private static final int THRESHOLD = 50;
                private float downX = -1;
                private float distance = -1;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downX = event.getX();
                            // Closing the previously touched row keeps at most one row open at a
                            // time.
                            if (currentScroll != null && currentScroll != scrollView) {
                                try {
                                    ScrollViewHolder holder = (ScrollViewHolder) currentScroll.getTag();
                                    if (holder != null) {
                                        holder.scrollBack();
                                    }
                                } catch (Exception e) {
                                }
                            }
                            currentScroll = scrollView;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            distance = event.getX() - downX;
                            break;
                        case MotionEvent.ACTION_OUTSIDE:
                            scrollView.scrollTo(0, 0);
                            break;
                        case MotionEvent.ACTION_UP:
                            // For example, pressing at x 300 and moving to 220 gives distance -80,
                            // beyond 50 and negative, so the row opens by the first child's width;
                            // moving to 330 gives 30, so no snap happens, and a tap with no move
                            // leaves distance at -1.
                            if (Math.abs(distance) > THRESHOLD) {
                                if (distance < 0) {
                                    scrollView.scrollTo(firstItem.getWidth(), 0);
                                } else {
                                    scrollView.scrollTo(0, 0);
                                }
                            }
                            downX = distance = -1;
                            break;
                    }
                    // Returning false lets the HorizontalScrollView handle scrolling itself; the
                    // snap is applied on top of that.
                    return false;
                }
            });
            // Posted so it runs after the first layout, when the scroll view already has layout
            // params and a measured width for the first child to copy.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams params = scrollView.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    scrollView.setLayoutParams(params);

                    params = firstItem.getLayoutParams();
                    params.width = scrollView.getWidth();
                    firstItem.setLayoutParams(params);
                }
            });

        }

        /**
         * Scrolling to x 0 shows the first child again and hides the swiped-in part.
         */
        void scrollBack() {
            scrollView.scrollTo(0, 0);
        }

    }

}
