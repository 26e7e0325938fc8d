/*
 * Base class for fragments. It forwards cache, login, user-id and empty-string helpers to static
 * methods on AbstractActivity, always passing the hosting activity as context, and it shows
 * network-error toasts. Every helper calls getActivity() or getString(), so they may only be used
 * while the fragment is attached.
 */
package com.ym.bidi.fragment;

import android.app.Fragment;
import android.widget.Toast;

import com.jakewharton.disklrucache.DiskLruCache;
import com.ym.bidi.R;
import com.ym.bidi.activities.AbstractActivity;
import com.ym.bidi.common.MainApplication;


/**
 * Fragment基类：网络状态、登录状态、缓存
 */
public abstract class AbstractFragment extends Fragment {

	/**
	 * Left for subclasses to hold the cache they open; this class never assigns it.
	 */
	protected DiskLruCache mDiskLruCache;

	/**
	 * 打开缓存目录下的DiskLruCache
	 */
	public DiskLruCache openDiskLruCache(String uniqueName) {
		return AbstractActivity.openDiskLruCache(getActivity(), uniqueName);
	}

	public String hashKeyForDisk(String key) {
		return AbstractActivity.hashKeyForDisk(key);
	}

	public boolean isConnectNetWork() {
		// The cast only holds when the manifest declares MainApplication as the application class.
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
		return AbstractActivity.isEmpty(str);
	}

	public String getUserId() {
		// Returns the stored "upcId", or an empty string when nobody has logged in.
		return AbstractActivity.getUserPreferences(getActivity()).getString("upcId", "");
	}

	/**
	 * 判断是否登录
	 * 
	 * @return true:登录
	 */
	public boolean loginStatus() {
		return AbstractActivity.checkLoginSession(getActivity());
	}

	/**
	 * Ceiling division: count 25 with size 10 gives 2, and the remainder of 5 raises it to 3.
	 * Count 0 gives 0, and size 0 throws ArithmeticException.
	 */
	public int getMaxPage(int count, int size) {
		int maxPage = count / size;
		if (count % size > 0) {
			maxPage++;
		}
		return maxPage;
	}
}
