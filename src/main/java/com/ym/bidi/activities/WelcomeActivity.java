/*
 * Shows a full-screen splash layout and starts two worker threads. welcomeThread waits
 * SPLASH_DISPLAY_TIME, reads a preferences flag and posts to h, which opens GuideActivity or
 * MainActivity and finishes this screen. GetTypeThread checks the network and posts to handler,
 * which starts DBService or shows an error toast. Either message may arrive first.
 */
package com.ym.bidi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;

import com.ym.bidi.R;
import com.ym.bidi.common.MainApplication;
import com.ym.bidi.services.DBService;

/**
 * 欢迎界面的加载与执行
 */
public class WelcomeActivity extends InstrumentedActivity{
	/**
	 * Milliseconds, as it goes straight to Thread.sleep.
	 */
	private int SPLASH_DISPLAY_TIME=1000;//定义首页停留显示的时间
	private static final String SHAREDPREFERENCES_NAME = "my_pref";
	private static final String KEY_GUIDE_ACTIVITY = "guide_activity";
	private static final int SWITCH_MAINACTIVITY = 1000;
	private static final int SWITCH_GUIDEACTIVITY = 1001;
	
	protected MainApplication mainApp;

	/**
	 * Returns true unless the stored value equals "false" ignoring case, so a fresh install with
	 * nothing stored opens the guide. className is only checked for emptiness; it is not part of
	 * the key.
	 */
	private boolean isFirstEnter(Context context, String className) {
		if (context == null || className == null
				|| "".equalsIgnoreCase(className))
			return false;
		String mResultStr = context.getSharedPreferences(SHAREDPREFERENCES_NAME,
				Context.MODE_PRIVATE).getString(KEY_GUIDE_ACTIVITY, "");

		if (mResultStr.equalsIgnoreCase("false"))
			return false;
		else
			return true;
	}
	
	/**
	 * Built with the activity on the main thread, so handleMessage may start activities; finish
	 * removes the splash from the back stack.
	 */
	Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SWITCH_MAINACTIVITY: {
				Intent intent = new Intent();
				intent.setClass(WelcomeActivity.this, MainActivity.class); 
				startActivity(intent);
				WelcomeActivity.this.finish();
				break;
			}
			case SWITCH_GUIDEACTIVITY: {
				Intent mIntent = new Intent();
				mIntent.setClass(WelcomeActivity.this, GuideActivity.class);
				startActivity(mIntent);
				WelcomeActivity.this.finish();  
				break;
			}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏显示
		// Has to come before setContentView; requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
		setContentView(R.layout.activity_welcome);
		
		// Set before GetTypeThread starts because that thread calls mainApp; the cast assumes
		// MainApplication is the manifest's application class.
		if (mainApp == null) {
			mainApp = (MainApplication) getApplicationContext();
		}

		new Thread(new welcomeThread()).start();//线程开启
		new Thread(new GetTypeThread()).start();
	}
	
	class welcomeThread implements  Runnable {	
		@Override
		public void run() {		
			try {
				Thread.sleep(SPLASH_DISPLAY_TIME);
				boolean mFirst = isFirstEnter(WelcomeActivity.this,WelcomeActivity.this.getClass().getName());
				if (mFirst)
					h.sendEmptyMessage(SWITCH_GUIDEACTIVITY);
				else{
					h.sendEmptyMessage(SWITCH_MAINACTIVITY);
				}
				
			} catch (InterruptedException e) {
				// An interrupted sleep posts nothing, leaving the app on the splash screen.
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * 有可用网络时启动数据服务，否则提示网络错误
	 */
	Handler handler = new Handler() { 
        public void handleMessage(Message msg) {  
        	Bundle bundle = msg.getData();
            boolean isConnect=bundle.getBoolean("isConnect");
            if(isConnect){
            	startService(new Intent(WelcomeActivity.this, DBService.class));
            } else {
        		Toast.makeText(WelcomeActivity.this, getString(R.string.netWorkError), Toast.LENGTH_SHORT).show();
            } 
        };  
    };
    
    //判断是否有可用网络，并把结果交给handler处理
    class GetTypeThread implements Runnable{
		public void run() {		
			// The bundle key "isConnect" must match the one handler reads; a missing key reads as
			// false.
			boolean isConnect=mainApp.isNetworkConnected(WelcomeActivity.this);//检查网络是否可用
			Message msg = new Message(); 
			Bundle data = new Bundle();
			data.putBoolean("isConnect", isConnect);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}
}
