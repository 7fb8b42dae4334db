package com.lanviza.network;

import android.util.Log;

import com.lanviza.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 	Downloads a URL into a file on its own thread; the listener is called from that thread.
 */
public class Downloader {

	public interface DownloadListener {
		void onDownloadStarted();
		/**
		 * total is -1 when the server sends no length.
		 */
		void onDownloadProgress(long downloaded, long total);
		void onDownloadCompleted();
		void onDownloadFailed();
	}

	private final String url;
	private final File file;
	private DownloadListener listener;
	/**
	 * Volatile because cancel runs on another thread than the download loop.
	 */
	private volatile boolean cancelled = false;

	public Downloader(String url, File file) {
		this.url = url;
		this.file = file;
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	/**
	 * 	Stops the download; the listener hears no more of it.
	 */
	public void cancel() {
		cancelled = true;
	}

	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					download();
				} catch (IOException e) {
					Log.d(Constants.LOG_TAG, "Download of " + url + " failed", e);
					// A failure after cancel is only logged, so a cancelled download never reports
					// failure.
					if (!cancelled) {
						listener.onDownloadFailed();
					}
				}
			}
		}, "lanviza-downloader").start();
	}

	private void download() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Error statuses go the same way as I/O failures: onDownloadFailed on the download thread.
		if (connection.getResponseCode() >= 400) {
			throw new IOException("HTTP " + connection.getResponseCode());
		}
		long total = connection.getContentLength();
		listener.onDownloadStarted();
		InputStream in = connection.getInputStream();
		// Creates or truncates the file, so a failed download can leave a partial one behind.
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			long downloaded = 0;
			int n;
			// Cancel is checked before each read, so at most one more chunk is written after it. A
			// 300000-byte body takes at least 37 reads of 8192.
			while (!cancelled && (n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				downloaded += n;
				listener.onDownloadProgress(downloaded, total);
			}
		} finally {
			out.close();
			in.close();
		}
		if (!cancelled) {
			listener.onDownloadCompleted();
		}
	}
}
