/*
 * Drives the home screen, which shows a search entry, the newest bidding notice, the newest policy
 * reading and the user's favourite count, each one tappable. After the view is created, initViews
 * binds the views, fills both notices from the disk cache, then, when a network is available,
 * posts up to three Volley requests from worker threads. Each success callback wraps the raw JSON
 * in a Message for a Handler, which checks code "0" and updates the views. For the two notices,
 * the Handler also overwrites the cached JSON under bidiKey or piKey. The ids bidiId and piId, set
 * by the cache or the network, are what onClick passes to the detail screens.
 */
package com.ym.bidi.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ym.bidi.R;
import com.ym.bidi.activities.BidiContentActivity;
import com.ym.bidi.activities.HistorySearchActivity;
import com.ym.bidi.activities.LoginActivity;
import com.ym.bidi.activities.MyFavoriteActivity;
import com.ym.bidi.activities.ProfessionalContentActivity;
import com.jakewharton.disklrucache.DiskLruCache;
import com.ym.bidi.common.MainApplication;
import com.ym.bidi.common.VolleyRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends AbstractFragment implements View.OnClickListener {

	// 必须重写的创建fragment视图方法
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching to the container; the fragment machinery adds the returned
		// view itself.
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	// home页面的操作视图
	private LinearLayout searchLyt;
	/**
	 * Each notice block has a clickable row, a count label, a title label, a date label and a
	 * separate "more" row; the pi fields repeat the same pattern.
	 */
	private LinearLayout bidiLyt;
	private TextView bidiTv, bidiTitleTv, bidiReleaseDateTv;
	private LinearLayout moreBidiLyt;
	private LinearLayout piLyt;
	private TextView piTv, piTitleTv, piReleaseDateTv;
	private LinearLayout morePiLyt;
	private RelativeLayout myfavoriteRyt;
	private TextView myfavoriteCountTv;

	/**
	 * Both keys are computed once per instance by the inherited hashKeyForDisk and name two
	 * entries in the same cache, which every method here opens under "BIDI".
	 */
	private String bidiKey = hashKeyForDisk("home/bidi");
	private String piKey = hashKeyForDisk("home/professional");

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Binding and loading start only here, after onCreateView has returned the inflated
		// layout.
		initViews();
	}

	/**
	 * Used by onClick for the two "more" rows so that the host activity, not this fragment,
	 * decides what to show.
	 */
	private OnMoreSelectedListener onMoreSelectedListener;

	/* 获得Activity对象进行类强转 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnMoreSelectedListener, otherwise this cast throws
		// ClassCastException on attach.
		onMoreSelectedListener = (OnMoreSelectedListener) activity;
	}

	/**
	 * 更多招标信息和更多政策解读的回调接口
	 */
	public interface OnMoreSelectedListener {
		void onMoreBidiSelected();

		void onMorePiSelected();
	}

	/**
	 * Views are looked up through the activity rather than the fragment's own view, so these ids
	 * must be unique in the activity's hierarchy.
	 */
	private void initViews() {
		searchLyt = (LinearLayout) getActivity().findViewById(R.id.search_lyt);
		bidiLyt = (LinearLayout) getActivity().findViewById(R.id.bidi_lyt);
		bidiTv = (TextView) getActivity().findViewById(R.id.bidi_tv);
		bidiTitleTv = (TextView) getActivity().findViewById(R.id.bidi_title_tv);
		bidiReleaseDateTv = (TextView) getActivity().findViewById(
				R.id.bidi_release_date_tv);
		moreBidiLyt = (LinearLayout) getActivity().findViewById(
				R.id.more_bidi_lyt);
		piLyt = (LinearLayout) getActivity().findViewById(R.id.pi_lyt);
		piTv = (TextView) getActivity().findViewById(R.id.pi_tv);
		piTitleTv = (TextView) getActivity().findViewById(R.id.pi_title_tv);
		piReleaseDateTv = (TextView) getActivity().findViewById(
				R.id.pi_release_date_tv);
		morePiLyt = (LinearLayout) getActivity().findViewById(R.id.more_pi_lyt);
		myfavoriteRyt = (RelativeLayout) getActivity().findViewById(
				R.id.myfavorite_ryt);
		myfavoriteCountTv = (TextView) getActivity().findViewById(
				R.id.myfavorite_count_tv);

		searchLyt.setOnClickListener(this);
		bidiLyt.setOnClickListener(this);
		moreBidiLyt.setOnClickListener(this);
		piLyt.setOnClickListener(this);
		morePiLyt.setOnClickListener(this);
		myfavoriteRyt.setOnClickListener(this);

		// 首先获取缓存中的数据
		getCacheBidiInfoData();
		// The cache is read first so the last saved notices appear at once; successful network
		// responses later overwrite both the views and the cache.
		getCachePiData();

		// 网络状态判断
		if (isConnectNetWork()) {
			// 获取网络最新招标信息和最新政策解读信息
			getNetWorkBidiInfoData();
			// Each call starts its own thread and returns immediately, so the responses can arrive
			// in any order.
			getNetWorkPiInfoData();
			// 获取个人我的收藏数量
			String userId = getUserId();
			// The favourite count is fetched only when a user id exists; otherwise the favourite
			// row keeps whatever visibility the layout gives it.
			if (!isNull(userId)) {
				getMyFavoriteData(userId);
			}
		} else {
			// Offline, only the cached data, if any, stays on screen.
			toastNetWorkError();
		}
	}

	// 根据userId和具体params值获取当前用户的收藏数量
	private void getMyFavoriteData(final String userId) {
		// The thread only builds and enqueues the request; Volley performs the network call itself
		// and invokes the listeners later.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("userId", userId);
				RequestQueue queue = MainApplication.getInstance().getRequestQueue();
				// The error listener is empty, so a failed request leaves the favourite row
				// unchanged.
				VolleyRequest jsonRequest = new VolleyRequest(Method.POST,
						"inforAppAction!myFavoriteCount.action",
						params, new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								Message msg = new Message();
								Bundle data = new Bundle();
								data.putString("info", response.toString());
								msg.setData(data);
								MyFavoriteCountHandler myFavoriteCountHandler = new MyFavoriteCountHandler();
								// A fresh Handler is created per response and binds to the looper
								// of the thread running this callback, where handleMessage then
								// runs.
								myFavoriteCountHandler.sendMessage(msg);
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
							}
						});
				queue.add(jsonRequest);
				queue.cancelAll(getActivity());
			}

		});
		t.start();
	}

	class MyFavoriteCountHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			String info = msg.getData().getString("info");
			try {
				JSONObject object = new JSONObject(info);
				String code = object.getString("code");
				// Any other code is ignored, and a response lacking code or count throws a
				// JSONException that is swallowed. For example, {"code":"0","count":3} shows the
				// row with "我的收藏（3）".
				if (code.equals("0")) {
					long count = object.getLong("count");
					// 设置我的收藏信息视图可见
					myfavoriteRyt.setVisibility(View.VISIBLE);
					// 设置收藏数量提示信息
					myfavoriteCountTv.setText("我的收藏（" + count + "）");
				}
			} catch (JSONException e) {
			}
		}
	}

	// 获取缓存招标信息，并更新UI的方法
	private void getCacheBidiInfoData() {
		// Opens the shared cache lazily; whichever reader or handler runs first opens it, and the
		// others reuse the same instance.
		if (mDiskLruCache == null) {
			mDiskLruCache = openDiskLruCache("BIDI");
		}
		try {
			// A null snapshot means nothing has been cached yet, so the views keep their layout
			// text.
			DiskLruCache.Snapshot snapShot = mDiskLruCache.get(bidiKey);
			if (snapShot != null) {
				// The entry holds the whole server response saved by BidiInfoHandler, so the same
				// field names are read here without checking code.
				String info = snapShot.getString(0);
				JSONObject json = new JSONObject(info);
				bidiId = json.getString("id");
				String title = json.getString("title");
				String province = json.getString("province");
				String releaseDate = json.getString("releaseDate");
				// count arrives as a string, and only a positive value replaces the label and
				// turns it red. For example, "5" gives "5条最新招标信息", while "0" leaves the layout
				// text.
				int count = Integer.parseInt(json.getString("count"));
				if (count > 0) {
					bidiTv.setText(count + "条最新招标信息");
					bidiTv.setTextColor(Color.RED);
				}
				// For example, province "江苏" and title "T" give "【江苏】T".
				bidiTitleTv.setText("【" + province + "】" + title);
				bidiReleaseDateTv.setText("发布于：" + releaseDate);
			}
		} catch (IOException e) {
			// A read or parse failure is only logged, leaving the views partly filled and bidiId
			// possibly null.
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 获取缓存政策解读信息，并更新UI的方法
	private void getCachePiData() {
		if (mDiskLruCache == null) {
			mDiskLruCache = openDiskLruCache("BIDI");
		}
		try {
			// Mirrors getCacheBidiInfoData for piKey, with type in place of province in the
			// bracketed prefix.
			DiskLruCache.Snapshot snapShot = mDiskLruCache.get(piKey);
			if (snapShot != null) {
				String info = snapShot.getString(0);
				JSONObject json = new JSONObject(info);
				piId = json.getString("id");
				String title = json.getString("title");
				String type = json.getString("type");
				String releaseDate = json.getString("releaseDate");
				int count = Integer.parseInt(json.getString("count"));
				if (count > 0) {
					piTv.setText(count + "条最新政策解读");
					piTv.setTextColor(Color.RED);
				}
				piTitleTv.setText("【" + type + "】" + title);
				piReleaseDateTv.setText("发布于：" + releaseDate);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 发送http请求获取的最新招标信息数据的方法
	private void getNetWorkBidiInfoData() {
		// The request body carries no parameters, unlike the favourite-count request, which sends
		// userId.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				RequestQueue queue = MainApplication.getInstance().getRequestQueue();
				VolleyRequest jsonRequest = new VolleyRequest(Method.POST,
						"inforAppAction!getNewest.action", params,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								Message msg = new Message();
								Bundle data = new Bundle();
								data.putString("info", response.toString());
								msg.setData(data);
								BidiInfoHandler bidiInfoHandler = new BidiInfoHandler();
								bidiInfoHandler.sendMessage(msg);
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
							}
						});
				queue.add(jsonRequest);
				queue.cancelAll(getActivity());
			}

		});
		t.start();
	}

	// 发送http请求获取的最新政策解读数据的方法
	private void getNetWorkPiInfoData() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				RequestQueue queue = MainApplication.getInstance().getRequestQueue();
				// Same flow as the bidding request, sent to the policy action and answered by
				// PiInfoHandler.
				VolleyRequest jsonRequest = new VolleyRequest(
						Method.POST,
						"professionalInfoAction!getNewest.action",
						params, new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								Message msg = new Message();
								Bundle data = new Bundle();
								data.putString("info", response.toString());
								msg.setData(data);
								PiInfoHandler piInfoHandler = new PiInfoHandler();
								piInfoHandler.sendMessage(msg);
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
							}
						});
				queue.add(jsonRequest);
				queue.cancelAll(getActivity());
			}

		});
		t.start();
	}

	// 处理最新招标信息数据的Handler类，负责缓存数据和UI的更新工作
	class BidiInfoHandler extends Handler {
		/**
		 * Runs on the handler's looper thread and does both the view updates and the disk writes
		 * there.
		 */
		@Override
		public void handleMessage(Message msg) {
			String info = msg.getData().getString("info");
			DiskLruCache.Editor editor = null;
			OutputStream outputStream = null;
			try {
				JSONObject json = new JSONObject(info);
				String code = json.getString("code");
				// Only code "0" is applied; any other code leaves the views, bidiId and the cache
				// as they were.
				if (code.equals("0")) {
					// Replaces the id loaded from the cache, so a later tap opens this newest
					// notice.
					bidiId = json.getString("id");
					String title = json.getString("title");
					String province = json.getString("province");
					String releaseDate = json.getString("releaseDate");
					int count = Integer.parseInt(json.getString("count"));

					// 更新数据到UI中
					if (count > 0) {
						bidiTv.setText(count + "条最新招标信息");
						bidiTv.setTextColor(Color.RED);
					}
					bidiTitleTv.setText("【" + province + "】" + title);
					bidiReleaseDateTv.setText("发布于：" + releaseDate);

					// 更新缓存中的数据
					if (mDiskLruCache == null) {
						// Reached only after the views are updated, so a cache failure below never
						// undoes what is displayed.
						mDiskLruCache = openDiskLruCache("BIDI");
					}

					// 清除缓存中招标信息的实体
					editor = mDiskLruCache.edit(bidiKey);
					// DiskLruCache's edit returns null while another edit of the same key is open;
					// in that case this response is shown but not cached.
					if (editor != null) {
						if (editor.getString(0) != null) {
							mDiskLruCache.remove(bidiKey);
						}
						// The raw response string, code field included, is written as value 0,
						// which getCacheBidiInfoData later parses with the same field names.
						outputStream = editor.newOutputStream(0);
						for (byte temp : info.getBytes()) {
							outputStream.write(temp);
						}
						// commit publishes the new value and flush writes the cache journal, so
						// the entry can be read again after a restart.
						editor.commit();
						mDiskLruCache.flush();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closed whether or not writing succeeded; if a JSON error happens before the
				// write, the stream is still null and nothing is closed.
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	// 处理最新政策解读数据的Handler类，负责缓存数据和UI更新工作
	class PiInfoHandler extends Handler {
		/**
		 * Same steps as BidiInfoHandler, but for piKey: type goes in the title prefix and piId is
		 * updated.
		 */
		@Override
		public void handleMessage(Message msg) {
			String info = msg.getData().getString("info");
			DiskLruCache.Editor editor = null;
			OutputStream outputStream = null;
			try {
				JSONObject json = new JSONObject(info);
				String code = json.getString("code");
				if (code.equals("0")) {
					piId = json.getString("id");
					String title = json.getString("title");
					String type = json.getString("type");
					String releaseDate = json.getString("releaseDate");
					int count = Integer.parseInt(json.getString("count"));

					// 更新数据到UI中
					if (count > 0) {
						piTv.setText(count + "条最新政策解读");
						piTv.setTextColor(Color.RED);
					}
					piTitleTv.setText("【" + type + "】" + title);
					piReleaseDateTv.setText("发布于：" + releaseDate);

					// 更新缓存中的数据
					if (mDiskLruCache == null) {
						mDiskLruCache = openDiskLruCache("BIDI");
					}

					// 清除缓存中政策解读信息的实体
					editor = mDiskLruCache.edit(piKey);
					if (editor != null) {
						if (editor.getString(0) != null) {
							mDiskLruCache.remove(piKey);
						}
						outputStream = editor.newOutputStream(0);
						for (byte temp : info.getBytes()) {
							outputStream.write(temp);
						}
						editor.commit();
						mDiskLruCache.flush();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	// 以下是全局的关于招标信息和政策解读实体
	private String bidiId;
	/**
	 * Both ids stay null until a cache read or a successful response sets them, and onClick passes
	 * them on unchanged.
	 */
	private String piId;

	@Override
	public void onClick(View v) {
		// Each target screen reads its arguments from a Bundle stored under the extra "bundleID".
		switch (v.getId()) {
		case R.id.search_lyt:
			Intent searchIntent = new Intent(getActivity(),
					HistorySearchActivity.class);
			Bundle searchData = new Bundle();
			// The search screen receives tabValue as the string "0".
			searchData.putString("tabValue", "0");
			searchIntent.putExtra("bundleID", searchData);
			startActivity(searchIntent);
			break;

		case R.id.bidi_lyt:
			// Opening a detail screen requires a login; otherwise only LoginActivity is started
			// and the id is not passed on.
			if (loginStatus()) {
				Intent bidIntent = new Intent(getActivity(),
						BidiContentActivity.class);
				Bundle data = new Bundle();
				// If neither the cache nor the network has supplied an id yet, null is sent.
				data.putString("id", bidiId);
				bidIntent.putExtra("bundleID", data);
				startActivity(bidIntent);
			} else {
				// 跳转到登录页面
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.pi_lyt:
			if (loginStatus()) {
				Intent piIntent = new Intent(getActivity(),
						ProfessionalContentActivity.class);
				Bundle piData = new Bundle();
				piData.putString("id", piId);
				piIntent.putExtra("bundleID", piData);
				startActivity(piIntent);
			} else {
				// 跳转到登录页面
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.more_bidi_lyt:
			// Delegated to the host activity through the listener cast in onAttach.
			onMoreSelectedListener.onMoreBidiSelected();
			break;
		case R.id.more_pi_lyt:
			onMoreSelectedListener.onMorePiSelected();
			break;
		// Opens the favourites list with no login check in this method.
		case R.id.myfavorite_ryt:
			Intent myfavoriteIntent = new Intent(getActivity(),
					MyFavoriteActivity.class);
			startActivity(myfavoriteIntent);
			break;
		default:
			break;
		}
	}
}
