/*
 * Shows one tender notice whose id arrives in the "bundleID" bundle extra. When online, it first
 * checks the user's membership with isUserValid and loads only if that passes; offline it goes
 * straight to the cache. loadBidi reads the notice JSON and its collection flag from a
 * DiskLruCache under two MD5 keys, and only falls back to findInforById on a miss; a successful
 * reply is shown and then written to both keys. The comment field drives its button: when the
 * field is empty, the button shows the comment count and opens the comment list; with text, it
 * posts a comment, after which the notice is reloaded from the server. All requests are tagged
 * with this activity, and onDestroy cancels them and then closes the cache.
 */
package com.ym.bidi.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jakewharton.disklrucache.DiskLruCache;
import com.jakewharton.disklrucache.DiskLruCache.Editor;
import com.jakewharton.disklrucache.DiskLruCache.Snapshot;
import com.ym.bidi.R;
import com.ym.bidi.common.MainApplication;
import com.ym.bidi.common.VolleyRequest;
import com.ym.bidi.common.WeiXinUtils;
import com.ym.bidi.po.WeiXinShare;
import com.ym.bidi.view.SelectPicPopupWindow;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 招标信息内容页面
 */
@SuppressLint("SimpleDateFormat")
public class BidiContentActivity extends AbstractActivity {

