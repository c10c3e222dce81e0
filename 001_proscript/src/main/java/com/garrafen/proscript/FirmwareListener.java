package com.garrafen.proscript;

/**
 * Receives the progress of a firmware update.
 */
public interface FirmwareListener {
	/**
	 * @param progress fraction of the pages written, from 0 to 1.0
	 */
	void receiveFirmwareUpdateNotification(double progress);

	void receiveFirmwareUpdateComplete();
}
