/*
 * Base class for the app's screens: it reads the logged-in user from the private "userMessage"
 * preferences and provides one reusable progress dialog, network and keyboard helpers, and a disk
 * cache opener with an MD5 key helper. onCreate must run before isConnectNetWork, because it
 * stores the MainApplication that method calls. checkLastLogin posts the saved user id and
 * lastLoginValue to the server. On any code other than "1" it shows a dialog that cannot be
 * cancelled, whose button clears upcId and password and opens LoginActivity. Request failures
 * close the progress dialog through exceptionHandler or timeOut and then show a toast.
 */
package com.ym.bidi.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jakewharton.disklrucache.DiskLruCache;
import com.ym.bidi.R;
import com.ym.bidi.common.MainApplication;
import com.ym.bidi.common.VolleyRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity基类：用户信息、网络状态、进度框、缓存
 */
public abstract class AbstractActivity extends Activity {

	/**
	 * getUserMessage copies these keys, and a missing key yields "", so the map always has exactly
	 * these ten entries; upcId and lastLoginValue are not among them.
	 */
	private static final String[] USER_KEYS = { "phone", "email", "password", "userName",
			"orgName", "validDate", "addDate", "areaInstall", "installProvince", "install" };

	/**
	 * Set in onCreate by casting the application context, so it is null before super.onCreate
	 * runs.
	 */
	protected MainApplication mainApp;
	/**
	 * Created lazily by startRequest and reused for every later request, so an activity never has
	 * more than one progress dialog.
	 */
	private ProgressDialog progressDialog;

