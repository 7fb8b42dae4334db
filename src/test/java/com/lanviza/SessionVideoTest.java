package com.lanviza;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.lanviza.capture.ScreenFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;

/**
 * Native graphics draws the views for real, so screenshot pixels can be checked.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class SessionVideoTest extends ServerTestBase {

	private int screenshots(String url) throws Exception {
		return getSession(url).getInt("screenshots");
	}

	@Test
	public void screenshotsPaintHiddenViewsAndStopWhilePausedAndAfterStop() throws Exception {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
		Activity activity = controller.get();
		FrameLayout root = new FrameLayout(activity);
		root.setBackgroundColor(Color.WHITE);
		View secret = new View(activity);
		secret.setBackgroundColor(Color.RED);
		// 60 by 40 at (20, 30), so its center is 30 and 20 from its window origin.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(60, 40);
		params.leftMargin = 20;
		params.topMargin = 30;
		root.addView(secret, params);
		View byId = new View(activity);
		byId.setId(0x7f0a0001);
		byId.setBackgroundColor(Color.BLUE);
		params = new FrameLayout.LayoutParams(50, 50);
		params.leftMargin = 150;
		params.topMargin = 30;
		root.addView(byId, params);
		activity.setContentView(root);
		LanviZa.hideView(secret);
		LanviZa.hideView(0x7f0a0001);

		final String url = beginAndWait(controller);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return screenshots(url) >= 1;
			}
		});
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(get(url + "/screenshots/0")));
		int[] secretAt = new int[2];
		secret.getLocationInWindow(secretAt);
		int[] byIdAt = new int[2];
		byId.getLocationInWindow(byIdAt);
		// Hidden views are painted black, whether hidden by view or by id.
		assertEquals(Color.BLACK, image.getRGB(secretAt[0] + 30, secretAt[1] + 20));
		assertEquals(Color.BLACK, image.getRGB(byIdAt[0] + 25, byIdAt[1] + 25));
		// 100 pixels past the red view's origin lies outside both hidden views, on the white
		// background.
		assertEquals(Color.WHITE, image.getRGB(secretAt[0] + 100, secretAt[1] + 100));

		LanviZa.pause();
		// The short wait lets an upload already in flight land before the count is taken.
		run(300);
		int paused = screenshots(url);
		run(2500);
		assertEquals(paused, screenshots(url));

		LanviZa.resume();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return screenshots(url) > paused;
			}
		});

		LanviZa.stop();
		run(300);
		int stopped = screenshots(url);
		run(2500);
		assertEquals(stopped, screenshots(url));
	}

	@Test
	public void aFrameWinsOverTheBitmapAndGivesArgbPixels() {
		SessionRecorder recorder = new SessionRecorder();
		// The bitmap is set first so the test shows the frame takes its place.
		recorder.withBitmap(Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888));
		byte[] rgba = {(byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0xff, (byte) 0xc0, (byte) 0x80, (byte) 0x40, (byte) 0xff};
		recorder.setFrame(new ScreenFrame(2, 1, rgba));
		Bitmap captured = recorder.captureScreenshot();
		assertEquals(0xff112233, captured.getPixel(0, 0));
		// Bytes c0 80 40 ff become 0xffc08040, so RGBA is turned into ARGB.
		assertEquals(0xffc08040, captured.getPixel(1, 0));
	}
}
