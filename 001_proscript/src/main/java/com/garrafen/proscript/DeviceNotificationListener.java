package com.garrafen.proscript;

/**
 * Receives hotplug notifications; register it with {@link DeviceManager#registerDeviceListener}.
 * The device is null when its path is not in the current device list.
 */
public interface DeviceNotificationListener {
	void receiveDeviceAttachedNotification(String path, Device device);

	void receiveDeviceDetachedNotification(String path, Device device);
}
