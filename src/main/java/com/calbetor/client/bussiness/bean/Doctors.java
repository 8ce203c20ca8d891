package com.calbetor.client.bussiness.bean;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 专家医生, kept locally from the doctor list. One row per doctor: userId is the key, so loading
 * the same page again replaces its rows.
 */
@Table(name = "doctors")
public class Doctors {

    @Column(name = "userId", isId = true, autoGen = false)
    private int userId;
    @Column(name = "realName")
    private String realName;

    public Doctors() {
    }

    /**
     * Reads one item of the doctor list, the same item Doctor reads. userId is required.
     */
    public Doctors(JSONObject jsonObject) throws JSONException {
        userId = jsonObject.getInt("userId");
        realName = jsonObject.optString("realName");
    }

    public String getRealName() {
        return realName;
    }
}
