/*
 * Shows the user's bill records in a pull-to-refresh list, fetching them page by page from
 * queryUserPays.action with fixed filters payStatus 2 and changeDetail 0. initControl sets up the
 * list's header, footer and empty view, hooks refresh() and loadMore() to the list's start
 * listeners, attaches the adapter and starts a first refresh. Both requests share pageNo and the
 * adapter: refresh resets pageNo to 1 and replaces the rows, while loadMore advances pageNo and
 * appends. Replies come through callbacks built with the main-looper handler, so they update the
 * list and adapter from there.
 */
package com.calbetor.client.phone.activity;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.calbetor.client.bussiness.bean.BillList;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.BillListAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

/**
 * 账单列表
 */
@ContentView(R.layout.activity_bill_list)
public class BillListActivity extends BaseActivity {
    @ViewInject(R.id.bill_list)
    private ZrcListView listView;
    @ViewInject(R.id.no_data)
    private ImageView noData;

    /**
     * Static, so every instance shares one handler bound to the main looper. It is passed to each
     * request callback so results can update views.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Last page requested. It starts at 1, is reset by refresh and advanced by loadMore, and is
     * rolled back when a load-more request fails so a retry asks for the same page.
     */
    private int pageNo = 1;
    private BillListAdapter adapter;

    @Override
    public void initControl() {
        SimpleHeader header = new SimpleHeader(this);
        header.setTextSize(40);
        listView.setHeadable(header);// 设置头部加载样式

        SimpleFooter footer = new SimpleFooter(this);
        listView.setFootable(footer);// 设置底部加载样式

        listView.setEmptyView(noData);// 设置空View
        listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {// 刷新监听
            @Override
            public void onStart() {
                refresh();
            }
        });
        listView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                loadMore();
            }
        });
        adapter = new BillListAdapter(this);
        listView.setAdapter(adapter);
        // Refreshing through the list runs the refresh listener, so the first page is fetched by
        // refresh() as on a user pull.
        listView.refresh(); // 主动刷新
    }

    private void refresh() {
        pageNo = 1;

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("pageNo", pageNo);
        map.put("payStatus", 2);
        map.put("changeDetail", 0);

        NetAccess.postForJSONResult("queryUserPays.action", map, new Callback<JSONObject>(mainHandler) {

            @Override
            public void onSuccess(JSONObject result) {
                // A null result ends the refresh and turns off load-more, leaving the current rows
                // untouched.
                if (result == null) {
                    listView.setRefreshSuccess();
                    listView.stopLoadMore();
                } else {
                    // A response without a "List" array is treated as no further data.
                    if (result.optJSONArray("List") != null) {
                        JSONArray dataArray = result.optJSONArray("List");
                        // Old rows are cleared only when the new first page has items. An empty
                        // first page keeps whatever was shown and turns load-more off.
                        if (dataArray.length() != 0) {
                            adapter.cleanData();
                            for (int i = 0; i < dataArray.length(); i++) {
                                try {
                                    // An item whose BillList construction throws is skipped, so
                                    // one bad entry does not drop the rest of the page.
                                    adapter.addData(new BillList(dataArray.optJSONObject(i)));
                                } catch (Exception e) {
                                }
                            }

                            adapter.notifyDataSetChanged();
                            listView.setRefreshSuccess();
                            // Load-more is re-enabled after every non-empty first page, because an
                            // earlier end-of-data reply may have stopped it.
                            listView.startLoadMore(); // 开启LoadingMore功能
                        } else {
                            listView.setRefreshSuccess();
                            listView.stopLoadMore();
                        }

                    } else {
                        listView.setRefreshSuccess();
                        listView.stopLoadMore();
                        listView.areFooterDividersEnabled();
                    }
                }
            }

            @Override
            public void onFail(JSONObject result, Throwable throwable, String errorMsg) {
                // A failed refresh leaves pageNo at 1 and the old rows in place.
                listView.setRefreshFail();
                Toast.makeText(BillListActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
            }
        }, true);

    }

    protected void loadMore() {
        // Incremented before the request so it asks for the next page, e.g. 2 after the first
        // refresh.
        pageNo++;

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("pageNo", pageNo);
        params.put("payStatus", 2);
        params.put("changeDetail", 0);

        NetAccess.postForJSONResult("queryUserPays.action", params, new Callback<JSONObject>(mainHandler) {

            @Override
            public void onSuccess(JSONObject result) {
                if (result == null) {
                    listView.setRefreshSuccess();
                    listView.stopLoadMore();
                } else {
                    if (result.optJSONArray("List") != null) {
                        JSONArray dataArray = result.optJSONArray("List");
                        // Rows are appended without clearing. An empty page marks the end of the
                        // data by stopping load-more.
                        if (dataArray.length() != 0) {
                            for (int i = 0; i < dataArray.length(); i++) {
                                try {
                                    adapter.addData(new BillList(dataArray.optJSONObject(i)));
                                } catch (Exception e) {
                                }
                            }

                            adapter.notifyDataSetChanged();
                            listView.setLoadMoreSuccess();
                        } else {
                            listView.setLoadMoreSuccess();
                            listView.stopLoadMore();
                        }

                    } else {
                        listView.setLoadMoreSuccess();
                        listView.stopLoadMore();
                        listView.areFooterDividersEnabled();
                    }
                }
            }

            @Override
            public void onFail(JSONObject result, Throwable e, String msg) {
                // Undo the increment so the next load-more asks for the same page again, e.g. a
                // failed page 3 leaves pageNo at 2; setLoadMoreSuccess ends the loading state.
                pageNo--;
                listView.setLoadMoreSuccess();
                Toast.makeText(BillListActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
            }
        }, true);

    }
}
