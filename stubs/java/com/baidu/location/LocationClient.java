/*
 * Stand-in for the Baidu location SDK's LocationClient, written for this project (the location
 * service can't be had here). Once started, each request (start included; requests made before
 * the answer arrives share it) takes the newest last known location of any of Android's
 * LocationManager providers, asks Android's Geocoder (through SDKInitializer) for its admin area,
 * and delivers a BDLocation with that province on the main thread to the listeners registered by
 * then. No location, or no admin area, gives an empty province.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started = false;
	private boolean pending = false;

	public LocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext()
				: context;
	}

	/**
	 * The option is ignored here, unlike Baidu's client, which takes its scan interval and
	 * coordinate type from it.
	 */
	public void setLocOption(LocationClientOption option) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		started = true;
		requestLocation();
	}

	/**
	 * Only marks the client stopped, so deliver drops answers; a request under way still finishes
	 * and clears pending.
	 */
	public void stop() {
		started = false;
	}

	public void requestLocation() {
		if (!started || pending) {
			return;
		}
		pending = true;
		Location last = lastKnownLocation();
		if (last == null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					deliver("");
				}
			});
			return;
		}
		SDKInitializer.findByLocation(context, last.getLatitude(), last.getLongitude(),
				new SDKInitializer.Answer() {
					@Override
					public void onAddresses(List<Address> found) {
						String province = found.isEmpty() ? null : found.get(0).getAdminArea();
						deliver(province == null ? "" : province);
					}
				});
	}

	/** Asks for a fix too; it shares a request already under way. */
	public void requestNotifyLocation() {
		requestLocation();
	}

	private Location lastKnownLocation() {
		LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		if (manager == null) {
			return null;
		}
		for (String provider : manager.getAllProviders()) {
			try {
				Location l = manager.getLastKnownLocation(provider);
				if (l != null && (newest == null || l.getTime() > newest.getTime())) {
					newest = l;
				}
			} catch (RuntimeException e) {
				// no permission for this provider, or it is gone
			}
		}
		return newest;
	}

	private void deliver(String province) {
		pending = false;
		if (!started) {
			return;
		}
		BDLocation location = new BDLocation(province);
		for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
			l.onReceiveLocation(location);
		}
	}
}
