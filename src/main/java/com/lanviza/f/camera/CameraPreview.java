package com.lanviza.f.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lanviza.Constants;
import com.lanviza.util.BitmapUtils;
import com.lanviza.util.ImageConverter;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Small front-camera preview that turns buffered frames into Bitmaps and hands them to a
 * FrameListener.
 */
public class CameraPreview {

    private int orientation = 0;
    private int cameraId = -1;
    private Camera camera = null;
    private byte[] frameBuffer = null;
    private boolean frameReady = false;

    /**
     * Longest side, in dp, of the preview surface.
     */
    private static final int MAX_SIZE = 75;

    private ViewGroup parentView;
    private SurfaceView surfaceView;
    private WindowManager windowManager;
    private Timer timer;
    private FrameListener listener;

    public CameraPreview(Context context, FrameListener listener) {
        this.listener = listener;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void attach(ViewGroup parent) {
        if (parentView == null && surfaceView != null) {
            parentView = parent;
            // surfaceView is created only in openCamera, so start must run before attach.
            // Where opening the camera failed before that, there is nothing to add.
            parent.addView(surfaceView);
        }

        if (timer == null) {
            timer = new Timer();
            // Once a second, hands the buffer back to the camera, which sets the frame rate of
            // callbacks to about one per second.
            timer.schedule(previewTask, 0, 1000);
        }
    }

    public void detach() {
        if (parentView != null && surfaceView != null) {
            parentView.removeView(surfaceView);
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
            // A cancelled TimerTask can't be scheduled again, so the next attach gets a new one.
            previewTask = new PreviewTask();
        }

        parentView = null;
    }

    public void stop() {
        detach();
        releaseCamera();
    }

    private synchronized void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        frameReady = false;
    }

    public void start(Context context) {
        openCamera(context);
    }

    /**
     * Runs on the camera callback thread for each buffered frame.
     */
    private class FrameCallback implements Camera.PreviewCallback {

        private final FrameListener frameListener;

        public FrameCallback(FrameListener listener) {
            frameListener = listener;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            // The outer camera field is checked because releaseCamera may already have run.
            if (camera == null) {
                return;
            }
            try {
                long timestamp = System.currentTimeMillis();

                int width = cam.getParameters().getPreviewSize().width;
                int height = cam.getParameters().getPreviewSize().height;

                // convert YUV to RGB, reuse pixels array
                if (pixels == null || pixels.length != width * height) {
                    pixels = new int[width * height];
                }

                ImageConverter.yuvToRgb(pixels, data, width, height);

                Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                image.setPixels(pixels, 0, width, 0, 0, width, height);

                // Orientate
                if (orientation != 0) {
                    // Counter-rotates so the image is upright to match the display orientation set
                    // on the camera.
                    image = BitmapUtils.rotate(image, (float) (360 - orientation));
                }

                frameListener.onFrame(timestamp, image);

            } catch (Exception e) {
                Log.e(Constants.TAG, "Exception", e);

            }

            // Set even after a failed frame so the timer still returns the buffer and frames keep
            // coming.
            frameReady = true;
        }

        private int[] pixels = null;
    }

    /**
     * Throttles frames: the single callback buffer is queued again only after the previous frame
     * is done.
     */
    private class PreviewTask extends TimerTask {

        @Override
        public void run() {
            // Locked as releaseCamera is, so the camera is not released between check and use.
            synchronized (CameraPreview.this) {
                if (frameReady && camera != null) {
                    frameReady = false;
                    // frameReady is cleared first so the buffer is not queued twice before the next
                    // frame arrives.
                    camera.addCallbackBuffer(frameBuffer);
                }
            }
        }
    }

    private PreviewTask previewTask = new PreviewTask();

    private class SurfaceListener implements SurfaceHolder.Callback {

        public void surfaceCreated(SurfaceHolder holder) {
            // Nothing to do
        }

        /**
         * Preview starts here, not in surfaceCreated, because the display needs a sized surface.
         */
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            try {
                Log.v(Constants.TAG, "surfaceChanged camera=" + camera + " width=" + width + " height=" + height);

                if (camera == null) {
                    Log.e(Constants.TAG, "Camera not initialized, returning");
                    return;
                }

                Log.d(Constants.TAG, "Starting preview");
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (Exception e) {
                Log.e(Constants.TAG, "Exception", e);
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // Nothing to do
        }
    }

