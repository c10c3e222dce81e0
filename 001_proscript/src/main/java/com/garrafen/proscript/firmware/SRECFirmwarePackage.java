package com.garrafen.proscript.firmware;

import com.garrafen.proscript.FirmwarePage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * A Motorola S-record firmware image. Each data record (S1, S2, S3) becomes one page; the other
 * record types are skipped. It carries no restrictions.
 */
public class SRECFirmwarePackage extends FirmwarePackage {
	@Override
	public void readStream(InputStream stream) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.US_ASCII));
		String line;
		while ((line = reader.readLine()) != null) {
			if (!line.trim().isEmpty())
				readLine(line.trim());
		}
	}

	/**
	 * Takes one non-empty line of the stream.
	 *
	 * @param line the line, trimmed
	 * @throws IOException if the line is not a valid S-record
	 */
	protected void readLine(String line) throws IOException {
		SRECRecord record = new SRECRecord(line);
		if (record.getType() >= 1 && record.getType() <= 3)
			pages.add(new FirmwarePage(record.getAddress(), record.getData()));
	}
}
