/*
 * Checks that calibration data parsed from a JSON blob exposes its fields, and that a field absent
 * from the JSON reads as 0. It also checks that writing the blob back out and parsing it again
 * reproduces the same blob, values and text.
 */
package com.garrafen.proscript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CalibrationDataTest {
	static final String JSON = "{\"calibrationType\":2,\"isCalibrated\":true,\"rotationScale\":1000,\"localXOffset\":-12,\"hostYOffset\":7}";

	@Test
	void jsonRoundTrip() {
		CalibrationData data = new CalibrationData(JSON);
		assertEquals(2, data.getCalibrationType());
		assertTrue(data.isCalibrated());
		assertEquals(1000, data.getRotationScale());
		assertEquals(-12, data.getLocalXOffset());
		assertEquals(7, data.getHostYOffset());
		assertEquals(0, data.getHostXOffset());

		// A field is changed before the round trip, so the test shows the written blob reflects
		// setters and not only the parsed input.
		data.setLocalYMultiplierScaled(4096);
		CalibrationData copy = new CalibrationData(data.getJSONCalibrationBlob());
		assertEquals(data.getJSONCalibrationBlob(), copy.getJSONCalibrationBlob());
		assertEquals(4096, copy.getLocalYMultiplierScaled());
		assertEquals(data.toString(), copy.toString());
	}
}
