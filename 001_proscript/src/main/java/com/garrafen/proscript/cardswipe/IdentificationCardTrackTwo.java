package com.garrafen.proscript.cardswipe;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Track two of a driver licence or ID card (AAMVA): ;issuer id number (6 digits) ID number =
 * expiration (YYMM) birth date (CCYYMMDD) ID number overflow ?
 */
public class IdentificationCardTrackTwo {
	private static final Pattern TRACK = Pattern.compile(";?(\\d{6})(\\d{1,13})=(\\d{4})(\\d{8})(\\d{0,5})\\??");

	private final String issuerIdNumber;
	private final String idNumber;
	private final String expiration;
	private final String birthDate;

	private IdentificationCardTrackTwo(Matcher m) {
		issuerIdNumber = m.group(1);
		idNumber = m.group(2) + m.group(5);
		expiration = m.group(3);
		birthDate = m.group(4);
	}

	/**
	 * @param track track two, with or without its sentinels
	 * @return the parsed track, or null when the text is not an ID card track two
	 */
	public static IdentificationCardTrackTwo parse(String track) {
		Matcher m = track == null ? null : TRACK.matcher(track);
		return m != null && m.matches() ? new IdentificationCardTrackTwo(m) : null;
	}

	public String getIssuerIdNumber() {
		return issuerIdNumber;
	}

	public String getIdNumber() {
		return idNumber;
	}

	/**
	 * @return the expiration date as YYMM
	 */
	public String getExpiration() {
		return expiration;
	}

	/**
	 * @return the birth date as CCYYMMDD
	 */
	public String getBirthDate() {
		return birthDate;
	}
}
