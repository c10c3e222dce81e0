/*
 * Extracts platform-specific native libraries bundled as class resources into a directory on disk
 * and loads them into the JVM. A static initializer reads the os.name and os.arch properties once,
 * when the class loads, and sets a name segment, a file extension and a skip flag. load() builds
 * file names from those values, copies each library that is not already on disk out of the
 * resources, registers it for deletion at exit and passes its absolute path to System.load. The
 * core library is handled only on Windows, while the JNI bindings library is handled on every
 * platform.
 */
package com.garrafen.proscript.nativelib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

public class NativeLoader
{
    private static final Logger LOGGER = Logger.getLogger(NativeLoader.class.getName());
    /**
     * Set once by the static initializer; together with ARCHITECTURE and DYNLIB_EXT it forms the
     * suffix of both library file names.
     */
    private static String OS_NAME;
    private static String DYNLIB_EXT;
    private static String ARCHITECTURE;
    /**
     * True on every platform except Windows, in which case load() never extracts or loads the core
     * library and handles only the JNI bindings.
     */
    private static boolean SKIP_NATIVE;
    private static final String PROSCRIPT_NAME = "libscriptel-proscript";
    private static final String JNIBINDINGS_NAME = "libscriptel-proscript-jnibindings";

    static
    {
        // "win" is tested before "mac" and "nux", so the first match wins, and any name matching
        // none of them still gets the .so extension.
        String os = System.getProperty("os.name").toLowerCase();

        if (os.contains("win"))
        {
            OS_NAME = "windows";
            DYNLIB_EXT = ".dll";
            SKIP_NATIVE = false;
        }
        else if (os.contains("mac"))
        {
            OS_NAME = "mac";
            DYNLIB_EXT = ".dylib";
            SKIP_NATIVE = true;
        }
        else if(os.contains("nux"))
        {
            OS_NAME = "linux";
            DYNLIB_EXT = ".so";
            SKIP_NATIVE = true;
        }
        else
        {
            OS_NAME = "unknown";
            DYNLIB_EXT = ".so";
            SKIP_NATIVE = true;
        }

        // ARM is tested before "64", so any arch name containing "arm" or "aarch64" maps to armhf,
        // even a 64-bit one.
        String arch = System.getProperty("os.arch").toLowerCase();
        if (arch.contains("arm") || arch.contains("aarch64"))
        {
            ARCHITECTURE = "armhf";
        }
        else if (System.getProperty("os.arch").contains("64"))
        {
            ARCHITECTURE = "x64";
        }
        else
        {
            ARCHITECTURE = "x32";
        }
    }

    public static void load() throws IOException
    {
        // For Windows on amd64 this gives "libscriptel-proscript-windows-x64.dll".
        String libName = PROSCRIPT_NAME + "-" + OS_NAME + "-" + ARCHITECTURE + DYNLIB_EXT;
        String jniName = JNIBINDINGS_NAME + "-" + OS_NAME + "-" + ARCHITECTURE + DYNLIB_EXT;
        // An explicit directory can be given instead of a fresh temporary one
        String override = System.getProperty("library.proscript.directory");
        File tempDir;

        if (override != null)
        {
            tempDir = new File(override);
        }
        else
        {
            tempDir = createTemporaryDirectory();
        }

        // Files registered later are deleted first at exit, so the libraries registered below go
        // before this directory, which can only be deleted once it is empty.
        tempDir.deleteOnExit();

        if (!SKIP_NATIVE)
        {
            File libFile = new File(tempDir + System.getProperty("file.separator") + libName);

            // An existing file with this name is loaded as it is, without checking its content,
            // which also applies to files already present in an override directory.
            if (!libFile.exists())
            {
                // The resource name has no leading slash, so it resolves inside this class's
                // package. Both streams are closed before the catch block runs, so the delete
                // there acts on a closed file.
                try (InputStream in = NativeLoader.class.getResourceAsStream(libName); OutputStream out = new FileOutputStream(libFile))
                {
                    if (in == null)
                    {
                        throw new IOException("Unable to find embedded library file: " + libName);
                    }

                    byte[] buffer = new byte[2048];
                    int count;

                    // read returns -1 only at end of stream; a zero-length read just writes
                    // nothing.
                    while ((count = in.read(buffer)) >= 0)
                    {
                        out.write(buffer, 0, count);
                    }

                    libFile.deleteOnExit();
                }
                catch (IOException e)
                {
                    // A missing resource or a broken copy must not leave a file that later runs would reuse.
                    libFile.delete();
                    throw e;
                }
            }

            // System.load needs an absolute path, hence getAbsolutePath rather than the relative
            // form.
            System.load(libFile.getAbsolutePath());
        }

        File jniFile = new File(tempDir + System.getProperty("file.separator") + jniName);

        if (!jniFile.exists())
        {
            try (InputStream in = NativeLoader.class.getResourceAsStream(jniName); OutputStream out = new FileOutputStream(jniFile))
            {
                if (in == null)
                {
                    throw new IOException("Unable to find embedded library file: " + jniName);
                }

                byte[] buffer = new byte[2048];
                int count;

                while ((count = in.read(buffer)) >= 0)
                {
                    out.write(buffer, 0, count);
                }

                jniFile.deleteOnExit();
            }
            catch (IOException e)
            {
                // A missing resource or a broken copy must not leave a file that later runs would reuse.
                jniFile.delete();
                throw e;
            }
        }

        System.load(jniFile.getAbsolutePath());
    }

    /**
     * Reserves a unique path by letting createTempFile make an empty file, then deletes that file
     * and creates a directory under the same path; the millisecond timestamp only serves as the
     * name suffix.
     */
    private static File createTemporaryDirectory() throws IOException
    {
        File tmp = File.createTempFile("proscriptjni", Long.toString(System.currentTimeMillis()));

        if (!tmp.delete())
        {
            throw new IOException("Couldn't create temporary file at: " + tmp.getAbsolutePath());
        }

        if (!tmp.mkdir())
        {
            throw new IOException("Couldn't create temporary directory at: " + tmp.getAbsolutePath());
        }

        return tmp;
    }
}
