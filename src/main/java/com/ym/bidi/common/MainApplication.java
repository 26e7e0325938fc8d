/*
 * Keeps a static reference to itself so that code without a Context, such as the request class,
 * can reach the application. On start-up it also starts the push service. It creates one Volley
 * queue on first use and hands that same queue to every caller. Two helpers report whether Wi-Fi
 * or mobile data is connected and read the server base address from the manifest meta-data.
 * getInstance returns null until onCreate has run, so the static accessors only work once the
 * application has been created.
 */
package com.ym.bidi.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import cn.jpush.android.api.JPushInterface;

/**
 * 应用程序
 */
public class MainApplication extends Application {

	private static MainApplication instance;
	private RequestQueue requestQueue;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// 启动推送服务
		JPushInterface.init(this);
	}

	public static MainApplication getInstance() {
		return instance;
	}

	/**
	 * 全应用共用的请求队列：每个新队列都会留下一组不停的分发线程
	 */
	public synchronized RequestQueue getRequestQueue() {
		// The method is synchronized, so two callers racing on first use still get a single queue,
		// and that queue is then reused for the rest of the process.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(this);
		}
		return requestQueue;
	}

	/**
	 * 网络连接状态
	 * 
	 * @return true:WIFI或移动网络已连接
	 */
	public boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Either network in the CONNECTED state is enough; a null NetworkInfo, as on a device
		// without that radio, counts as not connected.
		return (wifi != null && NetworkInfo.State.CONNECTED == wifi.getState())
				|| (mobile != null && NetworkInfo.State.CONNECTED == mobile.getState());
	}

	/**
	 * 服务器地址（AndroidManifest.xml中的meta-data：server_address）
	 */
	public static String getServerAddress(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData.getString("server_address");
		} catch (PackageManager.NameNotFoundException e) {
			// Rethrown unchecked so that callers such as the VolleyRequest constructor need no try
			// block.
			throw new IllegalStateException(e);
		}
	}
}
