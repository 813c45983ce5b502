// Stand-in for the maker's shared common library: file helpers.
package com.talrero.sc.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FileUtil {
	private FileUtil() {
	}

	/** Writes the bytes to the file, making its folder and replacing what it held. */
	public static void write(File file, byte[] data) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		Files.write(file.toPath(), data);
	}

	public static byte[] readFully(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}
}
