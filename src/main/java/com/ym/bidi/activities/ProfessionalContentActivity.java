/*
 * Shows one professional-information item, picked by the id in the "bundleID" extra, with its HTML
 * content, source link, release date, linked bid titles, a favorite toggle, a share popup and a
 * comment box. When isConnectNetWork reports a connection, checkUserValid asks the server about
 * the user first and ValidHandler then calls loadProfessional; otherwise loadProfessional runs at
 * once. loadProfessional shows the page from a DiskLruCache entry for this id if there is one; if
 * not, it posts a request whose reply HandlerContent parses, displays and writes back to the
 * cache. isFavorite and collectId are shared by displayProfessional, MyFavoriteHandler,
 * doMyFavorite and onPrepareOptionsMenu. Each request is queued from a new thread, and its reply
 * reaches a Handler subclass as a string in a Message bundle.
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
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ym.bidi.R;
import com.jakewharton.disklrucache.DiskLruCache;
import com.jakewharton.disklrucache.DiskLruCache.Editor;
import com.jakewharton.disklrucache.DiskLruCache.Snapshot;
import com.ym.bidi.common.VolleyRequest;
import com.ym.bidi.common.WeiXinUtils;
import com.ym.bidi.po.Bidi;
import com.ym.bidi.po.Professional;
import com.ym.bidi.po.WeiXinShare;
import com.ym.bidi.view.SelectPicPopupWindow;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class ProfessionalContentActivity extends AbstractActivity {

	/**
	 * Opened in initDiskCache, flushed in onPause and closed in onDestroy, so each activity
	 * instance holds its own open cache.
	 */
	private DiskLruCache mDiskLruCache;
	/**
	 * Key for the whole JSON reply of this item, hashed from "professionalContent/id=" plus the
	 * id, so each item id gets its own entry.
	 */
	private String key;
	/**
	 * Key for the collection id alone, the same path plus "/collect"; the stored string "0" means
	 * the item is not a favorite.
	 */
	private String collectKey;
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	private String inforID;
	private String inforTitle;
	private String inforResource;
	private String releaseDate;
	private String summary;
	private LinearLayout contentLyt;
	private TextView bidTv;
	private TextView reloadTv;
	/**
	 * Chooses the menu icon, and whether doMyFavorite adds or deletes the favorite.
	 */
	private boolean isFavorite = false;
	/**
	 * Server collection id sent by deleteMyFavorite; it is set only when isFavorite turns true.
	 */
	private String collectId;
	private MyFavoriteHandler myFavoriteHandler = new MyFavoriteHandler();
	private SelectPicPopupWindow menuWindow;
	private WeiXinShare share = new WeiXinShare();
	/**
	 * Set once a cached page is shown; the network error listener in loadProfessional offers a
	 * reload only while this is still false.
	 */
	private boolean dataFlag = false;
	/**
	 * Source link set by displayProfessional, opened by goToWeb and passed on to the comment
	 * screen.
	 */
	private String url = null;
	/**
	 * Shown as the button label whenever the comment field is empty.
	 */
	private long commentCount = 0;
	ValidHandler validHandler = new ValidHandler();
	private EditText commentEt;
	private Button commentButton;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_professional_content);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// initDiskCache builds both cache keys from inforID, so the id has to be read before it.
		inforID = getIntent().getBundleExtra("bundleID").getString("id");
		initDiskCache();
		// The button is looked up before loadChecked because the offline path in loadProfessional
		// sets its listener straight away.
		commentButton = (Button) findViewById(R.id.toComment);
		if (isConnectNetWork()) {
			checkLastLogin();
		}
		loadChecked();
		commentEt = (EditText) findViewById(R.id.comment);
		commentButton.setOnClickListener(new ToCommentListener());
		commentEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				commentEt.setTextColor(getResources().getColor(
						R.color.lightBlack2));

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Switches the button's mode on each edit. Typing "a" makes it a submit button
				// with CommitListener; deleting that "a" brings back the count and
				// ToCommentListener.
				if (commentEt.getText().length() > 0) {
					commentButton.setText(getResources().getString(
							R.string.commentButton));
					commentButton.setOnClickListener(new CommitListener());
				} else {
					commentButton.setText(commentCount + "");
					commentButton
							.setOnClickListener(new ToCommentListener());
				}
			}

		});
	}

	private void initDiskCache() {
		// Reuses an already open cache and recomputes only the keys.
		if (mDiskLruCache == null) {
			mDiskLruCache = openDiskLruCache("BIDI");
		}
		key = hashKeyForDisk("professionalContent" + "/id=" + inforID);
		collectKey = hashKeyForDisk("professionalContent" + "/id=" + inforID
				+ "/collect");
	}

	/**
	 * Also used by both reload prompts. The online path loads the page only after ValidHandler
	 * accepts the user; the offline path still posts a request when the cache has no entry.
	 */
	private void loadChecked() {
		if (isConnectNetWork()) {
			checkUserValid();
		} else {
			loadProfessional(inforID);
		}
	}

	/**
	 * Posts the user id to "appAction!isUserValid.action" and passes the raw reply to validHandler
	 * under the key "data".
	 */
	public void checkUserValid() {
		final Map<String, String> userMap = new HashMap<String, String>();
		userMap.put("userId", getUserID());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Volley delivers responses on the main thread, so the listeners may touch views
				// and handlers directly; the new thread only takes the shared queue.
				RequestQueue mQueue = mainApp.getRequestQueue();
				VolleyRequest jsObjRequest;
				try {
					jsObjRequest = new VolleyRequest(Method.POST,
							"appAction!isUserValid.action", userMap,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(
										JSONObject response) {

									Message msg = new Message();
									Bundle data = new Bundle();
									data.putString("data",
											response.toString());
									msg.setData(data);
									validHandler.sendMessage(msg);
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(
										VolleyError error) {
									// The check itself failed: offer the reload, which checks again.
									reloadTv = (TextView) findViewById(R.id.reload);
									reloadTv.setVisibility(View.VISIBLE);
									reloadTv.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											loadChecked();
											reloadTv.setVisibility(View.GONE);
										}
									});
									Toast.makeText(ProfessionalContentActivity.this,
											getString(R.string.networkException),
											Toast.LENGTH_SHORT).show();
								}
							});
					mQueue.add(jsObjRequest);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_professional, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the two handled items and falls back to the superclass for the rest,
		// including the up button.
		boolean flag = true;
		switch (item.getItemId()) {
		case R.id.myfavorite:
			// A favorite needs a login session; without one the user is told so and sent to the
			// login screen.
			if (!checkLoginSession()) {
				Toast.makeText(mainApp, getString(R.string.errorUserMes),
						Toast.LENGTH_SHORT).show();
				toLoginActivity();
			} else {
				doMyFavorite(getUserID(), inforID);
			}
			break;
		case R.id.share:
			openShareWindow();
			break;
		default:
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

	private void openShareWindow() {
		// A new popup is made on each menu tap and anchored at the bottom center of
		// listViewLayout.
		menuWindow = new SelectPicPopupWindow(this, itemsOnClick);
		menuWindow.showAtLocation((View) findViewById(R.id.listViewLayout),
				Gravity.CENTER | Gravity.BOTTOM, 0, 0);
	}

	private OnClickListener itemsOnClick = new OnClickListener() {

		public void onClick(View v) {
			menuWindow.dismiss();
			// Only the thumbnail is set here; the share's title, summary and link are filled in by
			// displayProfessional.
			byte[] data = bmpToByteArray(BitmapFactory.decodeResource(
					getResources(), R.drawable.ic_launcher), true);
			share.setThumbData(data);
			// scene 0: chat session, scene 1: timeline
			switch (v.getId()) {
			case R.id.wXSceneSession:
				WeiXinUtils.getInstance().shareWeixin(mainApp,
						0, share);
				break;
			case R.id.wXSceneTimeline:
				WeiXinUtils.getInstance().shareWeixin(mainApp,
						1, share);
				break;
			}
		}

	};

	class ToCommentListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Before the page has loaded there is no title or source to pass along.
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
			b.putLong("commentCount", commentCount);
			b.putString("summary", summary);
			// ProfessionalCommentActivity reads these keys, so they must stay in step with it.
			i.putExtras(b);
			i.setClass(ProfessionalContentActivity.this,
					ProfessionalCommentActivity.class);
			startActivity(i);
		}
	}

	class CommitListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			EditText commentET = (EditText) findViewById(R.id.comment);
			String comment = commentET.getText().toString();
			// 140 characters is the limit: 140 is sent, 141 is refused with a toast.
			if (comment.length() > 140) {
				Toast.makeText(
						ProfessionalContentActivity.this,
						getResources().getString(
								R.string.comment_out_number),
						Toast.LENGTH_SHORT).show();
			} else {
				addComment(comment);
			}
		}
	}

	private void goToWeb(String url) {
		// Nothing happens when the source has no link.
		if (url == null || url.equals("")) {
			return;
		}
		String regEx = "^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
		Pattern patt = Pattern.compile(regEx);
		Matcher matcher = patt.matcher(url);
		boolean isMatch = matcher.matches();
		if (isMatch) {
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		} else {
			Toast.makeText(
					mainApp,
					url
							+ getResources().getString(
									R.string.tip_url_error),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * invalidateOptionsMenu leads here, so the favorite icon follows isFavorite after each change.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem m = menu.findItem(R.id.myfavorite);
		if (isFavorite) {
			m.setIcon(R.drawable.ic_action_important);
		} else {
			m.setIcon(R.drawable.ic_action_not_important);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The id argument is used only in the request; the cache keys come from inforID via
	 * initDiskCache.
	 */
	private void loadProfessional(String id) {
		// Restores the listener that the network error path clears.
		commentButton.setOnClickListener(new ToCommentListener());
		try {
			// A cache hit never touches the network; the page only refreshes from the server once
			// the entry is removed, as CommentHandler does.
			Snapshot snapShot = mDiskLruCache.get(key);
			if (snapShot != null) {
				dataFlag = true;
				String info = snapShot.getString(0);
				JSONObject rootJson = new JSONObject(info);
				JSONObject json = rootJson.getJSONObject("datas");
				Professional pf = new Professional();
				pf.setId(json.getString("id"));
				inforTitle = json.getString("title");
				pf.setTitle(inforTitle);
				summary = json.getString("summary");
				pf.setSummary(summary);
				pf.setContent(json.getString("content"));
				// When releaseDate is JSON null, both releaseDate and the item's date stay unset.
				if (!json.isNull("releaseDate")) {
					releaseDate = json.getString("releaseDate");
					pf.setReleaseDate(simpleDateFormat.parse(json
							.getString("releaseDate")));
				}
				inforResource = json.getString("infoSource");
				pf.setInfoSource(inforResource);
				pf.setInfoSourceUrl(json.getString("infoUrl"));
				// Favorite state on a cache hit comes from the separate collect entry, not from
				// the cached reply; with no entry the item counts as not a favorite.
				Snapshot collectSnapshot = mDiskLruCache.get(collectKey);
				if (collectSnapshot != null) {
					String collectIdStr = collectSnapshot.getString(0);
					pf.setCollectId(collectIdStr);
				} else {
					pf.setCollectId("0");
				}
				if (!json.isNull("bid")) {
					JSONArray bidArray = json.getJSONArray("bid");
					List<Bidi> bidList = new ArrayList<Bidi>();
					for (int i = 0; i < bidArray.length(); i++) {
						JSONObject bidJson = bidArray.getJSONObject(i);
						Bidi bidi = new Bidi();
						bidi.setId(bidJson.getString("bid_id"));
						bidi.setTitle(bidJson.getString("bid_title"));
						bidList.add(bidi);
					}
					pf.setBidList(bidList);
				}
				displayProfessional(pf);
				commentCount = json.getLong("commentCount");
				commentButton.setText(commentCount + "");
			} else {
				// Cache miss: posts the id and user id, and the reply reaches handlerContent under
				// the key "info".
				final Map<String, String> queryMap = new HashMap<String, String>();
				queryMap.put("id", id);
				queryMap.put("userId", getUserID());
				new Thread(new Runnable() {
					@Override
					public void run() {
						RequestQueue mQueue = mainApp.getRequestQueue();
						try {
							VolleyRequest jsObjRequest = new VolleyRequest(
									Method.POST, "professionalInfoAction!findProfessionalInfoById.action", queryMap,
									new Response.Listener<JSONObject>() {
										@Override
										public void onResponse(
												JSONObject response) {

											Message msg = new Message();
											Bundle data = new Bundle();
											data.putString("info",
													response.toString());
											msg.setData(data);
											handlerContent.sendMessage(msg);
										}
									}, new Response.ErrorListener() {
										@Override
										public void onErrorResponse(
												VolleyError error) {
											// When a cached page is already on screen, the error
											// is not shown.
											if (!dataFlag) {
												reloadTv = (TextView) findViewById(R.id.reload);
												reloadTv.setVisibility(View.VISIBLE);
												// The reload handler calls loadChecked, which leads
												// back to loadProfessional and sets the listener
												// again.
												commentButton
														.setOnClickListener(null);
												reloadTv.setOnClickListener(new OnClickListener() {
													@Override
													public void onClick(
															View v) {
														loadChecked();
														reloadTv.setVisibility(View.GONE);
													}
												});
												Toast.makeText(
														ProfessionalContentActivity.this,
														getString(R.string.networkException),
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									});
							mQueue.add(jsObjRequest);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							mQueue.cancelAll(this);
						}
					}
				}).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Handler handlerContent = new HandlerContent();

	/**
	 * Handles a fresh page reply. Only code "0" is displayed and cached; any other code, and any
	 * exception in parsing or writing, is dropped without a message.
	 */
	class HandlerContent extends Handler {
		@Override
		public void handleMessage(Message msg) {
			String info = msg.getData().getString("info");
			OutputStream outputStream = null;
			try {
				JSONObject rootJson = new JSONObject(info);
				String code = rootJson.getString("code");
				if ("0".equals(code)) {
					JSONObject json = rootJson.getJSONObject("datas");
					Professional pf = new Professional();
					pf.setId(json.getString("id"));
					inforTitle = json.getString("title");
					pf.setTitle(inforTitle);
					summary = json.getString("summary");
					pf.setSummary(summary);
					pf.setContent(json.getString("content"));
					if (!json.isNull("releaseDate")) {
						releaseDate = json.getString("releaseDate");
						pf.setReleaseDate(simpleDateFormat.parse(json
								.getString("releaseDate")));
					}
					inforResource = json.getString("infoSource");
					pf.setInfoSource(inforResource);
					pf.setInfoSourceUrl(json.getString("infoUrl"));
					// ifCollection is the collection id, with "0" for not a favorite, the same
					// format displayProfessional and the collect entry use.
					pf.setCollectId(json.getString("ifCollection"));
					if (!json.isNull("bid")) {
						JSONArray bidArray = json.getJSONArray("bid");
						List<Bidi> bidList = new ArrayList<Bidi>();
						for (int i = 0; i < bidArray.length(); i++) {
							JSONObject bidJson = bidArray.getJSONObject(i);
							Bidi bidi = new Bidi();
							bidi.setId(bidJson.getString("bid_id"));
							bidi.setTitle(bidJson.getString("bid_title"));
							bidList.add(bidi);
						}
						pf.setBidList(bidList);
					}
					commentCount = json.getLong("commentCount");
					commentButton.setText(commentCount + "");
					displayProfessional(pf);
					// DiskLruCache.edit returns null while another edit of the same key is open,
					// and then this write is skipped.
					Editor editor = mDiskLruCache.edit(key);
					if (editor != null) {
						if (editor.getString(0) != null) {
							mDiskLruCache.remove(key);
						}
						// The raw reply text is stored, so a later cache hit in loadProfessional
						// parses it exactly like this branch.
						outputStream = editor.newOutputStream(0);
						for (byte temp : info.getBytes()) {
							outputStream.write(temp);
						}
						editor.commit();
					}
					// Caches the favorite state on its own so that MyFavoriteHandler can update it
					// without rewriting the whole page.
					Editor collectEditor = mDiskLruCache.edit(collectKey);
					if (collectEditor != null) {
						if (collectEditor.getString(0) != null) {
							mDiskLruCache.remove(collectKey);
						}
						outputStream = collectEditor.newOutputStream(0);
						for (byte temp : json.getString("ifCollection")
								.getBytes()) {
							outputStream.write(temp);
						}
						collectEditor.commit();
					}
				}
			} catch (Exception e) {
			} finally {
				if (outputStream != null)
					try {
						outputStream.close();
					} catch (Exception e2) {

					}
			}
		}
	}

	/**
	 * Fills every view from a parsed item and prepares the share data. Both page sources call it,
	 * so it must work on repeated calls for the same screen.
	 */
	private void displayProfessional(Professional p) {
		TextView titleTv = (TextView) findViewById(R.id.title);
		titleTv.setText(p.getTitle());
		share.setTitle(p.getTitle());
		share.setSummary(p.getSummary());
		share.setUrl("http://server.example/BIDIServer/inforAppAction!weiXinShare.action?type=1&id=" + inforID
				+ "&userId=" + getUserID());
		WebView contentWv = (WebView) findViewById(R.id.content);
		if (!isEmpty(p.getContent())) {
			contentWv.getSettings().setDefaultTextEncodingName("utf-8");
			String content = p.getContent();
			// Makes images and tables fit the WebView width: "<img src=x>" becomes "<img
			// style='width:100%'  src=x>". The same happens to every table tag.
			content = content.replace("<img", "<img style='width:100%' ");
			content = content.replace("<table", "<table style='width:100%' ");
			contentWv.loadDataWithBaseURL(null, content, "text/html",
					"utf-8", null);
		}
		if (!isEmpty(p.getInfoSource())) {
			TextView resourceTitle = (TextView) findViewById(R.id.title_resource);
			resourceTitle.setVisibility(View.VISIBLE);
			TextView resource = (TextView) findViewById(R.id.resource);
			// The underline makes the source look like a link; the click is handled by
			// ResourceClickListener.
			resource.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			resource.setText(p.getInfoSource());
			url = p.getInfoSourceUrl();
			resource.setOnClickListener(mOnClickListener);
		}
		TextView updatetime = (TextView) findViewById(R.id.updatetime);
		// releaseDate is optional in the response.
		if (p.getReleaseDate() != null) {
			updatetime.setText(getString(R.string.updateTime)
					+ simpleDateFormat.format(p.getReleaseDate()));
		}
		// Any collection id other than "0" is kept as collectId, so a later delete can name it.
		if ("0".equals(p.getCollectId())) {
			isFavorite = false;
		} else {
			isFavorite = true;
			collectId = p.getCollectId();
		}
		// Rebuilds the menu so onPrepareOptionsMenu sets the icon from the new isFavorite.
		invalidateOptionsMenu();
		if (!p.getBidList().isEmpty()) {
			contentLyt = (LinearLayout) findViewById(R.id.content_lyt);
			bidTv = (TextView) findViewById(R.id.bid_list);
			// A reload shows the page again: the links added before are dropped first.
			int firstLink = contentLyt.indexOfChild(bidTv) + 1;
			contentLyt.removeViews(firstLink, contentLyt.getChildCount() - firstLink);
			TextView bidLineTv = (TextView) findViewById(R.id.bid_line);
			bidTv.setVisibility(View.VISIBLE);
			bidLineTv.setVisibility(View.VISIBLE);
			List<Bidi> bidList = p.getBidList();
			for (int i = 0; i < bidList.size(); i++) {
				Bidi bidi = bidList.get(i);
				TextView tv = new TextView(this);
				tv.setText(bidi.getTitle());
				tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				tv.setPadding(10, 10, 10, 10);
				// Each link opens the bid with its own id, captured when the listener is made.
				BidContentClickListener bidContentClickListener = new BidContentClickListener(
						bidi.getId());
				tv.setOnClickListener(bidContentClickListener);
				contentLyt.addView(tv);
			}
		}
	}

	private ResourceClickListener mOnClickListener = new ResourceClickListener();

	class ResourceClickListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.resource:
				goToWeb(url);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Result true loads the page with the intent's id, or an empty string when the bundle holds no
	 * id. False means the session has expired: the user sees a toast, MyInforActivity opens, and
	 * this screen finishes.
	 */
	class ValidHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			try {
				JSONObject json = new JSONObject(b.getString("data"));
				boolean result = json.getBoolean("result");
				if (result) {
					Intent intent = getIntent();
					if (intent.getExtras() != null) {
						String infoId = intent.getBundleExtra("bundleID")
								.getString("id", "");
						if (infoId != null) {
							loadProfessional(infoId);
						}
					}
				} else {
					Toast.makeText(ProfessionalContentActivity.this,
							getResources().getString(R.string.expire),
							Toast.LENGTH_SHORT).show();
					Intent i = new Intent();
					i.setClass(ProfessionalContentActivity.this,
							MyInforActivity.class);
					startActivity(i);
					ProfessionalContentActivity.this.finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds or removes the favorite depending on the state currently shown, so a second tap undoes
	 * the first.
	 */
	public void doMyFavorite(String userId, String inforID) {
		if (!isFavorite) {
			addMyFavorite(userId, inforID);
		} else {
			deleteMyFavorite();
		}
	}

	/**
	 * Posts the user id, item id and flag "1". myFavoriteHandler reads the new state from the
	 * reply.
	 */
	private void addMyFavorite(String ID, String inforID) {

		final Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("userId", ID);
		parameterMap.put("inforId", inforID);
		parameterMap.put("flag", "1");

		new Thread(new Runnable() {
			@Override
			public void run() {
				RequestQueue mQueue = mainApp.getRequestQueue();
				VolleyRequest jsObjRequest;
				try {
					jsObjRequest = new VolleyRequest(Method.POST,
							"inforAppAction!addCollection.action",
							parameterMap,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(
										JSONObject response) {

									Message msg = new Message();
									Bundle data = new Bundle();
									data.putString("info",
											response.toString());
									msg.setData(data);
									myFavoriteHandler.sendMessage(msg);
									Toast.makeText(
											ProfessionalContentActivity.this,
											getResources().getString(
													R.string.successMyfavorite),
											Toast.LENGTH_SHORT).show();
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(
										VolleyError error) {
									timeOut(ProfessionalContentActivity.this);
									Log.e("TAG", error.getMessage(), error);
								}
							});
					mQueue.add(jsObjRequest);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mQueue.cancelAll(this);
				}
			}
		}).start();
	}

	private void deleteMyFavorite() {

		final Map<String, String> parameterMap = new HashMap<String, String>();
		checkLoginSession();
		// Delete sends only the collection id taken from the last reply or the cache.
		parameterMap.put("id", collectId);

		new Thread(new Runnable() {
			@Override
			public void run() {
				RequestQueue mQueue = mainApp.getRequestQueue();
				VolleyRequest jsObjRequest;
				try {
					jsObjRequest = new VolleyRequest(Method.POST,
							"inforAppAction!deleteCollection.action",
							parameterMap,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(
										JSONObject response) {

									Message msg = new Message();
									Bundle data = new Bundle();
									data.putString("info",
											response.toString());
									msg.setData(data);
									myFavoriteHandler.sendMessage(msg);
									Toast.makeText(
											ProfessionalContentActivity.this,
											getResources()
													.getString(
															R.string.dSuccessMyFavorite),
											Toast.LENGTH_SHORT).show();
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(
										VolleyError error) {
									timeOut(mainApp);
									Log.e("TAG", error.getMessage(), error);
								}
							}

					);
					mQueue.add(jsObjRequest);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mQueue.cancelAll(this);
				}
			}
		}).start();
	}

	/**
	 * Applies a favorite reply. A flag of "0" means not a favorite; any other flag is the new
	 * collection id. For example, "57" sets isFavorite true and collectId "57", writes "57" to the
	 * collect entry and refreshes the icon.
	 */
	class MyFavoriteHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			OutputStream outputStream = null;
			try {
				Bundle b = msg.getData();
				JSONObject json;
				json = new JSONObject(b.getString("info"));
				// Replies with any code other than "0" leave the state and cache as they were.
				if (json.getString("code").equals("0")) {
					String flag = json.getString("flag");
					if (flag.equals("0")) {
						isFavorite = false;
					} else {
						isFavorite = true;
						collectId = flag;
					}
					Editor collectEditor = mDiskLruCache.edit(collectKey);
					if (collectEditor != null) {
						if (collectEditor.getString(0) != null) {
							mDiskLruCache.remove(collectKey);
						}
						outputStream = collectEditor.newOutputStream(0);
						for (byte temp : flag.getBytes()) {
							outputStream.write(temp);
						}
						collectEditor.commit();
					}
					invalidateOptionsMenu();
				}
			} catch (Exception e) {
			} finally {
				if (outputStream != null)
					try {
						outputStream.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
			}
		}
	}

	/**
	 * Sends the user id, phone, email, item id and text; the reply reaches commentHandler under
	 * the key "result".
	 */
	public void addComment(String comment) {
		final Map<String, String> commentMap = new HashMap<String, String>();
		commentMap.put("userId", getUserID());
		commentMap.put("phone", getPhone());
		commentMap.put("email", getEmail());
		commentMap.put("inforId", inforID);
		commentMap.put("comment", comment);
		new Thread(new Runnable() {
			@Override
			public void run() {
				RequestQueue mQueue = mainApp.getRequestQueue();
				VolleyRequest jsObjRequest;
				try {
					jsObjRequest = new VolleyRequest(Method.POST,
							"ProfessionalComment!addComment.action",
							commentMap,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									Message msg = new Message();
									Bundle data = new Bundle();
									data.putString("result",
											response.toString());
									msg.setData(data);
									commentHandler
											.sendMessage(msg);
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(
										VolleyError error) {
									timeOut(ProfessionalContentActivity.this);
									Log.e("TAG", error.getMessage(),
											error);
								}
							});
					mQueue.add(jsObjRequest);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	CommentHandler commentHandler = new CommentHandler();

	/**
	 * On success, shows a toast and reloads the page; on failure, shows a toast and keeps the
	 * typed text so it can be sent again.
	 */
	class CommentHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			try {
				JSONObject json = new JSONObject(b.getString("result"));
				boolean result = json.getBoolean("result");
				if (result) {
					Toast.makeText(
							ProfessionalContentActivity.this,
							getResources().getString(
									R.string.comment_success),
							Toast.LENGTH_SHORT).show();
					// Reloads the page from the server after a successful comment (the cached page
					// holds the old count), then clears the field, which also switches the button
					// back to the count.
					try {
						// A failed remove is ignored; loadProfessional then shows the cached page
						// with the old count.
						mDiskLruCache.remove(key);
					} catch (IOException e) {
					}
					loadProfessional(inforID);
					commentEt.setText("");
					// Hides the keyboard that was opened for the comment field.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							commentEt.getWindowToken(), 0);
				} else {
					Toast.makeText(
							ProfessionalContentActivity.this,
							getResources().getString(R.string.comment_fail),
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Writes the cache journal out each time the screen leaves the foreground.
			mDiskLruCache.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected
	void onDestroy() {
		super.onDestroy();
		try {
			// The cache is closed here, so no request reply may write to it after this.
			mDiskLruCache.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the bid screen for one linked bid. The "bundleID" bundle with an "id" string is the
	 * same extra layout this activity reads.
	 */
	class BidContentClickListener implements OnClickListener {

		private String bidId;

		public BidContentClickListener(String id) {
			this.bidId = id;
		}

		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			Bundle b = new Bundle();
			// Appending "" turns a null id into the text "null".
			b.putString("id", bidId + "");
			i.putExtra("bundleID", b);
			i.setClass(ProfessionalContentActivity.this,
					BidiContentActivity.class);
			startActivity(i);
		}

	}
}
