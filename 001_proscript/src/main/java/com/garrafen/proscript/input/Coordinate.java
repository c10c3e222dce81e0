package com.garrafen.proscript.input;

/**
 * A pen or finger position that the device reports, with its pressure.
 */
public class Coordinate {
	private final int x;
	private final int y;
	private final int pressure;

	private Coordinate(int x, int y, int pressure) {
		this.x = x;
		this.y = y;
		this.pressure = pressure;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getPressure() {
		return pressure;
	}
}
