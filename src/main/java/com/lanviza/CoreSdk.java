package com.lanviza;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.lanviza.feedback.ActivityTracker;
import com.lanviza.feedback.LifecycleListener;
import com.lanviza.feedback.SessionInfo;
import com.lanviza.network.ConnectivityChecker;
import com.lanviza.network.UploaderFactory;
import com.lanviza.upload.FormData;
import com.lanviza.upload.UploadCallback;
import com.lanviza.util.BitmapUtils;
import com.lanviza.util.PackageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

/**
 *	The SDK behind LanviZa: one recorded session at a time. Events are queued with their
 *	time and flushed in order to the session; screenshots of the current screen are taken
 *	while the session records and is not paused.
 */
public class CoreSdk implements LifecycleListener, SessionInfo, BatteryReceiver.BatteryListener {
	/**
	 * Both periods are in milliseconds; each timer task first runs after one period, then once
	 * every period.
	 */
	private static final long FLUSH_PERIOD = 1000;
	private static final long SCREENSHOT_PERIOD = 1000;

	/**
	 * These ids are static, so they apply to every session and every CoreSdk instance, and they
	 * are never removed.
	 */
	private static final Set hiddenViewIds = new HashSet();

	private static final FeedbackOptions DEFAULT_FEEDBACK_OPTIONS = new FeedbackOptions(new FeedbackOptions.Callback() {
		public void onFeedbackSent(FeedbackContent content) {
		}

		public void onFeedbackCancelled() {
		}

		public void onFeedbackFailed(int code, FeedbackContent content) {
		}
	}, false, null);

	private final List queue = new ArrayList();
	/**
	 * Weak references keep hidden views collectable; entries whose view is gone stay in the list,
	 * and paintOver skips them as null.
	 */
	private final List hiddenViews = new ArrayList();
	private final DeviceInfo deviceInfo = new DeviceInfo();
	private final SessionConfig options = new SessionConfig();
	/**
	 * Screenshots are drawn through this handler because Views must be drawn on the main thread,
	 * not on the timer thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private String endPoint;
	private boolean running = false;
	private Application application;
	private SessionRecorder recorder;
	private ActivityTracker activityTracker;
	private BatteryReceiver batteryReceiver;
	private ShakeFeedbackHandler shakeFeedbackHandler;
	private FeedbackOptions feedbackOptions;
	private LanviZa.LogEventFilter logEventFilter;
	private JSONObject metadata;
	private long startTime;
	private String appToken;
	private String sessionUrl;
	private String screenName;
	private String userId;
	private Map traits;
	private String correlationId;

	public void setServerEndpoint(String endPoint) {
		this.endPoint = endPoint;
	}

	public synchronized void begin(Context context, String token) {
		if (running) {
			return;
		}
		// A second begin() while running is ignored; begin() and stop() share the object lock.
		running = true;
		application = (Application) context.getApplicationContext();
		ConnectivityChecker.setContext(application);
		appToken = token;
		startTime = System.currentTimeMillis();
		// getSessionUrl() stays null until the server answers the start request.
		sessionUrl = null;
		synchronized (queue) {
			// This drops events queued but never sent by an earlier session.
			queue.clear();
		}

		final SessionRecorder recorder = new SessionRecorder();
		this.recorder = recorder;
		recorder.start(token, new UploaderFactory(), endPoint);
		metadata = new JSONObject(collectMetadata(context));
		FormData form = new FormData();
		form.add("token", token);
		form.add("metadata", metadata.toString());
		// Until this callback sets the session id, flush() sends nothing and events stay queued.
		recorder.getUploader().post("start", form, new UploadCallback() {
			@Override
			public void onUploadSucceeded(String response) {
				try {
					JSONObject session = new JSONObject(response);
					recorder.setSessionId(session.getString("sessionId"));
					sessionUrl = session.getString("sessionUrl");
				} catch (JSONException e) {
					// A response without both keys is handled like a failed start.
					onUploadFailed(e, response);
				}
			}

			@Override
			public void onUploadFailed(Throwable error, String response) {
				Log.d(Constants.LOG_TAG, "The server did not start a session: " + response, error);
				// With the recorder disabled, flush() returns before draining, so events keep
				// accumulating in the queue.
				recorder.setEnabled(false);
			}
		});

		activityTracker = new ActivityTracker(context, this);
		application.registerActivityLifecycleCallbacks(activityTracker);
		batteryReceiver = new BatteryReceiver();
		batteryReceiver.setListener(this);
		// ACTION_BATTERY_CHANGED is sticky, so the current battery state is delivered right after
		// registering.
		application.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		shakeFeedbackHandler = new ShakeFeedbackHandler(activityTracker, this, application, (SensorManager) application.getSystemService(Context.SENSOR_SERVICE));
		// Options set before begin() are applied to the new shake handler; null selects the
		// defaults.
		setFeedbackOptions(feedbackOptions);

		recorder.getTimer().schedule(new TimerTask() {
			@Override
			public void run() {
				flush();
			}
		}, FLUSH_PERIOD, FLUSH_PERIOD);
		recorder.getTimer().schedule(new TimerTask() {
			@Override
			public void run() {
				// This only posts the work to the main thread; the runnable checks the state again
				// there.
				if (!recorder.isPaused()) {
					mainHandler.post(takeScreenshot);
				}
			}
		}, SCREENSHOT_PERIOD, SCREENSHOT_PERIOD);
	}

	private Map collectMetadata(Context context) {
		Map map = new HashMap();
		map.put("deviceId", deviceInfo.getDeviceId(context));
		map.put("memorySize", deviceInfo.getMemorySize());
		map.put("cpuCount", deviceInfo.getCpuCount());
		map.put("osVersion", deviceInfo.getOsVersion());
		map.put("rootedOrTestBuild", deviceInfo.isRootedOrTestBuild());
		map.put("screenWidth", deviceInfo.getScreenWidth(context));
		map.put("screenHeight", deviceInfo.getScreenHeight(context));
		map.put("screenDensity", deviceInfo.getScreenDensity(context));
		map.put("deviceModel", Build.MODEL);
		map.put("appName", PackageUtils.getAppName(context));
		map.put("appVersion", PackageUtils.getVersionName(context));
		return map;
	}

	/**
	 *	Runs on the main thread: draws the current screen, paints over the hidden views,
	 *	keeps the picture for the feedback report and uploads it.
	 */
	private final Runnable takeScreenshot = new Runnable() {
		@Override
		public void run() {
			Activity activity = activityTracker.getCurrentActivity();
			// The state is checked again because pause() or stop() may run between posting and
			// running.
			if (!running || recorder.isPaused() || activity == null) {
				return;
			}
			View root = activity.getWindow().getDecorView();
			// The decor view has zero size before layout, and createBitmap() rejects a zero width
			// or height.
			if (root.getWidth() == 0 || root.getHeight() == 0) {
				return;
			}
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			root.draw(canvas);
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			for (Iterator it = hiddenViewIds.iterator(); it.hasNext();) {
				paintOver(canvas, root, root.findViewById((Integer) it.next()), paint);
			}
			for (Iterator it = hiddenViews.iterator(); it.hasNext();) {
				paintOver(canvas, root, (View) ((WeakReference) it.next()).get(), paint);
			}
			recorder.withBitmap(bitmap);

			String sessionId = recorder.getSessionId();
			// Screenshots taken before the server gives a session id are kept by the recorder but
			// not uploaded.
			if (sessionId != null) {
				FormData form = new FormData();
				form.add("sessionId", sessionId);
				form.add("image", new ByteArrayInputStream(BitmapUtils.toByteArray(bitmap)));
				recorder.getUploader().post("screenshot", form, new UploadCallback());
			}
		}
	};

