/*
 * Finds the attached devices and opens the first one, printing its capabilities and UUID. It draws
 * a small picture on the device, registers a listener that prints pen coordinates and card track
 * one, and feeds two simulated pen samples. It then reads from the device and closes it. With no
 * devices it prints the count and stops before opening anything.
 */
package com.garrafen.examples;

import com.garrafen.proscript.Device;
import com.garrafen.proscript.DeviceManager;
import com.garrafen.proscript.InputListener;
import com.garrafen.proscript.input.ADCChannelValues;
import com.garrafen.proscript.input.ADCScanValues;
import com.garrafen.proscript.input.ButtonEvent;
import com.garrafen.proscript.input.Coordinate;
import com.garrafen.proscript.input.DebugCoordinate;
import com.garrafen.proscript.input.MagneticCardSwipe;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Lists the attached devices, opens the first, draws on it and prints the pen input it reports.
 */
public class DeviceExample {
	public static void main(String[] args) throws Exception {
		Device[] devices = DeviceManager.getAttachedDevices();
		System.out.println("Attached devices: " + devices.length);
		for (Device d : devices)
			System.out.println("  " + d + " at " + d.getPath());
		if (devices.length == 0)
			return;

		Device device = devices[0];
		device.open();
		System.out.print(device.getCapabilities());
		System.out.println("UUID: " + device.getUuidString());

		BufferedImage picture = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 40, 20);
		g.setColor(Color.BLACK);
		// A drawRect of 39 by 19 covers pixels 0 to 39 and 0 to 19, so the border lies exactly on
		// the edges of the 40x20 image.
		g.drawRect(0, 0, 39, 19);
		g.drawLine(0, 0, 39, 19);
		g.dispose();
		device.writeImage(10, 10, picture);
		System.out.println("Drew a 40x20 picture at 10,10");

		// The listener is registered before the simulated input and the read, so it is already in
		// place for any events they produce.
		device.registerInputListener(new InputListener() {
			public void recieveCoordinateEvent(Coordinate c) {
				System.out.println("Pen at " + c.getX() + "," + c.getY() + " pressure " + c.getPressure());
			}

			public void recieveMagneticStripEvent(MagneticCardSwipe swipe) {
				System.out.println("Card swiped: " + swipe.getTrackOne());
			}

			public void receiveButtonEvent(ButtonEvent e) {
			}

			public void recieveDebugCoordinateEvent(DebugCoordinate c) {
			}

			public void recieveADCScanValues(ADCScanValues v) {
			}

			public void recieveADCChannelValues(ADCChannelValues v) {
			}
		});
		device.simulatePenInput(100, 30, 512, true);
		// The second sample has pressure 0, against 512 for the first.
		device.simulatePenInput(120, 35, 0, true);
		device.read();
		device.close();
	}
}
