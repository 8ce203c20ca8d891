/*
 * Persists one doctor entry from a search result as a row of the serch_records table through
 * xUtils annotations, and is Serializable so a whole record can be passed along. A record is
 * filled either from a server JSON object, where missing keys become empty strings or 0, or by
 * copying another record field by field. The getters and setters only read and write the public
 * fields, so direct field access and accessor calls see the same state. Neither constructor sets
 * the id key column.
 */
package com.calbetor.client.bussiness.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 搜索记录
 **/
@Table(name = "serch_records")
public class SearchRecords implements Serializable {
    /**
     * Fixed value, so serialized records stay readable while the fields stay compatible; changing
     * it makes earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1940797268L;

    /**
     * Table key; a freshly built record holds 0 here until setId or the database layer fills it
     * in.
     */
    @Column(name = "id", isId = true)
    private int id;
    @Column(name = "gynecological")
    public String gynecological;// 妇科
    @Column(name = "prenatalDept")
    public String prenatalDept;// 产前科
    @Column(name = "title")
    public String title;//职称
    @Column(name = "expertise")
    public String expertise;//擅长疾病
    /**
     * Paired with evaluationNum below; both are longs that default to 0 when the JSON lacks them
     * or holds non-numeric text, so a record with no evaluations and one with an unreadable count
     * look alike.
     */
    @Column(name = "evaluationValueSum")
    public long evaluationValueSum;//评论总值
    /**
     * Stays null unless the JSON carries an object under doctorOpinionTag; unlike the other fields
     * it has no empty default.
     */
    @Column(name = "doctorOpinionTag")
    public DoctorOpinionTag doctorOpinionTag;//标签
    @Column(name = "price")
    public String price;//价格
    @Column(name = "city")
    public String city;//所在城市
    @Column(name = "allow")
    public String allow;//特殊人群诊治的描述
    /**
     * Column and field are spelled mName, but the JSON constructor reads the key "MName"; mId and
     * "MId" follow the same split.
     */
    @Column(name = "mName")
    public String mName;//名字
    @Column(name = "head")
    public String head;//头像
    @Column(name = "community")
    public String community;//院内社群
    @Column(name = "hospital")
    public String hospital;//所在医院
    @Column(name = "evaluationNum")
    public long evaluationNum;//评论人数
    @Column(name = "mId")
    public long mId;//医生(表)ID
    @Column(name = "onlineStatus")
    public String onlineStatus;//空闲
    /**
     * Holds text, not a parsed object: optString turns a nested JSON value into its string form,
     * so the trailing example arrives as literal text and must be parsed again to read its
     * members. obstetrics and academicAch follow the same rule.
     */
    @Column(name = "pediatrics")
    public String pediatrics;//{"pediatrics":"1","syncado":"0","introduction":"","text":""}
    @Column(name = "userType")
    public String userType;//医生
    @Column(name = "realName")
    public String realName;//真实姓名
    @Column(name = "obstetrics")
    public String obstetrics;//{"obstetrics":"0","gynecological":"1"}
    @Column(name = "sex")
    public String sex;//女
    @Column(name = "province")
    public String province;//四川
    @Column(name = "dept")
    public String dept;//奥科
    @Column(name = "userId")
    public long userId;//76
    @Column(name = "district")
    public String district;//四川成都
    @Column(name = "flag")
    public String flag;//1
    @Column(name = "academicAch")
    public String academicAch;//{"academicAch":"0","resume":".","text":""}
    /**
     * Leaves every field at its Java default, null for strings and 0 for numbers, unlike the JSON
     * constructor, which yields empty strings.
     */
    public SearchRecords() {
    }

