/*
 * Shows the user's discount vouchers in a pull-to-refresh list and hands the user's choice back to
 * the calling screen through setResult. The caller's extras are read once in initControl, before
 * the first refresh. They set the preselected voucher id, whether the not-available row is hidden,
 * a payment value for the adapter, and a fee sent as the condition amount. Each refresh posts one
 * request, empties the adapter and refills it from the reply's List array. Both click handlers
 * save the checkbox state under the preference key checked and close the screen with a voucher id
 * of -1.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.DiscountVouchers;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.DiscountVouchersAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

@ContentView(R.layout.activity_discount_vouchers)
public class DiscountVouchersActivity extends BaseActivity {

	private DiscountVouchersAdapter adapter;
	@ViewInject(R.id.zrc_listview)
	private ZrcListView listView;
	@ViewInject(R.id.check_notavailable)
	private CheckBox checked;
	@ViewInject(R.id.check_notavailable_gone)
	private LinearLayout checkGone;
	@ViewInject(R.id.no_data)
	private ImageView noData;

	/**
	 * Voucher id given to the adapter as the current selection. It stays -2 when the caller sends
	 * no checked extra, and a value of -1 also ticks the not-available checkbox.
	 */
	private String ubillId = "-2";
	/**
	 * Set only when the caller sends disGone, which also hides the checkbox row and disables the
	 * box. It is passed to the adapter through passageway, as null if the extra was not sent.
	 */
	private String disGone;

	private int pageNo = 1;
	/**
	 * T while the checkbox is ticked, otherwise F; both click handlers write it to preferences
	 * before closing.
	 */
	private String checkStatus = "F";
	/**
	 * While this is empty, no conditionAmount parameter is added, so the request carries no fee
	 * filter.
	 */
	private String fee = "";
	private String pay = "";

	/**
	 * Bound to the main looper and given to each Callback, so the list and adapter are updated on
	 * the UI thread.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	public void initControl() {

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {

			if (bundle.getSerializable("checked") != null) {
				ubillId = (String) bundle.getSerializable("checked");
				if (ubillId.equals("-1")) {
					checked.performClick();
				}
			} else {
				ubillId = "-2";
			}

			if (bundle.getSerializable("disGone") != null) {
				checkGone.setVisibility(View.GONE);
				checked.setEnabled(false);
				disGone = bundle.getSerializable("disGone").toString();
			}

			if (bundle.getSerializable("pay") != null) {
				pay = (String) bundle.getSerializable("pay");
			}
		}

		if (bundle != null) {
			if (bundle.getSerializable("fee") != null) {
				fee = (String) bundle.getSerializable("fee");
			}

		}

		SimpleHeader header = new SimpleHeader(this);
		header.setTextSize(40);
		listView.setHeadable(header);
		listView.setDividerHeight(10);
		SimpleFooter footer = new SimpleFooter(this);
		listView.setFootable(footer);
		listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				refresh();
			}
		});

		adapter = new DiscountVouchersAdapter(this);

		listView.setAdapter(adapter);
		listView.setEmptyView(noData);
		// Starts the first load through the refresh listener above, which calls refresh(); the
		// adapter is already assigned, and refresh's callback uses it.
		listView.refresh();

		adapter.passageway(disGone);

		// Ticking the box marks -1 as the adapter's selection and redraws the rows. Unticking only
		// sets checkStatus back to F and leaves the adapter's selection as it was.
		checked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {
					checkStatus = "T";
					adapter.checked("-1");
					adapter.notifyDataSetChanged();
				} else {
					checkStatus = "F";
				}

			}
		});
	}

	@Override
	public int getOptionMenuId() {
		return R.menu.discount_vouchers_menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.expired:
			Intent intent = new Intent(DiscountVouchersActivity.this, ExpiredDiscountVouchersActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		// The expired-voucher screen opens, and the item still goes on to the base class, so this
		// method does not report it as consumed.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloads each time the screen becomes visible, for example after coming back from the
		// expired-voucher screen.
		listView.refresh();
	}

	@Event(type = View.OnClickListener.class, value = R.id.account_details_btn)
	private void onAccountDetailsClick(View v) {

		// Both handlers save checkStatus and return ubillId -1, with a fixed label as
		// discountAmount, so no voucher is applied.
		PrefUtil.putString(this, "checked", checkStatus);
		Intent intent = new Intent();
		intent.putExtra("discountAmount", "不使用优惠券");
		intent.putExtra("ubillId", "-1");
		setResult(RESULT_OK, intent);
		this.finish();
	}

	@Event(type = View.OnClickListener.class, value = R.id.check_notavailable_gone)
	private void onCheckClick(View v) {

		PrefUtil.putString(this, "checked", checkStatus);
		Intent intent = new Intent();
		intent.putExtra("discountAmount", "不使用优惠券");
		intent.putExtra("ubillId", "-1");
		setResult(RESULT_OK, intent);
		this.finish();
	}

	/**
	 * Fetches the whole voucher list in a single call: no page number is sent and there is no
	 * load-more listener.
	 */
	protected void refresh() {

		Map<String, String> params = new HashMap<String, String>();
		if (!fee.equals("")) {
			params.put("conditionAmount", fee);
		}

		NetAccess.postForJSONResult("getUserBillInfo.action", params, new Callback<JSONObject>(mainHandler) {

			@Override
			public void onSuccess(JSONObject result) {

				// The adapter is emptied on every successful reply, so a reply without usable rows
				// leaves the list empty and shows the noData view.
				adapter.cleanData();
				adapter.notifyDataSetChanged();

				if (result == null) {
					listView.setRefreshSuccess();
					listView.stopLoadMore();
				} else {
					// The substring test runs on the whole JSON text, so a match anywhere still
					// leads to optJSONArray, and a null result there is handled below.
					if (!result.toString().contains("List")) {
						listView.setRefreshSuccess();
						listView.stopLoadMore();
						listView.areFooterDividersEnabled();
						return;
					} else {
						JSONArray dataArray = result.optJSONArray("List");
						if (dataArray == null) {
							listView.setRefreshSuccess();
							listView.stopLoadMore();
							return;
						}
						if (dataArray.length() == 0) {

							listView.setRefreshSuccess();
							listView.stopLoadMore();
						} else {
							adapter.cleanData();
							// The payment value and the selected id reach the adapter before any
							// row is added.
							adapter.pay(pay);
							adapter.checked(ubillId);

							DiscountVouchers voucher = null;
							for (int i = 0; i < dataArray.length(); i++) {
								try {
									// A row that makes the DiscountVouchers constructor throw is
									// skipped, and the remaining rows are still added.
									voucher = new DiscountVouchers(dataArray.optJSONObject(i));
									adapter.addData(voucher);

								} catch (Exception e) {
								}
							}
							adapter.notifyDataSetChanged();
							listView.setRefreshSuccess();
						}
					}
				}
			}

			@Override
			public void onFail(JSONObject result, Throwable e, String msg) {
				// A failed request keeps the rows from the last good load and only marks the
				// refresh as failed.
				listView.setRefreshFail();
				Toast.makeText(DiscountVouchersActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
			}

		}, true);

	}
}
