/*
 * Holds one order's amounts as strings and turns them into checkout display text for paying with a
 * voucher, points (score) and account balance. Each computing getter first calls value(), which
 * copies the chosen voucher, score and balance into the private discount, points and amount
 * fields, or "0" for unused sources, so changed use flags take effect on the next getter call. All
 * arithmetic parses strings with getDouble, so every amount a getter reaches must hold numeric
 * text.
 */
package com.calbetor.client.phone.bussiness.bean;

import android.text.TextUtils;

import com.calbetor.client.bussiness.bean.DiscountVouchers;

import java.text.DecimalFormat;

public class Bill {
	public String seqId;
	public String id;
	public String createDate;
	public String payStatus;
	public String payStatusCN;
	public String fee;
	public String payType;
	public String payMoney;
	public String score;// 积分
	public String balance;// 余额
	public DiscountVouchers vouchers;// 优惠券
	private String discount;
	private String points;
	private String amount;
	public String marketId;

	public boolean useScore = false;
	public boolean useBalance = false;
	public boolean useVouchers = false;

	public DecimalFormat df = new DecimalFormat("0.00");

	/**
	 * 返回消费金额
	 */
	public String getFee() {
		return TextUtils.isEmpty(fee) ? "0.00" : fee;
	}

	/**
	 * 返回优惠券金额
	 */
	public String getVouchers() {
		// A voucher amount of "999999" is shown as the free-order label; value() maps that label
		// back to 999999, so the discount covers any fee up to that size.
		if (vouchers == null && useVouchers) {
			return "不使用优惠券";
		} else if (vouchers == null) {
			return "暂无";
		} else if (vouchers.getDiscountAmount().equals("999999")) {
			return "免单优惠券";
		}
		return vouchers.getDiscountAmount();
	}

	/**
	 * 返回可用积分文案
	 */
	public String getScore() {
		String value;
		if (useScore) {
			value();
			if (getDouble(discount) >= getDouble(getFee())) {
				value = "可用0康源积分";
			} else if (getDouble(getFee()) - getDouble(discount) <= getDouble(points)) {
				Double sub1 = getDouble(score) - (getDouble(getFee()) - getDouble(discount));
				Double sub2 = getDouble(score) - sub1;
				value = "可用" + df.format(sub2) + "康源积分";
			} else {
				value = "可用" + score + "康源积分";
			}
		} else {
			value = TextUtils.isEmpty(score) ? "暂无可用康源积分" : "可用" + score
					+ "康源积分";
		}

		return value;
	}

	/**
	 * 返回抵扣后的余额
	 */
	public String getBalance() {
		String value;
		if (useBalance) {
			value();
			if (getDouble(discount) >= getDouble(getFee())) {
				value = balance;
			} else if (getDouble(points) >= getDouble(getFee())) {
				value = balance;
			} else if (getDouble(getFee()) - getDouble(discount) <= getDouble(points)) {
				value = balance;
			} else if (getDouble(getFee()) - getDouble(discount)
					- getDouble(points) > getDouble(amount)) {
				value = "0.00";
			} else {
				// The balance left after it pays what discount and points did not. Example: fee
				// 100, discount 20, points 30 and balance 80 leave 50 to pay, so 30.00 remains.
				Double zhBalance = getDouble(amount)
						- (getDouble(getFee()) - getDouble(discount) - getDouble(points));
				value = df.format(zhBalance);
			}
		} else {
			value = TextUtils.equals(balance, "0") ? "0.00" : balance;
		}

		return value;
	}

	/**
	 * 返回支付金额
	 */
	public String getPayMoney() {
		String value;
		value();
		if (getDouble(discount) >= getDouble(getFee())) {
			value = "0.00";
		} else if (getDouble(points) >= getDouble(getFee())) {
			value = "0.00";
		} else if (getDouble(amount) >= getDouble(getFee())) {
			value = "0.00";
		} else if (getDouble(getFee()) - getDouble(discount) < getDouble(points)) {
			value = "0.00";
		} else if (getDouble(getFee()) - getDouble(discount) < getDouble(amount)) {
			value = "0.00";
		} else if (getDouble(getFee()) - getDouble(discount) - getDouble(points) < getDouble(amount)) {
			value = "0.00";
		} else {
			// Example: fee 100, discount 20, points 30 and balance 10 leave 40.00 to pay; every
			// earlier branch returns 0.00 because some combination of sources covers the fee.
			value = df.format(getDouble(getFee()) - getDouble(discount)
					- getDouble(points) - getDouble(amount));
		}
		return value;
	}

	/**
	 * 给参数赋值，为了便于计算
	 */
	private void value() {
		if (useVouchers && vouchers != null) {
			if (getVouchers().equals("免单优惠券")) {
				discount = "999999";
			} else {
				discount = getVouchers();
			}
		} else {
			discount = "0";
		}
		if (useScore)

			points = score;
		else
			points = "0";
		if (useBalance)
			amount = balance;
		else
			amount = "0";
	}

	/**
	 * 将String类型数字转换成Double类型
	 */
	public Double getDouble(String str) {
		return Double.valueOf(str);
	}

}
