/*
 * Login screen that prefills the account box from stored user details, checks that account and
 * password are non-empty, and posts them to the server. The request is built and queued on a new
 * worker thread, and its success callback wraps the JSON text in a Message for LoginHandler. On
 * code "0" the handler replaces the "userMessage" preferences with the returned profile, sets up
 * push for the user's province, opens MainActivity and finishes this screen. The other two links
 * open the password-recovery and phone-registration screens.
 */
package com.ym.bidi.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ym.bidi.R;
import com.ym.bidi.common.GetAllType;
import com.ym.bidi.common.JPushSetting;
import com.ym.bidi.common.VolleyRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 *
 */
public class LoginActivity extends AbstractActivity implements View.OnClickListener {

	private EditText accountEt;
	private EditText pwdEt;
	private Button loginBtn;
	private TextView findPwdTv;
	private TextView registerTv;
	/**
	 * Password from the most recent login attempt, read in gotoLogin.
	 */
	private String pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		this.initViews();
	}

	private void initViews() {
		// 为控件赋值
		accountEt = (EditText) findViewById(R.id.account);
		pwdEt = (EditText) findViewById(R.id.pwd);
		loginBtn = (Button) findViewById(R.id.login);
		findPwdTv = (TextView) findViewById(R.id.findPwd);
		registerTv = (TextView) findViewById(R.id.register);

		// 设置点击事件
		loginBtn.setOnClickListener(this);
		findPwdTv.setOnClickListener(this);
		registerTv.setOnClickListener(this);

		// 给登陆账户文本框赋值
		Map<String, Object> userMap = getUserMessage();
		// getUserMessage is inherited from AbstractActivity, and these casts assume phone and
		// email are stored as Strings.
		String phone = (String) userMap.get("phone");
		String email = (String) userMap.get("email");

		// Phone takes precedence, and email is filled in only when phone equals the empty string.
		// A null phone also passes this test, because "".equals(null) is false.
		if (!"".equals(phone)) {
			accountEt.setText(phone);
		} else if (!"".equals(email)) {
			accountEt.setText(email);
		}

	}

	@Override
	public void onClick(View v) {
		// Clicks from the three registered views are told apart by view id, and any other id is
		// ignored.
		switch (v.getId()) {
		case R.id.login:
			gotoLogin();
			break;
		case R.id.findPwd:
			Intent findPwdIntent = new Intent(LoginActivity.this,
					FindPwdByPhoneActivity.class);
			startActivity(findPwdIntent);
			break;
		case R.id.register:
			Intent registerIntent = new Intent(LoginActivity.this,
					RegisterByPhoneActivity.class);
			startActivity(registerIntent);
			break;
		}
	}

	private void gotoLogin() {
		// 取得登陆账户与密码
		String account = accountEt.getText().toString();
		pwd = pwdEt.getText().toString();
		// 校验账户信息是否正确
		if (checkLoginInfo(account, pwd)) {
			// 设置向服务器传送的参数
			final Map<String, String> params = new HashMap<String, String>();
			// The account is lowercased before sending, so "ABC" and "abc" are sent identically.
			// The password is sent exactly as typed.
			params.put("account", account.toLowerCase());
			params.put("password", pwd);

			// A new thread and request are created on every tap of the button, so repeated taps
			// send repeated requests.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// 使用Volley框架向服务器提交登录账户与密码
					final RequestQueue mQueue = mainApp.getRequestQueue();
					VolleyRequest request = new VolleyRequest(
							Request.Method.POST, "appAction!toLogin.action",
							params, new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									Message msg = new Message();
									Bundle b = new Bundle();
									b.putString("info", response.toString());
									msg.setData(b);
									// Only the response text crosses into LoginHandler through the
									// Bundle; parsing and all UI changes happen in its
									// handleMessage.
									LoginHandler loginHandler = new LoginHandler();
									loginHandler.sendMessage(msg);
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									// Nothing is retried, so the user must tap login again.
									Toast.makeText(
											LoginActivity.this,
											getResources().getString(
													R.string.networkException),
											Toast.LENGTH_SHORT).show();
								}
							});
					mQueue.add(request);
					mQueue.cancelAll(this);
				}
			}).start();
        }
	}

	// 校验用户输入的账号与密码信息是否正确
	private boolean checkLoginInfo(String account, String pwd) {
		// The checks run in order, so an empty account reports only the account error even when
		// the password is also empty. The method returns true only when both are non-empty.
		boolean flag = false;
		if (account == null || "".equals(account)) {
			// 账号为空，提示空值错误
			Toast.makeText(this, getResources().getString(R.string.account_null_error),
					Toast.LENGTH_SHORT).show();
		} else {
			if (pwd == null || "".equals(pwd)) {
				// 密码为空，提示空值错误
				Toast.makeText(this, getResources().getString(R.string.pwd_null_error),
						Toast.LENGTH_SHORT).show();
			} else {
				flag = true;
			}
		}
		return flag;
	}

	class LoginHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			String info = b.getString("info");
			try {
				JSONObject json = new JSONObject(info);
				String code = json.getString("code");
				// Any code other than "0" is treated as a wrong account or password.
				if ("0".equals(code)) {
					// 登陆账户密码正确，保存用户信息
					SharedPreferences userMessage = getSharedPreferences(
							"userMessage", MODE_PRIVATE);
					SharedPreferences.Editor editor = userMessage.edit();
					// Clearing and committing first removes every value from the previous login,
					// so optional fields missing from this response do not linger.
					editor.clear();
					editor.commit();
					// upcId is required. If it is absent, getString throws, the catch below only
					// logs it, and the user stays here with the preferences already cleared and
					// empty.
					editor.putString("upcId", json.getString("upcId"));
					// Each optional field is copied only when it is present and not JSON null, so
					// missing keys stay absent instead of being stored as text.
					if (!json.isNull("userName")) {
						editor.putString("userName", json.getString("userName"));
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
					// This second commit writes the new profile before the push setup and the
					// MainActivity launch that follow.
					editor.commit();

					// 设置极光推送自己的省份
					new JPushSetting().myProvincePush(json,
							LoginActivity.this,
							new GetAllType(LoginActivity.this).getRegion());

					// 跳转至主界面
					Intent intent = new Intent(LoginActivity.this,
							MainActivity.class);
					startActivity(intent);
					// Finishing removes the login screen from the back stack, so Back from
					// MainActivity does not return here.
					LoginActivity.this.finish();
				} else {
					Toast.makeText(LoginActivity.this, getString(R.string.account_or_pwd_error),
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

}
