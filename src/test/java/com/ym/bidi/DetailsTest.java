/*
 * Drives the bid and policy detail screens, their comment lists, the related-information list,
 * favourites and sharing against the server at server.port(), using Robolectric to build
 * activities and read their views. The private helpers sign in by writing account fields into
 * userMessage(), open a detail and wait for its title, click list rows, and read the favourite
 * star from a freshly built menu. Many steps first clear the application's queue of started
 * activities, so that next() sees only the intent the following tap starts. Paging checks compare
 * dispatchers() before and after a further page to show that loading more adds nothing to that
 * count.
 */
package com.ym.bidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jakewharton.disklrucache.DiskLruCache;
import com.ym.bidi.activities.AbstractActivity;
import com.ym.bidi.activities.BidiCommentActivity;
import com.ym.bidi.activities.BidiContentActivity;
import com.ym.bidi.activities.MainActivity;
import com.ym.bidi.activities.MyFavoriteActivity;
import com.ym.bidi.activities.MyInforActivity;
import com.ym.bidi.activities.ProfessionalCommentActivity;
import com.ym.bidi.activities.ProfessionalContentActivity;
import com.ym.bidi.activities.RelatedInformationActivity;
import com.ym.bidi.po.MyFavorite;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

public class DetailsTest extends TestSupport {

	/** Stores the account's fields as the app keeps them after a login. */
	private static String signIn(JSONObject u) throws Exception {
		// Copies four account keys into the preferences. A JSON null is stored as an empty string,
		// not the text "null" that getString would return. commit() writes synchronously, so an
		// activity opened right after sees the values.
		for (String k : new String[] { "upcId", "phone", "email", "lastLoginValue" }) {
			userMessage().edit().putString(k, u.isNull(k) ? "" : u.getString(k)).commit();
		}
		return u.getString("upcId");
	}

	/** The demo account, made a member by paying. */
	private static String member() throws Exception {
		// The demo account is logged in and then paid for, so the detail screens treat it as a
		// member.
		String id = signIn(call("appAction!toLogin", "account", "13800001234", "password", "123456"));
		pay(id);
		return id;
	}

	private static String newUser() throws Exception {
		// The phone is "139" plus the low eight decimal digits of System.nanoTime(), zero-padded;
		// digits 00012345 give 13900012345. Each call therefore registers a fresh account that has
		// never paid.
		return signIn(call("appAction!reg", "phone", String.format("139%08d", System.nanoTime() % 100000000L), "password", "123456"));
	}

	private static <T extends Activity> T loaded(Class<T> c, String id) {
		// Returns once the title view has text, which these tests take as the page having loaded.
		T a = open(c, id).get();
		waitFor(() -> text(a, R.id.title).length() > 0);
		return a;
	}

	private static boolean toasted(int res) {
		return ShadowToast.showedToast(context().getString(res));
	}

	private static void type(Activity a, int box, String s) {
		((EditText) a.findViewById(box)).setText(s);
		// toComment is the button that submits the typed text on every screen this helper is used
		// with.
		a.findViewById(R.id.toComment).performClick();
	}

	private static Intent clickRow(ListView lv, int row) {
		// ListView positions count header views, so data row 0 sits at position
		// getHeaderViewsCount(). With one header, row 18 is clicked at position 19.
		int p = row + lv.getHeaderViewsCount();
		// Cleared so that next() returns the intent this click starts, or null if it starts none.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		lv.performItemClick(null, p, lv.getAdapter().getItemId(p));
		return next();
	}

	/** A Wi-Fi-only tablet: Wi-Fi connected, no mobile radio at all. */
	private static void wifiOnly() {
		setOnline(true);
		// After setOnline(true), this removes the mobile entry, so code asking the connectivity
		// service for TYPE_MOBILE info gets null.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
	}

	private static int star(Activity a) {
		// The menu is created and then prepared, so the icon reflects what onPrepareOptionsMenu
		// picks from the current favourite state. The result is the drawable id the icon was
		// created from.
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		return shadowOf(m.findItem(R.id.myfavorite).getIcon()).getCreatedFromResId();
	}

	@Test
	public void expiredMemberOpeningEitherDetailIsToldAndSentToMyInfor() throws Exception {
		// A new account has not paid, so both detail screens must refuse it; id "1" is opened on
		// the bid screen and "34" on the policy screen.
		newUser();
		for (Class<? extends Activity> c : new Class[] { BidiContentActivity.class, ProfessionalContentActivity.class }) {
			Activity a = open(c, c == BidiContentActivity.class ? "1" : "34").get();
			// The screen closes itself, shows the expire toast and starts MyInforActivity.
			waitFor(a::isFinishing);
			assertTrue(toasted(R.string.expire));
			assertEquals(MyInforActivity.class.getName(), next().getComponent().getClassName());
		}
	}

