/*
 * Holds one search result record parsed from JSON: an id, a person's real name, a diagnosis, an
 * evaluation, a video and a creation time, all text except the id.
 */
package com.calbetor.client.bussiness.bean;

import org.json.JSONException;
import org.json.JSONObject;

/*
* 搜索记录列表
* */
public class SearchRecord {

    private int seqId;
    private String realName;//真实姓名
    private String evaluationValue;
    private String diagnosis;//病名
    private String video;
    private String createDate;//创建的时间

    /**
     * getInt makes seqId required and throws JSONException if it is missing or not numeric; the
     * other keys default to empty strings. evaluationValue is kept as a string here, unlike the
     * double in DoctorEvaluation.
     */
    public SearchRecord(JSONObject jsonObject) throws JSONException {
        seqId = jsonObject.getInt("seqId");
        realName = jsonObject.optString("realName");
        diagnosis = jsonObject.optString("diagnosis");
        evaluationValue = jsonObject.optString("evaluationValue");
        video = jsonObject.optString("video");
        createDate = jsonObject.optString("createDate");
    }

    /**
     * Callers must use the lowercase spellings getseqId and setseqId.
     */
    public int getseqId() {
        return seqId;
    }

    public void setseqId(int seqId) {
        this.seqId = seqId;
    }

    public String getEvaluationValue() {
        return evaluationValue;
    }

    public void setEvaluationValue(String evaluationValue) {
        this.evaluationValue = evaluationValue;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public void setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }
}
