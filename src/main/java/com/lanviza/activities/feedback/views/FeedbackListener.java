package com.lanviza.activities.feedback.views;

import android.view.View;

/**
 * What the feedback form tells its activity.
 */
public interface FeedbackListener {
  /**
   * Called by both buttons, with v being the button that was tapped.
   */
  void onCancelClicked(View v);

  void onSendClicked(View v);

  void onRotateClicked(View v);

  /**
   * Fired by a tap on the thumbnail; a tap on the full preview fires onEditCancelled instead.
   */
  void onScreenshotRequested();

  void onEditCancelled();
}
