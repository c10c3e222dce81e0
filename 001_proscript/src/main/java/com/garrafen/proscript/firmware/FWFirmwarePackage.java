package com.garrafen.proscript.firmware;

import java.io.IOException;

/**
 * A .fw firmware file: the S-record image, with a line "model &lt;product id in hex&gt;" before it
 * for each model the image is meant for. Together the model lines make one restriction, met by a
 * device of any of those models.
 */
public class FWFirmwarePackage extends SRECFirmwarePackage {
	private ModelRestriction models;

	@Override
	protected void readLine(String line) throws IOException {
		if (!line.startsWith("model ")) {
			super.readLine(line);
			return;
		}
		int productId;
		try {
			productId = Integer.parseInt(line.substring(6).trim(), 16);
		} catch (NumberFormatException e) {
			throw new IOException("Malformed model line: " + line, e);
		}
		if (models == null)
			restrictions.add(models = new ModelRestriction(productId));
		else
			models.addProductId(productId);
	}
}
