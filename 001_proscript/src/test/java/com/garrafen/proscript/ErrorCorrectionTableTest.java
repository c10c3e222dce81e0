/*
 * Tests ErrorCorrectionTable by building tables from raw bytes, either by hand or through
 * validTable, and reading back the header fields, the decoded samples and the checksum verdict. A
 * 128-byte table is then written as S-record text, parsed again with fromSrecord, and compared
 * with the original by equality and hash code. It also checks that a bad checksum, a wrong marker,
 * a short or null array and malformed S-record input are all rejected.
 */
package com.garrafen.proscript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class ErrorCorrectionTableTest {
	/**
	 * A valid table of the given length: marker, xMin 300, xDelta 16, yMin 20, yDelta 8, offsets 5
	 * and 6, samples, and the checksum.
	 */
	static byte[] validTable(int length) {
		// Header bytes are big-endian pairs after the 0xFE marker: 0x012C is 300, 0x0010 is 16,
		// 0x0014 is 20 and 0x0008 is 8.
		byte[] t = new byte[length];
		int[] header = {0xFE, 0x01, 0x2C, 0x00, 0x10, 0x00, 0x14, 0x00, 0x08};
		for (int i = 0; i < header.length; i++)
			t[i] = (byte)header[i];
		t[17] = 5;
		t[18] = 6;
		// Samples run from byte 19 up to the byte before the checksum, and i*7 is cut to a byte so
		// the values vary.
		for (int i = 19; i < length - 1; i++)
			t[i] = (byte)(i * 7);
		byte sum = 0;
		for (int i = 0; i < length - 1; i++)
			sum += t[i];
		// Sets the last byte so that all bytes summed mod 256 give 0xA5. In the literal table
		// below, the other bytes sum to 0x1FE, so 0xA7 brings the total to 0x2A5.
		t[length - 1] = (byte)(0xA5 - sum);
		return t;
	}

	static String toSrecord(byte[] table) throws IOException {
		StringWriter w = new StringWriter();
		new ErrorCorrectionTable(table).toSrecord(w);
		return w.toString();
	}

	@Test
	void fromBytesToSrecordAndBack() throws IOException {
		ErrorCorrectionTable table = new ErrorCorrectionTable(new byte[] {(byte)0xFE, 0x01, 0x2C, 0, 0x10, 0, 0x14, 0, 8,
				0, 0, 0, 0, 0, 0, 0, 0, 5, 6, 0x12, 0x34, 0x56, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte)0xA7});
		assertTrue(table.isValid());
		assertEquals(300, table.getxMin());
		assertEquals(16, table.getxDelta());
		assertEquals(20, table.getyMin());
		assertEquals(8, table.getyDelta());
		assertEquals(5, table.getxOffset());
		assertEquals(6, table.getyOffset());
		// Three sample bytes pack two 12-bit values, so 12 34 56 is expected to give 0x123 and
		// 0x564.
		assertEquals(new ErrorCorrectionSample(0x123, 0x564), table.getSamples().get(0));
		// Bytes 19 to 30 hold 12 sample bytes, which make 4 three-byte samples.
		assertEquals(4, table.getSamples().size());
		assertEquals(0x564, table.getBoundY2());
		// Bytes 19 to 62 hold 44 bytes, giving 14 whole samples with 2 bytes left over. For 96
		// bytes, the 76 sample bytes give 25 samples.
		assertEquals(14, new ErrorCorrectionTable(validTable(64)).getSamples().size(), "the checksum byte is no sample");
		assertEquals(25, new ErrorCorrectionTable(validTable(96)).getSamples().size());

		String srec = toSrecord(validTable(128));
		// The first record is S1 with count 0x23 (2 address bytes, 32 data bytes and 1 checksum
		// byte) at address 0x7000. So 128 bytes take 4 data lines plus the S9 line.
		assertTrue(srec.startsWith("S1237000FE012C"), srec);
		assertEquals(5, srec.split("\r\n").length);
		ErrorCorrectionTable back = ErrorCorrectionTable.fromSrecord(new BufferedReader(new StringReader(srec)));
		assertEquals(new ErrorCorrectionTable(validTable(128)), back);
		assertEquals(new ErrorCorrectionTable(validTable(128)).hashCode(), back.hashCode());
	}

	@Test
	void invalidTables() throws IOException {
		byte[] t = validTable(32);
		t[31]++;
		assertFalse(new ErrorCorrectionTable(t).isValid());
		t = validTable(32);
		t[0] = 0;
		// Zeroing the 0xFE marker and adding 0xFE to the checksum keeps the sum at 0xA5, so only
		// the wrong marker makes this table invalid.
		t[31] += (byte)0xFE;
		assertFalse(new ErrorCorrectionTable(t).isValid());
		assertThrows(IllegalArgumentException.class, () -> new ErrorCorrectionTable(new byte[20]));
		assertThrows(IllegalArgumentException.class, () -> new ErrorCorrectionTable(null));

		String srec = toSrecord(validTable(64));
		// Dropping the first line makes the data start at 0x7020.
		assertThrows(IOException.class, () -> ErrorCorrectionTable.fromSrecord(new BufferedReader(new StringReader(
				srec.substring(srec.indexOf('\n') + 1)))), "records must start at 0x7000");
		assertThrows(IOException.class, () -> ErrorCorrectionTable.fromSrecord(new BufferedReader(new StringReader(
				"S00600004844521B\r\n" + srec))), "only S1 and S9 records");
		// A lone S9 record yields no data bytes, which fails like the short array above with
		// IllegalArgumentException rather than IOException.
		assertThrows(IllegalArgumentException.class, () -> ErrorCorrectionTable.fromSrecord(new BufferedReader(new StringReader(
				"S9030000FC\r\n"))));
	}
}
