/*
 * Second registration step: shows the phone number partly masked, sends the entered verification
 * code for checking, and allows a resend once a two-minute countdown ends. The number arrives as
 * the "phone" extra. check_btn posts the number and the code to chkCode, and ChkCodeHandler opens
 * RegisterPwdActivity on success. send_message_btn posts to sendInfo, and SendMessageHandler
 * restarts the countdown. TimeCount controls the send button: disabled with a seconds label while
 * ticking, enabled again when it finishes. The timeCount field holds the latest timer, and
 * onDestroy cancels it.
 */
package com.ym.bidi.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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

public class RegisterChkPhoneActivity extends AbstractActivity implements
		View.OnClickListener {

	private TextView chkTips1Tv;
	private EditText chkCodeEt;
	private Button checkBtn;
	private Button sendMessageBtn;

	private String phone;
	/**
	 * Assigned in initViews during onCreate and replaced after each successful resend, so it
	 * always refers to the newest countdown.
	 */
	private TimeCount timeCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_check);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		initViews();
	}

	@Override
	protected void onDestroy() {
		// 离开页面时停止倒计时
		timeCount.cancel();
		super.onDestroy();
	}

	/**
	 * 初始化布局控件
	 */
	private void initViews() {
		chkTips1Tv = (TextView) findViewById(R.id.chk_tips1_tv);
		chkCodeEt = (EditText) findViewById(R.id.chk_code_et);
		checkBtn = (Button) findViewById(R.id.check_btn);
		sendMessageBtn = (Button) findViewById(R.id.send_message_btn);
		Intent intent = getIntent();
		// Reads the number that the previous step put under "phone".
		phone = intent.getExtras().getString("phone");
		// For 13812345678 the tip shows 138****5678. For a 12-character number such as
		// 013812345678 it shows 013****45678, because everything from index 7 is kept.
		chkTips1Tv.setText("您的手机号码" + phone.substring(0, 3) + "****"
				+ phone.substring(7) + ",");// 列出手机号码前三位和后四位
		// 120000 ms in steps of 1000 ms gives a two-minute wait, during which onTick keeps the
		// resend button disabled.
		timeCount = new TimeCount(120000l, 1000l);
		timeCount.start();
		checkBtn.setOnClickListener(this);
		sendMessageBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.check_btn:// 校验验证码
			// The code is sent exactly as typed, with no local check, so the server's reply
			// decides the outcome.
			String chkCode = chkCodeEt.getText().toString();
			Map<String, String> params = new HashMap<String, String>();
			params.put("phone", phone);
			params.put("code", chkCode);
			RequestQueue mQueue = mainApp.getRequestQueue();
			VolleyRequest request = new VolleyRequest(
					Method.POST,
					"appAction!" + "chkCode.action",
					params, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							Message msg = new Message();
							Bundle data = new Bundle();
							data.putString("info", response.toString());
							msg.setData(data);
							ChkCodeHandler chkCodeHandler = new ChkCodeHandler();
							chkCodeHandler.sendMessage(msg);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							toastNetWorkException();
						}
					});
			mQueue.add(request);
			mQueue.cancelAll(this);
			break;
		case R.id.send_message_btn:
			gotoSendMessage();
			break;
		default:
			break;
		}
	}

	class ChkCodeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			String info = msg.getData().getString("info");
			try {
				JSONObject json = new JSONObject(info);
				String code = json.getString("code");
				// Code "0" opens the password step with the phone passed on, and this screen stays
				// on the back stack. Code "1" shows chk_phone_error. Any other code, or a reply
				// that cannot be parsed, shows the network toast.
				if ("0".equals(code)) {
					Intent intent = new Intent();
					intent.setClass(RegisterChkPhoneActivity.this,
							RegisterPwdActivity.class);
					intent.putExtra("phone", phone);
					startActivity(intent);
				} else if ("1".equals(code)) {
					Toast.makeText(
							RegisterChkPhoneActivity.this,
							RegisterChkPhoneActivity.this.getResources()
									.getString(R.string.chk_phone_error),
							Toast.LENGTH_SHORT).show();
				} else {
					toastNetWorkException();
				}
			} catch (JSONException e) {
				toastNetWorkException();
			}
		}
	}

	private void gotoSendMessage() {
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
				if ("0".equals(code)) {
					// Each successful resend creates and starts a fresh two-minute timer and
					// stores it in the field, so onDestroy cancels this newest one.
					timeCount = new TimeCount(120000l, 1000l);
					timeCount.start();
				} else {
					toastNetWorkException();
				}
			} catch (JSONException e) {
				toastNetWorkException();
			}
		}
	}

	/* 定义一个倒计时的内部类 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Restores the button's normal look and makes it clickable, so a resend becomes
			// possible only after the full countdown.
			sendMessageBtn.setText("重新发送验证码");
			sendMessageBtn.setBackgroundResource(R.drawable.round);
			sendMessageBtn.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Every tick disables and restyles the button again. Integer division truncates, so
			// with 119500 ms left the label shows 119.
			sendMessageBtn.setClickable(false);
			sendMessageBtn.setBackgroundResource(R.drawable.round_timer);
			sendMessageBtn.setText(millisUntilFinished / 1000 + "秒后重新发送验证码");
		}
	}
}
