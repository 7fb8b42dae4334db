package com.lanviza.example;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import com.lanviza.LanviZa;

import java.util.HashMap;
import java.util.Map;

/**
 * An app screen that records its session with LanviZa, as an app would.
 * The server is the system property lanviza.endpoint ("HOST:PORT"), localhost:8080 by default.
 */
public class ExampleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("LanviZa example");
		setContentView(text);

		// The endpoint is set before begin(), which starts the session.
		LanviZa.setServerEndpoint(System.getProperty("lanviza.endpoint", "localhost:8080"));
		LanviZa.setLogEventFilter(new LanviZa.LogEventFilter() {
			@Override
			public boolean accept(String level, String tag, String msg) {
				// Only the exact level "debug" is dropped, because equals() is case sensitive and
				// "DEBUG" would still be sent.
				return !"debug".equals(level);
			}
		});
		LanviZa.begin(this, "example-app-token");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs every time this screen comes back, so these events are added again on each
		// resume.
		LanviZa.addEvent("example opened");
		LanviZa.addCheckpoint("first screen shown");

		Map traits = new HashMap();
		traits.put(LanviZa.IDENTITY_TRAIT_NAME, "Ada");
		traits.put(LanviZa.IDENTITY_TRAIT_EMAIL_ADDRESS, "ada@example.com");
		LanviZa.identify("user-1", traits);
		LanviZa.setCorrelationId("order-17");

		Location location = new Location("example");
		location.setLatitude(51.5);
		location.setLongitude(-0.12);
		location.setAccuracy(10f);
		location.setTime(System.currentTimeMillis());
		LanviZa.updateLocation(location);

		LanviZa.setScreenName("Example home");
		LanviZa.log("info", "the example is running");
		LanviZa.log("debug", "dropped by the log filter");
		LanviZa.sendUserFeedback("The example works");
	}

	@Override
	protected void onDestroy() {
		// The session begun in onCreate ends here, before the Activity itself is torn down.
		LanviZa.stop();
		super.onDestroy();
	}
}
