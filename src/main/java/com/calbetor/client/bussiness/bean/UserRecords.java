package com.calbetor.client.bussiness.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 健康档案 (病历): one item of findUserHealthRecords.action. A record with an inputer was entered
 * by staff as checkup information. Passed between screens as a Parcelable.
 */
public class UserRecords implements Parcelable {

    private String seqId = "";
    private String content = "";
    private String createDate = "";//yyyy-MM-dd HH:mm:ss
    private String inputer = "";//录入人
    private String doctorId = "";
    private String doctorName = "";
    /**
     * Photo paths or URLs. The same list is handed out by getPhotos, so callers edit it in place.
     */
    private ArrayList<String> photos = new ArrayList<String>();

    /**
     * An empty record, as the add form starts from.
     */
    public UserRecords() {
    }

    /**
     * All keys are optional. "photo" is a JSON array of strings, or text holding one. The doctor
     * comes from "focusUser" {doctorId, doctorName}, the shape saveUserHealthRecords.action takes.
     */
    public UserRecords(JSONObject jsonObject) throws JSONException {
        seqId = jsonObject.optString("seqId");
        content = jsonObject.optString("content");
        createDate = jsonObject.optString("createDate");
        inputer = jsonObject.optString("inputer");
        JSONObject focusUser = jsonObject.optJSONObject("focusUser");
        if (focusUser != null) {
            doctorId = focusUser.optString("doctorId");
            doctorName = focusUser.optString("doctorName");
        }
        JSONArray photo = jsonObject.optJSONArray("photo");
        if (photo == null && jsonObject.optString("photo").startsWith("[")) {
            photo = new JSONArray(jsonObject.optString("photo"));
        }
        if (photo != null) {
            for (int i = 0; i < photo.length(); i++) {
                photos.add(photo.getString(i));
            }
        }
    }

    protected UserRecords(Parcel in) {
        seqId = in.readString();
        content = in.readString();
        createDate = in.readString();
        inputer = in.readString();
        doctorId = in.readString();
        doctorName = in.readString();
        in.readStringList(photos);
    }

    public static final Creator<UserRecords> CREATOR = new Creator<UserRecords>() {
        @Override
        public UserRecords createFromParcel(Parcel in) {
            return new UserRecords(in);
        }

        @Override
        public UserRecords[] newArray(int size) {
            return new UserRecords[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(seqId);
        dest.writeString(content);
        dest.writeString(createDate);
        dest.writeString(inputer);
        dest.writeString(doctorId);
        dest.writeString(doctorName);
        dest.writeStringList(photos);
    }

    public String getSeqId() {
        return seqId;
    }

    public String getContent() {
        return content;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getInputer() {
        return inputer;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public List<String> getPhotos() {
        return photos;
    }
}
