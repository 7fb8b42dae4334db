package com.lanviza;

import android.content.Context;
import android.location.Location;
import android.view.View;

import java.util.Map;

/**
 * This is the SDK public API consumed by SDK client.
 */
public class LanviZa {
	public final static String IDENTITY_TRAIT_NAME = "name";
	public final static String IDENTITY_TRAIT_EMAIL_ADDRESS = "email";
	public final static String IDENTITY_TRAIT_BIRTHDAY = "birthday";
	public final static String IDENTITY_TRAIT_GENDER = "gender";
	public final static String IDENTITY_TRAIT_PHONE_NUMBER = "phone_number";
	public final static String IDENTITY_TRAIT_WEBSITE_ADDRESS = "website_address";
	public final static String IDENTITY_TRAIT_AGE = "age";
	public final static String IDENTITY_TRAIT_SIGNUP_DATE = "signup_date";

	/**
	 * Return false from accept() to drop a log entry, given its level, tag and message.
	 */
	public interface LogEventFilter {
		boolean accept(String level, String tag, String msg);
	}
	
	/**
	 * Created on first use by getCore(); every public entry point goes through that accessor
	 * rather than this field.
	 */
	private static CoreSdk core;

	/**
	 * Starts the SDK.
	 * 
	 * @param context current Context
	 * @param token
	 *            app token
	 */
	public static void begin(Context context, final String token) {
		// Creates the core on the first call if needed, so begin() may safely be the first SDK
		// call made.
		getCore().begin(context, token);
	}

	/**
	 * Send user feedback
	 * @param feedback value
	 */
	public static void sendUserFeedback(final String feedback) {
		getCore().sendUserFeedback(feedback);
	}

	/**
	 * Set server endpoint to send data to.
	 * 
	 * @param endPoint
	 *            custom server address
	 */
	public static void setServerEndpoint(final String endPoint) {
		getCore().setServerEndpoint(endPoint);
	}

	/**
	 * Current version of SDK
	 * 
	 * @return string representation of SDK version
	 */
	public static String getVersion() {
		return Constants.VERSION_NAME;
	}

	/**
	 * Hide a certain sensitive View from showing up in session video.
	 * 
	 * @param view
	 *            View to be hidden
	 */
	public static void hideView(final View view) {
		getCore().hideView(view);
	}

	/**
	 * Hide a certain sensitive View from showing up in session video using a
	 * R.id.* resource.
	 * 
	 * @param resource
	 *            R.id.* of view
	 */
	public static void hideView(final Integer resource) {
		// Static on CoreSdk, so hiding by resource id does not need the core instance and does not
		// create it.
		CoreSdk.hideViewById(resource);
	}

	/**
	 * Supplies an updated location to the SDK.
	 * 
	 * @param location
	 *            The updated location
	 */
	public static void updateLocation(final Location location) {
		getCore().updateLocation(location);
	}

	/**
	 * Add a checkpoint.
	 * 
	 * @param name
	 *            checkpoint name
	 */
	public static void addCheckpoint(final String name) 
	{	
		// Checkpoints and events share one path; a checkpoint is recorded exactly like an event of
		// the same name.
		getCore().addEvent(name);
	}

	/**
	 * Add an event.
	 * 
	 * @param name
	 *            event name
	 */
	public static void addEvent(final String name) 
	{	
		getCore().addEvent(name);
	}
	
	/**
	 * Set correlation id to correlate between the SDK's session and
	 * user-generated events/errors.
	 * 
	 * @param message
	 *            correlation id
	 */
	public static void setCorrelationId(final String message) {
		// The identity is re-sent right away, so the new correlation id reaches the server without
		// waiting for another identify() call.
		getCore().setCorrelationId(message);
		getCore().sendIdentity();	
	}

	/**
	 * Identifies user.
	 * 
	 * @param appUserId user's id 
	 * @param traits
	 *            user's traits. Use LanviZa.IDENTITY_TRAIT_* constants
	 */
	public static void identify(final String appUserId, final Map traits) {
		getCore().identify(appUserId, traits);
		getCore().sendIdentity();
	}
	
	/**
	 * Identifies user.
	 * 
	 * @param appUserId user's id 
	 */
	public static void identify(final String appUserId) {
		// Passes null traits, so only the user id is set.
		getCore().identify(appUserId, null);
		getCore().sendIdentity();
	}

	/**
	 * @return URL of the current session
	 */
	public static String getSessionUrl() {
		return getCore().getSessionUrl();
	}

	/**
	 * Flushes pending data.
	 */
	private static void flush() {
		// Private, so clients cannot force a flush through this class.
		getCore().flush();
	}

	/**
	 * Stops the LanviZa SDK on runtime.
	 */
	public static void stop() {
		getCore().stop();
	}

	/**
	 * This method is used to resume video recording when previously
	 * paused with pause() method
	 */
	public static void resume() {
		getCore().resume();
	}

	/**
	 * This method is used to pause video recording started with
	 * begin() method.
	 */
	public static void pause() {
		getCore().pause();
	}

	private static CoreSdk getCore() {
		// Locking on the class makes concurrent first calls share one CoreSdk instead of each
		// creating its own.
		synchronized (LanviZa.class) {
			if (core == null) {
				core = new CoreSdk();
			}
			return core;
		}
	}

	public static void log(String level, String msg) {
		getCore().log(level, msg);
	}

	/**
	 * 	Set filter on Android log events.
	 * 
	 * @param filter LogEventFilter implementation
	 */
	public static void setLogEventFilter(LogEventFilter filter) {
		getCore().setLogEventFilter(filter);
	}

	/**
	 * 	Set a custom name for the current activity context.
	 * 
	 * @param name Screen (Activity) name
	 */
	public static void setScreenName(final String name) {
		getCore().setScreenName(name);
	}

	/**
	 * 	Set global FeedbackOptions to be associated with the session.
	 *
	 * @param options feedback options
	 */
	public static void setFeedbackOptions(final FeedbackOptions options) { getCore().setFeedbackOptions(options); }
}
