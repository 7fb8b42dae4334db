/*
 * Reacts to device shakes by offering a feedback dialog on the current Activity. A shake snapshots
 * session data, including a screenshot, into a map stored in MapRegistry; the dialog's Yes button
 * opens either the configured feedback URL or ProvideFeedbackActivity with the map's id, while No
 * or cancel removes the map. When uploading is off or there is no network, an informational dialog
 * is shown instead. The fields dialog, pendingReportId and shakeCount are set in onShake under
 * lock and are also reset by the dialog listeners and dismissDialog.
 */
package com.lanviza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.Log;

import com.lanviza.feedback.ActivityTracker;
import com.lanviza.feedback.SessionInfo;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.network.ConnectivityChecker;
import com.lanviza.util.DialogUtils;
import com.lanviza.util.PackageUtils;

import java.util.HashMap;

/**
 * Offers the feedback screen when the device is shaken.
 */
public class ShakeFeedbackHandler {

    private ActivityTracker activityProvider;
    private ShakeDetector shakeDetector;
    private FeedbackOptions feedbackOptions;
    private AlertDialog dialog;
    private SessionInfo session;
    /**
     * Seconds since session start at the moment the pending report was built; reused together with
     * that report.
     */
    private float elapsedSeconds;
    /**
     * Registry id of a report built but not yet handed to a feedback screen, or null.
     */
    private Integer pendingReportId;
    private final SensorManager sensorManager;

    private final static String NO_CONNECTION_MESSAGE = "There is no internet connection.";
    private final static String CONNECTION_FAILED_MESSAGE = "Could not connect. Please check your internet connection and restart the app.";

    /**
     * At most this many dialogs are counted; dismissDialog gives one back.
     */
    private static final int SHAKE_LIMIT = 3;
    private int shakeCount = 0;
    private final Object lock = new Object();

    public ShakeFeedbackHandler(ActivityTracker activityProvider,
                                SessionInfo info,
                                Context context,
                                SensorManager sensorManager) {
        this.activityProvider = activityProvider;
        this.sensorManager = sensorManager;
        // Without the feedback Activity declared, the constructor stops here, leaving the detector
        // and session unset.
        if (!PackageUtils.isActivityDeclared(context, ProvideFeedbackActivity.class)) {
            Log.w(Constants.LOG_TAG, "ProvideFeedbackActivity is not listed in your Manifest, Feedback will not be available. " +
                    "Please add <activity android:name=\"com.lanviza.activities.ProvideFeedbackActivity\"/>");
            return;
        }
        shakeDetector = new ShakeDetector();
        // shakeCallback is already set here, since field initializers run before the constructor
        // body even though it is declared below.
        shakeDetector.setListener(shakeCallback);
        session = info;
    }

    private ShakeDetector.ShakeListener shakeCallback = new ShakeDetector.ShakeListener() {

        @Override
        public void onShake() {
            ShakeFeedbackHandler.this.onShake();
        }

    };

