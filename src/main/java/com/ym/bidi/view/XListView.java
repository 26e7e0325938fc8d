/*
 * A ListView with a pull-to-refresh header and a load-more footer, both driven from its own
 * onTouchEvent. Vertical finger movement is damped by RATIO. A downward drag at the top stretches
 * the header, and releasing past a 60dp threshold calls onRefresh. An upward drag with the last
 * row visible builds a footer pull, and releasing past the same threshold calls onLoadMore;
 * tapping the footer also calls it. Loading more also needs setPullLoadEnable(true) and a footer
 * that is not hidden. The refreshing and loading flags block a second request until the owner
 * calls stopRefresh, or stopLoadMore or showFooter.
 */
package com.ym.bidi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ym.bidi.R;

/**
 * ListView with a pull-down header that refreshes and a footer that loads more, by pulling up at
 * the bottom or by tapping it.
 */
public class XListView extends ListView {

	public interface IListListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Finger travel is divided by this value; a 90px drag moves the header by 50px.
	 */
	private static final float RATIO = 1.8f;

	private IListListener listListener;
	private LinearLayout headerView;
	private View headerArrow;
	private View headerProgress;
	private TextView headerHint;
	private TextView headerTime;
	private View footerContent;
	private View footerProgress;
	private TextView footerHint;
	/**
	 * Shared trigger distance for the header and the footer, in pixels: 60dp, which is 180px at
	 * density 3.0.
	 */
	private int threshold;
	/**
	 * -1 means no reference point yet; it is reset on every release or cancel.
	 */
	private float lastY = -1;
	/**
	 * Mirrors the height last set on the header content and never goes below 0.
	 */
	private int headerHeight = 0;
	/**
	 * Damped upward pull built up while at the bottom, in pixels; cleared on every release.
	 */
	private int footerPull = 0;
	/**
	 * Set by showHeader and hideHeader; while false, drags never stretch the header.
	 */
	private boolean headerEnable = true;
	/**
	 * Set by showFooter and hideFooter; loading more needs both this and pullLoadEnable.
	 */
	private boolean footerEnable = true;
	private boolean pullLoadEnable = false;
	/**
	 * These two flags only decide whether the progress bars appear while a refresh or a load is
	 * running.
	 */
	private boolean topNotFinish = true;
	private boolean bottomNotFinish = true;
	private boolean refreshing = false;
	private boolean loading = false;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
		LayoutInflater inflater = LayoutInflater.from(context);
		headerView = new LinearLayout(context);
		// Bottom gravity keeps the header content anchored to the lower edge, so it is revealed
		// from below as the container grows.
		headerView.setGravity(Gravity.BOTTOM);
		View header = inflater.inflate(R.layout.list_header, headerView, false);
		headerView.addView(header);
		headerView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		headerArrow = header.findViewById(R.id.list_header_arrow);
		headerProgress = header.findViewById(R.id.list_header_progressbar);
		headerHint = (TextView) header.findViewById(R.id.list_header_hint_textview);
		headerTime = (TextView) header.findViewById(R.id.list_header_time);
		// As the first header, position 0 is this container, so a first visible position of 0
		// means the list is at its top.
		addHeaderView(headerView, null, false);

