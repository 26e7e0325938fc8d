/*
 * Stand-in for the Baidu map SDK's MapView, written for this project (there is no map renderer
 * here): a plain View that can be inflated from a layout and holds its BaiduMap. Creating it
 * hands the application context to SDKInitializer, which the geocode and POI searches use.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.mapapi.SDKInitializer;

public class MapView extends View {
	private final BaiduMap map = new BaiduMap();

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The SDK needs initialize() called before a MapView exists; this stub calls it itself.
		SDKInitializer.initialize(context);
	}

	public BaiduMap getMap() {
		return map;
	}

	/** There are no zoom controls to show. */
	public void showZoomControls(boolean show) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.clear();
	}
}
