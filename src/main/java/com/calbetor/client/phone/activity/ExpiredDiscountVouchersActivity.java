/*
 * Loads voucher records from "getUserBillInfo.action" with invalid set to "0" into a
 * DiscountVouchersAdapter switched to its "expired" mode. The ZrcListView here has only a refresh
 * listener, so rows come from a single request per refresh with no paging. noData is registered as
 * the list's empty view and is shown whenever the adapter ends up with no rows.
 */
package com.calbetor.client.phone.activity;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.calbetor.client.bussiness.bean.DiscountVouchers;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.DiscountVouchersAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

@ContentView(R.layout.activity_discount_vouchers)
public class ExpiredDiscountVouchersActivity extends BaseActivity {
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    @ViewInject(R.id.zrc_listview)
    private ZrcListView listView;
    @ViewInject(R.id.check_notavailable_gone)
    private LinearLayout checkGone;

    @ViewInject(R.id.no_data)
    private ImageView noData;
    @ViewInject(R.id.check_notavailable)
    private CheckBox checked;

    private DiscountVouchersAdapter adapter;

    @Override
    public void initControl() {
        // The availability checkbox row in the shared layout is hidden on this screen.
        checkGone.setVisibility(View.GONE);
        SimpleHeader header = new SimpleHeader(this);
        header.setTextSize(40);
        listView.setHeadable(header);
        // Leaves a 10-pixel divider between voucher rows.
        listView.setDividerHeight(10);
        SimpleFooter footer = new SimpleFooter(this);
        listView.setFootable(footer);
        listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                refresh();
            }
        });
        adapter = new DiscountVouchersAdapter(this);
        listView.setAdapter(adapter);
        listView.setEmptyView(noData);
        listView.refresh();
    }

    protected void refresh() {
        Map<String, String> map = new HashMap<>();
        map.put("invalid", "0");
        NetAccess.postForJSONResult("getUserBillInfo.action", map, new Callback<JSONObject>(mainHandler) {
            @Override
            public void onSuccess(JSONObject result) {
                // Rows are cleared and the adapter notified as soon as any response arrives, so a
                // null or unusable response leaves the list empty with the noData view showing.
                adapter.cleanData();
                adapter.notifyDataSetChanged();
                if (result == null) {
                    listView.setRefreshSuccess();
                    listView.stopLoadMore();
                    return;
                } else if (!result.toString().contains("List")) {
                    // 加载完毕...
                    listView.setRefreshSuccess();

                    // Reached when the serialized response has no "List" substring in any key or
                    // value; load-more is turned off.
                    listView.stopLoadMore();
                    listView.areFooterDividersEnabled();
                    return;
                }
                JSONArray dataArray = result.optJSONArray("List");

                if (dataArray != null) {
                    // An empty array ends the refresh and turns load-more off.
                    if (dataArray.length() == 0) {
                        listView.setRefreshSuccess();
                        listView.stopLoadMore();
                        return;
                    } else {
                        adapter.cleanData();
                        // The expired mode is set on the adapter before rows are added, on every
                        // successful refresh that has data.
                        adapter.expired("expired");
                        for (int i = 0; i < dataArray.length(); i++) {
                            try {
                                // Each element is wrapped separately, so an element that makes the
                                // DiscountVouchers constructor throw is skipped and the rest are
                                // still added.
                                adapter.addData(new DiscountVouchers(dataArray.optJSONObject(i)));
                            } catch (Exception e) {
                            }
                        }
                        adapter.notifyDataSetChanged();
                        listView.setRefreshSuccess();
                    }
                } else {
                    // 加载完毕...
                    listView.setRefreshSuccess();
                    // "List" appeared in the text but not as an array under that key, so the
                    // refresh ends with no rows.
                    listView.stopLoadMore();
                }
            }

            @Override
            public void onFail(JSONObject result, Throwable e, String msg) {
                // Rows already shown stay, because rows are only cleared in onSuccess.
                listView.setRefreshFail();
                Toast.makeText(ExpiredDiscountVouchersActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
            }

        }, true);
    }
}
