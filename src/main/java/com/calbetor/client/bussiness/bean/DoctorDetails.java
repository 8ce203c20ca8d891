package com.calbetor.client.bussiness.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 咨询过的医生. One local row per doctor: doctorId is the key, so saving the same doctor again
 * replaces its row.
 */
@Table(name = "doctor_details")
public class DoctorDetails implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "doctorId", isId = true, autoGen = false)
    private int doctorId;
    @Column(name = "headImage")
    private String headImage;
    @Column(name = "realName")
    private String realName;

    public DoctorDetails() {
    }

    /**
     * Copies id, head image and real name of a doctor fetched from the server.
     */
    public DoctorDetails(Doctor doctor) throws JSONException {
        doctorId = doctor.getId();
        headImage = doctor.getHeadImage();
        realName = doctor.getRealName();
    }

    public int getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(int doctorId) {
        this.doctorId = doctorId;
    }

    public String getHeadImage() {
        return headImage;
    }

    public void setHeadImage(String headImage) {
        this.headImage = headImage;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }
}
