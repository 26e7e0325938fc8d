/*
 * Registers a new account by email address in two server steps. onClick validates the entered
 * address and password, then posts the lowercased address to the availability check.
 * ChkEmailHandler reads that reply and, only when its flag is "0", calls regUserInfo, which posts
 * the address and password for registration. RegHandler then closes the progress message and, on
 * success, opens MainActivity and finishes this screen; the options menu switches to phone
 * registration instead.
 */
package com.ym.bidi.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ym.bidi.R;
import com.ym.bidi.common.VolleyRequest;
import com.ym.bidi.util.Util;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邮箱注册界面
 */
public class RegisterByEmailActivity extends AbstractActivity implements
		View.OnClickListener {

	private Button enterBtn;

	private EditText emailEt;

	private EditText pwdEt;

	/**
	 * Kept in fields at click time because the second request, sent later from ChkEmailHandler,
	 * reuses them.
	 */
	private String email;
	private String pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_email);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setOverflowShowingAlways();
		emailEt = (EditText) findViewById(R.id.email_et);
		pwdEt = (EditText) findViewById(R.id.pwd_et);
		enterBtn = (Button) findViewById(R.id.enter_btn);
		enterBtn.setOnClickListener(this);
	}

	/**
	 * Uses reflection to clear ViewConfiguration's private sHasPermanentMenuKey, so the action bar
	 * shows its overflow menu even on devices with a hardware menu key. Any failure is only
	 * printed.
	 */
	private void setOverflowShowingAlways() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			menuKeyField.setBoolean(config, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_reg_phone, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
		case R.id.menu_reg_phone:
			// Switching to phone registration finishes this screen, so the back button does not
			// return to it.
			Intent intent = new Intent(this, RegisterByPhoneActivity.class);
			startActivity(intent);
			finish();
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.enter_btn:
			email = emailEt.getText().toString();
			pwd = pwdEt.getText().toString();
			// Checks run in order and stop at the first failure, each with its own toast: missing
			// email, bad email format, missing password, then password length.
			if (email == null || "".equals(email)) {
				Toast.makeText(this, getString(R.string.inputEmail),
						Toast.LENGTH_SHORT).show();
			} else if (!Util.stringisEmail(email)) {
				Toast.makeText(this, getString(R.string.errorEmail),
						Toast.LENGTH_SHORT).show();
			} else if (pwd == null || "".equals(pwd)) {
				Toast.makeText(this, getString(R.string.inputPwd),
						Toast.LENGTH_SHORT).show();
			} else if (pwd.length() < 6 || pwd.length() > 16) {
				Toast.makeText(this, getString(R.string.inputPwdLength),
						Toast.LENGTH_SHORT).show();
			} else {
				hideKeyboard();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// 检查邮箱地址是否可用
						Map<String, String> params = new HashMap<String, String>();
						// Lowercased here and again in regUserInfo, so the address checked is the
						// same one registered.
						params.put("email", email.toLowerCase());
						RequestQueue mQueue = mainApp.getRequestQueue();
						VolleyRequest request = new VolleyRequest(
								Request.Method.POST, "appAction!chkEmail.action",
								params, new Response.Listener<JSONObject>() {
									@Override
									public void onResponse(JSONObject response) {
										Message msg = new Message();
										Bundle data = new Bundle();
										data.putString("info",
												response.toString());
										msg.setData(data);
										// A new handler is made for each reply, and the result is
										// dispatched to it as a message instead of being handled
										// inside the Volley callback.
										ChkEmailHandler chkEmailHandler = new ChkEmailHandler();
										chkEmailHandler.sendMessage(msg);
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(
											VolleyError error) {
										toastNetWorkException();
									}
								});
						mQueue.add(request);
						mQueue.cancelAll(this);
					}
				}).start();
				

			}
			break;
		}
	}

	class ChkEmailHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
	        String info = bundle.getString("info");
			try {
				JSONObject json = new JSONObject(info);
				String code = json.getString("code");
				// Only code "0" with flag "0" moves on to registration. Any other flag shows the
				// email_exception message, while any other code or an unparsable reply shows the
				// network error.
				if ("0".equals(code)) {
					String flag = json.getString("flag");
					if ("0".equals(flag)) {
						regUserInfo();
					} else {
						Toast.makeText(RegisterByEmailActivity.this,
								getString(R.string.email_exception),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					toastNetWorkException();
				}
			} catch (JSONException e) {
				toastNetWorkException();
			}
		}
	}

	private void regUserInfo() {
		// The progress message opened here is closed by RegHandler or by the error listener.
		startRequest("正在注册用户...");
		final Map<String, String> params = new HashMap<String, String>();
		params.put("email", email.toLowerCase());
		params.put("password", pwd);
		new Thread(new Runnable() {
			@Override
			public void run() {
				RequestQueue mQueue = mainApp.getRequestQueue();
				VolleyRequest request = new VolleyRequest(Request.Method.POST,
						"appAction!reg.action", params,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								Message msg = new Message();
								Bundle data = new Bundle();
								data.putString("info", response.toString());
								msg.setData(data);
								RegHandler regHandler = new RegHandler();
								regHandler.sendMessage(msg);
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								toastNetWorkException();
								endRequest();
							}
						});
				mQueue.add(request);
				mQueue.cancelAll(this);
			}
		}).start();
	}

	class RegHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Closed first so the progress message goes away whatever the reply says.
			endRequest();
			Bundle bundle = msg.getData();
	        String info = bundle.getString("info");
			try {
				JSONObject json = new JSONObject(info);
				String code = json.getString("code");
				if ("0".equals(code)) {
					// A code other than "0" shows the generic network message rather than a
					// registration-specific reason.
					Toast.makeText(mainApp,
							getString(R.string.success_email_reg),
							Toast.LENGTH_LONG).show();
					Intent intent = new Intent();
					intent.setClass(RegisterByEmailActivity.this,
							MainActivity.class);
					startActivity(intent);
					finish();
				} else {
					toastNetWorkException();
				}
			} catch (JSONException e) {
				toastNetWorkException();
			}
		}
	}

}
