/*
 * Shows a paged doctor list fetched from the server, keeping only doctors whose userId matches a
 * doctor id stored in the local DoctorDetailsDao table. initControl links the ZrcListView header
 * and footer to refresh and loadMore and then starts a refresh. Both methods post
 * "queryDoctorList.action" with the shared pageNo field and build their callbacks with the
 * main-looper handler, so the callbacks can update the list and adapter. refresh sets pageNo back
 * to 1 and replaces the rows, while loadMore moves to the next page and appends. The options menu
 * opens a dialog of toggleable labels, and any activity result reloads the list.
 */
package com.calbetor.client.phone.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.calbetor.client.bussiness.bean.Doctor;
import com.calbetor.client.bussiness.bean.DoctorDetails;
import com.calbetor.client.bussiness.bean.Doctors;
import com.calbetor.client.bussiness.dao.DoctorDao;
import com.calbetor.client.bussiness.dao.DoctorDetailsDao;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.LocalDoctorListAdapter;
import com.calbetor.client.phone.bussiness.ServerLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

@ContentView(R.layout.activity_doctor_list)
public class DoctorListActivity extends BaseActivity {

    /**
     * Bound to the main looper and passed to every network Callback in this class; static, so all
     * instances share it.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    @ViewInject(R.id.all_departments_list)
    private ZrcListView listView;
    @ViewInject(R.id.list_image)
    private ImageView image;
    private LocalDoctorListAdapter adapter;
    /**
     * Page last requested: refresh sets it to 1, loadMore raises it before sending, and a failed
     * load-more lowers it again.
     */
    private int pageNo = 1;

    //弹窗menu上的组件
    private TextView cancel;
    private ViewGroup defaultList;
    /**
     * Label holders for the filter dialog, rebuilt by fillEvaluation each time the dialog opens.
     */
    private List<Item> items = new ArrayList<Item>();

