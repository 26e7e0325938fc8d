/*
 * Lets a user who forgot a password ask for a reset email. On the enter button, the address is
 * checked locally and then posted to a check action. ChkEmailHandler then either reports that no
 * account uses it or calls gotoSendMessage, which posts the reset request. SendEmailHandler
 * returns to MainActivity on success. Each request is built on a new thread, and its JSON reply is
 * handed back through a newly created Handler, while the action bar menu switches to the
 * phone-based flow.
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
 * 邮箱修改密码
 */
public class FindPwdByEmailActivity extends AbstractActivity implements
		View.OnClickListener {

	// 邮箱
	private EditText emailEt;
	// 进入按钮
	private Button enterBtn;
	// 邮箱
	private String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emailfindpwd);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Makes the overflow menu appear in the action bar, so the phone option can be reached.
		setOverflowShowingAlways();
		emailEt = (EditText) findViewById(R.id.email_et);
		enterBtn = (Button) findViewById(R.id.enter_btn);
		enterBtn.setOnClickListener(this);
	}

	/**
	 * 动作条菜单加载
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_find_phone, menu);
		return true;
	}

	/**
	 * 处理动作条菜单选择事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Opens the phone flow and finishes this screen, so going back does not return here.
		case R.id.menu_find_phone:
			Intent intent = new Intent(this, FindPwdByPhoneActivity.class);
			startActivity(intent);
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 处理显示动作条中的省略项
	 */
	private void setOverflowShowingAlways() {
		// Sets ViewConfiguration's private sHasPermanentMenuKey flag to false by reflection, so
		// the overflow icon shows even on devices with a hardware menu key. If the field cannot be
		// set, the exception is only printed.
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
		case R.id.enter_btn:
			email = emailEt.getText().toString();
			// Empty input and a malformed address each get their own toast. Only an address that
			// passes Util.stringisEmail is sent.
			if (email != null && !"".equals(email)) {
				if (Util.stringisEmail(email)) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The address read from the field at this point is put in params, and
							// the response listener copies it into the bundle for the handler.
							Map<String, String> params = new HashMap<String, String>();
							params.put("email", email);
							RequestQueue mQueue = mainApp.getRequestQueue();
							VolleyRequest request = new VolleyRequest(
									Request.Method.POST,
									"appAction!chkEmail.action",
									params, new Response.Listener<JSONObject>() {
										@Override
										public void onResponse(JSONObject arg0) {
											Message msg = new Message();
											Bundle data = new Bundle();
											data.putString("info",
													arg0.toString());
											data.putString("email", params.get("email"));
											msg.setData(data);
											// A new Handler is made for each response and binds to
											// the looper of the thread that runs this callback.
											ChkEmailHandler handler = new ChkEmailHandler();
											handler.sendMessage(msg);
										}
									}, new Response.ErrorListener() {
										@Override
										public void onErrorResponse(
												VolleyError arg0) {
											toastNetWorkException();
										}
									});
							mQueue.add(request);
							mQueue.cancelAll(this);
						}
					}).start();
				} else {
					Toast.makeText(this, getString(R.string.input_errorEmail),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, getString(R.string.inputEmail),
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	class ChkEmailHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			String info = b.getString("info");
			try {
				JSONObject json = new JSONObject(info);
				String code = json.getString("code");
				// Code "0" means the check ran. Any other code, and unparsable JSON, are shown as
				// a network problem.
				if ("0".equals(code)) {
					String flag = json.getString("flag");
					// 邮箱未被注册
					if ("0".equals(flag)) {
						Toast.makeText(FindPwdByEmailActivity.this,
								getString(R.string.no_account),
								Toast.LENGTH_SHORT).show();
					} else {
						// Any flag value other than "0" is treated as a registered address and
						// leads to the reset mail.
						email = b.getString("email");
						gotoSendMessage();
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
	 * 发送邮箱信息
	 */
	private void gotoSendMessage() {
		// This reads the email field, which ChkEmailHandler sets to the address whose check has just
		// succeeded, so the mail goes to that address even if the field changed meanwhile.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Uses the same pattern as the check: the request is queued from a new thread, and
				// its reply is passed through a new SendEmailHandler.
				RequestQueue mQueue = mainApp.getRequestQueue();
				VolleyRequest request = new VolleyRequest(Request.Method.POST,
						"appAction!updatePwdByEmail.action", params,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject arg0) {
								Message msg = new Message();
								Bundle data = new Bundle();
								data.putString("info", arg0.toString());
								msg.setData(data);
								SendEmailHandler sendEmailHandler = new SendEmailHandler();
								sendEmailHandler.sendMessage(msg);
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError arg0) {
								toastNetWorkException();
							}
						});
					mQueue.add(request);
				mQueue.cancelAll(this);
			}
		}).start();
	}

	/**
	 * 修改密码邮件的处理Handler
	 */
	class SendEmailHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			String info = b.getString("info");
			try {
				JSONObject json = new JSONObject(info);
				String code = json.getString("code");
				if("0".equals(code)){
					//邮件发送成功
					Toast.makeText(FindPwdByEmailActivity.this, getString(R.string.sendOkUpdatePwdEmaill), Toast.LENGTH_LONG).show();
					
					// Once the mail is sent, the flow returns to MainActivity and closes this
					// screen. Any failure keeps the user here with a network toast.
					Intent intent = new Intent(FindPwdByEmailActivity.this,MainActivity.class);
					startActivity(intent);
					FindPwdByEmailActivity.this.finish();
				}else{
					toastNetWorkException();
				}
			} catch (JSONException e) {
				toastNetWorkException();
			}
		}
	}
}
