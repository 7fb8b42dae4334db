package com.lanviza.capture;

/**
 * 	A frame of the screen as RGBA bytes, four a pixel; pixels holds the ARGB ints of
 * 	the last capture.
 */
public class ScreenFrame {
	private final int width;
	private final int height;
	private final byte[] buffer;
	/**
	 * Public and not set by the constructor, so it stays null until a caller assigns it.
	 */
	public int[] pixels;

	public ScreenFrame(int width, int height, byte[] buffer) {
		this.width = width;
		this.height = height;
		this.buffer = buffer;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public byte[] getBuffer() {
		return buffer;
	}
}
