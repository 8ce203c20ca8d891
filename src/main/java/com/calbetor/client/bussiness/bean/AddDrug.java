/*
 * Wraps a single drug name string given at construction, which can be read and replaced through
 * its getter and setter.
 */
package com.calbetor.client.bussiness.bean;

public class AddDrug {

    private String addDrugName;

    public AddDrug(String addDrugName) {
        this.addDrugName = addDrugName;
    }

    public String getAddDrugName() {
        return addDrugName;
    }

    public void setAddDrugName(String addDrugName) {
        this.addDrugName = addDrugName;
    }
}
