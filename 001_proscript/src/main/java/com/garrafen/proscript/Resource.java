package com.garrafen.proscript;

/**
 * A resource stored on the device under its index.
 */
public class Resource {
	private final int index;

	public Resource(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
