/*
 * Shows one professional article's header (title, shortened source link, release date and comment
 * count) from the launching intent's extras, with a paged list of its comments below, and lets the
 * user post a new comment. Comment pages are fetched with Volley from a background thread. Each
 * reply is handed as a message to CommentHandler, which appends the parsed comments to
 * professionalComments and pushes the whole list into the adapter. XListView's pull-to-refresh and
 * load-more callbacks drive the page counter. A successful post goes through AddCommentHandler,
 * which raises the local count and reloads page 1.
 */
package com.ym.bidi.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ym.bidi.R;
import com.ym.bidi.adapter.ListProfessionalCommentAdapter;
import com.ym.bidi.common.VolleyRequest;
import com.ym.bidi.po.ProfessionalComment;
import com.ym.bidi.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfessionalCommentActivity extends AbstractActivity implements XListView.IListListener{
	private String inforId;
	private String inforTitle;
	private String inforResource;
	private String releaseDate;
	/**
	 * Starts from the "commentCount" extra and is only raised locally, by one for each successful
	 * post; it is never read back from the server.
	 */
	private long commentCount=0;
	private String summary;
	private EditText commentEt;
	private Button commentButton;
	private TextView commentCountTV;
	private XListView listView;
	private ListProfessionalCommentAdapter adapter;
    private TextView reloadTv;
	/**
	 * Last page requested. Load-more increments it before fetching, and reloads of the first page
	 * reset it to 1.
	 */
	private int page=1;
	/**
	 * Accumulates comments across pages. It is cleared only when a non-empty page 1 arrives, so
	 * later pages append to earlier ones.
	 */
	private List<ProfessionalComment> professionalComments=new ArrayList<ProfessionalComment>();
	/**
	 * Shared for parsing each comment's createDate and for stamping the list's refresh time, both
	 * as year-month-day.
	 */
	private static SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
	private Map<String, String> query=new HashMap<String,String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bidicomment);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		Intent intent=this.getIntent();
		Bundle extras=intent.getExtras();
		inforId=extras.getString("inforId");
		inforTitle=extras.getString("inforTitle");
		inforResource=extras.getString("inforResource");
		releaseDate=extras.getString("releaseDate");
		commentCount=extras.getLong("commentCount");
		summary=extras.getString("summary");
		TextView inforTitleTV=(TextView) findViewById(R.id.inforTitle);
		TextView inforResourceTV=(TextView) findViewById(R.id.inforResoure);
		//设置下划线标记
		inforResourceTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
		// Captured as final so the click listener below can open it; goToWeb ignores null or empty
		// values.
		final String url = extras.getString("inforResourceUrl");
		inforResourceTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToWeb(url);
			}
		});
		TextView releaseDateTV=(TextView) findViewById(R.id.releaseDate);
		commentCountTV=(TextView) findViewById(R.id.commentCount);
		inforTitleTV.setText(inforTitle);
		// Sources longer than 12 characters are cut to their first 10 plus an ellipsis, so a
		// 15-character source shows 10 characters and "...". Sources of 11 or 12 characters show
		// whole.
		if(inforResource.length()>12){
			inforResourceTV.setText(inforResource.substring(0, 10)+"...");
		}else{
			inforResourceTV.setText(inforResource);
		}
		releaseDateTV.setText(releaseDate);
		commentCountTV.setText(commentCount+getResources().getString(R.string.comment));
		commentEt=(EditText) findViewById(R.id.commentET);
		commentButton=(Button) findViewById(R.id.toComment);
		commentButton.setOnClickListener(new ToArticleListener());
		// The single button changes role with the editor's contents: with text it posts the
		// comment, and when empty it returns to the article.
		commentEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				commentEt.setTextColor(getResources().getColor(R.color.lightBlack2));
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, so clearing the editor after a post in AddCommentHandler
				// also restores the back-to-article role.
				if(commentEt.getText().length()>0){
					commentButton.setText(getResources().getString(R.string.commentButton));
					commentButton.setOnClickListener(new CommitListener());
				}else{
					commentButton.setText(getResources().getString(R.string.article));
					commentButton.setOnClickListener(new ToArticleListener());
				}
			}
		});
		  // Header and footer both start visible; CommentHandler hides the footer once the last
		  // page has arrived.
		  listView = (XListView) findViewById(R.id.comment);
		  listView.setVisibility(View.VISIBLE);
          listView.setPullLoadEnable(true);
          listView.setTopNotFinish(false);
          listView.setBottomNotFinish(false);
          listView.setListListener(this);
          listView.showFooter();
          listView.showHeader();
          adapter = new ListProfessionalCommentAdapter(this);
    	  listView.setAdapter(adapter);
		  // The first load goes through the one-argument overload, which resets page to 1.
		  getData(query);
	}
	/*
	 * 加载指定页的评论列表
	 */
	private void getData(Map<String,String> query,int page,int limit){
		    // startRequest shows the progress message; endRequest closes it in CommentHandler on
		    // success or in the error paths below.
		    startRequest("正在加载评论...");
		    final Map<String,String> params = new HashMap<String,String>();
		    params.put("professionalId", inforId);
		    params.put("page", page+"");
		    params.put("size",limit+"");
			// page and limit are captured from this call and sent back in the message, so
			// CommentHandler knows which page a reply belongs to even if the page field has moved
			// on meanwhile.
			new Thread(new Runnable() {
					@Override
					public void run(){
							RequestQueue mQueue = mainApp.getRequestQueue();
							try {
								VolleyRequest request= new VolleyRequest(Request.Method.POST,"ProfessionalComment!professionalCommentList.action",params,
								new Response.Listener<JSONObject>() {
									@Override
									public void onResponse(JSONObject response) {
										Message msg=new Message();
										Bundle data=new Bundle();
										data.putString("info", response.toString());
										data.putInt("limit", limit);
										data.putInt("page", page);
										msg.setData(data);
										commentHandler.sendMessage(msg);
									}
							},new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									// On a network failure the hidden reload view appears; tapping
									// it hides it again and reloads from page 1.
									endRequest();
									reloadTv=(TextView) findViewById(R.id.reload);
									reloadTv.setVisibility(View.VISIBLE);
									reloadTv.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v){
											reloadTv.setVisibility(View.GONE);
											getData(ProfessionalCommentActivity.this.query);
										}
									});
									Toast.makeText(ProfessionalCommentActivity.this, getString(R.string.networkException), Toast.LENGTH_SHORT).show();
								}
							});
							mQueue.add(request);
						} catch (Exception e) { 
							endRequest();
							Toast.makeText(ProfessionalCommentActivity.this, getString(R.string.networkException), Toast.LENGTH_SHORT).show();
						}finally{
							mQueue.cancelAll(this);
						}
					}
				}).start();
	}
	
	/**
	 * A null list only hides the footer. Otherwise the adapter is refilled with the whole
	 * accumulated list rather than just the new page, because professionalComments already holds
	 * every page loaded so far.
	 */
	private void doDatas(List<ProfessionalComment> list){
		if (list == null) {
			listView.hideFooter();
        } else {
            adapter.clear();
            adapter.addAll(list);
	        adapter.notifyDataSetChanged();
        }
	}
	@Override
	public void onRefresh() {
		doAdapter(adapter);
		getData(query);
		page=1;
        onLoad();
	}
	@Override
	public void onLoadMore() {
		 page++;
	     getData(query, page);
	}
	private void getData(Map<String, String> query) {
		// The current rows are cleared before a reload only when Wi-Fi or mobile reports CONNECTED
		// or a state is null. When offline, they stay visible and the list is only re-notified.
		if (adapter != null) {
			   ConnectivityManager cm=(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			   // A type the device lacks (no mobile radio on a Wi-Fi-only tablet) has no info and
			   // counts as not connected.
			   NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			   NetworkInfo gprsInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			   NetworkInfo.State wifi = wifiInfo == null ? NetworkInfo.State.DISCONNECTED : wifiInfo.getState();
			   NetworkInfo.State gprs = gprsInfo == null ? NetworkInfo.State.DISCONNECTED : gprsInfo.getState();
			   if(wifi==null||gprs==null
               		||NetworkInfo.State.CONNECTED==wifi
               		||NetworkInfo.State.CONNECTED==gprs){
        		 adapter.clear();
               }
               adapter.notifyDataSetChanged();
        } 
		query.put("title", "");
		// Page 1 is loaded again, so the next load-more asks for page 2.
		page=1;
        getData(query, 1);
	}
	/**
	 * Fixes the list's page size at 15.
	 */
	private void getData(Map<String, String> query,int page){
		getData(query,page,15);
	}
	
	/**
	 * Stops both pull indicators, stamps the refresh time with today's date and passes an empty id
	 * to adapter.setSelectedId.
	 */
	private void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(simpleDateFormat.format(new Date()));
        adapter.setSelectedId("");
    }
    class CommitListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			EditText commentET=(EditText) findViewById(R.id.commentET);
			String comment=commentET.getText().toString();
			// A comment of exactly 140 characters is still sent; 141 or more only shows a toast.
			if(comment.length()>140){
				Toast.makeText(ProfessionalCommentActivity.this, getResources().getString(R.string.comment_out_number), Toast.LENGTH_SHORT).show();
			}else{
				addComment(comment);
			}
		}		
	}
    class ToArticleListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			gotoBack(null);
		}
	}
    /**
     * Sends the user's id, phone and email from the base activity, together with the article id
     * and text. The server's reply reaches AddCommentHandler as a message, and a failure goes to
     * timeOut.
     */
    public void addComment(String comment) {
		final Map<String,String> commentMap = new HashMap<String,String>();
		commentMap.put("userId", getUserID());
		commentMap.put("phone",getPhone());
		commentMap.put("email",getEmail());
		commentMap.put("inforId", inforId);
		commentMap.put("comment", comment);

		new Thread(new Runnable() {
			@Override
			public void run(){
				RequestQueue mQueue = mainApp.getRequestQueue();
				try {
					VolleyRequest  request = new VolleyRequest(Request.Method.POST, "ProfessionalComment!addComment.action", commentMap,
							new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							Message msg=new Message();
							Bundle data=new Bundle();
							data.putString("result", response.toString());
							msg.setData(data);
							addCommentHandler.sendMessage(msg);
						}
					},  new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							timeOut(ProfessionalCommentActivity.this);
							Log.e("TAG", error.getMessage(), error);
						}
					});
					mQueue.add(request);
				} catch (Exception e) { 
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Created while the activity is constructed, so it handles messages on the thread that builds
	 * the activity; the Volley callbacks reach the views through it.
	 */
	CommentHandler commentHandler=new CommentHandler();
	
    class CommentHandler extends Handler{
	    	@Override
	    	public void handleMessage(Message msg){
	    		// Hidden first and shown again at the end only if no comments are held, so the
	    		// empty notice reflects the list after this reply.
	    		TextView noCommentTv=(TextView) findViewById(R.id.noComment);
	    		noCommentTv.setVisibility(View.GONE);
	    		Bundle bundle=msg.getData();
	    		String info=bundle.getString("info");
	    		int page=bundle.getInt("page");
        		try {
					JSONObject json = new JSONObject(info);
					String code=json.getString("code");
					if(code.equals("0")){
						JSONObject datasJson=json.getJSONObject("datas");
						int pageCount=datasJson.getInt("pageCount");
						JSONArray array=datasJson.getJSONArray("list");
						listView.showHeader();
		            	// Example: with pageCount 3, pages 1 and 2 keep the footer for load-more,
		            	// and page 3 hides it.
		            	if(page<pageCount){
		            		listView.showFooter();
		            	}else{
		            		listView.hideFooter();
		            	}
						int len=array.length();
						// An empty page leaves the held comments and the count label untouched.
						if(len>0){
							// The label shows the total: the count passed in, plus the comments
							// posted here.
							commentCountTV.setText(commentCount+getResources().getString(R.string.comment));
							if (page == 1) {
								professionalComments.clear();
							}
							for(int i=0;i<len;i++){
								JSONObject commentJson=array.getJSONObject(i);
								ProfessionalComment professionalComment=new ProfessionalComment();
								professionalComment.setComment(commentJson.getString("comment"));
								professionalComment.setPhone(commentJson.getString("phone"));
								String createDate=commentJson.getString("createDate");
								// An empty createDate leaves the date unset instead of failing the
								// parse.
								if(!createDate.equals("")){
									professionalComment.setCreateDate(simpleDateFormat.parse(createDate));
								}
								professionalComments.add(professionalComment);
							}
							doDatas(professionalComments);
						}
					}
					// Also reached when code is not "0", so a failed first load with nothing held
					// shows the empty notice. Tapping that notice focuses the editor and opens the
					// keyboard.
					if(professionalComments.size()==0){
						noCommentTv.setVisibility(View.VISIBLE);
						noCommentTv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								commentEt.requestFocus();
								showKeyboard();
							}
						});
					}
					endRequest();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
    }
    
    AddCommentHandler addCommentHandler=new AddCommentHandler();
    
    class AddCommentHandler extends Handler{
    	@Override
    	public void handleMessage(Message msg){
    		Bundle bundle=msg.getData();
    		try {
    			JSONObject json = new JSONObject(bundle.getString("result"));
    			boolean result=json.getBoolean("result");
    			// The reply's "result" boolean decides the outcome; a missing key lands in the
    			// JSONException catch with no message to the user.
    			if(result){
    			Toast.makeText(ProfessionalCommentActivity.this, getResources().getString(R.string.comment_success), Toast.LENGTH_SHORT).show();
    			// Raised before the reload so that CommentHandler writes the new total into the
    			// label when the reloaded page is non-empty.
    			commentCount++;
    			getData(query);
    			// Emptying the editor triggers afterTextChanged, which turns the button back into
    			// the return-to-article action.
    			commentEt.setText("");
    			InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(commentEt.getWindowToken(), 0);
    			 }else{
    				Toast.makeText(ProfessionalCommentActivity.this, getResources().getString(R.string.comment_fail), Toast.LENGTH_SHORT).show();
    			} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    }
    
	private void goToWeb(String webUrl){
		if (webUrl == null || webUrl.equals("")) {
			return;
		}
		// Requires an http, https, ftp or file scheme followed by "://". The last character must
		// come from a narrower set that excludes ".", ",", "?", "!", ":" and ";", so an address
		// ending in a period fails.
		String regex = "^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
		Pattern patt = Pattern.compile(regex);
		Matcher matcher = patt.matcher(webUrl);
		boolean isMatch = matcher.matches();		
		if(isMatch){
			Uri uri = Uri.parse(webUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		   startActivity(intent);
		} else{
			// A non-matching value is reported with the value itself placed before the message,
			// using the application context.
			Toast.makeText(mainApp, webUrl+getResources().getString(R.string.tip_url_error), Toast.LENGTH_SHORT).show();
		}
	}
	
}
