/*
 * Lists one user's health records with pull-to-refresh and paging, and opens screens to add or
 * edit them. The userId comes from the fragment arguments or from refreshData, and is sent with
 * pageNo to the findUserHealthRecords action. refresh replaces the adapter contents and loadMore
 * appends to them; both are driven by the list's listeners. Child activities are started with
 * request code 10001, and when one returns data the list refreshes. The adapter reports edit
 * requests through onEditMedicalRecord.
 */
package com.calbetor.client.phone.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenmebex.common.fragment.BaseFragment;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.calbetor.client.bussiness.bean.UserRecords;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.activity.AddMedicalRecordsActivity;
import com.calbetor.client.phone.activity.ExaminationInformationActivity;
import com.calbetor.client.phone.adapter.MyMedicalRecordAdapter;
import com.calbetor.client.phone.bussiness.ServerLayer;
import com.calbetor.client.phone.utils.CallbackOnSuccess;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

public class MyMedicalRecordFragment extends BaseFragment implements MyMedicalRecordAdapter.Listener {

    @ViewInject(R.id.my_medical_records_list)
    private ZrcListView listView;
    @ViewInject(R.id.no_data)
    private LinearLayout noData;

    /**
     * Page requested most recently. refresh resets it to 1 and loadMore adds 1 to it.
     */
    private int pageNo = 1;

    /**
     * The user whose records are shown. Every request and every started activity carries it.
     */
    private String userId ;

