package com.calbetor.client.bussiness.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 诊疗记录 as the doctor pushes it during a call, or one item of queryDoctorRecordHistory.action.
 * long is "T" when only the seqId is sent and the record must be fetched, "F" when the diagnosis
 * and suggestion are carried along.
 */
public class MedicalRecord {

    private String seqId;
    private String isLong;
    private String diagnosis;//诊断
    private String suggestion;//医嘱

    /**
     * All keys default to "".
     */
    public MedicalRecord(JSONObject jsonObject) throws JSONException {
        seqId = jsonObject.optString("seqId");
        isLong = jsonObject.optString("long");
        diagnosis = jsonObject.optString("diagnosis");
        suggestion = jsonObject.optString("suggestion");
    }

    public String getSeqId() {
        return seqId;
    }

    public String getLong() {
        return isLong;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public String getSuggestion() {
        return suggestion;
    }
}
