/*
 * Keeps one screening name passed to the constructor; the field and its accessors use the spelling
 * screeingName.
 */
package com.calbetor.client.bussiness.bean;

public class Screening {

    private String screeingName;

    public Screening(String screeningName) {
        screeingName = screeningName;
    }

    public String getScreeingName() {
        return screeingName;
    }

    public void setScreeingName(String screeingName) {
        this.screeingName = screeingName;
    }
}
