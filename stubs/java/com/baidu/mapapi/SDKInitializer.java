/*
 * Stand-in for the Baidu map SDK's SDKInitializer, written for this project (the map and search
 * services can't be had here). It keeps the application context (MapView and LocationClient
 * hand it over) and the one android.location.Geocoder per application that the location, geocode
 * and POI stand-ins ask; a Robolectric test sets its answers with
 * shadowOf(SDKInitializer.getGeocoder(context)). Answers are posted to the main thread.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class SDKInitializer {

	/** Receives the addresses a lookup found, empty when none, on the main thread. */
	public interface Answer {
		void onAddresses(List<Address> found);
	}

	private static Context appContext;
	private static Geocoder geocoder;

	/**
	 * The Baidu SDK's initialize sets up its map engine; this stub only makes or reuses the
	 * Geocoder.
	 */
	public static void initialize(Context context) {
		getGeocoder(context);
	}

	/** The Geocoder of the context's application, made anew when the application changes. */
	public static synchronized Geocoder getGeocoder(Context context) {
		Context app = context.getApplicationContext();
		if (app == null) {
			app = context;
		}
		if (geocoder == null || app != appContext) {
			appContext = app;
			geocoder = new Geocoder(app);
		}
		return geocoder;
	}

	static synchronized Geocoder currentGeocoder() {
		return geocoder;
	}

	/** Looks up a place name; nothing is found before a MapView or LocationClient exists. */
	public static void findByName(String name, int max, Answer answer) {
		Geocoder g = currentGeocoder();
		if (g == null || name == null) {
			deliver(answer, null);
			return;
		}
		try {
			if (Build.VERSION.SDK_INT >= 33) {
				g.getFromLocationName(name, max, listener(answer));
			} else {
				deliver(answer, g.getFromLocationName(name, max));
			}
		} catch (Exception e) {
			deliver(answer, null);
		}
	}

	/** Looks up the addresses at a point. */
	public static void findByLocation(Context context, double latitude, double longitude,
			Answer answer) {
		Geocoder g = getGeocoder(context);
		try {
			if (Build.VERSION.SDK_INT >= 33) {
				g.getFromLocation(latitude, longitude, 1, listener(answer));
			} else {
				deliver(answer, g.getFromLocation(latitude, longitude, 1));
			}
		} catch (Exception e) {
			deliver(answer, null);
		}
	}

	private static Geocoder.GeocodeListener listener(final Answer answer) {
		return new Geocoder.GeocodeListener() {
			@Override
			public void onGeocode(List<Address> found) {
				deliver(answer, found);
			}

			@Override
			public void onError(String message) {
				deliver(answer, null);
			}
		};
	}

	private static void deliver(final Answer answer, List<Address> found) {
		final List<Address> list = found == null ? new ArrayList<Address>()
				: new ArrayList<Address>(found);
		post(new Runnable() {
			@Override
			public void run() {
				answer.onAddresses(list);
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