	private void paintOver(Canvas canvas, View root, View view, Paint paint) {
		// Views not shown, or in another window such as a dialog, would be painted at the wrong
		// place in this bitmap.
		if (view == null || !view.isShown() || view.getRootView() != root) {
			return;
		}
		int[] location = new int[2];
		view.getLocationInWindow(location);
		// Window coordinates match the bitmap drawn from the decor view; a 200x50 view at (20,
		// 100) covers (20, 100) to (220, 150).
		canvas.drawRect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight(), paint);
	}

	public static void hideViewById(Integer resource) {
		hiddenViewIds.add(resource);
	}

	public void hideView(View view) {
		hiddenViews.add(new WeakReference(view));
	}

	public void pause() {
		if (recorder != null) {
			recorder.setPaused(true);
		}
	}

	public void resume() {
		if (recorder != null) {
			recorder.setPaused(false);
		}
	}

	public synchronized void stop() {
		if (!running) {
			return;
		}
		running = false;
		// The timer is cancelled first, so no flush or screenshot task runs after this.
		recorder.getTimer().cancel();
		application.unregisterActivityLifecycleCallbacks(activityTracker);
		application.unregisterReceiver(batteryReceiver);
		shakeFeedbackHandler.unregisterSensor();
		// The last flush sends what is queued; without a session id it stays queued until the next
		// begin() clears it.
		flush();
	}

	/**
	 *	Sends what is queued, in order, once the server has given the session its id.
	 */
	public void flush() {
		// A null recorder also gives a null id here, so recorder is never touched before begin().
		String sessionId = getSessionId();
		if (sessionId == null || !recorder.isEnabled()) {
			return;
		}
		JSONArray events;
		synchronized (queue) {
			if (queue.isEmpty()) {
				return;
			}
			// The queue is copied and cleared under the lock, so events recorded meanwhile go into
			// the next batch; this batch is not put back.
			events = new JSONArray(queue);
			queue.clear();
		}
		FormData form = new FormData();
		form.add("sessionId", sessionId);
		form.add("events", events.toString());
		recorder.getUploader().post("events", form, new UploadCallback());
	}

	private void record(String type, Map event) {
		// Events before begin() or after stop() are dropped.
		if (!running) {
			return;
		}
		// These keys overwrite any "type" or "time" already in the map, which is changed in place.
		event.put("type", type);
		event.put("time", System.currentTimeMillis());
		synchronized (queue) {
			queue.add(new JSONObject(event));
		}
	}

	private Map field(String name, Object value) {
		Map map = new HashMap();
		map.put(name, value);
		return map;
	}

	public void addEvent(String name) {
		record("event", field("name", name));
	}

	public void setScreenName(String name) {
		screenName = name;
		// The name is stored even when not running; the event is recorded only while running.
		record("screen", field("name", name));
	}

	public void updateLocation(Location location) {
		Map map = field("latitude", location.getLatitude());
		map.put("longitude", location.getLongitude());
		map.put("accuracy", location.getAccuracy());
		map.put("locationTime", location.getTime());
		record("location", map);
	}

	@Override
	public void onBatteryChanged(Map batteryInfo) {
		// The map is copied because record() adds keys to the map it is given.
		record("battery", new HashMap(batteryInfo));
	}

	public void setLogEventFilter(LanviZa.LogEventFilter filter) {
		logEventFilter = filter;
	}

	public void log(String level, String msg) {
		if (logEventFilter != null && !logEventFilter.accept(level, Constants.SDK_TAG, msg)) {
			return;
		}
		Map map = field("level", level);
		map.put("tag", Constants.SDK_TAG);
		map.put("message", msg);
		record("log", map);
	}

	public void sendUserFeedback(String feedback) {
		record("userFeedback", field("text", feedback));
	}

	public void identify(String appUserId, Map traits) {
		this.userId = appUserId;
		// This only stores the identity; nothing is recorded until sendIdentity() runs. The map is
		// kept as given.
		this.traits = traits;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	public void sendIdentity() {
		Map map = field("userId", userId);
		map.put("traits", traits);
		map.put("correlationId", correlationId);
		record("identity", map);
	}

	public String getSessionUrl() {
		return sessionUrl;
	}

	public void setFeedbackOptions(FeedbackOptions options) {
		feedbackOptions = options;
		if (shakeFeedbackHandler != null) {
			// With null options the defaults apply: callbacks that do nothing, email not required,
			// and no URL.
			shakeFeedbackHandler.setFeedbackOptions(options != null ? options : DEFAULT_FEEDBACK_OPTIONS);
		}
	}

	@Override
	public void onForeground(Context context) {
	}

	@Override
	public void onBackground() {
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// These callbacks come only from the tracker registered in begin(), so the shake handler
		// exists.
		shakeFeedbackHandler.unregisterSensor();
		shakeFeedbackHandler.dismissDialog();
	}

	@Override
	public void onActivityResumed(Activity activity) {
		shakeFeedbackHandler.registerSensor();
		shakeFeedbackHandler.reshowDialog();
	}

	@Override
	public void onScreenChanged(String screenName) {
		setScreenName(screenName);
	}

	@Override
	public boolean isRecording() {
		return running;
	}

	@Override
	public SessionConfig getOptions() {
		return options;
	}

	@Override
	public SessionRecorder getRecorder() {
		return recorder;
	}

	@Override
	public String getSessionId() {
		return recorder == null ? null : recorder.getSessionId();
	}

	@Override
	public JSONObject getMetadata() {
		return metadata;
	}

	@Override
	public boolean isUploadEnabled() {
		// This needs begin() to have run, because recorder is null before.
		return recorder.isEnabled();
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public String getAppToken() {
		return appToken;
	}

	@Override
	public String getAppName() {
		return PackageUtils.getAppName(application);
	}

	@Override
	public String getAppVersion() {
		return PackageUtils.getVersionName(application);
	}

	@Override
	public String getDeviceModel() {
		return Build.MODEL;
	}

	@Override
	public String getOsVersion() {
		return deviceInfo.getOsVersion();
	}

	@Override
	public String getScreenName() {
		return screenName;
	}

	@Override
	public String getCorrelationId() {
		return correlationId;
	}

	@Override
	public String getUserEmail() {
		// The email trait must be a String, or this cast throws.
		return traits == null ? null : (String) traits.get(LanviZa.IDENTITY_TRAIT_EMAIL_ADDRESS);
	}
}
