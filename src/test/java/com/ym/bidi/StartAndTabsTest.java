/*
 * Robolectric tests of the start screens and the five-tab main screen. The first test runs
 * WelcomeActivity twice: the first run goes to the guide and the second goes straight to main, so
 * the first start's state must persist between them. The other tests click the tab bar's five
 * layouts, time back presses for exit, and open every tab when the server is unreachable.
 */
package com.ym.bidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ym.bidi.activities.GuideActivity;
import com.ym.bidi.activities.HistorySearchActivity;
import com.ym.bidi.activities.MainActivity;
import com.ym.bidi.activities.WelcomeActivity;
import com.ym.bidi.fragment.BidiFragment;
import com.ym.bidi.fragment.HomeFragment;
import com.ym.bidi.fragment.MoreFragment;
import com.ym.bidi.fragment.NavigationFragment;
import com.ym.bidi.fragment.PiFragment;

import java.security.Permission;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

public class StartAndTabsTest extends TestSupport {

	@Test
	public void firstStartShowsGuideThenMainAndSecondStartGoesStraightToMain() {
		final WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		// Welcome finishes only once the main looper has run, so waitFor idles the looper until
		// then.
		waitFor(() -> welcome.isFinishing());
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
		((Button) guide.findViewById(R.id.guide_btn_start)).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

		// This is the second start in the same test: the guide passed above sends it straight to
		// main.
		final WelcomeActivity again = Robolectric.setupActivity(WelcomeActivity.class);
		waitFor(() -> again.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Tab order. An index here is also the tabValue the search screen receives, so 1 is the bidi
	 * tab and 2 is the pi tab.
	 */
	private static final int[] LYT = { R.id.home_lyt, R.id.bidi_lyt, R.id.pi_lyt, R.id.navigate_lyt, R.id.more_lyt };

	@Test
	public void eachTabShowsItsFragmentMarksItsTabSetsTitleAndOffersSearchOnListTabs() {
		int[] iv = { R.id.home_iv, R.id.bidi_iv, R.id.pi_iv, R.id.navigate_iv, R.id.more_iv };
		int[] tv = { R.id.home_tv, R.id.bidi_tv, R.id.pi_tv, R.id.navigate_tv, R.id.more_tv };
		int[] blue = { R.drawable.ic_home_blue, R.drawable.ic_bidi_blue, R.drawable.ic_pi_blue,
				R.drawable.ic_website_blue, R.drawable.ic_more_blue };
		int[] white = { R.drawable.ic_home_white, R.drawable.ic_bidi_white, R.drawable.ic_pi_white,
				R.drawable.ic_website_white, R.drawable.ic_more_white };
		int[] title = { R.string.home, R.string.bidi, R.string.pi, R.string.navigate, R.string.more };
		Class<?>[] type = { HomeFragment.class, BidiFragment.class, PiFragment.class, NavigationFragment.class,
				MoreFragment.class };
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ViewGroup bar = tabBar(main);
		// Visits tabs 1 to 4, then home, then pi again, so that showing an already created tab is
		// checked too.
		for (int i : new int[] { 1, 2, 3, 4, 0, 2 }) {
			bar.findViewById(LYT[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			for (int j = 0; j < 5; j++) {
				// The selected tab's icon must come from its blue drawable, and every other icon
				// from its white one.
				assertEquals(j == i ? blue[j] : white[j],
						shadowOf(((ImageView) bar.findViewById(iv[j])).getDrawable()).getCreatedFromResId());
				assertEquals(main.getColor(j == i ? R.color.menuBackground : R.color.bottomMenuFS),
						((TextView) bar.findViewById(tv[j])).getCurrentTextColor());
				Fragment f = fragment(main, type[j]);
				// Only the selected tab's fragment may be added and not hidden. A fragment not yet
				// added counts as not shown.
				assertEquals(j == i, f != null && !f.isHidden());
			}
			assertEquals(main.getString(title[i]), main.getActionBar().getTitle());
			// A fresh menu is built for each tab, so the search item reflects the current tab
			// only.
			Menu menu = new RoboMenu(main);
			main.onCreateOptionsMenu(menu);
			assertEquals(i == 1 || i == 2, menu.findItem(R.id.search) != null);
			if (i == 1 || i == 2) {
				shadowOf(main).clickMenuItem(R.id.search);
				Intent search = shadowOf(main).getNextStartedActivity();
				assertEquals(HistorySearchActivity.class.getName(), search.getComponent().getClassName());
				assertEquals(String.valueOf(i), search.getBundleExtra("bundleID").getString("tabValue"));
			}
		}
	}

	@Test
	public void backOnceToastsAndOnlyASecondPressWithinTwoSecondsFinishes() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Two presses more than two seconds apart each count as a first press: each gives a toast
		// and no finish.
		for (int i = 1; i <= 2; i++) {
			assertTrue(main.dispatchKeyEvent(back));
			assertEquals(main.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
			assertEquals(i, ShadowToast.shownToastCount());
			assertFalse(main.isFinishing());
			// Moves the looper clock 1 ms past the two-second window.
			shadowOf(Looper.getMainLooper()).idleFor(2001, TimeUnit.MILLISECONDS);
		}
		// First press of a pair; the next press, inside the window, exits.
		main.dispatchKeyEvent(back);
		// Turns the exit made by the second press into a SecurityException, so the test JVM keeps
		// running. checkPermission allows everything else, including removing this manager again.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			assertThrows(SecurityException.class, () -> main.dispatchKeyEvent(back));
		} finally {
			// Removed even when the assertion fails, so later tests run without it.
			System.setSecurityManager(null);
		}
		// Finish was requested as well as the exit.
		assertTrue(main.isFinishing());
	}

	@Test
	public void everyTabOpensWhenTheServerIsUnreachableOrTheNetworkIsOff() throws Exception {
		// In round 0 the network is on but nothing listens at the server address; round 1 also
		// turns the network off.
		pointAtNothing();
		for (int round = 0; round < 2; round++) {
			if (round == 1) {
				setOnline(false);
			}
			MainActivity main = Robolectric.setupActivity(MainActivity.class);
			// Clicking tabs 1 to 4 adds every fragment, so each can be checked.
			for (int i = 1; i < 5; i++) {
				tabBar(main).findViewById(LYT[i]).performClick();
			}
			shadowOf(Looper.getMainLooper()).idle();
			View bidi = fragment(main, BidiFragment.class).getView(), pi = fragment(main, PiFragment.class).getView();
			TextView located = fragment(main, NavigationFragment.class).getView().findViewById(R.id.search_tv);
			waitFor(() -> bidi.findViewById(R.id.reload).getVisibility() == View.VISIBLE
					&& pi.findViewById(R.id.pi_reload).getVisibility() == View.VISIBLE
					&& "定位失败，无网络连接".equals(located.getText().toString()));
			// The more tab shows V plus the package's versionName whatever the network state.
			assertEquals("V" + main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName,
					((TextView) fragment(main, MoreFragment.class).getView().findViewById(R.id.version_code_tv)).getText()
							.toString());
		}
	}

	private static ViewGroup tabBar(Activity main) {
		return (ViewGroup) ((ViewGroup) main.findViewById(R.id.content).getParent()).getChildAt(1);
	}

	/**
	 * Returns the first added fragment of that type, or null if its tab was never opened.
	 */
	private static Fragment fragment(Activity main, Class<?> type) {
		for (Fragment f : main.getFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f;
			}
		}
		return null;
	}
}
