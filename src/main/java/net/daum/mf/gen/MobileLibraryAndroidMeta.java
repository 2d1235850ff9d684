package net.daum.mf.gen;

/**
 * Build facts of the bundled mobile library, as its build writes them.
 */
public final class MobileLibraryAndroidMeta {
	private static final String VERSION = "1.6.3";

	private MobileLibraryAndroidMeta() {
	}

	public static String getVersion() {
		return VERSION;
	}
}
