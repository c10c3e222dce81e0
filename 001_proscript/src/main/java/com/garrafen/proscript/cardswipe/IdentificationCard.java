package com.garrafen.proscript.cardswipe;

/**
 * A driver licence or ID card read from a swipe; a track that did not parse is null.
 */
public class IdentificationCard {
	private final IdentificationCardTrackOne trackOne;
	private final IdentificationCardTrackTwo trackTwo;
	private final IdentificationCardTrackThree trackThree;

	public IdentificationCard(IdentificationCardTrackOne trackOne, IdentificationCardTrackTwo trackTwo, IdentificationCardTrackThree trackThree) {
		this.trackOne = trackOne;
		this.trackTwo = trackTwo;
		this.trackThree = trackThree;
	}

	public IdentificationCardTrackOne getTrackOne() {
		return trackOne;
	}

	public IdentificationCardTrackTwo getTrackTwo() {
		return trackTwo;
	}

	public IdentificationCardTrackThree getTrackThree() {
		return trackThree;
	}
}
