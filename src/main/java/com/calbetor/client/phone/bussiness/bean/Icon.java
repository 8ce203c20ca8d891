package com.calbetor.client.phone.bussiness.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A set of home icons valid from start to end. Its images are cached in the directory localUrl
 * (under the cache dir), each under the last path segment of its remote URL.
 */
public class Icon {

    public String name;
    public String start;
    public String end;
    public String localUrl;
    public List<String> remoteUrls = new ArrayList<String>();

    /**
     * Reads the server form ("all" holds the image URLs; the directory is start + name) or the
     * stored form written by toJson.
     */
    public Icon(JSONObject object) {
        name = object.optString("name");
        start = object.optString("start");
        end = object.optString("end");
        JSONArray array = object.optJSONArray("all");
        if (array != null) {
            localUrl = start + name;
        } else {
            localUrl = object.optString("localUrl");
            array = object.optJSONArray("remoteUrls");
        }
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                remoteUrls.add(array.optString(i));
            }
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("name", name);
        object.put("start", start);
        object.put("end", end);
        object.put("localUrl", localUrl);
        object.put("remoteUrls", new JSONArray(remoteUrls));
        return object;
    }

    public static JSONArray toJsonArray(List<Icon> icons) {
        JSONArray array = new JSONArray();
        for (Icon icon : icons) {
            try {
                array.put(icon.toJson());
            } catch (JSONException e) {
            }
        }
        return array;
    }

    /**
     * Never returns null.
     */
    public static List<Icon> fromJsonArray(String json) {
        List<Icon> list = new ArrayList<Icon>();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    list.add(new Icon(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
            }
        }
        return list;
    }
}
