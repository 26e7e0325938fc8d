package com.ym.bidi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import com.android.volley.NetworkDispatcher;

import bidiserver.StandInServer;

/** Shared by the tests: the backend stand-in on the app's server address, the network switch, waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

	protected static StandInServer server;

	/** Starts a fresh stand-in (seeded, the demo account expired) and points the app's server address at it. */
	@Before
	public void pointAtServer() {
		server = StandInServer.start(0);
		pointAt(server.port());
	}

	/** Sets the app's server address setting to that local port. */
	protected static void pointAt(int port) {
		Context app = context();
		// Written into the meta-data of the app's installed package info, so each later read of
		// server_address gets this URL.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("server_address", "http://127.0.0.1:" + port + "/BIDIServer/");
	}

	/** Points the app at a local port that nothing listens on. */
	protected static void pointAtNothing() throws IOException {
		// Binding port 0 takes a free port. Closing the socket on leaving the try leaves nothing
		// listening there.
		try (ServerSocket closed = new ServerSocket(0)) {
			pointAt(closed.getLocalPort());
		}
	}

	/** Pays for a year of membership as PayActivity does after a paid answer: the order, then the valid date. */
	protected static void pay(String userId) throws Exception {
		// The validDate from the order's answer is passed unchanged to changeValidDate.
		String until = call("payAction!insertOrder", "userId", userId, "outTradeNo", "T" + System.nanoTime(), "payType",
				"1", "subject", "会员", "price", "0.01", "orderYear", "1").getString("validDate");
		call("payAction!changeValidDate", "userId", userId, "validDate", until);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Turns the device's network on or off, as MainApplication.isNetworkConnected sees it. */
	protected static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Going offline also clears the active network; going online sets only the per-type infos
		// below.
		if (!online) {
			shadowOf(cm).setActiveNetworkInfo(null);
		}
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
					online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
					online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		}
	}

	/** Runs the main looper until the condition holds (Volley answers on it), for at most ten seconds. */
	protected static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			// The condition is checked before each idle, so a condition already true returns
			// without running the looper.
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				// Sleeping gives Volley's worker threads time to answer before the looper
				// delivers.
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Lets Volley's worker threads answer and the main looper deliver, with no condition to test. */
	protected static void settle(long millis) {
		// Unlike waitFor, it always spends the whole time, idling every 20 ms.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/** Posts a form to the stand-in, as VolleyRequest does, and returns its JSON answer. */
	protected static JSONObject call(String action, String... kv) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/BIDIServer/" + action
				+ ".action").openConnection();
		c.setDoOutput(true);
		StringBuilder form = new StringBuilder();
		// kv alternates keys and values, and only the values are URL-encoded. For example,
		// ("userId", "7", "price", "0.01") posts userId=7&price=0.01. An odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		// The whole body must be one JSON object. An error status makes getInputStream throw an
		// IOException.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Opens a detail screen as the lists do: the item's id in the "bundleID" bundle. */
	protected static <T extends Activity> ActivityController<T> open(Class<T> c, String id) {
		Bundle b = new Bundle();
		b.putString("id", id);
		return Robolectric.buildActivity(c, new Intent(context(), c).putExtra("bundleID", b)).setup();
	}

	/** The intent of the next activity the app started, or null. */
	protected static Intent next() {
		// Each call consumes the intent it returns, so two calls see two different starts.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	protected static void assertOpens(Intent i, Class<?> c, String id) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getBundleExtra("bundleID").getString("id"));
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The list's rows, less its header and footer views. */
	protected static int rows(ListView lv) {
		// For example, an adapter count of 17 with one header and one footer gives 15 rows.
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** Volley's network threads alive in this JVM: each request queue starts four that run until it is stopped. */
	protected static int dispatchers() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Counts only live threads, so the dispatchers of stopped queues are left out.
			n += t instanceof NetworkDispatcher && t.isAlive() ? 1 : 0;
		}
		return n;
	}

	protected static SharedPreferences userMessage() {
		return context().getSharedPreferences("userMessage", Context.MODE_PRIVATE);
	}
}