    @Override
    public void initControl() {
        SimpleHeader header = new SimpleHeader(this);
        header.setTextSize(40);
        listView.setHeadable(header);
        SimpleFooter footer = new SimpleFooter(this);
        listView.setFootable(footer);
        // The refresh-start listener runs refresh() and the load-more-start listener runs
        // loadMore(), so both share the pageNo field.
        listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {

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
        adapter = new LocalDoctorListAdapter(this);
        listView.setAdapter(adapter);
        listView.refresh();
    }

    protected void refresh() {
        // When offline, no request is sent and pageNo is left unchanged. The list-state updates
        // and the toast are posted to the list view's queue instead of running inline.
        if (!ServerLayer.isNetworkAvailable(DoctorListActivity.this)) {
            listView.post(new Runnable() {
                public void run() {
                    listView.setRefreshFail();
                    listView.stopLoadMore();
                    Toast.makeText(DoctorListActivity.this, getString(R.string.network_no), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else {
            // Each refresh restarts paging, so the next loadMore asks for page 2.
            pageNo = 1;
            Map<String, Object> params = new HashMap<>();
            params.put("pageNo", pageNo);
            NetAccess.postForJSONResult("queryDoctorList.action", params, new Callback<JSONObject>(mainHandler) {

                @Override
                public void onSuccess(JSONObject result) {
                    // A null result ends the refresh and turns load-more off but leaves the
                    // current rows, because cleanData only runs further down.
                    if (result == null) {
                        listView.setRefreshSuccess();
                        listView.stopLoadMore();
                        return;
                    } else if (!result.toString().contains("doctors")) {
                        // 加载完毕...
                        listView.setLoadMoreSuccess();

                        // This branch runs when the serialized response has no "doctors" substring
                        // anywhere, in a key or a value; the current rows stay and load-more is
                        // switched off.
                        listView.stopLoadMore();
                        listView.areFooterDividersEnabled();
                        return;
                    }
                    JSONArray doctorArray = result.optJSONArray("doctors");
                    // Old rows are dropped only after the response passes the checks above, so a
                    // refresh replaces the list instead of appending to it.
                    adapter.cleanData();
                    DoctorDao doctorDao = new DoctorDao(DoctorListActivity.this);
                    DoctorDetailsDao doctorDetailsDao = new DoctorDetailsDao(DoctorListActivity.this);
                    try {
                        // Each server doctor is added once for every local entry whose doctorId
                        // equals its userId, so duplicate local ids give duplicate rows. For
                        // example, server userIds 3, 5, 7 with local ids 5, 7 add rows for 5 and
                        // then 7, in server order.
                        List<DoctorDetails> listDetails = doctorDetailsDao.findAll();
                        for (int i = 0; i < doctorArray.length(); i++) {
                            // With a null or empty local table, the whole list view is hidden and
                            // nothing is added; otherwise it is made visible, once for each server
                            // doctor.
                            if (listDetails != null && listDetails.size() > 0) {
                                listView.setVisibility(View.VISIBLE);
                                for (int j = 0; j < listDetails.size(); j++) {
                                    // getInt throws if userId is missing or not numeric; the catch
                                    // below then ends the loop and keeps the rows added so far.
                                    if (doctorArray.optJSONObject(i).getInt("userId") == listDetails.get(j).getDoctorId()) {
                                        adapter.addData(new Doctor(doctorArray.optJSONObject(i)));
                                    }
                                }

                            } else {
                                listView.setVisibility(View.GONE);
                            }

                        }
                    } catch (Exception e) {
                    }

                    List<Doctors> list = doctorDao.findAll();
                    // findAll gives null while no doctor has been stored in that table.
                    for (int i = 0; list != null && i < list.size(); i++) {
                        Map<String, Object> mp = new HashMap<>();
                        mp.put("name", list.get(i).getRealName());
                    }

                    // The adapter is notified once, after all rows are added.
                    adapter.notifyDataSetChanged();

                    // 刷新完毕...
                    listView.setRefreshSuccess();

                    // 启用 "加载更多" 功能...
                    listView.startLoadMore();

                }

                @Override
                public void onFail(JSONObject result, Throwable e, String msg) {
                    // pageNo is already 1 here and stays unchanged; the current rows remain.
                    listView.setRefreshFail();
                    Toast.makeText(DoctorListActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
                }

            }, true);
        }
    }

    protected void loadMore() {
        // When offline, load-more is marked finished and then disabled, and pageNo does not
        // advance.
        if (!ServerLayer.isNetworkAvailable(DoctorListActivity.this)) {
            listView.post(new Runnable() {
                public void run() {
                    listView.setLoadMoreSuccess();
                    listView.stopLoadMore();
                    Toast.makeText(DoctorListActivity.this, getString(R.string.network_no), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else {
            // The page number advances before the request is sent, so each load-more asks for the
            // next page; a failed request steps it back.
            pageNo++;
            Map<String, Object> params = new HashMap<>();
            params.put("pageNo", pageNo);
            NetAccess.postForJSONResult("queryDoctorList.action", params, new Callback<JSONObject>(mainHandler) {

                @Override
                public void onSuccess(JSONObject result) {
                    // A null result on a later page calls setRefreshSuccess and turns load-more
                    // off; the rows already loaded stay.
                    if (result == null) {
                        listView.setRefreshSuccess();
                        listView.stopLoadMore();
                        return;
                    } else if (!result.toString().contains("doctors")) {
                        // 加载完毕...
                        listView.setLoadMoreSuccess();

                        listView.stopLoadMore();
                        listView.areFooterDividersEnabled();
                        return;
                    }
                    JSONArray doctorArray = result.optJSONArray("doctors");
                    // An empty page, or one without a doctors array, ends load-more without notifying
                    // the adapter.
                    if (doctorArray == null || doctorArray.length() == 0) {
                        listView.setLoadMoreSuccess();
                        listView.stopLoadMore();
                        return;
                    }
                    DoctorDao doctorDao = new DoctorDao(DoctorListActivity.this);
                    DoctorDetailsDao doctorDetailsDao = new DoctorDetailsDao(DoctorListActivity.this);

                    try {
                        // Uses the same userId filter as refresh, but matches are appended to the
                        // current rows and the list's visibility is not changed. For example, page
                        // 2 with userIds 9, 10 and local ids 5, 10 appends only doctor 10.
                        List<DoctorDetails> listDetails = doctorDetailsDao.findAll();
                        for (int i = 0; i < doctorArray.length(); i++) {

                            if (listDetails != null && listDetails.size() > 0) {
                                for (int j = 0; j < listDetails.size(); j++) {
                                    if (doctorArray.optJSONObject(i).getInt("userId") == listDetails.get(j).getDoctorId()) {
                                        adapter.addData(new Doctor(doctorArray.optJSONObject(i)));
                                    }
                                }

                            }
                        }
                    } catch (Exception e) {
                    }

                    // Load-more stays on after a page is added, so reaching the footer again asks
                    // for pageNo + 1.
                    adapter.notifyDataSetChanged();

                    // 加载完毕...
                    listView.setLoadMoreSuccess();
                }

                @Override
                public void onFail(JSONObject result, Throwable e, String msg) {
                    // For example, a failure while fetching page 3 puts pageNo back to 2, so the
                    // next attempt asks for page 3 again.
                    pageNo--;
                    listView.setLoadMoreSuccess();
                    Toast.makeText(DoctorListActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
                }

            }, true);
        }
    }

    /*
     * 医生列表界面菜单栏
     */
    @Override
    public int getOptionMenuId() {
        return R.menu.activity_doctor_list_menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the screening item opens the dialog, but the method returns true for every item, so
        // all menu selections count as handled here.
        if (item.getItemId() == R.id.doctor_list_menu_screening) {
            //初始化弹出菜单布局
            final Dialog dialog = new Dialog(DoctorListActivity.this, R.style.NoBorderDialogTheme);
            dialog.setContentView(R.layout.activity_screening);
            dialog.show();
            // These views belong to the dialog's layout, so they are looked up through the dialog,
            // not the activity.
            cancel = (TextView) dialog.findViewById(R.id.activity_screening_cancel);
            defaultList = (ViewGroup) dialog.findViewById(R.id.activity_screening_flowlayout);
            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                }
            });
            // The tags are rebuilt on every opening, so checked states from an earlier dialog are
            // not kept.
            fillEvaluation(defaultList);
        }
        return true;
    }

    /*
     *科室筛选填充
     */
    private void fillEvaluation(ViewGroup container) {
        // Clearing first stops repeated openings from piling up stale Item holders.
        items.clear();
        // Ten entries, all with the same label, so the length-zero branch below is never taken for
        // this array.
        final String[] evaluations = new String[10];
        for (int i = 0; i < evaluations.length; i++) {
            evaluations[i] = "妇科妇科妇科";
        }

        if (evaluations.length == 0) {
            container.setVisibility(View.GONE);
        } else {
            // Removes tags left from an earlier fill before the new ones are added.
            container.removeAllViews();
            container.setVisibility(View.VISIBLE);
            for (int i = 0; i < evaluations.length; i++) {
                Item item = new Item(evaluations[i]);
                items.add(item);
                container.addView(item.getView());
            }
        }
    }

    /*
     * key的标签容器
     */
    public class Item implements View.OnClickListener {
        private final String evaluation;
        /**
         * Starts unchecked and is flipped on each click of the tag.
         */
        private boolean isChecked = false;
        /**
         * Created lazily by getView and reused afterwards.
         */
        private TextView textView = null;

        public Item(String evaluation) {
            this.evaluation = evaluation;
        }

        public View getView() {
            // Inflated only on the first call, so the text and click listener are set once and
            // later calls return the same view.
            if (textView == null) {
                textView = (TextView) getLayoutInflater().inflate(
                        R.layout.evaluate_item, null);
                textView.setText(evaluation);
                textView.setOnClickListener(this);
            }
            return textView;
        }

        /**
         * View.setBackground needs API 16 and Context.getDrawable needs API 21; the annotation
         * only silences the lint check.
         */
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            // The checked state picks between two background drawables and text colors:
            // round_light_blue_blue_bg with white text, or round_light_blue_bg with light_blue
            // text.
            isChecked = !isChecked;
            if (isChecked) {
                 /*选中状态      */
                textView.setBackground(getDrawable(R.drawable.round_light_blue_blue_bg));
                textView.setTextColor(getResources().getColor(R.color.white));
            } else {
                textView.setBackground(getDrawable(R.drawable.round_light_blue_bg));
                textView.setTextColor(getResources().getColor(R.color.light_blue));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads the list on every returned result, whatever the request or result codes.
        super.onActivityResult(requestCode, resultCode, data);
        // 刷新界面
        listView.refresh();
    }


}
