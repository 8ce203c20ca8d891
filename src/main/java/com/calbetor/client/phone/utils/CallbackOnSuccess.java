/*
 * Ends a list view's refresh as a success, then takes the "List" array from a response, returning
 * null when the response is null or has no non-empty "List" array.
 */
package com.calbetor.client.phone.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import zrc.widget.ZrcListView;

public class CallbackOnSuccess {

	public static JSONArray judge(ZrcListView listView, JSONObject json){
		// Runs before any check, so even a null response marks the refresh as successful.
		listView.setRefreshSuccess();
		JSONArray json_List;
		if (json == null) {
			return null;
		} else {

			if (json.toString().contains("List")) {
				json_List = json.optJSONArray("List");
				if (json_List==null) {
					return null;
				}else {
					if (json_List.toString().equals("")) {
						return null;    
					} else{
						if(json_List.length()==0){
							return null;
						}
					}
				}

			}else{
				return null;

			}
		}
		return json_List;
	}
}
