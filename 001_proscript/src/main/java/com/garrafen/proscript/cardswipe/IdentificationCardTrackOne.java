package com.garrafen.proscript.cardswipe;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Track one of a driver licence or ID card (AAMVA): %state city ^ name ^ address ^?
 */
public class IdentificationCardTrackOne {
	private static final Pattern TRACK = Pattern.compile("%?([A-Za-z]{2})([^\\^?]{1,13})\\^([^\\^?]+)\\^([^\\^?]*)\\^?\\??");

	private final String state;
	private final String city;
	private final String name;
	private final String address;

	private IdentificationCardTrackOne(Matcher m) {
		state = m.group(1);
		city = m.group(2).trim();
		name = m.group(3).trim();
		address = m.group(4).trim();
	}

	/**
	 * @param track track one, with or without its sentinels
	 * @return the parsed track, or null when the text is not an ID card track one
	 */
	public static IdentificationCardTrackOne parse(String track) {
		Matcher m = track == null ? null : TRACK.matcher(track);
		return m != null && m.matches() ? new IdentificationCardTrackOne(m) : null;
	}

	public String getState() {
		return state;
	}

	public String getCity() {
		return city;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
}
