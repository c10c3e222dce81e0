package com.garrafen.proscript.cardswipe;

/**
 * Track three of a driver licence or ID card (AAMVA), in fixed-width fields after the two version
 * digits: postal code (11), class (2), restrictions (10), endorsements (4), sex (1), height (3),
 * weight (3), hair colour (3), eye colour (3), then fields not read here.
 */
public class IdentificationCardTrackThree {
	private static final int[] WIDTHS = {2, 11, 2, 10, 4, 1, 3, 3, 3, 3};

	private final String postalCode;
	private final String licenseClass;
	private final String restrictions;
	private final String endorsements;
	private final String sex;
	private final String height;
	private final String weight;
	private final String hairColor;
	private final String eyeColor;

	private IdentificationCardTrackThree(String[] fields) {
		postalCode = fields[1];
		licenseClass = fields[2];
		restrictions = fields[3];
		endorsements = fields[4];
		sex = fields[5];
		height = fields[6];
		weight = fields[7];
		hairColor = fields[8];
		eyeColor = fields[9];
	}

	/**
	 * @param track track three, with or without its sentinels
	 * @return the parsed track, or null when the text is too short for an ID card track three
	 */
	public static IdentificationCardTrackThree parse(String track) {
		if (track == null)
			return null;
		String t = track.startsWith("%") ? track.substring(1) : track;
		if (t.endsWith("?"))
			t = t.substring(0, t.length() - 1);
		String[] fields = new String[WIDTHS.length];
		int pos = 0;
		for (int i = 0; i < WIDTHS.length; i++) {
			if (pos + WIDTHS[i] > t.length())
				return null;
			fields[i] = t.substring(pos, pos + WIDTHS[i]).trim();
			pos += WIDTHS[i];
		}
		return new IdentificationCardTrackThree(fields);
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getLicenseClass() {
		return licenseClass;
	}

	public String getRestrictions() {
		return restrictions;
	}

	public String getEndorsements() {
		return endorsements;
	}

	public String getSex() {
		return sex;
	}

	public String getHeight() {
		return height;
	}

	public String getWeight() {
		return weight;
	}

	public String getHairColor() {
		return hairColor;
	}

	public String getEyeColor() {
		return eyeColor;
	}
}
