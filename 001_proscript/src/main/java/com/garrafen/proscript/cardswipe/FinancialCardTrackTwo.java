package com.garrafen.proscript.cardswipe;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Track two of a bank card, ISO/IEC 7813:
 * ;account number = expiration (YYMM) service code discretionary data ?
 */
public class FinancialCardTrackTwo {
	private static final Pattern TRACK = Pattern.compile(";?(\\d{1,19})=(\\d{4})(\\d{3})([^?]*)\\??");

	private final String accountNumber;
	private final String expiration;
	private final String serviceCode;
	private final String discretionaryData;

	private FinancialCardTrackTwo(Matcher m) {
		accountNumber = m.group(1);
		expiration = m.group(2);
		serviceCode = m.group(3);
		discretionaryData = m.group(4);
	}

	/**
	 * @param track track two, with or without its sentinels
	 * @return the parsed track, or null when the text is not a bank card track two
	 */
	public static FinancialCardTrackTwo parse(String track) {
		Matcher m = track == null ? null : TRACK.matcher(track);
		return m != null && m.matches() ? new FinancialCardTrackTwo(m) : null;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	/**
	 * @return the expiration date as YYMM
	 */
	public String getExpiration() {
		return expiration;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public String getDiscretionaryData() {
		return discretionaryData;
	}
}
