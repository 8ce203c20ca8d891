/*
 * Holds one region label string, which is set and read only through its setter and getter.
 */
package com.calbetor.client.bussiness.bean;

public class DoctorRegion {

    private String regionInfo;//区域

    public String getRegionInfo() {
        return regionInfo;
    }

    public void setRegionInfo(String regionInfo) {
        this.regionInfo = regionInfo;
    }
}
