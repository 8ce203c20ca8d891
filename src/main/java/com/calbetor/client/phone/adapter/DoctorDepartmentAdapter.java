/*
 * Lists doctor departments and drives the department picker dialog. The chosen row index lives in
 * selectedPosition and is also saved as a string under the "selected" preference key. getView
 * reloads that key on every bind, so the stored value overrides the field. closeDialog must be
 * called before any row is clicked, because the click handler uses the dialog, title, arrow image,
 * scroll view and address icon that it stores.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmebex.common.ui.ChargeDialog;
import com.zenmebex.common.utils.PrefUtil;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.calbetor.client.bussiness.bean.DoctorDepartment;
import com.calbetor.client.phone.R;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class DoctorDepartmentAdapter extends BaseAdapter {

    /**
     * Index of the highlighted row. It is 0 until a row is clicked or a saved preference value
     * replaces it in getView.
     */
    public int selectedPosition = 0;
    private List<DoctorDepartment> data = new ArrayList<DoctorDepartment>();
    private LayoutInflater inflater;
    /**
     * Turns true on the first row click and stays true, since nothing here resets it; it is read
     * through setRefreshing().
     */
    private boolean setRefreshing  = false;
    private Context context;
    private TextView deptTitle;
    private ImageView image;
    private PullToRefreshScrollView pullScrollView;
    private ChargeDialog chargeDialog;
    private ImageView select_address;

    public DoctorDepartmentAdapter(Activity context) {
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
     * Only stores references for later use by the click handler; nothing is dismissed here.
     */
    public void closeDialog(ChargeDialog chargeDialog,ImageView image,TextView deptTitle,
            PullToRefreshScrollView pullScrollView,ImageView select_address){
        this.chargeDialog = chargeDialog;
        this.image = image;
        this.deptTitle = deptTitle;
        this.pullScrollView = pullScrollView;
        this.select_address = select_address;
    }
    public final class ViewHolder {
        @ViewInject(R.id.dept_layout)
        private RelativeLayout dept_layout;
        @ViewInject(R.id.dept_tv)
        private TextView dept_tv;

    }
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A new row gets an inflated layout and an injected holder, while a recycled row reuses
        // the holder kept in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.doctor_dept_item, null);
            holder = new ViewHolder();
            x.view().inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Read on every bind so all rows agree with the saved choice; a non-numeric saved value
        // makes parseInt throw NumberFormatException.
        if(!TextUtils.isEmpty(PrefUtil.getString(context, "selected")))
        {
           selectedPosition = Integer.parseInt(PrefUtil.getString(context, "selected"));
        }
        // Both branches set the background and the text colour, so a recycled row never keeps the
        // highlight from its previous position.
        if(selectedPosition == position)
        {
            holder.dept_layout.setBackground(context.getResources().getDrawable(R.drawable.round_all_light_blue_bg));
            holder.dept_tv.setTextColor(context.getResources().getColor(R.color.white));
        }
        else
        {
           
            holder.dept_layout.setBackground(context.getResources().getDrawable(R.drawable.rounded_white));
            holder.dept_tv.setTextColor(context.getResources().getColor(R.color.name_color));
        }

        DoctorDepartment doctorDepartment = data.get(position);
        holder.dept_tv.setText(doctorDepartment.getDeptInfo());
        holder.dept_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The index is saved before notifyDataSetChanged because the rebind reads it back
                // from preferences. Example: tapping row 3 stores "3", resets the arrow rotation,
                // starts a pull-to-refresh and closes the dialog, and on redraw only row 3 gets
                // the blue background.
                selectedPosition = position;
                image.setRotation(0);
                String title = holder.dept_tv.getText().toString();
                deptTitle.setText(title);
                PrefUtil.putString(context, "selected", String.valueOf(selectedPosition));
                setRefreshing = true;
                pullScrollView.setRefreshing();
                chargeDialog.dismiss();
                select_address.setVisibility(View.VISIBLE);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    /**
     * Appends without notifying, so the list redraws only after notifyDataSetChanged is called.
     */
    public void addData(DoctorDepartment doctorDepartment) {
        data.add(doctorDepartment);
    }
    public Boolean setRefreshing() {
        return setRefreshing;
    }
}
