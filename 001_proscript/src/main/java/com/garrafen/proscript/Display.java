package com.garrafen.proscript;

/**
 * Size and colour depth of a device display, as the driver reports them.
 */
public class Display {
	private final int width;
	private final int height;
	private final int colorDepth;

	private Display(int width, int height, int colorDepth) {
		this.width = width;
		this.height = height;
		this.colorDepth = colorDepth;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getColorDepth() {
		return colorDepth;
	}
}
