package com.garrafen.proscript.cardswipe;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Track one of a bank card, ISO/IEC 7813 format B:
 * %B account number ^ name ^ expiration (YYMM) service code discretionary data ?
 */
public class FinancialCardTrackOne {
	private static final Pattern TRACK = Pattern.compile("%?B(\\d{1,19})\\^([^\\^]{2,26})\\^(\\d{4})(\\d{3})([^?]*)\\??");

	private final String accountNumber;
	private final String name;
	private final String expiration;
	private final String serviceCode;
	private final String discretionaryData;

	private FinancialCardTrackOne(Matcher m) {
		accountNumber = m.group(1);
		name = m.group(2).trim();
		expiration = m.group(3);
		serviceCode = m.group(4);
		discretionaryData = m.group(5);
	}

	/**
	 * @param track track one, with or without its sentinels
	 * @return the parsed track, or null when the text is not a format B track one
	 */
	public static FinancialCardTrackOne parse(String track) {
		Matcher m = track == null ? null : TRACK.matcher(track);
		return m != null && m.matches() ? new FinancialCardTrackOne(m) : null;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public String getName() {
		return name;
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
