/*
 * Shows a paged, pull-to-refresh list of items related to the one whose id comes in the launching
 * intent, and opens a detail screen when a row is tapped. Each fetch posts through the shared
 * Volley queue from a worker thread. The JSON reply reaches the handler as a string in a Message.
 * The handler turns its "list" entries into Bidi objects, shows or hides the load-more footer by
 * comparing page with pageCount, and appends the items to the adapter. Refresh clears the adapter
 * and asks for page 1. Load-more works out the next page from how many rows the adapter already
 * holds.
 */
package com.ym.bidi.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ym.bidi.R;
import com.ym.bidi.adapter.ListBidiAdapter;
import com.ym.bidi.common.VolleyRequest;
import com.ym.bidi.po.Bidi;
import com.ym.bidi.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 相关信息
 */
public class RelatedInformationActivity extends AbstractActivity implements XListView.IListListener {
	
    /**
     * Holds the rows on screen; each response appends to it, and only the one-argument getData
     * empties it.
     */
    private ListBidiAdapter adapter;
    /**
     * Sent as "id" with every request. The launching intent must carry a "bundleId" bundle holding
     * "inforId", because onCreate reads it without a check.
     */
    private String inforId;
    private XListView rilv;
    /**
     * Scratch list for one response: emptied when a request starts, filled by the handler, then
     * copied into the adapter by doDatas.
     */
    private List<Bidi> bidies  = new ArrayList<Bidi>();
    /**
     * Also parses each item's "releaseDate", so that field must be in yyyy-MM-dd form; a parse
     * error abandons the rest of that response.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private int page = 1;
    private Map<String,Object> query = new HashMap<String,Object>();
    /**
     * Created while the activity is built on the main thread, so handleMessage runs there and may
     * touch the list views.
     */
    Handler handler = new MyHandle();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_relatedinformation);//加载界面布局
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        //获取数据
        inforId = getIntent().getBundleExtra("bundleId").getString("inforId");
        //ListView显示布局
    	rilv = (XListView)findViewById(R.id.rilv);
    	rilv.setPullLoadEnable(true);//可下载更多
    	rilv.setTopNotFinish(false);//设置为false下拉刷新不显示刷新的进度条
    	rilv.setBottomNotFinish(false);//设置为false上拉加载更多不显示刷新的进度条
    	rilv.setListListener(this);//下拉刷新，上拉加载更多监听
        adapter = new ListBidiAdapter(this);
        rilv.showFooter();
        rilv.showHeader();
        rilv.setAdapter(adapter);
        //获取相关信息值
        getData(query);

		/**
		 * 列表节点监听事件
		 */
    	rilv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int
					position, long id) {
				//判断用户是否登录
				if(!checkLoginSession()){
					// A user who is not logged in goes to the login screen instead of the detail
					// page.
					toLoginActivity();
				}
				else {
					//跳转招标内容页面
					Intent i = new Intent();
					Bundle b = new Bundle();
					// The row is looked up by the id the list passes, cast to int. Its id goes to
					// BidiContentActivity as "id" inside the "bundleID" bundle.
					Bidi bidi = (Bidi) adapter.getItem((int)id);
					String bidiId = bidi.getId();
					b.putString("id", bidiId);
					i.putExtra("bundleID", b);
					i.setClass(RelatedInformationActivity.this, BidiContentActivity.class);
					startActivity(i);
				}
			}
		});
	}
	
	/**
	 * 获取数据
	 * @param query
	 */
	private void getData(Map<String,Object> query){
		// A fresh load empties the adapter before asking for page 1, so old rows do not mix with
		// the new first page.
		if(adapter!=null){adapter.clear();adapter.notifyDataSetChanged();}
		getData(query,1);
	}
	
	
	/**
	 * 获取数据
	 * @param query
	 * @param page
	 */
	private void getData(Map<String,Object> query,int page){
		// Pages hold 15 rows; onLoadMore divides by the same 15 to find the next page.
		getData(query, page, 15);
	}

	/**
	 * 获取数据
	 * @param query
	 * @param page
	 * @param limit
	 */
	private void getData(Map<String,Object> query,int page,int limit){
		// Emptying here means the handler's next fill holds only the coming response, since
		// doDatas adds the whole list to the adapter.
		bidies.clear();//初始化集合
		//设置参数
		final Map<String,String> params = new HashMap<String,String>();
		params.put("id",inforId);
		// The page size sent is 15, the same figure onLoadMore relies on.
		params.put("size", "15");
		params.put("page", page + "");
		
		// The request is built and queued off the main thread. The reply is passed on to the
		// handler as a string rather than touching the list here.
		new Thread(new Runnable(){
			@Override
			public void run() {
				RequestQueue mQueue = mainApp.getRequestQueue();
				try{
					VolleyRequest jsObjRequest = new VolleyRequest(Request.Method.POST, "inforAppAction!relevantInfor.action", params,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									Message msg = new Message();
									Bundle data = new Bundle();
									data.putString("info", response.toString());
									msg.setData(data);
									handler.sendMessage(msg);
								}
							}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError arg0) {
							// On failure the timeOut handling runs and the error is logged. The
							// handler is not called, so the list stays as it was.
							timeOut(RelatedInformationActivity.this);
							Log.e("TAG", arg0.getMessage(), arg0);
						}
					});
					mQueue.add(jsObjRequest);
				}
				catch(Exception ex){
				}
				finally{
					mQueue.cancelAll(this);
				}
			}
		}).start();
	}
	
	/**
	 * 数据处理
	 */
	private void doDatas(){
		// Appends rather than replaces, which lets load-more pages build up below earlier ones.
		adapter.addAll(bidies);//将相关信息填入适配器
		adapter.notifyDataSetChanged();//刷新
	}
	
	@Override
	public void onRefresh() {
		// Refresh empties the adapter and requests page 1. onLoad then stops both spinners and
		// stamps the refresh time without waiting for the reply.
		getData(query);
		page = 1;
		onLoad();
	}
	
	private void onLoad(){
		rilv.stopRefresh();
		rilv.stopLoadMore();
		rilv.setRefreshTime(simpleDateFormat.format(new Date()));
		adapter.setSelectedId("");
	}
	
	class MyHandle extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// Only a reply with code "0" changes the list; any other code, or a JSON or date
			// error, goes straight to endRequest.
			Bundle b = msg.getData();
			JSONObject json;
			try {
				json = new JSONObject(b.getString("info"));
				String code = json.getString("code");
				if(code.equals("0")){
					JSONObject dataJson = json.getJSONObject("datas");
					int p = dataJson.getInt("page");
					rilv.showHeader();
					int pCount = dataJson.getInt("pageCount");
					// The footer stays only while more pages remain: page 2 of 3 keeps it, page 3
					// of 3 hides it.
					if(p<pCount){
						rilv.showFooter();
					}
					else {rilv.hideFooter();}
					JSONArray array = dataJson.getJSONArray("list");
					int len = array.length();
					// An empty list shows a short toast, but doDatas still runs so the adapter is
					// redrawn.
					if(len>0){
						for(int i=0;i<len;i++){
							JSONObject object = array.getJSONObject(i);
							Bidi bidi = new Bidi();
							bidi.setId(object.getString("inforId"));
							bidi.setTitle(object.getString("title"));
							bidi.setSummary(object.getString("summary"));
							bidi.setRegion(object.getString("region"));
							bidi.setRegion("【" + object.getString("region") + "】");
							// releaseDate is optional; a JSON null leaves the item's date unset.
							if(!object.isNull("releaseDate")){
								bidi.setReleaseDate(simpleDateFormat.parse(object.getString("releaseDate")));
							}
							bidies.add(bidi);
						}
					}
					else {
						Toast.makeText(RelatedInformationActivity.this, getResources().
								getString(R.string.noRelatedInfo), Toast.LENGTH_SHORT).show();
					}
					doDatas();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// endRequest runs after every message, whether parsing succeeded or not.
			endRequest();
		}
		
	}

	@Override
	public void onLoadMore() {
		int count = adapter.getCount();
		// The next page comes from the rows already loaded. 30 rows give 30/15+1 = page 3, and 20
		// rows (a short last page) give page 2 again.
		int page = (count / 15) + 1;
		getData(query, page);
	}
	
}
