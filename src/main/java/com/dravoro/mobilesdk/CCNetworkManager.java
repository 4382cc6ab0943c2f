package com.dravoro.mobilesdk;

/**
 * Network settings of the SDK: the API base URL that CCApiManager sends every call to.
 */
public class CCNetworkManager {

	private static CCNetworkManager mInstance = null;

	private CCNetworkManager() {
	}

	public static synchronized CCNetworkManager shared() {
		if (mInstance == null) {
			mInstance = new CCNetworkManager();
		}
		return mInstance;
	}

	/**
	 * Read from CCApiManager on each call; this class keeps no copy.
	 */
	public String getBaseUrl() {
		return CCApiManager.shared().getBaseUrl();
	}
}
