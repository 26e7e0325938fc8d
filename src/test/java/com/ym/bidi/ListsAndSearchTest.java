/*
 * Drives the bid and policy tab lists of MainActivity under Robolectric. The tests tap the footer
 * to load more pages, narrow the lists with drop-down filters and a date range, and reset them by
 * pulling down. They also check lists built from pages already seen while offline, the login gate
 * before a detail screen, and the search screens that feed these lists. Every test begins with
 * start, which stores the activity in main; tab, shown and searchFromTab all read main, so they
 * may only run after start. Loads complete later than the taps that cause them, so counts are
 * checked through waitRows and waitFor rather than read at once.
 */
package com.ym.bidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ym.bidi.activities.BidiContentActivity;
import com.ym.bidi.activities.HistorySearchActivity;
import com.ym.bidi.activities.HomeSearchListActivity;
import com.ym.bidi.activities.LoginActivity;
import com.ym.bidi.activities.MainActivity;
import com.ym.bidi.activities.ProfessionalContentActivity;
import com.ym.bidi.common.GetAllType;
import com.ym.bidi.fragment.BidiFragment;
import com.ym.bidi.fragment.HomeFragment;
import com.ym.bidi.fragment.NavigationFragment;
import com.ym.bidi.fragment.PiFragment;
import com.ym.bidi.services.DBService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListsAndSearchTest extends TestSupport {

	/**
	 * Set by start and replaced on every call to it, so after searchFromTab it refers to the newly
	 * built activity, not the first one.
	 */
	private MainActivity main;

	@Before
	public void loadTypeLists() {
		// Each test starts DBService and then blocks until GetAllType reports three article types,
		// so every test begins with those stored types present.
		Robolectric.buildService(DBService.class).create().startCommand(0, 1);
		waitFor(() -> new GetAllType(context()).getArticleType().size() == 3);
	}

	@Test
	public void bidTabPagesFiltersAndRefreshes() throws Exception {
		View f = start(null, R.id.bidi_lyt, BidiFragment.class);
		ListView lv = f.findViewById(R.id.xListView);
		// The unfiltered first page holds 15 rows.
		waitRows(lv, 15);
		// Recorded before any paging so the assertion after the third page shows that loading more
		// pages leaves what dispatchers() reports unchanged.
		int threads = dispatchers();
		// Run while the list is on its first page, because failMore expects exactly 15 rows after
		// its failed load.
		failMore(lv);
		shadowOf(Looper.getMainLooper()).idle();
		// Once the main looper is idle, the header row (child 0) has collapsed to zero height, and
		// the first data row starts just one divider below it.
		assertEquals(0, lv.getChildAt(0).getHeight());
		assertEquals(lv.getDividerHeight(), lv.getChildAt(1).getTop());
		List<String> first = titles(lv);
		// Position 1 is asked for because position 0 of the adapter is the header.
		View row = lv.getAdapter().getView(1, null, lv);
		// The regex needs a two-character tag in 【】 followed by the same two characters again: a
		// title of the form 【ab】ab… passes, while 【ab】cd… fails.
		assertTrue(text(row, R.id.title_tv).matches("【(..)】\\1.+"));
		for (int id : new int[] { R.id.summary_tv, R.id.release_date_tv, R.id.click_rate_tv, R.id.comment_count_tv }) {
			assertTrue(text(row, id).length() > 0);
		}
		// Paging adds 15 then 3 rows: 15 → 30 → 33. A fourth tap adds nothing, and the tip then
		// reads 3/3.
		more(lv);
		waitRows(lv, 30);
		more(lv);
		waitRows(lv, 33);
		more(lv);
		assertEquals("3/3", text(f, R.id.tips_tv));
		assertEquals(threads, dispatchers());

		// Picking item 1 of the region list sets that label and reloads page 1, with 15 rows and
		// the page tip hidden; one more page adds 5 rows (15 → 20), and the tip then reads 2/2.
		pick(f, R.id.region_ryt, R.id.region_lv, 1);
		assertEquals("广东", text(f, R.id.region_tv));
		waitRows(lv, 15);
		assertEquals(View.GONE, f.findViewById(R.id.tips_tv).getVisibility());
		more(lv);
		waitRows(lv, 20);
		assertTrue(titles(lv).stream().allMatch(t -> t.startsWith("【广东】")));
		more(lv);
		assertEquals("2/2", text(f, R.id.tips_tv));
		// Picking the same region a second time clears the filter, so the label reverts to its
		// placeholder and the unfiltered first page returns unchanged.
		pick(f, R.id.region_ryt, R.id.region_lv, 1);
		assertEquals(context().getString(R.string.title_select_region), text(f, R.id.region_tv));
		waitRows(lv, 15);
		assertEquals(first, titles(lv));

		// The two filters combine: the bid type alone gives 12 rows, and adding the info type
		// narrows them to 6.
		pick(f, R.id.bidi_ryt, R.id.select_bidi_lv, 0);
		assertEquals("招标公告", text(f, R.id.bidi_select_tv));
		waitRows(lv, 12);
		pick(f, R.id.info_ryt, R.id.info_lv, 0);
		assertEquals("工程", text(f, R.id.info_tv));
		waitRows(lv, 6);
		// A pull-down resets both filters to their placeholders and reloads the unfiltered first
		// page.
		pullDown(lv);
		waitRows(lv, 15);
		assertEquals(first, titles(lv));
		assertEquals(context().getString(R.string.title_select_bidi), text(f, R.id.bidi_select_tv));
		assertEquals(context().getString(R.string.title_infor_type), text(f, R.id.info_tv));
	}

	@Test
	public void policyTabPagesFiltersAndDateRange() throws Exception {
		// tab needs main, so the bid tab is started first and the policy tab is opened from it.
		start(null, R.id.bidi_lyt, BidiFragment.class);
		View f = tab(R.id.pi_lyt, PiFragment.class);
		ListView lv = f.findViewById(R.id.pi_xlistview);
		waitRows(lv, 15);
		int threads = dispatchers();
		List<String> first = titles(lv);
		// Every policy title starts with one of the three article categories in 【】.
		assertTrue(first.get(0).matches("【(法律法规|政策解读|行业动态)】.+"));
		failMore(lv);
		// With two pages, 15 + 12 = 27 rows, and the tip reads 2/2.
		more(lv);
		waitRows(lv, 27);
		more(lv);
		assertEquals("2/2", text(f, R.id.tips_tv));
		assertEquals(threads, dispatchers());

		pick(f, R.id.pi_select_province_ryt, R.id.pi_select_province_lv, 1);
		assertEquals("广东", text(f, R.id.pi_select_province_tv));
		waitRows(lv, 15);
		more(lv);
		waitRows(lv, 18);
		// While the province filter stays active, the article filter narrows the list to 6 rows;
		// picking it again clears only the article filter, which brings back the 15-row province
		// page.
		pick(f, R.id.pi_select_article_ryt, R.id.pi_select_article_lv, 0);
		assertEquals("法律法规", text(f, R.id.pi_select_article_tv));
		waitRows(lv, 6);
		pick(f, R.id.pi_select_article_ryt, R.id.pi_select_article_lv, 0);
		assertEquals(context().getString(R.string.title_article_type), text(f, R.id.pi_select_article_tv));
		waitRows(lv, 15);

		LocalDate today = LocalDate.now();
		// A range from two days ago to today gives 3 rows. Reversing the range shows the date
		// error toast and leaves those 3 rows in place. Clear then drops the range entirely.
		dates(f, today.minusDays(2), today, R.id.btn_apply);
		waitRows(lv, 3);
		dates(f, today, today.minusDays(2), R.id.btn_apply);
		settle(300);
		assertEquals(context().getString(R.string.tip_date_picker_error), ShadowToast.getTextOfLatestToast());
		assertEquals(3, rows(lv));
		dates(f, today, today, R.id.btn_clear);
		waitRows(lv, 15);
		// A pull-down also clears the province filter; the reload ends later, so the unfiltered
		// titles are awaited rather than read at once.
		pullDown(lv);
		waitFor(() -> first.equals(titles(lv)));
		assertEquals(context().getString(R.string.title_select_region), text(f, R.id.pi_select_province_tv));
	}

	@Test
	public void tappingARowNeedsLoginThenOpensThatDetail() {
		ListView bids = start(null, R.id.bidi_lyt, BidiFragment.class).findViewById(R.id.xListView);
		ListView pis = tab(R.id.pi_lyt, PiFragment.class).findViewById(R.id.pi_xlistview);
		waitRows(bids, 15);
		waitRows(pis, 15);
		for (ListView lv : new ListView[] { bids, pis }) {
			// Clicks position 3 with id 2. With no stored upcId, every list sends the user to
			// LoginActivity instead of a detail screen.
			lv.performItemClick(null, 3, 2);
			assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
		}
		// Storing upcId and lastLoginValue is enough for the same taps to open details, each
		// carrying the id of the item at the position that was clicked.
		userMessage().edit().putString("upcId", "1").putString("lastLoginValue", "t").commit();
		bids.performItemClick(null, 3, 2);
		assertOpens(next(), BidiContentActivity.class, row(bids, 3).get("id"));
		pis.performItemClick(null, 3, 2);
		assertOpens(next(), ProfessionalContentActivity.class, row(pis, 3).get("id"));
	}

	@Test
	public void homeSearchSavesWordsAndListsBothKinds() {
		start(null, R.id.home_lyt, HomeFragment.class);
		// The home search bar opens HistorySearchActivity, and entering a word then leads to
		// HomeSearchListActivity with the word in searchValue.
		main.findViewById(R.id.search_lyt).performClick();
		Intent toHistory = next();
		HistorySearchActivity history = Robolectric.buildActivity(HistorySearchActivity.class, toHistory).setup().get();
		enter(history, "广东");
		Intent toResults = next();
		assertEquals(HomeSearchListActivity.class.getName(), toResults.getComponent().getClassName());
		assertEquals("广东", toResults.getStringExtra("searchValue"));
		// 广东 is entered twice, yet the rebuilt history holds only two words, with 道路 second; a
		// repeated word is therefore not stored twice.
		enter(history, "道路");
		enter(history, "广东");
		history = Robolectric.buildActivity(HistorySearchActivity.class, toHistory).setup().get();
		ListAdapter words = ((AutoCompleteTextView) history.findViewById(R.id.search_tv)).getAdapter();
		assertEquals(2, words.getCount());
		assertEquals("道路", words.getItem(1));

		HomeSearchListActivity results = Robolectric.buildActivity(HomeSearchListActivity.class, toResults).setup().get();
		ListView lv = results.findViewById(R.id.home_search_lv);
		waitRows(lv, 15);
		// This list pages by scrolling to its end instead of through a footer tap: 15 → 30 → 38
		// rows, after which the tip reads 3/3.
		for (int n : new int[] { 30, 38 }) {
			scrollToEnd(lv);
			waitRows(lv, n);
		}
		scrollToEnd(lv);
		assertEquals("3/3", text(results.findViewById(android.R.id.content), R.id.tips_tv));
		// Finds the first row of each type and taps it: type 1 opens BidiContentActivity and type
		// 2 opens ProfessionalContentActivity, each with that row's id. The loop expects both
		// types to be present among the loaded rows.
		for (String kind : new String[] { "1", "2" }) {
			int i = 0;
			while (!kind.equals(row(lv, i).get("type"))) {
				i++;
			}
			lv.performItemClick(null, i, i);
			assertOpens(next(), kind.equals("1") ? BidiContentActivity.class : ProfessionalContentActivity.class, row(lv, i).get("id"));
		}
	}

	@Test
	public void tabSearchOpensThatTabFilteredByTheWord() {
		start(null, R.id.bidi_lyt, BidiFragment.class);
		// The tab's search menu item starts a fresh MainActivity on that tab, filtered by the
		// word: 8 bid rows and 9 policy rows, each title containing the word.
		ListView bids = searchFromTab(R.id.bidi_lyt, "道路", BidiFragment.class).findViewById(R.id.xListView);
		waitRows(bids, 8);
		assertTrue(titles(bids).stream().allMatch(t -> t.contains("道路")));
		ListView pis = searchFromTab(R.id.pi_lyt, "政策解读", PiFragment.class).findViewById(R.id.pi_xlistview);
		waitRows(pis, 9);
		assertTrue(titles(pis).stream().allMatch(t -> t.contains("政策解读")));
	}

	@Test
	public void offlineListsUseSeenPagesAndReloadRetries() {
		View f = start(null, R.id.bidi_lyt, BidiFragment.class);
		ListView lv = f.findViewById(R.id.xListView);
		// After the round, 33 bid rows are loaded: the online load at its end adds the third page
		// to the 30 rows served from cache.
		offlineRound(f, lv, R.id.region_ryt, R.id.region_lv, 30);
		waitRows(lv, 33);
		reloadRound(f, lv, R.id.region_ryt, R.id.region_lv, R.id.reload);

		f = tab(R.id.pi_lyt, PiFragment.class);
		lv = f.findViewById(R.id.pi_xlistview);
		offlineRound(f, lv, R.id.pi_select_province_ryt, R.id.pi_select_province_lv, 27);
		assertEquals("2/2", text(f, R.id.tips_tv));
		reloadRound(f, lv, R.id.pi_select_province_ryt, R.id.pi_select_province_lv, R.id.pi_reload);
	}

	@Test
	public void tabOpenedAfterAnotherUsesItsOwnViews() {
		start(null, R.id.bidi_lyt, BidiFragment.class);
		View nav = tab(R.id.navigate_lyt, NavigationFragment.class);
		// The navigation tab has a region_tv of its own, and tapping it must show the province
		// list that belongs to that tab.
		nav.findViewById(R.id.region_tv).performClick();
		assertEquals(View.VISIBLE, nav.findViewById(R.id.org_select_province_lv).getVisibility());
	}

	/** Pages seen online, a filtered page 1, then offline: refresh and paging from the cache, then online again. */
	private void offlineRound(View f, ListView lv, int bar, int list, int seen) {
		waitRows(lv, 15);
		List<String> first = titles(lv);
		more(lv);
		waitRows(lv, seen);
		pick(f, bar, list, 1);
		waitRows(lv, 15);
		// Offline, a pull-down brings back the unfiltered first page seen earlier and shows the
		// network error toast. Further page loads then stop at the rows already seen and never go
		// past them.
		setOnline(false);
		pullDown(lv);
		assertEquals(first, titles(lv));
		assertEquals(context().getString(R.string.netWorkError), ShadowToast.getTextOfLatestToast());
		more(lv);
		assertEquals(seen, rows(lv));
		more(lv);
		assertEquals(seen, rows(lv));
		// The extra settle gives the online page load time to start before the caller goes on.
		setOnline(true);
		more(lv);
		settle(300);
	}

	/**
	 * Offline, a filter shows the reload prompt; online, another filter loads and hides it and the page tip, tapping
	 * it loads the filtered list, and pull-down works again.
	 */
	private void reloadRound(View f, ListView lv, int bar, int list, int reload) {
		setOnline(false);
		// Item 2 is picked while offline, and item 0 while online, so the two picks differ and the
		// second one is always a real change.
		pick(f, bar, list, 2);
		assertEquals(View.VISIBLE, f.findViewById(reload).getVisibility());
		setOnline(true);
		pick(f, bar, list, 0);
		waitFor(() -> rows(lv) > 0 && titles(lv).stream().allMatch(t -> t.contains("北京")));
		assertEquals(View.GONE, f.findViewById(reload).getVisibility());
		assertEquals(View.GONE, f.findViewById(R.id.tips_tv).getVisibility());
		setOnline(false);
		pick(f, bar, list, 1);
		assertEquals(View.VISIBLE, f.findViewById(reload).getVisibility());
		setOnline(true);
		// Tapping the reload prompt once back online loads the filtered first page and hides the
		// prompt.
		f.findViewById(reload).performClick();
		waitRows(lv, 15);
		assertEquals(View.GONE, f.findViewById(reload).getVisibility());
		pullDown(lv);
		// The pull-down must bring back titles from outside the 广东 filter.
		waitFor(() -> titles(lv).stream().anyMatch(t -> !t.contains("广东")));
	}

	/**
	 * intent may be null, which is the plain launch; searchFromTab passes the intent that the
	 * search screen produced.
	 */
	private View start(Intent intent, int tabId, Class<? extends Fragment> c) {
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		return tab(tabId, c);
	}

	private View tab(int tabId, Class<? extends Fragment> c) {
		// The tab bar is taken to be child 1 of the content view's first child, and each tab is
		// found there by its id.
		ViewGroup root = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) root.getChildAt(1)).findViewById(tabId).performClick();
		// The fragment appears after the click, so this waits until a visible instance with a view
		// exists.
		waitFor(() -> shown(c) != null);
		return shown(c).getView();
	}

	private Fragment shown(Class<? extends Fragment> c) {
		for (Fragment f : main.getFragmentManager().getFragments()) {
			// Hidden instances of the same class are skipped, so only the fragment for the current
			// tab is returned; it is null until one is shown.
			if (c.isInstance(f) && !f.isHidden() && f.getView() != null) {
				return f;
			}
		}
		return null;
	}

	private View searchFromTab(int tabId, String word, Class<? extends Fragment> c) {
		tab(tabId, c);
		shadowOf(main).clickMenuItem(R.id.search);
		HistorySearchActivity history = Robolectric.buildActivity(HistorySearchActivity.class, next()).setup().get();
		enter(history, word);
		return start(next(), tabId, c);
	}

	private static void enter(HistorySearchActivity a, String word) {
		TextView tv = a.findViewById(R.id.search_tv);
		tv.setText(word);
		// Only ACTION_DOWN of Enter is sent, and that is enough to submit the search.
		tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	private static void dates(View f, LocalDate from, LocalDate to, int button) {
		f.findViewById(R.id.pi_date_ryt).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((DatePicker) d.findViewById(R.id.startDatePicker)).updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
		((DatePicker) d.findViewById(R.id.endDatePicker)).updateDate(to.getYear(), to.getMonthValue() - 1, to.getDayOfMonth());
		d.findViewById(button).performClick();
	}

	private static void pick(View f, int bar, int list, int index) {
		f.findViewById(bar).performClick();
		ListView lv = f.findViewById(list);
		// The drop-down must be visible after its bar is tapped; the item is then clicked with its
		// index serving as both position and id.
		assertEquals(View.VISIBLE, lv.getVisibility());
		lv.performItemClick(null, index, index);
	}

	/** Load more while the server can't be reached: the error is shown and no rows are added. */
	private static void failMore(ListView lv) throws Exception {
		// The server address is restored afterwards, so later loads in the same test can reach it
		// again.
		pointAtNothing();
		more(lv);
		waitFor(() -> ShadowToast.showedToast(context().getString(R.string.netWorkError)));
		assertEquals(15, rows(lv));
		pointAt(server.port());
	}

	private static void more(ListView lv) {
		// The footer is the last adapter item; a fresh view is built for it, and the click goes to
		// its list_footer_content.
		lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).findViewById(R.id.list_footer_content).performClick();
	}

	/** A finger pulls the list down in steps, as a device reports it: the list scrolls to its top, then the header grows. */
	private static void pullDown(ListView lv) {
		long t = SystemClock.uptimeMillis();
		// All four events share one timestamp, and the finger moves from y 10 to 100 to 600 before
		// it lifts at 600.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		int[] y = { 10, 100, 600, 600 };
		for (int i = 0; i < 4; i++) {
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 10, y[i], 0));
		}
	}

	private static void scrollToEnd(ListView lv) {
		// count - 2 skips the footer and selects the last data row; the looper then runs for 100
		// ms so the scroll can take effect.
		lv.setSelection(lv.getAdapter().getCount() - 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void waitRows(ListView lv, int n) {
		// Also requires the list to be visible, so a hidden list that happens to hold the right
		// count does not pass.
		waitFor(() -> rows(lv) == n && lv.getVisibility() == View.VISIBLE);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> row(ListView lv, int position) {
		// Items are cast to maps of strings, so only data positions may be passed, never header or
		// footer positions.
		return (Map<String, String>) lv.getAdapter().getItem(position);
	}

	private static List<String> titles(ListView lv) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < rows(lv); i++) {
			// Data rows come after the headers, so row i is read at i plus the header count.
			titles.add(row(lv, i + lv.getHeaderViewsCount()).get("title"));
		}
		return titles;
	}
}
