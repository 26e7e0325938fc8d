/* Stand-in for the Baidu map SDK's CityInfo, written for this project: a city where a keyword was found. */
package com.baidu.mapapi.search.core;

public class CityInfo {
	public String city;
}
