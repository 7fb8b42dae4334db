package com.lanviza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.activities.feedback.views.FeedbackView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ShakeFeedbackTest extends ServerTestBase {
	private final List outcomes = new ArrayList();
	private Sensor accelerometer;
	private Activity activity;
	private String url;
	private long time = 1000000000L;
	private ActivityController<ProvideFeedbackActivity> feedbackScreen;

	private final FeedbackOptions.Callback callback = new FeedbackOptions.Callback() {
		public void onFeedbackSent(FeedbackContent content) {
			outcomes.add("sent " + content.getText());
		}

		public void onFeedbackCancelled() {
			outcomes.add("cancelled");
		}

		public void onFeedbackFailed(int code, FeedbackContent content) {
			outcomes.add("failed");
		}
	};

	@Before
	public void addAccelerometer() {
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
	}

	private void begin(FeedbackOptions options) throws Exception {
		LanviZa.setFeedbackOptions(options);
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
		activity = controller.get();
		activity.setContentView(new FrameLayout(activity));
		url = beginAndWait(controller);
	}

	private void accelerate(float x, float y, float z, long afterMillis) {
		time += afterMillis * 1000000L;
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[]{x, y, z}).setTimestamp(time).build());
	}

	private AlertDialog shake() {
		for (int i = 0; i < 4; i++) {
			accelerate(i % 2 == 0 ? 18f : -18f, 4f, 9.8f, 80);
		}
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/**
	 * Clicks, and lets the main looper deliver the click as Android does.
	 */
	private static void click(View button) {
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ActivityController<ProvideFeedbackActivity> openFeedbackScreen() {
		click(shake().getButton(DialogInterface.BUTTON_POSITIVE));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		feedbackScreen = Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup();
		return feedbackScreen;
	}

	@After
	public void leaveFeedbackScreen() {
		if (feedbackScreen != null) {
			feedbackScreen.pause();
		}
	}

	private static FeedbackView form(Activity feedbackActivity) {
		return (FeedbackView) ((ViewGroup) feedbackActivity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static Button button(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void aShakeLeadsToFeedbackOnTheServerWithTheScreenshot() throws Exception {
		begin(new FeedbackOptions(callback, false, null));
		LanviZa.setScreenName("Checkout");
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return getSession(url).getInt("screenshots") > 0;
			}
		});

		accelerate(0f, 0f, 9.81f, 100);
		accelerate(0f, 0f, 9.81f, 100);
		accelerate(25f, 0f, 9.81f, 100);
		accelerate(0f, 0f, 9.81f, 100);
		assertNull("lying still or one jolt is no shake", ShadowAlertDialog.getLatestAlertDialog());

		ActivityController<ProvideFeedbackActivity> feedback = openFeedbackScreen();
		FeedbackView form = form(feedback.get());
		assertTrue(form.captureScreenshot() != null);
		form.getFeedbackText().setText("The total is wrong");
		form.getEmailField().setText("tester@example.com");
		click(button(form, "Send"));

		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return getSession(url).getJSONArray("feedback").length() > 0 && outcomes.contains("sent The total is wrong");
			}
		});
		JSONObject sent = getSession(url).getJSONArray("feedback").getJSONObject(0);
		assertEquals("The total is wrong", sent.getString("text"));
		assertEquals("tester@example.com", sent.getString("reporterEmail"));
		assertEquals("Checkout", sent.getString("screenName"));
		assertEquals("app-token", sent.getString("sessionToken"));
		assertEquals("false", sent.getString("screenshotDisabledByUser"));
		assertTrue(Integer.parseInt(sent.getString("screenshot")) > 0);
	}

	@Test
	public void validationErrorsSendNothing() throws Exception {
		begin(new FeedbackOptions(callback, true, null));
		ActivityController<ProvideFeedbackActivity> feedback = openFeedbackScreen();
		FeedbackView form = form(feedback.get());
		Button send = button(form, "Send");

		click(send);
		assertEquals(ProvideFeedbackActivity.EMPTY_MESSAGE_ERROR, message((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()));
		assertTrue(send.isEnabled());

		form.getFeedbackText().setText("Something");
		form.getEmailField().setText("not-an-email");
		click(send);
		assertEquals(ProvideFeedbackActivity.INVALID_EMAIL_ERROR, message((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()));

		form.getEmailField().setText("");
		click(send);
		assertEquals(ProvideFeedbackActivity.EMAIL_REQUIRED_ERROR, message((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()));

		click(button(form, "Cancel"));
		assertTrue(outcomes.contains("cancelled"));
		assertTrue(feedback.get().isFinishing());
		assertEquals(0, getSession(url).getJSONArray("feedback").length());
	}

	@Test
	public void noRemovesTheReport() throws Exception {
		begin(null);
		int reports = MapRegistry.getInstance().size();
		AlertDialog dialog = shake();
		assertEquals(reports + 1, MapRegistry.getInstance().size());
		click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(reports, MapRegistry.getInstance().size());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aFeedbackUrlOpensWithTheSessionsValues() throws Exception {
		begin(new FeedbackOptions(callback, false, "https://feedback.example/form"));
		Map traits = new HashMap();
		traits.put(LanviZa.IDENTITY_TRAIT_EMAIL_ADDRESS, "ada@example.com");
		LanviZa.identify("ada", traits);
		LanviZa.setCorrelationId("order-9");
		LanviZa.setScreenName("Basket");
		Field core = LanviZa.class.getDeclaredField("core");
		core.setAccessible(true);
		((CoreSdk) core.get(null)).getRecorder().setSessionId("1 & 2/3");

		click(shake().getButton(DialogInterface.BUTTON_POSITIVE));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		Uri uri = intent.getData();
		assertEquals("feedback.example", uri.getHost());
		assertEquals("order-9", uri.getQueryParameter("correlationId"));
		assertEquals("ada@example.com", uri.getQueryParameter("email"));
		assertEquals("Basket", uri.getQueryParameter("screenName"));
		assertEquals("1 & 2/3", uri.getQueryParameter("sessionUrl"));
		assertEquals("android", uri.getQueryParameter("platform"));
	}

	@Test
	public void withTheNetworkDownTheNoConnectionDialogShows() throws Exception {
		begin(null);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		int reports = MapRegistry.getInstance().size();
		AlertDialog dialog = shake();
		assertEquals("There is no internet connection.", message(dialog));
		assertEquals(reports, MapRegistry.getInstance().size());
		assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
	}
}
