/*
 * Follows activity lifecycle events to track the current Activity, whether the app is in the
 * background, and which screen is showing, and passes each change to a LifecycleListener. A
 * resumed Activity is held through a weak reference that pausing clears. When no reference is
 * held, a resumed Activity is looked up by reflection. Stopping an Activity while none is resumed
 * marks the app as backgrounded.
 */
package com.lanviza.feedback;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lanviza.Constants;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Keeps track of a session's Activity lifecycle
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

  private final LifecycleListener listener;
  private boolean inBackground = false;

  private String currentActivityName;
  private String lastScreenName;

  private WeakReference activityRef;

  public ActivityTracker(Context context, LifecycleListener listener) {
    this.listener = listener;

    if (context instanceof Activity) {
      setActivityRef((Activity) context);
    }
  }

  /**
   * If a reference is held but its Activity has been collected, this returns null without the
   * reflective lookup.
   */
  public Activity getCurrentActivity() {
    if (activityRef != null) {
      return (Activity) activityRef.get();
    }

    return findResumedActivity();
  }

  /**
   * Use reflection to find a resumed Activity
   */
  private static Activity findResumedActivity() {
    // Walks the activity records of the current ActivityThread and returns the first whose paused
    // field is false; a reflection failure, or no unpaused record, gives null.
    try {
      Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
      Method currentActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread");
      Object activityThread = currentActivityThreadMethod.invoke(null);

      Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
      activitiesField.setAccessible(true);

      Map<?, ?> activities = (Map<?, ?>) activitiesField.get(activityThread);

      for (Object activityRecord : activities.values()) {
        Class<?> activityRecordClass = activityRecord.getClass();
        Field pausedField = activityRecordClass.getDeclaredField("paused");
        pausedField.setAccessible(true);

        if (!pausedField.getBoolean(activityRecord)) {
          Field activityField = activityRecordClass.getDeclaredField("activity");
          activityField.setAccessible(true);
          return (Activity) activityField.get(activityRecord);
        }
      }
    } catch (Exception e) {
      return null;
    }

    return null;
  }

  void setActivityRef(Activity activity) {
    this.activityRef = new WeakReference(activity);
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle b) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
    // The screen change is reported before the reference is updated and before the foreground
    // check.
    currentActivityName = activity.getClass().getName();
    reportScreenChange();
    setActivityRef(activity);
    handleForeground(activity);
    Log.d(Constants.LOG_TAG, "onActivityResumed " + currentActivityName);
    listener.onActivityResumed(activity);
  }

  @Override
  public void onActivityPaused(Activity activity) {
    activityRef = null;
    listener.onActivityPaused(activity);
  }

  @Override
  public void onActivityStopped(Activity activity) {
    // When switching from A to B, pausing A clears the reference and resuming B sets it before A
    // stops, so B is found and the app stays in the foreground; only with nothing resumed is it
    // marked as backgrounded.
    if (getCurrentActivity() == null) {
      handleBackground();
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle b) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }

  private void handleForeground(Activity activity) {
    // onForeground fires only on a return from the background, never for the first resume, since
    // inBackground starts false.
    if (this.inBackground == true) {
      listener.onForeground(activity);
    }
    this.inBackground = false;
  }

  private void handleBackground() {
    // Repeated stops while already in the background notify the listener once.
    if (this.inBackground == false) {
      listener.onBackground();
    }
    this.inBackground = true;
  }

  private void reportScreenChange() {
    // Resuming the same Activity class again reports nothing, while going back to A after B
    // reports A.
    if (currentActivityName == null || currentActivityName.equals(lastScreenName)) {
      return;
    }

    lastScreenName = currentActivityName;
    listener.onScreenChanged(currentActivityName);
  }

}
