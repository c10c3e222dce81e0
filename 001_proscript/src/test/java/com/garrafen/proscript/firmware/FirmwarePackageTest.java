/*
 * Tests SRECRecord field and checksum parsing, and the two firmware package readers.
 * FWFirmwarePackage takes leading "model" lines as restrictions and the S-record data as pages,
 * which nextPage hands out until it returns null; SRECFirmwarePackage fails on the same input.
 */
package com.garrafen.proscript.firmware;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class FirmwarePackageTest {
	@Test
	void srecordFieldsAndChecksum() throws IOException {
		// The count 0x09 covers 4 address bytes, 4 data bytes and the checksum. Those bytes before
		// the checksum sum to 0x2B, and 0xFF - 0x2B gives the checksum 0xD4.
		SRECRecord s3 = new SRECRecord("S3090800100001020304D4");
		assertEquals(3, s3.getType());
		assertEquals(0x08001000L, s3.getAddress());
		assertArrayEquals(new byte[] {1, 2, 3, 4}, s3.getData());
		// S2 has a three-byte address. The count 06 plus the address and data bytes sum to 0x3B,
		// and 0xFF - 0x3B gives 0xC4.
		SRECRecord s2 = new SRECRecord("S2060100200A0AC4");
		assertEquals(0x010020, s2.getAddress());
		assertArrayEquals(new byte[] {10, 10}, s2.getData());

		// The bad records in turn have a wrong checksum, a count that disagrees with the length, a
		// wrong lead character, a non-hex digit, an unsupported type S4, and a line too short to
		// parse.
		for (String bad : new String[] {"S3090800100001020304D5", "S3080800100001020304D4", "X3090800100001020304D4",
				"S30908001000010203G4D4", "S40300FC", "S1"})
			assertThrows(IOException.class, () -> new SRECRecord(bad), bad);
	}

	@Test
	void fwPackageCarriesModelRestrictionsBeforeItsPages() throws IOException {
		// Two model lines are expected to give one restriction, and only the S3 and S2 data
		// records are expected to count as pages.
		String fw = "model 2a0\nmodel 2B1\nS00600004844521B\n\nS3090800100001020304D4\nS2060100200A0AC4\nS70508001000E2\n";
		FWFirmwarePackage pkg = new FWFirmwarePackage();
		pkg.readStream(new ByteArrayInputStream(fw.getBytes(StandardCharsets.US_ASCII)));
		assertEquals(1, pkg.getRestrictions().size());
		assertEquals(2, pkg.getPageCount());
		assertNotNull(pkg.nextPage());
		assertNotNull(pkg.nextPage());
		assertNull(pkg.nextPage());

		SRECFirmwarePackage srec = new SRECFirmwarePackage();
		assertThrows(IOException.class, () -> srec.readStream(new ByteArrayInputStream(fw.getBytes(StandardCharsets.US_ASCII))));
		// "x2" is not a hex model number.
		assertThrows(IOException.class, () -> new FWFirmwarePackage().readStream(new ByteArrayInputStream("model x2\n".getBytes(StandardCharsets.US_ASCII))));
	}
}
