/* Stand-in for the Baidu map SDK's MapStatusUpdate, written for this project: a new centre or a new zoom (NaN keeps it). */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
	final LatLng target;
	final float zoom;

	MapStatusUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
