/*
 * Holds the state of one recording: app token, uploader, timer, pause and enable flags, session id
 * and the screenshot source. start sets the token, uploader and timer, and captureScreenshot reads
 * from a screen frame when one is set, otherwise from a bitmap given through withBitmap.
 */
package com.lanviza;

import android.graphics.Bitmap;
import android.util.Log;

import com.lanviza.capture.ScreenFrame;
import com.lanviza.network.FeedbackSender;
import com.lanviza.network.UploaderFactory;
import com.lanviza.util.BitmapUtils;

import java.util.Timer;

/**
 * 	Holds the recorder state: app token, uploader, timer
 * 	and the source of screenshots.
 */
public class SessionRecorder {
	private String appToken = null;
	private FeedbackSender uploader;
	private boolean paused = false;
	private boolean enabled = true;
	private Timer timer;
	private Bitmap pendingBitmap;
	private String sessionId;
	private ScreenFrame frame;

    /**
     * 	Start recording against the given endpoint.
     * 
     * @param appToken
     * @param factory creates the uploader for the endpoint
     * @param endPoint server address, "http://" is assumed when no scheme is given
     */
    public void start(final String appToken, final UploaderFactory factory, String endPoint) {	
		this.appToken = appToken;

		if (!endPoint.startsWith("http://") && !endPoint.startsWith("https://")) {
			endPoint = "http://" + endPoint + "/services/";
		}

		Log.d(Constants.LOG_TAG, "Using " + endPoint + " as our endpoint for events");
		
		uploader = factory.createUploader(endPoint);

		// Each start call makes a new named timer.
		timer = new Timer("lanviza-recorder");
	}

	public String getAppToken() {
		return appToken;
	}
	
	public FeedbackSender getUploader() {
		return uploader;
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;	
	}
	
	public boolean isPaused() {
		return this.paused;
	}
	
	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	
	
	String getSessionId() {
		return sessionId;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public Timer getTimer() {
		return this.timer;
	}

	public Bitmap captureScreenshot() {
		if (frame != null) {
			// The frame's pixel array is refilled from its buffer on every call, and the bitmap is
			// built from those pixels.
			frame.pixels = BitmapUtils.toPixels(frame.getBuffer(), frame.getWidth(), frame.getHeight());
			return Bitmap.createBitmap(frame.pixels, frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
		} else if (pendingBitmap != null) {
			// Used only when no frame is set.
			return Bitmap.createBitmap(pendingBitmap);
		}

		// Null when neither source is available.
		return null;
	}

	/**
	 * Returns this so the call can be chained.
	 */
	public SessionRecorder withBitmap(Bitmap bitmap) {
		pendingBitmap = bitmap;
		return this;
	}

	public void setFrame(ScreenFrame frame) {
		this.frame = frame;
	}

}
