package com.lanviza.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

	/**
	 * RGBA bytes, four a pixel, become ARGB ints.
	 */
	public static int[] toPixels(byte[] rgba, int width, int height) {
		// rgba must hold at least 4 * width * height bytes.
		int[] pixels = new int[width * height];
		for (int i = 0, p = 0; i < pixels.length; i++, p += 4) {
			// Example: bytes 11 22 33 ff become 0xff112233, alpha moved to the top byte.
			pixels[i] = ((rgba[p + 3] & 0xff) << 24) | ((rgba[p] & 0xff) << 16) | ((rgba[p + 1] & 0xff) << 8) | (rgba[p + 2] & 0xff);
		}
		return pixels;
	}

	/**
	 * PNG bytes of the bitmap.
	 */
	public static byte[] toByteArray(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static Bitmap rotate(Bitmap bitmap, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Returns a new bitmap; the source is left as it was.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
