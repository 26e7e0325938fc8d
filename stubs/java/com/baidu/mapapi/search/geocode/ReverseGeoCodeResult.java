/* Stand-in for the Baidu map SDK's ReverseGeoCodeResult, written for this project (never produced: no caller asks). */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
}
