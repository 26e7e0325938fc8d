/*
 * Stand-in for the Baidu map SDK's BaiduMap, written for this project (there is no map renderer
 * here): it keeps the markers added and the map status (centre and zoom) where a test reads them.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {
	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private MapStatus status = new MapStatus(null, 12F);

	public void clear() {
		markers.clear();
	}

	/**
	 * Returns nothing here; the Baidu SDK's addOverlay returns the Overlay it drew and takes any
	 * OverlayOptions.
	 */
	public void addOverlay(MarkerOptions marker) {
		markers.add(marker);
	}

	public List<MarkerOptions> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	public void setMapStatus(MapStatusUpdate update) {
		status = new MapStatus(update.target != null ? update.target : status.target,
				Float.isNaN(update.zoom) ? status.zoom : update.zoom);
	}

	/** No animation here: the new status applies at once. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public MapStatus getMapStatus() {
		return status;
	}
}
