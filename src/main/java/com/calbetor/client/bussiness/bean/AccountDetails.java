/*
 * Holds one account transaction record read from a JSON object, keeping each JSON key in a field
 * of the same name. Money amounts, dates and the CN display labels stay as strings, so callers
 * format or parse them; only payId, seqId and trsId are read as int. Every field except
 * payChannelCN is public, so callers can read it directly or through its getter and setter, which
 * only pass values through.
 */
package com.calbetor.client.bussiness.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户明细
 */
public class AccountDetails {

    /**
     * Like seqId and trsId, this is read with optInt, so a missing or non-numeric value leaves 0
     * instead of failing.
     */
    public int payId;
    /**
     * Amounts are kept as text, and a numeric JSON value is turned into its string form by
     * optString, so any arithmetic needs parsing by the caller.
     */
    public String payOnlineFee;//在线交易金额
    public int seqId;
    public String payStatusCN;//状态
    public String trsDate;//交易时间
    public String payFee;//交易金额
    public String fee;
    public String payStatus;
    public String payType;
    public String ubillId;
    public String payTypeCN;//支付类型
    public int trsId;
    public String billAmount;
    public String createDate;
    public String payReplaceFee;
    public String trsMessage;//交易标题和内容
    public String balance;//总额
    /**
     * The only private field, so outside code reaches it only through getPayChannelCN and
     * setPayChannelCN.
     */
    private String payChannelCN;//支付渠道

    /**
     * Leaves every field at its default, 0 for the int ids and null for the strings, while the
     * JSON constructor fills absent text keys with empty strings instead.
     */
    public AccountDetails() {

    }

    /**
     * Reads every field with opt lookups, so missing keys give 0 or an empty string instead of
     * throwing, and none of these calls raise the declared JSONException; jsonObject itself must
     * not be null.
     */
    public AccountDetails(JSONObject jsonObject) throws JSONException {

        payId = jsonObject.optInt("payId");
        payOnlineFee = jsonObject.optString("payOnlineFee");
        seqId = jsonObject.optInt("seqId");
        payStatusCN = jsonObject.optString("payStatusCN");
        trsDate = jsonObject.optString("trsDate");
        payFee = jsonObject.optString("payFee");
        fee = jsonObject.optString("fee");
        payStatus = jsonObject.optString("payStatus");
        payType = jsonObject.optString("payType");
        ubillId = jsonObject.optString("ubillId");
        payTypeCN = jsonObject.optString("payTypeCN");
        trsId = jsonObject.optInt("trsId");
        billAmount = jsonObject.optString("billAmount");
        createDate = jsonObject.optString("createDate");
        payReplaceFee = jsonObject.optString("payReplaceFee");
        trsMessage = jsonObject.optString("trsMessage");
        balance = jsonObject.optString("balance");
        payChannelCN = jsonObject.optString("payChannelCN");

    }

    public int getPayId() {
        return payId;
    }

    public void setPayId(int payId) {
        this.payId = payId;
    }

    public String getPayOnlineFee() {
        return payOnlineFee;
    }

    public void setPayOnlineFee(String payOnlineFee) {
        this.payOnlineFee = payOnlineFee;
    }

    public int getSeqId() {
        return seqId;
    }

    public void setSeqId(int seqId) {
        this.seqId = seqId;
    }

    public String getPayStatusCN() {
        return payStatusCN;
    }

    public void setPayStatusCN(String payStatusCN) {
        this.payStatusCN = payStatusCN;
    }

    public String getTrsDate() {
        return trsDate;
    }

    public void setTrsDate(String trsDate) {
        this.trsDate = trsDate;
    }

    public String getPayFee() {
        return payFee;
    }

    public void setPayFee(String payFee) {
        this.payFee = payFee;
    }

    public String getFee() {
        return fee;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public String getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(String payStatus) {
        this.payStatus = payStatus;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getUbillId() {
        return ubillId;
    }

    public void setUbillId(String ubillId) {
        this.ubillId = ubillId;
    }

    public String getPayTypeCN() {
        return payTypeCN;
    }

    public void setPayTypeCN(String payTypeCN) {
        this.payTypeCN = payTypeCN;
    }

    public int getTrsId() {
        return trsId;
    }

    public void setTrsId(int trsId) {
        this.trsId = trsId;
    }

    public String getBillAmount() {
        return billAmount;
    }

    public void setBillAmount(String billAmount) {
        this.billAmount = billAmount;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getPayReplaceFee() {
        return payReplaceFee;
    }

    public void setPayReplaceFee(String payReplaceFee) {
        this.payReplaceFee = payReplaceFee;
    }

    public String getTrsMessage() {
        return trsMessage;
    }

    public void setTrsMessage(String trsMessage) {
        this.trsMessage = trsMessage;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getPayChannelCN() {
        return payChannelCN;
    }

    public void setPayChannelCN(String payChannelCN) {
        this.payChannelCN = payChannelCN;
    }
}
