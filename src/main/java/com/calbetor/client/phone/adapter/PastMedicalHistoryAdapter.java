/*
 * Backs a swipeable list of past medical history entries, each shown by name with a delete
 * control. Callers add entries one at a time through addData, which skips any entry whose name is
 * already present, and read them back as plain strings through getData. A row's delete button
 * posts that name to the server, and only the success callback removes the matching entry locally
 * and refreshes the list. The name is the only identity used, for duplicates, deletion and the
 * exported list alike.
 */
package com.calbetor.client.phone.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.adapter.SwipeListAdapter;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.PastMedicalHistory;
import com.calbetor.client.phone.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PastMedicalHistoryAdapter extends SwipeListAdapter {

    private List<PastMedicalHistory> data = new ArrayList<>();
    private Context context;
    private String userId;

    private LayoutInflater inflater;

    /**
     * Static, so it is shared by all instances; it is bound to the main looper and passed to every
     * delete request's Callback.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public PastMedicalHistoryAdapter(Context ctx) {
        super(ctx);
        inflater = LayoutInflater.from(ctx);
        this.context = ctx;
    }

    /**
     * An entry whose name matches an existing one is dropped silently. Nothing is redrawn here, so
     * the caller must call notifyDataSetChanged afterwards.
     */
    public void addData(PastMedicalHistory pastMedicalHistories) {

        if (!alreadyContain(pastMedicalHistories)) {
            data.add(pastMedicalHistories);
        }
    }

    /**
     * 清空数据
     */
    public void clearData() {

        data.clear();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it shifts when an earlier entry is deleted.
        return i;
    }

    @Override
    public ViewGroup processView(int position, ViewGroup convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // A row is inflated and its holder filled by xUtils injection only when no recycled
            // view is supplied. A recycled row reuses the holder kept in its tag.
            convertView = (ViewGroup) inflater.inflate(R.layout.activity_allergic_drug_item, null);
            holder = new ViewHolder();
            x.view().inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final PastMedicalHistory pastMedicalHistory = data.get(position);
        holder.name.setText(pastMedicalHistory.getName());
        // The listener is rebound on every call, so a recycled row deletes the entry it currently
        // shows, which is captured in the final local above.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // userId is read from preferences at click time, not at construction. The request
                // sends flag 1 with the entry's name as content.
                userId = PrefUtil.getString(context, "userId");
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("userId", userId);
                params.put("flag", 1);
                params.put("content", pastMedicalHistory.getName());

                NetAccess.postForJSONResult("deleteUserInfoById.action", params,
                        new Callback<JSONObject>(mainHandler) {
                            @Override
                            public void onSuccess(JSONObject result) {

                                // Removal goes by name through a new object. Since addData rejects
                                // duplicate names, this removes the single matching entry.
                                deleteData(new PastMedicalHistory(pastMedicalHistory.getName()));
                                notifyDataSetChanged();
                                // The success toast shows the raw JSON reply text.
                                Toast.makeText(context, result.toString(), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFail(JSONObject result, Throwable t, String errMsg) {
                                // On failure the local list is left as it was, and only a fixed
                                // message is shown.
                                Toast.makeText(context, "网络不给力,请稍候再次!", Toast.LENGTH_SHORT).show();
                            }
                        }, true);
            }
        });
        return convertView;
    }

    public final class ViewHolder {

        public int position;

        @ViewInject(R.id.activity_allergic_drug_delete)
        private LinearLayout delete;

        @ViewInject(R.id.activity_allergic_drug_name)
        private TextView name;
    }

    /**
     * 防止数据重复
     *
     * @param pastMedicalHistories
     * @return
     */
    private boolean alreadyContain(PastMedicalHistory pastMedicalHistories) {

        // TextUtils.equals treats two null names as equal, so a second entry with a null name is
        // also rejected.
        for (PastMedicalHistory past : data)
            if (TextUtils.equals(past.getName(), pastMedicalHistories.getName()))
                return true;
        return false;
    }

    /**
     * 根据名称进行删除数据操作
     *
     * @param pastMedicalHistories 传过来的元素
     */
    public void deleteData(PastMedicalHistory pastMedicalHistories) {

        for (PastMedicalHistory past : data) {
            if (TextUtils.equals(pastMedicalHistories.getName(), past.getName())) {
                // The break right after remove stops the for-each before its iterator advances
                // over the changed list.
                data.remove(past);
                break;
            }
        }
    }

    /**
     * 重新封装数据
     *
     * @return
     */
    public ArrayList<String> getData() {
        ArrayList<String> listData = new ArrayList<>();
        // Names come back in the order the entries were added.
        for (PastMedicalHistory pastMedicalHistories : data) {

            listData.add(pastMedicalHistories.getName());
        }
        return listData;
    }

}
