/*
 * Supplies rows of recommended doctors, each a circular head image with a name, either to an
 * AdapterView or, through fill, straight into any ViewGroup. An entry whose real name contains 扫一扫
 * acts as a scan shortcut: its name is greyed, and tapping its image opens MipcaCaptureActivity.
 * Tapping any other entry's image opens DoctorDetailsActivity. Both screens are started for a
 * result on the hosting Activity, which tells them apart by request codes 1 and 1001.
 */
package com.calbetor.client.phone.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.CircularImage;
import com.calbetor.client.bussiness.bean.RecommendDoctor;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.activity.DoctorDetailsActivity;
import com.calbetor.client.phone.activity.MipcaCaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class RecommendDoctorAdapter extends BaseAdapter {

    /**
     * The field is public, so callers can read or change the list directly, bypassing fillData and
     * addcode.
     */
    public List<RecommendDoctor> data = new ArrayList<>();
    /**
     * Request code passed when launching MipcaCaptureActivity. The hosting Activity's
     * onActivityResult receives it back.
     */
    private static final int SCANNIN_GREQUEST_CODE = 1;

    private LayoutInflater mInflater;
    private Activity context = null;

    public RecommendDoctorAdapter(Activity context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Every row is built fresh because convertView is null each time. The ViewGroup ends with
     * exactly getCount() children in list order, so calling this again after data changes rebuilds
     * them all.
     */
    public void fill(ViewGroup view) {
        view.removeAllViews();
        for (int i = 0; i < getCount(); i++) {
            view.addView(getView(i, null, view));
        }
    }

    /**
     * With the current alreadyContain, this behaves exactly like addcode.
     */
    public void fillData(RecommendDoctor doctor) {

        if (!alreadyContain(doctor)) {
            data.add(doctor);
        }
    }

    public void addcode(RecommendDoctor code) {

        data.add(code);

    }

    /**
     * 不过滤重复数据，始终返回false
     *
     * @param recommendDoctor
     * @return
     */
    private boolean alreadyContain(RecommendDoctor recommendDoctor) {

        return false;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.activity_recommend_doctor_item, null);
            holder = new ViewHolder();
            x.view().inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        final RecommendDoctor recommendDoctor = data.get(position);
        // The head image is loaded asynchronously, with default_head passed as the fallback
        // drawable.
        BitmapHelper.setAsyncBitmap(holder.headImage, recommendDoctor.getHeadImage(), R.drawable.default_head);
        // getRealName must not return null, since it is dereferenced here and twice below. An
        // empty name leaves the TextView's text unchanged rather than clearing it.
        if (!recommendDoctor.getRealName().equals("")) {
            holder.name.setText(recommendDoctor.getRealName());
        }
        // Only the scan entry is given the small_grey colour. Other rows are not set to any colour
        // here.
        if (recommendDoctor.getRealName().contains("扫一扫")) {
            holder.name.setTextColor(context.getResources().getColor(R.color.small_grey));
        }
        holder.headImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recommendDoctor.getRealName().contains("扫一扫")) {
                    Intent intent = new Intent();
                    intent.setClass(context, MipcaCaptureActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
                } else {
                    Intent intent = new Intent(context, DoctorDetailsActivity.class);
                    // Request code 1001 lets onActivityResult tell a return from the details
                    // screen apart from a return from the scan screen.
                    context.startActivityForResult(intent, 1001);
                }
            }
        });
        return convertView;
    }

    public final class ViewHolder {

        public int position;

        @ViewInject(R.id.activity_doctor_list_item_head)
        private CircularImage headImage;

        @ViewInject(R.id.activity_recommend_name)
        private TextView name;
    }

}
