/*
 * Wraps one allergic-drug tag; its name is fixed at construction.
 */
package com.calbetor.client.bussiness.bean;

/**
 * 过敏药物, 一个标签名
 */
public class AllergicDrug {

    private String name;

    public AllergicDrug(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
