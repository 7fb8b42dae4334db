package com.lanviza;

/**
 *	Keys of the feedback report that ShakeFeedbackHandler registers in MapRegistry
 *	and ProvideFeedbackActivity reads, and the texts of the feedback prompt.
 */
public class MessageKeys {
	/**
	 * Only this key is package-qualified; the others are plain names that must not clash within
	 * one report.
	 */
	public static final String REQUEST_ID_KEY = "com.lanviza.REQUEST_ID";
	public static final String SESSION_TOKEN_KEY = "sessionToken";
	/**
	 * The stored key is "elapsedSeconds"; writers and readers must both use this constant.
	 */
	public static final String RATING_KEY = "elapsedSeconds";
	public static final String FEEDBACK_OPTIONS_KEY = "feedbackOptions";
	public static final String FEEDBACK_SENDER_KEY = "feedbackSender";
	public static final String SCREEN_NAME_KEY = "screenName";
	public static final String SCREENSHOT_KEY = "screenshot";

	public static final String DIALOG_TITLE = "Send feedback";
	public static final String DIALOG_MESSAGE = "Would you like to tell us about this screen?";
	public static final String SHAKE_LOG_MESSAGE = "Shake detected";
	public static final String CANCEL_LOG_MESSAGE = "Feedback cancelled";
	public static final String SENT_LOG_MESSAGE = "Feedback sent";
	public static final String FAILED_LOG_MESSAGE = "Feedback failed";
}
