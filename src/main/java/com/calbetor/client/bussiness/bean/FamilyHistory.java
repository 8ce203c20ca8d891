/*
 * Wraps one family-history tag; the name is set once, with no setter.
 */
package com.calbetor.client.bussiness.bean;

/**
 * 家族病史, 一个标签名
 */
public class FamilyHistory {

    private String name;

    public FamilyHistory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