    private void onShake() {
        synchronized (lock) {
            // The count is raised only once a dialog is about to be shown, so shakes that find no
            // Activity or an open dialog do not use it up.
            if (shakeCount >= SHAKE_LIMIT) {
                return;
            }

            Activity activity = activityProvider.getCurrentActivity();

            if (activity == null) {
                Log.w(Constants.LOG_TAG, "onShake failed, can't find Activity");
                return;
            }

            // Only one dialog at a time, and none over the feedback screen itself.
            if (dialog != null || ProvideFeedbackActivity.isVisible) {
                return;
            }

            shakeCount++;

            if (session.isUploadEnabled() && ConnectivityChecker.isNetworkAvailable()) {

                // An existing report is reused, for example when reshowDialog rebuilds the dialog,
                // so the screenshot and elapsed time stay those of the first shake.
                if (pendingReportId == null) {

                    // A session started at 10,000 ms and a shake at 25,500 ms give 15.5 seconds.
                    elapsedSeconds = (System.currentTimeMillis() - session.getStartTime()) / 1000f;

                    HashMap reportMap = new HashMap(7);
                    reportMap.put(MessageKeys.SESSION_TOKEN_KEY, session.getRecorder().getAppToken());
                    reportMap.put(MessageKeys.RATING_KEY, elapsedSeconds);
                    reportMap.put(MessageKeys.FEEDBACK_OPTIONS_KEY, feedbackOptions);
                    reportMap.put(MessageKeys.FEEDBACK_SENDER_KEY, session.getRecorder().getUploader());
                    reportMap.put(MessageKeys.SCREEN_NAME_KEY, session.getScreenName());
                    reportMap.put(MessageKeys.SCREENSHOT_KEY, session.getRecorder().captureScreenshot());

                    pendingReportId = MapRegistry.getInstance().register(reportMap);

                }

                Log.d(Constants.LOG_TAG, MessageKeys.SHAKE_LOG_MESSAGE);

                AlertDialog.Builder builder = DialogUtils.createAlertBuilder(activity);
                builder.setTitle(MessageKeys.DIALOG_TITLE);
                builder.setMessage(MessageKeys.DIALOG_MESSAGE);
                builder.setCancelable(false);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setOnCancelListener(cancelListener);
                // The listener captures the id and elapsed time now, so clearing pendingReportId
                // later does not affect this button.
                builder.setPositiveButton("Yes", new FeedbackClickListener(pendingReportId, elapsedSeconds));
                builder.setNegativeButton("No", negativeListener);
                dialog = builder.create();
                dialog.show();

            } else {
                // Reached when uploading is off or the network is down; with uploading on, the
                // missing network is the cause and NO_CONNECTION_MESSAGE is shown, otherwise
                // CONNECTION_FAILED_MESSAGE.
                final boolean isUploadEnabled = session.isUploadEnabled();
                String message = isUploadEnabled ? NO_CONNECTION_MESSAGE : CONNECTION_FAILED_MESSAGE;
                Log.d(Constants.LOG_TAG, MessageKeys.SHAKE_LOG_MESSAGE + ": " + message);

                AlertDialog.Builder builder = DialogUtils.createAlertBuilder(activity);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle(MessageKeys.DIALOG_TITLE);
                builder.setMessage(message);
                builder.setCancelable(false);
                // This branch registers no report, so OK only clears the dialog.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogUtils.dismiss(ShakeFeedbackHandler.this.dialog);
                        ShakeFeedbackHandler.this.dialog = null;
                    }
                });
                dialog = builder.create();
                dialog.show();
            }
        }
    }

    public void triggerShake() {
        shakeCallback.onShake();
    }

    public void dismissDialog() {
        if (dialog != null) {
            // Gives back the shake counted for this dialog; the dialog field stays set, so
            // reshowDialog can still rebuild it.
            shakeCount--;
            DialogUtils.dismiss(dialog);
        }
    }

    public void reshowDialog() {
        if (dialog != null) {
            // Clearing the field lets onShake pass its open-dialog check and build a new dialog,
            // which counts as another shake toward SHAKE_LIMIT.
            dialog = null;
            onShake();
        }
    }

    private class FeedbackClickListener implements DialogInterface.OnClickListener {

        private final int id;
        private final float elapsed;

        public FeedbackClickListener(int id, float elapsed) {
            this.id = id;
            this.elapsed = elapsed;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            DialogUtils.dismiss(ShakeFeedbackHandler.this.dialog);
            ShakeFeedbackHandler.this.dialog = null;
            openFeedback(id, elapsed);
        }
    }

    private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DialogUtils.dismiss(ShakeFeedbackHandler.this.dialog);
            ShakeFeedbackHandler.this.dialog = null;
            // Declining discards the stored report so the next shake builds a new one.
            MapRegistry.getInstance().remove(pendingReportId);
            pendingReportId = null;
        }
    };

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Same cleanup as the No button.
            ShakeFeedbackHandler.this.dialog = null;
            MapRegistry.getInstance().remove(pendingReportId);
            pendingReportId = null;
        }
    };

    private void openFeedback(int id, float elapsed) {
        Activity activity = activityProvider.getCurrentActivity();

        // Returning here leaves pendingReportId set, so the next shake reuses the same report.
        if (activity == null) {
            Log.w(Constants.LOG_TAG, "openProvideFeedback failed, can't find Activity");
            return;
        }

        Intent intent;
        // A configured feedback URL takes precedence over the built-in feedback screen.
        if (feedbackOptions != null && feedbackOptions.getFeedbackUrl() != null) {
            Uri uri = buildFeedbackUri(activity, feedbackOptions.getFeedbackUrl(), elapsed);
            intent = new Intent(Intent.ACTION_VIEW, uri);
            // No screen of ours reads the report, so its map goes now.
            MapRegistry.getInstance().remove(id);
        } else {
            intent = new Intent(activity, ProvideFeedbackActivity.class);
            intent.putExtra(MessageKeys.REQUEST_ID_KEY, id);
        }
        activity.startActivity(intent);

        // The id is handed off without removing its map; the registry entry is left for the
        // feedback screen, which removes it.
        pendingReportId = null;
    }

    private Uri buildFeedbackUri(Context context, String webHook, float elapsed) {
        // Not encoded here, as appendQueryParameter encodes it.
        // A null value is skipped by appendParam(), so the parameter is left out rather than
        // sent empty.
        String sessionUrl = session.getRecorder().getSessionId();

        // Parameters are appended after any query the hook URL already has; an elapsed time of
        // 15.5 is sent as timestamp "15.5".
        Uri.Builder builder  = Uri.parse(webHook).buildUpon();
        appendParam(builder, "sessionUrl", sessionUrl);
        appendParam(builder, "timestamp", String.valueOf(elapsed));
        appendParam(builder, "correlationId", session.getCorrelationId());
        appendParam(builder, "email", session.getUserEmail());
        appendParam(builder, "platform", "android");
        appendParam(builder, "packageName", PackageUtils.getPackageName(context));
        appendParam(builder, "versionName", PackageUtils.getVersionName(context));
        appendParam(builder, "versionCode", String.valueOf(PackageUtils.getVersionCode(context)));
        appendParam(builder, "screenName", session.getScreenName());
        return builder.build();
    }

    private Uri.Builder appendParam(Uri.Builder builder, String name, String value) {
        if (value != null) {
            builder.appendQueryParameter(name, value);
        }
        return builder;
    }

    public void registerSensor() {
        // Accelerometer readings at the normal rate go to the detector until unregisterSensor
        // removes it.
        sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void unregisterSensor() {
        sensorManager.unregisterListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    }

    /**
     * Stored in each report map built after this call and read again when Yes is pressed.
     */
    public void setFeedbackOptions(FeedbackOptions options) {
        feedbackOptions = options;
    }
}
