/*
 * Shows a paged list of organisations for one province and opens a tapped entry in MapActivity.
 * The province comes from a manual pick in a second list or, failing that, from the device
 * location. Each load reads the disk cache first under a key built from province, size and page,
 * then, when connected, sends a POST request; OrgHandler parses the reply, fills the shared
 * orgList and rewrites the same cache entry. The flags netWorkDataStatus and cacheDataStatus
 * record whether either source has shown rows, so the reload view appears only when neither has.
 */
package com.ym.bidi.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ym.bidi.R;
import com.ym.bidi.activities.MapActivity;
import com.ym.bidi.adapter.ListSelectAdapter;
import com.jakewharton.disklrucache.DiskLruCache;
import com.ym.bidi.common.GetAllType;
import com.ym.bidi.common.MainApplication;
import com.ym.bidi.common.VolleyRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationFragment extends AbstractFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Backing list of orgAdapter; it is cleared and appended in place, then the adapter is
	 * notified, so the reference itself must never be replaced.
	 */
	private List<Map<String, String>> orgList = new ArrayList<Map<String, String>>(); // 医院或健康中心列表
	private SimpleAdapter orgAdapter; // 医院或健康中心列表适应器
	/**
	 * Loaded once by getProvinceList; each map is read for "id", "regionName" (location matching)
	 * and "name" (shown after a manual pick).
	 */
	private List<Map<String, String>> provinceList; // 省份列表
	private ListSelectAdapter selectProvinceAdapter; // 所选地区列表适应器

	private LocationClient mLocClient;
	private BaiduLocListener baiduLocListener;

	private TextView searchTv; // 显示定位到的当前所在省份
	private ImageView locationBtn; // 定位按钮
	private TextView selectRegionTv; // 手动选择当前所在地区
	private ListView listView; // 医院或健康中心列表
	private ListView selectProvinceLv; // 选择地区列表
	private TextView reloadTv; // 重新加载

	/**
	 * Set even when the server returns a count of 0, so an empty but successful reply still counts
	 * as data shown.
	 */
	private boolean netWorkDataStatus = false; // 网络是否已返回数据
	private boolean cacheDataStatus = false; // 本地缓存是否已返回数据

	/**
	 * Page and size go into both the request parameters and the cache key, so cached and fetched
	 * pages line up.
	 */
	private int page = 1; // 当前记录页
	private int size = 15; // 每页记录数
	private String locProvinceId = null; // 定位当前所在省份ID
	private String selectProvinceId = null; // 所选地区ID
	/**
	 * True while selectProvinceLv is shown in place of listView; region_tv clicks toggle it.
	 */
	private boolean selectProvinceStatus = false; // 地区选择列表打开状态

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View navigationLyt = inflater.inflate(R.layout.fragment_navigation,
				container, false);
		return navigationLyt;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Views and adapters must exist before location starts, because the location callback
		// writes to searchTv and loads into orgAdapter.
		initViews(); // 初始化界面组件
		initBaiduLocation(); // 初始化百度定位
	}

	/**
	 * 加载数据
	 */
	private void getData() {
		// The cache is read first so rows can appear offline; a later network reply for page 1
		// clears and replaces them.
		getCacheData(); // 加载本地缓存数据
		if (this.isConnectNetWork()) {
			getNetWorkData(); // 加载网络数据
		}
	}
	
	/**
	 * 获取地区ID：优先使用所选地区，其次使用定位地区
	 */
	private String getProvinceId() {
		// A manual pick wins: selected "5" with located "11" gives "5"; with no pick it gives
		// "11"; with neither it gives null.
		return !this.isNull(selectProvinceId) ? selectProvinceId
				: !this.isNull(locProvinceId) ? locProvinceId : null;
	}

	/**
	 * 加载网络数据
	 */
	private void getNetWorkData() {

		// Captured as final so the reply is cached under the province the request was sent for,
		// even if the selection changes meanwhile.
		final String provinceId = getProvinceId();

		// Without any province no request is sent; the user is asked to pick one.
		if (this.isNull(provinceId)) {
			Toast.makeText(
					this.getActivity(),
					this.getResources().getString(R.string.please_select_province),
					Toast.LENGTH_SHORT).show();
			return;
		}

		final Map<String, String> params = new HashMap<String, String>();
		params.put("provinceId", provinceId);
		params.put("page", page + "");
		params.put("size", size + "");

		new Thread(new Runnable() {

			@Override
			public void run() {

				RequestQueue mQueue = MainApplication.getInstance().getRequestQueue();

				VolleyRequest request = new VolleyRequest(Request.Method.POST,
						"orgInfoAction!orgInfoList.action", params,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {

								// The reply travels as a string together with the province ID, so
								// OrgHandler can both parse it and build the cache key.
								Message msg = new Message();
								Bundle data = new Bundle();
								data.putString("info", response.toString());
								data.putString("provinceId", provinceId);
								msg.setData(data);
								OrgHandler orgHandler = new OrgHandler();
								orgHandler.sendMessage(msg);

							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {

								// The reload view is shown only when nothing from cache or network
								// is on screen; the error toast appears either way.
								if (!netWorkDataStatus && !cacheDataStatus) {
									showReload();
								}
								toastNetWorkError();
							}
						});

				mQueue.add(request);
				mQueue.cancelAll(this);
			}

		}).start();

	}

	/**
	 * 加载本地缓存数据
	 */
	private void getCacheData() {
		String provinceId = getProvinceId();
		// Same format as the write in OrgHandler, e.g. province "11", size 15, page 1 gives
		// "org/provinceId=11/size=15/page=1"; with no province the key holds "null".
		String url = "org/provinceId=" + provinceId + "/size=" + size + "/page="
				+ page;
		String key = hashKeyForDisk(url);
		// Opened lazily and shared with OrgHandler, whichever runs first.
		if (mDiskLruCache == null) {
			mDiskLruCache = openDiskLruCache("BIDI");
		}
		try {
			DiskLruCache.Snapshot snapShot = mDiskLruCache.get(key);
			if (snapShot != null) {
				// Page 1 replaces the list; later pages append to it.
				if (page == 1) {
					orgList.clear();
				}
				String info = snapShot.getString(0);
				JSONObject root = new JSONObject(info);
				JSONArray array = root.getJSONArray("datas");
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					// The id is read without a null check, so a row lacking it throws
					// JSONException, which is caught below and stops parsing of the rows after it.
					map.put("id", json.getString("id"));
					// Optional fields are left out of the map when null or absent, so later
					// lookups return null for them.
					if (!json.isNull("name")) {
						map.put("name", json.getString("name"));
					}
					if (!json.isNull("address")) {
						map.put("address", json.getString("address"));
					}
					if (!json.isNull("phone")) {
						map.put("phone", json.getString("phone"));
					}
					if (!json.isNull("contact")) {
						map.put("contact", json.getString("contact"));
					}
					if (!json.isNull("website")) {
						map.put("website", json.getString("website"));
					}
					orgList.add(map);
				}
				orgAdapter.notifyDataSetChanged();
				cacheDataStatus = true;
			} else {
				// No cached entry and no connection means nothing else will arrive, so offer
				// reload.
				if (!this.isConnectNetWork()) {
					showReload();
				}
			}
		} catch (IOException e) {
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 生命周期终止，关闭客户端的监听
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The listener and client were created in onViewCreated; stopping them here ends location
		// callbacks into this fragment.
		mLocClient.unRegisterLocationListener(baiduLocListener);
		mLocClient.stop();
	}

	/**
	 * 初始化界面组件
	 */
	private void initViews() {
		searchTv = (TextView) getView().findViewById(R.id.search_tv);
		locationBtn = (ImageView) getView().findViewById(R.id.location_btn);
		selectRegionTv = (TextView) getView().findViewById(R.id.region_tv);
		listView = (ListView) getView().findViewById(R.id.list_view);
		reloadTv = (TextView) getView().findViewById(R.id.reload);
		selectProvinceLv = (ListView) getView().findViewById(
				R.id.org_select_province_lv);

		locationBtn.setOnClickListener(this);
		selectRegionTv.setOnClickListener(this);

		listView.setOnItemClickListener(this);
		reloadTv.setOnClickListener(this);
		selectProvinceLv.setOnItemClickListener(this);

		// Only the "name" field is bound to each row; the other fields are carried along for the
		// map screen.
		String[] from = new String[] { "name" };
		int[] to = new int[] { R.id.tv };
		orgAdapter = new SimpleAdapter(this.getActivity(), orgList,
				R.layout.list_org, from, to);
		listView.setAdapter(orgAdapter);

		getProvinceList();

		// The adapter receives the current selection ID; it is rebuilt whenever the selection
		// changes.
		selectProvinceAdapter = new ListSelectAdapter(this.getActivity(),
				provinceList, selectProvinceId);
		selectProvinceLv.setAdapter(selectProvinceAdapter);
	}

	/**
	 * 初始化百度定位
	 */
	private void initBaiduLocation() {
		mLocClient = new LocationClient(this.getActivity());

		// 设置定位条件
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 是否打开GPS
		// 10800000 ms is three hours between periodic location updates.
		option.setScanSpan(10800000); // 定时定位间隔，单位毫秒
		option.disableCache(false); // 启用缓存定位
		option.setPriority(LocationClientOption.NetWorkFirst); // 网络定位优先
		option.setAddrType("all"); // 返回的定位结果包含地址信息
		mLocClient.setLocOption(option);

		// 启动定位
		mLocClient.start();
		// Asks for a fix now instead of waiting for the periodic interval.
		mLocClient.requestLocation(); // 发起定位请求
		mLocClient.requestNotifyLocation();

		// 注册监听函数
		baiduLocListener = new BaiduLocListener();
		mLocClient.registerLocationListener(baiduLocListener);
	}

	/**
	 * 显示重新加载
	 */
	private void showReload() {
		// showReload and loadingData swap the same two views in opposite directions.
		reloadTv.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	/**
	 * 开始加载
	 */
	private void loadingData() {
		reloadTv.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	/**
	 * 自定义类BaiduLocListener实现了百度的接口BDLocationListener，可以通过实现接口来获取定位信息。
	 */
	class BaiduLocListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {

			// A null or empty province is treated as a failed fix; the current list is left as it
			// is.
			if ("".equals(location.getProvince())
					|| null == location.getProvince()) {
				searchTv.setText("定位失败，无网络连接");
				return;
			}

			searchTv.setText("当前所在省份：" + location.getProvince());

			// Null when the name matches no entry, in which case getProvinceId falls back to any
			// manual pick.
			locProvinceId = findProvinceIdByName(location.getProvince());

			// Every new location restarts at page 1, clears both "data shown" flags and hides the
			// reload view before reloading.
			page = 1;
			netWorkDataStatus = false;
			cacheDataStatus = false;

			loadingData();
			getData();
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * 点击
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.location_btn: // 到当前定位地

			// Placeholder text, replaced when onReceiveLocation runs.
			searchTv.setText(getResources().getString(R.string.to_location_ing));
			mLocClient.requestLocation(); // 发起定位请求
			mLocClient.requestNotifyLocation();
			break;
		case R.id.region_tv: // 选择所在地区

			if (selectProvinceStatus) {
				selectProvinceLv.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				selectProvinceStatus = false;
			} else {
				selectProvinceLv.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				selectProvinceStatus = true;
				selectProvinceAdapter.notifyDataSetChanged();
			}
			break;
		case R.id.reload: // 重新加载
			loadingData();
			getData();
			break;
		}
	}

	/**
	 * 列表点击条目
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		ListView lv = (ListView) parent;
		switch (lv.getId()) {
		case R.id.list_view:

			// Opening the map screen is blocked while offline.
			if (!this.isConnectNetWork()) {
				toastNetWorkError();
				return;
			}

			// For a SimpleAdapter the row ID equals its position, so the cast ID indexes orgList.
			@SuppressWarnings("unchecked")
			Map<String, String> orgMap = (Map<String, String>) orgAdapter
					.getItem((int) id);

			Intent intent = new Intent(this.getActivity(),
					MapActivity.class);
			Bundle data = new Bundle();
			data.putString("name", orgMap.get("name"));
			data.putString("address", orgMap.get("address"));
			data.putString("phone", orgMap.get("phone"));
			data.putString("contact", orgMap.get("contact"));
			data.putString("website", orgMap.get("website"));
			// Fields absent from the map are passed as null inside the nested "info" bundle.
			intent.putExtra("info", data);

			startActivity(intent);

			break;
		case R.id.org_select_province_lv:

			selectProvinceLv.setVisibility(View.GONE);
			loadingData();
			selectProvinceStatus = false;

			@SuppressWarnings("unchecked")
			Map<String, String> selectProvinceMap = (Map<String, String>) selectProvinceAdapter
					.getItem((int) id);
			String pId = selectProvinceMap.get("id");
			// Tapping the province already selected clears the pick, so loading falls back to the
			// located province.
			if (!this.isNull(selectProvinceId) && pId.equals(selectProvinceId)) {
				selectRegionTv.setText(this.getResources().getString(
						R.string.title_select_region));
				selectProvinceId = null;
			} else {
				selectProvinceId = pId;
				String pName = selectProvinceMap.get("name");
				selectRegionTv.setText(pName);
			}

			// A fresh adapter is built so it carries the new selection ID.
			selectProvinceAdapter = new ListSelectAdapter(

			this.getActivity(), provinceList, selectProvinceId);
			selectProvinceLv.setAdapter(selectProvinceAdapter);

			// Unlike the location path, the list is cleared here at once, so rows of the old
			// province disappear before new ones load.
			page = 1;
			orgList.clear();
			netWorkDataStatus = false;
			cacheDataStatus = false;
			getData();

			break;
		}
	}

	/**
	 * 获取省份列表
	 */
	private void getProvinceList() {

		// The province list is read only once and then reused.
		if (provinceList == null) {
			GetAllType type = new GetAllType(this.getActivity());
			provinceList = type.getProvince();
		}
	}

	/**
	 * 通过省份查找省份ID
	 */
	private String findProvinceIdByName(String name) {

		String id = null;
		getProvinceList();

		// Exact string match against "regionName"; the first match wins and null means no match.
		for (int i = 0; i < provinceList.size(); i++) {
			Map<String, String> map = provinceList.get(i);
			String regionName = map.get("regionName");
			id = map.get("id");
			if (regionName.equals(name)) {
				return id;
			}
		}
		return null;
	}
	
	/**
	 * Parses the server reply, updates the list and writes the reply to disk under the request's
	 * key; a code other than "0" leaves everything unchanged.
	 */
	class OrgHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			Bundle data = msg.getData();
			String info = data.getString("info"); // 获取请求结果
			String provinceId = data.getString("provinceId"); //获取地区ID
			
			OutputStream outputStream = null;
			
			try {

				JSONObject rootJson = new JSONObject(info);
				String code = rootJson.getString("code");
				if ("0".equals(code)) {
					// A count of 0 shows a no-data toast instead of touching the list.
					int count = rootJson.getInt("count");
					if (count > 0) {

						if (page == 1) {
							orgList.clear();
						}

						JSONArray array = rootJson.getJSONArray("datas");
						for (int i = 0; i < array.length(); i++) {
							JSONObject json = array.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("id", json.getString("id"));
							// Here the name is required, while the cache path treats it as
							// optional.
							map.put("name", json.getString("name"));
							if (!json.isNull("address")) {
								map.put("address", json.getString("address"));
							}
							if (!json.isNull("phone")) {
								map.put("phone", json.getString("phone"));
							}
							if (!json.isNull("contact")) {
								map.put("contact", json.getString("contact"));
							}
							if (!json.isNull("website")) {
								map.put("website", json.getString("website"));
							}
							orgList.add(map);
						}
						orgAdapter.notifyDataSetChanged();
						netWorkDataStatus = true;

						// 将返回结果写入本地缓存
						String url = "org/provinceId=" + provinceId + "/size=" + size + "/page=" + page;
						String key = hashKeyForDisk(url);
						if (mDiskLruCache == null) {
							mDiskLruCache = openDiskLruCache("BIDI");
						}
						// DiskLruCache returns null from edit when another edit of the key is in
						// progress; the cache write is then skipped.
						DiskLruCache.Editor editor = mDiskLruCache.edit(key);
						if (editor != null) {
							String oldInfo = editor.getString(0);
							if (oldInfo != null) {
								mDiskLruCache.remove(key);
							}
							outputStream = editor.newOutputStream(0);
							// The raw reply text is stored, so getCacheData parses it exactly like
							// a fresh reply.
							for(byte temp : info.getBytes()){
								outputStream.write(temp);
							}
							// Commit publishes the new value; flush writes the journal so the
							// entry survives a restart.
							editor.commit();
							mDiskLruCache.flush();
						}

					} else {
						Toast.makeText(
								getActivity(),
								getResources().getString(R.string.no_data),
								Toast.LENGTH_SHORT).show();
						netWorkDataStatus = true;
					}
				}

			} catch (Exception e) {
				// Parse and cache I/O errors take the same path as a network failure.
				if (!netWorkDataStatus && !cacheDataStatus) {
					showReload();
				}
				toastNetWorkError();
			} finally {
				// Closed in finally so the stream is released even when writing or committing
				// throws.
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (Exception e) {
					}
				}
			}
		}
	};

}
