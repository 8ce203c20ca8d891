/*
 * Shows one unpaid bill, lets the user offset it with a voucher, score and account balance, then
 * pays the rest by Alipay or WeChat Pay. initControl reads the bill from the intent and starts a
 * chain of server calls: queryFee, then discountVouchers, then calbetorIntegral, then getBalance.
 * Each call is started from the previous call's callbacks, on success or failure, and showBill
 * redraws the shared Bill. Confirming posts the chosen offsets and gets a trade number. pay() then
 * either finishes at once for a zero amount or hands off to the chosen provider. Both provider
 * paths, including WeChat results delivered through getWeixinCode, end in success() or a failure
 * hint screen.
 */
package com.calbetor.client.phone.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.devicelayer.Alipay;
import com.zenmebex.common.devicelayer.AlipayResult;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.ui.ChargeDialog;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.DiscountVouchers;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.bean.Bill;
import com.calbetor.client.phone.wxapi.WeixinCode;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_bill_details_no_pay)
public class BillDetailsNoPayActivity extends BaseActivity implements WeixinCode {

	/**
	 * main handler
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	@ViewInject(R.id.time)
	private TextView time;

	@ViewInject(R.id.money)
	private TextView money;

	@ViewInject(R.id.integral)
	private TextView integrals;

	@ViewInject(R.id.accounts)
	private TextView accounts;

	@ViewInject(R.id.pay_money)
	private TextView payMoney;

	@ViewInject(R.id.check_account)
	private CheckBox checkAccount;

	@ViewInject(R.id.check_integral)
	private CheckBox checkIntegral;

	@ViewInject(R.id.alipay)
	private LinearLayout alipay;

	@ViewInject(R.id.weixin)
	private LinearLayout weixin;

	@ViewInject(R.id.alipay_checkbox)
	private CheckBox alipayCheckBox;

	@ViewInject(R.id.weixin_checkbox)
	private CheckBox weixinCheckBox;

	@ViewInject(R.id.not_yet_paid)
	private TextView notYetPaid;

	@ViewInject(R.id.discount_vouchers)
	private LinearLayout vouchersBtn;

	@ViewInject(R.id.voucher)
	private TextView voucher;

	/**
	 * Shared state for the whole screen: filled from the intent, then updated by each server
	 * reply, and read by showBill and the payment requests.
	 */
	private Bill bill = new Bill();
	ProgressDialog progressDialog;
	/**
	 * Trade number returned by subOrderVerification.action; pay() passes it to Alipay or to the
	 * WeChat signing request.
	 */
	private String tradeNo;
	/**
	 * These three stay empty unless the order reply carries them; success() shows the share screen
	 * only when all three are non-empty.
	 */
	private String shareUrl = "";
	private String billFee = "";
	private String billCount = "";
	private ChargeDialog chargeDialog;
	private IWXAPI api;
	@ViewInject(R.id.no_goto)
	private ImageView noGoto;
	@ViewInject(R.id.zixu_fees)
	private TextView zixuFees;
	/**
	 * Starts empty rather than null so success() can call equals on it when the intent gave no
	 * value.
	 */
	private String searchReacord = "";

