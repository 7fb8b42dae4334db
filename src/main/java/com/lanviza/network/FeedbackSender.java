package com.lanviza.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.upload.FormData;
import com.lanviza.upload.UploadCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 	The SDK's HTTP client: multipart POSTs to the endpoint, one at a time and in order,
 * 	off the main thread; the answers reach the UploadCallback on the main looper.
 */
public class FeedbackSender {
	private final String endPoint;
	/**
	 * One worker thread, so posts run one at a time in the order they were made.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public FeedbackSender(String endPoint) {
		// The service name is appended with no separator, so the endpoint must end in a slash.
		this.endPoint = endPoint;
	}

	/**
	 * 	Uploads a feedback form.
	 */
	public void send(FormData formData, UploadCallback callback) {
		post("feedback", formData, callback);
	}

	/**
	 * 	POSTs the form to the endpoint's service of the given name.
	 */
	public void post(final String service, final FormData formData, final UploadCallback callback) {
		// Posted before the task is queued, so onUploadStarted always reaches the looper before
		// that upload's success or failure.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onUploadStarted();
			}
		});
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String response = null;
				try {
					// The boundary changes with every request.
					String boundary = "lanviza" + System.nanoTime();
					HttpURLConnection connection = (HttpURLConnection) new URL(endPoint + service).openConnection();
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					OutputStream out = connection.getOutputStream();
					formData.writeTo(out, boundary);
					out.close();
					int status = connection.getResponseCode();
					// The error body is read too, so a failure hands the server's answer to the
					// callback.
					response = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
					// response is set before this throw, so onUploadFailed gets the body along
					// with the error.
					if (status >= 400) {
						throw new IOException("HTTP " + status + " from " + service);
					}
					succeeded(callback, response);
				} catch (IOException e) {
					Log.d(Constants.LOG_TAG, "Upload to " + service + " failed", e);
					failed(callback, e, response);
				}
			}
		});
	}

	private void succeeded(final UploadCallback callback, final String response) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onUploadSucceeded(response);
			}
		});
	}

	private void failed(final UploadCallback callback, final Throwable error, final String response) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onUploadFailed(error, response);
			}
		});
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A null stream, such as a missing error body, gives an empty string.
		if (in != null) {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			in.close();
		}
		return bytes.toString("UTF-8");
	}
}
