/*
 * Shows the user's health records in a pull-to-refresh list, fetched page by page from
 * "findUserHealthRecords.action" with the stored userId. refresh sets pageNo to 1 and replaces the
 * rows, and loadMore raises pageNo and appends rows; the two list listeners call them. Both check
 * the network first; when offline they only end the list's loading state and show a toast, without
 * changing pageNo. The add menu item opens AddMedicalRecordsActivity, and the list is refreshed
 * when that screen returns data.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.UserRecords;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.MyMedicalRecordAdapter;
import com.calbetor.client.phone.bussiness.ServerLayer;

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
 * 我的就诊记录
 */
@ContentView(R.layout.activity_my_medical_records)
public class MyMedicalRecordActivity extends BaseActivity {

    @ViewInject(R.id.my_medical_records_list)
    private ZrcListView listView;
    /**
     * Shown by the list whenever the adapter has no rows.
     */
    @ViewInject(R.id.no_data)
    private LinearLayout noData;
    /**
     * Read once in initControl and sent with every refresh and load-more request.
     */
    private String userId;
    /**
     * Page last requested: refresh sets it to 1, loadMore raises it before sending and lowers it
     * again when the request fails.
     */
    private int pageNo=1;
    /**
     * Static, so all instances share one main-looper handler, which is passed to each request
     * Callback.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private MyMedicalRecordAdapter adapter;
    @Override
    public void initControl() {
        listView.setEmptyView(noData);
        userId= PrefUtil.getString(this,"userId");

        SimpleHeader header = new SimpleHeader(this);
        header.setTextSize(40);
        listView.setHeadable(header);
        SimpleFooter footer = new SimpleFooter(this);
        listView.setFootable(footer);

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

        adapter=new MyMedicalRecordAdapter(this, null);
        listView.setAdapter(adapter);
        // Starts a refresh from code, so the first page goes through refresh() just like a user
        // pull.
        listView.refresh();
    }

    protected void refresh() {
        if (!ServerLayer.isNetworkAvailable(this)) {
            // Posted instead of run directly, so the fail state is set on a later turn of the UI
            // queue, after the refresh start that called this has returned.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setRefreshFail();
                    listView.stopLoadMore();
                    Toast.makeText(MyMedicalRecordActivity.this, getString(R.string.network_no), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Reset before the request, so even a failed refresh leaves pageNo at 1.
            pageNo=1;
            final Map<String, Object> params = new HashMap<>();
            params.put("userId", userId);
            params.put("pageNo", pageNo);
            NetAccess.postForJSONResult("findUserHealthRecords.action", params, new Callback<JSONObject>(mainHandler) {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        if (result == null) {
                            listView.setRefreshFail();
                            listView.stopLoadMore();
                        } else {
                            // Without a "List" array the existing rows are kept and paging stops.
                            if (result.optJSONArray("List") == null) {
                                listView.setRefreshSuccess();
                                listView.stopLoadMore();
                                listView.areFooterDividersEnabled();
                            } else {
                                JSONArray doctorArray = result.optJSONArray("List");
                                // Rows are cleared only once a "List" array is known to exist, so
                                // a reply without one keeps what is shown.
                                adapter.cleanData();
                                UserRecords records;
                                for (int i = 0; i < doctorArray.length(); i++) {
                                    // The inner catch skips a row that fails to parse, and the
                                    // rest of the page is still added.
                                    try {
                                        records = new UserRecords(doctorArray.optJSONObject(i));
                                        adapter.addData(records);
                                    } catch (Exception e) {
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                listView.setRefreshSuccess();
                                // Turns paging back on, since an earlier empty page may have
                                // stopped it.
                                listView.startLoadMore();
                            }
                        }
                    } catch (Exception e) {
                        // Any other exception while handling the reply is shown as a failed
                        // refresh and stops paging.
                        listView.setRefreshFail();
                        listView.stopLoadMore();
                    }

                }

                @Override
                public void onFail(JSONObject result, Throwable e, String msg) {
                    // Rows and pageNo stay as they were, and paging is not stopped.
                    listView.setRefreshFail();
                    Toast.makeText(MyMedicalRecordActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
                }
            }, true);
        }
    }
    protected void loadMore() {
        if (!ServerLayer.isNetworkAvailable(this)) {
            // When offline, pageNo is not raised, so the next load more asks for the same page.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setLoadMoreSuccess();
                    listView.stopLoadMore();
                    Toast.makeText(MyMedicalRecordActivity.this, getString(R.string.network_no), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
           // Raised before sending, so after a refresh (pageNo 1) this asks for page 2.
           pageNo=pageNo+1;
           final Map<String, Object> params = new HashMap<>();
           params.put("userId", userId);
           params.put("pageNo", pageNo);
           NetAccess.postForJSONResult("findUserHealthRecords.action", params, new Callback<JSONObject>(mainHandler) {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        if (result == null) {
                            listView.setLoadMoreSuccess();
                            listView.stopLoadMore();
                        } else if (!result.toString().contains("List")) {
                            listView.setLoadMoreSuccess();
                            listView.stopLoadMore();
                            listView.areFooterDividersEnabled();
                        } else {
                            JSONArray doctorArray = result.optJSONArray("List");
                            // If no array is stored under "List", this call throws and the catch
                            // below ends paging; an empty array ends paging directly and keeps the
                            // raised pageNo.
                            if (doctorArray.length() == 0) {
                                listView.setLoadMoreSuccess();
                                listView.stopLoadMore();
                            } else {
                                UserRecords msg;
                                // There is no per-row catch here, so a row that fails to parse
                                // ends the loop, and rows added before it stay in the adapter
                                // without being announced.
                                for (int i = 0; i < doctorArray.length(); i++) {
                                    msg = new UserRecords(doctorArray.optJSONObject(i));
                                    adapter.addData(msg);
                                }
                                adapter.notifyDataSetChanged();
                                listView.setLoadMoreSuccess();
                            }
                    }
                    } catch (Exception e) {
                        // Any exception ends paging but keeps the rows already shown.
                        listView.setLoadMoreSuccess();
                        listView.stopLoadMore();
                    }
                }
                @Override
                public void onFail(JSONObject result, Throwable e, String msg) {
                    // The page didn't come, so the next load-more asks for it again.
                    pageNo = pageNo - 1;
                    // Paging stays on, so the user can pull up again to retry the page.
                    listView.setLoadMoreSuccess();
                    Toast.makeText(MyMedicalRecordActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
                }
           }, true);
        }
    }
    @Override
    public int getOptionMenuId() {
        return R.menu.allergic_drug_menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add item opens the add screen, but true is returned for every item.
        if(item.getItemId()==R.id.allergic_drug_menu_add){
            startActivityForResult(new Intent(this,AddMedicalRecordsActivity.class),10001);
        }
        return true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refresh needs both the add screen's request code and non-null data, so leaving that
        // screen without result data keeps the list as it is.
        if(requestCode==10001){
            if(data!=null){
              listView.refresh();
            }
        }
    }
}