	@Override
	public void initControl() {
		Intent intent = getIntent();
		Bundle mBundle = intent.getExtras();
		// payId is the key for queryFee, so the fee shown at first comes from the intent and is
		// replaced once the server answers.
		bill.id = mBundle.getString("payId", null);
		assert (bill.id != null);
		bill.createDate = mBundle.getString("createDate", null);
		bill.fee = mBundle.getString("fee", null);
		bill.seqId = mBundle.getString("seqId", null);
		queryFee();
		/**
		 * 多惠币
		 */
		checkIntegral.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Toggling the score or balance box only flips the flag on Bill and redraws; the
				// amounts themselves come from Bill's getters.
				bill.useScore = isChecked;
				showBill();
			}
		});
		if (mBundle.getString("searchReacord") != null) {
			searchReacord = mBundle.getString("searchReacord");
		}
		/**
		 * 余额
		 */
		checkAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				bill.useBalance = isChecked;
				showBill();
			}
		});
		// Clears any stored payment choice; the simulated click then runs the Alipay click
		// handler, which stores ali as the default choice.
		PrefUtil.remove(this, "pay");
		alipayCheckBox.performClick();
	}
	
	@Event(value = R.id.layout, type = View.OnClickListener.class)
	private void onClick(View view){
		// Opens the record view for this bill's seqId, tagging it with payStauts 2.
		Intent intent = new Intent(this,RecordDetailsActivity.class);
		intent.putExtra("seqId",bill.seqId);
		intent.putExtra("payStauts", "2");
		startActivity(intent);
	}

	@SuppressWarnings("serial")
	private void queryFee() {
		Map<String, String> map = new HashMap<String, String>() {
			{
				put("payId", bill.id);
			}
		};
		NetAccess.postForJSONResult("queryUserPaysById.action", map, new Callback<JSONObject>(mainHandler) {

			@Override
			public void onSuccess(JSONObject result) {
				// Server values overwrite the intent's fee. The voucher lookup runs after either
				// outcome, so the chain continues even when this query fails.
				bill.fee = result.optString("fee");
				bill.payType = result.optString("payType");
				bill.payStatus = result.optString("payStatus");
				bill.payStatusCN = result.optString("payStatusCN");
				showBill();
				discountVouchers();
			}

			@Override
			public void onFail(JSONObject result, Throwable e, String msg) {
				discountVouchers();
			}
		}, true);
	}

	/**
	 * 优惠券
	 */
	@SuppressWarnings("serial")
	protected void discountVouchers() {
		Map<String, String> map = new HashMap<String, String>() {
			{
				// Uses the fee from queryFee when that succeeded, otherwise the one taken from the
				// intent.
				put("conditionAmount", bill.getFee());
			}
		};
		NetAccess.postForJSONResult("getUserBillInfo.action", map, new Callback<JSONObject>(mainHandler) {

			@Override
			public void onSuccess(JSONObject result) {
				// The score query starts first in both outcomes, so a voucher failure does not
				// stop the later steps.
				calbetorIntegral();
				JSONArray voucherArray = result.optJSONArray("List");
				if (voucherArray != null && voucherArray.length() > 0) {
					List<DiscountVouchers> dvs = new ArrayList<>();
					for (int i = 0; i < voucherArray.length(); i++) {
						try {
							// An entry that fails to parse is logged and skipped.
							dvs.add(new DiscountVouchers(voucherArray.optJSONObject(i)));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// 优惠卷获取面额最大值
					DiscountVouchers maxDvs = Collections.max(dvs, new Comparator<DiscountVouchers>() {

						// Amounts are parsed as whole numbers; for vouchers worth 5 and 10, the 10
						// one is preselected and useVouchers is set.
						@Override
						public int compare(DiscountVouchers lhs, DiscountVouchers rhs) {
							return Integer.parseInt(lhs.getDiscountAmount()) - Integer.parseInt(rhs.getDiscountAmount());
						}
					});
					bill.useVouchers = true;
					bill.vouchers = maxDvs;
				} else {
					bill.vouchers = null;
					// With no voucher list, or an empty one, the voucher picker is hidden and disabled.
					noGoto.setVisibility(View.INVISIBLE);
					vouchersBtn.setEnabled(false);
				}
				showBill();

			}

			@Override
			public void onFail(JSONObject result, Throwable e, String msg) {
				// Unlike the success path, this does not redraw here; calbetorIntegral's callbacks
				// call showBill later.
				calbetorIntegral();
				bill.vouchers = null;
				noGoto.setVisibility(View.INVISIBLE);
				vouchersBtn.setEnabled(false);
			}
		}, true);
	}

	/**
	 * 多惠币
	 */
	@SuppressWarnings("serial")
	private void calbetorIntegral() {
		// 多惠币查询接口
		Map<String, String> map = new HashMap<String, String>() {
			{
				put("marketType", "payRAccount");
				put("conditionAmount", bill.getFee());
			}
		};
		NetAccess.postForJSONResult("queryMarketCashDiscount.action", map, new Callback<JSONObject>(mainHandler) {

			@Override
			public void onSuccess(JSONObject result) {
				getBalance();
				JSONArray jsons = result.optJSONArray("List");
				// Only the first entry that parses is used: the break leaves the loop after it,
				// while a bad entry falls through to the next. A missing list disables the score
				// box; an empty list leaves marketId and score as they were.
				if (jsons != null) {
					for (int i = 0; i < jsons.length(); i++) {
						try {
							JSONObject json = jsons.getJSONObject(i);
							bill.marketId = json.optString("marketId");
							bill.score = json.optString("discountAmount");
							break;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					checkIntegral.setEnabled(false);
				}
				showBill();

			}

			@Override
			public void onFail(JSONObject result, Throwable e, String msg) {
				getBalance();
				checkIntegral.setEnabled(false);
				showBill();
			}
		}, true);
	}

	/**
	 * 获取余额
	 */
	@SuppressWarnings("serial")
	private void getBalance() {
		Map<String, String> params = new HashMap<String, String>();
		NetAccess.postForJSONResult("queryUserAccountByUserId.action", params, new Callback<JSONObject>(mainHandler) {

			@Override
			public void onSuccess(JSONObject result) {
				bill.balance = result.optString("account");
				try {
					// Caps the score at replaceAccount: score 5 with replaceAccount 3 becomes 3,
					// while score 2 stays 2.
					if (bill.getDouble(bill.score) >= bill.getDouble(result.optString("replaceAccount"))) {
						bill.score = result.optString("replaceAccount");
					}
					// Only the exact text 0 disables the balance box. A parse failure above skips
					// this check, but finally still redraws.
					if (TextUtils.equals(bill.balance, "0")) {
						checkAccount.setEnabled(false);
					}
				} catch (Exception e) {
					// 数值无法解析时只刷新界面
				} finally {
					showBill();
				}
			}

			@Override
			public void onFail(JSONObject result, Throwable e, String msg) {
				checkAccount.setEnabled(false);
				showBill();
			}
		}, true);
	}

	/**
	 * 显示的订单信息
	 */
	private void showBill() {
		// Every network step and checkbox change ends here, so this is the one place the shown
		// totals are derived from Bill. payMoney gets a ¥ prefix that later code strips with
		// substring(1).
		money.setText(bill.getFee());
		notYetPaid.setText(bill.payStatusCN);
		time.setText(bill.createDate);
		voucher.setText(bill.getVouchers());
		integrals.setText(bill.getScore());
		accounts.setText(bill.getBalance());
		payMoney.setText("¥" + bill.getPayMoney());
	}

	@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
	@Event(value = R.id.confirm_payment, type = View.OnClickListener.class)
	private void onConfirmPaymentClick(View view) {
		Map map = new HashMap<String, Object>() {
			{
				put("payId", bill.id);
			}
		};

		// 优惠券返回提交
		if (TextUtils.equals(bill.getVouchers(), "不使用优惠券") || TextUtils.equals(bill.getVouchers(), "暂无")) {
			// The two display texts meaning no voucher send an empty ubillId; any other text means
			// bill.vouchers holds the chosen voucher.
			map.put("ubillId", "");
		} else {
			map.put("ubillId", bill.vouchers.getUbillId());
		}

		// 是否使用余额，使用更改payFee字段
		if (bill.useBalance) {
			// payFee is the stored balance minus the balance text now shown, formatted by Bill's
			// df; without balance use it is sent empty.
			map.put("payFee",
					bill.df.format(bill.getDouble(bill.balance) - bill.getDouble(accounts.getText().toString())));
		} else {
			map.put("payFee", "");
		}
		// 是否使用多惠币
		if (bill.useScore) {
			map.put("marketId", bill.marketId);
			// payReplaceFee is cut from the score text by dropping its first two and last four
			// characters, so it depends on the format getScore produces.
			map.put("payReplaceFee",
					integrals.getText().toString().substring(2, integrals.getText().toString().length() - 4));
		} else {
			map.put("marketId", "");
			map.put("payReplaceFee", "");
		}
		// Drops the ¥ added by showBill, leaving the amount still to pay online.
		map.put("payOnlineFee", payMoney.getText().toString().substring(1, payMoney.getText().toString().length()));
		// The dialog stays up until pay() or onFail dismisses it.
		progressDialog = ProgressDialog.show(this, null, "正在付款...");
		// 付款挂接口
		NetAccess.postForJSONResult("subOrderVerification.action", map, new Callback<JSONObject>(mainHandler) {

			@Override
			public void onSuccess(JSONObject result) {
				try {
					// Key presence is tested on the whole reply text; values found are kept for
					// success() and the WeChat hand-off.
					tradeNo = result.getString("out_trade_no");
					if (result.toString().contains("URL")) {
						shareUrl = result.getString("URL");
					}
					if (result.toString().contains("billFee")) {
						billFee = result.getString("billFee");
					}
					if (result.toString().contains("billCount")) {
						billCount = result.getString("billCount");
					}
					pay();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFail(JSONObject result, Throwable e, String msg) {
				progressDialog.dismiss();
				Toast.makeText(BillDetailsNoPayActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT)
						.show();
			}
		}, true);
	}

	/**
	 * 单选框点击事件
	 */
	@Event(value = R.id.alipay_checkbox, type = View.OnClickListener.class)
	private void onCheckboxClick(View view) {
		// The two payment boxes act as one radio group. Each of the four handlers checks one box,
		// clears the other and stores ali or weixin under pay, which pay() reads.
		alipayCheckBox.setChecked(true);
		weixinCheckBox.setChecked(false);
		PrefUtil.putString(this, "pay", "ali");
	}

	@Event(value = R.id.alipay, type = View.OnClickListener.class)
	private void onAlipayClick(View view) {
		alipayCheckBox.setChecked(true);
		weixinCheckBox.setChecked(false);
		PrefUtil.putString(this, "pay", "ali");
	}

	@Event(value = R.id.weixin_checkbox, type = View.OnClickListener.class)
	private void onCheckweixinboxClick(View view) {
		alipayCheckBox.setChecked(false);
		weixinCheckBox.setChecked(true);
		PrefUtil.putString(this, "pay", "weixin");
	}

	@Event(value = R.id.weixin, type = View.OnClickListener.class)
	private void onWeixinClick(View view) {
		alipayCheckBox.setChecked(false);
		weixinCheckBox.setChecked(true);
		PrefUtil.putString(this, "pay", "weixin");
	}

	/**
	 * 支付
	 */
	@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
	private void pay() {
		// 是否可以零元支付
		if (bill.getPayMoney().equals("0.00")) {
			// Only the exact text 0.00 counts as a zero amount; in that case no provider is
			// contacted.
			progressDialog.dismiss();
			// 零元支付，直接显示支付成功
			success();
			return;
		} else {
			progressDialog.dismiss();
			// The WeChat API object is created for every non-zero payment because the WeChat
			// branch below uses it.
			api = WXAPIFactory.createWXAPI(BillDetailsNoPayActivity.this, "WX_APP_ID");
			// 支付宝
			if (PrefUtil.getString(this, "pay").equals("ali")) {
				// Alipay gets the trade number and the online amount without its ¥ prefix; its
				// result leads to success() or to a failure hint carrying the provider's message.
				Alipay.postAlipayRequest(this, tradeNo, getString(R.string.consultation), "诊金支付",
						payMoney.getText().toString().substring(1, payMoney.getText().toString().length()), "",
						new Callback<AlipayResult>(mainHandler) {
							@Override
							public void onSuccess(AlipayResult result) {
								success();
							}

							@Override
							public void onFail(AlipayResult result, Throwable e, String msg) {
								progressDialog.dismiss();
								Intent intent = new Intent(BillDetailsNoPayActivity.this, HintActivity.class);
								intent.putExtra("title", "付款失败");
								intent.putExtra("icon", R.drawable.failure);
								intent.putExtra("content", "对不起,无法付款!");
								intent.putExtra("detail", msg);
								startActivity(intent);
							}
						});
			}
		}
		// 微信支付
		if (PrefUtil.getString(this, "pay").equals("weixin")) {
			// The WeChat path runs only when the installed app reports a support level at or above
			// this constant; otherwise pay() returns without any request.
			boolean isPaySupported = api.getWXAppSupportAPI() >= 0x22000001;
			if (isPaySupported) {
				// 查询是否安装微信如果安装了微信，就查询微信的收款信息
				Map map = new HashMap<String, Object>() {
					{
						// The signing request carries the same online amount and trade number as
						// the submitted order.
						put("channel", "A2");
						put("totalFee", payMoney.getText().toString().substring(1,
								payMoney.getText().toString().length()));
						put("out_trade_no", tradeNo);
						put("flag", 1);
					}
				};

				NetAccess.postForJSONResult("paraSignWX.action", map, new Callback<JSONObject>(mainHandler) {
					@Override
					public void onSuccess(JSONObject result) {
						// The share values go to preferences before finish() ends this activity,
						// so they outlive its fields. The signed fields fill the PayReq sent to
						// the WeChat app.
						PayReq req = new PayReq();
						try {
							// 微信返回地址
							PrefUtil.putString(BillDetailsNoPayActivity.this, "weixinUrl", shareUrl);
							// 微信返回账目费用
							PrefUtil.putString(BillDetailsNoPayActivity.this, "weixinBillFee", billFee);
							// 微信返回账目数
							PrefUtil.putString(BillDetailsNoPayActivity.this, "weixinBillCount", billCount);
							req.appId = result.getString("appid");
							req.partnerId = result.getString("partnerid");
							req.prepayId = result.getString("prepayid");
							req.nonceStr = result.getString("noncestr");
							req.timeStamp = result.getString("timestamp");
							req.packageValue = result.getString("package");
							req.sign = result.getString("sign");
							api.sendReq(req);
							finish();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFail(JSONObject result, Throwable e, String msg) {
						progressDialog.dismiss();
						Toast.makeText(BillDetailsNoPayActivity.this, getString(R.string.network_failed),
								Toast.LENGTH_SHORT).show();
					}
				}, true);
			}
		}
	}

	/**
	 * Logs a PAY_MONEY analytics event tagged with this page, then picks one of three screens. The
	 * share screen is used when the order reply gave URL, billFee and billCount. The record view
	 * is used when the intent carried searchReacord with that same text; otherwise a success hint
	 * appears. Each branch finishes this activity.
	 */
	public void success() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("page", "BillDetailsNoPayActivity");
		MobclickAgent.onEvent(this, "PAY_MONEY", map);
		if (!TextUtils.isEmpty(shareUrl) && !TextUtils.isEmpty(billFee) && !TextUtils.isEmpty(billCount)) {
			Intent intent = new Intent(this, PaySuccessActivity.class);
			intent.putExtra("shareUrl", shareUrl);
			intent.putExtra("billCount", billCount);
			startActivity(intent);
			finish();
		} else {
			if (searchReacord.equals("searchReacord")) {
				Intent intent = new Intent(this, SeeRecordActivity.class);
				intent.putExtra("seqId", bill.seqId);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, HintActivity.class);
				intent.putExtra("title", "付款成功");
				intent.putExtra("icon", R.drawable.success);
				intent.putExtra("content", "恭喜您,付款已完成!");
				startActivity(intent);
			}
			finish();
		}
	}

	/**
	 * 优惠券点击事件
	 */
	@Event(value = R.id.discount_vouchers, type = View.OnClickListener.class)
	private void onDiscountVouchersClick(View view) {
		Intent intent = new Intent(this, DiscountVouchersActivity.class);
		// Tells the picker which voucher is selected, or -1 for none, and passes the fee along.
		if (TextUtils.equals(bill.getVouchers(), "不使用优惠券")) {
			intent.putExtra("checked", "-1");
		} else {
			intent.putExtra("checked", String.valueOf(bill.vouchers.getUbillId()));
		}
		intent.putExtra("fee", bill.getFee());
		intent.putExtra("pay", "pay");
		startActivityForResult(intent, 10001);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result but RESULT_OK leaves the current voucher unchanged.
		switch (resultCode) {
		case RESULT_OK:
			if (data != null) {
				Bundle mBundle = data.getExtras();
				if (mBundle != null) {
					// Replaces the voucher with whatever the picker returned; the switch looks
					// only at resultCode, not the request code.
					bill.vouchers = (DiscountVouchers) mBundle.getSerializable("DiscountVouchers");
					showBill();
				}
			}
			break;
		}
	}

	@Override
	public void getWeixinCode(String code) {
		// 0 is success, -1 failure and -2 cancellation; any other code is reported as a network
		// problem. All three failure cases open the same hint screen with a different detail line.
		if (code.equals("0")) {
			success();
		} else if (code.equals("-1")) {
			Intent intent = new Intent(BillDetailsNoPayActivity.this, HintActivity.class);
			intent.putExtra("title", "付款失败");
			intent.putExtra("icon", R.drawable.failure);
			intent.putExtra("content", "对不起,无法付款!");
			intent.putExtra("detail", "支付失败");
			startActivity(intent);
		} else if (code.equals("-2")) {
			Intent intent = new Intent(BillDetailsNoPayActivity.this, HintActivity.class);
			intent.putExtra("title", "付款失败");
			intent.putExtra("icon", R.drawable.failure);
			intent.putExtra("content", "对不起,无法付款!");
			intent.putExtra("detail", "取消支付");
			startActivity(intent);
		} else {
			Intent intent = new Intent(BillDetailsNoPayActivity.this, HintActivity.class);
			intent.putExtra("title", "付款失败");
			intent.putExtra("icon", R.drawable.failure);
			intent.putExtra("content", "对不起,无法付款!");
			intent.putExtra("detail", "网络异常，请重新支付!");
			startActivity(intent);
		}
	}
}
