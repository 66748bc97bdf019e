/*
 * Checks whether a directory holds the game's two required files, each as a readable regular file.
 * firstComplete and anyMissingUv apply these checks across several candidate directories, and a
 * null directory fails every check.
 */
package com.valriria;

import java.io.File;

final class GameFiles {
	static final String DLL = "prototypeenginef.dll";
	static final String UV = "proto_uv.dat";

	private GameFiles() {
	}

	static boolean isComplete(File directory) {
		return hasDll(directory) && isReadableFile(directory, UV);
	}

	static boolean isMissingUv(File directory) {
		// A missing UV counts only when the DLL is present, so an empty directory is neither
		// complete nor missing its UV.
		return hasDll(directory) && !isReadableFile(directory, UV);
	}

	/**
	 * Directories are tried in argument order and the first complete one wins; null entries are
	 * simply passed over.
	 */
	static File firstComplete(File... directories) {
		if (directories == null) {
			return null;
		}
		for (File directory : directories) {
			if (isComplete(directory)) {
				return directory;
			}
		}
		return null;
	}

	static boolean anyMissingUv(File... directories) {
		if (directories == null) {
			return false;
		}
		for (File directory : directories) {
			if (isMissingUv(directory)) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasDll(File directory) {
		return isReadableFile(directory, DLL);
	}

	private static boolean isReadableFile(File directory, String name) {
		if (directory == null) {
			return false;
		}
		File file = new File(directory, name);
		return file.isFile() && file.canRead();
	}
}
