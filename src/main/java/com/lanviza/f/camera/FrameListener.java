package com.lanviza.f.camera;

import android.graphics.Bitmap;

/**
 * Receives each camera frame that CameraPreview turns into a Bitmap.
 */
public interface FrameListener {
    /**
     * Called once for each converted frame.
     */
    void onFrame(long timestamp, Bitmap frame);
}
