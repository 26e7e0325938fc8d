/*
 * Stand-in for the Baidu map SDK's PoiSearch, written for this project (the search service can't
 * be had here): searchInCity() asks Android's Geocoder (through SDKInitializer) for the city and
 * keyword and answers on the main thread with the page of places found (10 a page), or
 * RESULT_NOT_FOUND.
 */
package com.baidu.mapapi.search.poi;

import android.location.Address;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiSearch {
	private static final int PAGE_SIZE = 10;
	private OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns nothing; the SDK's returns whether the request went out.
	 */
	public void searchInCity(final PoiCitySearchOption option) {
		String name = option.keyword == null ? null : (option.city + " " + option.keyword).trim();
		// Page 2 asks for 30 results and keeps indexes 20 on; 20 or fewer found gives
		// RESULT_NOT_FOUND.
		final int first = option.pageNum * PAGE_SIZE;
		SDKInitializer.findByName(name, first + PAGE_SIZE, new SDKInitializer.Answer() {
			@Override
			public void onAddresses(List<Address> found) {
				PoiResult result = new PoiResult();
				for (int i = first; i < found.size(); i++) {
					Address a = found.get(i);
					if (!a.hasLatitude() || !a.hasLongitude()) {
						continue;
					}
					PoiInfo poi = new PoiInfo();
					poi.name = a.getFeatureName() != null ? a.getFeatureName() : option.keyword;
					poi.address = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : poi.name;
					poi.location = new LatLng(a.getLatitude(), a.getLongitude());
					result.pois.add(poi);
				}
				result.error = result.pois.isEmpty() ? SearchResult.ERRORNO.RESULT_NOT_FOUND
						: SearchResult.ERRORNO.NO_ERROR;
				if (listener != null) {
					listener.onGetPoiResult(result);
				}
			}
		});
	}

	/** No answer arrives after this. */
	public void destroy() {
		listener = null;
	}
}