	/**
	 * Parses and reformats releaseDate; parse stops after the day and ignores trailing text, so a
	 * value with a time part is shown by its date alone.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private RequestQueue mQueue;
	private DiskLruCache mDiskLruCache;
	private String key;
	private String collectKey;
	private String inforID;
	private String inforTitle;
	private String inforResource;
	private String releaseDate;
	private String summary;
	private String url;
	/**
	 * Shown on the comment button while the field is empty; only displayBidi changes it.
	 */
	private long commentCount = 0;
	private boolean isFavorite = false;
	/**
	 * The server's collection record id, which deleteCollection needs; null whenever isFavorite is
	 * false.
	 */
	private String collectId;
	/**
	 * Becomes true once content is shown, so a later failed refresh, such as the reload after a
	 * comment, keeps the content instead of showing the reload prompt.
	 */
	private boolean dataFlag = false;
	private SelectPicPopupWindow menuWindow;
	private WeiXinShare share = new WeiXinShare();
	private EditText commentEt;
	private Button commentButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bidicontent);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The caller must put a bundle under "bundleID" with an "id" string; that id keys both
		// cache entries and every request.
		inforID = getIntent().getBundleExtra("bundleID").getString("id");
		mQueue = mainApp.getRequestQueue();
		mDiskLruCache = openDiskLruCache("BIDI");
		key = hashKeyForDisk("bidiContent" + "/id=" + inforID);
		// The collection flag is kept in its own entry, so toggling a favorite rewrites only this
		// small value and not the whole cached response.
		collectKey = hashKeyForDisk("bidiContent" + "/id=" + inforID + "/collect");
		commentEt = (EditText) findViewById(R.id.comment);
		commentButton = (Button) findViewById(R.id.toComment);
		// The button starts in the empty-field state; afterTextChanged swaps its listener whenever
		// the text changes.
		commentButton.setOnClickListener(new ToCommentListener());
		commentEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Resets the text colour on every edit.
				commentEt.setTextColor(getResources().getColor(R.color.lightBlack2));
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 有输入时按钮用于发表评论，否则显示评论数并进入评论列表
				if (commentEt.getText().length() > 0) {
					commentButton.setText(getResources().getString(R.string.commentButton));
					commentButton.setOnClickListener(new CommitListener());
				} else {
					commentButton.setText(commentCount + "");
					commentButton.setOnClickListener(new ToCommentListener());
				}
			}
		});
		if (isConnectNetWork()) {
			// Runs alongside loadChecked, so its dialog can appear over already loaded content.
			checkLastLogin();
		}
		loadChecked();
	}

	/**
	 * 联网时先验证会员有效期，通过后才加载内容；离线只能读缓存
	 */
	private void loadChecked() {
		if (isConnectNetWork()) {
			checkUserValid();
		} else {
			loadBidi();
		}
	}

	private void post(String action, Map<String, String> params,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// Tagging the request with this activity lets onDestroy cancel all pending requests, so
		// their callbacks are not delivered to a destroyed screen.
		mQueue.add(new VolleyRequest(Method.POST, action, params, listener, errorListener).setTag(this));
	}

	private void checkUserValid() {
		Map<String, String> userMap = new HashMap<String, String>();
		userMap.put("userId", getUserID());
		post("appAction!isUserValid.action", userMap, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// optBoolean gives false when "result" is missing or not a boolean, so a malformed
				// reply is treated as an expired membership.
				if (response.optBoolean("result")) {
					loadBidi();
				} else {
					Toast.makeText(BidiContentActivity.this,
							getResources().getString(R.string.expire), Toast.LENGTH_SHORT).show();
					startActivity(new Intent(BidiContentActivity.this, MyInforActivity.class));
					// Finishing means Back from MyInforActivity does not return to the blocked
					// notice.
					finish();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Only request errors reach here; a reload repeats the membership check before
				// loading.
				showReload();
			}
		});
	}

	/**
	 * 请求失败：提示重新加载，重新加载时再次验证
	 */
	private void showReload() {
		final TextView reloadTv = (TextView) findViewById(R.id.reload);
		reloadTv.setVisibility(View.VISIBLE);
		reloadTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The prompt is hidden before retrying, so a second failure shows it again.
				reloadTv.setVisibility(View.GONE);
				loadChecked();
			}
		});
		toastNetWorkException();
	}

	/**
	 * 有缓存时直接显示缓存，否则向服务器请求
	 */
	private void loadBidi() {
		try {
			// get returns null when there is no entry. Any exception, such as an IO error, bad
			// JSON or a missing "datas", is printed and falls through to the network.
			Snapshot snapShot = mDiskLruCache.get(key);
			if (snapShot != null) {
				JSONObject json = new JSONObject(snapShot.getString(0)).getJSONObject("datas");
				Snapshot collectSnapshot = mDiskLruCache.get(collectKey);
				// A missing collection entry counts as "0", meaning not collected.
				displayBidi(json, collectSnapshot != null ? collectSnapshot.getString(0) : "0");
				dataFlag = true;
				// A cache hit returns without any request, so the comment count and favorite state
				// stay as cached until a comment is posted or the favorite is toggled.
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadFromNetWork();
	}

	private void loadFromNetWork() {
		Map<String, String> queryMap = new HashMap<String, String>();
		queryMap.put("id", inforID);
		queryMap.put("userId", getUserID());
		post("inforAppAction!findInforById.action", queryMap, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// Only code "0" is shown and cached; replies with other codes change nothing
					// on screen.
					if ("0".equals(response.getString("code"))) {
						JSONObject json = response.getJSONObject("datas");
						displayBidi(json, json.getString("ifCollection"));
						dataFlag = true;
						// The cache is written only after displayBidi succeeds, so a reply missing
						// required fields is never cached.
						writeCache(key, response.toString());
						writeCache(collectKey, json.getString("ifCollection"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Once content is shown, a failed refresh leaves it in place without the reload
				// prompt.
				if (!dataFlag) {
					showReload();
				}
			}
		});
	}

	private void writeCache(String cacheKey, String value) {
		try {
			Editor editor = mDiskLruCache.edit(cacheKey);
			// edit returns null while another edit of the same key is open; the value is then not
			// written.
			if (editor != null) {
				// Index 0 is the only value slot, because the cache was opened with one value per
				// entry.
				editor.set(0, value);
				editor.commit();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * getString and getLong throw when title, summary, commentCount or content is missing, which
	 * stops the display partway through and skips the cache write in loadFromNetWork.
	 */
	private void displayBidi(JSONObject json, String ifCollection) throws Exception {
		inforTitle = json.getString("title");
		summary = json.getString("summary");
		// isNull is true for both a missing key and a JSON null, and both become "".
		inforResource = json.isNull("infoSource") ? "" : json.getString("infoSource");
		url = json.isNull("infoUrl") ? "" : json.getString("infoUrl");
		commentCount = json.getLong("commentCount");
		((TextView) findViewById(R.id.title)).setText(inforTitle);
		share.setTitle(inforTitle);
		share.setSummary(summary);
		share.setUrl(MainApplication.getServerAddress(this)
				+ "inforAppAction!weiXinShare.action?type=0&id=" + inforID + "&userId=" + getUserID());
		String content = json.getString("content");
		if (!isEmpty(content)) {
			WebView contentWv = (WebView) findViewById(R.id.content);
			contentWv.getSettings().setDefaultTextEncodingName("utf-8");
			// Every img and table tag gets width 100% so it fits the WebView; for example, "<img
			// src=" becomes "<img style='width:100%'  src=".
			content = content.replace("<img", "<img style='width:100%' ");
			content = content.replace("<table", "<table style='width:100%' ");
			contentWv.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
		}
		if (!isEmpty(inforResource)) {
			findViewById(R.id.title_resource).setVisibility(View.VISIBLE);
			TextView resource = (TextView) findViewById(R.id.resource);
			resource.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			resource.setText(inforResource);
			resource.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// url is read when the link is clicked, so it uses the value from the latest
					// displayBidi.
					goToWeb(url);
				}
			});
		}
		if (!json.isNull("releaseDate")) {
			releaseDate = json.getString("releaseDate");
			((TextView) findViewById(R.id.updatetime)).setText(getString(R.string.updateTime)
					+ simpleDateFormat.format(simpleDateFormat.parse(releaseDate)));
		}
		// While the user has typed text, the button keeps its send label, so the count is written
		// only to an empty field's button.
		if (commentEt.getText().length() == 0) {
			commentButton.setText(commentCount + "");
		}
		// "0"表示未收藏，其它值为收藏记录id
		isFavorite = !"0".equals(ifCollection);
		collectId = isFavorite ? ifCollection : null;
		// invalidateOptionsMenu triggers onPrepareOptionsMenu, which picks the star icon from
		// isFavorite.
		invalidateOptionsMenu();
	}

	private void goToWeb(String webUrl) {
		if (isEmpty(webUrl)) {
			return;
		}
		String regEx = "^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
		if (Pattern.compile(regEx).matcher(webUrl).matches()) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
		} else {
			Toast.makeText(mainApp, webUrl + getResources().getString(R.string.tip_url_error),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_bidi_content, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem m = menu.findItem(R.id.myfavorite);
		m.setIcon(isFavorite ? R.drawable.ic_action_important : R.drawable.ic_action_not_important);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.myfavorite:
			// Favorites need a login; without one, the user is sent to LoginActivity and the
			// favorite state is left unchanged.
			if (!checkLoginSession()) {
				Toast.makeText(mainApp, getString(R.string.errorUserMes), Toast.LENGTH_SHORT).show();
				toLoginActivity();
			} else {
				doMyFavorite();
			}
			return true;
		case R.id.share:
			// A new popup is made on each tap; itemsOnClick dismisses the one stored in
			// menuWindow.
			menuWindow = new SelectPicPopupWindow(this, itemsOnClick);
			menuWindow.showAtLocation((View) findViewById(R.id.listViewLayout),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			return true;
		case R.id.ri:
			Intent i = new Intent(this, RelatedInformationActivity.class);
			Bundle b = new Bundle();
			b.putString("inforId", inforID);
			// RelatedInformationActivity gets the id under "inforId" inside a bundle extra named
			// "bundleId".
			i.putExtra("bundleId", b);
			startActivity(i);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private OnClickListener itemsOnClick = new OnClickListener() {
		public void onClick(View v) {
			menuWindow.dismiss();
			// The launcher icon is decoded, compressed to PNG and recycled on every share to serve
			// as the thumbnail.
			share.setThumbData(bmpToByteArray(BitmapFactory.decodeResource(
					getResources(), R.drawable.ic_launcher), true));
			// scene 0: 微信好友, 1: 朋友圈
			WeiXinUtils.getInstance().shareWeixin(mainApp,
					v.getId() == R.id.wXSceneTimeline ? 1 : 0, share);
		}
	};

	/**
	 * 收藏与取消收藏切换
	 */
	private void doMyFavorite() {
		Map<String, String> parameterMap = new HashMap<String, String>();
		// tip is fixed before the request is sent, so the toast names the action that was
		// requested.
		final int tip;
		String action;
		if (!isFavorite) {
			parameterMap.put("userId", getUserID());
			parameterMap.put("inforId", inforID);
			parameterMap.put("flag", "0");
			action = "inforAppAction!addCollection.action";
			tip = R.string.successMyfavorite;
		} else {
			parameterMap.put("id", collectId);
			action = "inforAppAction!deleteCollection.action";
			tip = R.string.dSuccessMyFavorite;
		}
		post(action, parameterMap, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// On code "0", the reply's "flag" becomes the new state: "0" means not collected,
				// and any other value is the new collection id; a missing flag defaults to "0".
				if ("0".equals(response.optString("code"))) {
					String flag = response.optString("flag", "0");
					isFavorite = !"0".equals(flag);
					collectId = isFavorite ? flag : null;
					// Storing the flag means a later cache load shows the same star as now.
					writeCache(collectKey, flag);
					invalidateOptionsMenu();
					Toast.makeText(BidiContentActivity.this, getResources().getString(tip),
							Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// timeOut closes any progress dialog and shows the timeout toast; the favorite
				// state is unchanged.
				timeOut(BidiContentActivity.this);
			}
		});
	}

	class ToCommentListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// 内容加载前没有标题与来源可传给评论页面
			if (inforTitle == null) {
				return;
			}
			Intent i = new Intent();
			Bundle b = new Bundle();
			b.putString("inforId", inforID);
			b.putString("inforTitle", inforTitle);
			b.putString("inforResource", inforResource);
			b.putString("inforResourceUrl", url);
			b.putString("releaseDate", releaseDate);
			// The count is passed along so the comment screen can show it without another request.
			b.putLong("commentCount", commentCount);
			b.putString("summary", summary);
			i.putExtras(b);
			i.setClass(BidiContentActivity.this, BidiCommentActivity.class);
			startActivity(i);
		}
	}

	class CommitListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			String comment = commentEt.getText().toString();
			// length counts UTF-16 chars; a 141-char comment only shows a toast, and no request is
			// sent.
			if (comment.length() > 140) {
				Toast.makeText(BidiContentActivity.this,
						getResources().getString(R.string.comment_out_number),
						Toast.LENGTH_SHORT).show();
			} else {
				addComment(comment);
			}
		}
	}

	private void addComment(String comment) {
		Map<String, String> commentMap = new HashMap<String, String>();
		commentMap.put("userId", getUserID());
		commentMap.put("phone", getPhone());
		commentMap.put("email", getEmail());
		commentMap.put("inforId", inforID);
		commentMap.put("comment", comment);
		post("BidiComment!addComment.action", commentMap, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response.optBoolean("result")) {
					Toast.makeText(BidiContentActivity.this,
							getResources().getString(R.string.comment_success),
							Toast.LENGTH_SHORT).show();
					// 评论数已变化，重新向服务器取内容
					loadFromNetWork();
					// Clearing the field fires afterTextChanged, which restores the count label
					// and ToCommentListener.
					commentEt.setText("");
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(commentEt.getWindowToken(), 0);
				} else {
					Toast.makeText(BidiContentActivity.this,
							getResources().getString(R.string.comment_fail),
							Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				timeOut(BidiContentActivity.this);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Flushing on pause writes the cache journal in case the process is killed while in
			// the background.
			mDiskLruCache.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending requests are cancelled before the cache is closed, so no response handler writes
		// to a closed cache.
		mQueue.cancelAll(this);
		try {
			mDiskLruCache.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
