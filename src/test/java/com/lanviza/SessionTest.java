package com.lanviza;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends ServerTestBase {

	@Test
	public void recordsTheSessionInOrder() throws Exception {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
		final String url = beginAndWait(controller);
		// The first session on a fresh server is number 1.
		assertEquals("http://127.0.0.1:" + server.getPort() + "/sessions/1", url);

		LanviZa.addEvent("checkout");
		LanviZa.addCheckpoint("paid");
		// Identify and setCorrelationId each add an identity event.
		Map traits = new HashMap();
		traits.put(LanviZa.IDENTITY_TRAIT_EMAIL_ADDRESS, "u1@example.com");
		LanviZa.identify("u1", traits);
		LanviZa.setCorrelationId("c-7");
		Location location = new Location("gps");
		location.setLatitude(32.5);
		location.setLongitude(34.75);
		location.setAccuracy(5f);
		location.setTime(1000L);
		LanviZa.updateLocation(location);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
		// One pass of the looper delivers the battery broadcast before the screen change, fixing
		// their order.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return true;
			}
		});
		LanviZa.setScreenName("Cart");
		LanviZa.setLogEventFilter(new LanviZa.LogEventFilter() {
			public boolean accept(String level, String tag, String msg) {
				return !msg.contains("secret");
			}
		});
		LanviZa.log("info", "cart shown");
		LanviZa.log("info", "the secret");
		LanviZa.sendUserFeedback("nice cart");
		// The upload is asynchronous, so the test waits until the feedback shows up on the server.
		LanviZa.stop();

		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return getSession(url).getJSONArray("events").toString().contains("nice cart");
			}
		});
		JSONObject session = getSession(url);
		assertEquals("robolectric", session.getJSONObject("metadata").getString("deviceModel"));
		assertTrue(session.getJSONObject("metadata").has("screenWidth"));
		JSONArray events = session.getJSONArray("events");
		StringBuilder types = new StringBuilder();
		for (int i = 0; i < events.length(); i++) {
			types.append(events.getJSONObject(i).getString("type")).append(' ');
		}
		// The checkpoint is recorded as an event, and the first screen event is the activity's
		// class name.
		assertEquals("screen event event identity identity location battery screen log userFeedback ", types.toString());
		assertEquals(Activity.class.getName(), events.getJSONObject(0).getString("name"));
		assertEquals("paid", events.getJSONObject(2).getString("name"));
		// The second identity event carries both the user and the correlation id.
		JSONObject identity = events.getJSONObject(4);
		assertEquals("u1", identity.getString("userId"));
		assertEquals("c-7", identity.getString("correlationId"));
		assertEquals("u1@example.com", identity.getJSONObject("traits").getString("email"));
		assertEquals(34.75, events.getJSONObject(5).getDouble("longitude"), 0);
		assertEquals(42, events.getJSONObject(6).getInt("level"));
		assertEquals("Cart", events.getJSONObject(7).getString("name"));
		assertEquals("cart shown", events.getJSONObject(8).getString("message"));
		// The filter drops the whole message, so the secret never reaches the server.
		assertFalse(events.toString().contains("secret"));
	}

	@Test
	public void anEmptyTokenStartsNoSessionAndTheNextSessionGetsNothingRecordedOutsideIt() throws Exception {
		ActivityController<Activity> refused = Robolectric.buildActivity(Activity.class).create();
		// An empty token starts no session; the event and log that follow are dropped.
		LanviZa.begin(refused.get(), "");
		refused.start().resume().visible();
		LanviZa.addEvent("refused");
		LanviZa.log("info", "refused log");
		run(1500);
		assertNull(LanviZa.getSessionUrl());
		assertNull(get("http://127.0.0.1:" + server.getPort() + "/sessions/1"));
		LanviZa.stop();
		// Recorded after stop, so it must not appear in the next session.
		LanviZa.addEvent("late");

		final String url = beginAndWait(Robolectric.buildActivity(Activity.class).create());
		LanviZa.addEvent("ran");
		LanviZa.stop();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return getSession(url).getJSONArray("events").toString().contains("ran");
			}
		});
		JSONArray events = getSession(url).getJSONArray("events");
		// Only the screen event and "ran" are kept, so nothing from before begin or after stop
		// leaks in.
		assertEquals(2, events.length());
		assertEquals("screen", events.getJSONObject(0).getString("type"));
		assertEquals("ran", events.getJSONObject(1).getString("name"));
	}
}
