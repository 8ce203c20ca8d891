// Stand-in for the pull-to-refresh library, which is not served: a layout holding one scrolling
// view (the refreshable view), into which the children given in XML go. Pulling it down from its
// top calls onPullDownToRefresh, pulling it up from its end calls onPullUpToRefresh, as the mode
// allows; setRefreshing() calls onPullDownToRefresh at once. Each runs once until
// onRefreshComplete().
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> listener;
    private boolean refreshing;
    private float downY;
    private boolean downAtStart;
    private boolean downAtEnd;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshableView = createRefreshableView(context, attrs);
        super.addView(refreshableView, -1,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows its first content. */
    protected abstract boolean isReadyForPullStart();

    /** True when the refreshable view shows its last content. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    public void setRefreshing() {
        pullDown();
    }

    public void onRefreshComplete() {
        refreshing = false;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (refreshableView instanceof ViewGroup) {
            ((ViewGroup) refreshableView).addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downAtStart = isReadyForPullStart();
                downAtEnd = isReadyForPullEnd();
                break;
            case MotionEvent.ACTION_UP:
                float pulled = ev.getY() - downY;
                float needed = getHeight() / 5f;
                if (downAtStart && pulled > needed
                        && (mode == Mode.PULL_FROM_START || mode == Mode.BOTH)) {
                    pullDown();
                } else if (downAtEnd && -pulled > needed
                        && (mode == Mode.PULL_FROM_END || mode == Mode.BOTH)) {
                    pullUp();
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void pullDown() {
        if (refreshing || listener == null) {
            return;
        }
        refreshing = true;
        listener.onPullDownToRefresh(this);
    }

    private void pullUp() {
        if (refreshing || listener == null) {
            return;
        }
        refreshing = true;
        listener.onPullUpToRefresh(this);
    }
}
