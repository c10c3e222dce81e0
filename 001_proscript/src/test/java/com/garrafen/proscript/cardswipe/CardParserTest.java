/*
 * Tests card-swipe parsing. CardParser turns raw track strings into a FinancialCard or an
 * IdentificationCard, and the flag before each track decides whether that track is used. The track
 * classes split the fields and also accept tracks whose start and end sentinels have been removed.
 * Further tests cover the Luhn check and detecting the issuer from the number prefix.
 */
package com.garrafen.proscript.cardswipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CardParserTest {
	/**
	 * Track one layout: '%', format 'B', account, '^', name, '^', expiration as four digits, a
	 * three-digit service code, discretionary data, and '?'.
	 */
	static final String BANK_ONE = "%B4111111111111111^DOE/JOHN^2512101123400000000?";
	/**
	 * Track two layout: ';', account, '=', expiration, service code, discretionary data, and '?'.
	 */
	static final String BANK_TWO = ";4111111111111111=25121011234?";
	/**
	 * Holds the two-letter state followed by the city, then the name, then the address, with '^'
	 * between them.
	 */
	static final String ID_ONE = "%CAANYTOWN^DOE$JOHN$Q^123 MAIN ST^?";
	/**
	 * Holds the six-digit issuer id and the id number, then after '=' the four-digit expiration
	 * and an eight-digit birth date.
	 */
	static final String ID_TWO = ";636014123456789=251219900101?";
	/**
	 * Fixed-width fields with space padding that is stripped on parsing, which is why the empty
	 * restrictions field reads as "".
	 */
	static final String ID_THREE = "%0194105      C               1510180BROBLU?";

	@Test
	void bankCardFromBothTracks() {
		FinancialCard card = CardParser.parseFinancialCard(true, BANK_ONE, true, BANK_TWO);
		assertEquals(FinancialCardIssuer.VISA, card.getIssuer());
		assertTrue(card.isNumberValid());
		assertEquals("4111111111111111", card.getTrackOne().getAccountNumber());
		assertEquals("DOE/JOHN", card.getTrackOne().getName());
		assertEquals("2512", card.getTrackOne().getExpiration());
		assertEquals("101", card.getTrackOne().getServiceCode());
		assertEquals("123400000000", card.getTrackOne().getDiscretionaryData());
		assertEquals("2512", card.getTrackTwo().getExpiration());
		assertEquals("1234", card.getTrackTwo().getDiscretionaryData());
	}

	@Test
	void bankCardFromTrackTwoWhenTrackOneIsBroken() {
		// The truncated track one gives a null track, but track two alone still builds the card.
		FinancialCard card = CardParser.parseFinancialCard(true, "%B4111^DOE", true, BANK_TWO);
		assertNull(card.getTrackOne());
		assertEquals(FinancialCardIssuer.VISA, card.getIssuer());
		assertTrue(card.isNumberValid());
	}

	@Test
	void tracksWithoutSentinelsParseAndInvalidOrForeignTracksGiveNoCard() {
		// The substrings drop the leading and trailing sentinel characters.
		assertEquals("4111111111111111", FinancialCardTrackOne.parse(BANK_ONE.substring(1, BANK_ONE.length() - 1)).getAccountNumber());
		assertEquals("4111111111111111", FinancialCardTrackTwo.parse(BANK_TWO.substring(1, BANK_TWO.length() - 1)).getAccountNumber());
		assertNull(CardParser.parseFinancialCard(false, BANK_ONE, false, BANK_TWO));
		// Neither an identification track nor text without sentinels yields a financial card.
		assertNull(CardParser.parseFinancialCard(true, ID_ONE, true, "not a track"));
		// A track three this short gives no identification card, even though track one is present.
		assertNull(CardParser.parseIdentificationCard(true, BANK_ONE, false, null, true, "%01short?"));
	}

	@Test
	void identificationCard() {
		IdentificationCard card = CardParser.parseIdentificationCard(true, ID_ONE, true, ID_TWO, true, ID_THREE);
		assertEquals("CA", card.getTrackOne().getState());
		assertEquals("ANYTOWN", card.getTrackOne().getCity());
		assertEquals("DOE$JOHN$Q", card.getTrackOne().getName());
		assertEquals("123 MAIN ST", card.getTrackOne().getAddress());
		assertEquals("636014", card.getTrackTwo().getIssuerIdNumber());
		assertEquals("123456789", card.getTrackTwo().getIdNumber());
		assertEquals("2512", card.getTrackTwo().getExpiration());
		assertEquals("19900101", card.getTrackTwo().getBirthDate());
		IdentificationCardTrackThree three = card.getTrackThree();
		assertEquals("94105", three.getPostalCode());
		assertEquals("C", three.getLicenseClass());
		assertEquals("", three.getRestrictions());
		assertEquals("1", three.getSex());
		assertEquals("510", three.getHeight());
		assertEquals("180", three.getWeight());
		assertEquals("BRO", three.getHairColor());
		assertEquals("BLU", three.getEyeColor());
	}

	@Test
	void luhnCheck() {
		// 79927398713 passes the Luhn check, while changing its last digit to 0 fails it; hyphens
		// and null also fail.
		assertTrue(FinancialCard.verifyCardChecksum("79927398713"));
		assertFalse(FinancialCard.verifyCardChecksum("79927398710"));
		assertFalse(FinancialCard.verifyCardChecksum("4111-1111"));
		assertFalse(FinancialCard.verifyCardChecksum(null));
		// The card is still built when its number fails the Luhn check; only isNumberValid reports
		// the failure.
		assertFalse(CardParser.parseFinancialCard(false, null, true, ";4111111111111112=2512101?").isNumberValid());
	}

	@Test
	void issuerByNumberPrefix() {
		// Edges under test: 2720 is still MASTERCARD but 2721 is not; 3530 is JCB but 3590 is not;
		// a lone "4" is VISA; empty and null give UNKNOWN.
		String[][] cases = {{"5105105105105100", "MASTERCARD"}, {"2221000000000009", "MASTERCARD"},
				{"2720990000000000", "MASTERCARD"}, {"2721000000000000", "UNKNOWN"}, {"378282246310005", "AMERICAN_EXPRESS"},
				{"6011111111111117", "DISCOVER"}, {"6445000000000000", "DISCOVER"}, {"6500000000000000", "DISCOVER"},
				{"30569309025904", "DINERS_CLUB"}, {"36000000000000", "DINERS_CLUB"}, {"3530111333300000", "JCB"},
				{"3590000000000000", "UNKNOWN"}, {"4", "VISA"}, {"", "UNKNOWN"}, {null, "UNKNOWN"}};
		for (String[] c : cases)
			assertEquals(c[1], FinancialCardIssuer.identifyByCardNumber(c[0]).name(), c[0]);
	}
}
