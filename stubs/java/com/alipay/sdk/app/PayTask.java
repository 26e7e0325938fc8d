/*
 * Stand-in for the Alipay SDK's PayTask, written for this project (billing can't be had here).
 * pay() answers unpaid (resultStatus 6001, cancelled) unless a test's own call to
 * setPaidForTest(true) set it paid; then it answers resultStatus 9000 with the order info as
 * result. The switch is static: a test that sets it resets it afterwards.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static volatile boolean paid = false;

	/**
	 * The activity is ignored; Alipay's PayTask uses it to show its payment screen.
	 */
	public PayTask(Activity activity) {
	}

	public static void setPaidForTest(boolean isPaid) {
		paid = isPaid;
	}

	public String pay(String orderInfo) {
		if (paid) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "}";
		}
		return "resultStatus={6001};memo={用户取消};result={}";
	}
}
