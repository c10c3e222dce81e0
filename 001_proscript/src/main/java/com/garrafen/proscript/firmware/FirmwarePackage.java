package com.garrafen.proscript.firmware;

import com.garrafen.proscript.FirmwarePage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A firmware image read from a stream: its pages, in order, and the restrictions it carries.
 */
public abstract class FirmwarePackage {
	protected final List<FirmwarePage> pages = new ArrayList<>();
	protected final List<FirmwareRestriction> restrictions = new ArrayList<>();
	private int nextPage = 0;

	/**
	 * Reads the whole package from the stream.
	 *
	 * @param stream the package data
	 * @throws IOException if the stream cannot be read or does not hold such a package
	 */
	public abstract void readStream(InputStream stream) throws IOException;

	public List<FirmwareRestriction> getRestrictions() {
		return restrictions;
	}

	/**
	 * @return the next page, or null after the last one
	 */
	public FirmwarePage nextPage() {
		return nextPage < pages.size() ? pages.get(nextPage++) : null;
	}

	public int getPageCount() {
		return pages.size();
	}
}
