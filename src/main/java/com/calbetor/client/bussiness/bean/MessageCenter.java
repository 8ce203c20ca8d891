package com.calbetor.client.bussiness.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息: one item of queryUserLetters.action. msgType is "pays" (relateId is the payId of the
 * unpaid bill), "sysMessage" or "dcmsg" (sent by the doctor sendUserRealName).
 */
public class MessageCenter {

    private int seqId;
    private String msgType;
    private String content;
    private String createDate;
    private String sendUserRealName;
    private String sendUserHead;
    private String relateId;

    /**
     * seqId is required; the other keys default to "".
     */
    public MessageCenter(JSONObject jsonObject) throws JSONException {
        seqId = jsonObject.getInt("seqId");
        msgType = jsonObject.optString("msgType");
        content = jsonObject.optString("content");
        createDate = jsonObject.optString("createDate");
        sendUserRealName = jsonObject.optString("sendUserRealName");
        sendUserHead = jsonObject.optString("sendUserHead");
        relateId = jsonObject.optString("relateId");
    }

    public int getSeqId() {
        return seqId;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getContent() {
        return content;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getSendUserRealName() {
        return sendUserRealName;
    }

    public String getSendUserHead() {
        return sendUserHead;
    }

    public String getRelateId() {
        return relateId;
    }
}
