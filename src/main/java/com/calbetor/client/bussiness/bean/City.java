package com.calbetor.client.bussiness.bean;

/**
 * 城市或区县: one row of the region picker, a city or one of its areas.
 */
public class City {

    private String id;
    private String city;//名称

    public City() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
