/*
 * Carries one medical history entry name, set by the constructor and later read or replaced
 * through the getter and setter; nothing else is stored.
 */
package com.calbetor.client.bussiness.bean;

public class AddMedicalHistory {

    private String addMedicalHistoryName;

    public AddMedicalHistory(String addMedicalHistoryName) {
        this.addMedicalHistoryName = addMedicalHistoryName;
    }

    public String getAddMedicalHistoryName() {
        return addMedicalHistoryName;
    }

    public void setAddMedicalHistoryName(String addMedicalHistoryName) {
        this.addMedicalHistoryName = addMedicalHistoryName;
    }
}
