/*
 * Hosts five bottom tabs as fragments that share one content container, and on start it runs a
 * push setup and an update check. Tab clicks, launch extras and the home fragment's callbacks all
 * go through setTabSelection, which records the index in tabIndex; the options menu and the
 * history search screen both read that index. A search term from the launch intent is handed once
 * to the list tab that opens first. The update path runs checkVersion, version, VersionHandler,
 * showDialog, downLoadApk, getFileFromServer, hasSameSignature and then installApk, moving between
 * background threads and the UI thread on the way. Back must be pressed twice within two seconds
 * to leave the app.
 */
package com.ym.bidi.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ym.bidi.R;
import com.ym.bidi.common.GetAllType;
import com.ym.bidi.common.JPushSetting;
import com.ym.bidi.common.MainApplication;
import com.ym.bidi.common.VolleyRequest;
import com.ym.bidi.fragment.BidiFragment;
import com.ym.bidi.fragment.HomeFragment;
import com.ym.bidi.fragment.MoreFragment;
import com.ym.bidi.fragment.NavigationFragment;
import com.ym.bidi.fragment.PiFragment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener,HomeFragment.OnMoreSelectedListener{

	/**
	 * Set by the first back press and cleared by ResetClickBackHandler 2000 ms later; a second
	 * press while it is true exits.
	 */
	private boolean hasClickBack = false;

	/**
	 * Index of the shown tab, 0 to 4. onCreateOptionsMenu reads it to decide whether the search
	 * menu appears, and onOptionsItemSelected reads it to fill the history search extras.
	 */
	private int tabIndex = 0;
	private View homeLyt,bidiLyt,piLyt,navigationLyt,moreLyt;
	private ImageView homeIv, bidiIv,piIv,navigationIv,moreIv;
	private TextView homeTv, bidiTv,piTv,navigationTv,moreTv;
	private HomeFragment homeFragment;
	private BidiFragment bidiFragment;
	private PiFragment piFragment;
	private NavigationFragment navigationFragment;
	private MoreFragment moreFragment;
	private FragmentManager fragmentManager;
	private ActionBar actionBar;
	/**
	 * Search term from the launch intent. setTabSelection clears it after handing it to tab 1 or
	 * 2, so the term is applied at most once.
	 */
	private String searchValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		setContentView(R.layout.activity_main);
		initViews();
		// The tab index arrives as a string extra. Integer.parseInt throws on text that is not a
		// number. A number outside 0 to 4 matches no case in setTabSelection, so every fragment
		// stays hidden and tabIndex keeps that number.
		Intent intent = getIntent();
		String tValue = intent.getStringExtra("tabValue");
		if (tValue != null && !"".equals(tValue)) {
			tabIndex = Integer.parseInt(tValue);
		}
		String sValue = intent.getStringExtra("searchValue");
		if (sValue != null && !"".equals(sValue)) {
			searchValue = sValue;
		}
		// Must be assigned before setTabSelection, which opens a transaction on it.
		fragmentManager = getFragmentManager();
		setTabSelection(tabIndex);
		//推送的设置
		settingJpush();
		checkVersion();
	}

	/**
	 * 在这里获取到每个需要用到的控件的实例，并给它们设置好必要的点击事件。
	 */
	private void initViews() {
		homeLyt = findViewById(R.id.home_lyt);
		bidiLyt = findViewById(R.id.bidi_lyt);
		piLyt = findViewById(R.id.pi_lyt);
		navigationLyt=findViewById(R.id.navigate_lyt);
		moreLyt = findViewById(R.id.more_lyt);
		homeIv = (ImageView) findViewById(R.id.home_iv);
		bidiIv = (ImageView) findViewById(R.id.bidi_iv);
		piIv = (ImageView) findViewById(R.id.pi_iv);
		navigationIv = (ImageView) findViewById(R.id.navigate_iv);
		moreIv = (ImageView) findViewById(R.id.more_iv);
		homeTv = (TextView) findViewById(R.id.home_tv);
		bidiTv = (TextView) findViewById(R.id.bidi_tv);
		piTv = (TextView) findViewById(R.id.pi_tv);
		navigationTv=(TextView) findViewById(R.id.navigate_tv);
		moreTv = (TextView) findViewById(R.id.more_tv);
		homeLyt.setOnClickListener(this);
		bidiLyt.setOnClickListener(this);
		piLyt.setOnClickListener(this);
		navigationLyt.setOnClickListener(this);
		moreLyt.setOnClickListener(this);
	}

	/**
	 * 根据传入的index参数来设置选中的tab页，显示不同的Fragment
	 * 
	 * @param index
	 *            每个tab页对应的下标，取值0到4。
	 */
	private void setTabSelection(int index) {
		// Resets every icon and label to the unselected style, so only the chosen tab is
		// highlighted after the switch.
		clearSelection();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Hides every fragment created so far in the same transaction. Only the fragment shown or
		// added below is visible after the commit.
		hideFragments(transaction);
		switch (index) {
		case 0:
			tabIndex = 0;
			homeIv.setImageResource(R.drawable.ic_home_blue);
			homeTv.setTextColor(getResources().getColor(R.color.menuBackground));
			// Each fragment is created lazily on its first selection and then kept in its field.
			// Later selections only show it, so its view state survives tab switches.
			if (homeFragment == null) {
				homeFragment = new HomeFragment();
				transaction.add(R.id.content, homeFragment);
			} else {
				transaction.show(homeFragment);
			}

			actionBar.setTitle(getResources().getString(R.string.home));
			// Makes the framework rebuild the options menu, so onCreateOptionsMenu runs again with
			// the new tabIndex.
			invalidateOptionsMenu();
			break;
		case 1:
			tabIndex = 1;
			bidiIv.setImageResource(R.drawable.ic_bidi_blue);
			bidiTv.setTextColor(getResources().getColor(R.color.menuBackground));
			if (bidiFragment == null) {
				bidiFragment = new BidiFragment();
				// The term goes into the fragment's arguments before it is added. Setting
				// searchValue to null afterwards keeps a later return to this tab from applying it
				// again.
				if (searchValue != null && !"".equals(searchValue)) {
					Bundle bidiData = new Bundle();
					bidiData.putString("searchValue", searchValue);
					bidiFragment.setArguments(bidiData);
					searchValue = null;
				}
				transaction.add(R.id.content, bidiFragment);
			} else {
				if (searchValue != null && !"".equals(searchValue)) {
					Bundle bidiData = new Bundle();
					bidiData.putString("searchValue", searchValue);
					bidiFragment.setArguments(bidiData);
					searchValue = null;
				}
				transaction.show(bidiFragment);
			}
			actionBar.setTitle(getResources().getString(R.string.bidi));
			invalidateOptionsMenu();
			break;
		case 2:
			tabIndex = 2;
			piIv.setImageResource(R.drawable.ic_pi_blue);
			piTv.setTextColor(getResources().getColor(R.color.menuBackground));
			if (piFragment == null) {
				piFragment = new PiFragment();
				if (searchValue != null && !"".equals(searchValue)) {
					Bundle piData = new Bundle();
					piData.putString("searchValue", searchValue);
					piFragment.setArguments(piData);
					searchValue = null;
				}
				transaction.add(R.id.content, piFragment);
			} else {
				if (searchValue != null && !"".equals(searchValue)) {
					Bundle piData = new Bundle();
					piData.putString("searchValue", searchValue);
					bidiFragment.setArguments(piData);
					searchValue = null;
				}
				transaction.show(piFragment);
			}
			actionBar.setTitle(getResources().getString(R.string.pi));
			invalidateOptionsMenu();
			break;
		case 3:
			tabIndex = 3;
			navigationIv.setImageResource(R.drawable.ic_website_blue);
			navigationTv.setTextColor(getResources().getColor(R.color.menuBackground));
			if (navigationFragment == null) {
				navigationFragment = new NavigationFragment();
				transaction.add(R.id.content, navigationFragment);
			} else {
				transaction.show(navigationFragment);
			}
			actionBar.setTitle(getResources().getString(R.string.navigate));
			invalidateOptionsMenu();
			break;
		case 4:
			tabIndex = 4;
			moreIv.setImageResource(R.drawable.ic_more_blue);
			moreTv.setTextColor(getResources().getColor(R.color.menuBackground));
			if (moreFragment == null) {
				moreFragment = new MoreFragment();
				transaction.add(R.id.content, moreFragment);
			} else {
				transaction.show(moreFragment);
			}
			actionBar.setTitle(getResources().getString(R.string.more));
			invalidateOptionsMenu();
			break;
		}
		// Nothing above takes effect until this commit, which applies the hide, show and add steps
		// together.
		transaction.commit();
	}

	/**
	 * 将所有的Fragment都置为隐藏状态。
	 * 
	 * @param transaction
	 *            用于对Fragment执行操作的事务
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if (homeFragment != null) {
			transaction.hide(homeFragment);
		}
		if (bidiFragment != null) {
			transaction.hide(bidiFragment);
		}
		if (piFragment != null) {
			transaction.hide(piFragment);
		}
		if (navigationFragment != null) {
			transaction.hide(navigationFragment);
		}
		if (moreFragment != null) {
			transaction.hide(moreFragment);
		}
	}

	/**
	 * 清除掉所有的选中状态。
	 */
	private void clearSelection() {
		homeIv.setImageResource(R.drawable.ic_home_white);
		homeTv.setTextColor(getResources().getColor(R.color.bottomMenuFS));
		bidiIv.setImageResource(R.drawable.ic_bidi_white);
		bidiTv.setTextColor(getResources().getColor(R.color.bottomMenuFS));
		piIv.setImageResource(R.drawable.ic_pi_white);
		piTv.setTextColor(getResources().getColor(R.color.bottomMenuFS));
		navigationIv.setImageResource(R.drawable.ic_website_white);
		navigationTv.setTextColor(getResources().getColor(R.color.bottomMenuFS));
		moreIv.setImageResource(R.drawable.ic_more_white);
		moreTv.setTextColor(getResources().getColor(R.color.bottomMenuFS));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_lyt:
			setTabSelection(0);
			break;
		case R.id.bidi_lyt:
			setTabSelection(1);
			break;
		case R.id.pi_lyt:
			setTabSelection(2);
			break;
		case R.id.navigate_lyt:
			setTabSelection(3);
			break;
		case R.id.more_lyt:
			setTabSelection(4);
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The search menu is inflated only for tabs 1 and 2. Other tabs return true with an empty
		// menu.
		if (tabIndex == 1 || tabIndex == 2) {
			getMenuInflater().inflate(R.menu.menu_search, menu);
		}
		return true;
	}

	@Override
	// 处理菜单条目的点击事件，打开当前tab对应的历史搜索页
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item opens the history search screen. The bundle carries "tabValue" "1" or "2"
		// for those tabs, and it is empty for any other tab.
		Intent intent = new Intent(this,HistorySearchActivity.class);
		Bundle bundle = new Bundle();
		switch (tabIndex) {
		case 1:
			bundle.putString("tabValue", "1");
			break;
		case 2:
			bundle.putString("tabValue", "2");
			break;
		default:
			break;
		}
		intent.putExtra("bundleID", bundle);
		startActivity(intent);
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 检查当前网络是否可用
	 * 
	 * @return
	 */

	public boolean isConnectNetWork() {

		// Returns true in two cases: Wi-Fi is connected, or both radios report a state and Wi-Fi
		// is not connected while mobile is. Every other combination returns false.
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device without that radio (e.g. a Wi-Fi-only tablet) has no NetworkInfo for it.
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State wifiState = wifi == null ? null : wifi.getState();
		NetworkInfo.State mobileState = mobile == null ? null : mobile.getState();
		if ((wifiState != null && mobileState != null) && (NetworkInfo.State.CONNECTED != wifiState) && (NetworkInfo.State.CONNECTED == mobileState)) {
			return true;
		} else if (wifiState != null && NetworkInfo.State.CONNECTED == wifiState) {
			return true;
		}
		return false;
	}

	private void settingJpush() {
		// Reads the "userMessage" preferences and passes them, with the region from GetAllType, to
		// JPushSetting.myProvincePush.
		SharedPreferences sp = this.getSharedPreferences("userMessage", Context.MODE_PRIVATE);
		JPushSetting push = new JPushSetting();
		GetAllType allType = new GetAllType(this);
		push.myProvincePush(sp, this, allType.getRegion());
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Acts on every back event that is not the key release, so a single press is counted once,
		// on its down event.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_UP) {
			if (!hasClickBack) {
				hasClickBack = true;
				Toast.makeText(this, getResources().getString(R.string.exit), Toast.LENGTH_SHORT).show();
				// 运行Handler，2s后重新设为false
				new ResetClickBackHandler(this).sendEmptyMessageDelayed(0, 2000);
				return true;
			} else if (hasClickBack) {
				// The second press within the window finishes this activity and opens the home
				// screen in a new task, then ends the process with System.exit.
				finish();
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				System.exit(0);
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Static nested class holding an explicit reference to the activity, so that it can clear the
	 * private flag on it.
	 */
	static class ResetClickBackHandler extends Handler{
		private MainActivity activity;
		
		private ResetClickBackHandler(MainActivity activity){
			this.activity = activity;
		}
		
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			this.activity.hasClickBack = false;
		}
	}

	
	/** 
	 * 检查版本 
	 */  
	private void checkVersion() {  
	    // The version lookup starts on a separate thread so that onCreate returns without waiting
	    // for it.
	    new Thread(new Runnable() {  
	          
	        @Override  
	        public void run() {  
	        	//新版本更新
	            version();   
	        }  
	    }).start();  
	}  
	
	/** 
	 * 请求服务器检查版本信息 
	 */  
	private void version() {  
		RequestQueue mQueue= MainApplication.getInstance().getRequestQueue();
		try {
			// Posts to "inforAppAction!version.action" with no parameters. The JSON reply is
			// passed on to VersionHandler as a string in the "info" entry of a Bundle.
			VolleyRequest  jsObjRequest= new VolleyRequest (Request.Method.POST, "inforAppAction!version.action", new LinkedHashMap<String, String>(),new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						String responseStr = response.toString();
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("info", responseStr);
						msg.setData(b);
						// A Handler binds to the looper of the thread that creates it. With
						// Volley's default delivery, onResponse runs on the main thread, so the
						// dialog is shown there.
						VersionHandler versionHandler = new VersionHandler();
						versionHandler.sendMessage(msg);
					}

			}, new Response.ErrorListener() {

			    @Override
			    public void onErrorResponse(VolleyError error) {
			        Log.e("TAG", error.getMessage(), error);
			    }
			});
			mQueue.add(jsObjRequest);
		} catch (Exception e) {
			e.printStackTrace();
			// Shows the levelError toast if building or queuing the request throws.
			Toast.makeText(this, getString(R.string.levelError), Toast.LENGTH_SHORT).show();
		}finally{

	    	mQueue.cancelAll(this);
		}
	}  
	

    /**
     * Inner class, so it can call the activity's getPackageManager, getPackageName and showDialog.
     */
    class VersionHandler extends Handler {  
    	
        @Override  
        public void handleMessage(Message msg) {  
        	Bundle b = msg.getData();  
            try {
            	JSONObject jsonObject = new JSONObject(b.getString("info"));
            	String versionCode = jsonObject.getString("versionCode");
            	String packageName = getPackageName();  
            	int code = getPackageManager().getPackageInfo(packageName, 0).versionCode;  
            	// The two values are compared as strings, and any mismatch opens the dialog,
            	// whether the server's code is higher or lower. For example, server "12" against
            	// installed 11 gives "11", which differs, so the dialog shows. The value "012"
            	// would also differ from "12".
            	if (!versionCode.equals(code+"")) { 
                	showDialog(jsonObject);
            	}  
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} 
              
        }  
    }  
      
    /** 
	 * 显示升级对话框
	 * @param jsonObject 服务器返回的版本信息 
	 */  
    public void showDialog(final JSONObject jsonObject) {
    	// Used when the reply has no "versionDesc". The text is rendered as HTML, so markup from
    	// the server is formatted.
    	String versionDesc="新版本下载";
		try {
			versionDesc = jsonObject.getString("versionDesc");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        builder.setMessage(Html.fromHtml(versionDesc));  
        builder.setTitle("版本更新提醒");  
        // The positive button only dismisses the dialog. The negative button starts the download.
        builder.setPositiveButton("稍后再说", new DialogInterface.OnClickListener() {  
            
            @Override  
            public void onClick(DialogInterface dialog, int which) {  
                dialog.dismiss();  
            }  
        });  
        builder.setNegativeButton("立即更新", new DialogInterface.OnClickListener() {  
            @Override  
            public void onClick(DialogInterface dialog, int which) {  
                downLoadApk(jsonObject);  
            }  
        });  
        // With cancellation off, Back or an outside tap cannot close the dialog. The user has to
        // pick one of the two buttons.
        builder.setCancelable(false);  
        AlertDialog alert = builder.create();
        alert.show();  
    }
    
    /** 
	 * 下载apk
	 * @param jsonObject 服务器返回的版本信息 
	 */  
    private void downLoadApk(final JSONObject jsonObject) {  
    	// Created and shown on the UI thread. The worker thread below only updates its progress
    	// and dismisses it in finally, whatever the outcome.
    	ProgressDialog pd; // 进度条对话框  
        pd = new ProgressDialog(this);  
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//这里把下载框做成水平的  
        pd.setMessage("正在下载新版本...");  
        pd.show();  
        
        new Thread() {  
            @Override  
            public void run() {  
                try {  
                    File file = getFileFromServer(jsonObject, pd);
                    // A null file means external storage was not mounted. Exceptions, including a
                    // failed signature check, lead to the getNewError toast instead.
                    if(file==null){
                    	toastOnUiThread(R.string.noNewFile);
                    }else{
                        // Waits one second after the download and the signature check before the
                        // installer is started.
                        sleep(1000);  
                        installApk(file);  
                    }
                } catch (Exception e) {  
                    e.printStackTrace();  
                    toastOnUiThread(R.string.getNewError);  
                } finally {
                    pd.dismiss(); //结束掉进度条对话框  
                }  
            }}.start();          
    }

    /**
     * Toasts must be shown from the UI thread, and the download thread reaches it through
     * runOnUiThread.
     */
    private void toastOnUiThread(final int resId) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MainActivity.this, getString(resId), Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    
  /** 
  * 从服务器获取文件 
  * @param jsonObject 服务器返回的版本信息 
  * @param pd 进度条 
  * @return 
  * @throws Exception 
  */  
	private File getFileFromServer(JSONObject jsonObject, ProgressDialog pd) throws Exception {  
	    //如果相等的话表示当前的sdcard挂载在手机上并且是可用的  
	    if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){  
	        // The server path from versionUrl is appended to the server address setting.
	        URL url = new URL(MainApplication.getServerAddress(this) + jsonObject.getString("versionUrl"));  
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
	        conn.setConnectTimeout(10000);  
	        //获取到文件的大小（MB）   
	        pd.setMax(conn.getContentLength()/1024/1024);
	        InputStream is = conn.getInputStream();  
	        
	        // getName keeps only the last segment of "versionName", so a value such as
	        // "a/b/app.apk" becomes "app.apk" in the storage root.
	        File file = new File(Environment.getExternalStorageDirectory(), new File(jsonObject.getString("versionName")).getName());
	        FileOutputStream fos = new FileOutputStream(file);  
	        BufferedInputStream bis = new BufferedInputStream(is);  
	        byte[] buffer = new byte[1024];  
	        int len ;  
	        int total=0;  
	        // Copies the body in 1024-byte chunks. The running total drives the progress bar in
	        // the same megabyte units as its maximum.
	        while((len =bis.read(buffer))!=-1){  
	            fos.write(buffer, 0, len);  
	            total+= len;  
	            //获取当前下载量（MB）  
	            pd.setProgress(total/1024/1024);  
	        }  
	        fos.close();  
	        bis.close();  
	        is.close();  
	        // The file is checked only after the streams are closed. On a mismatch it is deleted,
	        // and the IOException reaches the catch in downLoadApk.
	        if (!hasSameSignature(file)) {
	            file.delete();
	            throw new IOException("Downloaded package does not match the installed application");
	        }
	        return file;
	    }  
	    else{  
	        return null;  
	    }  
	}  

	public boolean hasSameSignature(File file) throws PackageManager.NameNotFoundException {
	    PackageManager pm = getPackageManager();
	    PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
	    // Fails when the archive cannot be parsed, has no signatures, or declares a package name
	    // other than this app's.
	    if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
	        return false;
	    }
	    PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
	    // Arrays.equals compares the two signature arrays element by element with
	    // Signature.equals, so both the count and the order must match.
	    return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
	}
	  
	/** 
	 * 安装apk 
	 * @param file 要安装的文件 
	 */  
	private void installApk(File file) {  
	    Intent intent = new Intent();    
	    //执行动作  
	    intent.setAction(Intent.ACTION_VIEW);    
	    //在新任务中启动  
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    // Opens the downloaded file through a file Uri with the package archive MIME type, and the
	    // system's package installer handles it.
	    intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");  
	    startActivity(intent);
	}

	/**
	 * Called by HomeFragment through OnMoreSelectedListener to switch to the list tab, with the
	 * same effect as tapping the tab.
	 */
	@Override
	public void onMoreBidiSelected() {
		tabIndex=1;
		setTabSelection(1);
	}

	@Override
	public void onMorePiSelected() {
		tabIndex=2;
		setTabSelection(2);
	}
}
