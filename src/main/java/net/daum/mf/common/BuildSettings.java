/*
 * Process-wide singleton that records which of three build kinds (debug, release or distribution)
 * is active. It defaults to distribution until setBuildSettingType is called, and isSet reports
 * whether a type was chosen explicitly.
 */
package net.daum.mf.common;

public final class BuildSettings {

	public static final int BUILD_SETTINGS_TYPE_DEBUG = 0;

	public static final int BUILD_SETTINGS_TYPE_RELEASE = 100;

	public static final int BUILD_SETTINGS_TYPE_DISTRIBUTION = 200;

	public static BuildSettings getInstance() {
		// Double-checked locking; the volatile instance field makes the constructed object visible
		// to other threads once it is assigned.
		if (instance == null) {
			synchronized (BuildSettings.class) {
				if (instance == null) {
					instance = new BuildSettings();
				}
			}
		}
		return instance;
	}

	private BuildSettings() {
	}

	/**
	 * Any int is accepted. A value other than the three constants makes every is-predicate except
	 * isDev return false, and toString then yields only "build settings (" with no closing part.
	 */
	public void setBuildSettingType(final int buildSettingType) {
		this.buildSettingType = buildSettingType;

		this.alreadySet = true;
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("build settings (");
		if (isDebug()) {
			stringBuilder.append("Debug)");
		} else if (isRelease()) {
			stringBuilder.append("Release)");
		} else if (isDistribution()) {
			stringBuilder.append("Distribution)");
		}

		return stringBuilder.toString();
	}

    public int getBuildSettingType() {
        return buildSettingType;
    }

	public boolean isDebug() {
		return (this.buildSettingType == BUILD_SETTINGS_TYPE_DEBUG);
	}

	/**
	 * True for debug, for release and for any unrecognised type value.
	 */
	public boolean isDev(){
	    return !isDistribution();
    }

	public boolean isDistribution() {
		return (this.buildSettingType == BUILD_SETTINGS_TYPE_DISTRIBUTION);
	}

	public boolean isRelease() {
		return (this.buildSettingType == BUILD_SETTINGS_TYPE_RELEASE);
	}

	public boolean isSet() {
		return this.alreadySet;
	}

	private static volatile BuildSettings instance = null;
	private int buildSettingType = BUILD_SETTINGS_TYPE_DISTRIBUTION;

	private boolean alreadySet = false;
}
