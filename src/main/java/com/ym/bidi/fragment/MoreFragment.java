/*
 * Builds the "more" page: a list of rows that open the favorites, subscriptions, profile, settings
 * and about screens, submit feedback, or check for an app update. Most rows first require a
 * connected network, and the account rows also require a saved login in the "userMessage"
 * preferences; otherwise they show a toast or open the login screen. When the view is created with
 * a saved login, the server is asked about the last login, and a warning dialog clears the saved
 * credentials if the answer's code is not "1". The update check runs in steps: a Volley POST, then
 * a Handler that compares version codes, then a dialog, then a background download with a progress
 * bar. The downloaded package must pass a signature check before the install screen opens.
 */
package com.ym.bidi.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ym.bidi.R;
import com.ym.bidi.activities.AboutActivity;
import com.ym.bidi.activities.LoginActivity;
import com.ym.bidi.activities.MainActivity;
import com.ym.bidi.activities.MyFavoriteActivity;
import com.ym.bidi.activities.MyInforActivity;
import com.ym.bidi.activities.MySubscribeActivity;
import com.ym.bidi.activities.SettingActivity;
import com.ym.bidi.common.MainApplication;
import com.ym.bidi.common.VolleyRequest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置
 * 
 */
public class MoreFragment extends Fragment implements View.OnClickListener {

	/**
	 * Clickable rows looked up from fragment_more in initViews; each row uses this fragment as its
	 * click listener, and onClick tells them apart by view id.
	 */
	private RelativeLayout feedbackLyt;
	private RelativeLayout settingLyt;
	private RelativeLayout versionLyt;
	private RelativeLayout aboutLyt;
	private RelativeLayout myinfoLyt;
	private RelativeLayout mysubLyt;
	private RelativeLayout myfavoriteLyt;
	/**
	 * Shows the installed versionName with a "V" prefix, set once by setVersion.
	 */
	private TextView versionCodeTv;

