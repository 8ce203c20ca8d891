/*
 * Lists doctors by name and round head image, and passes a row tap to a callback set through
 * setOnClickItem. addData skips a doctor whose id is already held, and no method removes entries,
 * so the list only grows. The callback is read at tap time, so it can be set before or after rows
 * are bound.
 */
package com.calbetor.client.phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.CircularImage;
import com.calbetor.client.bussiness.bean.DoctorDetails;
import com.calbetor.client.phone.R;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ConsultedAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private Context context;
    private List<DoctorDetails> data = new ArrayList<DoctorDetails>();


    public ConsultedAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void addData(DoctorDetails value) {
        if (!this.alreadyContain(value)) {
            this.data.add(value);
        }
    }

    private boolean alreadyContain(DoctorDetails value) {
        for (DoctorDetails temp : this.data) {
            // Duplicates are judged by doctor id alone; a later entry with the same id is dropped
            // even if its other fields differ.
            if (temp.getDoctorId() == value.getDoctorId()) {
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
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        ViewHolder holder = null;
        if (view == null) {
            // Each row view is inflated once and then reused, with the injected ViewHolder stored
            // in the view's tag.
            view = inflater.inflate(R.layout.consulted_list_item, null);
            holder = new ViewHolder();

            x.view().inject(holder, view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final DoctorDetails doctorDetails = data.get(i);
        holder.name.setText(doctorDetails.getRealName());
        // Loads the head image asynchronously, with default_head passed as the fallback drawable.
        BitmapHelper.setAsyncBitmap(holder.head, doctorDetails.getHeadImage(), R.drawable.default_head);

        holder.item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

                        // With no callback set, tapping a row does nothing.
                        if(onClickItemEvent!=null)
                            onClickItemEvent.Success(doctorDetails);
                    }
				});

        return view;
    }
    /**
     * Receives the DoctorDetails of the tapped row through Success.
     */
    private Callback<DoctorDetails> onClickItemEvent;
    public void setOnClickItem(Callback<DoctorDetails> onClickItem){
        this.onClickItemEvent = onClickItem;
    }
    public final class ViewHolder {
        public int position;

        @ViewInject(R.id.recipe_item)
        private LinearLayout item;

        @ViewInject(R.id.activity_doctor_list_item_name)
        private TextView name;

        @ViewInject(R.id.activity_doctor_list_item_head)
        private CircularImage head;
    }

}
