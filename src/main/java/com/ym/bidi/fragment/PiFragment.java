/*
 * Shows a paged list of professional information items and lets the user filter it by a search
 * value, a date range, a province and an article type. After onViewCreated sets up the views and
 * filter lists, getData picks the source: the network when connected, otherwise the disk cache. A
 * network request is queued on a background thread, and its JSON is handed to ProfessionalHandler,
 * which appends rows to piDataList (the list backing the SimpleAdapter) and caches pages fetched
 * with no filter set. Changing a filter resets page to 1 and clears the rows before reloading,
 * while load-more moves page forward and steps it back on failure. piCacheFlag and piNetFlag
 * decide whether an error hides the list behind the reload prompt.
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
import com.ym.bidi.activities.LoginActivity;
import com.ym.bidi.activities.ProfessionalContentActivity;
import com.ym.bidi.adapter.ListSelectAdapter;
import com.jakewharton.disklrucache.DiskLruCache;
import com.ym.bidi.common.GetAllType;
import com.ym.bidi.common.MainApplication;
import com.ym.bidi.common.VolleyRequest;
import com.ym.bidi.view.DatePickerView;
import com.ym.bidi.view.XListView;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for clicks, item clicks in all three lists, date selection and
 * pull or load events, so each callback switches on the view id.
 */
public class PiFragment extends AbstractFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		DatePickerView.OnDateSetListener, XListView.IListListener {

	private RelativeLayout dateRyt, selectProvinceRyt, selectArticleRyt;
	private TextView dateTv, selectProvinceTv, selectArticleTv, reloadTv;
	private ProgressBar loadingPBar;
	private XListView xListView;
	private SimpleAdapter sAdapter;

	/**
	 * Filter dropdowns, switched between VISIBLE and GONE by onClick and onItemClick.
	 */
	private ListView selectArticleLv, selectProvinceLv;

	// 查询值
	private String searchValue = null;
	// 页码
	private int page = 1;
	/**
	 * Page size sent to the server and built into the cache key; a response count above it shows
	 * the load-more footer.
	 */
	private int size = 15;
	// 总记录数
	private int count = 0;
	// 起始日期
	private String startDate = null;
	// 终止日期
	private String endDate = null;
	// 省份ID
	private String provinceId = null;
	/**
	 * Recreated on each selection so the adapter receives the currently selected id.
	 */
	private ListSelectAdapter piProvinceAdapter;
	// 职能分类ID
	private String articleTypeId = null;
	private ListSelectAdapter articleAdapter;

	private List<Map<String, String>> piProvinceList, piArticleList;

	private TextView tipsTv;

	/**
	 * openDatePicker assigns one Calendar to both fields, so onDateSet must take the start Date
	 * before it writes the end values.
	 */
	private Calendar calendarStart, calendarEnd;
	private DatePickerView datePicker;

	// 页面加载标识
	private boolean piCacheFlag = false;
	/**
	 * Each flag is set once rows are shown from the cache or the network. Error paths show the
	 * reload prompt only while both are false, so a filled list stays visible. onRefresh resets
	 * both flags.
	 */
	private boolean piNetFlag = false;

	// 资讯集合
	private List<Map<String, String>> piDataList = new ArrayList<Map<String, String>>();

	// 视图显示状态标识
	private boolean provinceViewStatus = false;
	/**
	 * Opening any one filter panel clears the flags of the other two, so at most one panel is
	 * marked open.
	 */
	private boolean articleViewStatus = false;

	private boolean dateViewStatus = false;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View piLyt = inflater.inflate(R.layout.fragment_professional, container,
				false);
		return piLyt;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// initViews must run first, because initTypeListView writes to the text views and list
		// views it looks up.
		initViews();
		initTypeListView();
		// 查询值
		Bundle bundle = getArguments();
		if (bundle != null) {
			String sValue = bundle.getString("searchValue");
			// An empty argument is ignored, which leaves searchValue null as initTypeListView set
			// it.
			if (sValue != null && !"".equals(sValue)) {
				this.searchValue = sValue;
			}
		}
		getData();
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		dateRyt = (RelativeLayout) getView().findViewById(R.id.pi_date_ryt);
		dateTv = (TextView) getView().findViewById(R.id.pi_date_tv);

