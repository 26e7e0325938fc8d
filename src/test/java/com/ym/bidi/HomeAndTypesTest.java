/*
 * Checks the home screen and the type dropdowns filled by DBService. The test runs DBService by
 * hand until it stops itself. The dropdowns in BidiFragment, PiFragment and NavigationFragment
 * must then list the server's types, or nothing when no server answers. Other tests compare the
 * home screen's newest items and favourite count with direct calls, including offline from the
 * cache, and check the tab switches and login prompts while logged out.
 */
package com.ym.bidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ym.bidi.activities.LoginActivity;
import com.ym.bidi.activities.MainActivity;
import com.ym.bidi.activities.WelcomeActivity;
import com.ym.bidi.common.GetAllType;
import com.ym.bidi.fragment.BidiFragment;
import com.ym.bidi.fragment.NavigationFragment;
import com.ym.bidi.fragment.PiFragment;
import com.ym.bidi.services.DBService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HomeAndTypesTest extends TestSupport {

	@Test
	public void welcomeStartsDBServiceAndTheTabsListTheStoredTypes() throws Exception {
		final WelcomeActivity w = Robolectric.setupActivity(WelcomeActivity.class);
		// WelcomeActivity only queues the service start, so the test builds DBService itself and
		// waits until it stops itself.
		waitFor(() -> shadowOf(w).peekNextStartedService() != null);
		assertEquals(DBService.class.getName(), shadowOf(w).getNextStartedService().getComponent().getClassName());
		final DBService s = Robolectric.buildService(DBService.class).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(s).isStoppedBySelf());
		JSONObject all = call("inforAppAction!getAllType");
		List<String> provinces = names(all.getJSONArray("province"));
		// Five provinces come back, and each dropdown must list exactly the server's names in the
		// same order.
		assertEquals(5, provinces.size());
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(provinces, dropdown(a, BidiFragment.class, R.id.region_ryt, R.id.region_lv));
		assertEquals(names(all.getJSONArray("bidType")), dropdown(a, BidiFragment.class, R.id.bidi_ryt, R.id.select_bidi_lv));
		assertEquals(names(all.getJSONArray("infoType")), dropdown(a, BidiFragment.class, R.id.info_ryt, R.id.info_lv));
		assertEquals(provinces, dropdown(a, PiFragment.class, R.id.pi_select_province_ryt, R.id.pi_select_province_lv));
		assertEquals(names(all.getJSONArray("articleType")),
				dropdown(a, PiFragment.class, R.id.pi_select_article_ryt, R.id.pi_select_article_lv));
		assertEquals(provinces, dropdown(a, NavigationFragment.class, R.id.region_tv, R.id.org_select_province_lv));
	}

	@Test
	public void withNoServerTheTypeListsStayEmptyAndTheDropdownsOpenEmpty() throws Exception {
		// With no server the service still stops itself, and all three GetAllType lists stay
		// empty.
		pointAtNothing();
		final DBService s = Robolectric.buildService(DBService.class).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(s).isStoppedBySelf());
		GetAllType types = new GetAllType(context());
		assertTrue(types.getProvince().isEmpty() && types.getBidType().isEmpty() && types.getArticleType().isEmpty());
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(dropdown(a, BidiFragment.class, R.id.info_ryt, R.id.info_lv).isEmpty());
		assertTrue(dropdown(a, PiFragment.class, R.id.pi_select_article_ryt, R.id.pi_select_article_lv).isEmpty());
		assertTrue(dropdown(a, NavigationFragment.class, R.id.region_tv, R.id.org_select_province_lv).isEmpty());
	}

	@Test
	public void homeShowsTheNewestItemsAndShowsThemAgainOfflineFromTheCache() throws Exception {
		// Fetched directly so the screen can be compared with the server's own newest bid and
		// policy items.
		JSONObject bid = call("inforAppAction!getNewest"), pi = call("professionalInfoAction!getNewest");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		final Activity a = c.get();
		waitFor(() -> text(a, R.id.bidi_title_tv).startsWith("【") && text(a, R.id.pi_title_tv).startsWith("【"));
		assertNewest(a, bid, pi);
		int threads = dispatchers();
		// A second home screen is built while the first is still alive; after settle(300),
		// dispatchers() must be unchanged.
		Robolectric.buildActivity(MainActivity.class).setup();
		settle(300);
		assertEquals(threads, dispatchers());
		c.pause().stop().destroy();
		// The first screen is destroyed and the network turned off, so the new screen must show
		// the same values from the cache.
		setOnline(false);
		assertNewest(Robolectric.buildActivity(MainActivity.class).setup().get(), bid, pi);
	}

	@Test
	public void loggedInHomeShowsTheFavouriteCountFromTheServer() throws Exception {
		// Only upcId is written, and that alone makes the home screen show the favourite area.
		userMessage().edit().putString("upcId", "1").commit();
		String count = call("inforAppAction!myFavoriteCount", "userId", "1").getString("count");
		final Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> a.findViewById(R.id.myfavorite_ryt).getVisibility() == View.VISIBLE);
		assertEquals("我的收藏（" + count + "）", text(a, R.id.myfavorite_count_tv));
		int threads = dispatchers();
		final Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> again.findViewById(R.id.myfavorite_ryt).getVisibility() == View.VISIBLE);
		assertEquals(threads, dispatchers());
	}

	@Test
	public void moreSwitchesTabsAndATappedBlockAsksForLoginWhenLoggedOut() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Logged out, the favourite area is hidden, and the two blocks start LoginActivity.
		assertEquals(View.GONE, a.findViewById(R.id.myfavorite_ryt).getVisibility());
		a.findViewById(R.id.bidi_lyt).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.pi_lyt).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The more links switch tabs: the matching fragment shows, the others hide, and the action
		// bar title changes.
		a.findViewById(R.id.more_bidi_lyt).performClick();
		assertShown(a, BidiFragment.class, R.string.bidi);
		// The test returns to the home tab first, because the more links sit on it.
		tab(a, R.id.home_lyt);
		a.findViewById(R.id.more_pi_lyt).performClick();
		assertShown(a, PiFragment.class, R.string.pi);
	}

	private static void assertNewest(Activity a, JSONObject bid, JSONObject pi) throws Exception {
		assertEquals("【" + bid.getString("province") + "】" + bid.getString("title"), text(a, R.id.bidi_title_tv));
		assertEquals("发布于：" + bid.getString("releaseDate"), text(a, R.id.bidi_release_date_tv));
		assertEquals(bid.getString("count") + "条最新招标信息", text(a, R.id.bidi_tv));
		assertEquals(Color.RED, ((TextView) a.findViewById(R.id.bidi_tv)).getCurrentTextColor());
		assertEquals("【" + pi.getString("type") + "】" + pi.getString("title"), text(a, R.id.pi_title_tv));
		assertEquals("发布于：" + pi.getString("releaseDate"), text(a, R.id.pi_release_date_tv));
		assertEquals(pi.getString("count") + "条最新政策解读", text(a, R.id.pi_tv));
		assertEquals(Color.RED, ((TextView) a.findViewById(R.id.pi_tv)).getCurrentTextColor());
	}

	private static void assertShown(Activity a, Class<?> type, int title) {
		// Idling the main looper runs the pending fragment transaction before the title and
		// visibility are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(title), a.getActionBar().getTitle());
		for (Fragment f : a.getFragmentManager().getFragments()) {
			// Each fragment must be visible exactly when it is of the expected type; its simple
			// name is the failure message.
			assertEquals(f.getClass().getSimpleName(), type.isInstance(f), !f.isHidden());
		}
	}

	private static void tab(Activity a, int id) {
		// Looks up the tab id in the second child of the activity's root layout, then idles the
		// looper so the switch takes effect.
		ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		root.getChildAt(1).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the fragment's tab, taps the dropdown's header and returns the names the list shows. */
	@SuppressWarnings("unchecked")
	private static List<String> dropdown(Activity a, Class<?> type, int header, int list) {
		// Any type other than the two named falls back to navigate_lyt.
		tab(a, type == BidiFragment.class ? R.id.bidi_lyt : type == PiFragment.class ? R.id.pi_lyt : R.id.navigate_lyt);
		View v = null;
		// The last fragment of the given type supplies the view; if none matches, v stays null and
		// the lookup below throws.
		for (Fragment f : a.getFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				v = f.getView();
			}
		}
		v.findViewById(header).performClick();
		ListView lv = (ListView) v.findViewById(list);
		assertEquals(View.VISIBLE, lv.getVisibility());
		List<String> names = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			names.add(((Map<String, String>) lv.getAdapter().getItem(i)).get("name"));
		}
		// A second tap closes the list, so the next call finds it shut.
		v.findViewById(header).performClick();
		return names;
	}

	private static List<String> names(JSONArray rows) throws Exception {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows.length(); i++) {
			// Reads the same "name" field as the dropdown items, so the two lists compare
			// directly.
			names.add(rows.getJSONObject(i).getString("name"));
		}
		return names;
	}
}
