/*
 * Final registration step: takes a password for the number received as the "phone" extra and posts
 * both to reg. On success it saves the returned profile in the private "userMessage" preferences
 * and opens UserInforActivity. A click checks the password length, shows a progress prompt with
 * startRequest, and queues the request from a new thread. The reply string goes to RegHandler,
 * which calls endRequest before anything else, and the error listener also calls endRequest, so
 * both outcomes close the prompt.
 */
package com.ym.bidi.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ym.bidi.R;
import com.ym.bidi.common.VolleyRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPwdActivity extends AbstractActivity implements
		View.OnClickListener {

	/**
	 * Set once in onCreate from the intent and read when the request parameters are built.
	 */
	private String phone;

	private String pwd;

	private EditText pwdEt;
	private Button enterBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_pwd);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);

		pwdEt = (EditText) findViewById(R.id.pwd_et);
		enterBtn = (Button) findViewById(R.id.enter_btn);
		enterBtn.setOnClickListener(this);

		phone = getIntent().getStringExtra("phone");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.enter_btn:
			pwd = pwdEt.getText().toString();
			if (pwd == null || "".equals(pwd)) {
				Toast.makeText(this, getString(R.string.inputPwd),
						Toast.LENGTH_SHORT).show();
			} else if (pwd.length() < 6 || pwd.length() > 16) {
				Toast.makeText(this, getString(R.string.inputPwdLength),
						Toast.LENGTH_SHORT).show();
			} else {
				startRequest("正在注册...");
				new Thread(new Runnable() {
					@Override
					public void run() {
						Map<String, String> params = new HashMap<String, String>();
						params.put("phone", phone);
						params.put("password", pwd);
						RequestQueue mQueue = mainApp.getRequestQueue();
						VolleyRequest request = new VolleyRequest(
								Method.POST,
								"appAction!"
										+ "reg.action", params,
								new Response.Listener<JSONObject>() {
									@Override
									public void onResponse(JSONObject response) {
										Message msg = new Message();
										Bundle data = new Bundle();
										data.putString("info",
												response.toString());
										msg.setData(data);
										RegHandler handler = new RegHandler();
										handler.sendMessage(msg);
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										endRequest();
										toastNetWorkException();
									}
								});
						mQueue.add(request);
						mQueue.cancelAll(this);
					}
				}).start();
			}
			break;
		default:
			break;
		}
	}

	class RegHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Runs first, so the progress prompt closes on every path, including a reply that
			// fails to parse.
			endRequest();
			String info = msg.getData().getString("info");
			try {
				JSONObject json = new JSONObject(info);
				String code = json.getString("code");
				if ("0".equals(code)) {
					SharedPreferences sp = getSharedPreferences("userMessage",
							Context.MODE_PRIVATE);
					Editor editor = sp.edit();
					// upcId is required: if it is missing, getString throws before commit, nothing
					// is saved, and the network toast appears. isNull is true for an absent key
					// and for a JSON null, so those optional fields are skipped and any value
					// already stored under that key stays.
					editor.putString("upcId", json.getString("upcId"));
					if (!json.isNull("userName")) {
						editor.putString("userName",
								json.getString("userName"));
					}
					if (!json.isNull("orgName")) {
						editor.putString("orgName", json.getString("orgName"));
					}
					if (!json.isNull("email")) {
						editor.putString("email", json.getString("email"));
					}
					if (!json.isNull("phone")) {
						editor.putString("phone", json.getString("phone"));
					}
					if (!json.isNull("flag")) {
						editor.putString("flag", json.getString("flag"));
					}
					if (!json.isNull("province")) {
						editor.putString("province", json.getString("province"));
					}
					if (!json.isNull("installProvince")) {
						editor.putString("installProvince",
								json.getString("installProvince"));
					}
					if (!json.isNull("areaInstall")) {
						editor.putString("areaInstall",
								json.getString("areaInstall"));
					}
					if (!json.isNull("install")) {
						editor.putString("install", json.getString("install"));
					}
					if (!json.isNull("installTime")) {
						editor.putString("installTime",
								json.getString("installTime"));
					}
					if (!json.isNull("lastLoginValue")) {
						editor.putString("lastLoginValue",
								json.getString("lastLoginValue"));
					}
					if (!json.isNull("validDate")) {
						editor.putString("validDate",
								json.getString("validDate"));
					}
					if (!json.isNull("addTime")) {
						// The server's addTime value is stored under the key addDate.
						editor.putString("addDate", json.getString("addTime"));
					}
					// commit writes to storage synchronously, so the values are saved before
					// UserInforActivity is started.
					editor.commit();
					Intent intent = new Intent();
					intent.setClass(RegisterPwdActivity.this,
							UserInforActivity.class);
					// Unlike the earlier steps' success paths, this screen is not finished after
					// the next one opens.
					startActivity(intent);
				} else {
					toastNetWorkException();
				}
			} catch (JSONException e) {
				toastNetWorkException();
			}
		}
	}

}