		selectProvinceRyt = (RelativeLayout) getView().findViewById(
				R.id.pi_select_province_ryt);
		selectProvinceTv = (TextView) getView().findViewById(
				R.id.pi_select_province_tv);

		selectArticleRyt = (RelativeLayout) getView().findViewById(
				R.id.pi_select_article_ryt);
		selectArticleTv = (TextView) getView().findViewById(
				R.id.pi_select_article_tv);

		loadingPBar = (ProgressBar) getView().findViewById(R.id.pi_loading_pbar);
		reloadTv = (TextView) getView().findViewById(R.id.pi_reload);

		xListView = (XListView) getView().findViewById(R.id.pi_xlistview);
		selectArticleLv = (ListView) getView().findViewById(
				R.id.pi_select_article_lv);
		selectProvinceLv = (ListView) getView().findViewById(
				R.id.pi_select_province_lv);
		tipsTv = (TextView) getView().findViewById(R.id.tips_tv);

		dateRyt.setOnClickListener(this);

		selectProvinceRyt.setOnClickListener(this);

		selectArticleRyt.setOnClickListener(this);

		xListView.setOnItemClickListener(this);
		selectArticleLv.setOnItemClickListener(this);
		selectProvinceLv.setOnItemClickListener(this);

		reloadTv.setOnClickListener(this);

		// Each key is bound by position to the view id at the same index; the keys match the maps
		// built from cache and network JSON.
		String[] from = { "title", "summary", "releaseDate", "clickRate",
				"commentCount" };

		// The adapter holds piDataList itself, so rows are added to that list and then
		// notifyDataSetChanged is called.
		sAdapter = new SimpleAdapter(getActivity(), piDataList, R.layout.list_all,
				from, new int[] { R.id.title_tv, R.id.summary_tv,
						R.id.release_date_tv, R.id.click_rate_tv,
						R.id.comment_count_tv });

