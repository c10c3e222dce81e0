package com.garrafen.proscript.cardswipe;

/**
 * A bank card read from a swipe: the tracks that parsed, whether the card number passes its check
 * digit, and the card network.
 */
public class FinancialCard {
	private final FinancialCardTrackOne trackOne;
	private final FinancialCardTrackTwo trackTwo;
	private final boolean numberValid;
	private final FinancialCardIssuer issuer;

	public FinancialCard(FinancialCardTrackOne trackOne, FinancialCardTrackTwo trackTwo, boolean numberValid, FinancialCardIssuer issuer) {
		this.trackOne = trackOne;
		this.trackTwo = trackTwo;
		this.numberValid = numberValid;
		this.issuer = issuer;
	}

	/**
	 * Checks a card number with the Luhn algorithm.
	 *
	 * @param cardNumber the card number
	 * @return true if its check digit is right; false for null or anything but digits
	 */
	public static boolean verifyCardChecksum(String cardNumber) {
		if (cardNumber == null || !cardNumber.matches("\\d+"))
			return false;
		int sum = 0;
		for (int i = 0; i < cardNumber.length(); i++) {
			int digit = cardNumber.charAt(cardNumber.length() - 1 - i) - '0';
			// Every second digit from the right is doubled, and a two-digit result counts as the
			// sum of its digits.
			if (i % 2 == 1)
				digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
			sum += digit;
		}
		return sum % 10 == 0;
	}

	public FinancialCardTrackOne getTrackOne() {
		return trackOne;
	}

	public FinancialCardTrackTwo getTrackTwo() {
		return trackTwo;
	}

	public boolean isNumberValid() {
		return numberValid;
	}

	public FinancialCardIssuer getIssuer() {
		return issuer;
	}
}
