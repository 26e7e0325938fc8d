/*
 * Shows one information item's header (title, source link, release date and comment count) above a
 * paged comment list, and lets the user post a comment. Loading runs through the getData
 * overloads. The one-argument form resets the adapter and the page, the two-argument form adds the
 * page size, and the three-argument form posts the list request. Its response travels as a message
 * to CommentHandler, which parses it, adds to bidiComments and pushes the whole list into the
 * adapter. Posting runs from CommitListener through addComment to AddCommentHandler, which reloads
 * from page one on success. These paths share the page field, bidiComments and the adapter.
 */
package com.ym.bidi.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ym.bidi.R;
import com.ym.bidi.adapter.ListBidiCommentAdapter;
import com.ym.bidi.common.VolleyRequest;
import com.ym.bidi.po.BidiComment;
import com.ym.bidi.po.WeiXinShare;
import com.ym.bidi.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BidiCommentActivity extends AbstractActivity implements XListView.IListListener {
	/**
	 * A single static formatter labels the refresh time and parses each comment's createDate, so
	 * server dates are expected as year-month-day.
	 */
	private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	// 评论数量
	private long commentCount = 0;
	// 页码
	private int page = 1;
	// 每页数目
	private int limit = 15;
	// 列表对象
	private XListView listView;
	private ListBidiCommentAdapter adapter;
	/**
	 * Holds the comments of every page loaded so far. CommentHandler clears it only when page 1
	 * arrives, and doDatas copies it whole into the adapter.
	 */
	private List<BidiComment> bidiComments = new ArrayList<BidiComment>();
	private Map<String, String> query = new HashMap<String, String>();
	private WeiXinShare share = new WeiXinShare();
	private String inforId;
	private String summary;
	private String inforTitle;
	private String inforResource;
	private String releaseDate;
	private EditText commentEt;
	private Button commentButton;
	private TextView commentCountTV;
	private TextView reloadTv;

	/**
	 * Built while the activity is constructed, so it binds to that thread's looper and
	 * handleMessage runs there, not on the request thread.
	 */
	CommentHandler commentHandler = new CommentHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bidicomment);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		// The launching intent must carry extras, and inforResource must be non-null, because both
		// are dereferenced below without checks.
		Bundle b = intent.getExtras();
		inforId = b.getString("inforId");
		inforTitle = b.getString("inforTitle");
		inforResource = b.getString("inforResource");
		releaseDate = b.getString("releaseDate");
		commentCount = b.getLong("commentCount");
		summary = b.getString("summary");
		// Declared final so the click listener can capture it. goToWeb checks its format before
		// opening it.
		final String url = b.getString("inforResourceUrl");
		TextView inforTitleTV = (TextView) findViewById(R.id.inforTitle);
		TextView inforResourceTV = (TextView) findViewById(R.id.inforResoure);
		inforResourceTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		inforResourceTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToWeb(url);
			}
		});
		TextView releaseDateTV = (TextView) findViewById(R.id.releaseDate);
		commentCountTV = (TextView) findViewById(R.id.commentCount);
		inforTitleTV.setText(inforTitle);
		// A source longer than 12 characters is cut to its first 10 plus "...". A 13-character
		// name shows as 10 characters and the ellipsis, while a 12-character one shows in full.
		if (inforResource.length() > 12) {
			inforResourceTV.setText(inforResource.substring(0, 10) + "...");
		} else {
			inforResourceTV.setText(inforResource);
		}
		releaseDateTV.setText(releaseDate);
		commentCountTV.setText(commentCount + getResources().getString(R.string.comment));
		commentEt = (EditText) findViewById(R.id.commentET);
		commentButton = (Button) findViewById(R.id.toComment);
		commentButton.setOnClickListener(new ToArticleListener());
		// The button is a back-to-article button while the field is empty and a submit button once
		// it has text. afterTextChanged swaps both its label and its listener on every edit.
		commentEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				commentEt.setTextColor(getResources().getColor(R.color.lightBlack2));
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the field after a successful post also passes through here, which
				// returns the button to its back role.
				if (commentEt.getText().length() > 0) {
					commentButton.setText(getResources().getString(R.string.commentButton));
					commentButton.setOnClickListener(new CommitListener());
				} else {
					commentButton.setText(getResources().getString(R.string.article));
					commentButton.setOnClickListener(new ToArticleListener());
				}
			}
		});
		listView = (XListView) findViewById(R.id.comment);
		listView.setVisibility(View.VISIBLE);
		// The footer starts out visible. CommentHandler hides it once the last page has been
		// received.
		listView.setPullLoadEnable(true);
		listView.setTopNotFinish(false);
		listView.setBottomNotFinish(false);
		listView.setListListener(this);
		listView.showFooter();
		listView.showHeader();
		adapter = new ListBidiCommentAdapter(BidiCommentActivity.this);
		listView.setAdapter(adapter);
		// Initial load. The one-argument overload sets page to 1 before requesting.
		getData(query);
	}

	/**
	 * 通过异步线程获取更新信息
	 */
	private void getData(final Map<String, String> queryParams, final int page, final int limit) {
		// This is paired with endRequest, called in CommentHandler after a response or in the
		// error listener below.
		startRequest("正在加载评论...");
		final Map<String, String> params = new HashMap<String, String>();
		params.put("bidiInforId", inforId);
		params.put("page", "" + page);
		params.put("size", "" + limit);
		// The request is only built and queued on this thread; Volley performs the network call
		// itself.
		new Thread(new Runnable() {
			@Override
			public void run() {
				RequestQueue mQueue = mainApp.getRequestQueue();
				try {
					VolleyRequest jsObjRequest = new VolleyRequest(Request.Method.POST,
							"BidiComment!bidiCommentList.action",
							params, new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									Message msg = new Message();
									Bundle data = new Bundle();
									data.putString("info", response.toString());
									// Page and limit travel with the response, so the handler
									// knows which page it received even if the page field has
									// changed since.
									data.putInt("limit", limit);
									data.putInt("page", page);
									msg.setData(data);
									commentHandler.sendMessage(msg);
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError arg0) {
									endRequest();
									// On failure a reload label appears. Tapping it hides the
									// label and restarts from page 1 through the one-argument
									// getData.
									reloadTv = (TextView) findViewById(R.id.reload);
									reloadTv.setVisibility(View.VISIBLE);
									reloadTv.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											reloadTv.setVisibility(View.GONE);
											listView.setVisibility(View.VISIBLE);
											getData(query);
										}
									});
									Toast.makeText(BidiCommentActivity.this,
											getString(R.string.networkException),
											Toast.LENGTH_SHORT).show();
								}
							});
					mQueue.add(jsObjRequest);
				} catch (Exception e) {
					endRequest();
					Toast.makeText(BidiCommentActivity.this,
							getString(R.string.networkException), Toast.LENGTH_SHORT).show();
				} finally {
					mQueue.cancelAll(this);
				}
			}
		}).start();
	}

	/**
	 * A null list only hides the footer. Otherwise the adapter's contents are replaced rather than
	 * appended, so callers must pass the full list they want shown.
	 */
	private void doDatas(List<BidiComment> list) {
		if (list == null) {
			listView.hideFooter();
		} else {
			adapter.clear();
			adapter.addAll(list);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 刷新列表数据
	 */
	@Override
	public void onRefresh() {
		// getData(query) already sets page to 1 itself. onLoad then stops the pull indicators at
		// once, before the response arrives.
		doAdapter(adapter);
		getData(query);
		// 第一页
		page = 1;
		onLoad();
	}

	/**
	 * 加载下一页数据
	 */
	@Override
	public void onLoadMore() {
		// The page is advanced before the request, so CommentHandler appends rather than clears,
		// because the page it receives is not 1.
		page++;
		getData(query, page);
	}

	private void getData(Map<String, String> query) {
		if (adapter != null) {
			// 获取网络状态
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			// The list is cleared only when Wi-Fi or mobile data is connected or its state is
			// unknown. When offline, the comments already shown stay visible.
			// 设备没有该网络（如无移动数据的平板）时按未连接处理
			NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo.State wifiState = wifi == null ? NetworkInfo.State.DISCONNECTED : wifi.getState();
			NetworkInfo.State mobileState = mobile == null ? NetworkInfo.State.DISCONNECTED : mobile.getState();
			// 网络已连接或状态未知时清空列表
			if (wifiState == null || mobileState == null
					|| NetworkInfo.State.CONNECTED == wifiState
					|| NetworkInfo.State.CONNECTED == mobileState) {
				adapter.clear();
			}
			// The list is redrawn even when it was not cleared, so offline the old comments stay
			// on screen.
			adapter.notifyDataSetChanged();
		}
		query.put("title", "");
		// 重新从第一页加载，页码随之复位
		page = 1;
		getData(query, 1);
	}

	private void getData(Map<String, String> query, int page) {
		getData(query, page, limit);
	}

	/**
	 * Stops both pull animations, stamps the refresh label with today's date in yyyy-MM-dd form
	 * and clears the adapter's selected id.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(simpleDateFormat.format(new Date()));
		adapter.setSelectedId("");
	}

	/**
	 * Sends the user's id, phone and email, taken from the base activity, with the item id and the
	 * text. A JSON reply goes to AddCommentHandler; a failure goes to timeOut and the log.
	 */
	public void addComment(String comment) {
		final Map<String, String> commentMap = new HashMap<String, String>();
		commentMap.put("userId", this.getUserID());
		commentMap.put("phone", this.getPhone());
		commentMap.put("email", this.getEmail());
		commentMap.put("inforId", inforId);
		commentMap.put("comment", comment);
		new Thread(new Runnable() {
			@Override
			public void run() {
				RequestQueue mQueue = mainApp.getRequestQueue();
				try {
					VolleyRequest addCommentRequest = new VolleyRequest(Request.Method.POST,
							"BidiComment!addComment.action", commentMap,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									Message msg = new Message();
									Bundle data = new Bundle();
									data.putString("result", response.toString());
									msg.setData(data);
									addCommentHandler.sendMessage(msg);
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									timeOut(BidiCommentActivity.this);
									Log.e("TAG", error.getMessage(), error);
								}
							});
					mQueue.add(addCommentRequest);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	class ToArticleListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// While the comment field is empty, this button just goes back.
			gotoBack(null);
		}
	}

	class CommitListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			EditText commentET = (EditText) findViewById(R.id.commentET);
			String comment = commentET.getText().toString();
			// Comments of up to 140 characters are sent. A 141-character comment only shows the
			// limit toast and stays in the field.
			if (comment.length() > 140) {
				Toast.makeText(BidiCommentActivity.this,
						getResources().getString(R.string.comment_out_number), Toast.LENGTH_SHORT).show();
			} else {
				addComment(comment);
			}

		}
	}

	AddCommentHandler addCommentHandler = new AddCommentHandler();

	class AddCommentHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			try {
				JSONObject json = new JSONObject(b.getString("result"));
				// The server reports success as a boolean "result" field. A missing field or bad
				// JSON is only printed.
				boolean result = json.getBoolean("result");
				if (result) {
					Toast.makeText(BidiCommentActivity.this,
							getResources().getString(R.string.comment_success),
							Toast.LENGTH_SHORT).show();
					// The local count goes up here, but the label shows it only after the reload
					// below returns at least one comment.
					commentCount++;
					// Reloads from page 1 so the new comment appears in a freshly built list.
					getData(query);
					commentEt.setText("");
					// 隐藏软键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(commentEt.getWindowToken(), 0);
				} else {
					Toast.makeText(BidiCommentActivity.this,
							getResources().getString(R.string.comment_fail),
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取更新信息的Handler
	 */
	class CommentHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The empty-state label is hidden on every response and shown again below only when no
			// comments are held at all.
			TextView noCommentTv = (TextView) findViewById(R.id.noComment);
			noCommentTv.setVisibility(View.GONE);
			Bundle b = msg.getData();
			String info = b.getString("info");
			int limit = b.getInt("limit");
			int page = b.getInt("page");
			try {
				JSONObject json = new JSONObject(info);
				String code = json.getString("code");
				// Only code "0" is parsed. Any other code leaves the list as it was but still ends
				// the loading state.
				if (code.equals("0")) {
					JSONObject datasJson = json.getJSONObject("datas");
					int pageCount = datasJson.getInt("pageCount");
					JSONArray array = datasJson.getJSONArray("list");
					listView.showHeader();
					// With pageCount 3, pages 1 and 2 show the footer for loading more, and page 3
					// hides it.
					if (page < pageCount) {
						listView.showFooter();
					} else {
						listView.hideFooter();
					}
					int len = array.length();
					if (len > 0) {
						// 显示评论总数，不是本页的条数
						commentCountTV.setText(commentCount + getResources().getString(R.string.comment));
						if (page == 1) {
							bidiComments.clear();
						}
						for (int index = 0; index < len; index++) {
							JSONObject bidiJson = array.getJSONObject(index);
							BidiComment bidiComment = new BidiComment();
							bidiComment.setComment(bidiJson.getString("comment"));
							bidiComment.setPhone(bidiJson.getString("phone"));
							String createDate = bidiJson.getString("createDate");
							// An empty createDate leaves the comment's date unset. Any other value
							// must parse as yyyy-MM-dd, or the whole response falls through to the
							// catch below.
							if (!createDate.equals("")) {
								bidiComment.setCreateDate(simpleDateFormat.parse(createDate));
							}
							bidiComments.add(bidiComment);
						}
						// Passes the whole accumulated list, because doDatas replaces the adapter
						// contents.
						doDatas(bidiComments);
					}
				}
				if (bidiComments.size() == 0){
					noCommentTv.setVisibility(View.VISIBLE);
					// When there are no comments, tapping the empty-state label moves focus to the
					// input and opens the keyboard.
					noCommentTv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							commentEt.requestFocus();
							showKeyboard();
						}
					});
				}
				endRequest();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 链接跳转
	 * 
	 * @param webUrl
	 */
	private void goToWeb(String webUrl) {
		// A null or empty URL is ignored with no message.
		if (webUrl != null && !webUrl.equals("")) {
			// Only http, https, ftp or file schemes pass, and the last character must be a letter,
			// a digit or one of -+&@#/%=~_|. A value ending in "." or "?", or one with no scheme
			// prefix, gets the error toast instead.
			String regex = "^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
			Pattern patt = Pattern.compile(regex);
			Matcher matcher = patt.matcher(webUrl);
			boolean isMatch = matcher.matches();
			if (isMatch) {
				Uri uri = Uri.parse(webUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} else {
				Toast.makeText(mainApp,
						webUrl + getResources().getString(R.string.tip_url_error),
						Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
}
