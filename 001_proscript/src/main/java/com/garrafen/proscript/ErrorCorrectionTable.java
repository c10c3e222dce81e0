package com.garrafen.proscript;

import com.garrafen.proscript.firmware.SRECRecord;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides for loading, storing and processing of a proprietary
 * error correction segment of the firmware image. This class provides no means for
 * altering the table metadata values.
 */
public class ErrorCorrectionTable {
	private static final Logger LOGGER = Logger.getLogger(ErrorCorrectionTable.class.getName());
	
	private final byte[] table;
	private final int xMin;
	private final int xDelta;
	private final int yMin;
	private final int yDelta;
	private final int xOffset;
	private final int yOffset;
	private byte checksum;
	private boolean valid;
	private final List<ErrorCorrectionSample> samples = new ArrayList<>();
	private int boundX1 = Integer.MAX_VALUE;
	private int boundX2 = Integer.MIN_VALUE;
	private int boundY1 = Integer.MAX_VALUE;
	private int boundY2 = Integer.MIN_VALUE;
	
	/**
	 * Given the provided data stream representative of an error correction table
	 * this function will populate the necessary metadata and information objects.
	 * 
	 * @param table Raw error correction table bytes
	 */
	public ErrorCorrectionTable(byte[] table) {
		// Bytes 0-18 hold the marker and metadata, and the last byte holds the checksum. The
		// constructor keeps the caller's array without copying it.
		if (table == null || table.length < 21)
			throw new IllegalArgumentException("Error correction table is either null or is too short.");
		
		this.table = table;
		
		// Each value is a big-endian unsigned 16-bit number, for example bytes 0x01, 0x2C give
		// 300. Bytes 9-16 are not read.
		xMin = ((table[1] & 0xff) << 8) + (table[2] & 0xff);
		xDelta = ((table[3] & 0xff) << 8) + (table[4] & 0xff);
		yMin = ((table[5] & 0xff) << 8) + (table[6] & 0xff);
		yDelta = ((table[7] & 0xff) << 8) + (table[8] & 0xff);
		// Offsets are single unsigned bytes, 0-255.
		xOffset = table[17] & 0xff;
		yOffset = table[18] & 0xff;
		
		// Each sample packs two 12-bit values in 3 bytes. For example, 0x12 0x34 0x56 gives x =
		// 0x123 (291) and y = 0x564 (1380). Only whole samples before the final checksum byte are
		// read; one or two bytes left over are not a sample.
		for (int i = 19; i + 2 < table.length - 1; i += 3) {
			int x = ((table[i] & 0xff) << 4) + ((table[i+1] & 0xf0) >> 4);
			int y = ((table[i+2] & 0xff) << 4) + (table[i+1] & 0xf);
			
			// The bounds start at MAX_VALUE and MIN_VALUE so the first sample sets them. With no
			// samples they keep those extremes.
			if (x < boundX1) boundX1 = x;
			if (x > boundX2) boundX2 = x;
			if (y < boundY1) boundY1 = y;
			if (y > boundY2) boundY2 = y;
			
			samples.add(new ErrorCorrectionSample(x, y));
		}
		
		// The checksum is 0xA5 minus the byte-wrapped sum of every byte except the last. For
		// example, a sum of 0x20 gives 0x85. A table that fails this check, or whose first byte is
		// not 0xFE, is still built; only isValid reports it.
		checksum = 0;
		for (int i = 0; i < table.length - 1; i++)
			checksum += table[i];
		checksum = (byte)(0xa5 - checksum);
		
		valid = checksum == table[table.length - 1] && (table[0] & 0xff) == 0xfe;
	}
	
	/**
	 * Converts the error correction table to S-record format and writes it to the given writer.
	 * 
	 * @param writer  Writer to which the converted table should be written
	 * @throws IOException
	 */
	public void toSrecord(Writer writer) throws IOException {
		// 28672 is 0x7000, the start address fromSrecord requires. The count field is the data
		// bytes (32, or fewer in a last partial record) plus 2 address bytes plus 1 checksum byte,
		// which is 35 (0x23) for a full record.
		int startAddress = 28672;
		int pageSize = 32;
		for (int x = 0; x < getTable().length; x += pageSize) {	
			int count = Math.min(pageSize, getTable().length - x) + 3;
			writer.write("S1");
			writer.write(toHex(count, 2));
			writer.write(toHex(startAddress + x, 4));
			byte sum = 0;
			sum += count;
			sum += (startAddress + x) >> 8;
			sum += (startAddress + x) & 0xff;
			for (int i = x, j = 0; i < getTable().length && j < pageSize; i++, j++) {
				writer.write(toHex(getTable()[i] & 0xff, 2));
				sum += getTable()[i];
			}
			// The S-record checksum is the ones' complement of the low byte of count, address and
			// data summed.
			sum = (byte)(0xff - sum);
			writer.write(toHex(sum & 0xff, 2));
			writer.write("\r\n");
		}
		
		// This terminating record has address 0. Its checksum is 0xFF - 0x03 = 0xFC.
		writer.write("S9030000FC\r\n");
		
		writer.flush();
	}
	
