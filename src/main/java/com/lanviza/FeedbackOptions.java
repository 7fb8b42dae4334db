package com.lanviza;

/**
 *	How feedback is taken: the callback told of its outcome, whether the email is
 *	required, and an optional URL opened instead of the feedback screen.
 */
public class FeedbackOptions {

	public interface Callback {
		void onFeedbackSent(FeedbackContent content);
		void onFeedbackCancelled();
		void onFeedbackFailed(int code, FeedbackContent content);
	}

	private final Callback callback;
	private final boolean emailRequired;
	/**
	 * This may be null, and CoreSdk's default options pass null.
	 */
	private final String feedbackUrl;

	/**
	 * Values are stored as given, with no null check on the callback.
	 */
	public FeedbackOptions(Callback callback, boolean emailRequired, String feedbackUrl) {
		this.callback = callback;
		this.emailRequired = emailRequired;
		this.feedbackUrl = feedbackUrl;
	}

	public Callback getCallback() {
		return callback;
	}

	public boolean isEmailRequired() {
		return emailRequired;
	}

	public String getFeedbackUrl() {
		return feedbackUrl;
	}
}
