/*
 * Builds the push tag set from a subscription switch and a comma list of province ids, taken from
 * saved preferences, a login JSON or a list of chosen maps. All three paths call setTags, which
 * calls JPushInterface.setTags even when the set is empty, so the device's tags are set again on
 * every call.
 */
package com.ym.bidi.common;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 极光推送标签：区域订阅开启（areaInstall 为 "0"）时，标签为所订阅省份的ID（installProvince，
 * 以逗号分隔，只取 regions 中有的ID）；关闭时不设标签。
 */
public class JPushSetting {

	/** 用本地保存的用户信息设置标签 */
	public void myProvincePush(SharedPreferences sp, Context context,
			List<Map<String, String>> regions) {
		setTags(context, sp.getString("areaInstall", ""),
				sp.getString("installProvince", ""), regions);
	}

	/** 用登录返回的用户信息设置标签 */
	public void myProvincePush(JSONObject json, Context context,
			List<Map<String, String>> regions) {
		// optString returns "" for a missing key, which counts as the switch being off.
		setTags(context, json.optString("areaInstall"),
				json.optString("installProvince"), regions);
	}

	/** 用已选省份设置标签，开关取本地保存的 areaInstall */
	public void setProvincePush(Context context,
			List<Map<String, String>> selected, List<Map<String, String>> all) {
		StringBuilder ids = new StringBuilder();
		for (Map<String, String> map : selected) {
			// The leading comma yields an empty first piece after split, which matches no region
			// whose id is non-empty; for example, ids 11 and 31 give ",11,31".
			ids.append(',').append(map.get("id"));
		}
		String areaInstall = context.getSharedPreferences("userMessage",
				Context.MODE_PRIVATE).getString("areaInstall", "");
		setTags(context, areaInstall, ids.toString(), all);
	}

	private void setTags(Context context, String areaInstall,
			String installProvince, List<Map<String, String>> regions) {
		Set<String> tags = new HashSet<String>();
		if ("0".equals(areaInstall)) {
			Set<String> ids = new HashSet<String>();
			// trim accepts lists like "11, 31", and an empty string splits into a single empty
			// piece.
			for (String id : installProvince.split(",")) {
				ids.add(id.trim());
			}
			for (Map<String, String> region : regions) {
				// Only ids present in regions become tags, so ids unknown to the saved province
				// list are dropped.
				if (ids.contains(region.get("id"))) {
					tags.add(region.get("id"));
				}
			}
		}
		JPushInterface.setTags(context, tags);
	}
}
