/*
 * Copies a native library from the classpath into the temp directory, loads it with System.load,
 * and then deletes earlier copies that are no longer in use. Each copy gets a companion ".lock"
 * file, and the lock is removed when the JVM exits while the copy may remain. The cleanup pass
 * deletes any matching file that has no lock, which leaves the copies of running JVMs in place.
 */
package de.pellerex.rxtxrebundled;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NativeUtils {

	private NativeUtils() {
	}

	public static void loadLibraryFromJar(String path, String suffix) throws IOException {

		if (!path.startsWith("/")) {
			throw new IllegalArgumentException(
					"The path to be absolute (start with '/').");
		}

		// For "/native/libx.so", the split gives ["", "native", "libx.so"], so filename is
		// "libx.so". Splitting that at the first dot gives prefix "libx" and postfix ".so". For
		// "a.b.c" the postfix would be ".b.c".
		String[] parts = path.split("/");
		String filename = (parts.length > 1) ? parts[parts.length - 1] : null;
		String prefix = "";
		String postfix = null;

		if (filename != null) {
			parts = filename.split("\\.", 2);
			prefix = parts[0];
			postfix = (parts.length > 1) ? "." + parts[parts.length - 1] : null;
		}

		// File.createTempFile rejects prefixes shorter than 3 characters, so the check is made
		// here with a clearer message.
		if (filename == null || prefix.length() < 3) {
			throw new IllegalArgumentException(
					"The filename has to be at least 3 characters long.");
		}
		
		if(suffix!=null)
		{
			// The suffix also narrows the cleanup filter below, since libraryPrefix includes it.
			prefix += suffix;
		}

		// The name is prefix plus a generated part plus postfix, so each run writes a new file.
		File temp = File.createTempFile(prefix, postfix);
		temp.deleteOnExit();

		if (!temp.exists()) {
			throw new FileNotFoundException("File " + temp.getAbsolutePath()
					+ " does not exist.");
		}

		// Mark this copy as in use before it is written, so another run's cleanup keeps it;
		// unmarked leftovers are removed below
		final File lockFile = new File(temp.getAbsolutePath() + ".lock");
		lockFile.createNewFile();
		lockFile.deleteOnExit();

		byte[] buffer = new byte[1024];
		int readBytes;

		InputStream is = NativeUtils.class.getResourceAsStream(path);
		if (is == null) {
			throw new FileNotFoundException("File " + path
					+ " was not found inside JAR.");
		}

		OutputStream os = new FileOutputStream(temp);
		try {
			while ((readBytes = is.read(buffer)) != -1) {
				os.write(buffer, 0, readBytes);
			}
		} finally {
			os.close();
			is.close();
		}


		// Loading must follow the full copy; closing the stream in the finally block flushes the
		// last bytes before this point.
		System.load(temp.getAbsolutePath());


		final String libraryPrefix = prefix;
		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File f) {
				// Matches every file in the temp directory whose name starts with the prefix,
				// which includes this run's copy, but skips the lock files themselves.
				return f.getName().startsWith(libraryPrefix) && !f.getName().endsWith(".lock");
			}
		};

		String filesLocation = System.getProperty("java.io.tmpdir");
		File[] files = new File(filesLocation).listFiles(filter);
		for (int i = 0; i < files.length; i++) {
			// A file is kept only while its ".lock" exists. The current copy's lock was created
			// above, so it survives.
			if (!new File(files[i].getAbsolutePath() + ".lock").exists()) {
				logStdOut("deleting: " + files[i].getAbsolutePath());
				files[i].delete();
			}
		}
	}
	
	private static void logStdOut(String string) {
		// Output appears only when the system property rxtx.rebundled.debug is "true"; anything
		// else, or no property, keeps it silent.
		boolean debug = Boolean.parseBoolean(System.getProperty("rxtx.rebundled.debug", "false"));
		if (debug) {
			System.out.println(string);
		}
	}
}
