package com.garrafen.proscript.firmware;

import com.garrafen.proscript.Device;

/**
 * A condition a device must meet before a firmware package is written to it.
 */
public interface FirmwareRestriction {
	boolean meetsRestriction(Device device);
}
