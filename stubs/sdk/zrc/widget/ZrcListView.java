// Stand-in for the zrc pull-to-refresh list library, which is not served: a ListView with a
// refresh header and a load-more footer.
// - refresh(), or pulling the list down from its top, shows the header and calls the refresh
//   listener; setRefreshSuccess()/setRefreshFail() end it.
// - startLoadMore() turns loading more on; stopLoadMore() turns it off. While on, the end of the
//   list coming into view (by scrolling, or at once if it already shows) calls the load-more
//   listener once, until setLoadMoreSuccess() or stopLoadMore() ends that load. A load that
//   brought rows goes on to the next one if the end still shows.
package zrc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ZrcListView extends ListView {

    public interface OnStartListener {
        void onStart();
    }

    private SimpleHeader header;
    private SimpleFooter footer;
    private OnStartListener refreshListener;
    private OnStartListener loadMoreListener;
    private boolean loadMoreOn;
    private boolean loadingMore;
    private int countAtLoad;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private float downY = -1;

    private final Runnable checkEnd = new Runnable() {
        @Override
        public void run() {
            if (getChildCount() > 0 && getLastVisiblePosition() >= getCount() - 1) {
                loadMore();
            }
        }
    };

    public ZrcListView(Context context) {
        this(context, null);
    }

    public ZrcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                scrollState = state;
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (scrollState != SCROLL_STATE_IDLE && visible > 0 && first + visible >= total) {
                    loadMore();
                }
            }
        });
    }

    public void setHeadable(SimpleHeader header) {
        if (this.header != null) {
            removeHeaderView(this.header);
        }
        this.header = header;
        addHeaderView(header, null, false);
    }

    public void setFootable(SimpleFooter footer) {
        if (this.footer != null) {
            removeFooterView(this.footer);
        }
        this.footer = footer;
        addFooterView(footer, null, false);
    }

    public void setOnRefreshStartListener(OnStartListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreStartListener(OnStartListener listener) {
        loadMoreListener = listener;
    }

    public void refresh() {
        if (header != null) {
            header.showRefreshing();
        }
        if (refreshListener != null) {
            refreshListener.onStart();
        }
    }

    public void setRefreshSuccess() {
        if (header != null) {
            header.showResult(true);
        }
    }

    public void setRefreshFail() {
        if (header != null) {
            header.showResult(false);
        }
    }

    public void startLoadMore() {
        loadMoreOn = true;
        post(checkEnd);
    }

    public void setLoadMoreSuccess() {
        boolean grew = loadingMore && adapterCount() > countAtLoad;
        endLoad();
        if (grew && loadMoreOn) {
            post(checkEnd);
        }
    }

    public void stopLoadMore() {
        loadMoreOn = false;
        endLoad();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = atTop() ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_UP:
                if (downY >= 0 && atTop() && ev.getY() - downY > getHeight() / 5f) {
                    refresh();
                }
                downY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean atTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    private void loadMore() {
        if (!loadMoreOn || loadingMore || loadMoreListener == null) {
            return;
        }
        loadingMore = true;
        countAtLoad = adapterCount();
        if (footer != null) {
            footer.setLoading(true);
        }
        loadMoreListener.onStart();
    }

    private void endLoad() {
        loadingMore = false;
        if (footer != null) {
            footer.setLoading(false);
        }
    }

    private int adapterCount() {
        ListAdapter adapter = getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }
}
