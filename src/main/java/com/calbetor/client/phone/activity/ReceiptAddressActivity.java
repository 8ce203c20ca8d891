/*
 * Lists the receipt addresses stored on the device in a pull-to-refresh list, loaded through
 * AddressManagementDao into a ReceiptAddressAdapter. initControl attaches the header, footer and
 * refresh listener, sets the adapter, and then starts a refresh, which calls refresh() to reload
 * the rows. Two click handlers open addAddressActivity.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.view.View;

import com.zenmebex.common.activity.BaseActivity;
import com.calbetor.client.bussiness.bean.AddressManagement;
import com.calbetor.client.bussiness.dao.AddressManagementDao;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.ReceiptAddressAdapter;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

@ContentView(R.layout.activity_receipt_address)
public class ReceiptAddressActivity extends BaseActivity {
	@ViewInject(R.id.receipt_address_list)
	private ZrcListView listView;
	private ReceiptAddressAdapter adapter;
	private List<AddressManagement> list;
	@Override
	public void initControl() {
		// header
				SimpleHeader header = new SimpleHeader(this);
				listView.setHeadable(header);

				// footer
				SimpleFooter footer = new SimpleFooter(this);
				listView.setFootable(footer);

				// 下拉刷新事件回调
				listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
					@Override
					public void onStart() {
						refresh();
					}
				});
				adapter = new ReceiptAddressAdapter(this);
				// The adapter must be set before listView.refresh(), since refresh() clears it and
				// adds the rows to it.
				listView.setAdapter(adapter);
				listView.refresh();
	}

	protected void refresh() {
		AddressManagementDao dao = new AddressManagementDao(this);
		list = new ArrayList<AddressManagement>();
		// The new ArrayList is replaced at once by the DAO result, which the next check allows to
		// be null.
		list = dao.findAll();
		// The adapter is cleared first so that repeated pulls do not append duplicate rows.
		adapter.cleanData();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				adapter.addData(list.get(i));
			}
			adapter.notifyDataSetChanged();
			// Both paths end the refresh with setRefreshSuccess; a null or empty result just
			// leaves the cleared adapter.
			listView.setRefreshSuccess();
			return;
		}
		listView.setRefreshSuccess();
	}

	@Event(value = R.id.lv1, type = View.OnClickListener.class)
	private void onAddressClick(View v) {

		// No extras are passed, so addAddressActivity starts without an existing address.
		Intent intent = new Intent(ReceiptAddressActivity.this,
				addAddressActivity.class);
		startActivity(intent);
	}
	
	@Event(value = R.id.address_add_punch, type = View.OnClickListener.class)
	private void onAddAddressClick(View v) {
		Intent intent = new Intent(ReceiptAddressActivity.this,
				addAddressActivity.class);
		startActivity(intent);
	}
}
