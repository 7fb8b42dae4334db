/*
 * Wraps a SurfaceHolder so that each frame drawn through it is kept in a bitmap as well.
 * lockCanvas hands out a canvas over a fresh offscreen bitmap, unlockCanvasAndPost copies that
 * bitmap onto the real surface canvas and posts it, and drawMirror paints the last kept bitmap
 * onto another canvas. The other calls pass straight to the wrapped holder.
 */
package com.lanviza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * 	This holder wraps the given holder and delegates
 * 	all method calls to it, mirroring drawing into a bitmap.
 */
public class MirroredSurfaceHolder implements SurfaceHolder {
	private SurfaceHolder wrapped;
	private static int instanceCount = 0;
	
	private Canvas surfaceCanvas = null;
	
	private Canvas bitmapCanvas = null;
	private Bitmap mirrorBitmap = null;
	
	public MirroredSurfaceHolder(SurfaceHolder wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public void addCallback(Callback callback) {
		wrapped.addCallback(callback);
	}

	@Override
	public void removeCallback(Callback callback) {
		wrapped.removeCallback(callback);
	}

	@Override
	public boolean isCreating() {
		return wrapped.isCreating();
	}

	@Override
	public void setType(int type) {
		wrapped.setType(type);
	}

	@Override
	public void setFixedSize(int width, int height) {
		wrapped.setFixedSize(width, height);
	}

	@Override
	public void setSizeFromLayout() {
		wrapped.setSizeFromLayout();
	}

	@Override
	public void setFormat(int format) {
		wrapped.setFormat(format);
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
		wrapped.setKeepScreenOn(screenOn);
	}

	@Override
	public Canvas lockCanvas() {
		// The real canvas is kept so unlockCanvasAndPost can draw the bitmap onto it and post it.
		surfaceCanvas = wrapped.lockCanvas();
		
		if (surfaceCanvas == null) {
			return null;
		}

		try {
			// A new bitmap is made on every lock at four bytes per pixel, so a 1080 x 1920 surface
			// takes about 8.3 MB per frame.
			mirrorBitmap = Bitmap.createBitmap(surfaceCanvas.getWidth(),
					surfaceCanvas.getHeight(), Bitmap.Config.ARGB_8888);
			
			bitmapCanvas = new Canvas(mirrorBitmap);
			
			return bitmapCanvas;
		}
		catch (Exception e) {
		}
		catch (OutOfMemoryError e) {
		}
		
		// When the bitmap cannot be made the caller draws straight on the surface, and the mirror
		// is not refreshed for this frame.
		return surfaceCanvas; // at least give what was asked
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		surfaceCanvas = wrapped.lockCanvas(dirty);
		
		try {
			mirrorBitmap = Bitmap.createBitmap(surfaceCanvas.getWidth(),
					surfaceCanvas.getHeight(), Bitmap.Config.ARGB_8888);
			
			bitmapCanvas = new Canvas(mirrorBitmap);
			
			return bitmapCanvas;
		}
		catch (Exception e) {
		}
		catch (OutOfMemoryError e) {
		}
		
		return surfaceCanvas; // at least give what was asked
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
		// Identity test: only the canvas this holder handed out is redirected; any other canvas is
		// posted as given.
		if (canvas == bitmapCanvas) {
			surfaceCanvas.drawBitmap(mirrorBitmap, new Matrix(), new Paint());
			
			wrapped.unlockCanvasAndPost(surfaceCanvas);
		}
		else {
			wrapped.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public Rect getSurfaceFrame() {
		return wrapped.getSurfaceFrame();
	}

	@Override
	public Surface getSurface() {
		return wrapped.getSurface();
	}

	/**
	 * 	Draw the mirror on given canvas
	 * 
	 * @param canvas target canvas
	 */
	public void drawMirror(Canvas canvas) {
		// Nothing is drawn until a lock has made a bitmap.
		if (mirrorBitmap != null) {
			canvas.drawBitmap(mirrorBitmap, new Matrix(), new Paint());
		}
	}
}
