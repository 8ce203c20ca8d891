/*
 * Shows a paged, pull-to-refresh list of the user's messages, with a drop-down panel of message
 * categories that filters it. The category labels come from a string-array resource and are
 * inflated into the panel. Picking one highlights it, sets msgType and reloads page 1. The list's
 * pull-down and load-more listeners build a request map from the shared pageNo and msgType fields.
 * Pull-down calls loadData, which replaces the adapter contents, and load-more calls loadMore,
 * which appends to them. Both post to the same server action, and their callbacks are built on a
 * handler bound to the main looper.
 */
package com.calbetor.client.phone.fragment;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmebex.common.fragment.BaseFragment;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.ui.ChargeDialog;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.MessageCenter;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.MessageCenterAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

public class MessageFragment extends BaseFragment{

    @ViewInject(R.id.container)
    private ViewGroup containerView;

    @ViewInject(R.id.no_data)
    private ImageView noData;

    @ViewInject(R.id.message_class)
    private Button messageClassView;

    @ViewInject(R.id.message_class_list_background)
    private View messageClassListBackgroundView;

    @ViewInject(R.id.message_class_list)
    private ViewGroup messageClassListView;

    @ViewInject(R.id.message_class_ima)
    private ImageView message_class_ima;

    @ViewInject(R.id.message_list)
    private ZrcListView messageListView;

    /**
     * The category label that is highlighted now. It starts as the first inflated label and is
     * swapped on each click, after the old one is unselected, so only one label carries the
     * highlight at a time.
     */
    private View preClassView = null;


    private MessageCenterAdapter adapter;
    /**
     * The page requested most recently. Every refresh path resets it to 1 and load-more adds 1 to
     * it, so after a refresh the first load-more asks for page 2, then 3, and so on.
     */
    private int pageNo = 1;

    private ChargeDialog chargeDialog;
    /**
     * Static, so all instances share one handler. It is bound to the main looper and passed to
     * each network Callback below.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Category filter sent as "msgType". Both "" and null count as no filter: the refresh paths
     * test it with TextUtils.isEmpty and then leave the key out of the map.
     */
    private String msgType = "";
    @Override
    public int getLayoutId() {
        return R.layout.fragment_message;
    }

