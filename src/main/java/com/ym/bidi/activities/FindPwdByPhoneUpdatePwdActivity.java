/*
 * Last step of phone recovery: sets a new password for the number passed in the "phone" extra. The
 * checkbox switches the password field between masked and visible text. Pressing the button checks
 * that the password is present and 6 to 16 characters long. A thread then queues the updatePwd
 * request. UpdatePwdHandler reacts to code "0" by clearing the stored user data and opening the
 * login screen.
 */
package com.ym.bidi.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ym.bidi.R;
import com.ym.bidi.common.VolleyRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPwdByPhoneUpdatePwdActivity extends AbstractActivity
		implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private EditText pwdEt;
	private CheckBox showPwdCb;
	private Button enterBtn;
	/**
	 * Set in onClick just before the request, so it always holds the value that was validated.
	 */
	private String pwd;
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_pwd);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		pwdEt = (EditText) findViewById(R.id.pwd_et);
		showPwdCb = (CheckBox) findViewById(R.id.show_pwd_cb);
		enterBtn = (Button) findViewById(R.id.enter_btn);
		showPwdCb.setOnCheckedChangeListener(this);
		enterBtn.setOnClickListener(this);
		Intent intent = getIntent();
		// May be null if the extra is missing; it is put into the request as is.
		phone = intent.getStringExtra("phone");
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both types keep TYPE_CLASS_TEXT and differ only in the variation, so only visibility
		// changes, not the keyboard class.
		if (isChecked) {
			pwdEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			pwdEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.enter_btn:
			pwd = pwdEt.getText().toString();
			if (pwd == null || "".equals(pwd)) {
				Toast.makeText(this, getString(R.string.pwd_null_error), Toast.LENGTH_SHORT).show();
			} else {
				// Length bounds are inclusive: "abcdef" (6) and a 16-character value pass, while 5
				// or 17 characters show the length message.
				if (pwd.length() < 6 || pwd.length() > 16) {
					Toast.makeText(this, getString(R.string.inputPwdLength), Toast.LENGTH_SHORT).show();
				} else {
					// Built on the UI thread and declared final so the Runnable can capture it;
					// the thread only builds and enqueues the request.
					final Map<String, String> params = new HashMap<String, String>();
					params.put("phone", phone);
					params.put("password", pwd);
					new Thread(new Runnable() {
						@Override
						public void run() {
							RequestQueue mQueue = mainApp.getRequestQueue();
							VolleyRequest request = new VolleyRequest(Request.Method.POST, "appAction!updatePwd.action", params, new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									Message msg = new Message();
									Bundle data = new Bundle();
									data.putString("info", response.toString());
									msg.setData(data);
									UpdatePwdHandler updatePwdHandler = new UpdatePwdHandler();
									updatePwdHandler.sendMessage(msg);
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									//网络繁忙，稍后重试
									toastNetWorkException();
								}
							});
							mQueue.add(request);
							mQueue.cancelAll(this);
						}
					}).start();
				}
			}
			break;
		}
	}
	
	/**
	 * On code "0" it confirms the change, wipes every key in the "userMessage" preferences so no
	 * old login data remains, and opens the login screen without finishing this one. Other codes
	 * and unparseable replies show the network-busy toast.
	 */
	class UpdatePwdHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			String info = msg.getData().getString("info");
			try {
				JSONObject json = new JSONObject(info);
				String code = json.getString("code");
				//成功
				if ("0".equals(code)) {
					Toast.makeText(FindPwdByPhoneUpdatePwdActivity.this, getString(R.string.successChangePwd), Toast.LENGTH_SHORT).show();
					SharedPreferences sp = getSharedPreferences("userMessage", MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.clear();
					editor.commit();
					Intent intent = new Intent();
					intent.setClass(FindPwdByPhoneUpdatePwdActivity.this, LoginActivity.class);
					startActivity(intent);
				} else {
					//网络繁忙，稍后重试
					toastNetWorkException();
				}
			} catch (JSONException e) {
				//网络繁忙，稍后重试
				toastNetWorkException();
			}
		}
	}
}
