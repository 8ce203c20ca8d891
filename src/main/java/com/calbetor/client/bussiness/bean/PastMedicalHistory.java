/*
 * Wraps one past-history tag; its name is set once and only read.
 */
package com.calbetor.client.bussiness.bean;

/**
 * 既往病史, 一个标签名
 */
public class PastMedicalHistory {

    private String name;

    public PastMedicalHistory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
