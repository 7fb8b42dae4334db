/*
 * Receives app lifecycle events from ActivityTracker: foreground and background changes, Activity
 * pauses and resumes, and screen changes by class name.
 */
package com.lanviza.feedback;

import android.app.Activity;
import android.content.Context;

/**
 * Callback interface for reporting app lifecycle events.
 */
public interface LifecycleListener {
  void onForeground(Context context);
  void onBackground();
  void onActivityPaused(Activity activity);
  void onActivityResumed(Activity activity);
  void onScreenChanged(String screenName);
}
