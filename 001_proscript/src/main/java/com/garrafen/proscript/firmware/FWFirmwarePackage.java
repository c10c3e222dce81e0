package com.garrafen.proscript.firmware;

import java.io.IOException;

/**
 * A .fw firmware file: the S-record image, with a line "model &lt;product id in hex&gt;" before it
 * for each model the image is meant for.
 */
public class FWFirmwarePackage extends SRECFirmwarePackage {
	@Override
	protected void readLine(String line) throws IOException {
		if (!line.startsWith("model ")) {
			super.readLine(line);
			return;
		}
		try {
			restrictions.add(new ModelRestriction(Integer.parseInt(line.substring(6).trim(), 16)));
		} catch (NumberFormatException e) {
			throw new IOException("Malformed model line: " + line, e);
		}
	}
}
