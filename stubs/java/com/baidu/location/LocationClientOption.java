/*
 * Stand-in for the Baidu location SDK's LocationClientOption, written for this project. The
 * settings change nothing: the stand-in always answers from the last known location.
 */
package com.baidu.location;

public class LocationClientOption {
	public static final int NetWorkFirst = 2;

	/**
	 * Dropped here; the Baidu SDK's option keeps it.
	 */
	public void setOpenGps(boolean openGps) {
	}

	public void setScanSpan(int scanSpan) {
	}

	public void disableCache(boolean disable) {
	}

	public void setPriority(int priority) {
	}

	public void setAddrType(String addrType) {
	}
}
