package com.calbetor.client.phone.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Province, city and district data for the place wheels, read from the asset
 * {@value #ASSET}: a JSON array of {"name", "city": [{"name", "area": [{"id", "name"}]}]}. A
 * district's id is its key in the street data (streetsJson.json). City names are the keys of the
 * district maps, so they must be unique across provinces.
 */
public class SelectAddressUtil {
    private static final String ASSET = "province_city_area.json";

    /** Province names in wheel order. */
    public static String[] mProvinceDatas;
    /** Province name to its city names. */
    public static Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
    /** City name to its district names. */
    public static Map<String, String[]> mAreaDatasMap = new HashMap<String, String[]>();
    /** City name to its district ids, in the order of mAreaDatasMap's names. */
    public static Map<String, String[]> mAreaIdMap = new HashMap<String, String[]>();

    /**
     * Reads the asset on the first call; later calls keep what was read. If the asset cannot be
     * read, the fields stay empty and the next call tries again.
     */
    public static synchronized void initJsonData(Context context) {
        if (mProvinceDatas != null) {
            return;
        }
        try {
            InputStream is = context.getAssets().open(ASSET);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            is.close();
            JSONArray provinces = new JSONArray(out.toString("utf-8"));
            String[] provinceNames = new String[provinces.length()];
            for (int p = 0; p < provinces.length(); p++) {
                JSONObject province = provinces.getJSONObject(p);
                provinceNames[p] = province.getString("name");
                JSONArray cities = province.getJSONArray("city");
                String[] cityNames = new String[cities.length()];
                for (int c = 0; c < cities.length(); c++) {
                    JSONObject city = cities.getJSONObject(c);
                    cityNames[c] = city.getString("name");
                    JSONArray areas = city.getJSONArray("area");
                    String[] areaNames = new String[areas.length()];
                    String[] areaIds = new String[areas.length()];
                    for (int a = 0; a < areas.length(); a++) {
                        areaNames[a] = areas.getJSONObject(a).getString("name");
                        areaIds[a] = areas.getJSONObject(a).getString("id");
                    }
                    mAreaDatasMap.put(cityNames[c], areaNames);
                    mAreaIdMap.put(cityNames[c], areaIds);
                }
                mCitisDatasMap.put(provinceNames[p], cityNames);
            }
            mProvinceDatas = provinceNames;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
