/*
 * Shows an organization's details, passed in the "info" bundle extra, and places a marker for it
 * on a Baidu map. initOrgInfoView fills the text rows and starts a geocode of the address.
 * onGetGeoCodeResult marks the spot, or on failure starts a keyword POI search by organization
 * name that is handled in onGetPoiResult. Both result paths store the found latitude and
 * longitude, which the navigate menu item later hands to Baidu Map or to another map app. The
 * activity forwards its resume, pause and destroy calls to the map view.
 */
package com.ym.bidi.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.ym.bidi.R;

import java.io.File;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapActivity extends AbstractActivity implements OnGetGeoCoderResultListener, OnGetPoiSearchResultListener, OnGetSuggestionResultListener {
	
	/* 详细信息 */
	private String address;
	private String orgName;
	private String phone;
	private String website;
	

    /**
     * Zero until a geocode or POI result arrives; the geo: fallback in onOptionsItemSelected uses
     * whatever values are current when the menu item is tapped.
     */
    private double mLatitude;
    private double mLongitude;
    
	private MapView mMapView;
	private BaiduMap mMap;
	private PoiSearch mPoiSearch = null;
	private ArrayAdapter<String> sugAdapter = null;
	/**
	 * Page index passed to every POI city search; nothing here changes it from 0, so only the
	 * first page of results is asked for.
	 */
	private int load_Index = 0;
	private GeoCoder mSearch  = null;
	/**
	 * One instance serves both the phone and the website views, and it is attached only when those
	 * values are non-empty.
	 */
	private  MyOnClickListener myOnClickListener = new MyOnClickListener();
	
	
	/* 按键监听 */
	private class MyOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
			switch (view.getId()) {
			case R.id.content_org_phone:
				intent.setAction(Intent.ACTION_DIAL);
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call, so no call permission is needed.
				intent.setData(Uri.parse("tel:"+phone));
				startActivity(intent);
				break;
			case R.id.content_org_website:
				// Only http, https, ftp or file URLs are opened; a website stored without such a
				// scheme prefix fails the match and shows the error toast with the raw text in
				// front.
				String regex = "^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
				Pattern patt = Pattern.compile(regex);
				Matcher matcher = patt.matcher(website);
				boolean isMatch = matcher.matches();
				if (isMatch){
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(website));
					startActivity(intent);
					break;
				}else{
					// Without a break this falls into default, which only breaks, so nothing more
					// happens after the toast.
					Toast.makeText(mainApp, website+getResources().getString(R.string.tip_url_error), Toast.LENGTH_SHORT).show();
				}
			default:
				break;
			}
			
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMap = mMapView.getMap();
		mMapView.showZoomControls(false);  

		// The 18.5 zoom is set before any location is known; the later results only recenter with
		// newLatLng and keep this zoom.
		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(18.5F);
		mMap.animateMapStatus(u);
		
		
		// 初始化机构信息
		initOrgInfoView();
	}

	/**
	 * 导航
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_find_org, menu);
		return true;
	}
	
	@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			if(item.getItemId() == R.id.navigate){
				try {
					Intent intent;
					// If Baidu Map's data directory exists, the encoded address goes to it through
					// its intent URI; otherwise a geo: URI with the stored coordinates and address
					// lets any map app handle it.
					if(isInstall()){
						intent = Intent.getIntent("intent://map/geocoder?address="
								+Uri.encode(address)+"&zoom=18&src=yourCompanyName|yourAppName#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
					}else{
						Uri uri=Uri.parse("geo:"+mLatitude+","+mLongitude+"?q="+Uri.encode(address));     
					    intent = new Intent(Intent.ACTION_VIEW,uri);     
					}
					startActivity(intent);			    
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}catch(Exception e){
					// Any other failure, such as no app able to handle the intent, shows a toast
					// and opens Baidu's web geocoder page for the address in a browser.
					Toast.makeText(mainApp, getResources().getString(R.string.noMap), Toast.LENGTH_SHORT).show();
					Uri uri=Uri.parse("http://api.map.baidu.com/geocoder?address="+Uri.encode(address)+"&output=html&src=yourCompanyName|yourAppName");     
				    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
					startActivity(intent);
				}
				return true;
			}else{
				return super.onOptionsItemSelected(item);
			}
		}
	
	@Override
	protected void onDestroy() {
	    // mPoiSearch is created only after the geocode fails, so it may still be null here.
	    if(mPoiSearch !=null){
	    	mPoiSearch.destroy();
	    }
		mSearch.destroy();
		mMapView.onDestroy();
		mMapView = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	/**
	 * 机构详细信息
	 */
	private void initOrgInfoView(){
		// The launching intent must carry an "info" bundle; if it does not, data is null and the
		// getString calls throw.
		Bundle data = getIntent().getBundleExtra("info");
		
		address = data.getString("address");
		orgName = data.getString("name");
		phone = data.getString("phone");
		String contact = data.getString("contact");
		website = data.getString("website");
		
		
		/*机构名称*/
		TextView contentOrgName = (TextView) findViewById(R.id.content_org_name);
		// Builds the name line and, when a contact is given, adds the contact on a line after a
		// blank one.
		StringBuffer sBuffer = new StringBuffer(200);
		sBuffer.append("机构名称："+orgName);
		if(!isEmpty(contact)){
			sBuffer.append("\n\n联系人："+contact);
		}
		contentOrgName.setText(sBuffer.toString());
		/*电话*/
		if(!isEmpty(phone)){
			LinearLayout layoutOrgInfo = (LinearLayout)findViewById(R.id.layout_org_phone);
			layoutOrgInfo.setVisibility(View.VISIBLE);
			TextView contentOrgPhone = (TextView) findViewById(R.id.content_org_phone);
			contentOrgPhone.setText(phone);
			// setFlags replaces the paint's flags with the underline flag alone.
			contentOrgPhone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			contentOrgPhone.setOnClickListener(myOnClickListener);
		}
		/*网址*/
		if(!isEmpty(website)){
			LinearLayout layoutOrgInfo = (LinearLayout)findViewById(R.id.layout_org_website);
			layoutOrgInfo.setVisibility(View.VISIBLE);
			TextView contentOrgWebsite = (TextView) findViewById(R.id.content_org_website);
			contentOrgWebsite.setText(website);
			contentOrgWebsite.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			contentOrgWebsite.setOnClickListener(myOnClickListener);
		}
		/*地址*/
		if(!isEmpty(address)){
			LinearLayout layoutOrgInfo = (LinearLayout)findViewById(R.id.layout_org_address);
			layoutOrgInfo.setVisibility(View.VISIBLE);
			TextView  contentOrgAddress = (TextView) findViewById(R.id.content_org_address);
			contentOrgAddress.setText(address);
		}
        // A new geocoder is made on every launch and released in onDestroy; its answer arrives
        // asynchronously in onGetGeoCodeResult.
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);

        // If the geocode call throws, the error is only logged and the POI fallback is never
        // started.
        try {
        	// 先精确搜索
            mSearch.geocode(new GeoCodeOption().city(
                    "").address(address));
        } catch (Exception e) {
            Log.d("searchMap",e.toString());
        }
	}
	
	
	/**
	 * 判断是否安装百度地图
	 */
	private boolean isInstall(){
		// Detects Baidu Map by checking whether its app data directory exists on the device.
		File file  = new File("/data/data/com.baidu.BaiduMap");
		return file.exists();
	}
	
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		// A null result or any error code sends the lookup to the name-based POI search.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			// 详细地址有误时，按机构搜索
			poiSearch();
        } else {
            // Clearing first leaves one marker, and the map then centers on it.
            mMap.clear();
            mMap.addOverlay(new MarkerOptions().position(result.getLocation())
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_marka)));
            mMap.setMapStatus(MapStatusUpdateFactory.newLatLng(result
                    .getLocation()));
            
            mLatitude  = result.getLocation().latitude;
            mLongitude = result.getLocation().longitude;
        }
	}
 	
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult arg0) {
	}

	private void poiSearch(){
		// Created on each geocode failure; the search uses the organization name with an empty
		// city, and its results arrive in onGetPoiResult.
		mPoiSearch = PoiSearch.newInstance();
		mPoiSearch.setOnGetPoiSearchResultListener(this);
        mPoiSearch.searchInCity((new PoiCitySearchOption()).city("").keyword(
        		orgName).pageNum(load_Index));
	}
	
	@Override
	public void onGetSuggestionResult(SuggestionResult res) {
		if (res == null || res.getAllSuggestions() == null) {
			return;
		}
		// Replaces the adapter contents with every non-null suggestion key.
		sugAdapter.clear();
		for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
			if (info.key != null)
				sugAdapter.add(info.key);
		}
		sugAdapter.notifyDataSetChanged();
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) {
		// Any error shows a not-found toast; otherwise the POI's name and address are shown
		// together.
		if(result.error != SearchResult.ERRORNO.NO_ERROR){
			Toast.makeText(mainApp, getResources().getString(R.string.noRelatedInfo), Toast.LENGTH_SHORT).show();
		}
		else {
			Toast.makeText(mainApp, result.getName() + ": " + result.getAddress(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 机构地址定位
	 */
	@Override
    public void onGetPoiResult(PoiResult result){
		// A null result or not-found ends here with a long toast; any other code falls through to
		// the checks below.
		if (result == null
				|| result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
			Toast.makeText(mainApp,getResources().getString(R.string.noRelatedInfo),Toast.LENGTH_LONG).show();
			return;
		}
		// Only the first POI in the list is used; its address replaces the intent-supplied one, so
		// navigation goes to the place that was found.
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
            mMap.clear();
            mMap.addOverlay(new MarkerOptions().position(result.getAllPoi().get(0).location)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marka)));
            mMap.setMapStatus(MapStatusUpdateFactory.newLatLng(result.getAllPoi().get(0).location));
            address = result.getAllPoi().get(0).address;
            mLatitude = result.getAllPoi().get(0).location.latitude;
            mLongitude = result.getAllPoi().get(0).location.longitude;
		}
		// Suggested city names are joined, each followed by a comma. With one city "A" the buffer
		// holds "A,", the substring drops the comma, and the same name is searched again in city
		// "A", whose result returns to this method. With several cities they are only listed in a
		// toast.
		if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {
			// 当输入关键字在本市没有找到，但在其他城市找到时，返回包含该关键字信息的城市列表
			StringBuffer strInfo = new StringBuffer(30);
			final int citySize = result.getSuggestCityList().size();
			for (CityInfo cityInfo : result.getSuggestCityList()) {
				strInfo.append(cityInfo.city).append(",");
			}
			switch(citySize){
			case 0:
				Toast.makeText(mainApp,getResources().getString(R.string.noRelatedInfo),Toast.LENGTH_LONG).show();
				break;
			case 1:
				mPoiSearch.searchInCity((new PoiCitySearchOption())
						.city(strInfo.substring(0,(strInfo.length()-1))).keyword(orgName).pageNum(load_Index));
				break;
			default:
				Toast.makeText(mainApp, "找到多个结果："+strInfo, Toast.LENGTH_LONG).show();
			}
		}
	}
}
