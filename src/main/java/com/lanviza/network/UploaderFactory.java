package com.lanviza.network;

public class UploaderFactory {

	/**
	 * Each sender gets its own worker thread, so uploads from different senders are not ordered
	 * against each other.
	 */
	public FeedbackSender createUploader(String endPoint) {
		return new FeedbackSender(endPoint);
	}
}