    /**
     * Every read uses an opt call, so a missing key never throws: absent strings become "" and
     * absent longs become 0. For example {"evaluationNum":"12"} gives 12 because numeric text is
     * converted, while {"evaluationNum":"many"} gives 0.
     */
    public SearchRecords(JSONObject doctor) throws JSONException {
        gynecological = doctor.optString("gynecological");
        prenatalDept = doctor.optString("prenatalDept");
        title = doctor.optString("title");
        expertise = doctor.optString("expertise");
        evaluationValueSum = doctor.optLong("evaluationValueSum");
        // Builds a DoctorOpinionTag only when the value is a JSON object; a string, array or
        // missing key leaves the field null, so readers of getDoctorOpinionTag must handle null.
        if (doctor.optJSONObject("doctorOpinionTag") != null) {
            doctorOpinionTag = new DoctorOpinionTag(doctor.optJSONObject("doctorOpinionTag"));
        }
        price = doctor.optString("price");
        city = doctor.optString("city");
        allow = doctor.optString("allow");
        // The lookup is case-sensitive, so only a key spelled exactly "MName" fills this field;
        // any other spelling leaves it empty.
        mName = doctor.optString("MName");
        head = doctor.optString("head");
        community = doctor.optString("community");
        hospital = doctor.optString("hospital");
        evaluationNum = doctor.optLong("evaluationNum");
        // Same case-sensitive rule: only "MId" is read, and a missing or non-numeric value leaves
        // mId at 0.
        mId = doctor.optLong("MId");
        onlineStatus = doctor.optString("onlineStatus");
        pediatrics = doctor.optString("pediatrics");
        userType = doctor.optString("userType");
        realName = doctor.optString("realName");
        obstetrics = doctor.optString("obstetrics");
        sex = doctor.optString("sex");
        province = doctor.optString("province");
        dept = doctor.optString("dept");
        // Read from a lower-case key, unlike MId, so the two ids default to 0 independently of
        // each other.
        userId = doctor.optLong("userId");
        district = doctor.optString("district");
        flag = doctor.optString("flag");
        academicAch = doctor.optString("academicAch");
    }

    /**
     * Copies every mapped field through the source's getters but not id, so the copy keeps id 0
     * and is not tied to the source's row.
     */
    public SearchRecords(SearchRecords doctor) {
        gynecological = doctor.getGynecological();
        prenatalDept = doctor.getPrenatalDept();
        title = doctor.getTitle();
        expertise = doctor.getExpertise();
        evaluationValueSum = doctor.getEvaluationValueSum();
        // Shares the source's tag object, or its null, instead of building a new one, so a change
        // to the tag through one record shows in the other.
        doctorOpinionTag = doctor.getDoctorOpinionTag();
        price = doctor.getPrice();
        city = doctor.getCity();
        allow = doctor.getAllow();
        mName = doctor.getmName();
        head = doctor.getHead();
        community = doctor.getCommunity();
        hospital = doctor.getHospital();
        evaluationNum = doctor.getEvaluationNum();
        mId = doctor.getmId();
        onlineStatus = doctor.getOnlineStatus();
        pediatrics = doctor.getPediatrics();
        userType = doctor.getUserType();
        realName = doctor.getRealName();
        obstetrics = doctor.getObstetrics();
        sex = doctor.getSex();
        province = doctor.getProvince();
        dept = doctor.getDept();
        userId = doctor.getUserId();
        district = doctor.getDistrict();
        flag = doctor.getFlag();
        academicAch = doctor.getAcademicAch();

    }

    /**
     * 0 unless setId or the database layer has assigned a key.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return 妇科
     */
    public String getGynecological() {
        return gynecological;
    }

    /**
     * @param gynecological 妇科
     */
    public void setGynecological(String gynecological) {
        this.gynecological = gynecological;
    }

    /**
     * @return 产前科
     */
    public String getPrenatalDept() {
        return prenatalDept;
    }

    /**
     * @param prenatalDept 产前科
     */
    public void setPrenatalDept(String prenatalDept) {
        this.prenatalDept = prenatalDept;
    }

    /**
     * @return 职称
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title 职称
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return 擅长疾病
     */
    public String getExpertise() {
        return expertise;
    }

    /**
     * @param expertise 擅长疾病
     */
    public void setExpertise(String expertise) {
        this.expertise = expertise;
    }

    /**
     * @return 评论总值
     */
    public long getEvaluationValueSum() {
        return evaluationValueSum;
    }

    /**
     * @param evaluationValueSum 评论总值
     */
    public void setEvaluationValueSum(long evaluationValueSum) {
        this.evaluationValueSum = evaluationValueSum;
    }

    /**
     * @return 标签
     */
    public DoctorOpinionTag getDoctorOpinionTag() {
        // Null when the JSON had no tag object, when the no-argument constructor was used, or when
        // the copied record had none.
        return doctorOpinionTag;
    }

    /**
     * @param doctorOpinionTag 标签
     */
    public void setDoctorOpinionTag(DoctorOpinionTag doctorOpinionTag) {
        this.doctorOpinionTag = doctorOpinionTag;
    }

    /**
     * @return 价格
     */
    public String getPrice() {
        // Kept as the text the server sent and never converted to a number; it is "" after JSON
        // parsing but null after the no-argument constructor.
        return price;
    }

    /**
     * @param price 价格
     */
    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * @return 所在城市
     */
    public String getCity() {
        return city;
    }

    /**
     * @param city 所在城市
     */
    public void setCity(String city) {
        this.city = city;
    }

