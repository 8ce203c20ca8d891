/*
 * Shows recommended doctors in a pull-to-refresh list. initControl sets up the header, footer,
 * empty view and adapter, then starts a refresh. onStart also calls refresh. Each refresh posts
 * recommend=0 to queryDoctorList.action and rebuilds the adapter from the response's "recommend"
 * array.
 */
package com.calbetor.client.phone.fragment;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.zenmebex.common.fragment.BaseFragment;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.calbetor.client.bussiness.bean.RecommendDoctor;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.RecommendDoctorListAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

public class RecommendDoctorFragment extends BaseFragment {
    private RecommendDoctorListAdapter recommendAdapter;
    @ViewInject(R.id.all_record_list)
    private ZrcListView listView;//推荐医生
    @ViewInject(R.id.no_data)
    private ImageView noData;
    private int pageNo=1;

    /**
     * Static Handler on the main looper, shared by all instances and passed to the network
     * Callback.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    @ViewInject(R.id.record_image)
    private ImageView recordImage;
    @Override
    public int getLayoutId() {
        return R.layout.fragment_search_record;
    }

    @Override
    public void initControl() {

            SimpleHeader header = new SimpleHeader(getActivity());
            listView.setHeadable(header);

            SimpleFooter footer = new SimpleFooter(getActivity());
            listView.setFootable(footer);

            // noData is shown by the list in place of its rows while the adapter is empty.
            listView.setEmptyView(noData);
            // Pulling down calls refresh. No load-more listener is set, so the list holds only
            // what one response returns.
            listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
                @Override
                public void onStart() {
                    refresh();
                }
            });
            recommendAdapter=new RecommendDoctorListAdapter(getActivity());
            listView.setAdapter(recommendAdapter);
            listView.setEmptyView(noData);
            listView.refresh();


    }


    @Override
    public void onStart() {
        super.onStart();
        refresh();
    }

    private void refresh(){
        Map<String,String>map=new HashMap<String,String>();
        // Sent as the string "0" under "recommend". The response array is read under the same key.
        map.put("recommend","0");
        NetAccess.postForJSONResult("queryDoctorList.action", map, new Callback<JSONObject>(mainHandler) {

            @Override
            public void onSuccess(JSONObject result) {
                // The refresh indicator is ended first, before any parsing.
                listView.setRefreshSuccess();
                JSONArray doctorArray = result == null ? null : result.optJSONArray("recommend");
                // Cleared before adding, so each response replaces the list instead of appending
                // to it. A response without the array leaves the list empty.
                recommendAdapter.cleanData();
                for(int i=0;doctorArray!=null && i<doctorArray.length();i++){
                    // Parsing stops at the first element that throws. The method returns there,
                    // before notifyDataSetChanged.
                    try{
                        RecommendDoctor doctor=new RecommendDoctor(doctorArray.optJSONObject(i));
                        recommendAdapter.addData(doctor);
                    }catch (Exception e){
                        return;
                    }
                }
                recommendAdapter.notifyDataSetChanged();
            }
            @Override
            public void onFail(JSONObject result, Throwable ex, String msg) {
                // A failure also ends the indicator. The adapter keeps its previous rows, and the
                // message is printed to standard output.
                listView.setRefreshSuccess();
                System.out.println(msg);
            }
        }, true);
    }

}