	/**
	 * 请求异常
	 */
	protected Handler exceptionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message posted here, whatever its what or payload, closes the progress dialog
			// before the toast appears.
			endRequest();
			toastNetWorkException();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException unless the application object is a MainApplication.
		mainApp = (MainApplication) getApplicationContext();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Subclasses enable the action bar up arrow, which arrives here as android.R.id.home and
		// is handled like a back press by finishing.
		if (item.getItemId() == android.R.id.home) {
			gotoBack(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void toastNetWorkException() {
		Toast.makeText(this, getString(R.string.networkException), Toast.LENGTH_SHORT).show();
	}

	public void toastNetWorkError() {
		Toast.makeText(this, getString(R.string.netWorkError), Toast.LENGTH_SHORT).show();
	}

	private SharedPreferences getUserPreferences() {
		return getUserPreferences(this);
	}

	/**
	 * Static so that callers holding only a Context read the same private "userMessage" file as
	 * the instance getters.
	 */
	public static SharedPreferences getUserPreferences(Context context) {
		return context.getSharedPreferences("userMessage", Context.MODE_PRIVATE);
	}

	public String getUserID() {
		// upcId holds the user id; "" means no user is saved or the user was logged out by
		// showLastLoginDialog.
		return getUserPreferences().getString("upcId", "");
	}

	public String getPhone() {
		return getUserPreferences().getString("phone", "");
	}

	public String getEmail() {
		return getUserPreferences().getString("email", "");
	}

	public Map<String, Object> getUserMessage() {
		SharedPreferences sp = getUserPreferences();
		Map<String, Object> map = new HashMap<String, Object>();
		for (String key : USER_KEYS) {
			map.put(key, sp.getString(key, ""));
		}
		return map;
	}

	/**
	 * 是否登录
	 */
	public boolean checkLoginSession() {
		return checkLoginSession(this);
	}

	public static boolean checkLoginSession(Context context) {
		SharedPreferences sp = getUserPreferences(context);
		// A session counts as logged in only when both the user id and the lastLoginValue token
		// are non-blank; through isEmpty, a value of only spaces counts as blank.
		return !isEmpty(sp.getString("upcId", "")) && !isEmpty(sp.getString("lastLoginValue", ""));
	}

	public void toLoginActivity() {
		startActivity(new Intent(this, LoginActivity.class));
	}

	/**
	 * 检查上次登录：帐号在其它设备登录时提示并重新登录
	 */
	public void checkLastLogin() {
		SharedPreferences sp = getUserPreferences();
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("userId", sp.getString("upcId", ""));
		// Missing values are sent as empty strings rather than skipped.
		paramMap.put("lastLoginValue", sp.getString("lastLoginValue", ""));
		VolleyRequest request = new VolleyRequest(Request.Method.POST,
				"appAction!lastLogin.action", paramMap, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						try {
							// Any code other than "1" is treated as a login from another device. A
							// missing code or lastLoginDate throws JSONException, which is only
							// printed, so no dialog appears.
							if (!json.getString("code").equals("1")) {
								showLastLoginDialog(json.getString("lastLoginDate"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						toastNetWorkException();
					}
				});
		// The request is queued without a tag, so cancelAll(this) in subclasses does not cancel
		// it.
		MainApplication.getInstance().getRequestQueue().add(request);
	}

	private void showLastLoginDialog(String lastLoginDate) {
		// The reply can arrive after the activity has started finishing; in that case the dialog
		// is skipped.
		if (isFinishing()) {
			return;
		}
		String m = "你的招标进行时帐号于" + lastLoginDate
				+ "在其它设备上登录，如果这不是你本人操作，你的登录密码可能已经泄漏，请及时修改密码。";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(m);
		builder.setTitle("提示");
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 清空用户名和密码
				SharedPreferences.Editor editor = getUserPreferences().edit();
				// Blanking upcId makes checkLoginSession return false from now on; lastLoginValue
				// and the other user fields stay stored.
				editor.putString("upcId", "");
				editor.putString("password", "");
				editor.commit();
				toLoginActivity();
			}
		});
		// The dialog cannot be cancelled, so its only exit is the button that logs the user out.
		builder.setCancelable(false);
		builder.create().show();
	}

	public boolean isConnectNetWork() {
		return mainApp.isNetworkConnected(this);
	}

	public static boolean isEmpty(String str) {
		// Because of trim, "  " counts as empty, as does null.
		return str == null || str.trim().length() == 0;
	}

	public void startRequest(String message) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		// The message is set on every call so that one dialog can serve requests with different
		// texts.
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	public void endRequest() {
		// Does nothing when startRequest was never called or the dialog is already closed.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public void hideKeyboard() {
		// The keyboard is tied to the focused view's window; when nothing has focus, both keyboard
		// helpers do nothing.
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void showKeyboard() {
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * 请求超时
	 */
	public void timeOut(Context context) {
		// The context only hosts the toast; the text still comes from this activity's resources.
		endRequest();
		Toast.makeText(context, getString(R.string.loginTimeOut), Toast.LENGTH_SHORT).show();
	}

	/**
	 * The View parameter lets layouts bind this through android:onClick; onOptionsItemSelected
	 * passes null.
	 */
	public void gotoBack(View view) {
		finish();
	}

	public void doAdapter(BaseAdapter adapter) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 打开缓存目录下的DiskLruCache
	 */
	public DiskLruCache openDiskLruCache(String uniqueName) {
		return openDiskLruCache(this, uniqueName);
	}

	public static DiskLruCache openDiskLruCache(Context context, String uniqueName) {
		try {
			// Each uniqueName gets its own subfolder of the app's internal cache directory.
			File cacheDir = new File(context.getCacheDir(), uniqueName);
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			// The app's versionCode is used as the cache version, so DiskLruCache discards
			// existing entries when the stored version differs, which happens after each app
			// update.
			int appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			// Each entry holds one value, and the cache is capped at 10 * 1024 * 1024 = 10,485,760
			// bytes.
			return DiskLruCache.open(cacheDir, appVersion, 1, 10 * 1024 * 1024);
		} catch (IOException | PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Returns null when the cache cannot be opened or the package info is not found.
			return null;
		}
	}

	/**
	 * MD5
	 */
	public static String hashKeyForDisk(String key) {
		try {
			// MD5 always yields a 16-byte digest of the key's UTF-8 bytes.
			byte[] bytes = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// b & 0xff makes the byte unsigned, so -1 prints as "ff" instead of a
				// sign-extended value; two digits per byte give a 32-character key.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// The fallback is the decimal hashCode, which can be negative and is much shorter than
			// the hex form.
			return String.valueOf(key.hashCode());
		}
	}

	public byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 is ignored.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			// After recycling, the caller must not use the bitmap again.
			bmp.recycle();
		}
		return output.toByteArray();
	}

	public String getUUID() {
		// Removing the four dashes from the 36-character UUID leaves 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}
}
