/*
 * Lists the logged-in user's favorites in a pull-to-refresh XListView, loaded from the server one
 * page at a time. getData posts userId, page and size through Volley from a worker thread. A
 * successful response goes as raw text to MyHandle, which parses it, updates pageCount and the
 * shared myFavorites list, and pushes that list into the adapter. page and pageCount together
 * decide whether more pages can be loaded and whether the footer shows. Tapping an item opens one
 * of two content activities, chosen by the item's flag.
 */
package com.ym.bidi.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ym.bidi.R;
import com.ym.bidi.adapter.ListMyFavoriteAdapter;
import com.ym.bidi.common.VolleyRequest;
import com.ym.bidi.po.MyFavorite;
import com.ym.bidi.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFavoriteActivity extends AbstractActivity implements XListView.IListListener,
		AdapterView.OnItemClickListener {

	private TextView reloadTv;

	private XListView myFavoriteLv;
	private ListMyFavoriteAdapter adapter;
	/**
	 * Used both to stamp the refresh time and to parse each release date.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * 1-based number of the last page requested; refresh and the retry after an error both reset
	 * it to 1.
	 */
	private int page = 1;
	private int limit = 15;
	/**
	 * Total number of pages reported by the server; starting at 1 makes load-more do nothing
	 * before the first response arrives.
	 */
	private int pageCount = 1;
	/**
	 * Collects every loaded page; it is cleared when page 1 arrives and handed whole to the
	 * adapter each time.
	 */
	private List<MyFavorite> myFavorites = new ArrayList<MyFavorite>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myfavorite);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		checkLastLogin();
		
		myFavoriteLv = (XListView) findViewById(R.id.myfavorite);
		reloadTv = (TextView) findViewById(R.id.reload);
		myFavoriteLv.setPullLoadEnable(true);
		myFavoriteLv.setTopNotFinish(false);
		myFavoriteLv.setBottomNotFinish(false);
		myFavoriteLv.showFooter();
		myFavoriteLv.showHeader();
		myFavoriteLv.setListListener(this);
		myFavoriteLv.setOnItemClickListener(this);
		
		adapter = new ListMyFavoriteAdapter(this);
		myFavoriteLv.setAdapter(adapter);
		
		 getData();
	}

	/**
	 * Stops both the refresh and the load-more animations, stamps the refresh time and clears the
	 * selection.
	 */
	private void onLoad() {
		myFavoriteLv.stopRefresh();
		myFavoriteLv.stopLoadMore();
		myFavoriteLv.setRefreshTime(sdf.format(new Date()));
		adapter.setSelectedId("");
	}

	/**
	 * A null list only hides the footer; otherwise the adapter is cleared and refilled with the
	 * whole accumulated list, so rows from earlier pages are not added twice.
	 */
	private void doDatas(List<MyFavorite> list) {
		if (list == null) {
			// 无数据
			myFavoriteLv.hideFooter();

		} else {
			// 数据添加
			adapter.clear();
			adapter.addAll(list);
			adapter.notifyDataSetChanged();
		}
	}

	private void getData() {
		startRequest("正在加载我的收藏...");		
		final Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("userId", getUserID());
		params.put("page", page+"");
		params.put("size", limit+"");
		
		// The request is built and queued on a new thread rather than the calling one.
		new Thread(new Runnable(){
			public void run() {
				RequestQueue mQueue = mainApp.getRequestQueue();
				VolleyRequest jsObjRequest = new VolleyRequest(Request.Method.POST,"inforAppAction!myCollection.action",params, 
						new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
						// The response travels to MyHandle as its JSON text inside a message
						// bundle, and all parsing happens there.
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString("info", response.toString());
						msg.setData(data);
						MyHandle handler = new MyHandle();
						handler.sendMessage(msg);
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						// On failure the list is hidden and a reload view is shown; tapping that
						// view brings the list back and loads again from page 1.
						endRequest();
						reloadTv.setVisibility(View.VISIBLE);
						myFavoriteLv.setVisibility(View.GONE);
						reloadTv.setOnClickListener(new View.OnClickListener() {
							public void onClick(View arg0) {
								reloadTv.setVisibility(View.GONE);
								myFavoriteLv.setVisibility(View.VISIBLE);
								page = 1;
								getData();
							}
						});
						Toast.makeText(MyFavoriteActivity.this,
								getString(R.string.networkException),
								Toast.LENGTH_SHORT).show();

					}
				});
				mQueue.add(jsObjRequest);
				mQueue.cancelAll(this);
			}
		}).start();
	}

	@Override
	public void onRefresh() {
		if (adapter != null) {
			adapter.clear();
		}
		page = 1;
		getData();
		// onLoad runs right after the request is sent, not when the response arrives.
		onLoad();
	}

	@Override
	public void onLoadMore() {
		// The next page is asked for only while pages remain past the last one loaded.
		if (page < pageCount) {
			page++;
			getData();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MyFavorite myFavorite = (MyFavorite) adapter.getItem((int) id);
		Bundle data = new Bundle();
		data.putString("id", myFavorite.getId());
		Intent intent = new Intent();
		intent.putExtra("bundleID", data);
		// Flag "0" opens BidiContentActivity and any other value opens
		// ProfessionalContentActivity; a null flag throws here.
		if (myFavorite.getFlag().equals("0")) {
			intent.setClass(MyFavoriteActivity.this, BidiContentActivity.class);
		}else {
			intent.setClass(MyFavoriteActivity.this, ProfessionalContentActivity.class);
		}
		startActivity(intent);
	}
	class MyHandle extends Handler {
		@Override
		public void handleMessage(Message msg) {
			String info = msg.getData().getString("info");
			MyFavorite f;
			try {
				JSONObject json = new JSONObject(info);
				// Only code "0" counts as success; any other code shows the network-error toast.
				if (json.getString("code").equals("0")) {
					JSONObject datasJson = json.getJSONObject("datas");
					pageCount = datasJson.getInt("pageCount");
					JSONArray array = datasJson.getJSONArray("list");
					int len = array.length();
					myFavoriteLv.showHeader();
					if (len > 0) {
						// The footer stays only while pages remain; for example, page 2 of 3 shows
						// it and page 3 of 3 hides it.
						if (page < pageCount) {
							myFavoriteLv.showFooter();
						} else {
							myFavoriteLv.hideFooter();
						}
						if (page == 1) {
							myFavorites.clear();
						}
						for (int i = 0; i < len; i++) {
							JSONObject fJson = array.getJSONObject(i);
							f = new MyFavorite();
							f.setId(fJson.getString("infoId"));
							f.setTitle(fJson.getString("infoTitle"));
							f.setInfoSummary(fJson.getString("infoSummary"));
							f.setFlag(fJson.getString("flag"));
							// An empty release date leaves the date unset instead of failing to
							// parse.
							if (!"".equals(fJson.getString("releaseDate"))) {
								f.setReleaseDate(sdf.parse(fJson.getString("releaseDate")));
							}
							myFavorites.add(f);
						}
						doDatas(myFavorites);
					} else {
						// An empty page 1 means no favorites; an empty later page (favorites
						// removed meanwhile) keeps what is already shown.
						if (page == 1) {
							myFavorites.clear();
							doDatas(myFavorites);
							Toast.makeText(MyFavoriteActivity.this,
									getString(R.string.noMyFavorite),
									Toast.LENGTH_SHORT).show();
						}
						myFavoriteLv.hideFooter();
					}
				} else {
					Toast.makeText(MyFavoriteActivity.this,
							getString(R.string.networkException),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
			} finally {
				endRequest();
				myFavoriteLv.setTopNotFinish(false);
				myFavoriteLv.setBottomNotFinish(false);
			}
		}
	}
}