    private MyMedicalRecordAdapter adapter;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());


    @Override
    public int getLayoutId() {
        return R.layout.fragment_my_medical_records;
    }

    @Override
    public void initControl() {
        listView.setEmptyView(noData);
        // Without arguments, no header, footer, listeners or adapter are set up and no load
        // starts.
        Bundle bundle = getArguments();
        if (bundle != null) {
             // Cast straight to String, so the "userId" argument must have been stored as a
             // String.
             userId = (String) bundle.getSerializable("userId");

            SimpleHeader header = new SimpleHeader(getActivity());
            header.setTextSize(40);
            listView.setHeadable(header);

            SimpleFooter footer = new SimpleFooter(getActivity());
            listView.setFootable(footer);

            listView.setOnRefreshStartListener(new ZrcListView.OnStartListener(){
                @Override
                public void onStart() {
                    refresh();
                }
            });
            listView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener(){
                @Override
                public void onStart() {
                    loadMore();
                }
            });


            adapter = new MyMedicalRecordAdapter(getActivity(),this);
            listView.setAdapter(adapter);
            // Starts a refresh from code, which runs refresh() through the listener above.
            listView.refresh();
    }
    }
    /**
     * Switches to another user and reloads through the list's refresh, which calls refresh() for
     * page 1.
     */
    public void refreshData(String userId) {
        this.userId = userId;
        listView.refresh();
    }

    @Event(R.id.add_records)
    private void onAddRecordsClick(View view) {
        Intent intent = new Intent(getActivity(),
                AddMedicalRecordsActivity.class);
        intent.putExtra("userId", userId);
        // 10001 is the code onActivityResult checks and onEditMedicalRecord also uses.
        startActivityForResult(intent, 10001);
    }

    /**
     * Fetches page 1 and replaces the list. CallbackOnSuccess.judge is given the list view and the
     * reply and returns the record array or null. On null, load-more is stopped; otherwise the
     * rows are added and load-more is turned back on.
     */
    public void refresh(){
        pageNo = 1;
        Map map = new HashMap();
        map.put("userId", userId);
        map.put("pageNo", pageNo);
        NetAccess.postForJSONResult("findUserHealthRecords.action", map,new Callback<JSONObject>(mainHandler) {
                    @Override
                    public void onSuccess(JSONObject result){
                        adapter.cleanData();
                        adapter.notifyDataSetChanged();

                        JSONArray recordArray = CallbackOnSuccess.judge(listView, result);
                        if(recordArray != null) {
                             // Passes the current userId to the adapter before the rows are added.
                             adapter.getUserId(userId);
                            for (int i = 0; i < recordArray.length(); i++) {
                                try {
                                    UserRecords record = new UserRecords(recordArray.optJSONObject(i));
                                    adapter.addData(record);
                                } catch (Exception e) {
                                    // A row that fails to parse is skipped; the rest of the page
                                    // is still added.
                                    continue;
                                }
                            }
                            adapter.notifyDataSetChanged();
                            listView.startLoadMore();
                        }else {
                            listView.stopLoadMore();
                        }
                    }
                    // Marks the pull-down as failed and shows a toast. The adapter was not cleared
                    // on this path, so the earlier rows stay visible.
                    @Override
                    public void onFail(JSONObject result, Throwable e, String msg)  {
                        listView.setRefreshFail();
                        Toast.makeText(getActivity(), getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
                    }
                }, true);
    }

    protected void loadMore() {
            if(!ServerLayer.isNetworkAvailable(getActivity())){
                // With no network, pageNo is left as it is. The footer reset and toast are posted
                // through the list view's queue instead of running inside the listener.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setLoadMoreSuccess();
                        listView.stopLoadMore();
                    Toast.makeText(getActivity(), getString(R.string.network_no), Toast.LENGTH_SHORT).show();
                    }
                });
                }else {
                // Advanced before the request, so it holds the page being fetched. onFail takes it
                // back, so the next load-more asks for the failed page again.
                pageNo++;
                Map map = new HashMap();
                map.put("userId", userId);
                map.put("pageNo", pageNo);
                        NetAccess.postForJSONResult("findUserHealthRecords.action", map,new Callback<JSONObject>(mainHandler) {
                            @Override
                            public void onSuccess(JSONObject result){
                                // The footer is marked done first. The branches below then decide
                                // whether load-more also stops.
                                listView.setLoadMoreSuccess();
                                try {
                                    if (result == null){
                                           listView.setLoadMoreSuccess();
                                           listView.stopLoadMore();
                                           return;
                                    }else {
                                        if(!result.toString().contains("List")){
                                            listView.stopLoadMore();
                                            return;
                                        }
                                        JSONArray recordArray = result.optJSONArray("List");
                                        // When "List" appears in the text but is not an array,
                                        // recordArray is null. The exception is caught below, and
                                        // that stops load-more.
                                        if (recordArray.length() == 0){
                                            listView.stopLoadMore();
                                            return;
                                        }
                                        for(int i=0; i<recordArray.length(); i++){
                                                UserRecords record = new UserRecords(recordArray.optJSONObject(i));
                                                adapter.addData(record);
                                        }
                                    }
                                }catch (Exception e){
                                    listView.setLoadMoreSuccess();
                                    listView.stopLoadMore();
                                }
                                // Reached after the catch as well, so rows added before an
                                // exception are still shown. The early returns skip it, but they
                                // add no rows.
                                adapter.notifyDataSetChanged();
                            }
                            @Override
                            public void onFail(JSONObject result, Throwable e, String msg)  {
                                pageNo--;
                                listView.setLoadMoreSuccess();
                                Toast.makeText(getActivity(), getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
                            }
                        }, true);
                }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result that carries an Intent reloads the list. A child that finishes with no
        // data leaves it as it is.
        if (requestCode == 10001){
            if (data != null) {
                listView.refresh();
            }
        }
    }

    @Override
    public void onEditMedicalRecord(UserRecords record) {
        // A record with no inputer opens the add screen filled in with that record. A record with
        // an inputer opens the examination details screen. Either way the record and userId go as
        // extras, and the result returns under 10001.
        if(TextUtils.isEmpty(record.getInputer())){
            Intent intent = new Intent(getActivity(),
                    AddMedicalRecordsActivity.class);
            intent.putExtra("user_record_key",record);
            intent.putExtra("userId", userId);
            startActivityForResult(intent, 10001);
        }else {
            Intent intent = new Intent(getActivity(),
                    ExaminationInformationActivity.class);
            intent.putExtra("user_record_key",record);
            intent.putExtra("userId", userId);
            startActivityForResult(intent, 10001);
        }
    }
}
