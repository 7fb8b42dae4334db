package com.lanviza.upload;

/**
 * 	Answers of one upload, handed to the main looper; override what you need.
 */
public class UploadCallback {

	public void onUploadStarted() {
	}

	public void onUploadSucceeded(String response) {
	}

	public void onUploadFailed(Throwable error, String response) {
	}
}
