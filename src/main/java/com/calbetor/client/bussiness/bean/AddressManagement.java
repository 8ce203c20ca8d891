/*
 * Holds one delivery address as a row of the local address_management table, mapped column by
 * column through the xUtils annotations. The default constructor and setters let the ORM and the
 * address form fill it, and the getters read it back. The region is split into province, city,
 * district and street, with the rest kept in the detailed place.
 */
package com.calbetor.client.bussiness.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 收货地址, kept in the local database only.
 */
@Table(name = "address_management")
public class AddressManagement {

    /**
     * The row key carries no autoGen=false, so the database numbers it. There is no setter, so it
     * reads 0 until the ORM fills it from a stored row.
     */
    @Column(name = "id", isId = true)
    private int id;
    @Column(name = "name")
    private String name;//收货人
    @Column(name = "mobile")
    private String mobile;//联系电话
    @Column(name = "province")
    private String province;
    @Column(name = "city")
    private String city;
    @Column(name = "district")
    private String district;
    @Column(name = "street")
    private String street;
    @Column(name = "detailed_place")
    private String detailed_place;//详细地址

    public AddressManagement() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getDetailed_place() {
        return detailed_place;
    }

    public void setDetailed_place(String detailed_place) {
        this.detailed_place = detailed_place;
    }
}