		xListView.setAdapter(sAdapter);
		xListView.setPullLoadEnable(true);
		xListView.setListListener(this);
		xListView.showHeader();
		xListView.hideFooter();

	}

	/**
	 * 获取数据
	 */
	private void getData() {
		// 判断是否网络已连接
		if (isConnectNetWork()) {
			getNetWorkData();
		} else {
			// Offline, cached rows are shown where possible and the network error toast is shown
			// as well.
			getCacheData();
			toastNetWorkError();
		}
	}

	private void getNetWorkData() {
		// Only the first page replaces the screen with the spinner; later pages load under the
		// existing rows.
		if (page == 1) {
			loadingData();
		}
		final Map<String, String> params = new HashMap<String, String>();
		// A filter is sent only when it passes isNull. The page and size are always sent, so an
		// unfiltered second page posts just page "2" and size "15".
		if (!isNull(searchValue))
			params.put("query", searchValue);
		if (!isNull(startDate))
			params.put("startDate", startDate);
		if (!isNull(endDate))
			params.put("endDate", endDate);
		if (!isNull(provinceId))
			params.put("regionId", provinceId);
		if (!isNull(articleTypeId))
			params.put("articleTypeId", articleTypeId);
		params.put("page", page + "");
		params.put("size", size + "");

		// The thread only builds and queues the request; the response comes back through the
		// listeners.
		new Thread(new Runnable() {

			@Override
			public void run() {
				RequestQueue mQueue = MainApplication.getInstance().getRequestQueue();
				VolleyRequest request = new VolleyRequest(
						Request.Method.POST,
						"professionalInfoAction!findProfessionalInfoList.action",
						params, new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								// The raw response text goes into a Bundle under "info", and
								// ProfessionalHandler parses it.
								Message msg = new Message();
								Bundle data = new Bundle();
								data.putString("info", response.toString());
								msg.setData(data);
								ProfessionalHandler piHandler = new ProfessionalHandler();
								piHandler.sendMessage(msg);
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								toastNetWorkError();
								// The list is hidden behind the reload prompt only if no rows came
								// from either the cache or the network.
								if (!piCacheFlag && !piNetFlag) {
									xListView.setVisibility(View.GONE);
									reloadTv.setVisibility(View.VISIBLE);
								}
								if (page == 1) {
									loadedData();
								} else {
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

	private void getCacheData() {
		if (page == 1) {
			loadingData();
		}
		// The cache holds only unfiltered pages, and it is skipped once network rows are present.
		// Any active filter goes straight to the reload prompt.
		if (queryValueIsEmpty() && !piNetFlag) {
			// 获取缓存信息
			String key = hashKeyForDisk("professional/size=" + size + "/page="
					+ page);
			try {
				if (mDiskLruCache == null) {
					mDiskLruCache = openDiskLruCache("BIDI");
				}
				DiskLruCache.Snapshot snapShot = mDiskLruCache.get(key);
				if (snapShot != null) {
					String info = snapShot.getString(0);
					JSONObject json = new JSONObject(info);
					// 总记录数
					JSONArray array = json.getJSONArray("datas");
					count = Integer.parseInt(json.getString("count"));
					// For example, a count of 40 with a size of 15 shows the footer, and a count
					// of 10 hides it.
					if (count > size) {
						xListView.showFooter();
					} else {
						xListView.hideFooter();
					}
					for (int i = 0; i < array.length(); i++) {
						JSONObject dataJson = array.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						String articleName = dataJson
								.getString("articleTypeName");
						map.put("id", dataJson.getString("id"));
						// The title is prefixed with the article type name in 【】 brackets, the
						// same format the network path builds.
						map.put("title",
								"【" + articleName + "】"
										+ dataJson.getString("title"));
						map.put("summary", dataJson.getString("summary"));
						map.put("releaseDate", dataJson
								.getString("releaseDate"));
						map.put("clickRate", dataJson.getString("clickRate"));
						map.put("commentCount", dataJson
								.getString("commentCount"));
						piDataList.add(map);
					}
					piCacheFlag = true;
					xListView.setVisibility(View.VISIBLE);
					sAdapter.notifyDataSetChanged();
					xListView.setTopNotFinish(false);
					xListView.setBottomNotFinish(false);
				} else {
					// A miss on the first page leaves only the reload prompt. A miss on a later
					// page steps page back so the same page is tried again.
					if (page == 1) {
						xListView.hideHeader();
						xListView.hideFooter();
						xListView.setTopNotFinish(false);
						xListView.setBottomNotFinish(false);
						xListView.setVisibility(View.GONE);
						reloadTv.setVisibility(View.VISIBLE);
					} else {
						page--;
						toastNetWorkError();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				if (page == 1) {
					loadedData();
				}
			}
		} else {
			xListView.hideHeader();
			xListView.hideFooter();
			xListView.setTopNotFinish(false);
			xListView.setBottomNotFinish(false);
			xListView.setVisibility(View.GONE);
			reloadTv.setVisibility(View.VISIBLE);
		}
		// Runs after both branches and for later pages too, so the spinner is hidden and list
		// visibility follows the reload prompt.
		loadedData();
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int position,
							long id) {
		// id, not position, is used as the row index. SimpleAdapter returns the row index as the
		// item id, while position would count the list's header rows; ListSelectAdapter is used
		// the same way.
		ListView lv = (ListView) adapterView;
		switch (lv.getId()) {
			case R.id.pi_xlistview:
				// 判断用户处于登录状态还是未登录状态
				if (loginStatus()) {
					// 获取资讯ID
					String piId = ((Map<String, String>) sAdapter
							.getItem((int) id)).get("id");
					Bundle data = new Bundle();
					data.putString("id", piId);
					Intent intent = new Intent(getActivity(),
							ProfessionalContentActivity.class);
					// The detail screen receives the item id inside a Bundle stored under
					// "bundleID".
					intent.putExtra("bundleID", data);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.pi_select_article_lv:
				selectArticleLv.setVisibility(View.GONE);
				articleViewStatus = false;
				Map<String, String> articleMap = (Map<String, String>) articleAdapter
						.getItem((int) id);
				String aId = articleMap.get("id");
				// Choosing the type that is already selected clears the filter and restores the
				// default label; any other choice selects it.
				if (!isNull(articleTypeId) && aId.equals(articleTypeId)) {
					selectArticleTv.setText(getResources().getString(
							R.string.title_article_type));
					articleTypeId = null;
				} else {
					articleTypeId = aId;
					String aName = articleMap.get("name");
					selectArticleTv.setText(aName);
				}
				articleAdapter = new ListSelectAdapter(getActivity(),
						piArticleList, articleTypeId);
				selectArticleLv.setAdapter(articleAdapter);
				// Without resetting page and clearing the rows, results under the new filter would
				// be appended to the old ones.
				page = 1;
				piDataList.clear();
				getData();
				break;
			case R.id.pi_select_province_lv:
				selectProvinceLv.setVisibility(View.GONE);
				provinceViewStatus = false;
				Map<String, String> provinceMap = (Map<String, String>) piProvinceAdapter
						.getItem((int) id);
				String pId = provinceMap.get("id");
				// Same toggle as for article types: reselecting the current province clears the
				// region filter.
				if (!isNull(provinceId) && pId.equals(provinceId)) {
					selectProvinceTv.setText(getResources().getString(
							R.string.title_select_region));
					provinceId = null;
				} else {
					provinceId = pId;
					String pName = provinceMap.get("name");
					selectProvinceTv.setText(pName);
				}
				piProvinceAdapter = new ListSelectAdapter(getActivity(),
						piProvinceList, provinceId);
				selectProvinceLv.setAdapter(piProvinceAdapter);
				page = 1;
				piDataList.clear();
				getData();
				break;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
			// Reload keeps the current page and filters and asks for the same data again.
			case R.id.pi_reload:
				selectProvinceLv.setVisibility(View.GONE);
				selectArticleLv.setVisibility(View.GONE);
				reloadTv.setVisibility(View.GONE);
				xListView.setVisibility(View.GONE);
				loadingPBar.setVisibility(View.VISIBLE);
				getData();
				break;
			case R.id.pi_date_ryt:
				// The date area toggles the picker; opening it hides both dropdowns.
				if (dateViewStatus) {
					datePicker.cancel();
					dateViewStatus = false;
				} else {
					dateViewStatus = true;
					provinceViewStatus = false;
					articleViewStatus = false;
					selectProvinceLv.setVisibility(View.GONE);
					selectArticleLv.setVisibility(View.GONE);
					openDatePicker();
				}
				break;
			case R.id.pi_select_province_ryt:
				if (provinceViewStatus) {
					selectProvinceLv.setVisibility(View.GONE);
					provinceViewStatus = false;
				} else {
					provinceViewStatus = true;
					articleViewStatus = false;
					if (dateViewStatus) {
						datePicker.cancel();
						dateViewStatus = false;
					}
					selectProvinceLv.setVisibility(View.VISIBLE);
					selectArticleLv.setVisibility(View.GONE);
					// The adapter is refreshed each time the dropdown is shown.
					piProvinceAdapter.notifyDataSetChanged();
				}
				break;
			case R.id.pi_select_article_ryt:
				if (articleViewStatus) {
					selectArticleLv.setVisibility(View.GONE);
					articleViewStatus = false;
				} else {
					articleViewStatus = true;
					provinceViewStatus = false;
					if (dateViewStatus) {
						datePicker.cancel();
						dateViewStatus = false;
					}
					selectProvinceLv.setVisibility(View.GONE);
					selectArticleLv.setVisibility(View.VISIBLE);
					articleAdapter.notifyDataSetChanged();
				}
				break;
		}

	}

	/**
	 * 加载过程中
	 */
	private void loadingData() {
		// Hides the list, the reload prompt and the page tip while the spinner is shown.
		xListView.setVisibility(View.GONE);
		reloadTv.setVisibility(View.GONE);
		tipsTv.setVisibility(View.GONE);
		loadingPBar.setVisibility(View.VISIBLE);
	}

	/**
	 * 加载结束
	 */
	private void loadedData() {
		// 显示重新加载提示时列表保持隐藏
		xListView.setVisibility(reloadTv.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		loadingPBar.setVisibility(View.GONE);
	}

	/**
	 * 是否选择了查询值
	 */
	private boolean queryValueIsEmpty() {
		// Returns true only when all five filters are unset, and only then is the cache read or
		// written.
		return isNull(searchValue) && isNull(provinceId) && isNull(startDate)
				&& isNull(endDate) && isNull(articleTypeId);
	}

	/**
	 * 初始化类型数据
	 */
	private void initTypeListView() {
		// Filters are cleared first, so both adapters are built with nothing selected.
		initSelectItem();
		GetAllType type = new GetAllType(getActivity());
		piProvinceList = type.getProvince();
		piArticleList = type.getArticleType();
		piProvinceAdapter = new ListSelectAdapter(getActivity(),
				piProvinceList, provinceId);
		articleAdapter = new ListSelectAdapter(getActivity(), piArticleList,
				articleTypeId);
		selectProvinceLv.setAdapter(piProvinceAdapter);
		selectArticleLv.setAdapter(articleAdapter);
	}

	/**
	 * 初始化选择项
	 */
	private void initSelectItem() {
		// Also clears searchValue, so a refresh drops a search passed in the fragment arguments.
		searchValue = null;
		provinceId = null;
		selectProvinceTv.setText(getResources().getString(
				R.string.title_select_region));
		startDate = null;
		endDate = null;
		dateTv.setText(getResources().getString(
				R.string.title_date));
		articleTypeId = null;
		selectArticleTv.setText(getResources().getString(
				R.string.title_article_type));
	}

	/**
	 * The refresh resets every filter and both flags and starts again from page 1. stopRefresh
	 * runs right after getData because network results arrive later.
	 */
	public void onRefresh() {
		xListView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd")
				.format(new Date()));
		page = 1;
		initSelectItem();
		piDataList.clear();
		piCacheFlag = false;
		piNetFlag = false;
		getData();
		xListView.stopRefresh();
		tipsTv.setVisibility(View.GONE);
	}

	public void onLoadMore() {
		// maxPage is computed from the last count before page moves forward.
		int maxPage = getMaxPage(count, size);
		page++;
		// 判断是否网络已连接
		if (!isConnectNetWork()) {
			// Offline there is no maxPage check; a cache miss for the new page steps it back
			// inside getCacheData.
			getCacheData();
		} else {
			if (page <= maxPage) {
				getNetWorkData();
			} else {
				// Past the last page, page is restored and the tip shows current over maximum, for
				// example "3/3" when maxPage is 3.
				page--;
				xListView.hideFooter();
				tipsTv.setVisibility(View.VISIBLE);
				tipsTv.setText(page + "/" + maxPage);
			}
		}
		xListView.stopLoadMore();
	}

	/**
	 * 打开日期选择器
	 */
	private void openDatePicker() {
		if (datePicker == null) {
			// Both calendars start as the same instance set to today, so the picker opens with
			// today as both start and end.
			calendarStart = calendarEnd = Calendar.getInstance();
			datePicker = new DatePickerView(getActivity(),
					calendarStart.get(Calendar.YEAR),
					calendarStart.get(Calendar.MONTH),
					calendarStart.get(Calendar.DATE),
					calendarEnd.get(Calendar.YEAR),
					calendarEnd.get(Calendar.MONTH),
					calendarEnd.get(Calendar.DATE));
			datePicker.setOnDateSetListener(this);
		}
		datePicker.show();
	}

	public void onDateSet(int start_year, int start_monthOfYear,
						  int start_dayOfMonth, int end_year, int end_monthOfYear,
						  int end_dayOfMonth, boolean flag) {
		dateViewStatus = false;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// flag false clears the date filter and reloads. flag true applies the chosen range.
		if (flag) {
			// 起始日期
			calendarStart.set(Calendar.YEAR, start_year);
			calendarStart.set(Calendar.MONTH, start_monthOfYear);
			calendarStart.set(Calendar.DATE, start_dayOfMonth);
			Date s = calendarStart.getTime();
			String sDate = sdf.format(s);

			// 终止日期
			calendarEnd.set(Calendar.YEAR, end_year);
			calendarEnd.set(Calendar.MONTH, end_monthOfYear);
			calendarEnd.set(Calendar.DATE, end_dayOfMonth);
			Date e = calendarEnd.getTime();
			String eDate = sdf.format(e);

			// A start equal to the end is accepted; only a start after the end is rejected with a
			// toast.
			if (!s.after(e)) {
				startDate = sDate;
				endDate = eDate;
				page = 1;
				piDataList.clear();
				getData();
			} else {
				Toast.makeText(
						getActivity(),
						getResources().getString(
								R.string.tip_date_picker_error), Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			dateTv.setText(getResources().getString(R.string.title_date));
			startDate = null;
			endDate = null;
			page = 1;
			piDataList.clear();
			getData();
		}
	}

	/**
	 * Parses the response on the handler's thread and updates the list, the footer and the cache.
	 * Only code "0" changes the rows; on page 1 the finally block still ends the loading state.
	 */
	class ProfessionalHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String info = data.getString("info");
			OutputStream outputStream = null;
			try {
				JSONObject json = new JSONObject(info);
				String code = json.getString("code");
				if ("0".equals(code)) {
					// 总记录数
					JSONArray array = json.getJSONArray("datas");
					count = Integer.parseInt(json.getString("count"));
					// A count of zero leaves the rows as they are and shows the no-data toast.
					if (count != 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject dataJson = array.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							String articleName = dataJson
									.getString("articleTypeName");
							map.put("id", dataJson.getString("id"));
							map.put("title",
									"【" + articleName + "】"
											+ dataJson.getString("title"));
							map.put("summary", dataJson.getString("summary"));
							map.put("releaseDate", dataJson
									.getString("releaseDate"));
							map.put("clickRate", dataJson.getString("clickRate"));
							map.put("commentCount", dataJson
									.getString("commentCount"));
							piDataList.add(map);
							piNetFlag = true;
						}
						sAdapter.notifyDataSetChanged();
						// Uses the same footer rule as the cache path: footer only when the total
						// is above one page.
						if (count > size) {
							xListView.showFooter();
						} else {
							xListView.hideFooter();
						}

						// 缓存加载的数据
						String key = hashKeyForDisk("professional/size="
								+ size + "/page=" + page);
						if (mDiskLruCache == null) {
							mDiskLruCache = openDiskLruCache("BIDI");
						}
						// Only unfiltered pages are cached (the key holds no filter). When no editor
						// is returned, the write is skipped and the rows already added stay shown.
						DiskLruCache.Editor editor = queryValueIsEmpty() ? mDiskLruCache.edit(key) : null;
						if (editor != null) {
							String cachedInfo = editor.getString(0);
							if (cachedInfo != null) {
								mDiskLruCache.remove(key);
							}
							outputStream = editor.newOutputStream(0);
							// Writes the response bytes in the platform default charset;
							// getCacheData reads them back with snapShot.getString(0).
							for (byte temp : info.getBytes()) {
								outputStream.write(temp);
							}
							// The commit publishes the entry, and the flush writes the cache
							// journal to disk.
							editor.commit();
							mDiskLruCache.flush();
						}
					} else {
						sAdapter.notifyDataSetChanged();
						xListView.hideFooter();
						Toast.makeText(getActivity(),
								getResources().getString(R.string.no_data),
								Toast.LENGTH_SHORT).show();
					}
					// Runs for both the data and the no-data cases, so the pull header is restored
					// after every code "0" response.
					xListView.showHeader();
					xListView.setTopNotFinish(false);
					xListView.setBottomNotFinish(false);
				}
			} catch (JSONException e) {
				toastNetWorkException();
				// A parse or cache-write error shows the reload prompt only when nothing has been
				// shown yet.
				if (!piCacheFlag && !piNetFlag) {
					xListView.setVisibility(View.GONE);
					reloadTv.setVisibility(View.VISIBLE);
				}
			} catch (IOException e) {
				toastNetWorkException();
				if (!piCacheFlag && !piNetFlag) {
					xListView.setVisibility(View.GONE);
					reloadTv.setVisibility(View.VISIBLE);
				}
			} finally {
				// Ends the spinner state for the first page whatever happened above, then closes
				// the cache stream if one was opened.
				if (page == 1) {
					loadedData();
				}
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (Exception e) {
						if (page == 1) {
							loadedData();
						}
					}
				}
			}

		}
	}
}
