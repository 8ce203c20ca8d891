/*
 * Models one prescribed drug with a name, amount, take method and frequency, built either from a
 * JSON object or from four strings. getList turns the drugSuggestion array of a larger JSON
 * response into a list by building one Drug per element with the JSON constructor.
 */
package com.calbetor.client.bussiness.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* 药品 bean.
* */
public class Drug {
    private String name;
    private String number;//多少
    private String takeMethod;//服用方法
    private String frequency;//周期

    /**
     * JSON keys shared by the constructor and getList; changing one changes which key is read.
     */
    private static final String DRUG_LIST = "drugSuggestion";
    private static final String NAME_KEY = "name";
    private static final String NUMBER_KEY = "number";
    private static final String TAKE_METHOD_KEY = "takeMethod";
    private static final String FREQUENCY = "frequency";

    public Drug(JSONObject jsonObject) {
        name = jsonObject.optString(NAME_KEY);
        number = jsonObject.optString(NUMBER_KEY);
        takeMethod = jsonObject.optString(TAKE_METHOD_KEY);
        frequency = jsonObject.optString(FREQUENCY);

    }

    /**
     * Stores the arguments as given, without the empty-string defaults that the JSON constructor
     * applies.
     */
    public Drug(String name, String number, String takemethod, String frequency) {
        this.name = name;
        this.number = number;
        this.takeMethod = takemethod;
        this.frequency = frequency;
    }

    /**
     * Returns an empty list when drugSuggestion is absent, not an array, or empty, so callers can
     * iterate without a null check. getJSONObject throws JSONException if an element is not an
     * object, and the partly built list is then lost.
     */
    public static List<Drug> getList(JSONObject jsonObj) throws JSONException {
        List<Drug> drugList = new ArrayList<>();
        JSONArray jsonArray = jsonObj.optJSONArray(DRUG_LIST);
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                drugList.add(new Drug(json));
            }
            return drugList;
        }
        return drugList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTakeMethod() {
        return takeMethod;
    }

    public void setTakeMethod(String takeMethod) {
        this.takeMethod = takeMethod;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }
}
