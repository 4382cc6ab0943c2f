package com.dravoro.mobilesdk;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/**
 * Entry point of every API call made by CCDataService. It sends the call to base URL + path and
 * unwraps the server envelope {"responseCode":N,"responseMessage":"...","response":payload}.
 */
public class CCApiManager extends RestApiHelper {

	private static final String EMPTY_BODY = "{}";
	private static CCApiManager mInstance = null;

	private CCApiManager(Context context, String baseUrl, String apiKey, String apiSecret) {
		super(context, baseUrl, apiKey, apiSecret);
	}

	/**
	 * Sets the shared instance up (see CCAppManager.initializeDravoRoSDK).
	 */
	public static synchronized void initialize(Context context, String baseUrl, String apiKey, String apiSecret) {
		// Replaces any earlier instance; both methods are synchronized, so shared() sees the new
		// one.
		mInstance = new CCApiManager(context, baseUrl, apiKey, apiSecret);
	}

	public static synchronized CCApiManager shared() {
		// A first call before initialize starts SDK setup, which must set mInstance or this
		// returns null.
		if (mInstance == null) {
			CCAppManager.shared().initializeDravoRoSDK();
		}
		return mInstance;
	}

	public String request(String path, RequestMethod method, AuthenticationType authenticationType) throws Exception {
		return request(path, method, authenticationType, (Map<String, Object>) null);
	}

	/**
	 * GET: the params go in the query string. POST/PUT/DELETE: the params are the JSON body ("{}" without params).
	 */
	public String request(String path, RequestMethod method, AuthenticationType authenticationType,
						  Map<String, Object> params) throws Exception {
		// With params, they are sent and the body is null; without params, the body is "{}". For
		// example, a POST with no params sends "{}".
		return execute(getBaseUrl() + path, method, params, params == null ? EMPTY_BODY : null);
	}

	/**
	 * POST/PUT/DELETE with a raw JSON body.
	 */
	public String request(String path, RequestMethod method, AuthenticationType authenticationType,
						  String jsonBody) throws Exception {
		// Params are always null here, so only the raw body is sent, and a null body becomes "{}".
		return execute(getBaseUrl() + path, method, null, jsonBody == null ? EMPTY_BODY : jsonBody);
	}

	private String execute(String url, RequestMethod method, Map<String, Object> params, String jsonData) throws Exception {
		String jsonResponse;
		switch (method) {
			case POST:
				jsonResponse = executePost(url, params, jsonData);
				break;
			case PUT:
				jsonResponse = executePut(url, params, jsonData);
				break;
			case DELETE:
				jsonResponse = executeDelete(url, params, jsonData);
				break;
			// GET and any method not listed above land here and send no body.
			default:
				jsonResponse = executeGet(url, params);
				break;
		}
		return getResponse(jsonResponse);
	}

	/**
	 * Returns the payload of a success envelope as a string: objects and arrays in their JSON form,
	 * strings raw. Error envelopes (responseCode != 0 or no response) throw DravoRoException.
	 */
	private String getResponse(String jsonResponse) throws Exception {
		JSONObject jsonObject = new JSONObject(jsonResponse);
		// A missing responseCode counts as 0 (success), but a missing response key is still an
		// error.
		if (jsonObject.optInt("responseCode", 0) != 0 || !jsonObject.has("response")) {
			throw DravoRoException.make(jsonObject);
		}
		// For example, {"responseCode":0,"response":{"id":5}} returns {"id":5}, and a string
		// payload "ok" returns ok without quotes.
		return jsonObject.get("response").toString();
	}
}
