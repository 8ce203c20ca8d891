/*
 * Holds one department label string with no parsing; set it through setDeptInfo before reading it.
 */
package com.calbetor.client.bussiness.bean;

public class DoctorDepartment {

    private String deptInfo;//科室

    public String getDeptInfo() {
        return deptInfo;
    }

    public void setDeptInfo(String deptInfo) {
        this.deptInfo = deptInfo;
    }
}
