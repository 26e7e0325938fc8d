package com.ym.bidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.jakewharton.disklrucache.DiskLruCache;
import com.ym.bidi.activities.AbstractActivity;
import com.ym.bidi.activities.MainActivity;
import com.ym.bidi.activities.MapActivity;
import com.ym.bidi.fragment.NavigationFragment;
import com.ym.bidi.services.DBService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NavigationMapTest extends TestSupport {

	/**
	 * GD1 is the row the tests look for among Guangdong's organisations. They find it by name,
	 * because the tests assert no row order.
	 */
	private static final String GD1 = "广东1号公共资源交易中心", GD1_ADDR = "广东省中心路10号";

	@Before
	public void loadTypes() {
		Robolectric.buildService(DBService.class).create().startCommand(0, 1);
		// Blocks until the service has stored its "province" preference, so no test opens the tab
		// before that data exists.
		waitFor(() -> context().getSharedPreferences(DBService.PREFS_NAME, Context.MODE_PRIVATE).contains("province"));
	}

	@Test
	public void locatedProvinceListsItsOrganisationsAndPageOneReplacesCachedRows() throws Exception {
		// Before the tab opens, seeds the disk cache with a one-row page 1 for province 2 at 15
		// rows a page, stored under the hashed request key.
		DiskLruCache cache = AbstractActivity.openDiskLruCache(context(), "BIDI");
		DiskLruCache.Editor e = cache.edit(AbstractActivity.hashKeyForDisk("org/provinceId=2/size=15/page=1"));
		e.set(0, "{\"code\":\"0\",\"count\":1,\"datas\":[{\"id\":99,\"name\":\"旧机构\"}]}");
		e.commit();
		cache.close();
		place("广东省");
		View v = openNavigation(false);
		ListView list = v.findViewById(R.id.list_view);
		waitFor(() -> names(list).contains(GD1));
		assertEquals("当前所在省份：广东省", text(v, R.id.search_tv));
		// Seven rows, not eight: the fresh page one replaced the cached row 99 rather than being
		// added to it.
		assertEquals(7, list.getCount());
		// Offline and with an unmatched province, relocating shows the reload button instead of a
		// list.
		setOnline(false);
		place("香港特别行政区");
		v.findViewById(R.id.location_btn).performClick();
		waitFor(() -> v.findViewById(R.id.reload).getVisibility() == View.VISIBLE);
		setOnline(true);
		place("广东省");
		v.findViewById(R.id.location_btn).performClick();
		waitFor(() -> text(v, R.id.search_tv).equals("当前所在省份：广东省"));
		// The header text changes before the list request answers, so the visibility checks wait a
		// further 300 ms.
		settle(300);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.reload).getVisibility());
	}

	@Test
	public void failedOrUnknownLocationListsNothing() {
		// No fix is planted, so the stub location client delivers an empty province and the tab
		// shows its failure text.
		View v = openNavigation(false);
		waitFor(() -> text(v, R.id.search_tv).equals("定位失败，无网络连接"));
		// This province appears in the header, but the tab lists no rows and toasts for a province
		// to be chosen.
		place("香港特别行政区");
		v.findViewById(R.id.location_btn).performClick();
		waitFor(() -> text(v, R.id.search_tv).equals("当前所在省份：香港特别行政区"));
		assertEquals("请先选择省份", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) v.findViewById(R.id.list_view)).getCount());
	}

	@Test
	public void choosingRegionListsItsOrganisationsFallsBackOfflineFromCacheAndReloadsOnline() {
		place("广东省");
		View v = openNavigation(true);
		ListView list = v.findViewById(R.id.list_view), provinces = v.findViewById(R.id.org_select_province_lv);
		waitFor(() -> list.getCount() == 7);
		v.findViewById(R.id.region_tv).performClick();
		assertEquals(View.VISIBLE, provinces.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		chooseProvince(v, 0);
		assertEquals("北京", text(v, R.id.region_tv));
		waitFor(() -> list.getCount() == 4 && names(list).get(0).startsWith("北京"));
		// Picking the same entry again clears the choice: the label returns to 地区 and the located
		// province's seven rows come back.
		chooseProvince(v, 0);
		assertEquals("地区", text(v, R.id.region_tv));
		waitFor(() -> list.getCount() == 7 && names(list).contains(GD1));
		// Offline, Beijing's four rows appear at once, without waiting, from what the online fetch
		// above cached.
		setOnline(false);
		chooseProvince(v, 0);
		assertEquals(4, list.getCount());
		assertTrue(names(list).get(0).startsWith("北京"));
		// Entry 2 was never fetched, so offline it has nothing cached and shows the reload button.
		chooseProvince(v, 2);
		View reload = v.findViewById(R.id.reload);
		assertEquals(View.VISIBLE, reload.getVisibility());
		setOnline(true);
		// Reloading online finds no rows: the no_data toast shows, yet the list still replaces the
		// reload button.
		reload.performClick();
		waitFor(() -> ShadowToast.showedToast(context().getString(R.string.no_data)));
		assertEquals(View.GONE, reload.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		setOnline(false);
		chooseProvince(v, 3);
		assertEquals(View.VISIBLE, reload.getVisibility());
		setOnline(true);
		// Choosing the cached entry online hides the reload button once its four rows load.
		chooseProvince(v, 0);
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals(View.GONE, reload.getVisibility());
	}

	@Test
	public void tappingOrganisationOpensMapOnlineAndOnlyToastsOffline() {
		place("广东省");
		View v = openNavigation(false);
		ListView list = v.findViewById(R.id.list_view);
		waitFor(() -> list.getCount() == 7);
		int row = names(list).indexOf(GD1);
		list.performItemClick(null, row, list.getItemIdAtPosition(row));
		Intent next = next();
		assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
		Bundle info = next.getBundleExtra("info");
		assertEquals(GD1 + "|联系人1|400-800-0005|http://org5.example.com|" + GD1_ADDR, info.getString("name") + "|"
				+ info.getString("contact") + "|" + info.getString("phone") + "|" + info.getString("website") + "|"
				+ info.getString("address"));
		// Offline, the same tap starts nothing and only shows the network error toast.
		setOnline(false);
		list.performItemClick(null, row, list.getItemIdAtPosition(row));
		assertNull(next());
		assertEquals(context().getString(R.string.netWorkError), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mapShowsDetailsDialsOpensSiteMarksAddressAndNavigates() {
		geocoderFinds(23.5, 113.25, "广州某地");
		MapActivity a = openMap(GD1, "联系人1", "400-800-0005", "http://org5.example.com", GD1_ADDR);
		assertEquals("机构名称：" + GD1 + "\n\n联系人：联系人1", text(a, R.id.content_org_name));
		a.findViewById(R.id.content_org_phone).performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:400-800-0005", dial.getAction() + " " + dial.getData());
		a.findViewById(R.id.content_org_website).performClick();
		Intent site = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://org5.example.com", site.getAction() + " " + site.getData());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_org_address).getVisibility());
		BaiduMap map = ((MapView) a.findViewById(R.id.bmapView)).getMap();
		// The marker appears only after the geocoder answer arrives, and the camera then centres
		// on its latitude.
		waitFor(() -> map.getMarkers().size() == 1);
		assertEquals(23.5, map.getMapStatus().target.latitude, 1e-9);
		shadowOf(a).clickMenuItem(R.id.navigate);
		// Navigation sends a geo URI with the point and the URI-encoded address as its query.
		assertEquals("geo:23.5,113.25?q=" + Uri.encode(GD1_ADDR), shadowOf(a).getNextStartedActivity().getData().toString());
	}

	@Test
	public void mapHidesMissingRowsRejectsBadSiteAndSearchesNameWhenAddressNotFound() {
		// No address is given here, yet a marker is placed and navigation uses the geocoder's
		// address line as its query.
		geocoderFinds(22.5, 114.0, "深圳某路1号");
		MapActivity a = openMap("某机构", null, null, "www.example", null);
		assertEquals(View.GONE, a.findViewById(R.id.layout_org_phone).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.layout_org_address).getVisibility());
		// A website without a scheme is refused with a toast, and nothing is started.
		a.findViewById(R.id.content_org_website).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("www.example不是有效的网址", ShadowToast.getTextOfLatestToast());
		BaiduMap map = ((MapView) a.findViewById(R.id.bmapView)).getMap();
		waitFor(() -> map.getMarkers().size() == 1);
		shadowOf(a).clickMenuItem(R.id.navigate);
		assertEquals("geo:22.5,114.0?q=" + Uri.encode("深圳某路1号"), shadowOf(a).getNextStartedActivity().getData().toString());

		// The geocoder now finds nothing, so the second map screen has no point to mark and toasts
		// instead.
		shadowOf(SDKInitializer.getGeocoder(context())).setFromLocation(Collections.emptyList());
		MapActivity none = openMap("某机构", null, null, null, "无此路");
		waitFor(() -> "没有相关信息".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, none.findViewById(R.id.layout_org_website).getVisibility());
		assertTrue(((MapView) none.findViewById(R.id.bmapView)).getMap().getMarkers().isEmpty());
	}

	/**
	 * Plants a fix stamped with the current time, because the stub client takes the newest fix
	 * over all providers. It also plants a geocoder answer whose admin area becomes the located
	 * province.
	 */
	private static void place(String adminArea) {
		Location loc = new Location("network");
		loc.setLatitude(23.1);
		loc.setLongitude(113.3);
		loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("network", loc);
		Address a = new Address(Locale.CHINA);
		a.setAdminArea(adminArea);
		shadowOf(SDKInitializer.getGeocoder(context())).setFromLocation(Collections.singletonList(a));
	}

	/**
	 * Makes the geocoder's only answer an address with a point and a first line, for the map
	 * screen. It replaces any answer that place planted.
	 */
	private static void geocoderFinds(double lat, double lng, String line) {
		Address a = new Address(Locale.CHINA);
		a.setLatitude(lat);
		a.setLongitude(lng);
		a.setAddressLine(0, line);
		shadowOf(SDKInitializer.getGeocoder(context())).setFromLocation(Collections.singletonList(a));
	}

	/** Opens the navigation tab through the tab bar (after the bid tab when asked) and returns its view. */
	private static View openNavigation(boolean viaBidi) {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// The tab bar is the second child of the content container's parent.
		View bar = ((ViewGroup) main.findViewById(R.id.content).getParent()).getChildAt(1);
		if (viaBidi) {
			bar.findViewById(R.id.bidi_lyt).performClick();
			settle(100);
		}
		bar.findViewById(R.id.navigate_lyt).performClick();
		settle(100);
		for (Fragment f : main.getFragmentManager().getFragments()) {
			if (f instanceof NavigationFragment) {
				return f.getView();
			}
		}
		throw new AssertionError("no navigation tab");
	}

	/**
	 * Taps the region label before each pick so that the picker is open, then clicks the entry at
	 * that position.
	 */
	private static void chooseProvince(View v, int position) {
		v.findViewById(R.id.region_tv).performClick();
		ListView lv = v.findViewById(R.id.org_select_province_lv);
		lv.performItemClick(null, position, lv.getItemIdAtPosition(position));
	}

	/**
	 * Builds the same "info" bundle the list sends. A null argument stays a null entry, which is
	 * how these tests give missing details.
	 */
	private static MapActivity openMap(String name, String contact, String phone, String website, String address) {
		Bundle info = new Bundle();
		info.putString("name", name);
		info.putString("contact", contact);
		info.putString("phone", phone);
		info.putString("website", website);
		info.putString("address", address);
		return Robolectric.buildActivity(MapActivity.class, new Intent(context(), MapActivity.class).putExtra("info", info))
				.setup().get();
	}

	@SuppressWarnings("unchecked")
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((Map<String, String>) list.getItemAtPosition(i)).get("name"));
		}
		return names;
	}
}
