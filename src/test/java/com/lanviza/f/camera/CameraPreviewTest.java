package com.lanviza.f.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lanviza.MirroredSurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 12
                && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }

    @Test
    public void aPreviewFrameReachesTheListenerTurnedByTheDisplayOrientation() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // The smallest picture size is not one the preview supports (320x240 and 640x480).
        Camera.open(1).getParameters().set("picture-size-values", "160x120,640x480");

        final List frames = new ArrayList();
        CameraPreview preview = new CameraPreview(context, new FrameListener() {
            public void onFrame(long timestamp, Bitmap frame) {
                frames.add(frame);
            }
        });
        preview.start(context);
        FrameLayout parent = new FrameLayout(context);
        preview.attach(parent);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(parent.getChildAt(0) instanceof SurfaceView);

        Field cameraField = CameraPreview.class.getDeclaredField("camera");
        cameraField.setAccessible(true);
        Camera camera = (Camera) cameraField.get(preview);
        Camera.Size smallest = null;
        for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
            if (smallest == null || size.width * size.height < smallest.width * smallest.height) {
                smallest = size;
            }
        }
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        assertEquals(smallest, previewSize);
        assertEquals(90, shadowOf(camera).getDisplayOrientation());

        // NV21: the left half red (Y 81, U 90, V 240), the right half blue (Y 41, U 240, V 110).
        int width = previewSize.width;
        int height = previewSize.height;
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean left = x < width / 2;
                nv21[y * width + x] = (byte) (left ? 81 : 41);
                if (y % 2 == 0 && x % 2 == 0) {
                    int uv = width * height + (y / 2) * width + x;
                    nv21[uv] = (byte) (left ? 240 : 110);
                    nv21[uv + 1] = (byte) (left ? 90 : 240);
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);

        Bitmap frame = (Bitmap) frames.get(0);
        assertEquals(height, frame.getWidth());
        assertEquals(width, frame.getHeight());
        // Turned by 270 degrees: the left of the picture is now its bottom.
        assertColor(Color.RED, frame.getPixel(height / 2, width - 2));
        assertColor(Color.BLUE, frame.getPixel(height / 2, 1));

        preview.stop();
        assertEquals(0, parent.getChildCount());
        assertTrue(shadowOf(camera).isReleased());

        // Started and attached again: a frame reaches the listener, and the timer hands the
        // buffer back to the new camera for the next one.
        preview.start(context);
        preview.attach(parent);
        camera = (Camera) cameraField.get(preview);
        shadowOf(camera).invokePreviewCallback(nv21);
        assertEquals(2, frames.size());
        long end = System.currentTimeMillis() + 3000;
        while (shadowOf(camera).getAddedCallbackBuffers().size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(2, shadowOf(camera).getAddedCallbackBuffers().size());
        preview.stop();
    }

    @Test
    public void withoutAFrontCameraTheOpenedCameraIsReleasedAndAttachStillWorks() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        CameraPreview preview = new CameraPreview(context, null);
        preview.start(context);
        Field cameraField = CameraPreview.class.getDeclaredField("camera");
        cameraField.setAccessible(true);
        assertNull(cameraField.get(preview));
        preview.attach(new FrameLayout(context));
        preview.stop();
    }

    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void theOverlayOpensWhereItWasDraggedAndStaysOnScreen() {
        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        OverlayView overlay = new OverlayView(context);
        overlay.show(context);
        assertTrue(windows.getViews().contains(overlay));

        // The press is taken, so the moves that drag the overlay follow it.
        assertTrue(overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20)));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(0, params.x);
        assertEquals(0, params.y);
        overlay.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 172, 288));
        params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(100, params.x);
        assertEquals(200, params.y);

        overlay.hide(context);
        assertTrue(!windows.getViews().contains(overlay));

        OverlayView reopened = new OverlayView(context);
        reopened.show(context);
        params = (WindowManager.LayoutParams) reopened.getLayoutParams();
        assertEquals(100, params.x);
        assertEquals(200, params.y);
        reopened.hide(context);
    }

    @Test
    public void theMirroredHolderPostsWhatWasDrawnAndDrawsItAgain() {
        final Bitmap surface = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        final Canvas surfaceCanvas = new Canvas(surface);
        final List posted = new ArrayList();
        SurfaceHolder wrapped = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{SurfaceHolder.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("lockCanvas")) {
                            return surfaceCanvas;
                        }
                        if (method.getName().equals("unlockCanvasAndPost")) {
                            posted.add(args[0]);
                        }
                        return null;
                    }
                });
        MirroredSurfaceHolder holder = new MirroredSurfaceHolder(wrapped);

        Canvas canvas = holder.lockCanvas();
        assertNotSame(surfaceCanvas, canvas);
        canvas.drawColor(Color.GREEN);
        assertEquals(0, surface.getPixel(20, 15));
        holder.unlockCanvasAndPost(canvas);
        assertEquals(Color.GREEN, surface.getPixel(20, 15));
        assertEquals(1, posted.size());
        assertTrue(posted.get(0) == surfaceCanvas);

        Bitmap again = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        holder.drawMirror(new Canvas(again));
        assertEquals(Color.GREEN, again.getPixel(39, 29));
    }
}
