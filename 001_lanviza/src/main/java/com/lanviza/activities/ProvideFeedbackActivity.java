package com.lanviza.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.lanviza.Constants;
import com.lanviza.FeedbackContent;
import com.lanviza.FeedbackOptions;
import com.lanviza.activities.ui.feedback.FeedbackView;
import com.lanviza.activities.ui.feedback.FeedbackViewListener;
import com.lanviza.network.client.ApiClient;
import com.lanviza.network.http.RequestParameters;
import com.lanviza.network.http.ResponseHandler;
import com.lanviza.storage.feedback.FeedbackCache;
import com.lanviza.util.BitmapUtils;
import com.lanviza.util.BundleStore;
import com.lanviza.util.DialogUtils;
import com.lanviza.util.StringUtils;
import com.lanviza.util.Strings;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ProvideFeedbackActivity extends Activity implements FeedbackViewListener {
    private static final String SENDING_TITLE = "Sending Feedback..";
    public static final String EMPTY_MESSAGE_ERROR = "Can't send an empty message, please type something.";
    public static final String EMAIL_REQUIRED_ERROR = "Please enter your email address.";
    public static final String INVALID_EMAIL_ERROR = "Invalid email address, try again.";
    public static final String THANK_YOU_MESSAGE = "Thank you for your feedback.";
    public static final String GENERIC_ERROR_MESSAGE = "Oops! Something went wrong, Please check your internet connection.";
    private FeedbackView feedbackView;

    private FeedbackOptions options;
    private FeedbackContent feedbackContent;
    private String sessionToken;
    private Bitmap screenshot;
    private ApiClient feedbackSender;
    private String screenName = "";
    private boolean portrait = true;
    private ProgressDialog progressDialog;
    private FeedbackOptions.Callback callback;
    private float rating;
    private String token;
    private Map bundleInfo;
    private Boolean screenshotEnabled = false;
    private String feedbackKey;
    public static boolean isVisible = false;

    @Override
    public void onBackPressed() {
        if (feedbackView.isScreenshotEditing()) {
            feedbackView.cancelScreenshotEditing();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            cancelFeedback();
        }
    }

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            cancelFeedback();
        }
    };

    @Override
    public void onCancelClicked(View cancelButton) {
        cancelFeedback();
    }

    private void cancelFeedback() {
        Log.d(Constants.LOG_TAG, Strings.FEEDBACK_CANCELLED);
        callback.onFeedbackCancelled();
        finish();
    }

    @Override
    public void onSendClicked(View submitButton) {
        submitFeedback();
    }

    @Override
    public void onScreenshotClicked(View addButton) {
        if (screenshot == null){
            return;
        }

        feedbackView.startScreenshotEditing();

        if(portrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        hideKeyboard();
    }


    @Override
    public void onScreenshotEditCancelled() {
        feedbackView.cancelScreenshotEditing();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onScreenshotEditDone() {
        feedbackView.finishScreenshotEditing();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }


    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        progressDialog = null;
        int bundleId = getBundleId(this.getIntent());
        final Map bundle = BundleStore.getInstance().get(Integer.valueOf(bundleId));
        BundleStore.getInstance().remove(Integer.valueOf(bundleId));
        Log.d(Constants.LOG_TAG, "PFA bundleId = " + bundleId);

        if (bundle == null) {
            Log.d(Constants.LOG_TAG, "PFA bundle is empty");
            finish();
            return;
        }

        // we copy the entire bundle
        bundleInfo = new HashMap(bundle);
        options = (FeedbackOptions) bundle.get(Strings.FEEDBACK_OPTIONS);
        screenshotEnabled = (Boolean) bundle.get(Strings.SCREENSHOT_ENABLED);
        callback = options.getCallback();
        screenName = (String) bundle.get(Strings.SCREEN_NAME);
        screenshot = (Bitmap) bundle.get(Strings.SCREENSHOT);
        feedbackSender = (ApiClient) bundle.get(Strings.API_CLIENT);

        if(bundle.containsKey(Strings.SESSION_TOKEN)){
            sessionToken = (String) bundle.get(Strings.SESSION_TOKEN);
            rating = (Float) bundle.get(Strings.RATING);
        }

        if (bundle.containsKey(Strings.TOKEN)) {
            token = (String) bundle.get(Strings.TOKEN);
        }

        if (bundle.containsKey(Strings.FEEDBACK_KEY)) {
            feedbackKey =  (String) bundle.get(Strings.FEEDBACK_KEY);
        }

        if (screenshot != null){
            portrait = (screenshot.getWidth() <= screenshot.getHeight());
        }

        String savedEmail = loadSavedEmail();

        feedbackView = new FeedbackView(this, options, savedEmail, screenshot, this, FeedbackCache.get(feedbackKey), screenshotEnabled);
        setContentView(feedbackView);
    }

    private int getBundleId(Intent intent) {
        if (null == intent) {
            Log.d(Constants.LOG_TAG, "PFA no intent");
            return -1;
        }

        Bundle extras = intent.getExtras();
        if (null == extras) {
            Log.d(Constants.LOG_TAG, "PFA no extras");
            return -1;
        }

        return extras.getInt(Strings.BUNDLE_ID, -1);
    }

    private class SendFeedbackCallback extends ResponseHandler {
        private final HashMap requestParams;
        private final byte[] screenshotBytes;

        public SendFeedbackCallback(HashMap requestParams, byte[] screenshotBytes) {
            this.requestParams = requestParams;
            this.screenshotBytes = screenshotBytes;
        }

        @Override
        public void onStart() {
            super.onStart();
            getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        }

        @Override
        public void onSuccess(String value) {
            super.onSuccess(value);
            reportResult(true);
            callback.onFeedbackSent(feedbackContent);
        }

        @Override
        public void onFailure(Throwable error, String response) {
            super.onFailure(error, response);
            reportResult(false);
            callback.onFeedbackFailed(1, feedbackContent);
        }

        private void reportResult(boolean success) {
            getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);

            if (!success) {
                // If failed, cache the request for a later use
                FeedbackCache.put(requestParams, screenshotBytes, feedbackKey);
            }

            if (null != ProvideFeedbackActivity.this.progressDialog) {
                // Make sure dialog is dismissed

                DialogUtils.dismiss(progressDialog);
                progressDialog = null;

                AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(ProvideFeedbackActivity.this);
                builder.setMessage(THANK_YOU_MESSAGE);
                final AlertDialog alert = builder.create();
                if (!isFinishing()) {
                    alert.show();
                }

                Log.d(Constants.LOG_TAG, Strings.FEEDBACK_SENT);

                Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // wait 2500 ms and close the activity

                        if(!isFinishing()){
                            DialogUtils.dismiss(alert);
                            finish();
                        }
                    }
                }, 2500);

            }
        }

    }
    private void submitFeedback() {
        String text = feedbackView.getTextField().getText().toString().trim();
        String email = feedbackView.getEmailField().getText().toString().trim();
        boolean showError = true;
        boolean showTextEmpty = false;
        boolean showEmailInvalid = false;



        if (!text.isEmpty() && (!options.isEmailMandatory() || !email.isEmpty() && StringUtils.isValidEmail(email))) {
            // all required fields are satisfied, send away!
            showError = false;

            saveEmail(email);
            hideKeyboard();

            progressDialog = DialogUtils.createProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(SENDING_TITLE);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setOnCancelListener(cancelListener);
            progressDialog.setCancelable(true);
            progressDialog.show();

            feedbackContent = new FeedbackContent(text, email, rating);
            boolean isSessionBased = (null != sessionToken);

            HashMap requestParams = new HashMap();
            requestParams.put("timestamp", String.valueOf(feedbackContent.getTimestamp()));
            requestParams.put("text", feedbackContent.getText());
            requestParams.put("reporterEmail", feedbackContent.getEmail());
            requestParams.put("screenName", screenName);
            requestParams.put("screenshotDisabledByUser", feedbackView.isScreenshotDisabled() ? "true" :  "false" );

            screenshot = feedbackView.getScreenshot();
            byte[] screenshotBytes = null;
            if (!feedbackView.isScreenshotDisabled() && screenshot != null) {
                screenshotBytes = BitmapUtils.toByteArray(screenshot);
            }

            if (isSessionBased) {
                requestParams.put("sessionToken", sessionToken);
                RequestParameters requestData = new RequestParameters(requestParams);
                if (null != screenshotBytes) {
                    requestData.put("screenshot", new ByteArrayInputStream(screenshotBytes));
                }
                feedbackSender.sendSessionFeedback(requestData, new SendFeedbackCallback(requestParams, screenshotBytes));

            } else {
                requestParams.put("platform", (String) bundleInfo.get(Strings.PLATFORM));
                requestParams.put("bundleVersion", (String) bundleInfo.get(Strings.BUNDLE_VERSION));
                requestParams.put("bundleShortVersion", (String) bundleInfo.get(Strings.BUNDLE_SHORT_VERSION));
                requestParams.put("bundleDisplayName", (String) bundleInfo.get(Strings.BUNDLE_DISPLAY_NAME));
                requestParams.put("bundleIdentifier", (String) bundleInfo.get(Strings.BUNDLE_IDENTIFIER));
                requestParams.put("testerId", (String) bundleInfo.get(Strings.TESTER_ID));
                requestParams.put("userId", (String) bundleInfo.get(Strings.USER_ID));
                requestParams.put("sessionAttributes", bundleInfo.get(Strings.SESSION_ATTRIBUTES).toString());
                requestParams.put("deviceData", (String) bundleInfo.get(Strings.DEVICE_DATA));
                requestParams.put("token", token);
                requestParams.put(Strings.SDK_VERSION, "20180719-bf5753b-1.7.6");

                RequestParameters requestData = new RequestParameters(requestParams);
                if (null != screenshotBytes) {
                    requestData.put("screenshot", new ByteArrayInputStream(screenshotBytes));
                }

                feedbackSender.sendFeedback(requestData, new SendFeedbackCallback(requestParams, screenshotBytes));
            }
        }

        if (showError) {
            AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(this);
            if (text.isEmpty()) {
                builder.setMessage(EMPTY_MESSAGE_ERROR);
                showTextEmpty = true;
            } else if (email.isEmpty()) {
                builder.setMessage(EMAIL_REQUIRED_ERROR);
                showEmailInvalid = true;
            } else if (!StringUtils.isValidEmail(email)) {
                builder.setMessage(INVALID_EMAIL_ERROR);
                showEmailInvalid = true;
            }


            if (showTextEmpty) {
                final OnCancelListener onCloseErrorListener = new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        feedbackView.focusText();
                    }
                };
                builder.setOnCancelListener(onCloseErrorListener);
            } else if (showEmailInvalid) {
                final OnCancelListener onCloseErrorListener = new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        feedbackView.focusEmail();
                    }
                };
                builder.setOnCancelListener(onCloseErrorListener);
            }

            builder.setCancelable(true);
            final AlertDialog dialog = builder.create();

            if (!isFinishing()) {
                dialog.show();
            }

            feedbackView.onValidationError();
        }
    }



    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(feedbackView.getTextField().getWindowToken(), 0);
        } catch ( Exception e ) { }
    }

    private void saveEmail(String email) {
        try {
            if (email == null || email.isEmpty()) {
                return;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("pbz.grfgsnvel.srrqonpxErcbegreRznvy", email);
            editor.commit();
        } catch (Throwable t) {
        }
    }

    private String loadSavedEmail() {
        try {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            return prefs.getString("pbz.grfgsnvel.srrqonpxErcbegreRznvy", "");
        } catch (Throwable t) {
            return "";
        }
    }

}
