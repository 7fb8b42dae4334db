package com.lanviza.f.camera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lanviza.Constants;

/**
 * Draggable floating window drawn over other apps, holding the camera preview.
 */
public class OverlayView extends FrameLayout {

    private WindowManager.LayoutParams wmlp;
    private WindowManager windowManager;
    private int viewWidth;
    private int viewHeight;

    /**
     * Static so a new overlay reopens where the last one was dragged.
     */
    private static int lastX = 0;
    private static int lastY = 0;

    public OverlayView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        viewWidth = 144;
        viewHeight = 176;
    }

    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        // A system alert window needs the overlay permission; failure is caught in show.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Touches outside the overlay pass through to the app beneath.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.format = PixelFormat.TRANSLUCENT;
        params.x = lastX;
        params.y = lastY;

        return params;
    }

    public void show(Context context) {
        try {
            wmlp = createLayoutParams();
            windowManager.addView(this, wmlp);
        } catch (Throwable e) {
            Log.e(Constants.TAG, "Minor exception, ignored", e);
        }
    }

    public void hide(Context context) {
        try {
            wmlp = null;
            windowManager.removeView(this);
        } catch (Throwable e) {
            Log.e(Constants.TAG, "Minor exception, ignoring", e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (wmlp != null) {
            // Centers the view under the finger using the fixed view size set in the constructor.
            int x = (int) event.getRawX() - (viewWidth / 2);
            int y = (int) event.getRawY() - (viewHeight / 2);

            // Clamped to the screen's top-left; lastX and lastY keep the raw value, which may be
            // negative.
            wmlp.x = Math.max(x, 0);
            wmlp.y = Math.max(y, 0);

            windowManager.updateViewLayout(this, wmlp);

            lastX = x;
            lastY = y;
        }

        // A shown overlay takes the press, so the moves that drag it are delivered too.
        return super.onTouchEvent(event) || wmlp != null;
    }
}
