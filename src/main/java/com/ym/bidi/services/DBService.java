/*
 * A started service that posts an empty form to the getAllType action through the app's shared
 * queue. When the reply carries code "0", it stores the province, bidType, infoType and
 * articleType arrays as JSON strings in the "allType" preferences. The service stops itself after
 * either the reply or an error, so every start makes exactly one request.
 */
package com.ym.bidi.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ym.bidi.common.MainApplication;
import com.ym.bidi.common.VolleyRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从服务器获取省份、招标类型、信息类型、文章类型，保存到本地（GetAllType读取）
 */
public class DBService extends Service {

	public static final String PREFS_NAME = "allType";
	public static final String[] TYPES = { "province", "bidType", "infoType", "articleType" };

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		RequestQueue mQueue = MainApplication.getInstance().getRequestQueue();
		VolleyRequest request = new VolleyRequest(Request.Method.POST,
				"inforAppAction!getAllType.action", new HashMap<String, String>(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						saveTypes(response);
						stopSelf();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("DBService", "getAllType", error);
						stopSelf();
					}
				});
		mQueue.add(request);
		// START_NOT_STICKY: if the process dies before the reply arrives, Android does not
		// recreate the service, and the lists are fetched again only on the next explicit start.
		return START_NOT_STICKY;
	}

	private void saveTypes(JSONObject json) {
		try {
			// Any other code leaves the stored lists untouched, so a failed refresh keeps the
			// previously saved values.
			if (!"0".equals(json.getString("code"))) {
				return;
			}
			SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
			for (String type : TYPES) {
				// A missing array makes getJSONArray throw before commit is reached, so nothing
				// from that reply is written; the four types are saved together or not at all.
				editor.putString(type, json.getJSONArray(type).toString());
			}
			// commit writes synchronously, so the values are on disk before stopSelf runs.
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
