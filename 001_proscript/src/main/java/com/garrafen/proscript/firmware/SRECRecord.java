package com.garrafen.proscript.firmware;

import java.io.IOException;
import java.util.Arrays;

/**
 * One Motorola S-record line: "S", the type digit, then hex pairs of the byte count, the address,
 * the data and the checksum. The count covers the address, data and checksum bytes; the checksum
 * is the ones' complement of the low byte of count, address and data summed.
 */
public class SRECRecord {
	/**
	 * Address bytes by record type; S4 is reserved.
	 */
	private static final int[] ADDRESS_LENGTHS = {2, 2, 3, 4, -1, 2, 3, 4, 3, 2};

	private final int type;
	private final long address;
	private final byte[] data;

	/**
	 * @param line one S-record line, without its line end
	 * @throws IOException if the line is malformed or its checksum does not match
	 */
	public SRECRecord(String line) throws IOException {
		if (line.length() < 4 || line.length() % 2 != 0 || line.charAt(0) != 'S'
				|| line.charAt(1) < '0' || line.charAt(1) > '9')
			throw new IOException("Malformed S-record: " + line);
		type = line.charAt(1) - '0';
		byte[] bytes = new byte[line.length() / 2 - 1];
		int sum = 0;
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(line.charAt(2 * i + 2), 16);
			int low = Character.digit(line.charAt(2 * i + 3), 16);
			if (high < 0 || low < 0)
				throw new IOException("Malformed S-record: " + line);
			bytes[i] = (byte)((high << 4) + low);
			if (i < bytes.length - 1)
				sum += high * 16 + low;
		}
		int addressLength = ADDRESS_LENGTHS[type];
		if (addressLength < 0 || (bytes[0] & 0xff) != bytes.length - 1 || bytes.length < addressLength + 2)
			throw new IOException("Malformed S-record: " + line);
		if ((0xff - (sum & 0xff)) != (bytes[bytes.length - 1] & 0xff))
			throw new IOException("S-record checksum mismatch: " + line);
		long a = 0;
		for (int i = 1; i <= addressLength; i++)
			a = (a << 8) + (bytes[i] & 0xff);
		address = a;
		data = Arrays.copyOfRange(bytes, addressLength + 1, bytes.length - 1);
	}

	/**
	 * @return the record type, 0 to 9
	 */
	public int getType() {
		return type;
	}

	public long getAddress() {
		return address;
	}

	public byte[] getData() {
		return data;
	}
}
