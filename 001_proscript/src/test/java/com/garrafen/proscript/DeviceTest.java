/*
 * Exercises DeviceManager and Device as a program would. Each test writes a device description
 * file into the directory, looks the device up by its path, and opens it. It then checks what the
 * device reports back: display contents, resources, firmware progress, input events and stored
 * calibration. The directory is emptied once before all tests, and the files a test creates are
 * deleted after it. All tests share the static DeviceManager state, so device listeners are
 * registered and unregistered inside the test that needs them.
 */
package com.garrafen.proscript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrafen.proscript.cardswipe.FinancialCard;
import com.garrafen.proscript.cardswipe.FinancialCardIssuer;
import com.garrafen.proscript.input.ADCChannelValues;
import com.garrafen.proscript.input.ADCScanValues;
import com.garrafen.proscript.input.ButtonEvent;
import com.garrafen.proscript.input.Coordinate;
import com.garrafen.proscript.input.DebugCoordinate;
import com.garrafen.proscript.input.MagneticCardSwipe;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The device jobs, through DeviceManager and Device as a program uses them, on devices simulated
 * by the driver stand-in from files in the directory of the property proscript.devices.
 */
class DeviceTest {
	/**
	 * The directory must be given as a system property; Paths.get throws on a null value, so the
	 * class cannot load without it.
	 */
	static final Path DIR = Paths.get(System.getProperty("proscript.devices"));
	/**
	 * Holds the files attached by the current test, so that detachDevices can remove them
	 * afterwards.
	 */
	final List<Path> files = new ArrayList<>();

	@BeforeAll
	static void emptyDeviceDirectory() throws IOException {
		Files.createDirectories(DIR);
		// Files left over from an earlier run would appear as extra attached devices, which would
		// break the count in discoversOneDevicePerFile.
		for (File f : DIR.toFile().listFiles())
			Files.delete(f.toPath());
	}

	@AfterEach
	void detachDevices() throws IOException {
		// Uses deleteIfExists because a test may already have deleted its own file, as the
		// hot-plug and open-and-attached tests do.
		for (Path f : files)
			Files.deleteIfExists(f);
	}

	/** Attaches a 240x64 device of the given display depth, with the given input lines. */
	Path attach(String name, int depth, String... input) throws IOException {
		// Every device gets the same vendor and product ids, display size and uuid; only the model
		// name and the serial depend on the name. Extra lines are appended after these defaults,
		// and the firmware test relies on a later product line taking effect.
		List<String> lines = new ArrayList<>(Arrays.asList("vendor=7a", "product=2a0", "model=Pad " + name, "manufacturer=Garrafen",
				"width=240", "height=64", "depth=" + depth, "serial=SN-" + name, "uuid=00112233445566778899aabbccddeeff"));
		lines.addAll(Arrays.asList(input));
		Path f = DIR.resolve(name);
		// Written under a hidden name first, so that the hot-plug poll never sees a half-written file.
		Files.move(Files.write(DIR.resolve("." + name), lines), f, StandardCopyOption.ATOMIC_MOVE);
		files.add(f);
		// The real path is returned because find compares it as a string against Device.getPath().
		return f.toRealPath();
	}

	static Device find(Path path) throws IOException {
		// Matches on the path string, so the caller must pass the form of path the manager
		// reports. A device that is not listed fails the test instead of returning null.
		for (Device d : DeviceManager.getAttachedDevices())
			if (d.getPath().equals(path.toString()))
				return d;
		throw new AssertionError("not attached: " + path);
	}

	/**
	 * Attaches, finds and opens a device in one step, for tests that need a ready device.
	 */
	Device open(String name, int depth, String... input) throws IOException {
		Device d = find(attach(name, depth, input));
		d.open();
		return d;
	}

