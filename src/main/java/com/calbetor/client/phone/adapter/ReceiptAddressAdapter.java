/*
 * Binds a list of delivery addresses to rows showing the recipient, the phone number and one
 * concatenated address line. Addresses are added one at a time through addData, which ignores any
 * whose id is already present, and cleanData empties the list. Neither method refreshes the view,
 * so callers follow them with notifyDataSetChanged.
 */
package com.calbetor.client.phone.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbetor.client.bussiness.bean.AddressManagement;
import com.calbetor.client.phone.R;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ReceiptAddressAdapter extends BaseAdapter {
    private List<AddressManagement> data = new ArrayList<>();
    private final LayoutInflater inflater;

    public void cleanData() {
        data.clear();
    }

    private Activity context = null;

    public ReceiptAddressAdapter(Activity context) {

        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void addData(AddressManagement addressManagements) {

        if (!alreadyContain(addressManagements))
            data.add(addressManagements);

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
    public View getView(int i, View convertView, final ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // A row is inflated and its holder fields injected only when no recycled view is
            // given. Otherwise the holder saved in the tag is reused.
            convertView = inflater.inflate(R.layout.adapter_address_item, null);
            holder = new ViewHolder();
            x.view().inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AddressManagement addressManagements = data.get(i);
        // The name is prefixed with the fixed label 收货人：.
        holder.receipt_name.setText("收货人：" + addressManagements.getName());
        holder.receipt_mobile.setText(addressManagements.getMobile());
        // Province, city, district, street and detailed place are joined in that order with no
        // separator, so "A"+"B"+"C"+"D"+"E" shows as "ABCDE". A null part prints as "null".
        holder.address_tv.setText(addressManagements.getProvince() + addressManagements.getCity() + addressManagements.getDistrict() + addressManagements.getStreet() + addressManagements.getDetailed_place());
        return convertView;
    }

    public final class ViewHolder {
        @ViewInject(R.id.receipt_name)
        private TextView receipt_name;
        @ViewInject(R.id.receipt_mobile)
        private TextView receipt_mobile;
        @ViewInject(R.id.address_tv)
        private TextView address_tv;
    }

    /**
     * 防止数据重复
     *
     * @param addressManagement
     * @return
     */
    private boolean alreadyContain(AddressManagement addressManagement) {

        // Entries are judged duplicates by id alone, compared with ==, regardless of name or
        // address.
        for (AddressManagement temp : data)
            if (temp.getId() == addressManagement.getId())
                return true;
        return false;
    }

}
