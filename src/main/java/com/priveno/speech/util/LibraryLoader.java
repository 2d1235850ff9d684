package com.priveno.speech.util;

import android.util.Log;

/**
 * Loads the native speech engine once for the recognizers and the synthesizer. A device or host
 * without the engine's library gets false, and the callers keep their sessions off.
 */
public final class LibraryLoader {
	private static final String TAG = "LibraryLoader";
	private static final String LIBRARY_NAME = "speechengine";

	private static boolean isLoaded = false;

	private LibraryLoader() {
	}

	public static synchronized boolean initializeLibrary() {
		if (isLoaded) {
			return true;
		}
		try {
			System.loadLibrary(LIBRARY_NAME);
			isLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "initializeLibrary() - " + e.getMessage());
		} catch (SecurityException e) {
			Log.e(TAG, "initializeLibrary() - " + e.getMessage());
		}
		return isLoaded;
	}
}