	static InputStream ascii(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	void discoversOneDevicePerFile() throws IOException {
		attach("one", 1);
		attach("two", 24);
		Device[] devices = DeviceManager.getAttachedDevices();
		assertEquals(2, devices.length);
		// Devices are expected in attach order. The text is manufacturer and model, followed by
		// the vendor and product ids as four hex digits each: 0x7a and 0x2a0 become 007a:02a0.
		assertEquals("Garrafen Pad one (007a:02a0)", devices[0].toString());
		assertEquals("Garrafen Pad two (007a:02a0)", devices[1].toString());
		assertEquals(0x7a, devices[1].getVendorId());
	}

	/**
	 * Records only notifications whose path ends with the given name, so devices from other tests
	 * in the same directory are ignored.
	 */
	static DeviceNotificationListener recorder(BlockingQueue<String> events, String name) {
		return new DeviceNotificationListener() {
			public void receiveDeviceAttachedNotification(String path, Device device) {
				if (path.endsWith(name))
					events.add("attached " + device);
			}

			public void receiveDeviceDetachedNotification(String path, Device device) {
				if (path.endsWith(name))
					events.add("detached " + device);
			}
		};
	}

	@Test
	void hotPlugNotifiesAttachThenDetach() throws Exception {
		// Uses two queues: events for the listener held for the whole test, and cached for a
		// listener registered late.
		BlockingQueue<String> events = new LinkedBlockingQueue<>(), cached = new LinkedBlockingQueue<>();
		DeviceNotificationListener listener = recorder(events, "hotplug");
		DeviceManager.registerDeviceListener(listener);
		try {
			Path f = attach("hotplug", 1);
			// Hot-plug is noticed asynchronously, so the test waits up to five seconds for each
			// notification.
			assertEquals("attached Garrafen Pad hotplug (007a:02a0)", events.poll(5, TimeUnit.SECONDS));
			DeviceNotificationListener late = recorder(cached, "hotplug");
			// Registering with true replays the attach of the device already present, so cached
			// holds its event as soon as the call returns, with no waiting.
			DeviceManager.registerDeviceListener(late, true);
			DeviceManager.unregisterDeviceListener(late);
			assertEquals("attached Garrafen Pad hotplug (007a:02a0)", cached.poll());
			Files.delete(f);
			assertEquals("detached Garrafen Pad hotplug (007a:02a0)", events.poll(5, TimeUnit.SECONDS));
			// The late listener was unregistered before the file was deleted, so it must not hear
			// of the detach.
			assertTrue(cached.isEmpty());
		} finally {
			// Unregistering in finally keeps a failed assertion from leaving this listener
			// receiving events during later tests.
			DeviceManager.unregisterDeviceListener(listener);
		}
	}

	@Test
	void libraryAndWrapperVersions() {
		assertNull(DeviceManager.getInitialErrorMessage());
		// The full library version string is the major, minor and release numbers joined with
		// dots.
		assertEquals(DeviceManager.getLibraryVersionMajor() + "." + DeviceManager.getLibraryVersionMinor() + "."
				+ DeviceManager.getLibraryVersionRelease(), DeviceManager.getLibraryVersion());
		Date built = DeviceManager.getLibraryBuildDate();
		assertEquals(0, built.getTime() % 1000, "parsed from the library's string, not the fallback to now");
		assertTrue(built.before(new Date()));
		assertEquals("2.0.98", DeviceManager.getWrapperVersion());
		assertEquals(Instant.parse("2018-11-16T20:25:44Z"), DeviceManager.getWrapperBuildDate().toInstant());
	}

	@Test
	void capabilitiesAndUuid() throws IOException {
		Device d = open("caps", 4);
		Capabilities c = d.getCapabilities();
		assertEquals(4, c.getColorDepth());
		assertEquals(240, c.getDisplayWidth());
		assertEquals(64, c.getDisplayHeight());
		assertEquals(240, c.getCoordinateXMax());
		// The 32 hex digits of the uuid line come back in the hyphenated 8-4-4-4-12 form.
		assertEquals("00112233-4455-6677-8899-aabbccddeeff", d.getUuidString());
		assertEquals("SN-caps", d.getSerialNumber());
	}

	@Test
	void writeImageIsReadBackAtEachDepth() throws IOException {
		// Each pixel gets a colour from its position (red 8 per column up to 232, green 6 per row
		// up to 234, blue fixed), so any misplaced pixel fails the comparison.
		BufferedImage color = new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 30; x++)
			for (int y = 0; y < 40; y++)
				color.setRGB(x, y, (x * 8) << 16 | (y * 6) << 8 | 0x40);
		Device d24 = open("color", 24);
		// The 30-wide image at x 210 ends exactly at the right edge, 240, and the 40-high image at
		// y 24 ends exactly at the bottom, 64.
		d24.writeImage(210, 24, color);
		BufferedImage shown = d24.getDisplayContents();
		for (int x = 0; x < 30; x++)
			for (int y = 0; y < 40; y++)
				assertEquals(color.getRGB(x, y), shown.getRGB(210 + x, 24 + y));
		// The white pixel just left of the image shows the write touched only its own rectangle.
		assertEquals(0xFFFFFFFF, shown.getRGB(209, 24));

		// The image has three bands: the left third alternates black and white rows by y % 2, the
		// middle third is grey 0x808080, and the right third is white.
		BufferedImage bands = new BufferedImage(240, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 240; x++)
			for (int y = 0; y < 64; y++)
				bands.setRGB(x, y, x < 80 ? 0xFFFFFF * (y % 2) : x < 160 ? 0x808080 : 0xFFFFFF);
		Device d4 = open("gray", 4);
		d4.writeImage(0, 0, bands);
		shown = d4.getDisplayContents();
		assertEquals(0xFF000000, shown.getRGB(79, 62));
		assertEquals(0xFFFFFFFF, shown.getRGB(79, 63));
		// 0x80 is 128. With 16 grey levels in steps of 0x11 (17), 128 / 17 is about 7.5 and rounds
		// to level 8, which is 0x88.
		assertEquals(0xFF888888, shown.getRGB(80, 0));
		assertEquals(0xFF888888, shown.getRGB(159, 31));
		assertEquals(0xFFFFFFFF, shown.getRGB(239, 63));
		// Writing the 63-row strip one row lower shifts the rows by one. Display row 2 at x 33 now
		// shows source row 1, which is white.
		d4.writeImage(0, 1, bands.getSubimage(0, 0, 240, 63));
		assertEquals(0xFFFFFFFF, d4.getDisplayContents().getRGB(33, 2), "an odd height keeps each strip on its own pixels");

		// A black 10x3 image with white only at two opposite corners.
		BufferedImage mark = new BufferedImage(10, 3, BufferedImage.TYPE_INT_RGB);
		mark.setRGB(0, 0, 0xFFFFFF);
		mark.setRGB(9, 2, 0xFFFFFF);
		Device d1 = open("mono", 1);
		d1.writeImage(5, 5, mark);
		shown = d1.getDisplayContents();
		// Written at (5, 5), the corners land on (5, 5) and (14, 7). The pixels (6, 5) and (13, 7)
		// next to them stay black, and (15, 7), just outside the image, shows the white
		// background.
		assertEquals(0xFFFFFFFF, shown.getRGB(5, 5));
		assertEquals(0xFF000000, shown.getRGB(6, 5));
		assertEquals(0xFF000000, shown.getRGB(13, 7));
		assertEquals(0xFFFFFFFF, shown.getRGB(14, 7));
		assertEquals(0xFFFFFFFF, shown.getRGB(15, 7));
	}