    private SurfaceListener surfaceCallback = new SurfaceListener();

    private int pictureWidth = 0;
    private int pictureHeight = 0;

    private void openCamera(Context context) {
        try {
            // May be -1 when there is no front camera; Camera.open then throws and the catch below
            // logs it and releases any camera opened.
            cameraId = findFrontCamera();

            Log.v(Constants.TAG, "Found front camera at " + cameraId);

            camera = Camera.open(cameraId);

            Camera.Parameters params = camera.getParameters();

            Log.v(Constants.TAG, "Params: " + params.getPictureSize().width + " x " + params.getPictureSize().height);

            // Find the smallest image possible!
            int pw = 0;
            int ph = 0;

            List<Camera.Size> supportedSizes = params.getSupportedPreviewSizes();
            for (Camera.Size s : supportedSizes) {
                // Picks the supported preview size with the smallest area; preview size is then
                // set to it.
                if (pw == 0 || (s.width * s.height) < (pw * ph)) {
                    pw = s.width;
                    ph = s.height;
                }

                Log.v(Constants.TAG, "+ Supported " + s.width + "x" + s.height);
            }

            this.pictureWidth = pw;
            this.pictureHeight = ph;

            // Log the supported preview frame-rate ranges
            List<int[]> frameRates = params.getSupportedPreviewFpsRange();
            for (int[] range : frameRates) {
                Log.v(Constants.TAG, "Preview rates: " + (range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] / 1000)
                        + " to "
                        + (range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] / 1000));
            }

            Log.v(Constants.TAG, "Picked up lowest resolution of " + pw + "x" + ph);
            params.setPreviewSize(pw, ph);
            camera.setParameters(params);

            // Setup the surface
            surfaceView = new SurfaceView(context);

            // Listen for surface creation / resize events
            SurfaceHolder holder = surfaceView.getHolder();
            holder.addCallback(surfaceCallback);

            // Make surface a push buffer surface
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            // Determine orientation
            orientation = computeDisplayOrientation(cameraId);

            Log.d(Constants.TAG, "Using displayOrientation=" + orientation);
            camera.setDisplayOrientation(orientation);

            // Swap dimensions if required
            if (orientation == 90 || orientation == 270) {
                int tmp = pw;
                pw = ph;
                ph = tmp;
            }

            // Keep the ratio of the surface to avoid distortions in the image
            int width = pw;
            int height = ph;

            // Example: 640x480 gives ratio 1.33, so 75x56.
            if (width > MAX_SIZE || height > MAX_SIZE) {
                float ratio = (float) width / height;
                if (ratio >= 1.0) {
                    // Width > Height (landscape)
                    width = MAX_SIZE;
                    height = (int) ((float) MAX_SIZE / ratio);
                } else {
                    // Height > Width (portrait)
                    width = (int) ((float) MAX_SIZE * ratio);
                    height = MAX_SIZE;
                }
            }

            // Adjust with density
            float density = context.getResources().getDisplayMetrics().density;
            Log.d(Constants.TAG, "Using " + density + " dpi => " + (int) (width * density) + "x" + (int) (height * density));
            holder.setFixedSize((int) (width * density), (int) (height * density));

            // Three bytes per pixel is more than the 1.5 a default NV21 frame needs, so the buffer
            // is large enough.
            frameBuffer = new byte[pw * ph * 3];
            camera.addCallbackBuffer(frameBuffer);

            FrameCallback cb = new FrameCallback(listener);
            camera.setPreviewCallbackWithBuffer(cb);
        } catch (Exception e) {
            Log.e(Constants.TAG, "Exception", e);
            releaseCamera();
        }

    }

    private int computeDisplayOrientation(int cameraId) {
        // Determine display rotation
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int degrees = 0;

        Log.d(Constants.TAG, "Camera surface changed, new rotation = " + rotation);

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        int result;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera is mirrored, so the angle is added and then reversed to undo the
            // mirror.
            result = (cameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            // Back camera: subtract the display rotation; adding 360 keeps the result in 0..359.
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }

        return result;
    }

    private int findFrontCamera() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        // -1 means no front camera was found.
        return -1;
    }
}
