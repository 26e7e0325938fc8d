/*
 * Takes a phone number for registration, checks its format locally, asks the server whether the
 * number can be used, and if so has the server send a verification code before opening the
 * code-entry screen. A click on the register button validates the input and posts to chkPhone.
 * Each JSON reply is wrapped in a Message under the key "info" and handed to a Handler.
 * ChkPhoneHandler calls gotoMessageChkPhone on success, and that method's sendInfo reply goes to
 * SendMessageHandler. The phone field is set on each click, and both later requests and the next
 * screen's "phone" extra read it.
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

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ym.bidi.R;
import com.ym.bidi.common.VolleyRequest;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterByPhoneActivity extends AbstractActivity implements
		View.OnClickListener {

	private EditText phoneEt;
	private Button registerBtn;

	/**
	 * Written on every register click before any request is built, so the later requests and the
	 * extra passed to the next screen always use the last number the user submitted.
	 */
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		this.setOverflowShowingAlways();

		phoneEt = (EditText) findViewById(R.id.register_phone_et);
		registerBtn = (Button) findViewById(R.id.register_btn);
		registerBtn.setOnClickListener(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_reg_email, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_reg_email:
			Intent intent = new Intent(RegisterByPhoneActivity.this,
					RegisterByEmailActivity.class);
			startActivity(intent);
			// Finishing removes this screen from the back stack, so backing out of email
			// registration does not return here.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * 强制展示overflow控件
	 */
	private void setOverflowShowingAlways() {
		// Reflection writes false into ViewConfiguration's private sHasPermanentMenuKey field. If
		// anything fails, such as the field not existing, the exception is printed and ignored,
		// and the menu keeps the platform's default layout.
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_btn:
			phone = phoneEt.getText().toString();
			// The keyboard is hidden whichever branch below runs.
			hideKeyboard();
			if (phone == null || "".equals(phone)) {
				Toast.makeText(this, getString(R.string.inputPhone),
						Toast.LENGTH_SHORT).show();
			} else if (!checkPhoneFormat(phone)) {
				Toast.makeText(this, getString(R.string.phone_format_error),
						Toast.LENGTH_SHORT).show();
			} else {
				// The request is built and queued from a new thread rather than from the click
				// handler itself.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Map<String, String> params = new HashMap<String, String>();
						params.put("phone", phone);
						RequestQueue mQueue = mainApp.getRequestQueue();
						VolleyRequest request = new VolleyRequest(
								Method.POST,
								"appAction!" + "chkPhone.action",
								params, new Response.Listener<JSONObject>() {
									@Override
									public void onResponse(JSONObject response) {
										// The reply travels as a string and is parsed again in the
										// handler. A Handler built with no arguments posts to the
										// looper of the thread running this listener.
										Message msg = new Message();
										Bundle data = new Bundle();
										data.putString("info",
												response.toString());
										msg.setData(data);
										ChkPhoneHandler chkPhoneHandler = new ChkPhoneHandler();
										chkPhoneHandler.sendMessage(msg);
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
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

	class ChkPhoneHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			String info = msg.getData().getString("info");
			try {
				JSONObject json = new JSONObject(info);
				// getString throws JSONException if "code" is missing, so a reply without it ends
				// in the same network toast as a nonzero code.
				String code = json.getString("code");
				// Only code "0" together with flag "0" goes on to send the verification code. For
				// example, {"code":"0","flag":"1"} shows phone_exception instead.
				if ("0".equals(code)) {
					String flag = json.getString("flag");
					if ("0".equals(flag)) {
						gotoMessageChkPhone();
					} else {
						Toast.makeText(
								RegisterByPhoneActivity.this,
								RegisterByPhoneActivity.this.getResources()
										.getString(R.string.phone_exception),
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

	/**
	 * 发送验证码，进入短信验证页
	 */
	private void gotoMessageChkPhone() {
		// Runs on the handler's thread and reuses the phone field that already passed the checks
		// in onClick.
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		RequestQueue mQueue = mainApp.getRequestQueue();
		VolleyRequest request = new VolleyRequest(Method.POST,
				"appAction!" + "sendInfo.action", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString("info", response.toString());
						msg.setData(data);
						SendMessageHandler sendMessageHandler = new SendMessageHandler();
						sendMessageHandler.sendMessage(msg);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						toastNetWorkException();
					}
				});
		mQueue.add(request);
		mQueue.cancelAll(this);
	}

	class SendMessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			String info = msg.getData().getString("info");
			try {
				JSONObject json = new JSONObject(info);
				String code = json.getString("code");
				// The flow advances only on code "0". The number goes out as the "phone" extra,
				// and this screen finishes so that back skips it.
				if ("0".equals(code)) {
					Intent intent = new Intent(RegisterByPhoneActivity.this,
							RegisterChkPhoneActivity.class);
					intent.putExtra("phone", phone);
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

	private boolean checkPhoneFormat(String phone) {
		// Accepts an optional leading 0, a two-digit prefix of 13, 14, 15, 17 or 18, and then
		// exactly eight digits. So 13812345678 and 013812345678 pass, while 16812345678 and
		// 1381234567 fail.
		String telRegex = "^0{0,1}(13[0-9]|14[0-9]|15[0-9]|17[0-9]|18[0-9])[0-9]{8}$";
		return phone.matches(telRegex);
	}

}
