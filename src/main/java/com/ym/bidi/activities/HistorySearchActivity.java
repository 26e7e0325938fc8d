/*
 * Search entry screen that offers earlier searches as suggestions and sends a new query to the
 * screen for the tab that opened it. History is one comma-joined string under "searchValue" in the
 * "BIDI_searchHistory" preferences. showHistorySearchValueList reads it into the suggestion list,
 * and saveSearchValue appends to it. Pressing Enter searches and then saves the text. Picking a
 * suggestion only searches. gotoSearch maps tabValue to the target screen.
 */
package com.ym.bidi.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.ym.bidi.R;

public class HistorySearchActivity extends AbstractActivity implements
		View.OnClickListener, View.OnKeyListener {
	
	private AutoCompleteTextView searchTv;
	private TextView cancelTv;
	private String searchValue;
	/**
	 * Taken from the "bundleID" bundle and used by gotoSearch to pick the target; only "0", "1"
	 * and "2" select one.
	 */
	private String tabValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_history_search);
		searchTv = (AutoCompleteTextView) findViewById(R.id.search_tv);
		cancelTv = (TextView) findViewById(R.id.cancel_tv);
		searchTv.setOnKeyListener(this);
		cancelTv.setOnClickListener(this);
		Intent intent = getIntent();
		Bundle bundle = intent.getBundleExtra("bundleID");
		// Requires the "bundleID" bundle extra; without it, bundle is null and this line fails.
		tabValue = bundle.getString("tabValue");
		showHistorySearchValueList();
	}
	
	private void showHistorySearchValueList() {
		SharedPreferences sp = getSharedPreferences("BIDI_searchHistory",
				MODE_PRIVATE);
		// An empty or absent history sets no adapter or listeners, so the field has no suggestions
		// and no drop-down on focus.
		String value = sp.getString("searchValue", "");
		if (!"".equals(value)) {
			// Entries are split on commas, so a saved search that itself contains a comma shows up
			// as separate suggestions.
			String[] valueArray = value.split(",");
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.list_item, valueArray);
			searchTv.setAdapter(adapter);
			// 从输入第一个字符开始就开始提示
			searchTv.setThreshold(1);
			// Focusing the field opens the drop-down at once at full display width, so history is
			// visible before anything is typed.
			searchTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// 设置弹出下拉自动完成列表的宽度
					if (hasFocus) {
						WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
						AutoCompleteTextView view = (AutoCompleteTextView) v;
						view.setDropDownWidth(wm.getDefaultDisplay().getWidth());
						view.showDropDown();

					}
				}
			});
			// A picked suggestion is already in history, so only gotoSearch is called here.
			searchTv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String searchValue = ((TextView) view).getText().toString();
					gotoSearch(searchValue);
				}

			});
		}
	}
	
	/**
	 * "0" opens HomeSearchListActivity. "1" and "2" open MainActivity and pass the same tabValue
	 * back so it shows that tab. The query always travels as the "searchValue" extra.
	 */
	private void gotoSearch(String searchValue) {
		Intent intent = new Intent();
		if (tabValue.equals("0")) {
			intent.setClass(HistorySearchActivity.this, HomeSearchListActivity.class);
		} else if (tabValue.equals("1")) {
			intent.setClass(HistorySearchActivity.this, MainActivity.class);
			intent.putExtra("tabValue", "1");
		} else if (tabValue.equals("2")) {
			intent.setClass(HistorySearchActivity.this, MainActivity.class);
			intent.putExtra("tabValue", "2");
		}
		intent.putExtra("searchValue", searchValue);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_tv:
			finish();
			break;
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Acts only on the Enter key-down event, so the matching key-up does not trigger a second
		// search.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_ENTER) {
			hideKeyboard();
			searchValue = searchTv.getText().toString();
			gotoSearch(searchValue);
			// Saving comes after navigation, and empty text still navigates but is never stored.
			saveSearchValue(searchValue);
		}
		// Returning false leaves the event unconsumed, so the view still handles the key as
		// normal.
		return false;
	}
	
	/**
	 * Appends only new, non-empty values, keeping insertion order. For example, with "a,b" stored,
	 * saving "c" gives "a,b,c", while saving "b" leaves it unchanged because of the exact-match
	 * duplicate check.
	 */
	private void saveSearchValue(String searchValue) {
		if (!"".equals(searchValue) && searchValue != null) {
			SharedPreferences sp = getSharedPreferences("BIDI_searchHistory",
					MODE_PRIVATE);
			String value = sp.getString("searchValue", "");
			if (!"".equals(value)) {
				String[] valueArray = value.split(",");
				for (int i = 0; i < valueArray.length; i++) {
					if (valueArray[i].equals(searchValue)) {
						return;
					}
				}
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("searchValue", value + "," + searchValue);
				editor.commit();
			} else {
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("searchValue", searchValue);
				editor.commit();
			}
		}
	}
}
