/*
 * Purchase selection screen: it fills its list with one fixed item and, from its three click
 * targets, opens ConfirmOrderActivity or PharmacyDetailsActivity. Every launch uses request code
 * 1000.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmebex.common.activity.BaseActivity;
import com.calbetor.client.bussiness.bean.SelectPurchase;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.SelectPutchaseAdapter;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_select_purchase)
public class SelectPurchaseActivity extends BaseActivity {
	@ViewInject(R.id.activity_select_purchase_list)
	private ListView listView;
	@ViewInject(R.id.activity_select_purchase_loading)
	private TextView loading;
	private SelectPutchaseAdapter adapter;

	@Override
	public void initControl() {
		adapter = new SelectPutchaseAdapter(this);
		listView.setAdapter(adapter);
		queryData();
	}

	/**
	 * 查询数据
	 */
	private void queryData() {
		// Builds a single item locally, with a fixed drug name and the price "20.00"; no request
		// is made.
		SelectPurchase selectPurchase = new SelectPurchase();
		selectPurchase.setDrugName("安眠药");
		selectPurchase.setPrice("20.00");
		adapter.addData(selectPurchase);
		// Notifies the adapter after adding so the attached list redraws with the item.
		adapter.notifyDataSetChanged();
	}

	@Event(type = View.OnClickListener.class, value = R.id.activity_select_purchase_btn)
	private void onConfirmPurchaseClick(View v) {
		Intent intent = new Intent(SelectPurchaseActivity.this,ConfirmOrderActivity.class);
		// The button and the row below open the same screen with the same request code, so a
		// returned result cannot tell which one was tapped.
		startActivityForResult(intent, 1000);
	}
	
	@Event(type = View.OnClickListener.class, value = R.id.activity_select_purchase_linear)
	private void onConfirmPurchaseLinearClick(View v) {
		Intent intent = new Intent(SelectPurchaseActivity.this,ConfirmOrderActivity.class);
		startActivityForResult(intent, 1000);
	}

	@Event(type = View.OnClickListener.class, value = R.id.activity_select_purchase_details)
	private void onPharmacyDetailsClick(View v) {
		Intent intent = new Intent(SelectPurchaseActivity.this,PharmacyDetailsActivity.class);
		// Also uses 1000, so results from order confirmation and from pharmacy details share one
		// request code.
		startActivityForResult(intent, 1000);
	}
}
