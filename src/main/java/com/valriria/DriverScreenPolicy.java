/*
 * Maps the detected GPU family to the driver backends the screen offers and to display labels;
 * when both flags are set, Mali takes precedence in every method.
 */
package com.valriria;

final class DriverScreenPolicy {
	private DriverScreenPolicy() {
	}

	static boolean showAllByDefault(boolean maliDetected, boolean adrenoDetected) {
		return !maliDetected && !adrenoDetected;
	}

	static boolean supportsBackend(boolean maliDetected, boolean adrenoDetected, String backend) {
		if (maliDetected) {
			return "panvk-kbase".equals(backend);
		}
		if (adrenoDetected) {
			return "turnip".equals(backend);
		}
		return true;
	}

	static String deviceFamily(boolean maliDetected, boolean adrenoDetected) {
		if (maliDetected) {
			return "Mali";
		}
		if (adrenoDetected) {
			return "Adreno";
		}
		return "Unknown GPU family";
	}

	/**
	 * Any other value, including 0, is shown as "Automatic".
	 */
	static String modeName(int mode) {
		switch (mode) {
		case 1:
			return "Phone driver";
		case 2:
			return "Bundled Turnip";
		case 3:
			return "Custom package";
		default:
			return "Automatic";
		}
	}
}
