/*
 * Shows a feedback form, checks its text and email, and sends them with an optional screenshot
 * through a FeedbackSender. onCreate gets its inputs from a parameter map kept in MapRegistry
 * under the request id in the launch extras. It then builds a FeedbackView that reports user
 * actions back through the FeedbackListener methods. sendFeedback validates the input, shows a
 * cancellable progress dialog, builds FormData and passes it to the sender. FeedbackSendCallback
 * then shows the outcome and informs the FeedbackOptions callback, and cancelling at any point
 * ends the activity with onFeedbackCancelled.
 */
package com.lanviza.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.lanviza.MapRegistry;
import com.lanviza.MessageKeys;
import com.lanviza.activities.feedback.views.FeedbackListener;
import com.lanviza.activities.feedback.views.FeedbackView;
import com.lanviza.network.FeedbackSender;
import com.lanviza.upload.FormData;
import com.lanviza.upload.UploadCallback;
import com.lanviza.util.BitmapUtils;
import com.lanviza.util.DialogUtils;
import com.lanviza.util.EmailValidator;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ProvideFeedbackActivity extends Activity implements FeedbackListener {
  private static final String SENDING_MESSAGE = "Sending Feedback..";
  public static final String EMPTY_MESSAGE_ERROR = "Can't send an empty message, please type something.";
  public static final String EMAIL_REQUIRED_ERROR = "Please enter your email address.";
  public static final String INVALID_EMAIL_ERROR = "Invalid email address, try again.";
  public static final String THANK_YOU_MESSAGE = "Thank you for your feedback.";
  public static final String GENERIC_ERROR = "Oops! Something went wrong, Please check your internet connection.";

  private FeedbackView feedbackView;

  /**
   * Set only when the parameter map carries a session token, and sent with the form; otherwise it
   * stays null.
   */
  private String sessionToken;
  /**
   * Read together with the session token, and stays 0 when no token was passed.
   */
  private float rating;

  private ProgressDialog progressDialog = null;
  private Bitmap screenshot;
  private FeedbackContent feedbackContent;
  private FeedbackOptions feedbackOptions;
  private FeedbackOptions.Callback callback;
  private String reportedError;
  private String screenName = "";
  private FeedbackSender feedbackSender;
  /**
   * The orientation the screenshot is shown in: onCreate derives it from the screenshot's shape,
   * and each rotation flips it.
   */
  private boolean portrait = true;

  /**
   * Whether the feedback form is currently in the foreground
   */
  public static boolean isVisible = false;

  /**
   * Cancelling the sending dialog abandons the feedback, and the upload callback later sees
   * isFinishing and does nothing more.
   */
  private OnCancelListener cancelListener = new OnCancelListener() {
    @Override
    public void onCancel(DialogInterface dialog) {
      dialog.dismiss();
      finishWithCancel();
    }
  };

  public void onBackPressed() {
    // If in preview mode, go back to feedback input
    if (feedbackView.isPreviewShown()) {
      feedbackView.hidePreview();
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    } else {
      finishWithCancel();
    }
  }

  @Override
  public void onEditCancelled() {
    feedbackView.hidePreview();
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  @Override
  public void onCancelClicked(View v) {
    finishWithCancel();
  }

  private void finishWithCancel() {
    Log.d(Constants.LOG_TAG, MessageKeys.CANCEL_LOG_MESSAGE);
    callback.onFeedbackCancelled();
    finish();
  }

  @Override
  public void onSendClicked(View v) {
    sendFeedback();
  }

  @Override
  public void onRotateClicked(View v) {
    // Rotation applies only to a screenshot, so without one the button does nothing.
    if (screenshot == null) {
      return;
    }

    feedbackView.rotateScreenshot();
    portrait = !portrait;

    // Locks to the sensor variant of the new orientation so the device can still turn within it.
    if (portrait) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    hideKeyboard();
  }

  @Override
  public void onScreenshotRequested() {
    feedbackView.showPreview();
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  private class FeedbackSendCallback extends UploadCallback {
    @Override
    public void onUploadStarted() {
      super.onUploadStarted();
      getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
    }

    @Override
    public void onUploadSucceeded(String response) {
      super.onUploadSucceeded(response);
      // Cancelled by the user while sending: the callback was told so already.
      if (isFinishing()) {
        return;
      }
      showResultDialog(true);
      callback.onFeedbackSent(feedbackContent);
    }

    @Override
    public void onUploadFailed(Throwable error, String response) {
      super.onUploadFailed(error, response);
      if (isFinishing()) {
        return;
      }
      showResultDialog(false);
      // onFeedbackFailed always receives 1 from this path.
      callback.onFeedbackFailed(1, feedbackContent);
    }

    private void showResultDialog(boolean success) {
      getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);

      // The result dialog replaces the sending dialog, so when none exists nothing is shown, but
      // the caller still invokes the FeedbackOptions callback.
      if (progressDialog != null) {
        DialogUtils.dismiss(progressDialog);
        progressDialog = null;

        AlertDialog.Builder builder = DialogUtils.createAlertBuilder(ProvideFeedbackActivity.this);

        builder.setMessage(success ? THANK_YOU_MESSAGE : GENERIC_ERROR);

        final AlertDialog dialog = builder.create();

        if (!ProvideFeedbackActivity.this.isFinishing()) {
          dialog.show();
        }

        if (success) {
          Log.d(Constants.LOG_TAG, MessageKeys.SENT_LOG_MESSAGE);

          // On success the thank-you dialog stays up for 2500 ms. The timer's thread then
          // dismisses it and finishes the activity unless the activity is already finishing, and
          // cancelling the timer ends that thread.
          Timer timer = new Timer();
          timer.schedule(new TimerTask() {
            @Override
            public void run() {
              if (!ProvideFeedbackActivity.this.isFinishing()) {
                DialogUtils.dismiss(dialog);
                finish();
              }
              timer.cancel();
            }
          }, 2500);
        } else {
          // On failure the form stays open and its send state is reset so the user can try again.
          feedbackView.resetSendState();
          Log.d(Constants.LOG_TAG, MessageKeys.FAILED_LOG_MESSAGE);
        }
      }
    }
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

    // The map is removed from the registry as soon as it is read, so each request id works once;
    // -1 stands for a missing intent, missing extras or a missing key.
    final int requestKey = getBundleId(getIntent());
    final Map requestParams = MapRegistry.getInstance().get(requestKey);
    MapRegistry.getInstance().remove(requestKey);
    Log.d(Constants.LOG_TAG, "PFA bundleId = " + requestKey);

    // Missing parameters, whether from an unknown id or one already used, close the activity
    // without calling any callback.
    if (requestParams == null) {
      Log.d(Constants.LOG_TAG, "PFA bundle is empty");
      finish();
      return;
    }

    feedbackOptions = (FeedbackOptions) requestParams.get(MessageKeys.FEEDBACK_OPTIONS_KEY);

    callback = feedbackOptions.getCallback();
    screenName = (String) requestParams.get(MessageKeys.SCREEN_NAME_KEY);
    screenshot = (Bitmap) requestParams.get(MessageKeys.SCREENSHOT_KEY);
    feedbackSender = (FeedbackSender) requestParams.get(MessageKeys.FEEDBACK_SENDER_KEY);

    if (requestParams.containsKey(MessageKeys.SESSION_TOKEN_KEY)) {
      sessionToken = (String) requestParams.get(MessageKeys.SESSION_TOKEN_KEY);
      // The rating is cast to Float and unboxed, so it must be stored as a Float whenever the
      // token is present.
      rating = (Float) requestParams.get(MessageKeys.RATING_KEY);
    }

    if (screenshot != null) {
      // A square or tall screenshot counts as portrait: 1080 wide by 1920 high gives true, and
      // 1920 by 1080 gives false.
      portrait = screenshot.getWidth() <= screenshot.getHeight();
    }

    // The email saved after an earlier valid send fills in the form.
    String email = loadEmail();
    feedbackView = new FeedbackView(this, feedbackOptions, email, screenshot, (FeedbackListener) this);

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

    return extras.getInt(MessageKeys.REQUEST_ID_KEY, -1);
  }

  private void sendFeedback() {
    String text = feedbackView.getFeedbackText().getText().toString().trim();
    String email = feedbackView.getEmailField().getText().toString().trim();

    boolean showEmptyMessageError = false;
    boolean showEmailError = false;

    // Text is checked before the email, and the email only when the options require it. Empty text
    // with a bad email reports only the empty message, and a bad email passes when no email is
    // required.
    if (text.isEmpty() || (feedbackOptions.isEmailRequired() && (email.isEmpty() || !EmailValidator.isValid(email)))) {
      AlertDialog.Builder builder = DialogUtils.createAlertBuilder(this);

      if (text.isEmpty()) {
        builder.setMessage(EMPTY_MESSAGE_ERROR);
        showEmptyMessageError = true;
      } else if (email.isEmpty()) {
        builder.setMessage(EMAIL_REQUIRED_ERROR);
        showEmailError = true;
      } else if (!EmailValidator.isValid(email)) {
        builder.setMessage(INVALID_EMAIL_ERROR);
        showEmailError = true;
      }

      // Cancelling the error dialog moves focus to the field that failed.
      if (showEmptyMessageError) {
        builder.setOnCancelListener(new OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            feedbackView.focusFeedbackText();
          }
        });
      } else if (showEmailError) {
        builder.setOnCancelListener(new OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            feedbackView.focusEmailField();
          }
        });
      }
      builder.setCancelable(true);
      final AlertDialog dialog = builder.create();

      if (!isFinishing()) {
        dialog.show();
      }

      // The send state is reset so the user can correct the input and send again.
      feedbackView.resetSendState();

      return;
    }

    // Only input that passed validation is saved, and the keyboard is hidden before the progress
    // dialog appears.
    saveEmail(email);
    hideKeyboard();

    progressDialog = DialogUtils.createProgressDialog(this);
    progressDialog.setIndeterminate(true);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setTitle(SENDING_MESSAGE);
    // The last style set is the one used, and a null number format hides the numeric progress
    // text.
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setProgressNumberFormat(null);
    progressDialog.setOnCancelListener(cancelListener);
    progressDialog.setCancelable(true);

    progressDialog.show();

    feedbackContent = new FeedbackContent(text, email, rating);

    FormData formData = new FormData();
    formData.add("sessionToken", sessionToken);
    formData.add("timestamp", String.valueOf(feedbackContent.getTimestamp()));
    formData.add("text", feedbackContent.getText());
    formData.add("reporterEmail", feedbackContent.getEmail());
    formData.add("screenName", screenName);

    // attach the screenshot unless the user disabled it
    screenshot = feedbackView.captureScreenshot();
    if (!feedbackView.isScreenshotDisabled() && screenshot != null) {
      formData.add("screenshot", new ByteArrayInputStream(BitmapUtils.toByteArray(screenshot)));
    }
    // The flag is sent in every case, even when no screenshot bytes are attached.
    formData.add("screenshotDisabledByUser", feedbackView.isScreenshotDisabled() ? "true" : "false");

    // send the feedback form
    this.feedbackSender.send(formData, new FeedbackSendCallback());
  }

  private void hideKeyboard() {
    try {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(feedbackView.getFeedbackText().getWindowToken(), 0);
    } catch (Exception e) {}
  }

  /**
   * Empty addresses are not stored, so a blank entry never overwrites a saved email; commit writes
   * synchronously to this activity's private preferences.
   */
  private void saveEmail(String email) {
    if (email == null || email.isEmpty()) {
      return;
    }

    try {
      SharedPreferences prefs = getPreferences(0);

      SharedPreferences.Editor prefEditor = prefs.edit();
      prefEditor.putString("pbz.grfgsnvel.srrqonpxErcbegreRznvy", email);
      prefEditor.commit();
    } catch (Throwable e) { }
  }

  /**
   * Returns the saved email, or an empty string when none is saved or reading fails.
   */
  private String loadEmail() {
    try {
      SharedPreferences prefs = getPreferences(0);
      return prefs.getString("pbz.grfgsnvel.srrqonpxErcbegreRznvy", "");
    } catch (Throwable e) {
      return "";
    }
  }

}
