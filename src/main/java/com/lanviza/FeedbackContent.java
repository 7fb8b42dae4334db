package com.lanviza;

/**
 *	What the user sent: the text, the email and the session time in seconds.
 */
public class FeedbackContent {
	private final String text;
	private final String email;
	/**
	 * Seconds are held as a float so fractions are kept, for example 12.5.
	 */
	private final float timestamp;

	public FeedbackContent(String text, String email, float timestamp) {
		this.text = text;
		this.email = email;
		this.timestamp = timestamp;
	}

	public String getText() {
		return text;
	}

	public String getEmail() {
		return email;
	}

	public float getTimestamp() {
		return timestamp;
	}
}
