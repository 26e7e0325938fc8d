/*
 * Runs a membership payment screen: it shows the price passed in the launching intent and, when
 * the Alipay row is tapped, chains three server and SDK steps through message handlers on the main
 * thread. goAlipay posts a new order, and OrderHandler reads the reply flag and the new valid
 * date, then calls zfbPay. zfbPay builds an unsigned order string and asks the server to sign it,
 * and ZfbHandler appends the encoded signature and runs the SDK PayTask on a worker thread.
 * mHandler reads the SDK result, stores the new valid date locally and reports it back to the
 * server. The fields carry order data between these steps, so priceStr, subject, outTradeNo and
 * orderValidDate must be set before a later step reads them.
 */
package com.ym.bidi.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ym.bidi.R;
import com.ym.bidi.common.Result;
import com.ym.bidi.common.VolleyRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends AbstractActivity {
	//用于获取支付订单信息
	private double price;
	/**
	 * Price with exactly two decimals, e.g. 12.5 becomes "12.50"; sent to the server as price and
	 * used as total_fee and inside body.
	 */
	private String priceStr;
	private String body = "";
	private String subject = "";
	private String userId = "";
	/**
	 * Regenerated by getUUID on every tap, so each attempt posts a new order number.
	 */
	private String outTradeNo = "";
	private String validDate = "";
	private String payType;
	/**
	 * Always 1 in the shown code; sent as orderYear when the order is inserted.
	 */
	private int orderYear = 1;
	/**
	 * Filled from the insertOrder reply and copied into validDate only when the SDK reports status
	 * "9000".
	 */
	private String orderValidDate;
	/**
	 * Both handlers are created with the activity on the main thread, so Volley callbacks and the
	 * pay thread can post to them and the handling runs on the UI thread.
	 */
	OrderHandler orderHandler = new OrderHandler();
	ZfbHandler handler = new ZfbHandler();
	/**
	 * The what value that the pay thread sets and mHandler matches; messages with any other value
	 * fall to default and are ignored.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final SimpleDateFormat SDF_DAY = new SimpleDateFormat("yyyy-MM-dd");
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		
		ActionBar actionBar = this.getActionBar();
		//取消显示左上角图标
		actionBar.setDisplayShowHomeEnabled(false);
		//显示返回箭头
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		//判断是否登录
		if(!this.checkLoginSession()){
			// When not logged in, no listeners are attached and price is never read, so no payment
			// step can start from this screen.
			this.toLoginActivity();
		}else{
			//内置布局
			RelativeLayout zfbLayout = (RelativeLayout)this.findViewById(R.id.zfbPay);//支付宝支付布局
			//微信支付先不给出
			RelativeLayout wxLayout = (RelativeLayout)this.findViewById(R.id.wxPay);//微信支付布局
			MyListener  myListener = new MyListener();//创建监听器对象
			zfbLayout.setOnClickListener(myListener);//支付宝支付布局设置监听器
			wxLayout.setOnClickListener(myListener);//微信支付布局设置监听器
			//内置布局中TextView 交费价格
			TextView  priceTextView = (TextView)this.findViewById(R.id.payInfor_two);
			//设置交费价格
			Intent i = getIntent();
			// Bundle.getDouble returns 0.0 for a missing key, which shows "0.00"; an intent with
			// no extras makes getExtras return null and this line throws.
			price = i.getExtras().getDouble("price");
			DecimalFormat df=(DecimalFormat)NumberFormat.getInstance();
			df.applyPattern("0.00");
			priceStr = df.format(price);
			priceTextView.setText(priceStr);
			//支付信息
			subject = this.getResources().getString(R.string.payInfor_one);//订单标题
			// For price 3, body is the subject text followed by "3.00元".
			body = this.getResources().getString(R.string.payInfor_one)+priceStr+"元";//详细描述
		}
	}//end onCreate
	//监听类
	private class MyListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				//支付宝支付布局
				case R.id.zfbPay:
					Toast.makeText(PayActivity.this, "正在进入支付宝支付...", Toast.LENGTH_SHORT).show();
					// Set before goAlipay because its worker thread copies payType into the
					// request parameters.
					payType = "1";//支付类型
					goAlipay();
					break;
				//微信支付布局
				case R.id.wxPay:
					Toast.makeText(PayActivity.this, "暂未开放", Toast.LENGTH_SHORT).show();
					break;
			}
		}
		
	}//end 监听类
	
	/**
	 * Reads user id and current valid date from the "userMessage" preferences, which give "" when
	 * absent, makes a new order number and posts insertOrder; the reply goes as text under "info"
	 * to orderHandler.
	 */
	private void goAlipay(){
		//从本地缓存中获取相关信息
		SharedPreferences sp = getSharedPreferences("userMessage", MODE_PRIVATE);
		userId = sp.getString("upcId", "");
		validDate = sp.getString("validDate", "");
		//生成订单号
		outTradeNo = getUUID();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String,String> params = new HashMap<String, String>();
				params.put("userId",userId);	
				params.put("validDate",validDate);
				params.put("outTradeNo",outTradeNo);
				params.put("payType",payType);
				params.put("subject",subject);
				params.put("price",priceStr);
				params.put("orderYear", orderYear+"");
				RequestQueue mQueue = mainApp.getRequestQueue();
				VolleyRequest request = new VolleyRequest( Request.Method.POST,
						"payAction!insertOrder.action", params,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								Message msg = new Message();
								Bundle data = new Bundle();
								data.putString("info",response.toString());
								msg.setData(data);
								// The JSON is passed as a string in a Bundle, so OrderHandler
								// parses it again.
								orderHandler.sendMessage(msg);
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(PayActivity.this,PayActivity.this.getResources().getString(R.string.networkException), Toast.LENGTH_SHORT).show();
							}
						});
				mQueue.add(request);
				mQueue.cancelAll(this);}
		}).start();
	}


	/**
	 * Called by OrderHandler only after the server accepts the order; builds the order string off
	 * the main thread and requests its signature.
	 */
	public void zfbPay() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String data = getZfbPayInfor();
				getSign(data);
			}
		}).start();
	}
	
	/**
	 * Posts the unsigned string under "data"; the reply JSON goes as text under "sign" to
	 * ZfbHandler, and a network error only shows a toast, ending the chain.
	 */
	public void getSign(String data){
		Map<String,String> param = new HashMap<String, String>();
		param.put("data", data);
		RequestQueue mQueue = mainApp.getRequestQueue();
		try {
			VolleyRequest jsObjRequest = new VolleyRequest(Request.Method.POST,
					"payAction!getZfbSign.action",param, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject jo) {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("sign",jo.toString());
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					Toast.makeText(PayActivity.this,PayActivity.this.getResources().getString(R.string.networkException), Toast.LENGTH_SHORT).show();
				}
			});
			mQueue.add(jsObjRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			mQueue.cancelAll(this);
		}
	}
	
	/**
	 * Joins key="value" pairs with &, each value wrapped in double quotes; with priceStr "3.00"
	 * the pair is total_fee="3.00".
	 */
	public String getZfbPayInfor(){
		String payInfor = "";
		payInfor += "out_trade_no=" + "\"" + outTradeNo + "\"";
		payInfor += "&app_id=" + "\"" + userId + "\"";
		payInfor += "&subject=" + "\"" + subject + "\"";
		payInfor += "&body=" + "\"" + body + "\"";
		payInfor += "&total_fee=" + "\"" + priceStr + "\"";
		payInfor += "&notify_url=\"http://pay.example/BIDIServer/payAction!getMesForAliPay.action\"";
		// 服务接口名称， 固定值
		payInfor += "&service=\"mobile.securitypay.pay\"";
		// 支付类型， 固定值
		payInfor += "&payment_type=\"1\"";
		// 参数编码， 固定值
		payInfor += "&_input_charset=\"utf-8\"";
		// 设置未付款交易的超时时间
		payInfor += "&it_b_pay=\"30m\"";
		return payInfor;
	}
	
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case SDK_PAY_FLAG: {
					Result resultobj = new Result((String) msg.obj);
					String resultStatus = resultobj.resultStatus;
					// 判断resultStatus 为“9000”则代表支付成功
					if (TextUtils.equals(resultStatus, "9000")) {
						Toast.makeText(PayActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
						// The new date is committed to preferences before navigating, so the
						// opened MyInforActivity can read it.
						SharedPreferences sp = getSharedPreferences("userMessage", MODE_PRIVATE);
						SharedPreferences.Editor e = sp.edit();
						validDate = orderValidDate;
						e.putString("validDate", validDate);
						System.out.println(validDate);
						e.commit();
						Intent i = new Intent();
						i.setClass(PayActivity.this,MyInforActivity.class);
						startActivity(i);
						PayActivity.this.finish();
						// Sends the userId and the validDate assigned above, so it must run after
						// that assignment.
						changeValidDate();
					} else if (TextUtils.equals(resultStatus, "8000")) {
						// Pending status keeps the old date and neither navigates nor notifies the
						// server.
						Toast.makeText(PayActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
					} else {
						// 其他状态视为支付失败
						Toast.makeText(PayActivity.this,"支付失败", Toast.LENGTH_SHORT).show();
					}
					break;
				}
				default:
					break;
			}
		};
	};

	/**
	 * Flag "0" stores the server's validDate and moves on to signing; any other flag, or a reply
	 * lacking the key, shows the network error toast and stops the chain.
	 */
	class OrderHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject json = new JSONObject(msg.getData().getString("info"));
				if(json.getString("flag").equals("0")){
				 	orderValidDate = json.getString("validDate");
					zfbPay();
				}else {
					Toast.makeText(PayActivity.this,PayActivity.this.getResources().getString(R.string.networkException), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				Toast.makeText(PayActivity.this,PayActivity.this.getResources().getString(R.string.networkException), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	/**
	 * Uses the data string echoed back by the server, not the locally built one, and URL-encodes
	 * only the signature in UTF-8 before appending it with sign_type.
	 */
	class ZfbHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject json = new JSONObject(msg.getData().getString("sign"));
				if(json.getString("flag").equals("0")){
					String sign = json.getString("sign");
					String data = json.getString("data");
					try {
						sign = URLEncoder.encode(sign, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// 完整的符合支付宝参数规范的订单信息
					final String payInfo = data + "&sign=\"" + sign + "\"&" + "sign_type=\"RSA\"";
					// PayTask.pay blocks until the user finishes in the SDK, so it runs on its own
					// thread and hands the raw result to mHandler tagged with SDK_PAY_FLAG.
					final Runnable payRunnable = new Runnable() {
					    @Override
					    public void run() {
					        PayTask alipay = new PayTask(PayActivity.this);
					        String result = alipay.pay(payInfo);
							Message msg = new Message();
							msg.what = SDK_PAY_FLAG;
							msg.obj = result;
							mHandler.sendMessage(msg);
					    }
					};
					// 在子线程中调用支付
					Thread payThread = new Thread(payRunnable);
					payThread.start();
				}else{
					// A non-"0" flag from the signing step shows the netWorkError toast and no
					// payment is started.
					Toast.makeText(PayActivity.this,PayActivity.this.getResources().getString(R.string.netWorkError), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	//修改会员的到期日
	public void changeValidDate(){
		// Parameters are captured before the thread starts; both listeners are empty, so a failed
		// server update is never reported or retried.
		final Map<String,String> params = new HashMap<String, String>();
		params.put("userId", userId);
		params.put("validDate", validDate);
		new Thread(new Runnable() {
			@Override
			public void run() {
				RequestQueue mQueue = mainApp.getRequestQueue();
				VolleyRequest jsObjRequest = new VolleyRequest(
						Request.Method.POST,
						"payAction!changeValidDate.action",
						params,
						new Response.Listener<JSONObject>(){
							@Override
							public void onResponse(JSONObject jo) {
							}
						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
					}
				});
				mQueue.add(jsObjRequest);
				mQueue.cancelAll(this);
			}
		}).start();
	}
}
