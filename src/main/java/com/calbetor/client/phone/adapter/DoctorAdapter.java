/*
 * Lists doctors from search records and opens DoctorDetailsActivity on a tap. addData drops a
 * record whose real name is already held, and cleanData empties the list. getView maps the online
 * status code to a label and turns the rating sum and count into a whole or half star value. That
 * value travels in the Intent with the other doctor fields.
 */
package com.calbetor.client.phone.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.CircularImage;
import com.calbetor.client.bussiness.bean.SearchRecords;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.activity.DoctorDetailsActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class DoctorAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private List<SearchRecords> data = new ArrayList<SearchRecords>();


    public DoctorAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    //添加数据
    public void addData(SearchRecords searchRecords) {
        if (!alreadyContain(searchRecords)) {
            data.add(searchRecords);
        }
    }

    //清空数据
    public void cleanData() {
        data.clear();
    }

    /**
     * Duplicates are judged by real name, so of two different doctors with the same name only the
     * first is kept.
     */
    private boolean alreadyContain(SearchRecords searchRecords) {
        for (SearchRecords temp : data) {
            if (TextUtils.equals(temp.getRealName(), searchRecords.getRealName())) {
                return true;
            }
        }
        return false;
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
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        ViewHolder holder = null;
        if (view == null) {
            // The row view is inflated once and then reused, with the injected ViewHolder stored
            // in its tag.
            view = inflater.inflate(R.layout.activity_search_records_doctor, null);
            holder = new ViewHolder();
            x.view().inject(holder, view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final SearchRecords searchRecords = data.get(i);
        String onlineStatus = "";
        // Codes 6, 3 and 1 map to online, busy and offline. Any other code leaves the label empty,
        // so the row shows empty brackets. A null status throws NullPointerException.
        if (searchRecords.getOnlineStatus().equals("6")) {
            onlineStatus = "在线";
        }
        if (searchRecords.getOnlineStatus().equals("3")) {
            onlineStatus = "忙碌";
        }
        if (searchRecords.getOnlineStatus().equals("1")) {
            onlineStatus = "离线";
        }
        holder.name.setText(searchRecords.getRealName());
        holder.state.setText("(" + onlineStatus + ")");
        holder.dept.setText(searchRecords.getDept() + " " + searchRecords.getTitle());
        holder.ke.setText(searchRecords.getExpertise());
        BitmapHelper.setAsyncBitmap(holder.head, searchRecords.getHead(), R.drawable.default_head);
        // Kept as a string and parsed back to an int when the row is tapped.
        final String userId = String.valueOf(searchRecords.getUserId());
        final float EvaluationValueSum;
        // With no ratings the value is 0, which also avoids dividing by zero.
        if (searchRecords.getEvaluationNum() == 0) {
            EvaluationValueSum = 0.0f;
        } else {
            // The average is formatted to one decimal with US symbols so Double.parseDouble can
            // read it back. The digit after the dot then snaps the value: above 5 rounds up, 5
            // keeps the half, 1 to 4 drops the fraction, 0 keeps the whole number. Examples: 14
            // over 3 ratings is 4.667, formatted as 4.7, giving 5. 13 over 3 is 4.333, formatted
            // as 4.3, giving 4. 9 over 2 is 4.5, which stays 4.5.
            double num = (double) searchRecords.getEvaluationValueSum() / searchRecords.getEvaluationNum();
            NumberFormat nf = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
            double dou = Double.parseDouble(nf.format(num));
            String[] str = String.valueOf(dou).split("\\.");
            if (Integer.parseInt(str[1]) > 5) {
                EvaluationValueSum = Integer.parseInt(str[0]) + 1;
            } else if (Integer.parseInt(str[1]) < 5 && Integer.parseInt(str[1]) > 0) {
                EvaluationValueSum = Integer.parseInt(str[0]);
            } else if (Integer.parseInt(str[1]) == 5) {
                EvaluationValueSum = (float) (Integer.parseInt(str[0]) + 0.5);
            } else {
                EvaluationValueSum = Integer.parseInt(str[0]);
            }
        }
        holder.doctorLayout.setOnClickListener(new View.OnClickListener() {  //跳转到医生详细信息
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, DoctorDetailsActivity.class);
                intent.putExtra("userId", Integer.valueOf(userId));
                intent.putExtra("realName", searchRecords.getRealName());
                intent.putExtra("flag", searchRecords.getFlag());
                // Passes the snapped star value computed above, not the raw sum.
                intent.putExtra("EvaluationValueSum", EvaluationValueSum);
                intent.putExtra("headImage", searchRecords.getHead());
                intent.putExtra("onlineStatus", searchRecords.getOnlineStatus());
                intent.putExtra("price", searchRecords.getPrice());
                context.startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Holds the row's views after injection so a reused row needs no lookups.
     */
    private final class ViewHolder {
        public int position;
        @ViewInject(R.id.activity_search_records_doctor_name)
        private TextView name;

        @ViewInject(R.id.activity_search_records_doctor_state)
        private TextView state;

        @ViewInject(R.id.activity_search_records_doctor_dept)
        private TextView dept;

        @ViewInject(R.id.activity_search_records_doctor_ke)
        private TextView ke;

        @ViewInject(R.id.activity_search_records_doctor_head)
        private CircularImage head;

        @ViewInject(R.id.doctor_layout)
        private LinearLayout doctorLayout;
    }
}