	/**
	 * Converts an error correction information segment from an S-record 
	 * reader input stream and generates an error correction table object.
	 * 
	 * @param reader Reader supplying the S-record lines
	 * @return Error correction table built from the read data
	 * @throws IOException
	 */
	public static ErrorCorrectionTable fromSrecord(BufferedReader reader) throws IOException {
		// Each S1 record must carry exactly 32 bytes at the next consecutive address from 0x7000.
		// S9 records are skipped, and any other type is rejected. An input with no S1 records
		// produces an empty array, which the constructor rejects.
		int address = 0x7000;
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			String line;
			while ((line = reader.readLine()) != null) {
				SRECRecord record = new SRECRecord(line);
				if (record.getType() == 1) {
					byte[] data = record.getData();
					if (data.length != 32)
						throw new IOException("Unexpected data length: " + data.length);
					if (record.getAddress() != address)
						throw new IOException("Unexpected address: " + record.getAddress());
					bos.write(data);
					address += 32;
				}
				else if (record.getType() == 9)
					continue;
				else
					throw new IOException("Unexpected SRecord type in error correction table: S" + record.getType());
			}
			
			return new ErrorCorrectionTable(bos.toByteArray());
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException ioe) {
					LOGGER.log(Level.INFO, "Unable to close output stream.", ioe);
				}
			}
		}
	}

	/**
	 * Creates and returns a hex string of the given number padded with zeros in 
	 * order to make the string meet the requested length. 
	 * 
	 * @param num Number to convert
	 * @param len Minimum length of the resulting string
	 * @return Upper-case, zero-padded hex string
	 */
	private String toHex(int num, int len) {
		// Longer results are never truncated. A negative num yields 8 hex digits, which is why
		// callers mask with 0xff.
		StringBuilder str = new StringBuilder(len);
		str.append(Integer.toHexString(num).toUpperCase());
		while (str.length() < len)
			str.insert(0, '0');
		return str.toString();
	}
	
	/**
	 * Allows for the comparison of two error correction table objects for
	 * equality.
	 * 
	 * @param o Object to compare against
	 * @return True if both tables hold the same metadata and samples
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ErrorCorrectionTable))
			return false;
		ErrorCorrectionTable e = (ErrorCorrectionTable)o;

		// Parsed fields are compared rather than raw bytes. The bounds are not compared because
		// they follow from the samples.
		return (xMin == e.xMin && 
				xDelta == e.xDelta && 
				yMin == e.yMin && 
				yDelta == e.yDelta && 
				xOffset == e.xOffset && 
				yOffset == e.yOffset && 
				checksum == e.checksum && 
				valid == e.valid && 
				samples.equals(e.samples));
	}

	/**
	 * Produces a hash value consistent with {@link #equals(Object)}.
	 * 
	 * @return Hash value
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 53 * hash + this.xMin;
		hash = 53 * hash + this.xDelta;
		hash = 53 * hash + this.yMin;
		hash = 53 * hash + this.yDelta;
		hash = 53 * hash + this.xOffset;
		hash = 53 * hash + this.yOffset;
		hash = 53 * hash + this.checksum;
		hash = 53 * hash + (this.valid ? 1 : 0);
		hash = 53 * hash + this.samples.hashCode();
		return hash;
	}

	/**
	 * Represents the error correction table as a human readable string.
	 * 
	 * @return Human readable description of the table
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Error Correction Table:\n");
		sb.append("     xMin: ").append(xMin).append('\n');
		sb.append("   xDelta: ").append(xDelta).append('\n');
		sb.append("     yMin: ").append(yMin).append('\n');
		sb.append("   yDelta: ").append(yDelta).append('\n');
		sb.append("  xOffset: ").append(xOffset).append('\n');
		sb.append("  yOffset: ").append(yOffset).append('\n');
		sb.append(" checksum: ").append(checksum & 0xff).append('\n');
		sb.append("    valid: ").append(valid).append('\n');
		sb.append("  boundX1: ").append(boundX1).append('\n');
		sb.append("  boundY1: ").append(boundY1).append('\n');
		sb.append("  boundX2: ").append(boundX2).append('\n');
		sb.append("  boundY2: ").append(boundY2).append('\n');
		
		for (ErrorCorrectionSample sample : samples)
			sb.append(sample);
		
		return sb.toString();
	}

	/**
	 * @return the xMin
	 */
	public int getxMin() {
		return xMin;
	}

	/**
	 * @return the xDelta
	 */
	public int getxDelta() {
		return xDelta;
	}

	/**
	 * @return the yMin
	 */
	public int getyMin() {
		return yMin;
	}

	/**
	 * @return the yDelta
	 */
	public int getyDelta() {
		return yDelta;
	}

	/**
	 * @return the xOffset
	 */
	public int getxOffset() {
		return xOffset;
	}

	/**
	 * @return the yOffset
	 */
	public int getyOffset() {
		return yOffset;
	}

	/**
	 * @return the checksum
	 */
	public int getChecksum() {
		// This is the signed byte widened, so it ranges from -128 to 127, while toString prints it
		// as 0-255.
		return checksum;
	}

	/**
	 * @return the valid
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * @return the samples
	 */
	public List<ErrorCorrectionSample> getSamples() {
		// This returns the live list, so changes made through it alter equals and hashCode.
		return samples;
	}

	/**
	 * @return the boundX1
	 */
	public int getBoundX1() {
		return boundX1;
	}

	/**
	 * @return the boundX2
	 */
	public int getBoundX2() {
		return boundX2;
	}

	/**
	 * @return the boundY1
	 */
	public int getBoundY1() {
		return boundY1;
	}

	/**
	 * @return the boundY2
	 */
	public int getBoundY2() {
		return boundY2;
	}

	/**
	 * @return the table
	 */
	public byte[] getTable() {
		// This returns the internal array itself. Writing to it changes what toSrecord emits but
		// not the parsed fields.
		return table;
	}
}
