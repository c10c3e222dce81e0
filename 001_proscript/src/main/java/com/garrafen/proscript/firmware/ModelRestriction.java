package com.garrafen.proscript.firmware;

import com.garrafen.proscript.Device;

import java.util.HashSet;
import java.util.Set;

/**
 * Met by the devices of any one of its product ids.
 */
public class ModelRestriction implements FirmwareRestriction {
	private final Set<Integer> productIds = new HashSet<>();

	public ModelRestriction(int productId) {
		productIds.add(productId);
	}

	void addProductId(int productId) {
		productIds.add(productId);
	}

	@Override
	public boolean meetsRestriction(Device device) {
		return productIds.contains(device.getProductId());
	}
}
