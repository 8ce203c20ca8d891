package com.calbetor.client.bussiness.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邀请记录: one user registered through my invitation (getMyExtension.action, type 2).
 */
public class InvitationRecord {

    private long userId;
    private String headUrl;//头像
    private String realName;
    private String mobile;
    private String createDate;//注册时间

    /**
     * userId is required. The head image comes from the key "head", as in User; the other keys
     * default to "".
     */
    public InvitationRecord(JSONObject jsonObject) throws JSONException {
        userId = jsonObject.getLong("userId");
        headUrl = jsonObject.optString("head");
        realName = jsonObject.optString("realName");
        mobile = jsonObject.optString("mobile");
        createDate = jsonObject.optString("createDate");
    }

    public long getUserId() {
        return userId;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public String getRealName() {
        return realName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getCreateDate() {
        return createDate;
    }
}
