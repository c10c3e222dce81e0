package com.garrafen.proscript;

/**
 * Receives the raw input reports of a device.
 */
public interface RawInputListener {
	void receiveInputReport(byte[] report);
}
