package com.ym.bidi.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.jakewharton.disklrucache.DiskLruCache;
import com.ym.bidi.R;
import com.ym.bidi.common.MainApplication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Fragment基类：网络状态、登录状态、缓存
 */
public abstract class AbstractFragment extends Fragment {

	protected DiskLruCache mDiskLruCache;

	/**
	 * 打开缓存目录下的DiskLruCache
	 */
	public DiskLruCache openDiskLruCache(String uniqueName) {
		try {
			File cacheDir = new File(getActivity().getCacheDir(), uniqueName);
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			return DiskLruCache.open(cacheDir, getAppVersion(), 1, 10 * 1024 * 1024);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private int getAppVersion() {
		try {
			return getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 1;
		}
	}

	/**
	 * MD5
	 */
	public String hashKeyForDisk(String key) {
		try {
			byte[] bytes = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		}
	}

	public boolean isConnectNetWork() {
		MainApplication mainApp = (MainApplication) getActivity().getApplicationContext();
		return mainApp.isNetworkConnected(getActivity());
	}

	public void toastNetWorkError() {
		Toast.makeText(getActivity(), getString(R.string.netWorkError), Toast.LENGTH_SHORT).show();
	}

	public void toastNetWorkException() {
		Toast.makeText(getActivity(), getString(R.string.networkException), Toast.LENGTH_SHORT).show();
	}

	public boolean isNull(String str) {
		return str == null || str.trim().length() == 0;
	}

	public String getUserId() {
		return getActivity().getSharedPreferences("userMessage", Context.MODE_PRIVATE)
				.getString("upcId", "");
	}

	/**
	 * 判断是否登录
	 * 
	 * @return true:登录
	 */
	public boolean loginStatus() {
		SharedPreferences sp = getActivity().getSharedPreferences("userMessage", Context.MODE_PRIVATE);
		return !isNull(sp.getString("upcId", "")) && !isNull(sp.getString("lastLoginValue", ""));
	}

	public int getMaxPage(int count, int size) {
		int maxPage = count / size;
		if (count % size > 0) {
			maxPage++;
		}
		return maxPage;
	}
}
