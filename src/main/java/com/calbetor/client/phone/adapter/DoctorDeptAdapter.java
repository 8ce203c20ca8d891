/*
 * Shows the same department list and saved-selection scheme as DoctorDepartmentAdapter, but inside
 * a popup window, and marks the selected row with a visible check image instead of colours. It
 * reads and writes the same "selected" preference key, so a choice made through either adapter
 * shows up in the other. closeDialog must be called before rows are clicked, since the click
 * handler uses the popup, title view and ZrcListView it stores.
 */
package com.calbetor.client.phone.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.DoctorDepartment;
import com.calbetor.client.phone.R;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import zrc.widget.ZrcListView;

public class DoctorDeptAdapter extends BaseAdapter {

    public int selectedPosition = 0;
    private List<DoctorDepartment> data = new ArrayList<DoctorDepartment>();
    private LayoutInflater inflater;
    private boolean setRefreshing  = false;
    private Context context;
    private TextView deptTitle;
    private ZrcListView listView;
    private PopupWindow mPopupWindow;

    public DoctorDeptAdapter(Activity context) {
        this.context =context;
        this.inflater = LayoutInflater.from(context);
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
    /**
     * Stores references only; the popup is dismissed later, from a row click.
     */
    public void closeDialog(PopupWindow mPopupWindow,TextView deptTitle,ZrcListView listView){
     this.mPopupWindow = mPopupWindow;
     this.deptTitle = deptTitle;
     this.listView = listView;
    }

    public final class ViewHolder {
        @ViewInject(R.id.item_dept_tt)
        private TextView item_dept_tt;
        @ViewInject(R.id.item_dept_ima)
        private ImageView item_dept_ima;
        @ViewInject(R.id.select_dept_re)
        private RelativeLayout select_dept_re;

    }
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.select_department_item, null);
            holder = new ViewHolder();
            x.view().inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Reloaded on every bind, so the saved index overrides selectedPosition; a non-numeric
        // value makes parseInt throw NumberFormatException.
        if(!TextUtils.isEmpty(PrefUtil.getString(context, "selected")))
        {
           selectedPosition = Integer.parseInt(PrefUtil.getString(context, "selected"));
        }
        // Setting GONE in the else branch clears a mark left over on a recycled row.
        if(selectedPosition == position)
        {
            holder.item_dept_ima.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.item_dept_ima.setVisibility(View.GONE);
        }

        DoctorDepartment doctorDepartment = data.get(position);
        holder.item_dept_tt.setText(doctorDepartment.getDeptInfo());
        holder.select_dept_re.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is saved before notifyDataSetChanged so the rebind reads it back. For
                // example, tapping row 2 stores "2", closes the popup and refreshes the
                // ZrcListView, and after the redraw only row 2 shows the mark.
                selectedPosition = position;
                String title = holder.item_dept_tt.getText().toString();
                deptTitle.setText(title);
                PrefUtil.putString(context, "selected", String.valueOf(selectedPosition));
                mPopupWindow.dismiss();
                listView.refresh();
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    /**
     * Does not notify, so call notifyDataSetChanged to redraw.
     */
    public void addData(DoctorDepartment doctorDepartment) {
        data.add(doctorDepartment);
    }
}
