/*
 * Shows paged search results for the searchValue string passed in the launching Intent, fifteen
 * rows per request. getDatas posts the current page to the server. Its success callback passes the
 * raw JSON text in a Message to SearchHandler, which appends the rows to the shared list behind
 * the SimpleAdapter and records the server's total count. onLoad runs when LoadListView wants more
 * rows and uses that count to decide whether to advance page and fetch again. Tapping a row opens
 * a detail screen chosen by the row's type and closes this screen.
 */
package com.ym.bidi.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ym.bidi.R;
import com.ym.bidi.common.MainApplication;
import com.ym.bidi.common.VolleyRequest;
import com.ym.bidi.view.LoadListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页搜索列表页面
 *
 */
public class HomeSearchListActivity extends Activity implements
		AdapterView.OnItemClickListener, LoadListView.ILoadListener {

	/**
	 * Rows accumulate across pages and are never cleared. Each map holds id, title, summary,
	 * releaseDate and type, but the adapter shows only three of them.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private LoadListView homeSearchLv;
	private SimpleAdapter sAdapter;
	private TextView tipsTv;
	/**
	 * One-based number of the last requested page, advanced in onLoad and stepped back by the
	 * error callback.
	 */
	private int page = 1;
	/**
	 * Total result count reported by the server. It stays 0 until the first successful response
	 * and is what getMaxPage works from.
	 */
	private int count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getActionBar();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_home_search_list);
		homeSearchLv = (LoadListView) findViewById(R.id.home_search_lv);
		tipsTv = (TextView) findViewById(R.id.tips_tv);

		homeSearchLv.setOnItemClickListener(this);
		homeSearchLv.setInterface(this);

		// The from keys pair by position with the view ids below, so title fills title_tv, summary
		// fills summary_tv and releaseDate fills release_date_tv.
		String[] from = { "title", "summary", "releaseDate" };
		sAdapter = new SimpleAdapter(this, list, R.layout.list_search_all, from,
				new int[] { R.id.title_tv, R.id.summary_tv, R.id.release_date_tv });
		homeSearchLv.setAdapter(sAdapter);

		getDatas();
	}

	private void getDatas() {
		Intent intent = getIntent();
		String searchValue = intent.getStringExtra("searchValue");
		Map<String, String> params = new HashMap<String, String>();
		params.put("searchValue", searchValue);
		// page and size are sent as strings. size must stay equal to the 15 used in onLoad, or the
		// computed page count no longer matches the server's pages.
		params.put("page", page+"");
		params.put("size", "15");

		// 向服务器提交信息
		RequestQueue mQueue = MainApplication.getInstance().getRequestQueue();
		VolleyRequest request = new VolleyRequest(Request.Method.POST,
				"inforAppAction!searchByValue.action", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("info", response.toString());
						msg.setData(b);
						SearchHandler searchHandler = new SearchHandler();
						searchHandler.sendMessage(msg);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// 加载失败时提示并退回页码，下次重新请求该页
						if (page > 1) {
							page--;
						}
						Toast.makeText(HomeSearchListActivity.this, R.string.netWorkError, Toast.LENGTH_SHORT).show();
					}
				});
		mQueue.add(request);
		mQueue.cancelAll(this);
	}

	class SearchHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			String info = b.getString("info");
			try {
				JSONObject json = new JSONObject(info);
				String code = json.getString("code");
				// Any code other than "0" leaves the list untouched and shows nothing. A missing
				// field throws JSONException, which is only logged.
				if (code.equals("0")) {
					JSONArray array = json.getJSONArray("datas");
					// Overwritten on every successful page, so the latest total from the server
					// wins.
					count = json.getInt("count");
					
					for (int i = 0; i < array.length(); i++) {
						JSONObject arrayObj = array.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("id", arrayObj.getString("id"));
						map.put("title", arrayObj.getString("title"));
						map.put("summary", arrayObj.getString("summary"));
						map.put("releaseDate", arrayObj.getString("releaseDate"));
						map.put("type", arrayObj.getString("type"));
						list.add(map);
					}
					sAdapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The id passed in is cast to an int and used as the adapter position to fetch that row's
		// map.
		Map<String, String> map = (Map<String, String>) sAdapter.getItem((int)id);
		String infoId = map.get("id");
		String type = map.get("type");
		if (type.equals("1")) {
			// 招投标
			Intent intent = new Intent(HomeSearchListActivity.this,
					BidiContentActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("id", infoId);
			intent.putExtra("bundleID", bundle);
			startActivity(intent);
		} else if (type.equals("2")) {
			// 技术
			Intent intent = new Intent(HomeSearchListActivity.this,
					ProfessionalContentActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("id", infoId);
			intent.putExtra("bundleID", bundle);
			startActivity(intent);
		}
		// Runs after every tap, so a row whose type is neither "1" nor "2" opens nothing but still
		// closes the list.
		finish();
	}

	@Override
	public void onLoad() {
		// Before the first response count is 0, so maxPage is 0 and the else branch shows "1/0".
		int maxPage = getMaxPage(count, 15);
		if (page < maxPage) {
			page++;
			getDatas();
			// Called right after the request is queued, before its rows have arrived.
			homeSearchLv.loadComplate();
		}else {
			homeSearchLv.loadComplate();
			tipsTv.setVisibility(View.VISIBLE);
			tipsTv.setText(page+"/"+maxPage);
		}
	}
	
	/**
	 * Ceiling division: count 31 with size 15 gives 2 whole pages plus a remainder of 1, so 3
	 * pages.
	 */
	private int getMaxPage(int count, int size) {
		int maxPage = count / size;
		if (count % size > 0) {
			maxPage++;
		}
		return maxPage;
	}

}
