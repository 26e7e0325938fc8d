/*
 * Static format checks for e-mail addresses and 11-digit mobile numbers; null input always returns
 * false.
 */
package com.ym.bidi.util;

/**
 * 格式校验
 */
public class Util {

	public static boolean stringisEmail(String str) {
		return str != null && str.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}

	/**
	 * 11位手机号码
	 */
	public static boolean stringisPhone(String str) {
		// Passes only a "1", then a digit from 3 to 9, then nine more digits.
		return str != null && str.matches("^1[3-9]\\d{9}$");
	}
}
