/*
 * Holds a drug suggestion read from JSON and formats a one-line usage description from the
 * frequency, take method, dose and days.
 */
package com.calbetor.client.bussiness.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用药建议
 */

public class DrugSuggestion {

    private String frequency;//几天周期
    private String total;//多少
    private String number;//单次服用量
    private String days;//服用多久
    private String name;//药名
    private String takeMethod;//服用方法（途径）


    public DrugSuggestion(JSONObject jsonObject) throws JSONException {

        this.number=jsonObject.optString("number");
        this.name=jsonObject.optString("name");
        this.frequency=jsonObject.optString("frequency");
        this.days=jsonObject.optString("days");
        this.total=jsonObject.optString("total");
        this.takeMethod=jsonObject.optString("takeMethod");
    }

    /**
     * Returns total, not the per-dose number field.
     */
    public String getNumber () {
        return total;
    }

    public String getName () {
        return name;
    }

    /**
     * e.g. frequency "每日3次", takeMethod "口服", number "1片" and days "7" give "每日3次 ,口服,单次1片, 共7天";
     * absent keys leave empty segments.
     */
    public String getTakeMethod () {
        return frequency.concat(" ").concat(",")
                .concat(takeMethod+",").concat("单次"+number+",").concat(" 共").concat(days).concat("天");
    }

}
