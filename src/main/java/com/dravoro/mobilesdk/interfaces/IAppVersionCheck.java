/*
 * Callback for the minimum version check: success says whether an update exists, failure gives a
 * message.
 */
package com.dravoro.mobilesdk.interfaces;

public interface IAppVersionCheck {
	public void onMinAppVersionCheckSuccess(boolean updateAvailable,String message);
	public void onMinAppVersionCheckFailure(String message);
}