		View footer = inflater.inflate(R.layout.list_footer, this, false);
		footerContent = footer.findViewById(R.id.list_footer_content);
		footerProgress = footer.findViewById(R.id.list_footer_progressbar);
		footerHint = (TextView) footer.findViewById(R.id.list_footer_hint_textview);
		footerContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		// The footer content stays hidden until setPullLoadEnable(true).
		footerContent.setVisibility(View.GONE);
		// Starts collapsed, with the idle arrow and the normal hints.
		setHeaderHeight(0);
		setHeaderState(false);
		setFooterState(false);
	}

	public void setListListener(IListListener listener) {
		listListener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		// The footer is visible only while both pullLoadEnable and footerEnable are true.
		footerContent.setVisibility(enable && footerEnable ? View.VISIBLE : View.GONE);
	}

	public void showHeader() {
		headerEnable = true;
	}

	public void hideHeader() {
		headerEnable = false;
		// Also collapses a header that is partly pulled, because no further move will shrink it.
		setHeaderHeight(0);
	}

	public void showFooter() {
		footerEnable = true;
		// Callers show the footer again once a page has come and more remain: loading is over.
		stopLoadMore();
		footerContent.setVisibility(pullLoadEnable ? View.VISIBLE : View.GONE);
	}

	public void hideFooter() {
		footerEnable = false;
		footerContent.setVisibility(View.GONE);
	}

	public void setTopNotFinish(boolean show) {
		topNotFinish = show;
		// The progress bar changes immediately only while a refresh is running; otherwise the flag
		// is read at the next startRefresh.
		if (refreshing) {
			headerProgress.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	public void setBottomNotFinish(boolean show) {
		bottomNotFinish = show;
		if (loading) {
			footerProgress.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	public void setRefreshTime(String time) {
		headerTime.setText(getResources().getString(R.string.header_last_time) + time);
	}

	/**
	 * Collapses the header and restores the arrow and normal hint; the time text set by
	 * setRefreshTime is kept.
	 */
	public void stopRefresh() {
		refreshing = false;
		setHeaderHeight(0);
		setHeaderState(false);
	}

	public void stopLoadMore() {
		loading = false;
		footerPull = 0;
		setFooterState(false);
	}

	private boolean canLoadMore() {
		return pullLoadEnable && footerEnable && !loading;
	}

	private void startLoadMore() {
		// Returns silently, so a second tap or pull during a load sends no second onLoadMore.
		if (!canLoadMore()) {
			return;
		}
		loading = true;
		footerHint.setText(R.string.header_hint_loading);
		footerProgress.setVisibility(bottomNotFinish ? View.VISIBLE : View.GONE);
		if (listListener != null) {
			listListener.onLoadMore();
		}
	}

	private void startRefresh() {
		refreshing = true;
		// The header is held open at exactly the threshold height until stopRefresh.
		setHeaderHeight(threshold);
		headerArrow.setVisibility(View.GONE);
		headerHint.setText(R.string.header_hint_loading);
		headerProgress.setVisibility(topNotFinish ? View.VISIBLE : View.GONE);
		if (listListener != null) {
			listListener.onRefresh();
		}
	}

	private void setHeaderHeight(int height) {
		// Clamped at 0, so an upward drag while the header is open can only shrink it to
		// collapsed.
		headerHeight = height < 0 ? 0 : height;
		// The list measures a header of height 0 as wrap content, so the height is set on the
		// view inside it.
		View header = headerView.getChildAt(0);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) header.getLayoutParams();
		lp.height = headerHeight;
		header.setLayoutParams(lp);
	}

	private void setHeaderState(boolean ready) {
		headerArrow.setVisibility(View.VISIBLE);
		headerProgress.setVisibility(View.GONE);
		headerHint.setText(ready ? R.string.header_hint_ready : R.string.header_hint_normal);
	}

	private void setFooterState(boolean ready) {
		footerProgress.setVisibility(View.GONE);
		footerHint.setText(ready ? R.string.footer_hint_ready : R.string.footer_hint_normal);
	}

	private boolean atBottom() {
		// getCount includes the header and footer rows, so this is true once the footer row is at
		// least partly visible.
		return getCount() > 0 && getLastVisiblePosition() == getCount() - 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// When the down event was missed, the first move only sets the reference, so its delta
			// is 0.
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			// Positive for downward movement and negative for upward.
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header branch comes first. It needs the list at the top, no refresh running, and
			// either a header already open or a downward move. For example, a header at 100px with
			// an upward 36px move becomes 100 + (-20) = 80px.
			if (headerEnable && !refreshing && getFirstVisiblePosition() == 0
					&& (headerHeight > 0 || deltaY > 0)) {
				setHeaderHeight(headerHeight + (int) (deltaY / RATIO));
				setHeaderState(headerHeight > threshold);
			} else if (canLoadMore() && atBottom() && (footerPull > 0 || deltaY < 0)) {
				footerPull = Math.max(0, footerPull - (int) (deltaY / RATIO));
				setFooterState(footerPull > threshold);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			// While refreshing, the header is left as it is; otherwise it either starts a refresh
			// or snaps shut.
			if (headerHeight > threshold && !refreshing) {
				startRefresh();
			} else if (!refreshing) {
				setHeaderHeight(0);
				setHeaderState(false);
			}
			// The list must still be at the bottom on release; startLoadMore re-checks the enable
			// flags and the loading flag.
			if (footerPull > threshold && atBottom()) {
				startLoadMore();
			} else if (!loading) {
				setFooterState(false);
			}
			// Always cleared, so each gesture starts its footer pull from zero.
			footerPull = 0;
			break;
		}
		// The event is always passed on, so normal scrolling and item clicks keep working during
		// pulls.
		return super.onTouchEvent(ev);
	}
}
