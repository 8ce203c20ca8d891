/*
 * Holds one user voucher parsed from a JSON object: its name, validity dates, status label, the
 * discount and the minimum spend that unlocks it. It implements Serializable, so instances can be
 * written out and read back with Java serialization. Amounts and dates stay as strings, and the
 * accessors only pass values through.
 */
package com.calbetor.client.bussiness.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户代金券
 */
public class DiscountVouchers implements Serializable {

    private String billName;//代金券名字
    private String createDate;//生效日期
    private String endDate;//过期日期
    private String statusCN;//状态
    private String discountAmount;//优惠金额
    /**
     * Kept as text, e.g. conditionAmount "100" with discountAmount "10" is read as 10 off a spend
     * of 100, so comparing either with a total needs parsing first.
     */
    private String conditionAmount;//满多少金额可使用
    /**
     * The only numeric field; optInt leaves it 0 when the key is missing.
     */
    private int ubillId;
    private String billMode;

    public String getBillMode() {
        return billMode;
    }

    public void setBillMode(String billMode) {
        this.billMode = billMode;
    }

    /**
     * Every field comes from an opt lookup, so a sparse object still builds, with empty strings
     * for missing text keys; none of these calls throw the declared JSONException.
     */
    public DiscountVouchers(JSONObject jsonObject) throws JSONException {
        this.ubillId=jsonObject.optInt("ubillId");
        this.billName=jsonObject.optString("billName");
        this.statusCN=jsonObject.optString("statusCN");
        this.conditionAmount=jsonObject.optString("conditionAmount");
        this.discountAmount=jsonObject.optString("discountAmount");
        this.endDate=jsonObject.optString("endDate");
        this.billMode=jsonObject.optString("billMode");
        this.createDate=jsonObject.optString("createDate");
    }

    public int getUbillId() {
        return ubillId;
    }

    public void setUbillId(int ubillId) {
        this.ubillId = ubillId;
    }

    public String getBillName() {
        return billName;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }

    public String getStatusCN() {
        return statusCN;
    }

    public void setStatusCN(String statusCN) {
        this.statusCN = statusCN;
    }

    public String getConditionAmount() {
        return conditionAmount;
    }

    public void setConditionAmount(String conditionAmount) {
        this.conditionAmount = conditionAmount;
    }

    public String getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(String discountAmount) {
        this.discountAmount = discountAmount;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getCreateDate() {
        return createDate;
    }

    /**
     * The parameter is named startDate, but the value is stored as createDate, the date the
     * voucher takes effect.
     */
    public void setCreateDate(String startDate) {
        this.createDate = startDate;
    }


}
