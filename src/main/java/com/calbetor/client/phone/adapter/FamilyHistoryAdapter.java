/*
 * Lists family-history entries by name in a swipeable list, each with a delete control that
 * removes the entry on the server and then locally. Entries are identified only by name: addData
 * skips names already present, deleteData removes the first match and getData returns the names.
 * Rows are built in processView, the SwipeListAdapter override. Delete requests post
 * deleteUserInfoById.action and deliver their results through a shared main-thread Handler.
 */
package com.calbetor.client.phone.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.adapter.SwipeListAdapter;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.FamilyHistory;
import com.calbetor.client.phone.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class FamilyHistoryAdapter extends SwipeListAdapter {

    private List<FamilyHistory> data = new ArrayList<FamilyHistory>();
    private LayoutInflater inflater;
    private Context context;
    /**
     * Static and bound to the main looper, so callbacks run on the UI thread whatever thread sends
     * the request; all instances share it.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read again from preferences on every delete click rather than once at construction.
     */
    private String userId;

    public FamilyHistoryAdapter(Context context) {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Compares names with TextUtils.equals, which also treats two null names as equal; the view is
     * not notified.
     */
    public void addData(FamilyHistory familyHistory) {
        if (!alreadyContain(familyHistory)) {
            data.add(familyHistory);
        }
    }

    public void cleanData() {
        data.clear();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public ViewGroup processView(int position, ViewGroup convertView,
                                 ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = (ViewGroup) inflater.inflate(
                    R.layout.activity_allergic_drug_item, null);
            holder = new ViewHolder();
            x.view().inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final FamilyHistory familyHistory = data.get(position);
        holder.name.setText(familyHistory.getName());
        holder.delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                userId = PrefUtil.getString(context, "userId");
                // A raw Map lets the Integer flag 2 sit beside the String userId and content
                // values.
                Map map = new HashMap();
                map.put("userId", userId);
                map.put("flag", 2);
                map.put("content", familyHistory.getName());
                NetAccess.postForJSONResult("deleteUserInfoById.action", map,
                        new Callback<JSONObject>(mainHandler) {

                            @Override
                            public void onSuccess(final JSONObject result) {
                                // Matching is by name, so a new FamilyHistory with the same name
                                // removes the listed entry. The toast then shows the raw JSON
                                // response text.
                                deleteData(new FamilyHistory(familyHistory
                                        .getName()));
                                notifyDataSetChanged();
                                Toast.makeText(context, result.toString(),
                                        Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFail(final JSONObject result,
                                               final Throwable ex, final String msg) {
                                // On failure the entry stays in the list.
                                Toast.makeText(context, "网络不给力,请稍候再次!",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }, true);
            }
        });
        return convertView;
    }

    public final class ViewHolder {
        public int position;
        @ViewInject(R.id.activity_allergic_drug_name)
        private TextView name;
        @ViewInject(R.id.activity_allergic_drug_delete)
        private LinearLayout delete;
    }

    /**
     * Linear scan over all entries, so each addData call costs time proportional to the list size.
     */
    private boolean alreadyContain(FamilyHistory familyHistory) {
        for (FamilyHistory item : data) {
            if (TextUtils.equals(item.getName(), familyHistory.getName()))
                return true;
        }
        return false;
    }

    /**
     * Returns right after remove so the for-each iterator never advances over the changed list,
     * which would throw ConcurrentModificationException. Only the first matching name is removed,
     * and the view is not notified.
     */
    public void deleteData(FamilyHistory familyHistory) {
        for (FamilyHistory item : data) {
            if (TextUtils.equals(familyHistory.getName(), item.getName())) {
                data.remove(item);
                return;
            }
        }
    }

    /**
     * Builds a new list of names in display order, so changes to it do not affect the adapter's
     * data.
     */
    public ArrayList<String> getData() {
        ArrayList<String> result = new ArrayList<String>();
        for (FamilyHistory familyHistory : data)
            result.add(familyHistory.getName());
        return result;
    }

}
