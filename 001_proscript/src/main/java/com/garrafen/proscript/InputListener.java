/*
 * Declares one callback per kind of device input: coordinates, card swipes, buttons, debug
 * coordinates, and two kinds of ADC values. An implementation must supply all six, and each one
 * receives the event object the device hands over.
 */
package com.garrafen.proscript;

import com.garrafen.proscript.input.ADCChannelValues;
import com.garrafen.proscript.input.ADCScanValues;
import com.garrafen.proscript.input.ButtonEvent;
import com.garrafen.proscript.input.Coordinate;
import com.garrafen.proscript.input.DebugCoordinate;
import com.garrafen.proscript.input.MagneticCardSwipe;

/**
 * Receives the input a device reports; register it with {@link Device#registerInputListener}.
 */
public interface InputListener {
	void recieveCoordinateEvent(Coordinate c);

	void recieveMagneticStripEvent(MagneticCardSwipe swipe);

	void receiveButtonEvent(ButtonEvent e);

	void recieveDebugCoordinateEvent(DebugCoordinate c);

	void recieveADCScanValues(ADCScanValues v);

	void recieveADCChannelValues(ADCChannelValues v);
}
