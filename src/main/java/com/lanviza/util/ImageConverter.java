package com.lanviza.util;

public class ImageConverter {

	/**
	 * NV21 (a Y plane, then interleaved V and U at half resolution) to ARGB, BT.601.
	 */
	public static void yuvToRgb(int[] pixels, byte[] data, int width, int height) {
		int frameSize = width * height;
		for (int j = 0; j < height; j++) {
			// Two rows share one chroma row, and each row starts its interleaved V, U pairs at the
			// next offset.
			int uvp = frameSize + (j >> 1) * width;
			int u = 0;
			int v = 0;
			for (int i = 0; i < width; i++) {
				int y = (data[j * width + i] & 0xff) - 16;
				if (y < 0) {
					y = 0;
				}
				// V and U are read on even columns, so each pair serves two pixels.
				if ((i & 1) == 0) {
					v = (data[uvp++] & 0xff) - 128;
					u = (data[uvp++] & 0xff) - 128;
				}
				int y1192 = 1192 * y;
				int r = clamp(y1192 + 1634 * v);
				int g = clamp(y1192 - 833 * v - 400 * u);
				int b = clamp(y1192 + 2066 * u);
				// Channels are clamped to 0..262143, so each shift leaves eight bits: r << 6 moves
				// bits 10 to 17 into the red byte.
				pixels[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 262143 ? 262143 : value);
	}
}
