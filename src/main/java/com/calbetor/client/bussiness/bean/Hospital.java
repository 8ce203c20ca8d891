package com.calbetor.client.bussiness.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 医院 (医疗机构), kept locally. MId is the institution id and the key of the row.
 */
@Table(name = "hospital")
public class Hospital {

    @Column(name = "MId", isId = true, autoGen = false)
    private int mId;//医院(表)ID
    @Column(name = "MName")
    private String mName;//医院名称
    @Column(name = "MTypeCN")
    private String mTypeCN;//医院类型
    @Column(name = "image")
    private String image;//医院图片

    public Hospital() {
    }

    public int getMId() {
        return mId;
    }

    public String getMName() {
        return mName;
    }

    public String getMTypeCN() {
        return mTypeCN;
    }

    public String getImage() {
        return image;
    }
}
