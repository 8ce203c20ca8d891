/*
 * Shows the user's messages in a pull-to-refresh list that can be filtered by message class. A
 * refresh, choosing a class, or any returning activity result resets pageNo to 1 and calls
 * loadData, which replaces the rows. Load more raises pageNo and calls loadMore, which appends
 * rows. Both post pageNo and, when set, msgType to "queryUserLetters.action", so the pageNo and
 * msgType fields carry the current page and filter from one call to the next. The class menu is
 * built from a string array, opened and closed with the message_class button, and closed when a
 * class is chosen or the background is tapped.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.calbetor.client.bussiness.bean.MessageCenter;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.MessageCenterAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

@ContentView(R.layout.activity_message_center)
public class MessageCenterActivity extends BaseActivity {

    /**
     * Used only as the parent when the class items are inflated, so they get their layout params
     * without being attached to it.
     */
    @ViewInject(R.id.container)
    private ViewGroup containerView;
    /**
     * Backdrop shown behind the class menu; tapping it closes the menu.
     */
    @ViewInject(R.id.message_class_list_background)
    private View messageClassListBackgroundView;
    @ViewInject(R.id.message_class_list)
    private ViewGroup messageClassListView;
    /**
     * Shows the label of the chosen class and opens or closes the class menu.
     */
    @ViewInject(R.id.message_class)
    private Button messageClassView;
    @ViewInject(R.id.message_list)
    private ZrcListView messageListView;

    /**
     * Shown by the list whenever the adapter has no rows.
     */
    @ViewInject(R.id.no_data)
    private ImageView noData;
    /**
     * Only finish writes this, always as RESULT_OK, just before it is passed to setResult.
     */
    private int result=0;
    /**
     * Static, so all instances share one handler on the main looper; it goes into every request
     * Callback.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The class item that is highlighted now; it starts as the first inflated item and the next
     * tap unselects it.
     */
    private View preClassView = null;
    /**
     * Page last requested. Refresh and class changes reset it to 1, and load more increments it
     * before sending and steps it back when the request fails.
     */
    private int pageNo=1;
    /**
     * Empty or null means refresh, load more and reload send no msgType. The class items set it to
     * "pays", "dcmsg", "sysMessage", "" or null.
     */
    private String msgType="";
    /**
     * loadData clears and refills these rows, while loadMore only appends to them.
     */
    private MessageCenterAdapter adapter;
    @Override
    public void initControl() {
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Selecting the first class here already sends a page-1 request, before the list and
        // adapter below are set up.
        initMessageClass();

        messageClassListBackgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideClassList();
            }
        });

        messageListView.setDivider(getResources().getDrawable(R.color.small_grey));
        messageListView.setDividerHeight(1);
        messageListView.setEmptyView(noData);
        SimpleHeader header = new SimpleHeader(this);
        header.setTextSize(40);
        messageListView.setHeadable(header);

        SimpleFooter footer = new SimpleFooter(this);
        messageListView.setFootable(footer);
        // A pull always asks for page 1 with the current filter, and loadData then replaces every
        // row.
        messageListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                pageNo=1;
                Map<String, Object> params = new HashMap<>();
                params.put("pageNo",pageNo);

                if(!TextUtils.isEmpty(msgType)){
                    params.put("msgType",msgType);
                }
                loadData(params);
            }
        });

        // The page number is raised before the request, so after a refresh (pageNo 1) the first
        // load more asks for page 2.
        messageListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                pageNo=pageNo+1;
                Map<String, Object> params = new HashMap<>();
                params.put("pageNo",pageNo);
                if(!TextUtils.isEmpty(msgType)){
                    params.put("msgType",msgType);
                }
                loadMore(params);
            }
        });

        adapter=new MessageCenterAdapter(this);
        messageListView.setAdapter(adapter);
        Map<String, Object> params = new HashMap<>();
        params.put("pageNo",pageNo);
        if(!TextUtils.isEmpty(msgType)){
            params.put("msgType",msgType);
        }
        // Starts a refresh from code, so the first page loads through the same refresh listener as
        // a user pull.
        messageListView.refresh();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               finish();
            }
        });
    }

    /**
     * Page-1 loader shared by refresh, class selection and activity results; the rows are replaced
     * only when the request succeeds.
     */
    private void loadData(Map<String,Object> params){
        NetAccess.postForJSONResult("queryUserLetters.action", params, new Callback<JSONObject>(mainHandler) {
            @Override
            public void onSuccess(JSONObject result) {
                // The rows are cleared before the result is examined, so a null result or one
                // without a list also leaves the screen empty.
                adapter.cleanData();
                adapter.notifyDataSetChanged();
                if (result == null) {
                    messageListView.setRefreshFail();
                    messageListView.stopLoadMore();
                } else {
                    // Found by searching the whole JSON text, so a key or value that only contains
                    // "List" passes too; for example {"msgList":[]} passes, optJSONArray("List")
                    // then returns null, and the null branch below ends the refresh.
                    boolean hasList=result.toString().contains("List");
                    // No "List" in the text: the rows are already cleared, the refresh ends and paging
                    // stops.
                    if (!hasList ) {
                        messageListView.setRefreshSuccess();
                        messageListView.setLoadMoreSuccess();
                        messageListView.stopLoadMore();
                        messageListView.areFooterDividersEnabled();
                    } else {
                        JSONArray recipeArray = result.optJSONArray("List");
                        if(recipeArray!=null){
                            // A row that throws JSONException is logged and skipped, and the
                            // remaining rows are still added.
                            for (int i = 0; i < recipeArray.length(); i++) {
                                try {
                                    adapter.addData(new MessageCenter(recipeArray.getJSONObject(i)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }else{
                            messageListView.setRefreshSuccess();
                            messageListView.stopLoadMore();
                            return;
                        }

                        messageListView.setRefreshSuccess();
                        // Turns paging back on, since an earlier empty or failed load may have
                        // stopped it.
                        messageListView.startLoadMore();
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFail(JSONObject result, Throwable e, String msg) {
                // A failure leaves the existing rows and pageNo untouched, because only the
                // success path clears the adapter.
                messageListView.setRefreshFail();
                messageListView.stopLoadMore();
            }
        },true);
    }

    /**
     * Appends the page named in params; it never clears the adapter.
     */
    protected void loadMore(Map<String, Object> params) {
        NetAccess.postForJSONResult("queryUserLetters.action", params, new Callback<JSONObject>(mainHandler) {
            @Override
            public void onSuccess(JSONObject result) {
                // A null result counts as the end of the data, not as a failure, so pageNo stays
                // at the page that was asked for.
                if (result == null) {
                    messageListView.setLoadMoreSuccess();
                    messageListView.stopLoadMore();
                } else if (!result.toString().contains("List")) {
                    messageListView.setLoadMoreSuccess();
                    messageListView.stopLoadMore();
                    messageListView.areFooterDividersEnabled();
                } else {
                    if (result.optJSONArray("List") == null) {
                        messageListView.setLoadMoreSuccess();
                        messageListView.stopLoadMore();
                    } else {
                        JSONArray recipeArray = result.optJSONArray("List");
                        // An empty page stops paging and pageNo keeps that page's number until a
                        // refresh, class change or activity result sets it back to 1.
                        if (recipeArray.length() == 0) {
                            messageListView.setLoadMoreSuccess();
                            messageListView.stopLoadMore();
                        } else {
                            for (int i = 0; i < recipeArray.length(); i++) {
                                try {
                                       adapter.addData(new MessageCenter(recipeArray.getJSONObject(i)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            adapter.notifyDataSetChanged();
                            // Marks the load finished but leaves paging on, so scrolling to the
                            // end asks for the next page.
                            messageListView.setLoadMoreSuccess();
                        }
                    }
                }
            }

            @Override
            public void onFail(JSONObject result, Throwable e, String msg) {
                // The failed page is asked for again by the next load more.
                pageNo=pageNo-1;
                // Paging is not stopped here, so the user can pull up again to retry.
                messageListView.setLoadMoreSuccess();
            }
        },true);
    }

    /**
     * Adds one TextView per entry of the message_class array to the menu, and each click handler
     * selects its own item.
     */
    private void initMessageClass() {
        String[] messageClasses = getResources().getStringArray(R.array.message_class);
        LayoutInflater layoutInflater = getLayoutInflater();
        for (String messageClass : messageClasses) {
            TextView item = (TextView) layoutInflater.inflate(R.layout.message_class_item, containerView, false);
            // Only the first item is kept, which makes it the default selection.
            if (preClassView == null) {
                preClassView = item;
            }
            item.setText(messageClass);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unselecting comes before selecting, so tapping the class already chosen
                    // restyles it, highlights it again and reloads page 1.
                    unselectItem(preClassView);
                    selectItem(v);
                    preClassView = v;
                    messageClassView.setText(((TextView) v).getText());
                    hideClassList();
                }
            });
            messageClassListView.addView(item);
        }
        // With an empty array nothing is selected and no request starts here.
        if (preClassView != null) {
            selectItem(preClassView);
        }
    }

    /**
     * Highlights the item and, if its text equals one of six labels, sets pageNo to 1 and msgType
     * for that class and calls loadData itself instead of going through the list refresh; any
     * other text only changes the styling.
     */
    private void selectItem(View v) {
        v.setBackground(getResources().getDrawable(R.drawable.round_background_color));
        ((TextView) v).setTextColor(getResources().getColor(R.color.red2));
        // The all-messages label clears the filter and sends only pageNo.
        if (((TextView) v).getText().equals("所有消息")) {
            pageNo=1;
            msgType="";
            Map<String, Object> params = new HashMap<>();
            params.put("pageNo",pageNo);
            loadData(params);
        }
        if (((TextView) v).getText().equals("未付款通知")) {
            pageNo=1;
            msgType="pays";
            Map<String, Object> params = new HashMap<>();
            params.put("pageNo",pageNo);
            params.put("msgType",msgType);
            loadData(params);
        }
        if (((TextView) v).getText().equals("医师通知")) {
            pageNo=1;
            msgType="dcmsg";
            Map<String, Object> params = new HashMap<>();
            params.put("pageNo",pageNo);
            params.put("msgType",msgType);
            loadData(params);
        }
        // These two labels put the msgType key into the map with a null value, while refresh and
        // load more for the same class leave the key out.
        if (((TextView) v).getText().equals("记录更新")) {
            pageNo=1;
            msgType=null;
            Map<String, Object> params = new HashMap<>();
            params.put("pageNo",pageNo);
            params.put("msgType",msgType);
            loadData(params);
        }
        if (((TextView) v).getText().equals("活动通知")) {
            pageNo=1;
            msgType=null;
            Map<String, Object> params = new HashMap<>();
            params.put("pageNo",pageNo);
            params.put("msgType",msgType);
            loadData(params);
        }
        if (((TextView) v).getText().equals("系统消息")) {
            pageNo=1;
            msgType="sysMessage";
            Map<String, Object> params = new HashMap<>();
            params.put("pageNo",pageNo);
            params.put("msgType",msgType);
            loadData(params);
        }
    }

    /**
     * Puts back the plain look: no background and white text.
     */
    private void unselectItem(View v) {
        v.setBackground(null);
        ((TextView) v).setTextColor(getResources().getColor(R.color.white));
    }

    @Event(value = R.id.message_class, type = View.OnClickListener.class)
    private void onMessageClassClick(View view) {
        // Works as a toggle: a visible menu closes, anything else opens it.
        if (messageClassListView.getVisibility() == View.VISIBLE) {
            hideClassList();
        } else {
            showClassList();
        }
    }

    private void hideClassList() {
        // INVISIBLE keeps the menu's space in the layout, and the backdrop is hidden together with
        // it so it no longer takes taps.
        messageClassListView.setVisibility(View.INVISIBLE);
        messageClassListBackgroundView.setVisibility(View.INVISIBLE);
    }

    private void showClassList() {
        messageClassListBackgroundView.setVisibility(View.VISIBLE);
        messageClassListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void finish() {
        // Every exit, including back and the toolbar arrow, reports RESULT_OK.
        result=RESULT_OK;
        // The result is set before super.finish so that it reaches the caller.
        setResult(result);
        super.finish();
    }
    @Override
    public void onBackPressed() {
        // Back goes through the overridden finish so that it also sets the result.
        finish();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning activity, whatever its request or result code, reloads page 1 of the
        // current class through loadData.
        super.onActivityResult(requestCode, resultCode, data);
        pageNo=1;
        Map<String, Object> params = new HashMap<>();
        params.put("pageNo",pageNo);
        if(!TextUtils.isEmpty(msgType)){
            params.put("msgType",msgType);
        }
        loadData(params);
    }
}
