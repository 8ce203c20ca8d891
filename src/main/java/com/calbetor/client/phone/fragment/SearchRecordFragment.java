/*
 * Shows a paged history of doctor searches for one userId taken from the fragment arguments.
 * refresh resets to page 1 and replaces the rows, and loadMore appends the next page. Both post
 * userId and pageNo to findAllDoctorRecordHistory.action. When data is missing or fails to parse,
 * the list is hidden and recordImage is shown in its place. refreshData swaps the userId and
 * restarts the list refresh.
 */
package com.calbetor.client.phone.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenmebex.common.fragment.BaseFragment;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.calbetor.client.bussiness.bean.SearchRecord;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.SearchReacordListAdapter;
import com.calbetor.client.phone.utils.CallbackOnSuccess;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

public class SearchRecordFragment extends BaseFragment {
    private SearchReacordListAdapter adapter;
    @ViewInject(R.id.all_record_list)
    private ZrcListView listView;//搜索历史记录
    @ViewInject(R.id.record_image)
    private ImageView recordImage;
    /**
     * 1 after each refresh, raised by one for every load-more request.
     */
    private int pageNo = 1;
    /**
     * Set from the "userId" argument, and replaced by refreshData.
     */
    private String userId;

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public int getLayoutId() {
        return R.layout.fragment_search_record;
    }

    @Override
    public void initControl() {
        Bundle args=getArguments();
        // All list setup runs only when arguments exist. Without them the list gets no adapter and
        // no listeners.
        if(args!=null){
         // The arguments must hold a String under "userId", or the cast fails.
         userId = (String) args.getSerializable("userId");

        SimpleHeader header = new SimpleHeader(getActivity());
        listView.setHeadable(header);

        SimpleFooter footer = new SimpleFooter(getActivity());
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

        adapter = new SearchReacordListAdapter(getActivity());
        listView.setAdapter(adapter);
        // Starts the first load. The refresh listener set above turns this into a call to refresh.
        listView.refresh();

         }
      }
    /**
     * 更新userId后重新刷新
     */

    public void refreshData(String newUserId) {
        // Needs initControl to have run, since listView.refresh relies on the listeners and
        // adapter set there.
        this.userId=newUserId;
       listView.refresh();
    }


    protected void refresh() {
        // Reset so that the next loadMore asks for page 2.
        pageNo = 1;
        Map map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("pageNo", pageNo);
        NetAccess.postForJSONResult("findAllDoctorRecordHistory.action", map, new Callback<JSONObject>(mainHandler) {
            @Override
            public void onSuccess(JSONObject result) {
                listView.setVisibility(View.VISIBLE);
                recordImage.setVisibility(View.GONE);
                // Rows are cleared and the view notified before parsing, so old rows disappear
                // even when the new response has no data.
                adapter.cleanData();
                adapter.notifyDataSetChanged();
                // A null return from CallbackOnSuccess.judge is handled as having no records.
                JSONArray allRecord = CallbackOnSuccess.judge(listView, result);
                if (allRecord != null) {
                    for (int i = 0; i < allRecord.length(); i++) {
                        try {
                            SearchRecord record = new SearchRecord(allRecord.optJSONObject(i));
                            adapter.addData(record);
                        } catch (Exception e) {
                            listView.setVisibility(View.GONE);
                            recordImage.setVisibility(View.VISIBLE);
                            listView.setRefreshSuccess();
                            listView.stopLoadMore();
                            return;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // Load-more is enabled only after a first page was read. The branches without
                    // data call stopLoadMore instead.
                    listView.startLoadMore();
                }else {
                    listView.stopLoadMore();
                    listView.setVisibility(View.GONE);
                    recordImage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFail(JSONObject result, Throwable ex, String msg) {
                // On failure the list is hidden behind recordImage and a network-failed toast is
                // shown.
                listView.setVisibility(View.GONE);
                recordImage.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
            }
        }, true);
    }

    protected void loadMore() {
        // Incremented before the request. onFail takes it back, so after a failure the next
        // load-more asks for the same page.
        pageNo++;
        Map params = new HashMap<String, Object>();
        params.put("userId", userId);
        params.put("pageNo",pageNo);

        NetAccess.postForJSONResult("findAllDoctorRecordHistory.action", params, new Callback<JSONObject>(mainHandler) {

            @Override
            public void onSuccess(JSONObject result) {
                // The load-more indicator is ended before the response is inspected.
                listView.setLoadMoreSuccess();
                if (result == null) {
                    listView.setLoadMoreSuccess();
                    listView.stopLoadMore();
                    return;
                } else if (result.toString().contains("List") == false) {
                    listView.setLoadMoreSuccess();
                    listView.stopLoadMore();
                    listView.areFooterDividersEnabled();
                    return;
                } else {
                    JSONArray allRecord = result.optJSONArray("List");
                    // An empty or missing page ends load-more. pageNo keeps its raised value,
                    // since only onFail lowers it.
                    if (allRecord == null || allRecord.length() == 0) {
                        listView.setLoadMoreSuccess();
                        listView.stopLoadMore();
                        return;
                    } else if (allRecord.length() != 0) {
                        for (int i = 0; i < allRecord.length(); i++) {
                            SearchRecord record;
                            try {
                                record = new SearchRecord(allRecord.optJSONObject(i));
                                adapter.addData(record);
                            } catch (Exception e) {
                                listView.stopLoadMore();
                                listView.setVisibility(View.GONE);
                                recordImage.setVisibility(View.VISIBLE);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        listView.setLoadMoreSuccess();
                    }else{
                        listView.stopLoadMore();
                        listView.setVisibility(View.GONE);
                        recordImage.setVisibility(View.VISIBLE);
                        return;
                    }
                }
            }

            @Override
            public void onFail(JSONObject result, Throwable ex, String msg) {
                // A failure ends the indicator and takes the page back. Load-more stays enabled
                // for another try.
                pageNo--;
                listView.setLoadMoreSuccess();
            }
        }, true);
    }
}
