/*
 * Exposes the native license library as static native methods for licenses, version data and
 * device lists keyed by UUID or pid. The static initializer loads the platform library through
 * NativeLoader first, so the methods can be bound.
 */
package com.garrafen.licenses;

import com.garrafen.licenses.nativelib.NativeLoader;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseManager {

  static {
    try {
      NativeLoader.load();
    } catch (java.io.IOException ex) {
      // A load failure is only logged, so the class still initializes; its native methods then
      // throw UnsatisfiedLinkError when called.
      Logger.getLogger(LicenseManager.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  public static native List<LicenseFile> getLicenses();

  public static native List<File> getLicensePath();

  public static native String getVersion();

  public static native String getBuildDate();

  public static native void addDeviceUuid(String uuid);

  public static native void removeDeviceUuid(String uuid);

  public static native void removeAllDevices();

  public static native boolean hasDevice(String uuid);

  public static native void addDevicePid(int pid);

  public static native void removeDevicePid(int pid);

  public static native boolean hasModel(int pid);

}