	@Test
	public void reloadPromptOnlineChecksMembershipFirst() throws Exception {
		newUser();
		// Round 0 runs with the unpaid account and round 1 after the pay() at the end of round 0,
		// so the same offline-then-reload path is checked for a non-member and then a member.
		for (int round = 0; round < 2; round++) {
			for (Class<? extends Activity> c : new Class[] { BidiContentActivity.class, ProfessionalContentActivity.class }) {
				// Opened offline and with no server, the screen shows the reload view instead of
				// the page.
				setOnline(false);
				pointAtNothing();
				Activity a = open(c, c == BidiContentActivity.class ? "3" : "35").get();
				View reload = a.findViewById(R.id.reload);
				waitFor(() -> reload.getVisibility() == View.VISIBLE);
				setOnline(true);
				pointAt(server.port());
				// The reload tap checks membership before loading: in round 0 it sends the user to
				// MyInforActivity, in round 1 the title fills and the screen stays open.
				reload.performClick();
				if (round == 0) {
					waitFor(a::isFinishing);
					assertEquals(MyInforActivity.class.getName(), next().getComponent().getClassName());
				} else {
					waitFor(() -> text(a, R.id.title).length() > 0);
					assertFalse(a.isFinishing());
				}
			}
			pay(userMessage().getString("upcId", ""));
		}
		// The membership request itself fails while online: no comments before the page, a reload that checks again.
		for (Class<? extends Activity> c : new Class[] { BidiContentActivity.class, ProfessionalContentActivity.class }) {
			// Still online from the loop, but with no server the membership request fails, so the
			// screen offers reload again.
			pointAtNothing();
			Activity a = open(c, c == BidiContentActivity.class ? "3" : "35").get();
			View reload = a.findViewById(R.id.reload);
			waitFor(() -> reload.getVisibility() == View.VISIBLE);
			shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
			a.findViewById(R.id.toComment).performClick();
			assertEquals(null, next());
			pointAt(server.port());
			reload.performClick();
			waitFor(() -> text(a, R.id.title).length() > 0);
		}
	}

