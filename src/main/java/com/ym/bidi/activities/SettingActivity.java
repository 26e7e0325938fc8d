/*
 * Settings screen for clearing saved search history, deleting the disk cache and switching
 * new-information push on or off. The cache size label reads a DiskLruCache that is opened on
 * first need and closed in onDestroy. Toggling the switch posts the chosen flag for the current
 * user from a worker thread. On a "0" reply, NewInfoSwitchHandle records the new state in
 * switchStatus and in the "userMessage" preferences. On a network error or a non-zero code, the
 * switch is put back to switchStatus with its listener detached. The push service is started or
 * stopped from the stored "install" value only when the screen is built.
 */
package com.ym.bidi.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ym.bidi.R;
import com.jakewharton.disklrucache.DiskLruCache;
import com.ym.bidi.common.VolleyRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends AbstractActivity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{

	private RelativeLayout clearSearchValueLyt;					//删除历史记录按钮
	private RelativeLayout deleteCacheFileLyt;					//删除缓存文件按钮
	private TextView cacheFileSize;
	/**
	 * Shared by the size label and the delete action, whichever needs it first, and closed in
	 * onDestroy.
	 */
	private DiskLruCache mDiskLruCache;
	private Switch newInfoSwitch;								// 新信息推送设置
	/**
	 * The last state the server accepted, or the stored state at start. The switch is reset to it
	 * when a change fails.
	 */
	private boolean switchStatus = false;						// 推送状态

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();//获取ActionBar
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);//显示返回箭头
		setContentView(R.layout.activity_setting);
        //判断用户是否登录
     	checkLastLogin();
		initViews();
	    //缓存大小显示
		setCacheFileSizeView();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Close errors are ignored because the activity is being destroyed.
        if(mDiskLruCache!=null){try {
			mDiskLruCache.close();
		} catch (IOException e) {}}
    }
	/**
	 * 页面设置
	 */
	private void initViews(){
		//推送设置开关
		newInfoSwitch = (Switch)findViewById(R.id.new_info_switch);
		// This runs before the change listener is attached, so setting the first checked state
		// here sends no request.
		setNewInfoPushStatus();
		
		clearSearchValueLyt = (RelativeLayout) findViewById(R.id.clear_search_value_lyt);
		deleteCacheFileLyt = (RelativeLayout) findViewById(R.id.delete_cache_file_lyt);
		cacheFileSize = (TextView) findViewById(R.id.cache_file_size);
		newInfoSwitch.setOnCheckedChangeListener(this);
		clearSearchValueLyt.setOnClickListener(this);
		deleteCacheFileLyt.setOnClickListener(this);
	}

    /**
     * 设置缓存文件内容大小
     */
    private void setCacheFileSizeView(){
    	if(mDiskLruCache==null){mDiskLruCache = openDiskLruCache("BIDI");}
    	long size = mDiskLruCache.size();
    	// An empty cache hides the size label.
    	if(size<1){
    		cacheFileSize.setVisibility(View.GONE);
    	}
    	else {
    		cacheFileSize.setVisibility(View.VISIBLE);//打开控件显示
    		// Uses 1000 bytes per K but 1024 K per M. 15,000,000 bytes give sizeK 15000 and sizeM
    		// 14, shown as "14M" in red because 14 > 10; 500,000 bytes show as "500K".
    		long sizeK = size/1000;//转换成K单位
    		long sizeM = sizeK/1024;//转换成M单位
			if(sizeK >= 1024){
				cacheFileSize.setText(sizeM+"M");
	    		if(sizeM>10){
	    			cacheFileSize.setTextColor(Color.RED);//大于10M标颜色为红色
	    		}
	    		else {
	    			cacheFileSize.setTextColor(this.getResources().getColor(R.color.menuBackground));
	    		}
			}
			else {
				cacheFileSize.setText(sizeK+"K");
				cacheFileSize.setTextColor(this.getResources().getColor(R.color.menuBackground));
			}
    	}
    }
    
	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.clear_search_value_lyt:						//清空历史记录按钮
				// Only the "BIDI_searchHistory" preferences file is emptied. commit writes it
				// synchronously before the toast appears.
				SharedPreferences sp = getSharedPreferences("BIDI_searchHistory",Context.MODE_PRIVATE);//获取搜索历史内容
				SharedPreferences.Editor edit = sp.edit();
				edit.clear();//清除缓存
				edit.commit();
				Toast.makeText(this, getResources().getString(R.string.clear_search_value_success), 
						Toast.LENGTH_SHORT).show();
				break;
			case R.id.delete_cache_file_lyt://删除缓存文件
				if(mDiskLruCache==null){mDiskLruCache = openDiskLruCache("BIDI");}
				try{
					// The size label is hidden and the toast shown only if delete does not throw.
					mDiskLruCache.delete();
					//成功设置大小不显示
					cacheFileSize.setVisibility(View.GONE);
					//提块提示框提示信息
					Toast.makeText(this, getResources().getString(R.string.delete_cache_file_success), 
							Toast.LENGTH_SHORT).show();
				}catch (IOException e){e.printStackTrace();}
				break;
			default:break;
		}
	}

	/**
	 * 开关状态变化时发送设置
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// This also fires for setChecked calls made while the listener is attached, which is why
		// resets detach it first.
		setNewInfoSwitch(isChecked);
	}
	
	/**
	 * 发送到服务器端开关设置信息
	 */
	private void setNewInfoSwitch(boolean flag){
		final Map<String,String> params = new HashMap<String,String>();
		params.put("userId", getUserID());
		// Checked is sent as "0" and unchecked as "1", the same encoding as the stored "install"
		// value.
		if(flag){//设置开关值
			params.put("flag", "0");
		}
		else {
			params.put("flag", "1");
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				RequestQueue mQueue = mainApp.getRequestQueue();
				VolleyRequest request = new VolleyRequest(Request.Method.POST, "installAppAction!inforSendInstall.action", params,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject json) {
								Message msg = new Message();
								Bundle data = new Bundle();
								data.putString("info", json.toString());
								// The requested state travels with the reply, so the handler knows
								// which state the server accepted.
								data.putBoolean("flag", flag);
								msg.setData(data);
								// A new handler is made for each reply, bound to the looper of the
								// thread running onResponse.
								NewInfoSwitchHandle newInfoSwitchHandle = new NewInfoSwitchHandle();
								newInfoSwitchHandle.sendMessage(msg);
							}
						},
						new Response.ErrorListener() {

							// On failure the switch goes back to the stored status, sending nothing.
							@Override
							public void onErrorResponse(VolleyError error) {
								toastNetWorkException();
								// Detaching the listener keeps this reset from calling
								// onCheckedChanged and sending another request.
								newInfoSwitch.setOnCheckedChangeListener(null);
								newInfoSwitch.setChecked(switchStatus);
								newInfoSwitch.setOnCheckedChangeListener(SettingActivity.this);
							}
						});
				mQueue.add(request);
				mQueue.cancelAll(this);
			}
		}).start();
	}
	
	/**
	 * 开关显示处理
	 */
	private void setNewInfoPushStatus(){
		// "0" means push on and any other value means off. The JPush service is brought in line
		// with it: resumed only if stopped, stopped only if running.
		String status = (String) getUserMessage().get("install");
		if (status.equals("0")) {
			newInfoSwitch.setChecked(true);
			switchStatus = true;
			if (JPushInterface.isPushStopped(getApplicationContext())) {
				JPushInterface.resumePush(getApplicationContext());
			}
		} else {
			newInfoSwitch.setChecked(false);
			switchStatus = false;
			if (!JPushInterface.isPushStopped(getApplicationContext())) {
				JPushInterface.stopPush(getApplicationContext());
			}
		}
	}
	
	/**
	 * 保存推送通知参数
	 */
	private void saveNewInfoPushStatusValue(boolean switchStatus){
		SharedPreferences sp = getSharedPreferences("userMessage", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Uses the same "0" for on and "1" for off that setNewInfoPushStatus reads under
		// "install".
		if(switchStatus){
			editor.putString("install", "0");
		}else{
			editor.putString("install", "1");
		}
		editor.commit();
	}
	
	class NewInfoSwitchHandle extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String info = bundle.getString("info");
			try {
				JSONObject json = new JSONObject(info);
				// switchStatus follows the flag this request sent.
				if (json.getString("code").equals("0")) {
					// 如果推送开关关闭
					//提示信息
					if (!bundle.getBoolean("flag")) {
						switchStatus = false;
						Toast.makeText(SettingActivity.this,
								getResources().getString(R.string.close_new_info_push_setting),
								Toast.LENGTH_SHORT).show();

					} 
					else {
						switchStatus = true;
						Toast.makeText(SettingActivity.this,
								getResources().getString(R.string.open_new_info_push_setting),
								Toast.LENGTH_SHORT).show();
					}
					// 将修改过的开关状态存入缓存
					saveNewInfoPushStatusValue(switchStatus);
				} else {
					Toast.makeText(SettingActivity.this,
							getResources().getString(R.string.networkException),
							Toast.LENGTH_SHORT).show();
					// After a rejected change, the switch returns to the last accepted state with
					// its listener detached, so no new request goes out.
					newInfoSwitch.setOnCheckedChangeListener(null);
					newInfoSwitch.setChecked(switchStatus);
					newInfoSwitch.setOnCheckedChangeListener(SettingActivity.this);
				}
			} catch (JSONException e) {
				// A reply that is not valid JSON only shows a toast. The switch keeps its new
				// position and switchStatus does not change.
				Toast.makeText(SettingActivity.this,
						getResources().getString(R.string.networkException),
						Toast.LENGTH_SHORT).show();
			}
		}
	}	
	
}
