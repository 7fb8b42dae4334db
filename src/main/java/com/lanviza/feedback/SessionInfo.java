/*
 * Read-only view of a session: recording and upload flags, configuration and recorder, session and
 * correlation ids, app token, start time, metadata, and app, device and user details.
 */
package com.lanviza.feedback;

import com.lanviza.SessionConfig;
import com.lanviza.SessionRecorder;

import org.json.JSONObject;

/**
 * Information about the current session
 */
public interface SessionInfo {
  boolean isRecording();

  SessionConfig getOptions();

  SessionRecorder getRecorder();

  String getSessionId();

  JSONObject getMetadata();

  boolean isUploadEnabled();

  long getStartTime();

  String getAppToken();

  String getAppName();

  String getAppVersion();

  String getDeviceModel();

  String getOsVersion();

  String getScreenName();

  String getCorrelationId();

  String getUserEmail();
}
