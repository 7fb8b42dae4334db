package com.lanviza.activities.feedback.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.lanviza.FeedbackOptions;
import com.lanviza.util.BitmapUtils;

/**
 * The feedback form, built in code: email, text, the screenshot (a thumbnail that opens a
 * full preview, rotate, and a switch that leaves it out), Cancel and Send.
 */
public class FeedbackView extends FrameLayout {
  private final EditText emailField;
  private final EditText feedbackText;
  private final ImageView thumbnail;
  private final ImageView preview;
  private final Switch includeScreenshot;
  private final Button sendButton;
  private Bitmap screenshot;

  public FeedbackView(Context context, FeedbackOptions options, String email, Bitmap screenshot, final FeedbackListener listener) {
    super(context);
    this.screenshot = screenshot;
    setBackgroundColor(Color.WHITE);
    // This is 160 dp in pixels, so a density of 2.0 gives a thumbnail 320 px high.
    int thumbnailHeight = (int) (160 * context.getResources().getDisplayMetrics().density);

    LinearLayout form = new LinearLayout(context);
    form.setOrientation(LinearLayout.VERTICAL);

    emailField = new EditText(context);
    emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    emailField.setHint(options.isEmailRequired() ? "Your email (required)" : "Your email (optional)");
    emailField.setText(email);
    form.addView(emailField);

    feedbackText = new EditText(context);
    feedbackText.setHint("What would you like to tell us?");
    feedbackText.setMinLines(3);
    form.addView(feedbackText);

    LinearLayout screenshotRow = new LinearLayout(context);
    thumbnail = new ImageView(context);
    thumbnail.setAdjustViewBounds(true);
    thumbnail.setImageBitmap(screenshot);
    thumbnail.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onScreenshotRequested();
      }
    });
    // The height is fixed and the width wraps, so with adjustViewBounds the thumbnail keeps the
    // screenshot's aspect ratio.
    screenshotRow.addView(thumbnail, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, thumbnailHeight));
    Button rotateButton = button(context, "Rotate");
    rotateButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onRotateClicked(v);
      }
    });
    screenshotRow.addView(rotateButton);
    includeScreenshot = new Switch(context);
    includeScreenshot.setText("Include screenshot");
    includeScreenshot.setChecked(true);
    screenshotRow.addView(includeScreenshot);
    // Without a screenshot the row is hidden but the switch stays checked, so isScreenshotDisabled
    // still returns false.
    screenshotRow.setVisibility(screenshot == null ? GONE : VISIBLE);
    form.addView(screenshotRow);

    LinearLayout buttons = new LinearLayout(context);
    Button cancelButton = button(context, "Cancel");
    cancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onCancelClicked(v);
      }
    });
    buttons.addView(cancelButton);
    sendButton = button(context, "Send");
    sendButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The button is disabled before the listener runs, so a second tap cannot send again;
        // resetSendState enables it again.
        v.setEnabled(false);
        listener.onSendClicked(v);
      }
    });
    buttons.addView(sendButton);
    form.addView(buttons);
    addView(form);

    preview = new ImageView(context);
    preview.setBackgroundColor(Color.BLACK);
    preview.setVisibility(GONE);
    preview.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onEditCancelled();
      }
    });
    // Added after the form, so the preview draws on top of it and covers the whole view while
    // visible.
    addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  private static Button button(Context context, String text) {
    Button button = new Button(context);
    button.setText(text);
    return button;
  }

  public EditText getEmailField() {
    return emailField;
  }

  public EditText getFeedbackText() {
    return feedbackText;
  }

  public void focusEmailField() {
    emailField.requestFocus();
  }

  public void focusFeedbackText() {
    feedbackText.requestFocus();
  }

  public boolean isScreenshotDisabled() {
    return !includeScreenshot.isChecked();
  }

  /**
   * Returns the bitmap held here, with any rotations applied; nothing new is captured.
   */
  public Bitmap captureScreenshot() {
    return screenshot;
  }

  public void rotateScreenshot() {
    // Each call turns the image a further 90 degrees, so four calls bring it back upright. Only
    // the thumbnail is refreshed; showPreview reads the current bitmap.
    screenshot = BitmapUtils.rotate(screenshot, 90);
    thumbnail.setImageBitmap(screenshot);
  }

  public void showPreview() {
    preview.setImageBitmap(screenshot);
    preview.setVisibility(VISIBLE);
  }

  public void hidePreview() {
    preview.setVisibility(GONE);
  }

  public boolean isPreviewShown() {
    return preview.getVisibility() == VISIBLE;
  }

  public void resetSendState() {
    sendButton.setEnabled(true);
  }
}
