package com.garrafen.proscript;

/**
 * A rectangle of packed pixel data for the display; the driver reads the fields.
 */
public class DisplayChunk {
	private final int x;
	private final int y;
	private final int width;
	private final int height;
	private final byte depth;
	private final byte[] data;

	/**
	 * @param depth bits per pixel of data: 1, 4 or 24
	 * @param data  pixels packed column by column
	 */
	public DisplayChunk(int x, int y, int width, int height, byte depth, byte[] data) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.data = data;
	}
}
