/*
 * Holds one patient evaluation of a doctor parsed from JSON: an id, the review text, a numeric
 * rating and its creation time.
 */
package com.calbetor.client.bussiness.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医生评价
 */

public class DoctorEvaluation {

    private int seqId;
    private String evaluationText;//评论
    private double evaluationValue;//多少颗心
    private String createDate;//评论时间

    /**
     * seqId is required, and getInt throws JSONException if it is missing. evaluationValue uses
     * optDouble, which gives NaN rather than 0 when the key is absent, so a NaN rating means none
     * was sent.
     */
    public DoctorEvaluation(JSONObject jsonObject) throws JSONException {
        this.seqId=jsonObject.getInt("seqId");
        this.evaluationText=jsonObject.optString("evaluationText");
        this.evaluationValue=jsonObject.optDouble("evaluationValue");
        this.createDate=jsonObject.optString("createDate");

    }

    public int getSeqId() {
        return seqId;
    }

    public void setSeqId(int seqId) {
        this.seqId = seqId;
    }

    public String getEvaluationText() {
        return evaluationText;
    }

    public void setEvaluationText(String evaluationText) {
        this.evaluationText = evaluationText;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public double getEvaluationValue() {
        return evaluationValue;
    }

    public void setEvaluationValue(double evaluationValue) {
        this.evaluationValue = evaluationValue;
    }
}
