/*
 * Stand-in for the JPush push SDK's JPushInterface, written for this project (the SDK and its
 * push service can't be had here). It keeps the push state of this process in static fields:
 * init() starts the service afresh (running, no tags), stopPush/resumePush switch it and setTags
 * replaces the device's tags; a test reads them with isPushStopped and getTags.
 * No notification ever arrives; a tapped one would open TestActivity with EXTRA_EXTRA.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JPushInterface {

	/** Key of the JSON extras a tapped notification carries to the screen it opens. */
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static boolean stopped = false;
	private static Set<String> tags = new HashSet<String>();

	public static synchronized void init(Context context) {
		stopped = false;
		tags = new HashSet<String>();
	}

	public static synchronized boolean isPushStopped(Context context) {
		return stopped;
	}

	public static synchronized void stopPush(Context context) {
		// Only sets the flag; unlike JPush's stopPush, it stops no push service.
		stopped = true;
	}

	public static synchronized void resumePush(Context context) {
		stopped = false;
	}

	/** Replaces the device's tags; an empty set removes them all. */
	public static synchronized void setTags(Context context, Set<String> newTags) {
		tags = new HashSet<String>(newTags);
	}

	public static synchronized Set<String> getTags() {
		return Collections.unmodifiableSet(tags);
	}
}
