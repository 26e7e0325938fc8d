/*
 * Shows the signed-in user's profile from getUserMessage(), marks membership as current or
 * expired, and offers paying and logging out. Tapping pay fetches a price on a worker thread
 * through the app's Volley queue. The JSON reply goes to PriceHandler, which opens the inner
 * PayDialogActivity dialog; that dialog's pay button starts PayActivity with the price. Logging
 * out blanks the stored "upcId" and returns to MainActivity. initViews must run after
 * setContentView, because every widget is looked up in that layout.
 */
package com.ym.bidi.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.ym.bidi.R;
import com.ym.bidi.common.VolleyRequest;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInforActivity extends AbstractActivity implements View.OnClickListener{

	private TextView userNameTv;// 个人信息-用户名
	private TextView phoneTv;// 个人信息-用户电话
	private TextView emailTv;// 个人信息-用户邮箱
	private TextView userOrgTv;// 个人信息-用户归属
	private TextView validDateTv;// 个人信息-有效期
	private TextView memberTipsTv;
	private TextView vipTv;// vip标识
	private Button payBtn;// 个人信息-充值
	private Button logoutBtn;// 个人信息-退出按钮

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_infor);
		
		// 启动带有返回键的标题栏
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// 初始化控件
		initViews();
	}
	
	private void initViews(){
		userNameTv = (TextView)findViewById(R.id.info_user_name);
		phoneTv = (TextView)findViewById(R.id.info_phone_name);
		emailTv = (TextView)findViewById(R.id.info_email_string);
		userOrgTv = (TextView)findViewById(R.id.info_user_org);
		validDateTv = (TextView)findViewById(R.id.valid_date);
		vipTv = (TextView)findViewById(R.id.vip);
		memberTipsTv  = (TextView)findViewById(R.id.member_tips);
		payBtn = (Button)findViewById(R.id.goto_pay);
		logoutBtn = (Button)findViewById(R.id.logout);
		// 从SharedPreferences中获取用户信息
		Map<String, Object> loginMap = getUserMessage();
		// Each value is read with toString(), so each of these keys must be present in the map; a
		// missing key gives null and throws here.
		userNameTv.setText(loginMap.get("userName").toString());
		phoneTv.setText(loginMap.get("phone").toString());
		emailTv.setText(loginMap.get("email").toString());
		userOrgTv.setText(loginMap.get("orgName").toString());
		
		validDateTv.setText(loginMap.get("validDate").toString());
		validDateTv.setTextColor(Color.RED);
		
		String addDateStr = loginMap.get("addDate").toString();
		
		String validDateStr = loginMap.get("validDate").toString();
		Date today = new Date();
		// addDate carries a time of day and is parsed with sdf. validDate is a bare day, so it is
		// parsed with sdfDay, or with sdf after 23:59:59 is appended.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy-MM-dd");
		// 判断用户身份有效期
		if(!"".equals(addDateStr)&&addDateStr!=null){
			try {
				// Tips appear only when now is past the end of the valid day and before addDate
				// plus seven days. For example, added at noon on day D with validity ending on
				// D+2, the tips show from D+3 until noon on D+7 and are hidden otherwise.
				Calendar c = Calendar.getInstance();
				c.setTime(sdf.parse(addDateStr));
				c.add(Calendar.DATE, 7);
				Date addDate = c.getTime();
				Date validDate = sdf.parse(validDateStr+" 23:59:59");
				if(today.after(validDate)){
					if(today.before(addDate)){
						memberTipsTv.setVisibility(View.VISIBLE);
					}else{
						memberTipsTv.setVisibility(View.GONE);
					}
				}else{
					memberTipsTv.setVisibility(View.GONE);
				}
			} catch (ParseException e) {
				// A date that fails to parse is only logged, and the tips view keeps whatever
				// visibility the layout gave it.
				e.printStackTrace();
			}
		}else{
			memberTipsTv.setVisibility(View.GONE);
		}
		
		//vip标识
		try {
			// validDate here is midnight at the start of the valid day, so on that day now is
			// already after it. The equality test on the formatted day runs first, so the last
			// valid day hides the badge instead of showing it as expired. Later days get the red
			// vip text and earlier days the gray out_vip text.
			Date validDate = sdfDay.parse(validDateStr);
			String todayStr = sdfDay.format(today);
			if(todayStr.equals(validDateStr)){
				vipTv.setVisibility(View.GONE);
			}else{
				if(validDate.after(today)){
					vipTv.setVisibility(View.VISIBLE);
					vipTv.setText(getResources().getString(R.string.vip));
					vipTv.setBackgroundColor(Color.RED);
				}else{
					vipTv.setVisibility(View.VISIBLE);
					vipTv.setText(getResources().getString(R.string.out_vip));
					vipTv.setBackgroundColor(Color.GRAY);
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// 设置点击监听器
		payBtn.setOnClickListener(this);
		logoutBtn.setOnClickListener(this);
	}
	
	/**
	 * 获取价格数据
	 */
	public void getPrice() {
		// The request is built and queued on a new thread; the listener does not act on the reply
		// but passes it to PriceHandler as JSON text under "info".
		new Thread(new Runnable() {

			@Override
			public void run() {
				RequestQueue mQueue = mainApp.getRequestQueue();
				VolleyRequest request = new VolleyRequest(Request.Method.POST,
						"payAction!getPrice.action", new HashMap<String, String>(),
						new Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								Message msg = new Message();
								Bundle data = new Bundle();
								data.putString("info", response.toString());
								msg.setData(data);
								// A Handler made with no arguments delivers to the looper of the
								// thread that creates it, so the dialog is shown on the thread
								// running this listener.
								PriceHandler priceHandler = new PriceHandler();
								priceHandler.sendMessage(msg);
							}

						}, new ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError arg0) {
								Toast.makeText(MyInforActivity.this, getString(R.string.networkException), Toast.LENGTH_SHORT).show();
							}
						});
				mQueue.add(request);
				mQueue.cancelAll(this);
			}
		}).start();
	}

	/**
	 * 获取价格handler
	 */
	class PriceHandler extends Handler {
		/**
		 * A price above zero opens the pay dialog, which the back key cannot dismiss. A zero or
		 * negative price gets the network toast, and a reply without a numeric "price" is only
		 * logged.
		 */
		@Override
		public void handleMessage(Message msg) {
			String info = msg.getData().getString("info");
			try {
				JSONObject json = new JSONObject(info);
				double price = json.getDouble("price");
				if (price>0) {
				Dialog dialog = new PayDialogActivity(MyInforActivity.this, price,R.style.MyDialog);//创建Dialog并设置样式主题
				dialog.setCancelable(false);
				dialog.show();
				}else{
					Toast.makeText(MyInforActivity.this, getResources().getString(R.string.networkException), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 退出操作
	 */
	public void showLogoutDialog(){
	    // The button labelled 取消 only closes the dialog and the one labelled 确定 signs out; back
	    // and outside touches cannot cancel the dialog.
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);//创建对话框
	    builder.setMessage("确定退出当前账号？");
	    //设置对话框标题
	    builder.setTitle("提示");
	    //设置取消按钮
	    builder.setPositiveButton("取消", new android.content.DialogInterface.OnClickListener() {
	     
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	        }
	    });
	    builder.setNegativeButton("确定", new android.content.DialogInterface.OnClickListener() {
	     
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	// Blanking "upcId" in the "userMessage" preferences is what signs the user out.
	        	// commit() writes synchronously, so the value is stored before MainActivity starts
	        	// and this screen finishes.
	        	SharedPreferences sp = getSharedPreferences("userMessage", MODE_PRIVATE);
    	    	SharedPreferences.Editor editor = sp.edit();
    	    	editor.putString("upcId", "");
    	    	editor.commit();
    	    	Intent i = new Intent();
    			i.setClass(MyInforActivity.this, MainActivity.class);
    			startActivity(i);
    			
    			finish();
	        }
	    });
	    builder.setCancelable(false);
	    //创建并显示对话框
	    builder.create().show();
	}

	@Override
	public void onClick(View v) {
		
		// Pay requests a price only when isConnectNetWork() reports a connection; otherwise it
		// shows a toast and sends no request.
		switch (v.getId()) {
		case R.id.goto_pay:
			// 检测网络
			if (isConnectNetWork()) {
				// 若网络正常，则提交数据
				getPrice();
			} else {
				Toast.makeText(MyInforActivity.this, getString(R.string.networkException), Toast.LENGTH_SHORT).show();
			}
			
			break;
		case R.id.logout:
			showLogoutDialog();
			
			break;

		default:
			break;
		}
	}
	
	/**
	 * Dialog built around one price; MyInforActivity uses the themed constructor with
	 * R.style.MyDialog.
	 */
	class PayDialogActivity extends Dialog{

	private Context context;

	private double price;


	public PayDialogActivity(Context context,double price) {
	super(context);
	this.context = context;
	this.price = price;
	
	}

	public PayDialogActivity(Context context,double price, int theme) {
	super(context, theme);
	this.context = context;
	this.price = price;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	// requestWindowFeature has to come before setContentView, which is why the title is removed
	// first.
	super.onCreate(savedInstanceState);
	//去掉标题
	requestWindowFeature(Window.FEATURE_NO_TITLE); 
	//加载布局
	setContentView(R.layout.dialog_pay);
	//给数值
	TextView priceTv = (TextView)findViewById(R.id.payInfor_two);
	// The pattern "0.00" always prints two decimals, so 12.5 shows as 12.50 and 3 as 3.00; the
	// decimal separator comes from the default locale's NumberFormat.
	DecimalFormat df =(DecimalFormat)NumberFormat.getInstance();
	df.applyPattern("0.00");
	priceTv.setText(df.format(price));
	priceTv.setTextColor(Color.RED);
	//加入关闭事件
	ImageView iv = (ImageView)findViewById(R.id.close);
	iv.setOnClickListener(new View.OnClickListener() {
	    
	    @Override
	    public void onClick(View arg0) {
	         PayDialogActivity.this.dismiss();
	    }
	});
	//加入支付事件
	Button toPay = (Button)findViewById(R.id.pay);
	toPay.setOnClickListener(new View.OnClickListener() {
	    
	    @Override
	    public void onClick(View arg0) {
	    		Intent i = new Intent();
	    		// The price goes as a double extra named "price", so PayActivity must read it
	    		// under that key.
	    		i.putExtra("price", price);
			i.setClass(MyInforActivity.this, PayActivity.class);
			startActivity(i);
			PayDialogActivity.this.dismiss();
	    		
	    }
	});
	}
	}
}
