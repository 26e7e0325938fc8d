/*
 * Stand-in for the Baidu map SDK's GeoCoder, written for this project (the search service can't
 * be had here): geocode() asks Android's Geocoder (through SDKInitializer) for the city and
 * address and answers on the main thread with the first point found, or RESULT_NOT_FOUND.
 */
package com.baidu.mapapi.search.geocode;

import android.location.Address;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class GeoCoder {
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns nothing here; the SDK's geocode returns a boolean saying whether the request was
	 * sent.
	 */
	public void geocode(GeoCodeOption option) {
		String name = option.address == null ? null : (option.city + " " + option.address).trim();
		SDKInitializer.findByName(name, 1, new SDKInitializer.Answer() {
			@Override
			public void onAddresses(List<Address> found) {
				GeoCodeResult result = new GeoCodeResult();
				result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
				for (Address a : found) {
					if (a.hasLatitude() && a.hasLongitude()) {
						result.location = new LatLng(a.getLatitude(), a.getLongitude());
						result.error = SearchResult.ERRORNO.NO_ERROR;
						break;
					}
				}
				if (listener != null) {
					listener.onGetGeoCodeResult(result);
				}
			}
		});
	}

	/** No answer arrives after this. */
	public void destroy() {
		listener = null;
	}
}
