/*
 * Holds one banner's name, start and end strings plus three URL lists, and moves it between JSON,
 * Parcel and list forms. The JSON constructor accepts two shapes. One is the feed shape with "all"
 * and "urls", where local file names are derived from the remote URLs. The other has "remoteUrls",
 * "localUrls" and "httpUrls", and is the shape toJson writes. Because toJson writes only the
 * second shape, a list saved with toJsonArray and read back with fromJsonArray goes through the
 * fallback branches and keeps its stored local names.
 */
package com.calbetor.client.phone.bussiness.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Banner implements Parcelable {

    public String name;
    public String start;
    public String end;
    public List<String> remoteUrls = new ArrayList<String>();
    public List<String> localUrls = new ArrayList<String>();
    public List<String> httpUrls = new ArrayList<String>();

    public Banner() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field. readStringList fills the lists already created by the field
     * initializers.
     */
    protected Banner(Parcel in) {
        name = in.readString();
        start = in.readString();
        end = in.readString();
        in.readStringList(remoteUrls);
        in.readStringList(localUrls);
        in.readStringList(httpUrls);
    }

    public static final Creator<Banner> CREATOR = new Creator<Banner>() {
        @Override
        public Banner createFromParcel(Parcel in) {
            return new Banner(in);
        }

        @Override
        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(start);
        dest.writeString(end);
        dest.writeStringList(remoteUrls);
        dest.writeStringList(localUrls);
        dest.writeStringList(httpUrls);
    }

    /**
     * optString yields an empty string rather than null for a missing key, so name, start and end
     * are never null after this constructor.
     */
    public Banner(JSONObject object) {
        name = object.optString("name");
        start = object.optString("start");
        end = object.optString("end");
        // When "all" is present it wins, and localUrls are built rather than read: start + name +
        // index + the URL's last four characters. Example: start "s", name "b" and URL ".../a.png"
        // at index 1 give "sb1.png". A URL shorter than four characters makes substring throw.
        JSONArray array = object.optJSONArray("all");
        JSONArray urlarray = object.optJSONArray("urls");

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String url = array.optString(i);
                remoteUrls.add(url);
                localUrls.add(start + name + i
                        + url.substring(url.length() - 4));
            }
        } else {
            array = object.optJSONArray("remoteUrls");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    remoteUrls.add(array.optString(i));
                }
            }
            array = object.optJSONArray("localUrls");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    localUrls.add(array.optString(i));
                }
            }
        }

        // The same preference applies here: "urls" is read when present, and "httpUrls" is the
        // fallback.
        if (urlarray != null) {
            for (int i = 0; i < urlarray.length(); i++) {
                String url = urlarray.optString(i);
                httpUrls.add(url);
            }
        } else {
            urlarray = object.optJSONArray("httpUrls");
            if (urlarray != null) {
                for (int i = 0; i < urlarray.length(); i++) {
                    httpUrls.add(urlarray.optString(i));
                }
            }
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("name", name);
        object.put("start", start);
        object.put("end", end);
        JSONArray array = new JSONArray();
        for (String url : remoteUrls) {
            array.put(url);
        }
        object.put("remoteUrls", array);
        array = new JSONArray();
        for (String local : localUrls) {
            array.put(local);
        }
        object.put("localUrls", array);
        array = new JSONArray();
        for (String url : httpUrls) {
            array.put(url);
        }
        object.put("httpUrls", array);
        return object;
    }

    /**
     * Returns null, not an empty array, for a null or empty list; a banner whose toJson throws is
     * left out silently.
     */
    public static JSONArray toJsonArray(List<Banner> banners) {
        JSONArray array = null;
        if (banners != null && !banners.isEmpty()) {
            array = new JSONArray();
            for (Banner banner : banners) {
                try {
                    array.put(banner.toJson());
                } catch (JSONException e) {
                }
            }
        }
        return array;
    }

    /**
     * Always returns a list, empty for empty or unparsable text; if an element is not an object,
     * parsing stops there and the banners read before it are kept.
     */
    public static List<Banner> fromJsonArray(String json) {
        List<Banner> list = new ArrayList<Banner>();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    list.add(new Banner(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
            }
        }
        return list;
    }
}
