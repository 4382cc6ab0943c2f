/*
 * Callback for loading app configuration: success with no data, or failure with a message.
 */
package com.dravoro.mobilesdk.interfaces;

public interface IAppConfigurationLoaded {
	public void onConfigurationLoadSuccess();
	public void onConfigurationLoadFailure(String message);
}
