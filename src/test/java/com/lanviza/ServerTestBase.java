package com.lanviza;

import android.os.Looper;

import com.lanviza.stubs.CollectorServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server for a test and stops the SDK's session after it.
 */
public abstract class ServerTestBase {
	protected CollectorServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server pick a free port.
		server = new CollectorServer(0);
		// The endpoint is given without a scheme.
		LanviZa.setServerEndpoint("127.0.0.1:" + server.getPort());
	}

	@After
	public void stopSession() {
		LanviZa.stop();
		server.stop();
	}

	/**
	 * Runs the main looper, where the SDK hands its answers, until the condition holds.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after ten seconds.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The sleep lets the SDK's worker threads make progress between idles.
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/**
	 * Idles the main looper for the given time, as the app would run meanwhile.
	 */
	public static void run(long millis) throws Exception {
		final long end = System.currentTimeMillis() + millis;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() >= end;
			}
		});
	}

	public static byte[] get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (connection.getResponseCode() != 200) {
			// Any status other than 200 gives null, which tests use to show a session was never
			// created.
			return null;
		}
		return connection.getInputStream().readAllBytes();
	}

	public static JSONObject getSession(String url) throws Exception {
		return new JSONObject(new String(get(url), "UTF-8"));
	}

	/**
	 * Begins a session on a resumed activity and waits for the server's session URL.
	 */
	protected static String beginAndWait(org.robolectric.android.controller.ActivityController controller) throws Exception {
		// begin is called before start and resume, so the SDK sees the activity come to the front.
		LanviZa.begin((android.app.Activity) controller.get(), "app-token");
		controller.start().resume().visible();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return LanviZa.getSessionUrl() != null;
			}
		});
		return LanviZa.getSessionUrl();
	}
}
