/*
 * Tests LicenseManager's static device registry and licence search path. Devices are added by UUID
 * string and by product id, then removed singly or all at once, and hasDevice and hasModel follow
 * each change. The search path is split from the license.path system property on the platform path
 * separator.
 */
package com.garrafen.licenses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class LicenseManagerTest {
  @Test
  void deviceRegistry() {
    // The registry is static, so entries persist across tests until removeAllDevices clears them.
    LicenseManager.addDeviceUuid("00112233-4455-6677-8899-aabbccddeeff");
    LicenseManager.addDeviceUuid("second");
    LicenseManager.addDevicePid(0x2a0);
    assertTrue(LicenseManager.hasDevice("00112233-4455-6677-8899-aabbccddeeff"));
    assertTrue(LicenseManager.hasModel(0x2a0));
    assertFalse(LicenseManager.hasModel(0x2a1));

    // Removing one UUID leaves the other registered.
    LicenseManager.removeDeviceUuid("00112233-4455-6677-8899-aabbccddeeff");
    LicenseManager.removeDevicePid(0x2a0);
    assertFalse(LicenseManager.hasDevice("00112233-4455-6677-8899-aabbccddeeff"));
    assertFalse(LicenseManager.hasModel(0x2a0));
    assertTrue(LicenseManager.hasDevice("second"));

    LicenseManager.addDevicePid(7);
    LicenseManager.removeAllDevices();
    assertFalse(LicenseManager.hasDevice("second"));
    assertFalse(LicenseManager.hasModel(7));
  }

  @Test
  void searchPath() {
    System.setProperty("license.path", "/opt/licenses" + File.pathSeparator + "/home/user/licenses");
    try {
      assertEquals(Arrays.asList(new File("/opt/licenses"), new File("/home/user/licenses")), LicenseManager.getLicensePath());
    } finally {
      // Clearing the property matters because an unset license.path must give an empty path list.
      System.clearProperty("license.path");
    }
    assertTrue(LicenseManager.getLicensePath().isEmpty());
  }
}
