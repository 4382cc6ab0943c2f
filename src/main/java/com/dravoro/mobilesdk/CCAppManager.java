/*
 * Process-wide singleton that sets up the SDK and holds app state. loadConfigurations records the
 * application context and fetches the app configuration on a worker thread. It saves the API keys
 * and account to shared preferences and re-initialises CCApiManager with them before calling back
 * on the main thread. Later calls, such as the version check, the device-token upload and
 * getAccountId, read that context and saved state. The selected store, the notification store id
 * and both flags live only in memory.
 */
package com.dravoro.mobilesdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.dravoro.mobilesdk.interfaces.IAppConfigurationLoaded;
import com.dravoro.mobilesdk.interfaces.IAppVersionCheck;
import com.dravoro.mobilesdk.models.AppConfiguration;
import com.dravoro.mobilesdk.models.account.Account;
import com.dravoro.mobilesdk.utilities.AppConstants;
import com.dravoro.mobilesdk.utilities.CCUtils;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * App-wide state of the SDK: the app configuration, the selected store and the SDK set-up.
 */
public class CCAppManager {

	private static final String APP_CONFIGURATION = "app_configuration";
	private static final String DEVICE_TOKEN = "device_token";
	private static final String PLATFORM = "android";
	/**
	 * Created lazily by shared(), which is synchronized so concurrent first calls get one
	 * instance.
	 */
	private static CCAppManager mInstance = null;

	/**
	 * Set by initializeFirebase or loadConfigurations; every method that reads preferences needs
	 * it set first.
	 */
	private Context mContext;
	private BuildConfiguration mBuildConfiguration;
	private AppConfiguration mAppConfiguration;
	private Account mAccount;
	private Account selectedStore;
	private int notificationStoreId = -1;
	private boolean hasSingleStore;
	private boolean orderPlaced;

	private CCAppManager() {
	}

	public static synchronized CCAppManager shared() {
		if (mInstance == null) {
			mInstance = new CCAppManager();
		}
		return mInstance;
	}

	Context getContext() {
		return mContext;
	}

	public void initializeFirebase(Application application) {
		mContext = application;
		FirebaseApp.initializeApp(application);
	}

	/**
	 * Sets CCApiManager up with the API base URL and the API keys of the loaded configuration.
	 */
	public void initializeDravoRoSDK() {
		// The keys come from shared preferences, so before a load has saved them CCApiManager gets
		// whatever was stored earlier, possibly nothing.
		String baseUrl = mContext.getString(R.string.api_base_url);
		CCApiManager.initialize(mContext, baseUrl,
				CCUtils.getSharedPreference(mContext, AppConstants.API_KEY),
				CCUtils.getSharedPreference(mContext, AppConstants.API_SECRET));
	}