    @Override
    public void initControl() {
        // Runs first so the panel exists. Selecting its first label already sends a page-1 request
        // through selectItem.
        initMessageClass();

        // Tapping the dimmed background around the panel closes it without changing the filter.
        messageClassListBackgroundView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                 hideClassList();
            }
        });

        messageListView.setDivider(getResources().getDrawable(R.color.small_grey));
        // noData is shown in place of the list while the adapter has no rows.
        messageListView.setEmptyView(noData);

        SimpleHeader header = new SimpleHeader(getActivity());
        header.setTextSize(40);
        messageListView.setHeadable(header);


        SimpleFooter footer = new SimpleFooter(getActivity());

        messageListView.setFootable(footer);

        // Pull-down: start again at page 1 with the current filter and replace the list.
        messageListView.setOnRefreshStartListener(new ZrcListView.OnStartListener(){

            @Override
            public void onStart() {
                pageNo = 1;
                Map map=new HashMap();
                map.put("pageNo", pageNo);
                if (!TextUtils.isEmpty(msgType))
                    map.put("msgType", msgType);

                loadData(map);
            }
        });
        // Load-more: move to the next page, keep the filter and append the results.
        messageListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                pageNo++;

                Map map=new HashMap();
                map.put("pageNo", pageNo);
                if (!TextUtils.isEmpty(msgType))
                    map.put("msgType", msgType);
                loadMore(map);
            }
        });
        adapter=new MessageCenterAdapter(getActivity());
        messageListView.setAdapter(adapter);

        // Starts a refresh from code, which runs the pull-down listener set above.
        messageListView.refresh();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloads each time the fragment starts, so coming back to it shows new messages.
        messageListView.refresh();
    }

    /**
     * Inflates one TextView per entry of the message_class array. inflate is called with
     * attachToRoot false, so each label is added to the panel with addView. An empty array leaves
     * preClassView null, so nothing is selected and nothing is loaded.
     */
    private void initMessageClass(){
        String[] messageClassContentArray = getResources().getStringArray(R.array.message_class);

        for (String messageClassContent: messageClassContentArray){
            TextView messageClassTextView = (TextView)getActivity().getLayoutInflater().inflate(R.layout.message_class_item, containerView, false);
            if (preClassView == null)
                preClassView = messageClassTextView;

            messageClassTextView.setText(messageClassContent);
            // Moves the highlight from the previous label to this one, copies its text onto the
            // header button and closes the panel. selectItem also reloads the list.
            messageClassTextView.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    unselectItem(preClassView);
                    selectItem(view);

                    preClassView = view;
                    messageClassView.setText(((TextView)view).getText());

                    hideClassList();
                }
            });
            messageClassListView.addView(messageClassTextView);
        }

        if (preClassView != null){
            selectItem(preClassView);
        }
    }

    /**
     * Highlights the label, then matches its exact text to a msgType and calls loadData for page 1
     * directly, without the list's refresh animation. A label that matches none of these texts is
     * highlighted but sends no request and leaves msgType unchanged.
     */
    private void selectItem(View view){
        view.setBackground(getResources().getDrawable(R.drawable.round_background_color));
        ((TextView) view).setTextColor(getResources().getColor(R.color.red2));

        if (((TextView) view).getText().equals("所有消息")){
            pageNo = 1;
            // Set to "" so later refresh and load-more calls send no msgType at all.
            msgType = "";
            Map map=new HashMap();
            map.put("pageNo", pageNo);
            loadData(map);
        }
        if (((TextView) view).getText().equals("未付款通知")){
            pageNo = 1;
            msgType = "pays";
            Map map=new HashMap();
            map.put("pageNo", pageNo);
            map.put("msgType",msgType);
            loadData(map);
        }
        if (((TextView) view).getText().equals("医师通知")){
            pageNo = 1;
            msgType = "dcmsg";
            Map map=new HashMap();
            map.put("pageNo", pageNo);
            map.put("msgType",msgType);
            loadData(map);
        }
        // This label and the next set msgType to null and put a null value in the map. Later
        // refresh and load-more calls treat it as empty and omit the key.
        if (((TextView) view).getText().equals("记录更新")){
            pageNo = 1;
            msgType = null;
            Map map=new HashMap();
            map.put("pageNo", pageNo);
            map.put("msgType",msgType);
            loadData(map);
        }
        if (((TextView) view).getText().equals("活动通知")){
            pageNo = 1;
            msgType = null;
            Map map=new HashMap();
            map.put("pageNo", pageNo);
            map.put("msgType",msgType);
            loadData(map);
        }
        if (((TextView) view).getText().equals("系统消息")){
            pageNo = 1;
            msgType = "sysMessage";
            Map map=new HashMap();
            map.put("pageNo", pageNo);
            map.put("msgType",msgType);
            loadData(map);
        }
    }

    private void unselectItem(View view){
        view.setBackground(null);
        ((TextView) view).setTextColor(getResources().getColor(R.color.white));
    }
    /**
     * Requests one page and, on success, clears the adapter before reading the reply, so it always
     * replaces the list. A null reply, or one with no "List" in its text, ends the refresh and
     * stops load-more. A "List" array is parsed row by row into MessageCenter items, and load-more
     * is then turned back on.
     */
    public  void loadData(Map map) {
        NetAccess.postForJSONResult("queryUserLetters.action", map,new Callback<JSONObject>(mainHandler) {
            @Override
            public void onSuccess(JSONObject result) {
                // Cleared before the reply is checked, so a null or empty reply still leaves the
                // list empty.
                adapter.cleanData();
                adapter.notifyDataSetChanged();

                if(result==null){
                    messageListView.setRefreshSuccess();
                    messageListView.stopLoadMore();
                }else {
                    // A plain text search over the whole reply. {"List":[...]} passes, and so
                    // would any key or value containing that word. optJSONArray below returns null
                    // when "List" is not an array.
                    if(!result.toString().contains("List")){
                        messageListView.setRefreshSuccess();
                        messageListView.setLoadMoreSuccess();
                        messageListView.stopLoadMore();
                        messageListView.areFooterDividersEnabled();
                    }else {
                        JSONArray messageArray = result.optJSONArray("List");
                        if (messageArray != null){
                            for (int i = 0; i < messageArray.length(); ++i) {
                                try {
                                    MessageCenter message = new MessageCenter(messageArray.getJSONObject(i));
                                    adapter.addData(message);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    messageListView.setRefreshSuccess();
                                    messageListView.stopLoadMore();
                                    return;
                                }
                            }
                            messageListView.setRefreshSuccess();
                            // Turns the footer back on so the user can page further after a
                            // successful refresh.
                            messageListView.startLoadMore();
                            adapter.notifyDataSetChanged();
                        }else {
                            messageListView.setRefreshSuccess();
                            messageListView.stopLoadMore();
                        }

                    }

                }


            }

            @Override
            public void onFail(JSONObject result, Throwable e, String msg) {
                String mobile = PrefUtil.getString(getActivity(), "mobile");
                String password = PrefUtil.getString(getActivity(), "password");
                 if(!mobile.isEmpty()&& !password.isEmpty()){
                     messageListView.setRefreshSuccess();
                     messageListView.stopLoadMore();
                 }else {
                     messageListView.setRefreshSuccess();
                     messageListView.stopLoadMore();

                }

            }
        }, true);
    }
    /**
     * Works like loadData but appends: the adapter is not cleared first. A null reply, a missing
     * "List" or an empty page stops further load-more. A non-empty page is added, and load-more
     * stays on.
     */
    protected void loadMore(Map map) {
		 NetAccess.postForJSONResult("queryUserLetters.action",map,
	                new Callback<JSONObject>(mainHandler) {
	                    @Override
	                    public void onSuccess(JSONObject result) {
                            if(result==null){
                                messageListView.setLoadMoreSuccess();
                                messageListView.stopLoadMore();
                            }else {
                                if(!result.toString().contains("List")){
                                    messageListView.setLoadMoreSuccess();
                                    messageListView.stopLoadMore();
                                    messageListView.areFooterDividersEnabled();
                                }else {
                                    JSONArray broadcastArray = result.optJSONArray("List");
                                    if (broadcastArray==null){
                                        messageListView.setLoadMoreSuccess();
                                        messageListView.stopLoadMore();
                                    }else {
                                        // An empty page is the end-of-data case: with two full
                                        // pages, the request for page 3 returns an empty array and
                                        // load-more is stopped.
                                        if (broadcastArray.length() != 0){
                                            for(int i=0; i<broadcastArray.length(); ++i){
                                                try {
                                                    MessageCenter broadcastItem = new MessageCenter(broadcastArray.getJSONObject(i));
                                                    adapter.addData(broadcastItem);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    messageListView.setLoadMoreSuccess();
                                                    messageListView.stopLoadMore();
                                                    return;
                                                }
                                            }
                                            adapter.notifyDataSetChanged();
                                            messageListView.setLoadMoreSuccess();
                                        }else {
                                            messageListView.setLoadMoreSuccess();
                                            messageListView.stopLoadMore();
                                        }
                                    }
                                }
                            }
	                    }

	                    @Override
	                    public void onFail(JSONObject result, Throwable e, String msg) {
                            String mobile = PrefUtil.getString(getActivity(), "mobile");
                            String password = PrefUtil.getString(getActivity(), "password");
                            if(!mobile.isEmpty()&& !password.isEmpty()){
                                messageListView.setRefreshSuccess();
                                messageListView.stopLoadMore();
                            }else {
                                messageListView.setRefreshSuccess();
                                messageListView.stopLoadMore();
                            }

	                    }
	                }, true);
	}


    /**
     * The header button and its arrow icon toggle the panel with the same check on its visibility.
     */
    @Event(R.id.message_class)
    private void onMessageClassClick(View view){
        if (messageClassListView.getVisibility() == View.VISIBLE){
            hideClassList();
        }else{
            showClassList();
        }
    }
    @Event(R.id.message_class_ima)
    private void onMessageClassImaClick(View view){
        if (messageClassListView.getVisibility() == View.VISIBLE){
            hideClassList();
        }else{
            showClassList();
        }
    }
    /**
     * Uses INVISIBLE rather than GONE, so the panel keeps its layout space. An arrow rotation of 0
     * marks the panel closed and 180 marks it open.
     */
    private void hideClassList(){
        messageClassListView.setVisibility(View.INVISIBLE);
        messageClassListBackgroundView.setVisibility(View.INVISIBLE);
        message_class_ima.setRotation(0);
    }

    private void showClassList(){
        messageClassListBackgroundView.setVisibility(View.VISIBLE);
        messageClassListView.setVisibility(View.VISIBLE);
        message_class_ima.setRotation(180);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        pageNo = 1;
        Map map=new HashMap();
        map.put("pageNo", pageNo);
        if (!TextUtils.isEmpty(msgType))
            map.put("msgType", msgType);
        loadData(map);
    }
}
