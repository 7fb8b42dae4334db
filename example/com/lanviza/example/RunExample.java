package com.lanviza.example;

import android.content.Intent;
import android.os.BatteryManager;

import com.lanviza.LanviZa;
import com.lanviza.ServerTestBase;
import com.lanviza.stubs.CollectorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * Runs ExampleActivity under Robolectric against the stand-in server (port: -Dlanviza.port, any
 * free one by default) and prints what the server recorded for getSessionUrl().
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	@Test
	public void run() throws Exception {
		CollectorServer server = new CollectorServer(Integer.getInteger("lanviza.port", 0));
		// This is set before the Activity is built, because onCreate reads the property.
		System.setProperty("lanviza.endpoint", "127.0.0.1:" + server.getPort());

		// The device's battery state, sticky as Android keeps it, reaches the session when it begins.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// setup() runs create, start and resume, so begin() and every event from onResume are
		// queued here.
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		ServerTestBase.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return LanviZa.getSessionUrl() != null;
			}
		});
		// The URL is read before stopping, so the later check and output refer to this session.
		final String url = LanviZa.getSessionUrl();
		// Destroying the Activity calls stop(), which flushes the queued events to the server.
		controller.pause().stop().destroy();
		// The feedback text is the last event queued in onResume, so its arrival means the whole
		// batch has arrived.
		ServerTestBase.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ServerTestBase.getSession(url).toString().contains("The example works");
			}
		});

		System.out.println("Session URL: " + url);
		System.out.println(ServerTestBase.getSession(url).toString(2));
		server.stop();
	}
}
