package com.lanviza;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.lanviza.activities.AutoUpdateActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {
	/**
	 * Filled with i * 31 rather than zeros, so a shifted or truncated copy fails
	 * assertArrayEquals.
	 */
	private static final byte[] APK = new byte[300000];
	private HttpServer files;
	private final List results = new ArrayList();
	private final AutoUpdater updater = new AutoUpdater(new AutoUpdater.UpdateListener() {
		public void onResult(int type) {
			results.add(type);
		}
	});
	private Activity app;

	@Before
	public void serveTheApk() throws IOException {
		for (int i = 0; i < APK.length; i++) {
			APK[i] = (byte) (i * 31);
		}
		// Port 0 takes any free port, so tests cannot collide on a fixed one.
		files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		files.createContext("/app.apk", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, APK.length);
				exchange.getResponseBody().write(APK);
				exchange.close();
			}
		});
		files.start();
		app = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServing() {
		files.stop(0);
	}

	private void showUpdate(String file) throws Exception {
		updater.parseUpdate(new JSONObject().put("appName", "Shop").put("newVersion", "2.0")
				.put("upgradeUrl", "http://127.0.0.1:" + files.getAddress().getPort() + file));
		updater.showUpdateDialog(app);
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// The click's handlers are posted to the main looper, so idling runs them before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ActivityController<AutoUpdateActivity> acceptUpdate() {
		click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(AutoUpdateActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Shop", intent.getStringExtra("appName"));
		return Robolectric.buildActivity(AutoUpdateActivity.class, intent).setup();
	}

	@Test
	public void yesDownloadsTheApkAndStartsTheInstaller() throws Exception {
		// With the permission already granted, the download starts without a prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		showUpdate("/app.apk");
		AutoUpdateActivity update = acceptUpdate().get();
		final ShadowActivity shadow = shadowOf(update);
		final ShadowActivity.IntentForResult[] installer = new ShadowActivity.IntentForResult[1];
		ServerTestBase.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				installer[0] = shadow.getNextStartedActivityForResult();
				// The installer is started for a result with request code 1.
				return installer[0] != null && installer[0].requestCode == 1;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		// The progress dialog counts kilobytes: 300000 >> 10 = 292.
		assertEquals(APK.length >> 10, ((ProgressDialog) ShadowDialog.getLatestDialog()).getMax());
		Intent install = installer[0].intent;
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false));
		assertTrue(install.getBooleanExtra(Intent.EXTRA_ALLOW_REPLACE, false));
		assertEquals(update.getPackageName(), install.getStringExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME));
		File apk = new File(install.getData().getPath());
		assertEquals(update.getExternalCacheDir(), apk.getParentFile());
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));

		// Returning the installer's result reports 3 and finishes the activity.
		shadow.receiveResult(install, Activity.RESULT_OK, null);
		assertEquals(3, results.get(0));
		assertTrue(update.isFinishing());
	}

	@Test
	public void noAndUnparseableDataAreReported() throws Exception {
		showUpdate("/app.apk");
		// The test expects 2 after "no" and 1 for data without an upgradeUrl, in that order.
		click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		updater.parseUpdate(new JSONObject().put("appName", "Shop").put("newVersion", "2.0"));
		assertEquals("[2, 1]", results.toString());
	}

	@Test
	public void withoutPermissionItAsksAndDontUpdateGives4() throws Exception {
		showUpdate("/app.apk");
		ActivityController<AutoUpdateActivity> controller = acceptUpdate();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);

		// The "don't update" prompt appears only after the activity is resumed again.
		controller.pause().resume();
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("don't update", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		click(prompt, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("[4]", results.toString());
	}

	@Test
	public void aFailedDownloadComesBackToThePrompt() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Nothing is served at this path, so the download fails and the permission prompt is asked
		// for again.
		showUpdate("/missing.apk");
		final AutoUpdateActivity update = acceptUpdate().get();
		ServerTestBase.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(update).getLastRequestedPermission() != null;
			}
		});
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(update).getLastRequestedPermission().requestedPermissions[0]);
		// The failed download itself reports nothing to the listener.
		assertTrue(results.isEmpty());
	}
}
