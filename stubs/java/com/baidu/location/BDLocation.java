/* Stand-in for the Baidu location SDK's BDLocation, written for this project: a fix's province, empty when it is not known. */
package com.baidu.location;

public class BDLocation {
	/**
	 * Holds only a province, unlike Baidu's BDLocation, which also carries coordinates.
	 */
	private final String province;

	BDLocation(String province) {
		this.province = province;
	}

	public String getProvince() {
		return province;
	}
}
