package com.garrafen.proscript.cardswipe;

/**
 * Card networks, told apart by the leading digits of the card number.
 */
public enum FinancialCardIssuer {
	VISA(4, 4),
	MASTERCARD(51, 55, 2221, 2720),
	AMERICAN_EXPRESS(34, 34, 37, 37),
	DISCOVER(6011, 6011, 644, 649, 65, 65),
	DINERS_CLUB(300, 305, 36, 36, 38, 38),
	JCB(3528, 3589),
	UNKNOWN;

	/**
	 * Pairs of first and last prefix of a range, both with the same number of digits.
	 */
	private final int[] prefixRanges;

	FinancialCardIssuer(int... prefixRanges) {
		this.prefixRanges = prefixRanges;
	}

	/**
	 * @param cardNumber the card number
	 * @return the network whose prefix the number starts with, UNKNOWN for none or for null
	 */
	public static FinancialCardIssuer identifyByCardNumber(String cardNumber) {
		if (cardNumber == null || !cardNumber.matches("\\d+"))
			return UNKNOWN;
		for (FinancialCardIssuer issuer : values()) {
			for (int i = 0; i < issuer.prefixRanges.length; i += 2) {
				int digits = Integer.toString(issuer.prefixRanges[i]).length();
				if (cardNumber.length() < digits)
					continue;
				int prefix = Integer.parseInt(cardNumber.substring(0, digits));
				if (prefix >= issuer.prefixRanges[i] && prefix <= issuer.prefixRanges[i + 1])
					return issuer;
			}
		}
		return UNKNOWN;
	}
}
