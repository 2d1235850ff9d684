/*
 * Provides one shared library object, created lazily, that reports a version from generated
 * metadata; its initialize and finalize calls do nothing.
 */
package net.daum.mf;

import net.daum.mf.gen.MobileLibraryAndroidMeta;

public final class MobileLibrary {

	private static volatile MobileLibrary instance = null;

	/**
	 * Double-checked locking on the volatile field means concurrent first calls build only one
	 * instance.
	 */
	public static MobileLibrary getInstance() {
		if (instance == null) {
			synchronized (MobileLibrary.class) {
				if (instance == null) {
					instance = new MobileLibrary();
				}
			}
		}
		return instance;
	}

	private MobileLibrary() {
		super();
	}

	public void finalizeLibrary() {
	}

	public String getVersion() {
		return MobileLibraryAndroidMeta.getVersion();
	}

	public void initializeLibrary() {
	}

}
