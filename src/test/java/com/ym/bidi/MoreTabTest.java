/*
 * Covers the more tab and the screens reached from it. It checks that each entry needs login and a
 * network, that account details and the VIP badge follow the stored user fields, and that Alipay
 * payment through PayTask's test switch works. It also checks that subscription provinces reach
 * server preferences and JPush tags, and it tests the settings for history, disk cache and push,
 * plus feedback, the version check and push-notice routing. login signs in with the fixed PHONE
 * through LoginActivity, leaving the account in userMessage(); most tests call it first, and some
 * call it again to read back what the server kept. started reads the next intent an activity
 * launched, reporting its class name or null. unpay resets PayTask after every test.
 */
package com.ym.bidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.jakewharton.disklrucache.DiskLruCache;
import com.ym.bidi.activities.*;
import com.ym.bidi.common.GetAllType;
import com.ym.bidi.services.DBService;

import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MoreTabTest extends TestSupport {

	/**
	 * Serves as the login account and as the key for looking up the server's valid date for that
	 * user.
	 */
	private static final String PHONE = "13800001234";

	@After
	public void unpay() {
		// A paid state set by one test would otherwise carry over into later tests.
		PayTask.setPaidForTest(false);
	}

	@Test
	public void moreTabNeedsLoginAndNetworkAndOpensAbout() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		setOnline(true);
		// The more tab is therefore checked with only a Wi-Fi connection present; each entry still
		// reaches login instead of the network toast.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // Wi-Fi-only tablet
		MainActivity m = moreTab();
		// Before login, these four entries open LoginActivity, while About opens without any
		// login.
		int[] gated = { R.id.myfavorite_lyt, R.id.mysub_lyt, R.id.myinfo_lyt, R.id.setting_lyt };
		for (int id : gated) {
			m.findViewById(id).performClick();
			assertEquals(LoginActivity.class.getName(), started(m));
		}
		m.findViewById(R.id.about_lyt).performClick();
		assertEquals(AboutActivity.class.getName(), started(m));
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		// Each pair holds a view id and the string it must show.
		int[][] about4 = { { R.id.org_tel_value, R.string.org_tel_value }, { R.id.org_qq_value, R.string.org_qq_value },
				{ R.id.org_weixin_value, R.string.org_weixin_value }, { R.id.org_website_value, R.string.org_website_value } };
		for (int[] v : about4) {
			assertEquals(about.getString(v[1]), text(about, v[0]));
		}
		login();
		Class<?>[] screens = { MyFavoriteActivity.class, MySubscribeActivity.class, MyInforActivity.class, SettingActivity.class };
		for (int i = 0; i < gated.length; i++) {
			m.findViewById(gated[i]).performClick();
			assertEquals(screens[i].getName(), started(m));
		}
		// Offline, all six entries show the network toast and start nothing; this includes
		// feedback and version, which need no login.
		setOnline(false);
		for (int id : new int[] { R.id.myfavorite_lyt, R.id.mysub_lyt, R.id.myinfo_lyt, R.id.setting_lyt, R.id.feedback_lyt,
				R.id.version_lyt }) {
			ShadowToast.reset();
			m.findViewById(id).performClick();
			assertEquals(m.getString(R.string.networkException), ShadowToast.getTextOfLatestToast());
			assertNull(started(m));
		}
	}

	@Test
	public void myInfoShowsStoredAccountAndLogsOutAfterAsking() {
		login();
		MyInforActivity a = Robolectric.setupActivity(MyInforActivity.class);
		assertEquals("演示用户", text(a, R.id.info_user_name));
		assertEquals(PHONE, text(a, R.id.info_phone_name));
		assertEquals("demo@example.com", text(a, R.id.info_email_string));
		assertEquals("演示单位", text(a, R.id.info_user_org));
		assertEquals(server.validDate(PHONE), text(a, R.id.valid_date));
		assertEquals(Color.RED, ((TextView) a.findViewById(R.id.valid_date)).getCurrentTextColor());
		// The stored valid date for this account gives the grey expired badge, with the member tip
		// shown.
		assertBadge(a, "已过期", Color.GRAY, View.VISIBLE);
		a.findViewById(R.id.logout).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog alone changes nothing: upcId stays 1 until the negative button is pressed.
		// That button clears it, starts MainActivity and finishes this screen.
		assertEquals("1", userMessage().getString("upcId", ""));
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", userMessage().getString("upcId", ""));
		assertEquals(MainActivity.class.getName(), started(a));
		assertTrue(a.isFinishing());
	}

	@Test
	public void vipBadgeAndMemberTipFollowValidAndRegisterDates() {
		LocalDate today = LocalDate.now();
		LocalDateTime now = LocalDateTime.now();
		// Valid until today gives no badge. A valid date of yesterday with registration 2 days ago
		// gives the expired badge plus the tip. Registration 8 days ago hides the tip, so the tip
		// depends on how recently the account was added.
		assertBadge(info(today, now.minusDays(2)), null, 0, View.GONE);
		assertBadge(info(today.minusDays(1), now.minusDays(2)), "已过期", Color.GRAY, View.VISIBLE);
		assertBadge(info(today.minusDays(1), now.minusDays(8)), "已过期", Color.GRAY, View.GONE);
	}

	@Test
	public void payShowsServerPriceAndUnpaidAlipayChangesNothing() {
		login();
		String valid = userMessage().getString("validDate", "");
		MyInforActivity a = Robolectric.setupActivity(MyInforActivity.class);
		a.findViewById(R.id.goto_pay).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog d = ShadowDialog.getLatestDialog();
		// The price shown, 0.01, comes from the server.
		assertEquals("0.01", ((TextView) d.findViewById(R.id.payInfor_two)).getText().toString());
		d.findViewById(R.id.pay).performClick();
		assertFalse(d.isShowing());
		// Pay closes the dialog and opens PayActivity, which shows the same price.
		Intent pay = shadowOf(a).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		PayActivity p = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
		assertEquals("0.01", text(p, R.id.payInfor_two));
		p.findViewById(R.id.wxPay).performClick();
		assertEquals("暂未开放", ShadowToast.getTextOfLatestToast());
		p.findViewById(R.id.zfbPay).performClick();
		// With PayTask not marked paid, Alipay fails, leaving the valid date unchanged both
		// locally and on the server.
		waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(valid, userMessage().getString("validDate", ""));
		assertEquals(valid, server.validDate(PHONE));
		assertNull(started(p));
	}

	@Test
	public void paidAlipayStoresNewValidDateThatTheServerFollowsAndOpensDetails() {
		login();
		// Detail id 1 with an expired account shows the expire toast, finishes, and sends the user
		// to MyInforActivity.
		BidiContentActivity expired = open(BidiContentActivity.class, "1").get();
		waitFor(expired::isFinishing);
		assertTrue(ShadowToast.showedToast(context().getString(R.string.expire)));
		assertEquals(MyInforActivity.class.getName(), started(expired));
		PayTask.setPaidForTest(true);
		String old = userMessage().getString("validDate", "");
		PayActivity p = Robolectric.buildActivity(PayActivity.class,
				new Intent(context(), PayActivity.class).putExtra("price", 0.01)).setup().get();
		p.findViewById(R.id.zfbPay).performClick();
		waitFor(p::isFinishing);
		// A paid Alipay stores a later valid date, finishes, and opens MyInforActivity; the server
		// then catches up with that date.
		String valid = userMessage().getString("validDate", "");
		assertTrue(valid.compareTo(old) > 0);
		assertEquals(MyInforActivity.class.getName(), started(p));
		waitFor(() -> valid.equals(server.validDate(PHONE)));
		// After paying, the badge reads VIP in red with the tip hidden, and detail 1 loads its
		// title instead of closing.
		assertBadge(Robolectric.setupActivity(MyInforActivity.class), "VIP", Color.RED, View.GONE);
		BidiContentActivity member = open(BidiContentActivity.class, "1").get();
		waitFor(() -> text(member, R.id.title).length() > 0);
		assertFalse(member.isFinishing());
	}

	@Test
	public void subscriptionSwitchEditAndRemoveReachServerPreferencesAndTags() throws Exception {
		// The province list must already be stored, all five entries of it, before the subscribe
		// screen reads it.
		Robolectric.buildService(DBService.class).create().startCommand(0, 1);
		waitFor(() -> new GetAllType(context()).getProvince().size() == 5);
		login();
		// Login sets the JPush tags to the two provinces the server holds for this account.
		assertEquals(Set.of("1", "2"), JPushInterface.getTags());
		MySubscribeActivity s = Robolectric.setupActivity(MySubscribeActivity.class);
		Switch sw = s.findViewById(R.id.my_sub_switch);
		View selected = s.findViewById(R.id.select_province_lyt);
		GridView selGv = s.findViewById(R.id.select_province_gv);
		assertTrue(sw.isChecked());
		assertEquals(2, selGv.getAdapter().getCount());
		// With no server reachable, and separately with an unknown upcId, switching off fails: the
		// switch returns to on and the network toast appears.
		pointAtNothing();
		sw.setChecked(false);
		waitFor(sw::isChecked);
		assertEquals(s.getString(R.string.networkException), ShadowToast.getTextOfLatestToast());
		pointAt(server.port());
		userMessage().edit().putString("upcId", "999").commit();
		ShadowToast.reset();
		sw.setChecked(false);
		waitFor(sw::isChecked);
		assertEquals(s.getString(R.string.networkException), ShadowToast.getTextOfLatestToast());
		userMessage().edit().putString("upcId", "1").commit();
		assertEquals("0", userMessage().getString("areaInstall", ""));
		// With the real account, switching off sets areaInstall to 1, clears the tags and hides
		// the chosen provinces; switching on restores both the tags and the area.
		sw.setChecked(false);
		waitFor(() -> selected.getVisibility() == View.GONE);
		assertEquals("1", userMessage().getString("areaInstall", ""));
		assertTrue(JPushInterface.getTags().isEmpty());
		sw.setChecked(true);
		waitFor(() -> selected.getVisibility() == View.VISIBLE);
		assertEquals(Set.of("1", "2"), JPushInterface.getTags());

		s.findViewById(R.id.select_province_btn).performClick();
		GridView all = s.findViewById(R.id.all_province_gv);
		shadowOf(Looper.getMainLooper()).idle();
		// The edit grid lists all five provinces, with the two chosen ones pre-checked.
		assertEquals(5, all.getChildCount());
		for (int i = 0; i < 5; i++) {
			assertEquals(i < 2, box(all, i).isChecked());
		}
		box(all, 2).performClick();
		// Adding the third province updates the grid, the tags and installProvince to 1,2,3; a
		// fresh login returns the same value, which shows the server stored it.
		s.findViewById(R.id.enter_btn).performClick();
		waitFor(() -> selGv.getAdapter().getCount() == 3);
		assertEquals(Set.of("1", "2", "3"), JPushInterface.getTags());
		assertEquals("1,2,3", userMessage().getString("installProvince", ""));
		login();
		assertEquals("1,2,3", userMessage().getString("installProvince", ""));

		// Tapping a chosen province removes it, but only when the server can be reached; offline,
		// the count stays at 3.
		pointAtNothing();
		selGv.performItemClick(null, 2, 2);
		waitFor(() -> selGv.getAdapter().getCount() == 3);
		pointAt(server.port());
		selGv.performItemClick(null, 2, 2);
		waitFor(() -> JPushInterface.getTags().size() == 2);
		assertEquals("1,2", userMessage().getString("installProvince", ""));
		login();
		assertEquals("0", userMessage().getString("areaInstall", ""));
		assertEquals("1,2", userMessage().getString("installProvince", ""));
		// On this shorter screen, cancel throws away an unsaved pick. box reads a child by its
		// index, so after scrolling to position 4, box(grid, 0) is the fifth province. Together
		// with the third, checked before the scroll, the saved list becomes 1,2,3,5.
		RuntimeEnvironment.setQualifiers("h355dp"); // the edit grid shows one row
		MySubscribeActivity small = Robolectric.setupActivity(MySubscribeActivity.class);
		small.findViewById(R.id.select_province_btn).performClick();
		GridView grid = small.findViewById(R.id.all_province_gv);
		shadowOf(Looper.getMainLooper()).idle();
		box(grid, 2).performClick();
		small.findViewById(R.id.cancel_btn).performClick();
		small.findViewById(R.id.select_province_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse("a cancelled pick is not kept", box(grid, 2).isChecked());
		box(grid, 2).performClick();
		grid.setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, grid.getFirstVisiblePosition());
		box(grid, 0).performClick();
		small.findViewById(R.id.enter_btn).performClick();
		waitFor(() -> "1,2,3,5".equals(userMessage().getString("installProvince", "")));
	}

	@Test
	public void settingsClearHistoryAndCacheAndSwitchPush() throws Exception {
		login();
		context().getSharedPreferences("BIDI_searchHistory", 0).edit().putString("searchValue", "道路,采购").commit();
		// A 3000-byte entry is shown as 3K, and adding 1100000 bytes brings the total to 1M.
		cache("a", 3000);
		ActivityController<SettingActivity> first = Robolectric.buildActivity(SettingActivity.class).setup();
		TextView size = first.get().findViewById(R.id.cache_file_size);
		assertEquals("3K", size.getText().toString());
		// Clearing search history leaves the search box of a new HistorySearchActivity with no
		// suggestion adapter.
		first.get().findViewById(R.id.clear_search_value_lyt).performClick();
		Bundle tab = new Bundle();
		tab.putString("tabValue", "1");
		HistorySearchActivity h = Robolectric.buildActivity(HistorySearchActivity.class,
				new Intent(context(), HistorySearchActivity.class).putExtra("bundleID", tab)).setup().get();
		assertNull(((AutoCompleteTextView) h.findViewById(R.id.search_tv)).getAdapter());
		first.destroy();
		cache("b", 1100000);
		SettingActivity st = Robolectric.setupActivity(SettingActivity.class);
		size = st.findViewById(R.id.cache_file_size);
		assertEquals("1M", size.getText().toString());
		// Deleting the cache hides the size label.
		st.findViewById(R.id.delete_cache_file_lyt).performClick();
		assertEquals(View.GONE, size.getVisibility());

		assertFalse(JPushInterface.isPushStopped(context()));
		Switch push = st.findViewById(R.id.new_info_switch);
		// When the server cannot be reached, switching push off reverts and install stays at 0.
		pointAtNothing();
		push.setChecked(false);
		waitFor(push::isChecked);
		assertEquals("0", userMessage().getString("install", ""));
		pointAt(server.port());
		((Switch) st.findViewById(R.id.new_info_switch)).setChecked(false);
		// Switching off with the server reachable sets install to 1, which survives a new login
		// and stops push once SettingActivity is created again; switching on reverses both.
		waitFor(() -> "1".equals(userMessage().getString("install", "")));
		login();
		assertEquals("1", userMessage().getString("install", ""));
		st = Robolectric.setupActivity(SettingActivity.class);
		assertTrue(JPushInterface.isPushStopped(context()));
		((Switch) st.findViewById(R.id.new_info_switch)).setChecked(true);
		waitFor(() -> "0".equals(userMessage().getString("install", "")));
		login();
		assertEquals("0", userMessage().getString("install", ""));
		Robolectric.setupActivity(SettingActivity.class);
		assertFalse(JPushInterface.isPushStopped(context()));
	}

	@Test
	public void feedbackNeedsContentAndClosesAfterSending() {
		MainActivity m = moreTab();
		m.findViewById(R.id.feedback_lyt).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// An empty submission shows the feedback_null toast and keeps the dialog open.
		d.findViewById(R.id.enter).performClick();
		assertEquals(m.getString(R.string.feedback_null), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		((EditText) d.findViewById(R.id.content)).setText("希望增加更多省份");
		((EditText) d.findViewById(R.id.contact)).setText(PHONE);
		d.findViewById(R.id.enter).performClick();
		waitFor(() -> !d.isShowing());
		assertEquals(m.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startVersionCheckDownloadsAndDeletesAForeignPackage() {
		// The version check runs as MainActivity starts and offers bidi_2.apk; its negative button
		// is the one that begins the download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		MainActivity u = Robolectric.setupActivity(MainActivity.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// When storage is not mounted, the noNewFile toast appears and the dialog closes.
		Dialog unmounted = ShadowDialog.getLatestDialog();
		waitFor(() -> u.getString(R.string.noNewFile).equals(ShadowToast.getTextOfLatestToast()) && !unmounted.isShowing());
		ShadowAlertDialog.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity m = Robolectric.setupActivity(MainActivity.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().contains("bidi_2.apk"));
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// When storage is mounted, a progress dialog appears, followed by the getNewError toast;
		// afterwards no bidi_2.apk exists and nothing is started.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitFor(() -> m.getString(R.string.getNewError).equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> !progress.isShowing());
		assertFalse(pkg().exists());
		assertNull(started(m));
	}

	@Test
	public void moreTabVersionCheckSaysUpToDateElseDeletesAForeignPackage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		PackageInfo info = shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName());
		// With versionCode 2, the check reports that this version is current and shows no dialog;
		// with 1, a dialog is offered in both storage states.
		info.versionCode = 2;
		MainActivity m = moreTab();
		m.findViewById(R.id.version_lyt).performClick();
		waitFor(() -> m.getString(R.string.new_version).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		info.versionCode = 1;
		for (String state : new String[] { Environment.MEDIA_UNMOUNTED, Environment.MEDIA_MOUNTED }) {
			ShadowAlertDialog.reset();
			ShadowEnvironment.setExternalStorageState(state);
			m.findViewById(R.id.version_lyt).performClick();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			Dialog progress = ShadowDialog.getLatestDialog();
			// Unmounted storage ends with noNewFile, and mounted storage ends with getNewError.
			int said = state.equals(Environment.MEDIA_MOUNTED) ? R.string.getNewError : R.string.noNewFile;
			waitFor(() -> m.getString(said).equals(ShadowToast.getTextOfLatestToast()) && !progress.isShowing());
		}
		assertFalse(pkg().exists());
		assertNull(started(m));
	}

	@Test
	public void pushNoticeOpensItsBidWhenLoggedInElseLogin() {
		// The push extra carries JSON whose result field is the bid id 3.
		Intent push = new Intent(context(), TestActivity.class).putExtra(JPushInterface.EXTRA_EXTRA, "{\"result\":\"3\"}");
		TestActivity t = Robolectric.buildActivity(TestActivity.class, push).setup().get();
		// Without login the notice leads to LoginActivity; once logged in it opens
		// BidiContentActivity with id 3 in its bundleID bundle and finishes. An intent lacking the
		// extra starts nothing.
		assertEquals(LoginActivity.class.getName(), started(t));
		login();
		t = Robolectric.buildActivity(TestActivity.class, push).setup().get();
		Intent bid = shadowOf(t).getNextStartedActivity();
		assertEquals(BidiContentActivity.class.getName(), bid.getComponent().getClassName());
		assertEquals("3", bid.getBundleExtra("bundleID").getString("id"));
		assertTrue(t.isFinishing());
		t = Robolectric.buildActivity(TestActivity.class, new Intent(context(), TestActivity.class).putExtra("x", "y")).setup().get();
		assertNull(started(t));
	}

	private static void login() {
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		((EditText) a.findViewById(R.id.account)).setText(PHONE);
		((EditText) a.findViewById(R.id.pwd)).setText("123456");
		a.findViewById(R.id.login).performClick();
		// Login finishes only after the server answers, and it then starts MainActivity.
		waitFor(a::isFinishing);
		assertEquals(MainActivity.class.getName(), started(a));
	}

	private static File pkg() {
		// This is the package the version check offers; tests assert it does not exist at the end.
		return new File(Environment.getExternalStorageDirectory(), "bidi_2.apk");
	}

	private static MainActivity moreTab() {
		MainActivity m = Robolectric.setupActivity(MainActivity.class);
		m.findViewById(R.id.more_lyt).performClick();
		// The main looper is idled so the more tab's content is in place before any of its entries
		// are tapped.
		shadowOf(Looper.getMainLooper()).idle();
		return m;
	}

	private static String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	private static CheckBox box(GridView gv, int i) {
		// Takes the CheckBox at the start of the visible cell with index i; this is a child index,
		// not an adapter position.
		return (CheckBox) ((LinearLayout) gv.getChildAt(i)).getChildAt(0);
	}

	private static MyInforActivity info(LocalDate valid, LocalDateTime added) {
		// addDate uses the yyyy-MM-dd HH:mm:ss pattern, and validDate uses LocalDate's default
		// text form.
		userMessage().edit().putString("validDate", valid.toString())
				.putString("addDate", added.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))).commit();
		return Robolectric.setupActivity(MyInforActivity.class);
	}

	private static void assertBadge(MyInforActivity a, String badge, int color, int tip) {
		TextView vip = a.findViewById(R.id.vip);
		// A null badge means the badge must be hidden, and in that case the colour is not checked.
		assertEquals(badge == null ? View.GONE : View.VISIBLE, vip.getVisibility());
		if (badge != null) {
			assertEquals(badge, vip.getText().toString());
			assertEquals(color, ((ColorDrawable) vip.getBackground()).getColor());
		}
		assertEquals(tip, a.findViewById(R.id.member_tips).getVisibility());
	}

	private static void cache(String key, int bytes) throws Exception {
		// Writes bytes copies of x under key into the BIDI disk cache, then commits and closes the
		// cache so the settings screen can measure it.
		DiskLruCache c = AbstractActivity.openDiskLruCache(context(), "BIDI");
		DiskLruCache.Editor e = c.edit(key);
		e.set(0, "x".repeat(bytes));
		e.commit();
		c.close();
	}
}
