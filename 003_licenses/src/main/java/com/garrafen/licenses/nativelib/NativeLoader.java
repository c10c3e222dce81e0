/*
 * Picks, unpacks and loads the native license library for the running platform. The static
 * initializer derives the OS tag, extension and bitness once. load() builds the file name from
 * them and uses the library.licenselib.directory property or a fresh temporary directory. It
 * copies the bundled resource there only when no such file exists, then passes the absolute path
 * to System.load.
 */
package com.garrafen.licenses.nativelib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NativeLoader {
  private static String OS_NAME;
  private static String DYNLIB_EXT;
  private static String ARCHITECTURE;
  private static final String LIBRARY_NAME = "liblicense";

  static {
    final String os = System.getProperty("os.name").toLowerCase();
    if (os.contains("win")) {
      OS_NAME = "windows";
      DYNLIB_EXT = ".dll";
    } else if (os.contains("mac")) {
      OS_NAME = "mac";
      DYNLIB_EXT = ".dylib";
    } else if (os.contains("nux")) {
      OS_NAME = "linux";
      DYNLIB_EXT = ".so";
    } else {
      OS_NAME = "unknown";
      DYNLIB_EXT = ".so";
    }
    // Any arch containing 64, such as amd64, counts as 64-bit; all others as 32.
    if (System.getProperty("os.arch").contains("64")) {
      ARCHITECTURE = "64";
    } else {
      ARCHITECTURE = "32";
    }
  }

  public static void load() throws IOException {
    // On 64-bit Linux this gives liblicense-linux-x64.so.
    final String fileName = LIBRARY_NAME + '-' + OS_NAME + "-x" + ARCHITECTURE + DYNLIB_EXT;

    final String libPath = System.getProperty("library.licenselib.directory");
    final File temporaryDir = libPath != null ? new File(libPath) : createTemporaryDirectory();
    final File temporaryFile = new File(temporaryDir + System.getProperty("file.separator") + fileName);

    if (!temporaryFile.exists()) {
      try (InputStream is = NativeLoader.class.getResourceAsStream(fileName); OutputStream os = new FileOutputStream(temporaryFile)) {
        // Lookup is relative to this class's package.
        if (is == null) {
          throw new FileNotFoundException("Could not find file: " + fileName);
        } else {
          final byte[] buffer = new byte[2048];
          int readBytes;
          while ((readBytes = is.read(buffer)) >= 0) {
            os.write(buffer, 0, readBytes);
          }
          temporaryFile.deleteOnExit();
        }
      }
    }

    System.load(temporaryFile.getAbsolutePath());
  }

  private static File createTemporaryDirectory() throws IOException {
    final File temp = File.createTempFile("scriptellicensejni", System.currentTimeMillis() + "");
    // createTempFile reserves a unique name; deleting it frees that name for the directory.
    if (!temp.delete()) {
      throw new IOException("Couldn't create temporary file at: " + temp.getAbsolutePath());
    }
    if (!temp.mkdir()) {
      throw new IOException("Couldn't create temporary directory at: " + temp.getAbsolutePath());
    }
    // Registered before the library file, so on exit the file is deleted first, since deletions
    // run in reverse order.
    temp.deleteOnExit();
    return temp;
  }
}
