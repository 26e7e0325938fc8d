/*
 * Handles a tapped push notification. A logged-in user is sent to BidiContentActivity with the id
 * taken from the push extra and a "push" flag, and this screen finishes. Without a usable id it
 * shows an empty TextView. A user who is not logged in goes to login instead.
 */
package com.ym.bidi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 测试类。
 */
public class TestActivity extends AbstractActivity { 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (!checkLoginSession()) {
            toLoginActivity();
        }
        else {
	        TextView tv = new TextView(this); 
	        Intent intent = getIntent();
	        if (null != intent) {
	        	Bundle bundle = getIntent().getExtras();
	        	// The push extra is JSON whose "result" field is the content id. If parsing fails,
	        	// result keeps the raw extra string ("" when there is none).
	        	String result = bundle == null ? "" : bundle.getString(JPushInterface.EXTRA_EXTRA, "");
	        	try {
					result = new JSONObject(result).getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        	// Only a non-empty id opens the detail screen. The "push" flag goes in the same
	        	// bundle as the id.
	        	if(!result.equals("") && result!=null){
			        Intent i = new Intent();
			        Bundle b = new Bundle();
					b.putString("id", result);
					b.putString("flag", "push");
					i.putExtra("bundleID", b);
					i.setClass(this, BidiContentActivity.class);	//跳转到指定页面
	                startActivity(i);
	                // Finishing means Back from the detail screen does not return to this empty
	                // screen.
	                finish();
	        	}
	        }
	        addContentView(tv, new ViewGroup.LayoutParams(
	                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT)); 
        }
      }
}
