/*
 * Reads one bill row from a JSON object into display-oriented fields and renames keys on the way:
 * payTypeCN becomes bill_type, createDate bill_time, payFee bill_money, balance bill_total_money
 * and payOnlineFee bill_recharge, while payId and payType keep their names. Values are held as
 * strings except payId, and the accessors only pass them through.
 */
package com.calbetor.client.bussiness.bean;

import org.json.JSONObject;
import org.json.alipay.JSONException;

/**
 * 账单列表
 */

public class BillList {

    private String bill_type;//账单类型
    private String bill_time;//账单时间
    private String bill_money;//账单金额
    private String bill_total_money;//目前账户总金额
    /**
     * Read with optLong, so ids beyond the int range are kept; a missing value gives 0.
     */
    private long payId;
    private String bill_recharge;//充值金额
    private String payType;

    /**
     * Uses only opt lookups, so absent keys become 0 or an empty string; jsonObject must not be
     * null.
     */
    public BillList(JSONObject jsonObject) throws JSONException {
        this.payId = jsonObject.optLong("payId");
        this.bill_type=jsonObject.optString("payTypeCN");
        this.bill_time=jsonObject.optString("createDate");
        this.bill_money=jsonObject.optString("payFee");
        this.bill_total_money=jsonObject.optString("balance");
        this.bill_recharge=jsonObject.optString("payOnlineFee");
        this.payType=jsonObject.optString("payType");

    }

    public String getBill_type() {
        return bill_type;
    }

    public void setBill_type(String bill_type) {
        this.bill_type = bill_type;
    }

    public String getBill_time() {
        return bill_time;
    }

    public void setBill_time(String bill_time) {
        this.bill_time = bill_time;
    }

    public String getBill_money() {
        return bill_money;
    }

    public void setBill_money(String bill_money) {
        this.bill_money = bill_money;
    }

    public String getBill_total_money() {
        return bill_total_money;
    }

    public void setBill_total_money(String bill_total_money) {
        this.bill_total_money = bill_total_money;
    }

    public long getPayId() {
        return payId;
    }

    public void setPayId(long payId) {
        this.payId = payId;
    }

    public String getBill_recharge() {
        return bill_recharge;
    }

    public void setBill_recharge(String bill_recharge) {
        this.bill_recharge = bill_recharge;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }
}
