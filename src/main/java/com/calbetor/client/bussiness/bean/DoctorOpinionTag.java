/*
 * Stores a doctor's tag counts, one long for each fixed tag key plus a free-text otherTag. The
 * same class serves as a JSON-parsed bean and as a database row through the xUtils @Column
 * mappings, and each field's column name matches its JSON key. It implements Serializable.
 */
package com.calbetor.client.bussiness.bean;

import java.io.Serializable;

import org.json.JSONObject;
import org.xutils.db.annotation.Column;

/**
 * 我的医生观点标签
 */

public class DoctorOpinionTag implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Marked as the row id column. The JSON constructor never sets it, so it stays 0 until setId
     * is called.
     */
    @Column(name = "id", isId = true)
    private int id;
    @Column(name = "qqyh")
    public long qqyh;
    @Column(name = "zyrz")
    public long zyrz;
    @Column(name = "jdbxx")
    public long jdbxx;
    @Column(name = "otherTag")
    public String otherTag;//其他标签
    @Column(name = "kznx")
    public long kznx;
    @Column(name = "bzbd")
    public long bzbd;
    @Column(name = "hybz")
    public long hybz;

    /**
     * Empty constructor that leaves every count at 0 and otherTag null, for building an instance
     * without JSON.
     */
    public DoctorOpinionTag() {
    }

    /**
     * optLong gives 0 for any missing tag key and optString gives empty text, so a partial object
     * never throws.
     */
    public DoctorOpinionTag(JSONObject jsonObject) {
        this.qqyh = jsonObject.optLong("qqyh");
        this.zyrz = jsonObject.optLong("zyrz");
        this.jdbxx = jsonObject.optLong("jdbxx");
        this.otherTag = jsonObject.optString("otherTag");
        this.kznx = jsonObject.optLong("kznx");
        this.bzbd = jsonObject.optLong("bzbd");
        this.hybz = jsonObject.optLong("hybz");
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getQqyh() {
        return qqyh;
    }

    public void setQqyh(long qqyh) {
        this.qqyh = qqyh;
    }

    public long getZyrz() {
        return zyrz;
    }

    public void setZyrz(long zyrz) {
        this.zyrz = zyrz;
    }

    public long getJdbxx() {
        return jdbxx;
    }

    public void setJdbxx(long jdbxx) {
        this.jdbxx = jdbxx;
    }

    public String getOtherTag() {
        return otherTag;
    }

    public void setOtherTag(String otherTag) {
        this.otherTag = otherTag;
    }

    public long getKznx() {
        return kznx;
    }

    public void setKznx(long kznx) {
        this.kznx = kznx;
    }

    public long getBzbd() {
        return bzbd;
    }

    public void setBzbd(long bzbd) {
        this.bzbd = bzbd;
    }

    public long getHybz() {
        return hybz;
    }

    public void setHybz(long hybz) {
        this.hybz = hybz;
    }
}