	/**
	 * Loads the app configuration (GET /app/config) on a background thread, keeps it, stores what a
	 * later start needs in the shared preferences and calls the listener back on the main thread.
	 */
	public void loadConfigurations(Context context, final BuildConfiguration buildConfiguration,
								   final IAppConfigurationLoaded listener) {
		// The application context is kept instead of the caller's, so the singleton does not hold
		// on to an Activity.
		mContext = context.getApplicationContext();
		mBuildConfiguration = buildConfiguration;
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Called first so the configuration request goes out with the keys saved so
					// far; the second call below switches to the keys just received.
					initializeDravoRoSDK();
					Map<String, Object> params = new HashMap<>();
					params.put("appId", buildConfiguration.getApplicationId());
					params.put("platform", PLATFORM);
					params.put("versionCode", buildConfiguration.getVersionCode());
					params.put("versionName", buildConfiguration.getVersionName());
					params.put("buildType", buildConfiguration.getBuildType());
					String configRes = CCApiManager.shared().request("/app/config", RequestMethod.GET,
							AuthenticationType.PRE, params);
					JSONObject configJson = new JSONObject(configRes);
					AppConfiguration appConfiguration = new AppConfiguration();
					// getJSONObject throws when the payload has no "app" object, which ends in the
					// failure callback.
					appConfiguration.deserialize(configJson.getJSONObject("app"));
					Account account = null;
					JSONObject accountJson = configJson.optJSONObject("account");
					// With an account in the payload, its id, name and display name are saved;
					// without one, only the configuration's account id is saved as ACCOUNT_ID.
					if (accountJson != null) {
						account = new Account();
						account.deserialize(accountJson);
						CCUtils.saveSharedPreference(mContext, AppConstants.ACCOUNT_ID, account.getId());
						CCUtils.saveSharedPreference(mContext, AppConstants.ACCOUNT_NAME, accountJson.optString("name", ""));
						CCUtils.saveSharedPreference(mContext, AppConstants.ACCOUNT_DISPLAY_NAME, accountJson.optString("displayName", ""));
					} else {
						CCUtils.saveSharedPreference(mContext, AppConstants.ACCOUNT_ID, appConfiguration.getAccountId());
					}
					CCUtils.saveSharedPreference(mContext, AppConstants.APP_ID, appConfiguration.getAppId());
					CCUtils.saveSharedPreference(mContext, AppConstants.APP_NAME, appConfiguration.getName());
					CCUtils.saveSharedPreference(mContext, AppConstants.API_KEY, appConfiguration.getApiKey());
					CCUtils.saveSharedPreference(mContext, AppConstants.API_SECRET, appConfiguration.getApiSecret());
					// The serialized copy lets getAppConfiguration rebuild the configuration after
					// a restart without a request.
					CCUtils.saveSharedPreference(mContext, APP_CONFIGURATION, appConfiguration.serialize());
					// The fields change only after every save above succeeded, so a failed load
					// keeps the previous in-memory configuration and account.
					mAppConfiguration = appConfiguration;
					mAccount = account;
					// Re-creates CCApiManager so later calls use the keys just saved.
					initializeDravoRoSDK();
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onConfigurationLoadSuccess();
						}
					});
				} catch (final Exception e) {
					// Network, envelope and parsing errors all end here; the listener gets the
					// localized message, which may be null.
					CCUtils.logClientException(mContext, "Unable to load the app configuration.", e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onConfigurationLoadFailure(e.getLocalizedMessage());
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The loaded app configuration; after a restart, the one saved by the last load.
	 */
	public AppConfiguration getAppConfiguration() {
		// The saved copy is read only when nothing is loaded and a context exists; a parse error
		// is logged and null is returned.
		if (mAppConfiguration == null && mContext != null) {
			String configuration = CCUtils.getSharedPreference(mContext, APP_CONFIGURATION);
			if (!CCUtils.isStringEmpty(configuration)) {
				try {
					AppConfiguration appConfiguration = new AppConfiguration();
					appConfiguration.deserialize(new JSONObject(configuration));
					mAppConfiguration = appConfiguration;
				} catch (Exception e) {
					CCUtils.logClientException(mContext, "Unable to read the saved app configuration.", e);
				}
			}
		}
		return mAppConfiguration;
	}

	/**
	 * Asks the server (GET /app/version/check) whether this app version is still supported and
	 * calls the listener back on the main thread.
	 */
	public void checkAppMinVersion(final Context context, final IAppVersionCheck listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Uses the stored build configuration or, in a process that never loaded one,
					// a configuration built from the package manager.
					BuildConfiguration buildConfiguration = getBuildConfiguration(context);
					Map<String, Object> params = new HashMap<>();
					params.put("appId", buildConfiguration.getApplicationId());
					params.put("platform", PLATFORM);
					params.put("versionCode", buildConfiguration.getVersionCode());
					params.put("versionName", buildConfiguration.getVersionName());
					String versionRes = CCApiManager.shared().request("/app/version/check",
							RequestMethod.GET, AuthenticationType.PRE, params);
					JSONObject versionJson = new JSONObject(versionRes);
					// An answer without isSupported counts as supported.
					final boolean isSupported = versionJson.optBoolean("isSupported", true);
					final String appLink = versionJson.optString("appLink", "");
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onMinAppVersionCheckSuccess(isSupported, appLink);
						}
					});
				} catch (final Exception e) {
					CCUtils.logClientException(context, "Unable to check the app version.", e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onMinAppVersionCheckFailure(e.getLocalizedMessage());
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The build configuration given to loadConfigurations, or the installed package's when the
	 * process was started without it.
	 */
	private BuildConfiguration getBuildConfiguration(Context context) throws Exception {
		if (mBuildConfiguration == null) {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// FLAG_DEBUGGABLE sets both the debug flag and the build type, so this path only
			// yields "debug" or "release".
			boolean debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			mBuildConfiguration = new BuildConfiguration(debug, context.getPackageName(),
					debug ? "debug" : "release", packageInfo.versionCode, packageInfo.versionName);
		}
		return mBuildConfiguration;
	}

	/**
	 * Registers this device for the logged-in customer (POST /app/device/register).
	 */
	public void uploadDeviceToken() {
		// Any exception, such as a null app configuration, is logged and swallowed, so callers
		// carry on.
		try {
			BuildConfiguration buildConfiguration = getBuildConfiguration(mContext);
			// Blocks the calling thread for the request; RegisterViewModel calls it from its IO
			// coroutine.
			CCDataService.shared().setDeviceToken(getDeviceToken(),
					CCAuthManager.shared().getCurrentUserId(), getDeviceId(), PLATFORM,
					buildConfiguration.getApplicationId(), getAppConfiguration().getAppType(),
					buildConfiguration.getVersionName());
		} catch (Exception e) {
			CCUtils.logClientException(mContext, "Unable to upload the device token.", e);
		}
	}

	/**
	 * Unregisters this device (POST /app/device/unregister).
	 */
	public void removeDeviceToken() {
		try {
			CCDataService.shared().removeDeviceToken(getDeviceToken());
		} catch (Exception e) {
			CCUtils.logClientException(mContext, "Unable to remove the device token.", e);
		}
	}

	/**
	 * Keeps the push token the messaging service was given; it is sent on the next upload.
	 */
	public void setDeviceToken(String deviceToken) {
		// Saving the real token replaces any generated id; it reaches the server only when
		// uploadDeviceToken runs.
		CCUtils.saveSharedPreference(mContext, DEVICE_TOKEN, deviceToken);
	}

	/**
	 * The push token; until the messaging service has been given one, an id generated once per installation.
	 */
	private String getDeviceToken() {
		String deviceToken = CCUtils.getSharedPreference(mContext, DEVICE_TOKEN);
		// Generated once and saved, so repeated calls return the same id until a real token
		// overwrites it.
		if (CCUtils.isStringEmpty(deviceToken)) {
			deviceToken = UUID.randomUUID().toString();
			CCUtils.saveSharedPreference(mContext, DEVICE_TOKEN, deviceToken);
		}
		return deviceToken;
	}

	private String getDeviceId() {
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String deviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the maker: manufacturer "maker" with model "Maker X1" gives "Maker X1",
		// while model "X1" gives "maker X1".
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			return model;
		}
		return manufacturer + " " + model;
	}

	public Account getSelectedStore() {
		return selectedStore;
	}

	/**
	 * Setting null leaves the store context: isInStore turns false and getAccountId falls back to
	 * the configured account.
	 */
	public void setSelectedStore(Account selectedStore) {
		this.selectedStore = selectedStore;
	}

	/**
	 * The selected store's id, or the configured account's id when no store is selected.
	 */
	public long getAccountId() {
		// Order: the selected store, then the configured account, then the saved ACCOUNT_ID, then
		// -1 when nothing was saved.
		if (selectedStore != null) {
			return selectedStore.getId();
		}
		if (mAccount != null) {
			return mAccount.getId();
		}
		return CCUtils.getSharedPreferenceAsLong(mContext, AppConstants.ACCOUNT_ID, -1L);
	}

	/**
	 * In store: a store is selected, so the app works in that store's context.
	 */
	public boolean isInStore() {
		return selectedStore != null;
	}

	public int getNotificationStoreId() {
		return notificationStoreId;
	}

	public void setNotificationStoreId(int notificationStoreId) {
		this.notificationStoreId = notificationStoreId;
	}

	public boolean hasSingleStore() {
		return hasSingleStore;
	}

	public boolean getHasSingleStore() {
		return hasSingleStore;
	}

	public void setHasSingleStore(boolean hasSingleStore) {
		this.hasSingleStore = hasSingleStore;
	}

	public boolean isOrderPlaced() {
		return orderPlaced;
	}

	public boolean getOrderPlaced() {
		return orderPlaced;
	}

	public void setOrderPlaced(boolean orderPlaced) {
		this.orderPlaced = orderPlaced;
	}
}
