/*
 * Manages driver packages kept under the app's files directory: one legacy package in "driver" and
 * any number of library entries, each a directory under "driver-library" that holds a "package"
 * subdirectory. list merges the legacy entry with each readable library directory and sorts them.
 * install writes a package into a new container, then moves manual imports to an "import-" plus
 * SHA-256 directory so identical content is stored once. find and remove resolve ids through the
 * same validation, and the legacy id is handled separately throughout.
 */
package com.valriria;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

final class DriverRepository {
	static final String LEGACY_ID = "legacy";
	private static final String LIBRARY_DIRECTORY = "driver-library";

	private DriverRepository() {
	}

	static File libraryRoot(File filesDir) {
		return new File(filesDir, LIBRARY_DIRECTORY);
	}

	static File legacyRoot(File filesDir) {
		return new File(filesDir, "driver");
	}

	static List<Entry> list(File filesDir) {
		ArrayList<Entry> result = new ArrayList<>();
		// The legacy entry is added first, but the sort below places it among the others by name.
		Entry legacy = find(filesDir, LEGACY_ID);
		if (legacy != null) {
			result.add(legacy);
		}
		File[] directories = libraryRoot(filesDir).listFiles();
		if (directories != null) {
			for (File directory : directories) {
				// Plain files and dot-directories are skipped; readEntry also drops invalid names
				// and directories without a readable package.
				if (!directory.isDirectory() || directory.getName().startsWith(".")) {
					continue;
				}
				Entry entry = readEntry(directory.getName(), directory);
				if (entry != null) {
					result.add(entry);
				}
			}
		}
		Collections.sort(result, new Comparator<Entry>() {
			@Override
			public int compare(Entry left, Entry right) {
				int byName = left.installed.name.compareToIgnoreCase(right.installed.name);
				if (byName != 0) {
					return byName;
				}
				// The id tie-break gives a fixed order when names differ only in case, such as
				// "Turnip" and "turnip".
				return left.id.compareTo(right.id);
			}
		});
		return result;
	}

	static Entry find(File filesDir, String id) {
		if (LEGACY_ID.equals(id)) {
			File root = legacyRoot(filesDir);
			DriverPackage.Installed installed = DriverPackage.read(root);
			return installed == null ? null : new Entry(LEGACY_ID, root, installed);
		}
		// Ids containing "/" or equal to ".." are rejected before any path is built, so lookups
		// stay directly under libraryRoot.
		if (!validId(id)) {
			return null;
		}
		return readEntry(id, new File(libraryRoot(filesDir), id));
	}

	static Entry install(File filesDir, String requestedId, InputStream input, String displayName, int deviceApi)
			throws IOException {
		// A null or empty requestedId means a manual import rather than a catalog install.
		boolean adoptCatalogIdentity = requestedId != null && !requestedId.isEmpty();
		// The prefixed form is checked too because the prefix adds 8 characters: a 155-character
		// requestedId passes alone, but "catalog-" plus it gives 163, which is over the 160 limit.
		if (adoptCatalogIdentity && (!validId(requestedId) || !validId("catalog-" + requestedId))) {
			throw new IOException("Invalid driver catalog id");
		}
		String id = adoptCatalogIdentity ? "catalog-" + requestedId
				: "incoming-" + UUID.randomUUID().toString().replace("-", "");
		File container = new File(libraryRoot(filesDir), id);
		// This is recorded before writing, so a failed install removes only a container that this
		// call created.
		boolean existed = container.exists();
		try {
			DriverPackage.Installed installed = DriverPackage.install(
					input, displayName, new File(container, "package"), deviceApi);
			Entry entry = new Entry(id, container, installed);
			// Coalesce manual imports only, keyed by content hash; catalog installs
			// keep their catalog ID.
			if (!adoptCatalogIdentity && installed.sha256.matches("[0-9a-f]{64}")) {
				File canonicalStorage = new File(libraryRoot(filesDir), "import-" + installed.sha256);
				if (canonicalStorage.exists()) {
					Entry canonical = readEntry(canonicalStorage.getName(), canonicalStorage);
					// If a readable copy with the same hash already exists, the new copy is
					// discarded and the existing entry is returned; an unreadable or mismatched
					// copy is deleted and replaced.
					if (canonical != null && installed.sha256.equals(canonical.installed.sha256)) {
						DriverPackage.deleteTree(container);
						return canonical;
					}
					DriverPackage.deleteTree(canonicalStorage);
				}
				// If the rename fails, the entry under its "incoming-" id is returned instead.
				if (container.renameTo(canonicalStorage)) {
					Entry canonical = readEntry(canonicalStorage.getName(), canonicalStorage);
					// If re-reading the moved directory fails, an entry is built from the install
					// result at its new location.
					return canonical != null ? canonical
							: new Entry(canonicalStorage.getName(), canonicalStorage, installed);
				}
			}
			return entry;
		} catch (IOException error) {
			if (!existed) {
				deleteQuietly(container);
			}
			throw error;
		} catch (RuntimeException error) {
			if (!existed) {
				deleteQuietly(container);
			}
			throw error;
		}
	}

	static boolean remove(File filesDir, String id) throws IOException {
		Entry entry = find(filesDir, id);
		if (entry == null) {
			return false;
		}
		if (entry.isLegacy()) {
			DriverPackage.deleteTree(legacyRoot(filesDir));
		} else {
			DriverPackage.deleteTree(entry.container);
		}
		return true;
	}

	// Mode 3 is the custom package mode.
	static boolean shouldMigrateLegacy(int mode, boolean alreadyMigrated) {
		return mode == 3 || !alreadyMigrated;
	}

	private static Entry readEntry(final String id, final File container) {
		if (!validId(id) || !container.isDirectory()) {
			return null;
		}
		DriverPackage.Installed installed = DriverPackage.read(new File(container, "package"));
		return installed == null ? null : new Entry(id, container, installed);
	}

	/**
	 * "v1.2_a-b" passes; ".hidden", "a/b", an empty string and anything over 160 characters fail.
	 */
	private static boolean validId(String id) {
		return id != null && id.length() <= 160
				&& id.matches("[A-Za-z0-9][A-Za-z0-9._-]*")
				&& !id.equals(".") && !id.equals("..");
	}

	/**
	 * Delete errors are swallowed so that install rethrows the original failure.
	 */
	private static void deleteQuietly(File file) {
		try {
			DriverPackage.deleteTree(file);
		} catch (IOException ignored) {
		}
	}

	static final class Entry {
		final String id;
		final File container;
		final DriverPackage.Installed installed;

		Entry(String id, File container, DriverPackage.Installed installed) {
			this.id = id;
			this.container = container;
			this.installed = installed;
		}

		boolean isLegacy() {
			return LEGACY_ID.equals(id);
		}

		String catalogId() {
			// "catalog-abc" yields "abc"; legacy, import and incoming ids yield "".
			return id.startsWith("catalog-") ? id.substring("catalog-".length()) : "";
		}
	}
}
