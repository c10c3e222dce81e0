/*
 * Checks that NativeLoader on aarch64 asks for the linux armhf library. The test sets os.arch and
 * points the library directory at an empty temporary folder. It then loads NativeLoader again
 * through a separate class loader, so the static setup reads the changed properties, and expects
 * the failure message to name that file.
 */
package com.garrafen.proscript.nativelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeLoaderTest {
	@Test
	void aarch64AsksForTheArmLibrary(@TempDir Path empty) throws Exception {
		String arch = System.getProperty("os.arch");
		String directory = System.getProperty("library.proscript.directory");
		System.setProperty("os.arch", "aarch64");
		// An empty folder ensures no library file is found there.
		System.setProperty("library.proscript.directory", empty.toString());
		// A loader of its own runs the class's static setup again, under the new architecture name.
		URL classes = NativeLoader.class.getProtectionDomain().getCodeSource().getLocation();
		// The null parent stops the application's already-loaded NativeLoader class from being
		// reused.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, null)) {
			Method load = loader.loadClass(NativeLoader.class.getName()).getMethod("load");
			// Reflection wraps the loader's exception, so the message comes from getCause.
			InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> load.invoke(null));
			assertEquals("Unable to find embedded library file: libscriptel-proscript-jnibindings-linux-armhf.so", e.getCause().getMessage());
		} finally {
			System.setProperty("os.arch", arch);
			System.setProperty("library.proscript.directory", directory);
		}
	}
}
