/*
 * Shows how many friends the user has invited, the current user's avatar and name, and a
 * pull-to-refresh list of invitation records. initControl reads the count from the extras and
 * finds the user in the local database by the stored userId. It then wires the list's header,
 * footer, empty view and adapter, and starts the first refresh. Each refresh posts to
 * getMyExtension.action, and a non-empty reply replaces the adapter's rows. Every callback goes
 * through mainHandler, which initControl creates before any refresh starts.
 */
package com.calbetor.client.phone.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.CircularImage;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.InvitationRecord;
import com.calbetor.client.bussiness.bean.User;
import com.calbetor.client.bussiness.dao.UserDao;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.InvitationRecordAdapter;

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
 * 邀请记录界面
 */

@ContentView(R.layout.activity_invitation_record)
public class InvitationRecordActivity extends BaseActivity {

    @ViewInject(R.id.activity_invitation_count_reg)
    private TextView   countRegs;
    @ViewInject(R.id.activity_invitation_head)
    private CircularImage head;
    @ViewInject(R.id.activity_invitation_name)
    private TextView   name;

    /**
     * Assigned in initControl before listView.refresh(), because the Callback in refresh() is
     * built with it.
     */
    private Handler mainHandler;
    /** 成功邀请的用户统计个数量 */
    private String  countReg;
    @ViewInject(R.id.activity_invitation_record_list)
    private ZrcListView listView;
    private InvitationRecordAdapter adapter;
    @ViewInject(R.id.no_data)
    private LinearLayout noData;
    private User user;

    @Override
    public void initControl() {

        // 获取传递过来的信息
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.getSerializable("countReg") != null) {
                countReg = (String) bundle.getSerializable("countReg");

                // 判断是否成功邀请用户为0
                if (countReg.equals("0")) {
                    countRegs.setText("您还未成功邀请好友");
                } else {
                    String invitationCount = "您已成功邀请" + countReg + "好友";
                    SpannableStringBuilder style = new SpannableStringBuilder(invitationCount);
                    // The colored span skips the 6-character prefix and the 2-character suffix.
                    // For example, countReg "12" gives a 10-character string, and the span 6 to 8
                    // colors exactly the digits.
                    style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.theme_red)), 6, invitationCount.length() - 2,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    countRegs.setText(style);

                }
            }

        }

        // 加载用户信息
        UserDao userDao = new UserDao(this);
        // The user is found by the userId stored in preferences. If no row matches, the default
        // avatar and empty name stay.
        user = userDao.findByKey("userId", PrefUtil.getString(this, "userId"));
        if (user != null) {

            // 设置用户头像
            BitmapHelper.setAsyncBitmap(head, user.getHead(), R.drawable.default_head);
            // 设置用户姓名
            name.setText(user.getRealName());

        }

        mainHandler = new Handler();
        // 刷新
        SimpleHeader header = new SimpleHeader(this);
        listView.setHeadable(header);
        // 加载更多
        SimpleFooter footer = new SimpleFooter(this);
        listView.setFootable(footer);
        // Every pull-down, and the initial refresh at the end of initControl, reloads through
        // refresh().
        listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                refresh();
            }
        });

        // 显示空布局
        listView.setEmptyView(noData);

        adapter = new InvitationRecordAdapter(this);
        listView.setAdapter(adapter);
        // 刷新
        listView.refresh();
    }

    /**
     * 刷新
     */
    private void refresh() {
        Map<String, Object> params = new HashMap<String, Object>();
        // Only type 2 is sent and there is no page parameter, so each refresh fetches the whole
        // list again.
        params.put("type", 2);
        NetAccess.postForJSONResult("getMyExtension.action", params, new Callback<JSONObject>(mainHandler) {

            @Override
            public void onFail(JSONObject result, Throwable e, String msg) {
                // The refresh is marked failed so the header stops, and the previous rows stay.
                listView.setRefreshFail();
                Toast.makeText(InvitationRecordActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(JSONObject result) {
                // A null reply ends the refresh and load-more states without touching the rows.
                if (result == null) {
                    listView.setRefreshSuccess();
                    listView.stopLoadMore();
                } else {
                    // A reply without a "List" array holds no records.
                    if (result.optJSONArray("List") == null) {
                        listView.setRefreshSuccess();
                        listView.stopLoadMore();
                        listView.areFooterDividersEnabled();
                    } else {
                        JSONArray invitationRecordArray = result.optJSONArray("List");
                        // An empty array returns before cleanData, so rows from an earlier refresh
                        // stay visible.
                        if (invitationRecordArray.length() == 0) {
                            listView.setRefreshSuccess();
                            listView.stopLoadMore();
                            return;
                        }
                        // Clearing happens only once records are known to exist, so a refresh
                        // replaces the rows instead of appending to them.
                        adapter.cleanData();

                        for (int i = 0; i < invitationRecordArray.length(); i++) {
                            try {
                                // Each record is parsed on its own; one that throws is skipped.
                                adapter.addData(new InvitationRecord(invitationRecordArray.optJSONObject(i)));

                            } catch (Exception e) {
                            }
                        }
                        adapter.notifyDataSetChanged();
                        listView.setRefreshSuccess();
                        // Only a non-empty load turns load-more on; every other success path stops
                        // it.
                        listView.startLoadMore();

                    }
                }
            }
        }, true);
    }

}
