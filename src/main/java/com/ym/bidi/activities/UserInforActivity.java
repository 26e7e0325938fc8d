/*
 * Collects a user name and an organisation name and posts them, with the phone number, to the
 * server; a menu item skips straight to MainActivity. The button reads the two fields and starts
 * networkTask on a new thread, which queues the request on the shared Volley queue. The JSON reply
 * goes to handler as a string. On code "0" the handler saves both names to the "userMessage"
 * preferences and opens MainActivity; otherwise it shows the reply's "flag" text.
 */
package com.ym.bidi.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ym.bidi.R;
import com.ym.bidi.common.VolleyRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInforActivity extends AbstractActivity {
	private Button makeBut;


	private Oncliked clickListener;
	/**
	 * The last reply as text, set in onResponse just before it goes to handler.
	 */
	private String returnStr;//注册是从服务器发过来的标记

	/**
	 * Written by makeValue and again by networkTask, then read by handler when saving.
	 */
	private String userName;
	private String orgName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_infor);
        ActionBar actionBar = getActionBar();//获取ActionBar
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);//不显示返回箭头
		makeBut = (Button)findViewById(R.id.make_but);

		//设置下一步的监听器
		clickListener = new Oncliked();
		makeBut.setOnClickListener(clickListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_user_infor, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status = true;
		switch (item.getItemId()){
			case R.id.skip:
				// Skipping opens MainActivity without saving any names and without finishing this
				// screen.
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				break;
			default:
				status = super.onOptionsItemSelected(item);
		}
		return status;
	}

	/**
	 * Rebuilt on every run. LinkedHashMap keeps phone, userName and orgName in the order they were
	 * put.
	 */
	Map<String,String> map = null;
	//发送到服务器的数据
	Runnable networkTask = new Runnable() {

		@Override
		public void run() {
			EditText userEdit = (EditText)findViewById(R.id.user_name);
			userName = userEdit.getText().toString();
			EditText unitEdit = (EditText)findViewById(R.id.unit_text);
			orgName = unitEdit.getText().toString();
			map = new LinkedHashMap<String,String>();
			map.put("phone",getPhone());
			map.put("userName", userName);
			map.put("orgName", orgName);

			RequestQueue mQueue = mainApp.getRequestQueue();
			try{
				VolleyRequest jsObjRequest = new VolleyRequest(Request.Method.POST, "appAction!updateUserInfo.action", map,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject arg0) {
								returnStr = arg0.toString();
								Bundle data = new Bundle();
								Message msg = new Message();
								data.putString("info", returnStr);
								msg.setData(data);
								handler.sendMessage(msg);
							}
						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						// A network error goes to timeOut and the log; handler is not called, so
						// nothing is saved.
						timeOut(UserInforActivity.this);
						Log.e("TAG", arg0.getMessage(), arg0);
					}
				});
				mQueue.add(jsObjRequest);
			}
			catch(Exception ex){
				// An exception while building or queuing the request sends an empty message to
				// exceptionHandler.
				exceptionHandler.sendMessage(new Message());
			}
			finally{
				mQueue.cancelAll(this);
			}
		}
	};

	/**
	 * 服务器 BidiApp Handler回调结果参数
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			String val = data.getString("info");
			JSONObject json;
			try {
				json = new JSONObject(val);
				// The code is compared as text, so both a numeric 0 and the string "0" count as
				// success.
				if(json.get("code").toString().equals("0")){
					SharedPreferences sp = getSharedPreferences("userMessage", MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("userName", userName);
					editor.putString("orgName", orgName);
					editor.commit();
					Intent intent = new Intent();
					intent.setClass(UserInforActivity.this, MainActivity.class);
					startActivity(intent);
				}else{
					// A non-zero code shows the reply's "flag" value. If "flag" is missing, get
					// throws and the generic error toast shows instead.
					Toast.makeText(UserInforActivity.this, json.get("flag").toString(), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				Toast.makeText(UserInforActivity.this, UserInforActivity.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
			}

		}
	};
	private void makeValue(){
		EditText userEdit = (EditText)findViewById(R.id.user_name);
		userName = userEdit.getText().toString();
		EditText unitEdit = (EditText)findViewById(R.id.unit_text);
		orgName = unitEdit.getText().toString();
		new Thread(networkTask).start();

	}

	class Oncliked implements View.OnClickListener{

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.make_but:
					// This falls through to default, which only breaks, so nothing else runs.
					makeValue();
				default:
					break;
			}
		}

	}
}
