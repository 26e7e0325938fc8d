/*
 * Runs the first step of password recovery by phone: the number typed on this screen is checked on
 * the server, and if an account exists a code is sent to it before the code-check screen opens. A
 * button press validates the input and starts a thread that queues the chkPhone request. Its reply
 * reaches ChkPhoneHandler, which may call gotoMessageChkPhone to queue sendInfo. That reply
 * reaches SendMessageHandler, which passes the number on. All steps share the phone field, so it
 * must hold the checked number until the handoff. The options menu switches to the email recovery
 * screen instead.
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

public class FindPwdByPhoneActivity extends AbstractActivity implements
		View.OnClickListener {
	private EditText phoneEt;
	private Button enterBtn;
	/**
	 * Written on the UI thread in onClick, then read by the request thread, by gotoMessageChkPhone
	 * and by SendMessageHandler, so a second press before the replies arrive changes which number
	 * is sent on.
	 */
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findpwd);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		//更改menu显示模式
		setOverflowShowingAlways();
		phoneEt = (EditText) findViewById(R.id.phone_et);
		enterBtn = (Button) findViewById(R.id.enter_btn);
		enterBtn.setOnClickListener(this);
	}
	
	/**
	 * Forces the action bar to show its overflow menu even on devices with a hardware menu key. It
	 * does this by setting ViewConfiguration's private static flag to false through reflection.
	 */
	private void setOverflowShowingAlways() {
        try{
              ViewConfiguration config= ViewConfiguration.get(this);
              // The field is looked up by name, so it only takes effect where the platform class
              // declares exactly this field.
              Field menuKeyField= ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
              menuKeyField.setAccessible(true);
              menuKeyField.setBoolean(config,false);
        }catch(Exception e){
              // Any failure, such as the field not existing, is only logged, and the menu keeps
              // the platform's default display.
              e.printStackTrace();
        }
  }
	
	//添加右上角选项菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_find_email, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Choosing the email option finishes this screen so Back does not return to it; the switch
		// then falls through to super like every other item.
		case R.id.menu_find_email:
			Intent intent = new Intent();
			intent.setClass(this, FindPwdByEmailActivity.class);
			startActivity(intent);
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.enter_btn:
			//文本框输入手机号码
			phone = phoneEt.getText().toString();
			// Empty input shows the prompt, and well-formed input is checked by Util.stringisPhone
			// before any request is made, so no network call happens for rejected input.
			if (phone == null || "".equals(phone)) {
				Toast.makeText(this, getString(R.string.inputPhone), Toast.LENGTH_SHORT).show();
			} else {
				if (!Util.stringisPhone(phone)) {
					Toast.makeText(this, getString(R.string.errorPhone), Toast.LENGTH_SHORT).show();
				} else {
					//开启线程向服务器发送是否注册请求
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The thread only builds the request and adds it to the shared queue
							// from mainApp; the network work and the callbacks are handled by that
							// queue.
							Map<String, String> params = new HashMap<String, String>();
							params.put("phone", phone);
							RequestQueue mQueue = mainApp.getRequestQueue();
							VolleyRequest request = new VolleyRequest(Request.Method.POST, "appAction!chkPhone.action", params, new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									Message msg = new Message();
									Bundle data = new Bundle();
									data.putString("info", response.toString());
									msg.setData(data);
									// The handler is built inside the response callback, so it
									// attaches to the looper of the thread that delivers the
									// response. Volley delivers on the main thread by default,
									// which is what lets handleMessage show toasts and start
									// activities.
									ChkPhoneHandler chkPhoneHandler = new ChkPhoneHandler();
									chkPhoneHandler.sendMessage(msg);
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
	 * Reads the chkPhone reply. Code "0" with flag "0" means no account uses the number. Code "0"
	 * with any other flag moves on to sending a code. Any other code, or a reply missing "code" or
	 * "flag", shows the network-busy toast. For example {"code":"0","flag":"1"} calls
	 * gotoMessageChkPhone.
	 */
	class ChkPhoneHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			String info = msg.getData().getString("info");
			try {
				JSONObject json = new JSONObject(info);
				String code = json.getString("code");
				//成功
				if ("0".equals(code)) {
					String flag = json.getString("flag");
					if ("0".equals(flag)) {
						Toast.makeText(FindPwdByPhoneActivity.this, getString(R.string.no_account), Toast.LENGTH_SHORT).show();
					} else {
						gotoMessageChkPhone();
					}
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
	
	/**
	 * Called on the main thread from ChkPhoneHandler with no extra thread, since it only queues
	 * the sendInfo request for the same phone; its reply goes to SendMessageHandler.
	 */
	private void gotoMessageChkPhone() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		RequestQueue mQueue = mainApp.getRequestQueue();
		VolleyRequest request = new VolleyRequest(Request.Method.POST, "appAction!sendInfo.action", params, new Response.Listener<JSONObject>() {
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
				//网络繁忙，请稍后重试
				toastNetWorkException();
			}
		});
		mQueue.add(request);
		mQueue.cancelAll(this);
	}
	
	/**
	 * Only code "0" advances. The number goes to the code-check screen under the "phone" extra,
	 * which that screen requires, and this screen finishes so Back skips it.
	 */
	class SendMessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			String info = msg.getData().getString("info");
			try {
				JSONObject json = new JSONObject(info);
				String code = json.getString("code");
				//成功
				if ("0".equals(code)) {
					Intent intent = new Intent(FindPwdByPhoneActivity.this, FindPwdByPhoneChkActivity.class);
					intent.putExtra("phone", phone);
					startActivity(intent);
					finish();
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
