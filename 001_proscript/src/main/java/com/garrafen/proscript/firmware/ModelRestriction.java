package com.garrafen.proscript.firmware;

import com.garrafen.proscript.Device;

/**
 * Met by the devices of one product id.
 */
public class ModelRestriction implements FirmwareRestriction {
	private final int productId;

	public ModelRestriction(int productId) {
		this.productId = productId;
	}

	@Override
	public boolean meetsRestriction(Device device) {
		return device.getProductId() == productId;
	}
}
