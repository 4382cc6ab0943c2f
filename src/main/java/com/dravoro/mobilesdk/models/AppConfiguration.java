/*
 * Holds the host app's configuration record and converts it to and from JSON. Both directions use
 * the same key names, so deserialize can read back the output of serialize. No setters exist, so a
 * fresh instance keeps the Java defaults (0, false, null) until deserialize fills it.
 */
package com.dravoro.mobilesdk.models;

import com.dravoro.mobilesdk.utilities.CCUtils;

import org.json.JSONObject;

/**
 * Configuration of the host app, loaded from GET /app/config ("app" object).
 */
public class AppConfiguration extends ModelBase {

	private long id;
	private String appId;
	private String name;
	private String appType;
	private boolean isAccountApp;
	private boolean isBrandedApp;
	private boolean isPrivilegedApp;
	private boolean isPartnerApp;
	private long accountId;
	private String apiKey;
	private String apiSecret;
	private int minVersionCode;
	private String minVersionName;
	private String appLink;

	public AppConfiguration(){}

	public long getId() {
		return id;
	}

	public String getAppId() {
		return appId;
	}

	public String getName() {
		return name;
	}

	public String getAppType() {
		return appType;
	}

	public boolean isAccountApp() {
		return isAccountApp;
	}

	public boolean isBrandedApp() {
		return isBrandedApp;
	}

	public boolean isPrivilegedApp() {
		return isPrivilegedApp;
	}

	public boolean isPartnerApp() {
		return isPartnerApp;
	}

	public long getAccountId() {
		return accountId;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getApiSecret() {
		return apiSecret;
	}

	public int getMinVersionCode() {
		return minVersionCode;
	}

	public String getMinVersionName() {
		return minVersionName;
	}

	public String getAppLink() {
		return appLink;
	}

	@Override
	public String serialize() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", id);
			// On Android, put with a null String value removes the key instead of writing null. An
			// instance that was never deserialized therefore serializes without its string fields.
			jsonObject.put("appId", appId);
			jsonObject.put("name", name);
			jsonObject.put("appType", appType);
			jsonObject.put("isAccountApp", isAccountApp);
			jsonObject.put("isBrandedApp", isBrandedApp);
			jsonObject.put("isPrivilegedApp", isPrivilegedApp);
			jsonObject.put("isPartnerApp", isPartnerApp);
			jsonObject.put("accountId", accountId);
			jsonObject.put("apiKey", apiKey);
			jsonObject.put("apiSecret", apiSecret);
			jsonObject.put("minVersionCode", minVersionCode);
			jsonObject.put("minVersionName", minVersionName);
			jsonObject.put("appLink", appLink);
		} catch (Exception e) {
			// Failures are logged with a null context instead of being thrown, and the caller gets
			// the JSON built up to that point.
			CCUtils.logClientException(null, "Serialization Error in -> " + getClass().getSimpleName(), e);
		}
		return jsonObject.toString();
	}

	@Override
	public void deserialize(JSONObject json) {
		try {
			// Missing keys fall back to 0, false or an empty string, so afterwards no String field
			// is null and a later serialize writes every key.
			this.id = json.optLong("id", 0);
			this.appId = json.optString("appId", "");
			this.name = json.optString("name", "");
			this.appType = json.optString("appType", "");
			this.isAccountApp = json.optBoolean("isAccountApp", false);
			this.isBrandedApp = json.optBoolean("isBrandedApp", false);
			this.isPrivilegedApp = json.optBoolean("isPrivilegedApp", false);
			this.isPartnerApp = json.optBoolean("isPartnerApp", false);
			this.accountId = json.optLong("accountId", 0);
			this.apiKey = json.optString("apiKey", "");
			this.apiSecret = json.optString("apiSecret", "");
			// Values of another type are coerced where possible, so "12" becomes 12; when coercion
			// fails, the default is used.
			this.minVersionCode = json.optInt("minVersionCode", 0);
			this.minVersionName = json.optString("minVersionName", "");
			this.appLink = json.optString("appLink", "");
		} catch (Exception e) {
			CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), e);
		}
	}
}
