package com.garrafen.proscript.input;

import com.garrafen.proscript.cardswipe.CardParser;
import com.garrafen.proscript.cardswipe.FinancialCard;
import com.garrafen.proscript.cardswipe.IdentificationCard;

/**
 * The three tracks a card reader read from one swipe. A track that was not read is flagged
 * invalid.
 */
public class MagneticCardSwipe {
	private final String trackOne;
	private final boolean trackOneValid;
	private final String trackTwo;
	private final boolean trackTwoValid;
	private final String trackThree;
	private final boolean trackThreeValid;

	private MagneticCardSwipe(String trackOne, boolean trackOneValid, String trackTwo, boolean trackTwoValid,
			String trackThree, boolean trackThreeValid) {
		this.trackOne = trackOne;
		this.trackOneValid = trackOneValid;
		this.trackTwo = trackTwo;
		this.trackTwoValid = trackTwoValid;
		this.trackThree = trackThree;
		this.trackThreeValid = trackThreeValid;
	}

	/**
	 * @return the bank card on tracks one and two, or null when neither holds one
	 */
	public FinancialCard parseFinancialCard() {
		return CardParser.parseFinancialCard(trackOneValid, trackOne, trackTwoValid, trackTwo);
	}

	/**
	 * @return the identification card on the three tracks, or null when none holds one
	 */
	public IdentificationCard parseIdentificationCard() {
		return CardParser.parseIdentificationCard(trackOneValid, trackOne, trackTwoValid, trackTwo, trackThreeValid, trackThree);
	}

	public String getTrackOne() {
		return trackOne;
	}

	public boolean isTrackOneValid() {
		return trackOneValid;
	}

	public String getTrackTwo() {
		return trackTwo;
	}

	public boolean isTrackTwoValid() {
		return trackTwoValid;
	}

	public String getTrackThree() {
		return trackThree;
	}

	public boolean isTrackThreeValid() {
		return trackThreeValid;
	}
}
