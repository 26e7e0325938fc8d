/*
 * Stand-in for the WeChat SDK's WXAPIFactory, written for this project (the SDK's registry copy
 * is an .aar javac can't read, and WeChat itself isn't here). WeChat counts as installed only when
 * the package manager knows com.tencent.mm; sendReq starts an ACTION_SEND intent for that package
 * with the extras "title", "description", "url", "thumbData" (bytes), "scene" (int) and
 * "transaction", and answers false when nothing takes it.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WXAPIFactory {
	static final String WEIXIN_PACKAGE = "com.tencent.mm";

	/**
	 * appId is ignored here.
	 */
	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo(WEIXIN_PACKAGE, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				if (!isWXAppInstalled()) {
					return false;
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setPackage(WEIXIN_PACKAGE);
				intent.setType("text/plain");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// No checkArgs here: a null message throws NullPointerException, where the SDK's
				// sendReq returns false.
				intent.putExtra("title", req.message.title);
				intent.putExtra("description", req.message.description);
				intent.putExtra("url", req.message.mediaObject.webpageUrl);
				intent.putExtra("thumbData", req.message.thumbData);
				intent.putExtra("scene", req.scene);
				intent.putExtra("transaction", req.transaction);
				try {
					context.startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					return false;
				}
			}
		};
	}
}
