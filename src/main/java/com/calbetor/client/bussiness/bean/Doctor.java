/*
 * Holds a doctor's profile parsed from a JSON object and derives an average rating from the stored
 * sum and count of evaluations. The constructor requires the userId and evaluationValueSum keys
 * and fills the rest leniently, so a malformed record throws while missing text fields just become
 * empty. The class is Serializable with a fixed serialVersionUID. getScore is the only accessor
 * that computes its result instead of passing a field through.
 */
package com.calbetor.client.bussiness.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/*
* 医生信息 bean.
* */
public class Doctor implements Serializable {
    /**
     * Fixed version id for Java serialization; changing it makes previously serialized Doctor data
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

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
     * Sum of all evaluation values; getScore divides it by evaluationNum to give the average.
     */
    private long evaluationValueSum;
    private int flag;
    private String onlineStatus;
    private String price;

    /**
     * getInt and getLong throw JSONException when userId or evaluationValueSum is missing or not a
     * number, so the caller must handle a bad record; every other key uses opt lookups that
     * default to 0 or an empty string. The JSON keys dept and head feed department and headImage.
     */
    public Doctor(JSONObject jsonObject) throws JSONException {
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

    /**
     * Takes an int and widens it to the long field; long arguments go to the long overload further
     * down.
     */
    public void setEvaluationValueSum(int evaluationValueSum) {
        this.evaluationValueSum = evaluationValueSum;
    }

    /**
     * Average rating, e.g. a sum of 9 over 2 evaluations gives 4.5f. The cast to float applies
     * before the division, so the fraction is kept, and a count of 0 returns 0.0f instead of
     * dividing by zero.
     */
    public float getScore() {
        return evaluationNum == 0 ? 0.0f : (float) evaluationValueSum/evaluationNum;
    }

    /**
     * Returns the int flag widened to float, e.g. 1 becomes 1.0f.
     */
    public float getFlag() {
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

    public void setEvaluationValueSum(long evaluationValueSum) {
        this.evaluationValueSum = evaluationValueSum;
    }

    public String getExpertise() {
        return expertise;
    }

    public void setExpertise(String expertise) {
        this.expertise = expertise;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
