/*
 * Immutable holder of the host app's build facts, set once in the constructor and read through
 * getters; CCAppManager either receives one through loadConfigurations or builds one from the
 * installed package.
 */
package com.dravoro.mobilesdk;

/**
 * Build information of the host app, sent with the configuration and version-check calls.
 */
public class BuildConfiguration {

	private final boolean debug;
	private final String applicationId;
	private final String buildType;
	/**
	 * Sent as the versionCode parameter of the configuration and version-check requests.
	 */
	private final int versionCode;
	private final String versionName;

	public BuildConfiguration(boolean debug, String applicationId, String buildType, int versionCode, String versionName) {
		this.debug = debug;
		this.applicationId = applicationId;
		this.buildType = buildType;
		this.versionCode = versionCode;
		this.versionName = versionName;
	}

	public boolean isDebug() {
		return debug;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getBuildType() {
		return buildType;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}
}
