package com.garrafen.proscript;

/**
 * The largest coordinates a device reports in device space.
 */
public class CoordinateRange {
	private final int x;
	private final int y;

	private CoordinateRange(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
