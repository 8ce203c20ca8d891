/*
 * Keeps one health-history tag as a row of the tag table with four text columns: drug allergy,
 * past history, family history and allergy items. Both constructors choose the column to fill by a
 * type code from 0 to 3; the JSON constructor leaves the other columns null, while the text
 * constructor sets them to empty strings.
 */
package com.calbetor.client.bussiness.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "tag")
public class Tag implements Serializable {
    private static final long serialVersionUID = 4366923856977251816L;

    @Column(name = "id", isId = true)
    private int id;
    /**
     * Every column starts as null, so any column a constructor does not touch is stored as null.
     */
    @Column(name = "drugAllergy")
    private String drugAllergyName = null;
    @Column(name = "pastHistory")
    private String pastHistoryName = null;
    @Column(name = "familyHistory")
    private String familyHistoryName = null;
    @Column(name = "allergyItems")//过敏物品
    private String allergyItemsName = null;

    public Tag() {
    }

    /**
     * Type 0 reads key "drugAllergy", 1 reads "pastHistory", 2 reads "familyHistoryName" and 3
     * reads "otherAllergy" into the allergyItems column. A missing key gives "", and a type
     * outside 0 to 3 leaves all four columns null.
     */
    public Tag(JSONObject tag, int type) throws JSONException {
        if (type == 0) {
            this.drugAllergyName = tag.optString("drugAllergy");
        }
        if (type == 1) {
            this.pastHistoryName = tag.optString("pastHistory");
        }
        if (type == 2) {
            this.familyHistoryName = tag.optString("familyHistoryName");
        }
        if (type == 3) {
            this.allergyItemsName = tag.optString("otherAllergy");
        }
    }

    /**
     * For example Tag("penicillin", 0) gives drugAllergyName "penicillin" and "" in the three
     * other columns; a type outside 0 to 3 leaves all four null.
     */
    public Tag(String detailsName, int type) throws JSONException {
        if (type == 0) {
            this.drugAllergyName = detailsName;
            this.pastHistoryName = "";
            this.familyHistoryName = "";
            this.allergyItemsName = "";
        }
        if (type == 1) {
            this.drugAllergyName = "";
            this.pastHistoryName = detailsName;
            this.familyHistoryName = "";
            this.allergyItemsName = "";
        }
        if (type == 2) {
            this.drugAllergyName = "";
            this.pastHistoryName = "";
            this.familyHistoryName = detailsName;
            this.allergyItemsName = "";
        }
        if (type == 3) {
            this.drugAllergyName = "";
            this.pastHistoryName = "";
            this.familyHistoryName = "";
            this.allergyItemsName = detailsName;
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDrugAllergyName() {
        return drugAllergyName;
    }

    public void setDrugAllergyName(String drugAllergyName) {
        this.drugAllergyName = drugAllergyName;
    }

    public String getPastHistoryName() {
        return pastHistoryName;
    }

    public void setPastHistoryName(String pastHistoryName) {
        this.pastHistoryName = pastHistoryName;
    }

    public String getFamilyHistoryName() {
        return familyHistoryName;
    }

    public void setFamilyHistoryName(String familyHistoryName) {
        this.familyHistoryName = familyHistoryName;
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public String getAllergyItemsName() {
        return allergyItemsName;
    }

    public void setAllergyItemsName(String allergyItemsName) {
        this.allergyItemsName = allergyItemsName;
    }


}
