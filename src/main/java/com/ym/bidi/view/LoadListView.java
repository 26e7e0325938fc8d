/*
 * A ListView that adds a hidden loading footer and acts as its own scroll listener. When the last
 * row comes into view and no load is running, it shows the footer and calls onLoad once. The owner
 * must call loadComplate after appending rows; that hides the footer and clears the loading flag,
 * so a later end-of-list can trigger another load.
 */
package com.ym.bidi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ym.bidi.R;

/**
 * ListView that asks its listener for more rows once its last row comes into view, showing a
 * loading footer until loadComplate.
 */
public class LoadListView extends ListView implements AbsListView.OnScrollListener {

	public interface ILoadListener {
		void onLoad();
	}

	private ILoadListener loadListener;
	private View loadLyt;
	private boolean isLoading = false;
	// Row count when onLoad was last asked, so the same end of the list asks only once.
	private int loadedTotal = -1;

	public LoadListView(Context context) {
		super(context);
		init(context);
	}

	public LoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LoadListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		View footer = LayoutInflater.from(context).inflate(R.layout.footer_layout, this, false);
		loadLyt = footer.findViewById(R.id.load_lyt);
		loadLyt.setVisibility(View.GONE);
		// The footer is added as not selectable and with no data, so taps on it do nothing.
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	public void setInterface(ILoadListener listener) {
		loadListener = listener;
	}

	public void loadComplate() {
		isLoading = false;
		loadLyt.setVisibility(View.GONE);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The method returns early in these cases: a load is already running; there is no
		// listener; only header and footer rows exist; the total equals the count at the last
		// request; or the last row is not yet visible. For example, 20 rows plus the footer make a
		// total of 21, and firstVisible 13 plus 8 visible reaches 21, which triggers a load. If no
		// rows arrive, the total stays 21 and nothing fires again.
		if (isLoading || loadListener == null
				|| totalItemCount <= getHeaderViewsCount() + getFooterViewsCount()
				|| totalItemCount == loadedTotal
				|| firstVisibleItem + visibleItemCount < totalItemCount) {
			return;
		}
		isLoading = true;
		// The count is recorded before the listener runs, so a listener that calls loadComplate
		// synchronously cannot re-trigger on the same rows.
		loadedTotal = totalItemCount;
		loadLyt.setVisibility(View.VISIBLE);
		loadListener.onLoad();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