	@Test
	void imagesOutsideTheDisplayAreRefused() throws IOException {
		Device d = open("bounds", 1);
		BufferedImage img = new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB);
		// Here 200 + 40 = 240 and 54 + 10 = 64 fit exactly, so this write succeeds. Moving one
		// pixel right or down, or using a negative x, is refused with an IOException.
		d.writeImage(200, 54, img);
		assertThrows(IOException.class, () -> d.writeImage(201, 0, img));
		assertThrows(IOException.class, () -> d.writeImage(0, 55, img));
		assertThrows(IOException.class, () -> d.writeImage(-1, 0, img));
	}

	@Test
	void setResourceReducesAGraphicToTheDeviceDepth() throws IOException {
		// A new ARGB image is transparent everywhere except the two opaque pixels set here.
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, 0xFFFF0000);
		img.setRGB(1, 0, 0xFF0000FF);
		Device d4 = open("resource", 4);
		ResourceGraphic r = new ResourceGraphic(3, img);
		d4.setResource(r);
		// setResource replaces the graphic held inside r, so r now shows the reduced 4-bit image.
		assertEquals(4, r.getGraphic().getColorModel().getPixelSize());
		assertEquals(0xFFFF0000, r.getGraphic().getRGB(0, 0));
		assertEquals(0xFF0000FF, r.getGraphic().getRGB(1, 0));
		assertEquals(0xFFFFFFFF, r.getGraphic().getRGB(2, 0), "transparent becomes white");
		// Selecting index 3 makes getResource return the very object that was set, and deleting
		// that index makes it return null.
		d4.setResourceIndex(3);
		assertSame(r, d4.getResource());
		d4.deleteResource(3);
		assertNull(d4.getResource());

		ResourceGraphic bw = new ResourceGraphic(0, img);
		// At depth 1 the same image is reduced to one bit per pixel.
		open("resource-bw", 1).setResource(bw);
		assertEquals(1, bw.getGraphic().getColorModel().getPixelSize());
	}

	@Test
	void firmwareUpdateFromMotAndFw() throws IOException {
		Device d = open("firmware", 1);
		// The 64-byte table turned into S-records is written as two pages. Progress is 0.0 before
		// any page, 0.5 after the first and 1.0 after the second.
		String srec = ErrorCorrectionTableTest.toSrecord(ErrorCorrectionTableTest.validTable(64));
		List<Object> progress = new ArrayList<>();
		FirmwareListener listener = new FirmwareListener() {
			public void receiveFirmwareUpdateNotification(double p) {
				progress.add(p);
			}

			public void receiveFirmwareUpdateComplete() {
				progress.add("complete");
			}
		};
		d.updateFirmwareFromMot(ascii(srec), listener);
		assertEquals(Arrays.asList(0.0, 0.5, 1.0, "complete"), progress);
		progress.clear();
		// A model line for 2a0 matches this device. A second model line widens the same
		// restriction rather than adding one the device must also meet.
		d.updateFirmwareFromFw(ascii("model 2a0\n" + srec), listener);
		assertEquals(Arrays.asList(0.0, 0.5, 1.0, "complete"), progress);
		progress.clear();
		d.updateFirmwareFromFw(ascii("model 2a0\nmodel 2b0\n" + srec), listener);
		assertEquals(Arrays.asList(0.0, 0.5, 1.0, "complete"), progress);
		progress.clear();
		// The product=2c0 line gives this device a product id that neither model line names, so
		// the update is refused before any progress is reported.
		Device other = open("firmware-2c0", 1, "product=2c0");
		IOException e = assertThrows(IOException.class, () -> other.updateFirmwareFromFw(ascii("model 2a0\nmodel 2b0\n" + srec), listener));
		assertEquals("Firmware is not compatible with this device.", e.getMessage());
		assertTrue(progress.isEmpty());
	}

	/**
	 * Records coordinates as "x,y,pressure" strings and swipes as objects, in arrival order; all
	 * other event kinds are ignored.
	 */
	static class InputRecorder implements InputListener {
		final List<Object> events = new ArrayList<>();

		public void recieveCoordinateEvent(Coordinate c) {
			events.add(c.getX() + "," + c.getY() + "," + c.getPressure());
		}

		public void recieveMagneticStripEvent(MagneticCardSwipe swipe) {
			events.add(swipe);
		}

		public void receiveButtonEvent(ButtonEvent e) {
		}

		public void recieveDebugCoordinateEvent(DebugCoordinate c) {
		}

		public void recieveADCScanValues(ADCScanValues v) {
		}

		public void recieveADCChannelValues(ADCChannelValues v) {
		}
	}

	@Test
	void penAndSwipeInputReachTheListener() throws IOException {
		// The device file holds one pen line and one swipe line. The swipe gives two tracks, each
		// ended by |, and no third track.
		Device d = open("input", 1, "pen 10 20 300",
				"swipe %B4111111111111111^DOE/JOHN^2512101123400000000?|;4111111111111111=25121011234?|");
		InputRecorder recorder = new InputRecorder();
		d.registerInputListener(recorder);
		// read delivers the file's input first and then these simulated points, which makes four
		// events in all.
		d.simulatePenInput(5, 6, 0, true);
		d.simulatePenInput(7, 8, 9, true);
		d.read();
		assertEquals(4, recorder.events.size());
		assertEquals("10,20,300", recorder.events.get(0));
		MagneticCardSwipe swipe = (MagneticCardSwipe)recorder.events.get(1);
		assertFalse(swipe.isTrackThreeValid());
		FinancialCard card = swipe.parseFinancialCard();
		assertEquals(FinancialCardIssuer.VISA, card.getIssuer());
		assertEquals("DOE/JOHN", card.getTrackOne().getName());
		assertEquals(Arrays.asList("5,6,0", "7,8,9"), recorder.events.subList(2, 4));
		// isButtonDown follows the last point delivered: down after the simulated points, and up
		// after a file point with pressure 0.
		assertTrue(d.isButtonDown());

		recorder.events.clear();
		// A second read delivers nothing new; only lines appended to the file afterwards come
		// through.
		d.read();
		assertTrue(recorder.events.isEmpty(), "input is delivered once");
		Files.write(DIR.resolve("input"), Arrays.asList("pen 1 2 0"), StandardOpenOption.APPEND);
		d.read();
		assertEquals(Arrays.asList("1,2,0"), recorder.events);
		assertFalse(d.isButtonDown());
	}

	@Test
	void calibrationAndErrorCorrectionTableAreStored() throws IOException {
		Device d = open("stored", 1);
		// A fresh device returns an empty table, not null.
		assertEquals(0, d.getErrorCorrectionTable().length);
		byte[] table = ErrorCorrectionTableTest.validTable(32);
		d.setErrorCorrectionTable(table);
		CalibrationData calibration = new CalibrationData(CalibrationDataTest.JSON);
		d.setCalibrationData(calibration);
		// This is changed after setCalibrationData, yet the data read back still matches the
		// original JSON, so the device keeps the values as they were when set.
		calibration.setRotationScale(1);
		// Closing and reopening shows that both the calibration and the table stay with the
		// device, not only with the open handle.
		d.close();
		d.open();
		// assertEquals compares byte arrays by identity, so both sides are wrapped in
		// ErrorCorrectionTable before comparing.
		assertEquals(new ErrorCorrectionTable(table), new ErrorCorrectionTable(d.getErrorCorrectionTable()));
		assertEquals(new CalibrationData(CalibrationDataTest.JSON).getJSONCalibrationBlob(), d.getCalibrationData().getJSONCalibrationBlob());
	}

	@Test
	void aDeviceMustBeOpenAndAttached() throws IOException {
		Path f = attach("closed", 1);
		Device d = find(f);
		// A device that has been found starts out closed, and calls that need an open device throw
		// IOException.
		assertFalse(d.isOpen());
		assertThrows(IOException.class, d::getCapabilities);
		assertThrows(IOException.class, d::read);
		d.open();
		assertTrue(d.isOpen());
		d.close();
		assertThrows(IOException.class, d::getUuid);
		Files.delete(f);
		// Once its file is deleted, the device can no longer be opened.
		assertThrows(IOException.class, d::open);
	}
}