    /**
     * @return 特殊人群诊治的描述
     */
    public String getAllow() {
        return allow;
    }

    /**
     * @param allow 特殊人群诊治的描述
     */
    public void setAllow(String allow) {
        this.allow = allow;
    }

    /**
     * @return 名字
     */
    public String getmName() {
        return mName;
    }

    /**
     * @param mName 名字
     */
    public void setmName(String mName) {
        this.mName = mName;
    }

    /**
     * @return 头像
     */
    public String getHead() {
        return head;
    }

    /**
     * @param head 头像
     */
    public void setHead(String head) {
        this.head = head;
    }

    /**
     * @return 院内社群
     */
    public String getCommunity() {
        return community;
    }

    /**
     * @param community 院内社群
     */
    public void setCommunity(String community) {
        this.community = community;
    }

    /**
     * @return 所在医院
     */
    public String getHospital() {
        return hospital;
    }

    /**
     * @param hospital 所在医院
     */
    public void setHospital(String hospital) {
        this.hospital = hospital;
    }

    /**
     * @return 评论人数
     */
    public long getEvaluationNum() {
        return evaluationNum;
    }

    /**
     * @param evaluationNum 评论人数
     */
    public void setEvaluationNum(long evaluationNum) {
        this.evaluationNum = evaluationNum;
    }

    /**
     * @return 医生(表)ID
     */
    public long getmId() {
        // Parsed from "MId"; separate from both userId and the table key id.
        return mId;
    }

    /**
     * @param mId 医生(表)ID
     */
    public void setmId(long mId) {
        this.mId = mId;
    }

    /**
     * @return 空闲
     */
    public String getOnlineStatus() {
        return onlineStatus;
    }

    /**
     * @param onlineStatus 空闲
     */
    public void setOnlineStatus(String onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    /**
     * @return {"pediatrics":"1","syncado":"0","introduction":"","text":""}
     */
    public String getPediatrics() {
        // Returns the stored JSON text unparsed, or "" when the source JSON had no such key.
        return pediatrics;
    }

    /**
     * @param pediatrics {"pediatrics":"1","syncado":"0","introduction":"","text":""}
     */
    public void setPediatrics(String pediatrics) {
        this.pediatrics = pediatrics;
    }

    /**
     * @return 医生
     */
    public String getUserType() {
        return userType;
    }

    /**
     * @param userType 医生
     */
    public void setUserType(String userType) {
        this.userType = userType;
    }

    /**
     * @return 真实姓名
     */
    public String getRealName() {
        return realName;
    }

    /**
     * @param realName 真实姓名
     */
    public void setRealName(String realName) {
        this.realName = realName;
    }

    /**
     * @return {"obstetrics":"0","gynecological":"1"}
     */
    public String getObstetrics() {
        return obstetrics;
    }

    /**
     * @param obstetrics {"obstetrics":"0","gynecological":"1"}
     */
    public void setObstetrics(String obstetrics) {
        this.obstetrics = obstetrics;
    }

    /**
     * @return 女
     */
    public String getSex() {
        return sex;
    }

    /**
     * @param sex 女
     */
    public void setSex(String sex) {
        this.sex = sex;
    }

    /**
     * @return 四川
     */
    public String getProvince() {
        return province;
    }

    /**
     * @param province 四川
     */
    public void setProvince(String province) {
        this.province = province;
    }

    /**
     * @return 奥科
     */
    public String getDept() {
        return dept;
    }

    /**
     * @param dept 奥科
     */
    public void setDept(String dept) {
        this.dept = dept;
    }

    /**
     * @return 76
     */
    public long getUserId() {
        // A value of 0 may mean the source lacked userId, which a caller cannot tell apart from a
        // real id of 0.
        return userId;
    }

    /**
     * @param userId 76
     */
    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * @return 四川成都
     */
    public String getDistrict() {
        return district;
    }

    /**
     * @param district 四川成都
     */
    public void setDistrict(String district) {
        this.district = district;
    }

    /**
     * @return 1
     */
    public String getFlag() {
        return flag;
    }

    /**
     * @param flag 1
     */
    public void setFlag(String flag) {
        this.flag = flag;
    }

    /**
     * @return {"academicAch":"0","resume":".","text":""}
     */
    public String getAcademicAch() {
        // Unparsed JSON text, like pediatrics and obstetrics.
        return academicAch;
    }

    /**
     * @param academicAch {"academicAch":"0","resume":".","text":""}
     */
    public void setAcademicAch(String academicAch) {
        this.academicAch = academicAch;
    }
}
