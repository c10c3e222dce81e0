package com.garrafen.proscript;

/**
 * One page of a firmware image: the data and the address it is written to. The driver reads the
 * fields.
 */
public class FirmwarePage {
	private final long address;
	private final byte[] data;

	public FirmwarePage(long address, byte[] data) {
		this.address = address;
		this.data = data;
	}
}
