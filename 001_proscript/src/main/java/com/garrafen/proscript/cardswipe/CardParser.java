package com.garrafen.proscript.cardswipe;

/**
 * Parses raw track-one, track-two and track-three data into card-specific objects.
 * 
 * <p>Consuming applications will not generally use this class except under special 
 * circumstances. In most cases the parse methods within
 * {@link com.garrafen.proscript.input.MagneticCardSwipe} will be more in line with the needs of
 * the application.
 * 
 * @see com.garrafen.proscript.input.MagneticCardSwipe
 */
public class CardParser {
	/**
	 * There is no reason to instantiate the card parser. You can simply
	 * call the static methods directly.
	 */
	private CardParser() {
		// Throwing here also blocks construction through reflection.
		throw new IllegalStateException("Utility class");
	}
	
	/**
	 * Parses raw financial track data into a {@link FinancialCard} object. If 
	 * there is not sufficient data to construct a valid financial card, null is 
	 * returned.
	 * 
	 * @param trackOneValid	Boolean value indicator if financial track one has contents
	 * @param trackOne		Financial track one data
	 * @param trackTwoValid	Boolean value indicator if financial track two has contents
	 * @param trackTwo		Financial track two data
	 * @return				Returns the FinancialCard constructed of track one and two data
	 */
	public static FinancialCard parseFinancialCard(boolean trackOneValid, String trackOne, boolean trackTwoValid, String trackTwo) {
		FinancialCardTrackOne fcT1 = null;
		FinancialCardTrackTwo fcT2 = null;
		
		String accountNumber = null;
		// A track flagged invalid is never parsed, even if its string is present.
		if (trackOneValid) {
			fcT1 = FinancialCardTrackOne.parse(trackOne);
			if (fcT1 != null)
				accountNumber = fcT1.getAccountNumber();
		}
		
		if (trackTwoValid) {
			fcT2 = FinancialCardTrackTwo.parse(trackTwo);
			// The track one account number takes precedence. Track two supplies it only when track
			// one is absent, failed to parse, or gave none.
			if (fcT2 != null && accountNumber == null)
				accountNumber = fcT2.getAccountNumber();
		}
		
		// One parsed track is enough to build a card.
		if (fcT1 == null && fcT2 == null)
			return null;
		
		// accountNumber can still be null here if a parsed track yielded none.
		FinancialCardIssuer fcIssuer = FinancialCardIssuer.identifyByCardNumber(accountNumber);
		boolean ccnValid = FinancialCard.verifyCardChecksum(accountNumber);
		return new FinancialCard(fcT1, fcT2, ccnValid, fcIssuer);
	}
	
	/**
	 * Parses raw identification track data into an {@link IdentificationCard} 
	 * object. If there is not sufficient data to construct a valid identification 
	 * card, null is returned.
	 * 
	 * @param trackOneValid		Boolean indicator if identification track one contains data
	 * @param trackOne			Identification card track one data
	 * @param trackTwoValid		Boolean indicator if identification track two contains data
	 * @param trackTwo			Identification card track two data
	 * @param trackThreeValid	Boolean indicator if identification track three contains data
	 * @param trackThree		Identification card track three data
	 * @return					Returns the IdentificationCard constructed of the track data
	 */
	public static IdentificationCard parseIdentificationCard(boolean trackOneValid, String trackOne, boolean trackTwoValid, String trackTwo, boolean trackThreeValid, String trackThree) {
		IdentificationCardTrackOne icT1 = null;
		IdentificationCardTrackTwo icT2 = null;
		IdentificationCardTrackThree icT3 = null;
		
		if (trackOneValid)
			icT1 = IdentificationCardTrackOne.parse(trackOne);
		
		if (trackTwoValid)
			icT2 = IdentificationCardTrackTwo.parse(trackTwo);
		
		if (trackThreeValid)
			icT3 = IdentificationCardTrackThree.parse(trackThree);
		
		// Null is returned only when no track parsed. Any single track is enough for a card.
		if (icT1 == null && icT2 == null && icT3 == null)
			return null;
		
		return new IdentificationCard(icT1, icT2, icT3);
	}
}
