package com.garrafen.proscript;

import com.garrafen.proscript.nativelib.NativeLoader;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Device manager class responsible for the access and monitoring of ProScript
 * devices.
 *
 * <p>All operations are provided as static methods that perform system-wide
 * device operations.
 *
 * @see Device
 */
public final class DeviceManager {
	/**
	 * Lines logged here come from static initialization and from hotplug callbacks.
	 */
	private static final Logger LOGGER = Logger.getLogger(DeviceManager.class.getName());

	private static final int WRAPPER_VERSION_MAJOR = 2;
	private static final int WRAPPER_VERSION_MINOR = 0;
	private static final int WRAPPER_VERSION_RELEASE = 98;
	private static final String WRAPPER_BUILD_DATE = "2018-11-16 15:25:44-0500";

	/**
	 * These codes must match the type values the native side passes to pushDeviceNotification.
	 */
	private static final int DEVICE_ADDED = 0;
	private static final int DEVICE_REMOVED = 1;

	private static final List<DeviceNotificationListener> LISTENERS = new ArrayList<>();
	private static Device[] deviceList = new Device[0];

	private static String nativeInitErrorMessage = null;

	static {
		// The order matters: the native library must be loaded before init(), and init() must run
		// before enumeration. Only IOException is caught. On failure, its message is kept for
		// getInitialErrorMessage and deviceList stays empty.
		try {
			NativeLoader.load();
			init();
			deviceList = getAttachedDevices();
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "There was a problem loading native libraries for the ProScript library.", e);
			nativeInitErrorMessage = e.getMessage();
		}
	}

	/**
	 * There is no reason to instantiate the device manager.
	 */
	private DeviceManager() {
	}

	/**
	 * Returns error message that occurred upon performing native libraries
	 * initialization.
	 *
	 * @return Initialization error message
	 */
	public static String getInitialErrorMessage() {
		return nativeInitErrorMessage;
	}

	/**
	 * Enumerates devices currently attached to the host system.
	 * 
	 * <p>This call retrieves a list of all attached devices at the time of the call.
	 * This list will be potentially outdated relative to the state of the world at
	 * the time of this call's return. If you need to be made aware of devices as
	 * they are attached and detached, register a {@link DeviceNotificationListener}
	 * to receive hotplug event notifications as devices are plugged and unplugged
	 * from the system.
	 * 
	 * @return Array of device objects representing currently attached devices
	 * @throws IOException If the devices could not be enumerated
	 */
	public static native Device[] getAttachedDevices() throws IOException;

	/**
	 * Registers interest in device hotplug events with the specified listener.
	 *
	 * @param listener Device notification listener
	 */
	public static void registerDeviceListener(DeviceNotificationListener listener) {
		registerDeviceListener(listener, false);
	}

	/**
	 * Registers interest in device hotplug events with the specified listener. If
	 * sendCached is set to true, the listener will receive a "Device Added"
	 * callback for every already-connected device.
	 *
	 * @param listener   Device notification listener
	 * @param sendCached Whether or not to cause the listener to receive an event for
	 *                   already-connected devices
	 */
	public static void registerDeviceListener(DeviceNotificationListener listener, boolean sendCached) {
		// The listener is added and the cached devices are replayed under one lock, so a hotplug
		// notification cannot reach this listener between the two. The replay uses whatever
		// deviceList holds at this moment.
		synchronized (LISTENERS) {
			LISTENERS.add(listener);
			if (sendCached) {
				for (Device d : deviceList)
					listener.receiveDeviceAttachedNotification(d.getPath(), d);
			}
		}
	}

	/**
	 * Unregisters device hotplug event listener.
	 *
	 * @param listener Device notification listener
	 */
	public static void unregisterDeviceListener(DeviceNotificationListener listener) {
		synchronized (LISTENERS) {
			LISTENERS.remove(listener);
		}
	}

	/**
	 * Called by native code to notify interested listeners of device changes.
	 *
	 * @param type Device notification type (DEVICE_ADDED or DEVICE_REMOVED)
	 * @param path Path reference to device
	 */
	private static void pushDeviceNotification(int type, String path) {
		// On attach, the list is refreshed before the lookup so the new device can be found. If
		// enumeration fails, the old list is kept and the lookup may yield null.
		if (type == DEVICE_ADDED) {
			try {
				deviceList = getAttachedDevices();
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "There was a problem enumerating devices for hotplug notification.", e);
			}
		}

		// d is null when the path is not in the current list. Listeners must accept a null device.
		Device d = lookupDevice(path);

		// Callbacks run while holding the listener lock, so registration and unregistration from
		// other threads wait until every listener has returned.
		synchronized (LISTENERS) {
			for (DeviceNotificationListener l : LISTENERS) {
				if (type == DEVICE_ADDED)
					l.receiveDeviceAttachedNotification(path, d);
				else
					l.receiveDeviceDetachedNotification(path, d);
			}
		}

		// On detach, the list is refreshed only after listeners are told, so the lookup above can
		// still find the device that was removed.
		if (type == DEVICE_REMOVED) {
			try {
				deviceList = getAttachedDevices();
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "There was a problem enumerating devices for hotplug notification.", e);
			}
		}
	}

	/**
	 * Looks up a device within the enumerated list using the specified path.
	 *
	 * @param path Path reference to device
	 * @return Device if the device was present within the device list, otherwise null
	 */
	private static Device lookupDevice(String path) {
		for (Device d : deviceList) {
			String devPath = d.getPath();
			// Paths match case-insensitively, and the first match wins.
			if (devPath.equalsIgnoreCase(path))
				return d;
		}

		return null;
	}

	/**
	 * Initializes the native side of the device manager.
	 */
	private static native void init();

	/**
	 * Returns currently loaded ProScript wrapper version (major.minor.release).
	 * 
	 * @return Version string
	 */
	public static String getWrapperVersion() {
		// For example, 2, 0 and 98 give "2.0.98".
		return WRAPPER_VERSION_MAJOR + "." + WRAPPER_VERSION_MINOR + "." + WRAPPER_VERSION_RELEASE;
	}

	/**
	 * Returns ProScript wrapper version number - major revision.
	 * 
	 * @return Major version number
	 */
	public static int getWrapperVersionMajor() {
		return WRAPPER_VERSION_MAJOR;
	}

	/**
	 * Returns ProScript wrapper version number - minor revision.
	 * 
	 * @return Minor version number
	 */
	public static int getWrapperVersionMinor() {
		return WRAPPER_VERSION_MINOR;
	}

	/**
	 * Returns ProScript wrapper version number - patch version number.
	 * 
	 * @return Patch version number
	 */
	public static int getWrapperVersionRelease() {
		return WRAPPER_VERSION_RELEASE;
	}
	
	/**
	 * Returns currently loaded ProScript wrapper build date.
	 * 
	 * @return Build date
	 */
	public static Date getWrapperBuildDate() {
		// An empty constant or a parse failure both yield the current time, so a fallback cannot
		// be told apart from a real date.
		if (WRAPPER_BUILD_DATE.isEmpty())
			return new Date();
		
		// A new formatter is made per call because SimpleDateFormat is not thread-safe. Z takes an
		// RFC 822 offset, so "-0500" means five hours behind UTC.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
		try {
			return fmt.parse(WRAPPER_BUILD_DATE);
		} catch (ParseException e) {
			return new Date();
		}
	}

	/**
	 * Returns currently loaded ProScript library version (examples: 1.0 and 1.0.3).
	 * 
	 * @return Version string
	 */
	public static native String getLibraryVersion();

	/**
	 * Returns ProScript library version number - major revision.
	 * 
	 * @return Major version number
	 */
	public static native int getLibraryVersionMajor();

	/**
	 * Returns ProScript library version number - minor revision.
	 * 
	 * @return Minor version number
	 */
	public static native int getLibraryVersionMinor();

	/**
	 * Returns ProScript library version number - patch version number.
	 * 
	 * @return Patch version number
	 */
	public static native int getLibraryVersionRelease();

	/**
	 * Returns build date of currently loaded ProScript library.
	 * 
	 * @return Build date string
	 */
	private static native String getLibraryBuildDateString();
	
	/**
	 * Returns build date of currently loaded ProScript library.
	 * 
	 * @return Build date
	 */
	public static Date getLibraryBuildDate() {
		// The native string goes through the same fallback: empty or unparseable input returns the
		// current time.
		String buildDate = getLibraryBuildDateString();
		if (buildDate.isEmpty())
			return new Date();
		
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
		try {
			return fmt.parse(buildDate);
		} catch (ParseException e) {
			return new Date();
		}
	}
}