	@Test
	public void policyDetailShowsItsPageOpensLinksAndComesFromTheCacheOffline() throws Exception {
		member();
		ActivityController<ProfessionalContentActivity> c = open(ProfessionalContentActivity.class, "37");
		ProfessionalContentActivity a = c.get();
		waitFor(() -> text(a, R.id.title).length() > 0);
		assertTrue(text(a, R.id.title).startsWith("北京关于工程建设"));
		// The label is a fixed prefix plus the release date in ISO form; item 37 is dated three
		// days before today.
		assertEquals("更新时间：" + LocalDate.now().minusDays(3), text(a, R.id.updatetime));
		assertTrue(shadowOf((WebView) a.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data
				.contains("自发布之日起施行"));
		assertEquals("北京公共资源交易网", text(a, R.id.resource));
		a.findViewById(R.id.resource).performClick();
		Intent web = next();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://info.example.com/policy/37", web.getDataString());
		LinearLayout links = a.findViewById(R.id.content_lyt);
		// The second-last child of content_lyt is the first related bid link, and tapping it opens
		// bid "2".
		TextView firstBid = (TextView) links.getChildAt(links.getChildCount() - 2);
		assertTrue(firstBid.getText().toString().startsWith("北京办公设备采购"));
		firstBid.performClick();
		assertOpens(next(), BidiContentActivity.class, "2");
		c.pause().stop().destroy();

		// Reads back the cached response for id 37 under the key that hashKeyForDisk builds from
		// the request path. It then sets infoUrl to a value with no scheme and a space, and
		// releaseDate to null.
		DiskLruCache cache = AbstractActivity.openDiskLruCache(context(), "BIDI");
		String key = AbstractActivity.hashKeyForDisk("professionalContent/id=37");
		JSONObject page = new JSONObject(cache.get(key).getString(0));
		page.getJSONObject("datas").put("infoUrl", "info.example.com 37").put("releaseDate", JSONObject.NULL);
		DiskLruCache.Editor e = cache.edit(key);
		e.set(0, page.toString());
		e.commit();
		// Closing the cache writes its journal, so the edited entry is what the next activity
		// reads.
		cache.close();
		setOnline(false);
		// Offline, the page comes from the edited entry: same title and same number of link views
		// despite the null date.
		ProfessionalContentActivity offline = open(ProfessionalContentActivity.class, "37").get();
		assertEquals(text(a, R.id.title), text(offline, R.id.title));
		assertEquals(links.getChildCount(), ((LinearLayout) offline.findViewById(R.id.content_lyt)).getChildCount());
		offline.findViewById(R.id.resource).performClick();
		// An unusable source address gives a toast of the address followed by tip_url_error, and
		// starts no intent.
		assertEquals("info.example.com 37" + context().getString(R.string.tip_url_error), ShadowToast.getTextOfLatestToast());
		assertEquals(null, next());
	}

	@Test
	public void bidDetailShowsItsPageRelatedBidsPageByPageAndTheCacheOffline() throws Exception {
		member();
		ActivityController<BidiContentActivity> page = open(BidiContentActivity.class, "7");
		BidiContentActivity a = page.get();
		waitFor(() -> text(a, R.id.title).length() > 0);
		assertEquals("广东道路改造工程招标公告（1号）", text(a, R.id.title));
		assertEquals("更新时间：" + LocalDate.now(), text(a, R.id.updatetime));
		assertTrue(shadowOf((WebView) a.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data
				.contains("广东省就道路改造工程发布招标公告"));
		assertEquals("广东公共资源交易网", text(a, R.id.resource));
		a.findViewById(R.id.resource).performClick();
		assertEquals("http://info.example.com/bid/7", next().getDataString());

		// The ri menu item opens the related-information list for this bid.
		shadowOf(a).clickMenuItem(R.id.ri);
		RelatedInformationActivity r = Robolectric.buildActivity(RelatedInformationActivity.class, next()).setup().get();
		ListView lv = r.findViewById(R.id.rilv);
		// The first page shows 15 rows and the footer tap loads the rest, 19 in all, without
		// changing the dispatchers() count.
		waitFor(() -> rows(lv) == 15);
		int threads = dispatchers();
		r.findViewById(R.id.list_footer_content).performClick();
		waitFor(() -> rows(lv) == 19);
		assertEquals(threads, dispatchers());
		// Data row 18, the last of the 19, opens bid "25".
		assertOpens(clickRow(lv, 18), BidiContentActivity.class, "25");
		page.pause().stop().destroy();
		setOnline(false);
		// With the network off, reopening bid 7 gives the same title, so the detail was cached on
		// the first visit.
		assertEquals(text(a, R.id.title), text(open(BidiContentActivity.class, "7").get(), R.id.title));
	}

	@Test
	public void starTogglesFavouritesThatTheListAndTheHomeCountShow() throws Exception {
		String me = member();
		// The server's count at the start, so the assertions hold whatever favourites the demo
		// account already has.
		int before = call("inforAppAction!myFavoriteCount", "userId", me).getInt("count");
		Activity[] pages = { loaded(BidiContentActivity.class, "8"), loaded(ProfessionalContentActivity.class, "39") };
		for (Activity a : pages) {
			shadowOf(a).clickMenuItem(R.id.myfavorite);
			// waitFor polls star() until the menu shows the filled icon.
			waitFor(() -> star(a) == R.drawable.ic_action_important);
		}
		assertTrue(toasted(R.string.successMyfavorite));
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// The home screen's label shows the server count, now two more.
		waitFor(() -> ("我的收藏（" + (before + 2) + "）").equals(text(main, R.id.myfavorite_count_tv)));

		MyFavoriteActivity f = Robolectric.setupActivity(MyFavoriteActivity.class);
		ListView lv = f.findViewById(R.id.myfavorite);
		waitFor(() -> rows(lv) == before + 2);
		// The list is newest first: policy 39, starred last, is row 0, and bid 8 is row 1.
		assertOpens(clickRow(lv, 0), ProfessionalContentActivity.class, "39");
		assertOpens(clickRow(lv, 1), BidiContentActivity.class, "8");
		for (Activity a : pages) {
			// A second tap unstars each page, and the server count returns to its starting value.
			shadowOf(a).clickMenuItem(R.id.myfavorite);
			waitFor(() -> star(a) == R.drawable.ic_action_not_important);
		}
		assertTrue(toasted(R.string.dSuccessMyFavorite));
		assertEquals(before, call("inforAppAction!myFavoriteCount", "userId", me).getInt("count"));
	}

	@Test
	public void favouritesLoadPageByPageToTheLastPage() throws Exception {
		String me = newUser();
		String newest = "";
		for (int id = 1; id <= 31; id++) {
			// Items 1 to 31 are added. The flag from the last add is kept because deleteCollection
			// takes it as the id.
			newest = call("inforAppAction!addCollection", "userId", me, "inforId", "" + id, "flag", "0").getString("flag");
		}
		MyFavoriteActivity f = Robolectric.setupActivity(MyFavoriteActivity.class);
		ListView lv = f.findViewById(R.id.myfavorite);
		// Pages of 15 give 15, 30 and then 31 rows. The footer is tapped once more at 31 to ask
		// past the end.
		for (int n : new int[] { 15, 30, 31 }) {
			waitFor(() -> rows(lv) == n);
			f.findViewById(R.id.list_footer_content).performClick();
		}
		// getItemAtPosition counts the header, so position 31 is the last of the 31 data rows; it
		// holds item 1, the first one added.
		assertEquals("1", ((MyFavorite) lv.getItemAtPosition(31)).getId());
		int threads = dispatchers();

		// One favourite removed elsewhere meanwhile: the page past the new end is empty, the rows shown stay.
		MyFavoriteActivity g = Robolectric.setupActivity(MyFavoriteActivity.class);
		ListView gl = g.findViewById(R.id.myfavorite);
		View more = g.findViewById(R.id.list_footer_content);
		waitFor(() -> rows(gl) == 15);
		more.performClick();
		waitFor(() -> rows(gl) == 30);
		// Deleting one while two pages are shown leaves 30 favourites, so the third page starts at
		// the end and comes back empty.
		call("inforAppAction!deleteCollection", "id", newest);
		more.performClick();
		// The footer hides, the 30 rows stay, and no empty-list toast appears.
		waitFor(() -> more.getVisibility() == View.GONE);
		assertEquals(30, rows(gl));
		assertFalse(toasted(R.string.noMyFavorite));
		assertEquals(threads, dispatchers());
	}

	@Test
	public void bidCommentsArePostedListedAndLeadBackToTheArticle() throws Exception {
		String me = member();
		BidiContentActivity a = loaded(BidiContentActivity.class, "29");
		// toComment shows the article's comment count; n is that count before posting.
		int n = Integer.parseInt(text(a, R.id.toComment));
		// A comment of 141 characters is refused with comment_out_number, and the count stays at
		// n.
		type(a, R.id.comment, new String(new char[141]).replace('\0', '长'));
		assertTrue(toasted(R.string.comment_out_number));
		type(a, R.id.comment, "报名需要哪些材料？");
		waitFor(() -> text(a, R.id.toComment).equals("" + (n + 1)));
		assertTrue(toasted(R.string.comment_success));
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		a.findViewById(R.id.toComment).performClick();
		// Runs before the comment screen is built, so that screen starts with no mobile network
		// info.
		wifiOnly();
		BidiCommentActivity c = Robolectric.buildActivity(BidiCommentActivity.class, next()).setup().get();
		assertEquals(text(a, R.id.title), text(c, R.id.inforTitle));
		ListView lv = c.findViewById(R.id.comment);
		waitFor(() -> rows(lv) == n + 1);
		int threads = dispatchers();
		// Adapter position 1 shows the comment just posted, with the phone masked to its first
		// three and last four digits.
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("138****1234", text(row, R.id.account));
		assertEquals("报名需要哪些材料？", text(row, R.id.comment));
		type(c, R.id.commentET, "谢谢");
		waitFor(() -> rows(lv) == n + 2);
		assertEquals(threads, dispatchers());
		// On the comment screen the same button leads back to the article by finishing the screen.
		assertEquals("原文", text(c, R.id.toComment));
		c.findViewById(R.id.toComment).performClick();
		assertTrue(c.isFinishing());

		// Two pages: the label keeps the total, and after a post and a reload the next page is page 2.
		for (int i = 0; i < 16; i++) {
			call("BidiComment!addComment", "userId", me, "inforId", "30", "comment", "第" + i + "条");
		}
		BidiContentActivity b = loaded(BidiContentActivity.class, "30");
		int k = Integer.parseInt(text(b, R.id.toComment));
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		b.findViewById(R.id.toComment).performClick();
		BidiCommentActivity d = Robolectric.buildActivity(BidiCommentActivity.class, next()).setup().get();
		ListView dl = d.findViewById(R.id.comment);
		waitFor(() -> rows(dl) == 15);
		d.findViewById(R.id.list_footer_content).performClick();
		waitFor(() -> rows(dl) == k);
		// The count label shows the total, k, not the number of rows loaded.
		assertEquals(k + context().getString(R.string.comment), text(d, R.id.commentCount));
		type(d, R.id.commentET, "还有吗？");
		// Posting reloads from the first page, so 15 rows show, and the footer then fetches page 2
		// including the new comment.
		waitFor(() -> rows(dl) == 15);
		d.findViewById(R.id.list_footer_content).performClick();
		waitFor(() -> rows(dl) == k + 1);
		assertEquals((k + 1) + context().getString(R.string.comment), text(d, R.id.commentCount));
	}

	@Test
	public void policyCommentsLoadPageByPageAndAnUncommentedItemShowsTheHint() throws Exception {
		String me = member();
		// Fifteen comments fill a whole first page before the screen posts the sixteenth.
		for (int i = 0; i < 15; i++) {
			call("ProfessionalComment!addComment", "userId", me, "inforId", "42", "comment", "第" + i + "条");
		}
		ProfessionalContentActivity a = loaded(ProfessionalContentActivity.class, "42");
		LinearLayout links = a.findViewById(R.id.content_lyt);
		int views = links.getChildCount();
		int n = Integer.parseInt(text(a, R.id.toComment)) + 1;
		type(a, R.id.comment, "第16条");
		waitFor(() -> toasted(R.string.comment_success));
		waitFor(() -> text(a, R.id.toComment).equals("" + n));
		// Posting leaves the link views in content_lyt as they were.
		assertEquals(views, links.getChildCount());
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		a.findViewById(R.id.toComment).performClick();
		wifiOnly();
		ProfessionalCommentActivity c = Robolectric.buildActivity(ProfessionalCommentActivity.class, next()).setup().get();
		ListView lv = c.findViewById(R.id.comment);
		waitFor(() -> rows(lv) == 15);
		int threads = dispatchers();
		assertEquals(View.GONE, c.findViewById(R.id.noComment).getVisibility());
		c.findViewById(R.id.list_footer_content).performClick();
		// The second page brings the rows up to n, capped at 30 for two pages of 15.
		waitFor(() -> rows(lv) == Math.min(30, n));
		type(c, R.id.commentET, "第17条");
		waitFor(() -> rows(lv) == 15);
		c.findViewById(R.id.list_footer_content).performClick();
		waitFor(() -> rows(lv) == Math.min(30, n + 1));
		assertEquals(threads, dispatchers());

		// Item 41 has no comments, so a screen opened for it directly shows the noComment hint.
		Intent none = new Intent(context(), ProfessionalCommentActivity.class).putExtra("inforId", "41")
				.putExtra("inforTitle", "t").putExtra("inforResource", "s");
		ProfessionalCommentActivity empty = Robolectric.buildActivity(ProfessionalCommentActivity.class, none).setup().get();
		waitFor(() -> empty.findViewById(R.id.noComment).getVisibility() == View.VISIBLE);
	}

	private static Intent share(Activity a, int scene) {
		// The share item opens a popup. Tapping a scene closes it and returns the intent started,
		// or null if none was started.
		shadowOf(a).clickMenuItem(R.id.share);
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(w.isShowing());
		w.getContentView().findViewById(scene).performClick();
		assertFalse(w.isShowing());
		return next();
	}

	@Test
	public void shareSaysWeChatIsMissingElseSendsThePageForChatOrTimeline() throws Exception {
		member();
		BidiContentActivity bid = loaded(BidiContentActivity.class, "12");
		ProfessionalContentActivity policy = loaded(ProfessionalContentActivity.class, "38");
		// Before the package is installed, sharing starts nothing and shows tip_uninstall_weixin.
		assertEquals(null, share(bid, R.id.wXSceneSession));
		assertTrue(toasted(R.string.tip_uninstall_weixin));
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		shadowOf(context().getPackageManager()).installPackage(wx);

		// Once the package is installed, the intent goes to it with the title, a description taken
		// from the body, a url holding the id and a non-empty thumbnail. Timeline gives scene 1
		// and session gives scene 0.
		Intent sent = share(bid, R.id.wXSceneTimeline);
		assertEquals("com.tencent.mm", sent.getPackage());
		assertEquals("广东道路改造工程变更公告（6号）", sent.getStringExtra("title"));
		assertTrue(sent.getStringExtra("description").startsWith("广东省就道路改造工程"));
		assertTrue(sent.getStringExtra("url").contains("id=12"));
		assertTrue(sent.getByteArrayExtra("thumbData").length > 0);
		assertEquals(1, sent.getIntExtra("scene", -1));
		sent = share(policy, R.id.wXSceneSession);
		assertEquals(text(policy, R.id.title), sent.getStringExtra("title"));
		assertEquals(0, sent.getIntExtra("scene", -1));
	}
}
