/*
 * Lets the user turn province subscription on or off and choose which provinces to follow, keeping
 * both in the "userMessage" preferences. setSwitchStatus reads the switch from getUserMessage().
 * setSelectedProvinces rebuilds selectProvinceList, which holds every province with a "flag", and
 * selectedProvinceList, which holds those flagged "1"; it also updates push tags and refills the
 * selected grid. Each change is POSTed on a worker thread through the Volley queue.
 * SetMySubHandler or ModifyProvincesHandler then saves the accepted result and rebuilds the lists,
 * while failures toast and reload the stored values.
 */
package com.ym.bidi.activities;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.ym.bidi.R;
import com.ym.bidi.adapter.ListAllProvinceAdapter;
import com.ym.bidi.adapter.ListMySubSelectedAdapter;
import com.ym.bidi.common.GetAllType;
import com.ym.bidi.common.JPushSetting;
import com.ym.bidi.common.VolleyRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MySubscribeActivity extends AbstractActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener{
	
	private Switch mySubSwitch;// 订阅开关
	private LinearLayout selectProvinceLyt;// 已选择区域容器
	private Button selectProvinceBtn;// 编辑已选择区域按钮
	private GridView selectProvinceGv;// 已选择区域
	
	private RelativeLayout allProvinceRyt;// 所有省份容器
	private GridView allProvinceGv;// 所有省份
	private Button enterBtn;// 确认按钮
	private Button cancelBtn;// 取消按钮
	
	private ListAllProvinceAdapter listAllProvinceAdapter;
	private ListMySubSelectedAdapter listSelectAdapter;
	
	/**
	 * Id of the province last removed by tapping it in the selected grid.
	 */
	private String selectProvinceId;
	
	
	/**
	 * true means on and matches areaInstall "0". It changes only after the server accepts a switch
	 * change, so failure paths can set the switch back from it.
	 */
	private boolean provinceSwitchStatus = false;// 规定：0为开;1为关
	
	private List<Map<String, String>> selectedProvinceList = new ArrayList<Map<String,String>>();// 已选中省份
	
	/**
	 * Each map has at least "id" and "flag", and a "flag" of "1" marks a chosen province.
	 */
	private List<Map<String, String>> selectProvinceList = new ArrayList<Map<String,String>>();// 所有省份（包含是否选中标识）
	
	/**
	 * Comma-joined ids such as "3,7" with no leading comma. They are sent to the server and, once
	 * accepted, stored as installProvince.
	 */
	private String selectProvinceIds = "";
	private String selects = "";// 向服务器提交修改后的选择值
	
	private JPushSetting jPushSetting = new JPushSetting();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//启动带有返回键的标题栏
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
        
		setContentView(R.layout.activity_my_subscribe);
		checkLastLogin();
		initViews();
	}
	
	private void initViews(){
		mySubSwitch = (Switch)findViewById(R.id.my_sub_switch);
		selectProvinceLyt = (LinearLayout)findViewById(R.id.select_province_lyt);
		selectProvinceBtn = (Button)findViewById(R.id.select_province_btn);
		selectProvinceGv = (GridView)findViewById(R.id.select_province_gv);
		
		allProvinceRyt = (RelativeLayout)findViewById(R.id.all_province_ryt);
		allProvinceGv = (GridView)findViewById(R.id.all_province_gv);
		enterBtn = (Button)findViewById(R.id.enter_btn);
		cancelBtn = (Button)findViewById(R.id.cancel_btn);
		
		setSwitchStatus();
		
		// 设置监听器
		mySubSwitch.setOnCheckedChangeListener(this);
		selectProvinceBtn.setOnClickListener(this);
		enterBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}
	
	/**
	 * 设置开关状态
	 */
	private void setSwitchStatus(){
		// 获取用户信息
		Map<String, Object> userMap = getUserMessage();
		// areaInstall "0" means subscribed; any other value turns the switch off and hides the
		// selected-province panel. The switch is set here before initViews attaches its listener,
		// so this step sends no request.
		if(userMap.get("areaInstall").toString().equals("0")){
			provinceSwitchStatus = true;
			mySubSwitch.setChecked(true);
			selectProvinceLyt.setVisibility(View.VISIBLE);
		}else{
			provinceSwitchStatus = false;
			mySubSwitch.setChecked(false);
			selectProvinceLyt.setVisibility(View.GONE);
		}
		String provinces = userMap.get("installProvince").toString();
		setSelectedProvinces(provinces);
	}
	
	/**
	 * 设置已选省份
	 * @param provinces
	 */
	private void setSelectedProvinces(String provinces){
		selectedProvinceList.clear();
		selectProvinceList.clear();
		GetAllType type = new GetAllType(this);
		// getSelectProvince builds every province with a flag from the comma list. Only entries
		// flagged "1" are copied to the selected list, so both lists share the same map objects.
		selectProvinceList = type.getSelectProvince(provinces);
		for(int i=0;i<selectProvinceList.size();i++){
			Map<String, String> map = selectProvinceList.get(i);
			if(map.get("flag").equals("1")){
				selectedProvinceList.add(map);
			}
		}
		// 设置订阅区域极光推送标签
		jPushSetting.setProvincePush(this, selectedProvinceList, selectProvinceList);
		
		// Push tags are set from the new lists on every rebuild, including after a cancel or a
		// failed request. A new adapter over selectedProvinceList then refills the selected grid.
		listSelectAdapter = new ListMySubSelectedAdapter(this, selectedProvinceList);
		selectProvinceGv.setAdapter(listSelectAdapter);
		
		// 设置点击监听器
		selectProvinceGv.setOnItemClickListener(this);
	}
	
	@Override
	public void onClick(View v) {

		System.out.println(v.getId());
		
		switch (v.getId()) {
		
		case R.id.select_province_btn:// 编辑所选省份
			
			// The full-province panel gets a fresh adapter over the current selectProvinceList
			// each time it opens, so its checkboxes start from the stored flags.
			allProvinceRyt.setVisibility(View.VISIBLE);
			listAllProvinceAdapter = new ListAllProvinceAdapter(this, selectProvinceList);
			allProvinceGv.setAdapter(listAllProvinceAdapter);	
		
			break;
			
		case R.id.enter_btn:// 确认选择省份

			allProvinceRyt.setVisibility(View.GONE);

			selects = "";
			
            // Checked state is read from the CheckBox at child 0 of each item layout on screen. Child
            // index i shows list position first + i; a position off screen keeps its flag.
            int first = allProvinceGv.getFirstVisiblePosition();
            for(int i=0; i<selectProvinceList.size();i++){
            	LinearLayout lyt = (LinearLayout)allProvinceGv.getChildAt(i - first);
            	if (lyt == null ? "1".equals(selectProvinceList.get(i).get("flag")) : ((CheckBox)lyt.getChildAt(0)).isChecked()) {// 选中状态
					selects+=","+selectProvinceList.get(i).get("id");
				}
            }
            // Every id is added with a leading comma, which substring(1) drops: ids 3 and 7 build
            // ",3,7" and send "3,7", and no checked province sends "".
            selectProvinceIds = selects.length()>0 ? selects.substring(1) : "";
            setProvinces(selectProvinceIds);

            selects = "";
            
			break;
			
		case R.id.cancel_btn:// 取消
			
			allProvinceRyt.setVisibility(View.GONE);
			selects = "";
			// 放弃的勾选不保留：按已保存的省份重置
			setSelectedProvinces(getUserMessage().get("installProvince").toString());
			break;
		
		default:
			
			break;
		}

	}
	

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		switch (buttonView.getId()) {
		case R.id.my_sub_switch:// 订阅开关

			// The server flag inverts the switch: on sends "0" and off sends "1", the same
			// encoding as areaInstall.
			Map<String, String> params = new HashMap<String, String>();
			params.put("userId", getUserID());
			if(isChecked){
				params.put("flag", "0");
			}else{
				params.put("flag", "1");
			}
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					RequestQueue mQueue = mainApp.getRequestQueue();
					VolleyRequest request = new VolleyRequest(Request.Method.POST,
							"installAppAction!updateAreaInstall.action", params,
							new Listener<JSONObject>() {

								@Override
								public void onResponse(JSONObject response) {
									Message msg = new Message();
									Bundle data = new Bundle();
									data.putString("info", response.toString());
									// The checked value travels with the reply, so the handler
									// applies the state this request asked for rather than reading
									// the switch again.
									data.putBoolean("flag", isChecked);
									msg.setData(data);
									SetMySubHandler setMyHandler = new SetMySubHandler();
									setMyHandler.sendMessage(msg);
								}

							}, new ErrorListener() {
								// On failure the switch goes back to the stored status, sending nothing.
								@Override
								public void onErrorResponse(VolleyError arg0) {
									toastNetWorkException();
									mySubSwitch.setOnCheckedChangeListener(null);
									mySubSwitch.setChecked(provinceSwitchStatus);
									mySubSwitch.setOnCheckedChangeListener(MySubscribeActivity.this);
								}
							});
					mQueue.add(request);
					mQueue.cancelAll(this);
				}
			}).start();
			
			
			break;

		default:
			break;
		}
	}
	
	/**
	 * 保存我的订阅开关值
	 * @param isChecked
	 */
	private void saveMySubStatusValue(boolean isChecked) {
		// true is stored as "0" and false as "1", the encoding setSwitchStatus reads back.
		SharedPreferences sp = getSharedPreferences("userMessage",MODE_PRIVATE);  
		SharedPreferences.Editor editor = sp.edit(); 
		
		if(isChecked){
			editor.putString("areaInstall", "0");
		}else{
			editor.putString("areaInstall", "1");
		}
		
		
		editor.commit();
	}
	
	/**
	 * 保存新的订阅区域
	 * @param provinces
	 */
	private void saveMySubProvinces(String provinces){
		// Stores the ids as installProvince, which the cancel and failure paths reload, then
		// rebuilds the lists and grid from the same string.
		SharedPreferences sp = getSharedPreferences("userMessage",MODE_PRIVATE);  
		SharedPreferences.Editor editor = sp.edit();
		
		editor.putString("installProvince", provinces);
		editor.commit();
		
		setSelectedProvinces(provinces);
	}
	
	
	// 省份GridView的点击事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		GridView gv = (GridView)parent;
		switch (gv.getId()) {
		case R.id.select_province_gv:
			
			// The tapped item's id is used as an index into selectedProvinceList to find the
			// province to drop.
			Map<String, String> map = selectedProvinceList.get((int)id);
			if(isConnectNetWork()){
				selectProvinceId = map.get("id");
				
				String newSelectProvinceIds = "";
				// The entry with the tapped id is removed and the remaining ids are joined as the
				// confirm button does, so "3,5,7" minus 5 sends "3,7". The grid is refreshed at
				// once while the request runs.
				int i = 0;
				// 先删除相应map
				for(i=0;i<selectedProvinceList.size();i++){
					Map<String, String> pMap = selectedProvinceList.get(i);
					if(selectProvinceId.equals(pMap.get("id"))){
						selectedProvinceList.remove(pMap);
					}
				}
				for(i=0;i<selectedProvinceList.size();i++){
					Map<String, String> pMap = selectedProvinceList.get(i);
					newSelectProvinceIds += ","+pMap.get("id");
				}
				
				if(newSelectProvinceIds.length()>0){
					selectProvinceIds = newSelectProvinceIds.substring(1);
				}else{
					selectProvinceIds = "";
				}
				//更新数据并提交服务器
				setProvinces(selectProvinceIds);
				
				listSelectAdapter.notifyDataSetChanged();// 刷新Adapter
				
			}else{
				// Without a connection nothing changes and only a toast is shown.
				toastNetWorkError();
			}
			
			break;

		case R.id.all_province_gv:
			
			break;
		default:
			// Taps on any other grid return here and skip the toggle below.
			return;
		}
		
		// For both grids, the id of the province at the same position in selectProvinceList is
		// then toggled in selects. With selectProvinceIds "3,7", id 5 gives ",3,7,5" and then
		// "3,7,5", while id 7 gives ",3" and then "3".
		selects = ","+selectProvinceIds;
		
		String p = selectProvinceList.get((int)id).get("id");
		if(selects.indexOf(p) < 0) {
			selects+=","+p;
		}else{
			selects = selects.replace(","+p, "");
		}
		selects = selects.substring(1);
		
	}
	
	/**
	 * 向服务器提交修改后的选择的省份
	 */
	private void setProvinces(final String provinces){
		
		// params is final so that the request built on the worker thread can use it.
		final Map<String, String> params = new HashMap<String, String>();
		
		params.put("userId", getUserID());
		params.put("areaIds", provinces);

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				RequestQueue mQueue = mainApp.getRequestQueue();
				VolleyRequest request = new VolleyRequest(Request.Method.POST,
						"installAppAction!modifyProvinceSub.action", params,
						new Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								Message msg = new Message();
								Bundle data = new Bundle();
								data.putString("info", response.toString());
								msg.setData(data);
								ModifyProvincesHandler modifyProvinceHandler = new ModifyProvincesHandler();
								modifyProvinceHandler.sendMessage(msg);
							}

						}, new ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError arg0) {
								// Rebuilding from installProvince undoes a removal that the grid
								// already shows.
								toastNetWorkException();
								// 恢复为已保存的省份
								setSelectedProvinces(getUserMessage().get("installProvince").toString());
							}
						});
				mQueue.add(request);
				mQueue.cancelAll(this);
			}
		}).start();
	}
	
	/**
	 * On code "0" it saves whatever selectProvinceIds holds when the reply arrives. Other codes
	 * toast and show the saved provinces again, and malformed JSON is only logged.
	 */
	class ModifyProvincesHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			
			String info = msg.getData().getString("info");
			try {
				JSONObject json = new JSONObject(info);
				String responseCode = json.getString("code");
				if (responseCode.equals("0")) {
					// 更新本地当前显示已选区域数据
					saveMySubProvinces(selectProvinceIds);
				}else{
					toastNetWorkException();
					setSelectedProvinces(getUserMessage().get("installProvince").toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Both selection callbacks are left empty; only clicks and check changes do work.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	
	// 订阅开关  处理消息
	class SetMySubHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			String info = msg.getData().getString("info");

			try {
				JSONObject json = new JSONObject(info);
				String responseCode = json.getString("code");
				if (responseCode.equals("0")) {
					
					// The stored status follows the flag this request sent.
					if(!msg.getData().getBoolean("flag")){// 关闭
						
						provinceSwitchStatus = false;
						selectProvinceLyt.setVisibility(View.GONE);
						Toast.makeText(MySubscribeActivity.this,getResources().getString(R.string.close_my_sub), Toast.LENGTH_SHORT).show();
					}else{// 打开
						
						provinceSwitchStatus = true;
						selectProvinceLyt.setVisibility(View.VISIBLE);
						Toast.makeText(MySubscribeActivity.this,getResources().getString(R.string.open_my_sub), Toast.LENGTH_SHORT).show();
					}
					// On success the reply's "provinces" is stored along with the switch value, so
					// the list the server returns replaces the local one.
					String provinces = json.getString("provinces");
					
					saveMySubStatusValue(provinceSwitchStatus);
					
					saveMySubProvinces(provinces);
				}else{
					// On a non-"0" code the switch is set back to the stored status while its
					// listener is detached, so restoring it does not send a new request.
					toastNetWorkException();
					mySubSwitch.setOnCheckedChangeListener(null);
					mySubSwitch.setChecked(provinceSwitchStatus);
					mySubSwitch.setOnCheckedChangeListener(MySubscribeActivity.this);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
}
