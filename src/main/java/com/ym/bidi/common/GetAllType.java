/*
 * Reads the type lists that DBService saved in its preferences file as JSON arrays of objects, and
 * turns each one into a list of string maps. Every call parses again and builds new maps, so
 * callers may change what they get back, as getSelectProvince does when it adds "flag". getRegion
 * returns the same data as getProvince.
 */
package com.ym.bidi.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.ym.bidi.services.DBService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 读取DBService保存的类型列表，没有保存时为空列表
 */
public class GetAllType {

	private SharedPreferences sp;

	public GetAllType(Context context) {
		sp = context.getSharedPreferences(DBService.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 省份：id, name, regionName
	 */
	public List<Map<String, String>> getProvince() {
		return getList("province");
	}

	public List<Map<String, String>> getBidType() {
		return getList("bidType");
	}

	public List<Map<String, String>> getInfoType() {
		return getList("infoType");
	}

	public List<Map<String, String>> getArticleType() {
		return getList("articleType");
	}

	/**
	 * 推送区域，与省份相同
	 */
	public List<Map<String, String>> getRegion() {
		return getProvince();
	}

	/**
	 * 所有省份，flag为"1"表示id在ids（逗号分隔）中，否则为"0"
	 */
	public List<Map<String, String>> getSelectProvince(String ids) {
		// The commas on both sides make the match exact. For ids "1,12" the string is ",1,12,", so
		// id "2" looks for ",2," and is not selected, while "12" finds ",12," and is.
		String selected = "," + (ids == null ? "" : ids) + ",";
		List<Map<String, String>> list = getProvince();
		for (Map<String, String> map : list) {
			if (selected.contains("," + map.get("id") + ",")) {
				map.put("flag", "1");
			} else {
				map.put("flag", "0");
			}
		}
		return list;
	}

	private List<Map<String, String>> getList(String type) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			// A missing key parses as "[]" and gives an empty list.
			JSONArray array = new JSONArray(sp.getString(type, "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				Iterator<String> keys = json.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// getString turns numbers into text, so an id of 3 becomes "3".
					map.put(key, json.getString(key));
				}
				list.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
