/*
 * Holds a recommended doctor's profile parsed from JSON with the same keys and rules as Doctor,
 * but without the Serializable interface or a computed score. userId and evaluationValueSum are
 * required, so a record missing either throws, and other keys default to 0 or an empty string. The
 * evaluation count and sum are exposed raw, so any average has to be computed by the caller, with
 * a guard against a zero count.
 */
package com.calbetor.client.bussiness.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendDoctor {

    private static final long serialVersionUID = 1L;

    /**
     * Read from the userId key, not an id key.
     */
    private int id;
    private String realName;
    private String sex;
    private String department;
    private String headImage;
    private String hospital;
    private String title;
    private String expertise;
    private int evaluationNum;
    /**
     * Running sum of evaluation values held as a long; together with evaluationNum it gives an
     * average, e.g. 9 over 2 is 4.5.
     */
    private long evaluationValueSum;
    private int flag;
    private String onlineStatus;
    private String price;

    /**
     * getInt and getLong throw JSONException if userId or evaluationValueSum is missing or cannot
     * be read as a number; the remaining opt lookups never throw. The keys dept and head map to
     * department and headImage, so renaming those fields needs no change to the JSON.
     */
    public RecommendDoctor(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getInt("userId");
        realName = jsonObject.optString("realName");
        sex = jsonObject.optString("sex");
        department = jsonObject.optString("dept");
        headImage = jsonObject.optString("head");
        hospital = jsonObject.optString("hospital");
        title = jsonObject.optString("title");
        evaluationNum = jsonObject.optInt("evaluationNum");
        evaluationValueSum = jsonObject.getLong("evaluationValueSum");
        flag = jsonObject.optInt("flag");
        onlineStatus = jsonObject.optString("onlineStatus");
        expertise= jsonObject.optString("expertise");
        price = jsonObject.optString("price");

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getHeadImage() {
        return headImage;
    }

    public void setHeadImage(String headImage) {
        this.headImage = headImage;
    }

    public String getHospital() {
        return hospital;
    }

    public void setHospital(String hospital) {
        this.hospital = hospital;
    }

    public String getExpertise() {
        return expertise;
    }

    public void setExpertise(String expertise) {
        this.expertise = expertise;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getEvaluationNum() {
        return evaluationNum;
    }

    public void setEvaluationNum(int evaluationNum) {
        this.evaluationNum = evaluationNum;
    }

    public long getEvaluationValueSum() {
        return evaluationValueSum;
    }

    public void setEvaluationValueSum(long evaluationValueSum) {
        this.evaluationValueSum = evaluationValueSum;
    }

    /**
     * Unlike Doctor, flag is returned as the int it is stored as.
     */
    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(String onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
