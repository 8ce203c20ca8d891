/*
 * Shows regions in a popup list and marks the selected one with a check icon. The selected index
 * is stored as text in the selected_region preference, and getView reloads it on every bind, so
 * the stored value overrides the selectedPosition field. Clicking a row copies its text to the
 * title view, stores the index, dismisses the popup, refreshes the given ZrcListView and redraws
 * this list. closeDialog must supply those three views first.
 */
package com.calbetor.client.phone.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.DoctorRegion;
import com.calbetor.client.phone.R;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import zrc.widget.ZrcListView;

public class DoctorRegionAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Starts at the first row until a stored value exists; clicks write it and getView overwrites
     * it from preferences.
     */
    public int selectedPosition = 0;
    private TextView deptTitle;
    private ZrcListView listView;
    private List<DoctorRegion> data = new ArrayList<DoctorRegion>();

    public DoctorRegionAdapter(Activity context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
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

    private PopupWindow mPopupWindow;
    private boolean setRefreshing = false;

    /**
     * Only stores the popup, title view and list view for the click handler and closes nothing. A
     * row click before this call would dereference null fields.
     */
    public void closeDialog(PopupWindow mPopupWindow, TextView deptTitle,
                            ZrcListView listView) {
        this.mPopupWindow = mPopupWindow;
        this.deptTitle = deptTitle;
        this.listView = listView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.select_department_item,
                    null);
            holder = new ViewHolder();
            x.view().inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (!TextUtils.isEmpty(PrefUtil.getString(context, "selected_region"))) {
            // Integer.parseInt throws NumberFormatException if the stored text is not a number.
            selectedPosition = Integer.parseInt(PrefUtil.getString(context,
                    "selected_region"));
        }
        if (selectedPosition == position) {
            holder.item_dept_ima.setVisibility(View.VISIBLE);
        } else {
            holder.item_dept_ima.setVisibility(View.GONE);
        }

        DoctorRegion doctorRegion = data.get(position);
        holder.item_dept_tt.setText(doctorRegion.getRegionInfo());
        holder.select_dept_re.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The index stored below is read back by the next getView, and
                // notifyDataSetChanged then moves the check icon to this row.
                selectedPosition = position;
                String dept = holder.item_dept_tt.getText().toString();
                deptTitle.setText(dept);
                PrefUtil.putString(context, "selected_region",
                        selectedPosition + "");
                mPopupWindow.dismiss();
                listView.refresh();
                DoctorRegionAdapter.this.notifyDataSetChanged();
            }
        });

        return convertView;
    }

    /**
     * Appends without checking for duplicates and without notifying the view.
     */
    public void addData(DoctorRegion doctorRegion) {
        this.data.add(doctorRegion);
    }

    public final class ViewHolder {
        @ViewInject(R.id.item_dept_tt)
        private TextView item_dept_tt;
        @ViewInject(R.id.item_dept_ima)
        private ImageView item_dept_ima;
        @ViewInject(R.id.select_dept_re)
        private RelativeLayout select_dept_re;
    }
}