	/**
	 * Holds the versionCode string from the last server update response, written by VersionHandler
	 * before it compares versions.
	 */
	private String versionCode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View moreLyt = inflater.inflate(R.layout.fragment_more, container, false);
		return moreLyt;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// getView() returns the inflated layout only after onCreateView has returned, so the view
		// lookups in initViews must run here and not earlier.
		super.onViewCreated(view, savedInstanceState);
		initViews();
	}

	private void initViews() {
		myfavoriteLyt = (RelativeLayout) getView().findViewById(R.id.myfavorite_lyt);
		mysubLyt = (RelativeLayout) getView().findViewById(R.id.mysub_lyt);
		myinfoLyt = (RelativeLayout) getView().findViewById(R.id.myinfo_lyt);
		settingLyt = (RelativeLayout) getView().findViewById(R.id.setting_lyt);
		versionLyt = (RelativeLayout) getView().findViewById(R.id.version_lyt);
		versionCodeTv = (TextView) getView().findViewById(R.id.version_code_tv);
		feedbackLyt = (RelativeLayout) getView().findViewById(R.id.feedback_lyt);
		aboutLyt = (RelativeLayout) getView().findViewById(R.id.about_lyt);
		myfavoriteLyt.setOnClickListener(this);
		mysubLyt.setOnClickListener(this);
		myinfoLyt.setOnClickListener(this);
		settingLyt.setOnClickListener(this);
		versionLyt.setOnClickListener(this);
		feedbackLyt.setOnClickListener(this);
		aboutLyt.setOnClickListener(this);
		// The last-login check only runs when both stored login values are non-empty, so a
		// signed-out user never triggers a request.
		setVersion();
		if (loginStatus()) {
			checkLastLogin();
		}
	}

	/**
	 * 监听事件
	 */
	@Override
	public void onClick(View v) {
		// Favorites, subscriptions, profile and settings follow the same gate: no network shows a
		// toast, no saved login opens LoginActivity, and only with both does the target screen
		// open.
		switch (v.getId()) {
		case R.id.myfavorite_lyt:
			if(isConnectNetWork()) {
				if(loginStatus()) {
					Intent intent = new Intent(getActivity(), MyFavoriteActivity.class);
					getActivity().startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					getActivity().startActivity(intent);
				}
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.networkException), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.mysub_lyt:
			if(isConnectNetWork()) {
				if(loginStatus()) {
					Intent intent = new Intent(getActivity(), MySubscribeActivity.class);
					getActivity().startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					getActivity().startActivity(intent);
				}
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.networkException), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.myinfo_lyt:
			if (isConnectNetWork()) {
				if(loginStatus()) {
					Intent intent = new Intent(getActivity(), MyInforActivity.class);
					getActivity().startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					getActivity().startActivity(intent);
				}
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.networkException), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.setting_lyt:
			if (isConnectNetWork()) {
				if(loginStatus()) {
					Intent intent = new Intent(getActivity(), SettingActivity.class);
					getActivity().startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					getActivity().startActivity(intent);
				}
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.networkException), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.feedback_lyt:
			if (isConnectNetWork()) {
				FeedbackDialog dialog = new FeedbackDialog(getActivity());
				dialog.setCancelable(false);
				dialog.show();
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.networkException), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.version_lyt:
			if (isConnectNetWork()) {
				// version() is started on a new thread; the response still reaches the UI through
				// VersionHandler.
				new Thread(new Runnable() {
					public void run() {
						version();
					}
				}).start();
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.networkException), Toast.LENGTH_SHORT).show();
			}
			break;
		// About is the only row with no network or login check.
		case R.id.about_lyt:
			Intent intent = new Intent(getActivity(), AboutActivity.class);
			getActivity().startActivity(intent);
			break;
		}
	}
	
	/**
	 * 网络连接状态
	 * 
	 * @return true:连接；false:无网络或异常
	 */
	private boolean isConnectNetWork() {
		// The result is true when Wi-Fi is connected, or when Wi-Fi info exists but is not
		// connected while mobile is connected; for example Wi-Fi DISCONNECTED with mobile
		// CONNECTED gives true, and both disconnected gives false.
		boolean isConnected = true;
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// 无该类网卡的设备（如仅WiFi的平板）getNetworkInfo返回null
		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo gprsInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();
		NetworkInfo.State gprs = gprsInfo == null ? null : gprsInfo.getState();
		// Both branches need a non-null Wi-Fi NetworkInfo, so a device whose
		// getNetworkInfo(TYPE_WIFI) returns null always gets false here, even with mobile data
		// connected.
		if (wifi != null && gprs != null && NetworkInfo.State.CONNECTED != wifi
				&& NetworkInfo.State.CONNECTED == gprs || wifi != null
				&& NetworkInfo.State.CONNECTED == wifi) {
			isConnected = true;
		} else {
			isConnected = false;
		}
		return isConnected;
	}
	
	/**
	 * 判断是否登录
	 * 
	 * @return true:登录
	 */
	private boolean loginStatus() {
		// Logged in means both "upcId" and "lastLoginValue" are non-empty. Missing keys default to
		// "", so a missing value counts as logged out.
		SharedPreferences sp = getActivity().getSharedPreferences("userMessage", Context.MODE_PRIVATE);
		String userId = sp.getString("upcId", "");
		String lastLoginValue = sp.getString("lastLoginValue", "");
		if(userId.equals("") || userId == null || lastLoginValue.equals("") || lastLoginValue == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * 检验版本
	 */
	private void version() {
		// Sends an update check with no parameters. The relative action path is passed to
		// VolleyRequest as it stands, and the JSON answer goes on to VersionHandler.
		String url = "inforAppAction!version.action";
		RequestQueue mQueue = MainApplication.getInstance().getRequestQueue();
		try {
			LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
			VolleyRequest jsObjRequest =
					new VolleyRequest(Request.Method.POST, url, map,
							new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(final JSONObject response) {
					// 加载成功
					String info = response.toString();
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putString("info", info);
					msg.setData(b);
					// A Handler made with the no-argument constructor binds to the Looper of the
					// thread that creates it, so handleMessage runs on the thread where onResponse
					// is delivered.
					VersionHandler versionHandler = new VersionHandler();
					versionHandler.sendMessage(msg);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// An error here is only logged; the user sees no toast and no dialog.
					Log.e("TAG", error.getMessage(), error);
				}
			});
			mQueue.add(jsObjRequest);
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(getActivity(), getString(R.string.levelError), Toast.LENGTH_SHORT).show();
		} finally {
			mQueue.cancelAll(this);
		}
	}

	/**
	 * 版本检测
	 */
	class VersionHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Expects the JSON text under "info"; a missing "versionCode" throws JSONException,
			// which is only printed, so nothing is shown.
			Bundle b = msg.getData();

			JSONObject jsonObject = null;
			try {
				// 将后台返回的JSON类型的字符串转换成JSONObjec
				jsonObject = new JSONObject(b.getString("info"));
				versionCode = jsonObject.getString("versionCode");
				// 获取packageManager的实例
				String packageName = getActivity().getPackageName();
				PackageInfo packInfo =
						getActivity().getPackageManager().getPackageInfo(packageName, 0);
				int versionC = packInfo.versionCode;
				// The check is string inequality, not a greater-than test. Server "13" with
				// installed 12 shows the update dialog, server "12" shows the up-to-date toast,
				// and server "11" also shows the dialog.
				if (!versionCode.equals(versionC + "")) {
					// 对比版本
					showDialog(jsonObject);// 弹出对话框
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.new_version), 
							Toast.LENGTH_SHORT).show();
				}
			} catch (PackageManager.NameNotFoundException ex) {
				ex.printStackTrace();
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 更新提醒
	 * 
	 * @param jsonObject
	 */
	public void showDialog(final JSONObject jsonObject) {
		// Falls back to the default text when "versionDesc" is missing, so the dialog still
		// appears.
		String message = "新版本下载";
		try {
			message = jsonObject.getString("versionDesc");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The description is rendered as HTML, so server tags such as line breaks become formatted
		// text.
		builder.setMessage(Html.fromHtml(message)); // 设置内容
		builder.setTitle("版本更新提醒"); // 设置标题
		builder.setPositiveButton("稍后再说", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// The negative button starts the download. The dialog cannot be cancelled, so the user has
		// to pick one of the two buttons.
		builder.setNegativeButton("立即更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				downLoadApk(jsonObject);
			}
		});

		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 实现联网下载
	 */
	private void downLoadApk(final JSONObject jsonObject) {
		// The progress dialog is shown on the calling thread before the worker starts. The worker
		// always dismisses it in finally, whether the download succeeds, finds no storage, or
		// throws.
		final ProgressDialog pd; // 进度条对话框
		pd = new ProgressDialog(getActivity());
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载新版本...");
		pd.show();
		new Thread() {
			public void run() {
				try {
					// A null file means external storage was not mounted. Any exception, including
					// the signature mismatch, ends in the getNewError toast.
					File file = getFileFromServer(jsonObject, pd);
					if(file == null) {
						toastOnUiThread(R.string.noNewFile);
					} else {
						// Waits one second after the download before opening the installer.
						sleep(1000);
						installApk(file);
					}
				} catch (Exception e) {
					e.printStackTrace();
					toastOnUiThread(R.string.getNewError);
				} finally {
					pd.dismiss(); // 结束掉进度条对话框
				}
			}
		}.start();
	}

	/**
	 * Toasts must be shown on the UI thread, and the download worker runs elsewhere. The activity
	 * is read once and reused inside the posted Runnable.
	 */
	private void toastOnUiThread(final int resId) {
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, activity.getString(resId), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 返回一个下载文件
	 * 
	 * @param jsonObject
	 * 
	 * @param pd
	 *            ,进度条实例，用来显示当前下载进度
	 */
	private File getFileFromServer(JSONObject jsonObject, ProgressDialog pd) throws Exception {
		// 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Saves to the external storage root under the server's "versionName". Both
			// "versionName" and "versionUrl" must be present, or getString throws and the download
			// fails.
			File dir = Environment.getExternalStorageDirectory();
			File file = new File(dir, jsonObject.getString("versionName"));
			String dirPath = dir.getCanonicalPath() + File.separator;
			// Canonical paths resolve ".." and links, so a name such as "../x.apk" that points
			// outside the storage root is rejected before any connection opens.
			if (!file.getCanonicalPath().startsWith(dirPath)) {
				throw new IOException("Invalid file name");
			}
			// The server's "versionUrl" is appended to the app's server address to form the
			// download URL.
			URL url = new URL(MainApplication.getServerAddress(getActivity())
					+ jsonObject.getString("versionUrl"));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			// Progress runs in whole megabytes through integer division. A 5,500,000-byte file
			// gives 5,500,000/1024 = 5371, then 5371/1024 = 5 as max. A file under 1 MB, or an
			// unknown length (-1), gives a max of 0.
			pd.setMax(conn.getContentLength() / 1024 / 1024);// 设置进度条的最大值
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			// Copies in 1 KB chunks and updates progress in the same MB units; after 3,000,000
			// bytes it shows 3,000,000/1024/1024 = 2.
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				// 进度与最大值同为MB
				pd.setProgress(total / 1024 / 1024);
			}
			fos.close();
			bis.close();
			is.close();
			// 只安装与本应用包名、签名相同的安装包，否则删除
			if (!((MainActivity) getActivity()).hasSameSignature(file)) {
				file.delete();
				throw new IOException("Downloaded package does not match the installed application");
			}
			return file;
		}
		else
		{
			// Returning null instead of throwing makes the caller show the noNewFile toast.
			return null;
		}
	}

	/**
	 * 安装新的应用
	 */
	private void installApk(File file) {
		// Opens the system package installer for the file through ACTION_VIEW with the APK MIME
		// type. NEW_TASK starts the installer in its own task.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * 获取版本号并显示
	 */
	private void setVersion() {
		// Shows the installed versionName, so version 1.2.0 appears as "V1.2.0".
		try {
			// 获取packageManager的实例
			String packageName = getActivity().getPackageName();
			PackageInfo packInfo =
					getActivity().getPackageManager().getPackageInfo(packageName, 0);
			String version = packInfo.versionName;
			versionCodeTv.setText("V" + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检查上次登录
	 */
	public void checkLastLogin() {
		// Reads the same two preference keys that loginStatus checks and sends them as "userId"
		// and "lastLoginValue". The map is built before the thread starts and is final so the
		// Runnable can capture it.
		SharedPreferences sp = getActivity().getSharedPreferences("userMessage", Context.MODE_PRIVATE);
		String ID = sp.getString("upcId", "");
		String lastLoginValue = sp.getString("lastLoginValue", "");
		final Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("userId", ID);
		paramMap.put("lastLoginValue", lastLoginValue);
		new Thread(new Runnable() {
			public void run() {
				String url = "appAction!lastLogin.action";
				RequestQueue mQueue = MainApplication.getInstance().getRequestQueue();
				try {
					VolleyRequest jsObjRequest =
							new VolleyRequest(Request.Method.POST, url, paramMap,
									new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(final JSONObject response) {
									// 加载成功
									Message msg = new Message();
									Bundle b = new Bundle();
									b.putString("info", response.toString());
									msg.setData(b);
									// Passes the raw JSON on to checkLastLoginHandler, which
									// decides whether to warn the user.
									checkLastLoginHandler.sendMessage(msg);
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									Toast.makeText(getActivity(), getString(R.string.networkException), Toast.LENGTH_SHORT).show();
								}
							});
					mQueue.add(jsObjRequest);
				} catch (Exception ex) {
					Toast.makeText(getActivity(), getString(R.string.networkException), Toast.LENGTH_SHORT).show();
				} finally {
					mQueue.cancelAll(this);
				}
			}
		}).start();
	}

	/**
	 * Created as a field, so it binds to the Looper of the thread that constructs the fragment.
	 */
	Handler checkLastLoginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String info = msg.getData().getString("info");
			try {
				JSONObject json = new JSONObject(info);
				// Any code other than "1" shows the warning with the server's "lastLoginDate". If
				// "code" or the date is missing, the exception is printed and no dialog appears.
				if (!json.getString("code").equals("1")) {
					String lastLoginDate = json.getString("lastLoginDate");
					showDialog(lastLoginDate);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * 
	 * @param lastLoginDate
	 * @description 检查上次登录
	 */
	public void showDialog(String lastLoginDate) {
		// Overload of showDialog for the last-login warning; the server date is inserted into the
		// text as it stands.
		String m =
				"你的招标进行时帐号于" + lastLoginDate
				+ "在其它设备上登录，如果这不是你本人操作，你的登录密码可能已经泄漏，请及时修改密码。";
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(m);
		builder.setTitle("提示");
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences sp =
						getActivity().getSharedPreferences("userMessage", Context.MODE_PRIVATE);
				// 清空用户名和密码
				SharedPreferences.Editor editor = sp.edit();
				// Clearing "upcId" is enough to make loginStatus return false from now on;
				// "lastLoginValue" is left as it is. commit writes synchronously before the login
				// screen opens.
				editor.putString("upcId", "");
				editor.putString("password", "");
				editor.commit();

				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		});

		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * 
	 * @description 自定义用户反馈对话框
	 *
	 */
	class FeedbackDialog extends Dialog {
		/**
		 * Feedback form with two text fields. Only its own buttons close it, because onClick makes
		 * it non-cancelable before showing it.
		 */
		private Button cancelBtn;
		private Button enterBtn;
		private EditText contentEt;
		private EditText contactEt;
		private Context context;
		
		public FeedbackDialog(Context context) {
			super(context);
			this.context = context;
		}
		
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// requestWindowFeature has to come before setContentView; calling it afterwards
			// throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_feedback);
			contentEt = (EditText)findViewById(R.id.content);
			contactEt = (EditText)findViewById(R.id.contact);
			cancelBtn = (Button)findViewById(R.id.cancel);
			enterBtn = (Button)findViewById(R.id.enter);
			enterBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final String contentStr = contentEt.getText().toString();
					final String contactStr = contactEt.getText().toString();
					// Content must be non-empty, while the contact field may be left empty and is
					// still sent.
					if(!"".equals(contentStr) && contentStr != null) {
						new Thread(new Runnable() {
							public void run() {
								RequestQueue mQueue = MainApplication.getInstance().getRequestQueue();
								try {
									String url = "sysFeedbackAction!insert.action";
									// 转换成键值对
									Map<String, String> params = new LinkedHashMap<String, String>();
									params.put("content", contentStr);
									params.put("contact", contactStr);
									VolleyRequest request =
											new VolleyRequest(Request.Method.POST, url, params,
													new Response.Listener<JSONObject>() {
										public void onResponse(JSONObject response) {
											Message msg = new Message();
											Bundle data = new Bundle();
											data.putString("info", response.toString());
											msg.setData(data);
											FeedbackHandler feedbackHandler = new FeedbackHandler();
											feedbackHandler.sendMessage(msg);
										}
									}, new Response.ErrorListener() {
										public void onErrorResponse(VolleyError error) {
											// A failed request is only logged, and the dialog
											// stays open so the user can try again.
											Log.e("ERROR", error.getMessage(), error);
										}
									});
									mQueue.add(request);
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									mQueue.cancelAll(this);
								}
							}
						}).start();
					} else {
						Toast.makeText(getActivity(), getResources().getString(R.string.feedback_null), 
								Toast.LENGTH_SHORT).show();
					}
				}
				
				class FeedbackHandler extends Handler {
					@Override
					public void handleMessage(Message msg) {
						Bundle data = msg.getData();
						try {
							String flag = new JSONObject(data.getString("info")).getString("flag");
							// A "flag" of "0" shows the success toast. Any other flag still closes
							// the dialog, but with no message.
							if("0".equals(flag)) {
								Toast.makeText(getActivity(), getResources().getString(R.string.feedback_success), 
										Toast.LENGTH_SHORT).show();
							}
							// The dialog closes only when the response has a readable "flag"; a
							// JSONException skips this and leaves it open.
							dismiss();
						} catch (JSONException e) {
							
						}
					}
				}
			});
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}
}
