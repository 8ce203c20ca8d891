package com.calbetor.client.bussiness.bean;

/**
 * 选购药品: a drug offered for purchase and its price as text.
 */
public class SelectPurchase {

    private String drugName;//药品名称
    private String price;//价格

    public SelectPurchase() {
    }

    public String getDrugName() {
        return drugName;
    }

    public void setDrugName(String drugName) {
        this.drugName = drugName;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
