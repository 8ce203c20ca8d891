/*
 * Shows the payment history as a pull-to-refresh list that pages through queryUserPays.action.
 * Pulling down resets pageNo to 1 and reloads; reaching the footer advances pageNo and appends.
 * Both gestures go through load, whose callback runs on the main thread. It fills
 * AccountDetailsAdapter, then tells the list which gesture finished and whether more pages may
 * follow.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.calbetor.client.bussiness.bean.AccountDetails;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.AccountDetailsAdapter;
import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

/**
 * 账户明细: the account's payments, paid and unpaid, page by page. A paid unpaid bill (request
 * 10001) reloads the list.
 */
public class AccountDetailsActivity extends BaseActivity {
    /**
     * Shared by every instance so that reply callbacks are posted to the UI thread, where the
     * adapter and the list may be touched.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    @ViewInject(R.id.account_details_list)
    private ZrcListView listView;
    @ViewInject(R.id.no_data)
    private TextView noData;

    private AccountDetailsAdapter adapter;
    /**
     * The page last requested, counting from 1; both listeners change it before they call load.
     */
    private int pageNo = 1;

    @Override
    public int getLayoutId() {
        return R.layout.activity_account_details;
    }

    @Override
    public void initControl() {
        setTitle("账户明细");
        SimpleHeader header = new SimpleHeader(this);
        header.setTextSize(40);
        listView.setHeadable(header);
        listView.setFootable(new SimpleFooter(this));
        listView.setEmptyView(noData);
        listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                pageNo = 1;
                load();
            }
        });
        listView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                pageNo++;
                load();
            }
        });
        adapter = new AccountDetailsAdapter(this);
        listView.setAdapter(adapter);
        // Starts the first pull-down refresh, so page 1 loads as soon as the screen opens.
        listView.refresh();
    }

    private void load() {
        // Captured when the request is sent, because pageNo can change before the reply comes
        // back.
        final boolean refresh = pageNo == 1;
        Map<String, String> params = new HashMap<String, String>();
        params.put("pageNo", String.valueOf(pageNo));
        NetAccess.postForJSONResult("queryUserPays.action", params, new Callback<JSONObject>(mainHandler) {
            @Override
            public void onSuccess(JSONObject result) {
                // A null reply or a missing "List" array counts as an empty page.
                JSONArray list = result == null ? null : result.optJSONArray("List");
                if (refresh) {
                    // The old rows are cleared only once page 1 has arrived, so they stay on
                    // screen while it loads.
                    adapter.cleanData();
                }
                if (list != null) {
                    for (int i = 0; i < list.length(); i++) {
                        // An item that fails to parse is skipped, and the rest of the page is
                        // still added.
                        try {
                            adapter.addData(new AccountDetails(list.getJSONObject(i)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                if (refresh) {
                    listView.setRefreshSuccess();
                } else {
                    listView.setLoadMoreSuccess();
                }
                // An empty page is the end of the list.
                if (list != null && list.length() > 0) {
                    listView.startLoadMore();
                } else {
                    listView.stopLoadMore();
                }
            }

            @Override
            public void onFail(JSONObject result, Throwable e, String msg) {
                if (refresh) {
                    listView.setRefreshFail();
                } else {
                    // Steps back so that the next load-more asks for the same page again: a failed
                    // page 3 leaves pageNo at 2, and the next scroll requests 3.
                    pageNo--;
                    // Ends the footer's loading state even though nothing was added.
                    listView.setLoadMoreSuccess();
                }
                Toast.makeText(AccountDetailsActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
            }
        }, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so any return from request 10001 reloads from page 1.
        if (requestCode == 10001) {
            listView.refresh();
        }
    }
}
