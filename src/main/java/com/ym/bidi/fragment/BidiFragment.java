/*
 * Shows a paged list of bid items, fetched by POST with optional province, bid type, info type and
 * keyword filters, and read from a disk cache when there is no network. onViewCreated binds the
 * views and filter lists, then calls getData, which chooses getNetWorkData or getCacheData. A
 * network reply is passed as a Message to BidiHandler, which parses the JSON, appends rows to
 * dataList (the list behind sAdapter) and stores unfiltered pages in a DiskLruCache keyed by size
 * and page. page, count, dataList, the filter ids and netFlag/cacheFlag are shared by all paths.
 * Each filter change or refresh sets page to 1 and clears dataList before calling getData again.
 */
package com.ym.bidi.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ym.bidi.R;
import com.ym.bidi.activities.BidiContentActivity;
import com.ym.bidi.activities.LoginActivity;
import com.ym.bidi.adapter.ListSelectAdapter;
import com.jakewharton.disklrucache.DiskLruCache;
import com.ym.bidi.common.GetAllType;
import com.ym.bidi.common.MainApplication;
import com.ym.bidi.common.VolleyRequest;
import com.ym.bidi.view.XListView;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BidiFragment extends AbstractFragment implements View.OnClickListener,AdapterView.OnItemClickListener,XListView.IListListener{

	private RelativeLayout regionLyt,bidiLyt,infoLyt;
	private TextView regionTv,bidiSelectTv,infoTv,reloadTv;
	private XListView xListView;
	private ListView infoLv,regionLv,bidLv;
	private TextView tipsTv;
	private ProgressBar loadingPBar;
	
	private SimpleAdapter sAdapter;
	private ListSelectAdapter provinceAdapter,bidAdapter,infoAdapter;
	
	/**
	 * Option rows for the three dropdowns, read once from GetAllType; each row is read through its
	 * "id" and "name" keys.
	 */
	private List<Map<String, String>> provinceList,bidList,infoList;
	
	/**
	 * page is 1-based and counts the pages already appended to dataList; count is the server's
	 * total row count from the last reply that was parsed, and load-more compares page against the
	 * page limit derived from it.
	 */
	private int page = 1,size=15,count=0;
	/**
	 * Shared with sAdapter, so rows added or cleared here appear after notifyDataSetChanged; it
	 * must be the same instance the adapter was built with.
	 */
	private List<Map<String, String>> dataList = new ArrayList<Map<String,String>>();
	
	/**
	 * netFlag becomes true once any network row is added, and cacheFlag once a cached page is
	 * shown; while either is set, a later failure keeps the shown rows instead of swapping in the
	 * reload prompt.
	 */
	private boolean netFlag = false;
	private boolean cacheFlag = false;
	
	/**
	 * A null or empty id means that filter is off; queryValueIsEmpty needs all four unset before
	 * the cache is read or written.
	 */
	private String searchValue = null,provinceId=null,bidTypeId=null,infoTypeId=null;
	
	/**
	 * Tracks which dropdown is open; opening one clears the other two, so at most one is true
	 * after any click.
	 */
	private boolean provinceViewStatus=false,bidViewStatus=false,infoViewStatus=false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_bidi, container, false);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
		initTypeListView();
		// The search value is read after initTypeListView because initSelectItem clears
		// searchValue; in the reverse order the passed keyword would be lost.
		Bundle bundle = this.getArguments();
		if(bundle!=null){
			String sValue = bundle.getString("searchValue");
			if(sValue!=null && !"".equals(sValue)) this.searchValue = sValue;
		}
		getData();
	}
	private void getData(){
		// When offline, cached rows (if any) are shown and a network error toast is still raised.
		if(this.isConnectNetWork()){
			getNetWorkData();
		}else{
			getCacheData();
			this.toastNetWorkError();
		}
	}
	private void initViews(){
		regionLyt = (RelativeLayout)getView().findViewById(R.id.region_ryt);
		regionTv = (TextView)getView().findViewById(R.id.region_tv);
		
		bidiLyt = (RelativeLayout)getView().findViewById(R.id.bidi_ryt);
		bidiSelectTv = (TextView)getView().findViewById(R.id.bidi_select_tv);
		
		infoLyt = (RelativeLayout)getView().findViewById(R.id.info_ryt);
		infoTv = (TextView)getView().findViewById(R.id.info_tv);
		reloadTv = (TextView)getView().findViewById(R.id.reload);
		
		xListView = (XListView)getView().findViewById(R.id.xListView);
		infoLv = (ListView)getView().findViewById(R.id.info_lv);
		regionLv = (ListView)getView().findViewById(R.id.region_lv);
		bidLv = (ListView)getView().findViewById(R.id.select_bidi_lv);
		tipsTv = (TextView)getView().findViewById(R.id.tips_tv);
		loadingPBar = (ProgressBar)getView().findViewById(R.id.loading_pbar);
		
		regionLyt.setOnClickListener(this);
		bidiLyt.setOnClickListener(this);
		infoLyt.setOnClickListener(this);
		reloadTv.setOnClickListener(this);
		
		regionLv.setOnItemClickListener(this);
		bidLv.setOnItemClickListener(this);
		infoLv.setOnItemClickListener(this);
		xListView.setOnItemClickListener(this);
		//ListView 添加adapter
		String[] from = {"title","summary","releaseDate","clickRate","commentCount"};
		sAdapter = new SimpleAdapter(this.getActivity(), dataList, R.layout.list_all, from, 
				new int[]{R.id.title_tv,R.id.summary_tv,R.id.release_date_tv,R.id.click_rate_tv,R.id.comment_count_tv});
		xListView.setAdapter(sAdapter);
		// Load-more is enabled, but the footer stays hidden until a reply or cached page reports
		// more rows than one page holds.
		xListView.setPullLoadEnable(true);
		xListView.setListListener(this);
		xListView.showHeader();
		xListView.hideFooter();
	}
	private void initTypeListView(){
		//初始化选择项文字
		this.initSelectItem();
		// The adapters start with the ids set by initSelectItem, which are all null, so no option
		// is marked as chosen at first.
		GetAllType type = new GetAllType(getActivity());
		provinceList = type.getProvince();
		bidList = type.getBidType();
		infoList = type.getInfoType();
		//初始化ListView Adapter
		provinceAdapter = new ListSelectAdapter(this.getActivity(), provinceList, provinceId);
		bidAdapter = new ListSelectAdapter(this.getActivity(), bidList, bidTypeId);
		infoAdapter = new ListSelectAdapter(this.getActivity(), infoList, infoTypeId);
		
		regionLv.setAdapter(provinceAdapter);
		infoLv.setAdapter(infoAdapter);
		bidLv.setAdapter(bidAdapter);
	}
	private void getCacheData(){
		// Only the first page replaces the list with the spinner; later pages load below the rows
		// already shown.
		if(page==1){
			this.loadingData();
		}
		//查询条件没有值时，才读取缓存
		if(this.queryValueIsEmpty() && !netFlag){
			// With size 15 and page 2 the key text is "bidi/size=15/page=2"; hashKeyForDisk turns
			// it into the stored key.
			String key = this.hashKeyForDisk("bidi/size="+size+"/page="+page);
			String info = "";
			JSONArray array = null;
			JSONObject json = null;
			try {
				if(mDiskLruCache == null)
					mDiskLruCache = this.openDiskLruCache("BIDI");
				DiskLruCache.Snapshot snapShot = mDiskLruCache.get(key);
				if(snapShot != null){
					// Entry 0 holds the full server JSON text written by BidiHandler, so it is
					// parsed the same way as a live reply.
					info = snapShot.getString(0);
					json = new JSONObject(info);
					array = json.getJSONArray("datas");
					count = Integer.parseInt(json.getString("count"));
					// The footer is offered only when the stored total exceeds one page, for
					// example count 40 with size 15.
					if(count > size){
						xListView.showFooter();
					}else{
						xListView.hideFooter();
					}
					for(int i=0;i<array.length();i++){
						JSONObject dataJson = array.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						String province = dataJson.getString("province");
						map.put("id", dataJson.getString("id"));
						// The province name is put before the title in corner brackets, matching
						// the network path, so cached and live rows look the same.
						map.put("title", "【"+province+"】"+dataJson.getString("title"));
						map.put("summary", dataJson.getString("summary"));
						map.put("releaseDate", dataJson.getString("releaseDate"));
						map.put("clickRate", dataJson.getString("clickRate"));
						map.put("commentCount", dataJson.getString("commentCount"));
						dataList.add(map);
					}
					cacheFlag= true;
					xListView.setVisibility(View.VISIBLE);
					sAdapter.notifyDataSetChanged();
					// Clears the list's pending pull states so header and footer stop their
					// progress display.
					xListView.setTopNotFinish(false);
					xListView.setBottomNotFinish(false);
				}else{
					// A missing first page shows the reload prompt. A missing later page
					// toasts, keeps the rows already shown and steps page back, so it is asked again.
					if(page==1){
						xListView.hideHeader();
						xListView.hideFooter();
						xListView.setTopNotFinish(false);
						xListView.setBottomNotFinish(false);
						xListView.setVisibility(View.GONE);
						reloadTv.setVisibility(View.VISIBLE);
					}else{
						page--;
						this.toastNetWorkError();
					}
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}finally{
				if(page==1){
					loadedData();
				}
			}
		}else{
			xListView.hideHeader();
			xListView.hideFooter();
			xListView.setTopNotFinish(false);
			xListView.setBottomNotFinish(false);
			xListView.setVisibility(View.GONE);
			reloadTv.setVisibility(View.VISIBLE);
		}
		// Runs on every path, so the spinner is hidden even for later pages; loadedData keeps the
		// list hidden while the reload prompt is shown.
		this.loadedData();
	}
	private void getNetWorkData(){
		if(page==1){
			this.loadingData();
		}
		// Blank filters are left out of the request, so the server gets only the filters that are
		// set; page and size are always sent.
		Map<String, String> params = new HashMap<String, String>();
		if(provinceId != null && !"".equals(provinceId)){
			params.put("province", provinceId);
		}
		if(bidTypeId != null && !"".equals(bidTypeId)){
			params.put("bidType", bidTypeId);
		}
		if(infoTypeId != null && !"".equals(infoTypeId)){
			params.put("infoType", infoTypeId);
		}
		if(searchValue != null && !"".equals(searchValue)){
			params.put("keyword", searchValue);
		}
		params.put("page", String.valueOf(page));
		params.put("size",  String.valueOf(size));
		
		new Thread(new Runnable() {			
			@Override
			public void run() {
				RequestQueue mQueue = MainApplication.getInstance().getRequestQueue();
				// The relative action path is passed to VolleyRequest; a success reply is handed
				// to a new BidiHandler as a string in the "info" key.
				VolleyRequest request = new VolleyRequest(Request.Method.POST, "inforAppAction!inforList.action",params,
				new Response.Listener<JSONObject>(){
					@Override
					public void onResponse(JSONObject response) {
						//消息传递参数
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString("info", response.toString());
						msg.setData(data);
						
						BidiHandler bidiHandler = new BidiHandler();
						bidiHandler.sendMessage(msg);
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure with nothing shown yet from cache or network, the list is
						// swapped for the reload prompt.
						toastNetWorkError();
						if(!cacheFlag && !netFlag){
							xListView.setVisibility(View.GONE);
							reloadTv.setVisibility(View.VISIBLE);
						}
						// A failed first load just hides the spinner; a failed later page steps
						// page back so the next pull asks for the same page.
						if(page==1){
							loadedData();
						}else{
							// 加载更多失败时退回页码，下次重新请求该页
							page--;
						}
					}
				});
				mQueue.add(request);
				mQueue.cancelAll(this);
			}
		}).start();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.reload:{
				// Reload closes all dropdowns and shows only the spinner before fetching again
				// with the current page and filters.
				this.regionLv.setVisibility(View.GONE);
				this.bidLv.setVisibility(View.GONE);
				this.infoLv.setVisibility(View.GONE);
				this.reloadTv.setVisibility(View.GONE);
				this.loadingPBar.setVisibility(View.VISIBLE);
				this.xListView.setVisibility(View.GONE);
				getData();
				break;
			}
			case R.id.region_ryt:{
				// Each header toggles its own dropdown: a second tap closes it, otherwise it opens
				// and the other two close.
				if(provinceViewStatus){
					this.regionLv.setVisibility(View.GONE);
					provinceViewStatus = false;
				}else{
					provinceViewStatus = true;
					bidViewStatus = false;
					infoViewStatus = false;
					//设置ListView可见
					regionLv.setVisibility(View.VISIBLE);
					bidLv.setVisibility(View.GONE);
					infoLv.setVisibility(View.GONE);
					provinceAdapter.notifyDataSetChanged();
				}
				break;
			}
			case R.id.bidi_ryt:{
				if(bidViewStatus){
					this.bidLv.setVisibility(View.GONE);
					bidViewStatus = false;
				}else{
					bidViewStatus = true;
					provinceViewStatus = false;
					infoViewStatus = false;
					//设置ListView可见
					regionLv.setVisibility(View.GONE);
					bidLv.setVisibility(View.VISIBLE);
					infoLv.setVisibility(View.GONE);
					bidAdapter.notifyDataSetChanged();
				}
				break;
			}
			case R.id.info_ryt:{
				if(infoViewStatus){
					this.infoLv.setVisibility(View.GONE);
					infoViewStatus = false;
				}else{
					bidViewStatus = false;
					provinceViewStatus = false;
					infoViewStatus = true;
					//设置ListView可见
					regionLv.setVisibility(View.GONE);
					bidLv.setVisibility(View.GONE);
					infoLv.setVisibility(View.VISIBLE);
					infoAdapter.notifyDataSetChanged();
				}
				break;
			}
			default:break;
		}
	}

	/*ListView实现下拉刷新数据*/
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onRefresh() {
		// The refresh time label shows only the date, for example "2024-05-01" style text from the
		// yyyy-MM-dd pattern.
		xListView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		//重新获取总数，并从第一页开始加载
		page = 1;
		//刷新的时候将信息All下的：省份、性质、类型数据清空
		this.initSelectItem();
		dataList.clear();
		// Both flags are cleared so an offline refresh may read the cache again and a failure may
		// show the reload prompt.
		cacheFlag = false;
		netFlag = false;
		this.getData();
		xListView.stopRefresh();
		tipsTv.setVisibility(View.GONE);
	}

	/*ListView实现上拉加载数据*/
	@Override
	public void onLoadMore() {
		// maxPage is taken before page is incremented; the last page is page == maxPage.
		int maxPage = this.getMaxPage(count, size);
		page++;
		if(!this.isConnectNetWork()){
			this.getCacheData();
		}else{
			// Example: if maxPage is 3 and page was 3, page becomes 4, so no request is made; page
			// goes back to 3 and the tip reads "3/3". Offline, the cache is tried without this
			// limit.
			if(page<=maxPage){
				this.getNetWorkData();
			}else{
				page--;
				xListView.hideFooter();
				tipsTv.setVisibility(View.VISIBLE);
				tipsTv.setText(page + "/" + maxPage);
			}
		}
		xListView.stopLoadMore();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		ListView lv = (ListView)parent;
		switch(lv.getId()){
			case R.id.xListView:{
				// Opening an item needs login; without it the login screen opens instead.
				if(loginStatus()){
					@SuppressWarnings("unchecked")
					Map<String, String> map = (Map<String, String>)sAdapter.getItem((int)id);
					String bidId = map.get("id");
					Bundle data = new Bundle();
					data.putString("id", bidId);
					Intent intent =  new Intent(getActivity(),BidiContentActivity.class);
					intent.putExtra("bundleID", data);
					startActivity(intent);
				}else{
					Intent intent = new Intent(getActivity(),LoginActivity.class);
					startActivity(intent);
				}
				break;
			}
			case R.id.info_lv:{
				this.infoLv.setVisibility(View.GONE);
				infoViewStatus = false;
				@SuppressWarnings("unchecked")
				Map<String, String> infoMap = (Map<String, String>)infoAdapter.getItem((int)id);
				String infoId = infoMap.get("id");
				//再次选择当前选项时重置
				if(this.isNull(infoTypeId) || !infoId.equals(infoTypeId)){
					infoTypeId = infoId;
					String infoName = infoMap.get("name");
					this.infoTv.setText(infoName);
				}else{
					infoTypeId = null;
					this.infoTv.setText(this.getResources().getString(R.string.title_infor_type));
				}
				page = 1;
				//初始化信息类型的Adapter
				infoAdapter = new ListSelectAdapter(this.getActivity(), infoList, infoTypeId);
				this.infoLv.setAdapter(infoAdapter);
				//清空List数据
				dataList.clear();
				this.getData();
				break;
			}
			case R.id.select_bidi_lv:{
				this.bidLv.setVisibility(View.GONE);
				bidViewStatus = false;
				@SuppressWarnings("unchecked")
				Map<String, String> bidMap = (Map<String, String>)bidAdapter.getItem((int)id);
				String bId = bidMap.get("id");
				// Same toggle as the info type: a repeat choice of the current bid type clears it.
				if(this.isNull(bidTypeId) || !bId.equals(bidTypeId)){
					bidTypeId = bId;
					String bName = bidMap.get("name");
					this.bidiSelectTv.setText(bName);
				}else{
					bidTypeId = null;
					this.bidiSelectTv.setText(this.getResources().getString(R.string.title_select_bidi));
				}
				page = 1;
				//初始化招投标类型的Adapter
				bidAdapter = new ListSelectAdapter(this.getActivity(), bidList, bidTypeId);
				this.bidLv.setAdapter(bidAdapter);
				//清空List数据
				dataList.clear();
				this.getData();
				break;
			}
			case R.id.region_lv:{
				this.regionLv.setVisibility(View.GONE);
				provinceViewStatus = false;
				@SuppressWarnings("unchecked")
				Map<String, String> provinceMap = (Map<String, String>)provinceAdapter.getItem((int)id);
				String pId = provinceMap.get("id");
				//再次选择当前选项时重置
				if(this.isNull(provinceId) || !pId.equals(provinceId)){
					provinceId = pId;
					String pName = provinceMap.get("name");
					this.regionTv.setText(pName);
				}else{
					this.regionTv.setText(this.getResources().getString(R.string.title_select_region));
					provinceId = null;
				}
				//初始化省份类型的Adapter
				provinceAdapter = new ListSelectAdapter(this.getActivity(), provinceList, provinceId);
				this.regionLv.setAdapter(provinceAdapter);
				page = 1;
				//清空List数据
				dataList.clear();
				this.getData();
				break;
			}
			default:break;
		}
	}

	/**
	 * Resets all three header labels to their defaults and clears every filter id and the keyword;
	 * it is called at start and on refresh.
	 */
	private void initSelectItem(){
		this.regionTv.setText(this.getResources().getString(R.string.title_select_region));
		this.bidiSelectTv.setText(this.getResources().getString(R.string.title_select_bidi));
		this.infoTv.setText(this.getResources().getString(R.string.title_infor_type));
		this.provinceId = null;
		this.bidTypeId = null;
		this.infoTypeId = null;
		this.searchValue = null;
	}
	private boolean queryValueIsEmpty(){
		// isNull is used for all four fields, so null and empty values both count as no filter.
		return this.isNull(searchValue) && this.isNull(provinceId) && this.isNull(bidTypeId) && this.isNull(infoTypeId);
	}
	private void loadingData(){
		xListView.setVisibility(View.GONE);
		reloadTv.setVisibility(View.GONE);
		tipsTv.setVisibility(View.GONE);
		loadingPBar.setVisibility(View.VISIBLE);
	}
	private void loadedData(){
		// 显示重新加载提示时列表保持隐藏
		xListView.setVisibility(reloadTv.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		loadingPBar.setVisibility(View.GONE);
	}
	@SuppressLint("HandlerLeak")
	class BidiHandler extends Handler{
		@Override
		public void handleMessage(android.os.Message msg) {
			Bundle data = msg.getData();
			JSONObject json;
			JSONArray array;
			OutputStream outputStream = null;
			String info = data.getString("info");
			try {
				json = new JSONObject(info);
				String code = json.getString("code");
				// Only code "0" is treated as success; any other code adds no rows and falls
				// through to the finally block.
				if("0".equals(code)){//成功 
					array = json.getJSONArray("datas");
					count = Integer.parseInt(json.getString("count"));
					// A total of 0 means no matches, so the list is refreshed (it was cleared
					// before a filtered load) and a no-data toast is shown.
					if(count!=0){
						for(int i=0;i<array.length();i++){
							JSONObject dataJson = array.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							String province = dataJson.getString("province");
							map.put("id", dataJson.getString("id"));
							map.put("title", "【"+province+"】"+dataJson.getString("title"));
							map.put("summary", dataJson.getString("summary"));
							map.put("releaseDate", dataJson.getString("releaseDate"));
							map.put("clickRate", dataJson.getString("clickRate"));
							map.put("commentCount", dataJson.getString("commentCount"));
							dataList.add(map);
							// netFlag is set once per row added, so it stays false when the reply
							// has a nonzero count but an empty array.
							netFlag = true;
						}
						sAdapter.notifyDataSetChanged();
						// The footer stays only when the total exceeds one page.
						if(count > size){
							xListView.showFooter();
						}else{
							xListView.hideFooter();
						}
						//缓存文件夹里写入请求数据
						String key = hashKeyForDisk("bidi/size="+size+"/page="+page);
						if(mDiskLruCache == null)
							mDiskLruCache = openDiskLruCache("BIDI");
						// Only unfiltered pages are cached: the key holds no filter.
						DiskLruCache.Editor editor = queryValueIsEmpty() ? mDiskLruCache.edit(key) : null;
						if(editor !=null){
							// An existing value for this key is removed before the new text is
							// written, so each page key keeps only the latest reply.
							String value = editor.getString(0);
							if(value!=null){//如果key对应有值，先将缓存文件夹里数据删除，再重新写入
								mDiskLruCache.remove(key);
							}
							outputStream = editor.newOutputStream(0);
							// The reply text is written as bytes in the platform default charset,
							// the same text getCacheData later reads back through getString.
							for(byte b : info.getBytes()){
								outputStream.write(b);
							}
							// commit makes the entry readable, and flush writes the cache journal
							// so the entry survives a restart.
							editor.commit();
							mDiskLruCache.flush();
						}
					}else{
						sAdapter.notifyDataSetChanged();
						xListView.hideFooter();
						Toast.makeText(getActivity(),getResources().getString(R.string.no_data), Toast.LENGTH_SHORT).show();
					}
					// The header is shown again after any successful reply and both pull states
					// are cleared, even when no rows came back.
					xListView.showHeader();
					xListView.setTopNotFinish(false);
					xListView.setBottomNotFinish(false);
				}
			} catch (JSONException e) {
				toastNetWorkException();
				if(!cacheFlag && !netFlag){
					xListView.setVisibility(View.GONE);
					reloadTv.setVisibility(View.VISIBLE);
				}
			}catch (IOException e) {
				toastNetWorkException();
				if(!cacheFlag && !netFlag){
					xListView.setVisibility(View.GONE);
					reloadTv.setVisibility(View.VISIBLE);
				}
			} finally{
				// The spinner belongs to the first page only; later pages never showed it, so it
				// is hidden here only when page is 1.
				if(page==1){
					loadedData();
				}
				try {
					if(outputStream!=null){
						outputStream.close();
					}
				} catch (Exception e2) {
					// A failure while closing the cache stream only repeats the first-page spinner
					// cleanup; nothing else is undone.
					if(page==1){
						loadedData();
					}
				}
			}
		};
	}
}
