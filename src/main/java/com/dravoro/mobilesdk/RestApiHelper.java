/*
 * Sends JSON requests over OkHttp to a base URL and returns the raw response text, attaching
 * API-key and stored auth-token headers to every request. Each executeX method calls its
 * doExecuteX counterpart. That counterpart builds a fresh TLS 1.2 client through getHttpClient,
 * adds getHeader's headers and reads the body through getResponseBody. When the parsed body
 * carries responseCode 6, executeX clears the stored token and calls authenticate to log in again
 * with stored credentials and save a new token, then repeats the request once. The last read
 * timeout used is kept in mSocketTimeout and carried into later clients.
 */
package com.dravoro.mobilesdk;

import android.content.Context;
import android.util.Log;

import com.dravoro.mobilesdk.utilities.CCUtils;
import com.dravoro.mobilesdk.utilities.ToastUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;

import org.json.JSONException;
import org.json.JSONObject;

public class RestApiHelper {
	private static final String TAG = "RestApiHelper";
	protected Context mContext;
	private String mApiKey;
	private String mApiSecret;
	private String mBaseUrl;
    /**
     * Media type for every request body; the charset part makes OkHttp encode the body string as
     * UTF-8.
     */
    public final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	private boolean internetConnectionAvailable;
	/**
	 * Read timeout in milliseconds of the most recently built client; -1 until getHttpClient first
	 * runs, after which later clients start from this value.
	 */
	private int mSocketTimeout = -1;

	/**
	 * The context serves shared-preference reads and toasts, the key and secret go into each
	 * request's header, and baseUrl prefixes the authenticate path.
	 */
	public RestApiHelper(Context context, String baseUrl, String apiKey, String apiSecret){
		mContext = context;
		mApiKey = apiKey;
		mApiSecret = apiSecret;
		mBaseUrl = baseUrl;
		internetConnectionAvailable = true;
	}

	protected void setHasInternetConnection(boolean value){
		internetConnectionAvailable = value;
	}

	/**
	 * Returns null when the response or body is missing, when reading fails (logged, not thrown)
	 * or when the body is empty, so callers see one null case for all of these; reading consumes
	 * the body, so it works once per response.
	 */
	private static String getResponseBody(final Response response) {
		String retVal = null;
		
		if(response != null) {
			ResponseBody body = response.body();
			if (body != null) {
				try {
                    retVal = body.string();
				} catch (IOException e) {
					Log.e(TAG, "Error getting response body.", e);
				}
			}
		}

		if (retVal != null && retVal.isEmpty()) {
			retVal = null;
		}
		
		return retVal;
	}

	protected String getBaseUrl(){
		return mBaseUrl;
	}

	/**
	 * Creates a map when given null, and adds the auth-token header only when a non-empty token is
	 * stored, so requests before the first login or right after the token is cleared go without
	 * it. Example: key "k" and secret "s" give the value apikey=k,apisecret=s.
	 */
	private Map<String, String> getHeader(Map<String, String> headers){
		if(headers == null){
			headers = new HashMap<>();
		}
		headers.put("dravoro-api-keys", "apikey=" + mApiKey + ",apisecret=" + mApiSecret);

		String authToken = CCUtils.getSharedPreference(mContext, "authtoken");
		if (!CCUtils.isStringEmpty(authToken)){
			headers.put("dravoro-auth-token", authToken);
		}

		return headers;
	}

	/**
	 * Copies each entry into a JSONObject; org.json drops entries whose value is null, and put
	 * throws JSONException for NaN or infinite numbers.
	 */
	private String convertToJson(final Map<String, Object> parms) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		for(String key : parms.keySet()){
			jsonObject.put(key, parms.get(key));
		}
		return jsonObject.toString();
	}

	/**
	 * Posts the stored email and pasword entries as JSON to baseUrl plus /employee/authenticate;
	 * on a 2xx status saves response.accessToken under authtoken and returns the raw body. Any
	 * other status throws the exception DravoRoException.make builds from the body, unless a
	 * missing responseMessage or responseCode turns it into a JSONException first.
	 */
	protected String authenticate() throws Exception {
		OkHttpClient httpClient = null;
		final String URL = mBaseUrl + "/employee/authenticate";
		try{
			// Passing -1 keeps whatever read timeout mSocketTimeout already holds.
			httpClient = getHttpClient(-1);
			String userName = CCUtils.getSharedPreference(mContext, "email");
			String password = CCUtils.getSharedPreference(mContext, "pasword");
			Map<String, Object> params = new HashMap<>();
			params.put("userName",userName);
			params.put("password",password);
			String jsonData = convertToJson(params);
			RequestBody body = RequestBody.create(JSON, jsonData);
			Map<String, String> headers = getHeader(null);
			Request.Builder requestBuilder = new Request.Builder().url(URL);
			for (String k : headers.keySet()) {
				requestBuilder.addHeader(k, headers.get(k));
			}
			Request request = requestBuilder.post(body).build();
			Response response = httpClient.newCall(request).execute();
			String json = getResponseBody(response);
			// The response carries the access token, so only the status is logged
			Log.v(TAG, "Authentication response code: " + response.code());
			// Parsed before the status check so the error branches can read responseCode and
			// responseMessage; a body that is not a JSON object fails here with JSONException.
			JSONObject jsonObject = new JSONObject(json);
			if(response.isSuccessful()){
				// optJSONObject yields null when response is absent or not an object, so a 2xx
				// without it ends in an exception instead of a saved token.
				JSONObject subObject = jsonObject.optJSONObject("response");
				String accessToken = subObject.getString("accessToken");
				CCUtils.saveSharedPreference(mContext, "authtoken", accessToken);
				Log.v(TAG, "Access token saved.");
				return json;
			}else {
				// A 401 shows the server message as a toast only when responseCode is 22 and
				// otherwise throws without a toast, while 404 and every other status try to show
				// responseMessage first.
				if(response.code() == 401){
					int responseCode = jsonObject.getInt("responseCode");
					if(responseCode == 22){
						String responseMessage = jsonObject.getString("responseMessage");
						ToastUtils.showLongToast(mContext, responseMessage);
					}
					throw DravoRoException.make(jsonObject);
				}else if(response.code() == 404){
					String responseMessage = jsonObject.getString("responseMessage");
					ToastUtils.showLongToast(mContext, responseMessage);
					throw DravoRoException.make(jsonObject);
				}else{
					String responseMessage = jsonObject.getString("responseMessage");
					ToastUtils.showLongToast(mContext, responseMessage);
					throw DravoRoException.make(jsonObject);
				}
			}
		}catch (Exception e){
			// Rethrows the same exception, so callers see its original type, including the
			// DravoRoException from the branches above.
			Log.e(TAG, "Error authenticating. ", e);
			throw e;
		}
	}
	
	/**
	 * Restricts the client to TLS 1.2 under the modern cipher spec, using TLSSocketFactory with
	 * the platform trust manager. The read timeout is OkHttp's default, overridden by
	 * mSocketTimeout if set, then by readTimeout if positive, and the result is stored back.
	 * Example: the first call with -1 stores the 10000 ms default; a GET with 300000 stores
	 * 300000, which a later POST with -1 reuses.
	 */
	protected OkHttpClient getHttpClient(int readTimeout) throws Exception {
		OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
		ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
				.tlsVersions(TlsVersion.TLS_1_2)
				.build();
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
				TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory load the system's default trusted certificates.
		trustManagerFactory.init((KeyStore) null);
		// Index 0 is cast to X509TrustManager; any other type there fails with ClassCastException.
		X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
		builder.connectionSpecs(Collections.singletonList(spec));
		builder.sslSocketFactory(new TLSSocketFactory(), trustManager);
		if(mSocketTimeout != -1){
			builder.readTimeout(mSocketTimeout, TimeUnit.MILLISECONDS);
		}
		if(readTimeout > 0){
			builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
		}
		OkHttpClient client = builder.build();
		mSocketTimeout = client.readTimeoutMillis();
		return client;
	}
	
	/**
	 * The body is params converted to JSON when params is non-null, otherwise jsonData as given,
	 * so params wins if both are passed. Returns the body text or null per getResponseBody without
	 * checking the HTTP status; an unresolved host is logged as a network error, and every failure
	 * is rethrown.
	 */
	protected String doExecutePost(String URL, Map<String, Object> params, String jsonData) throws Exception {
		OkHttpClient httpClient = null;
		Map<String, String> headers = getHeader(null);
		try {
			Log.v(TAG, "URL: " + URL);
			httpClient = getHttpClient(-1);
			RequestBody body = null;
			if(params == null){
				body = RequestBody.create(JSON, jsonData);
			}else{
				String json = convertToJson(params);
				body = RequestBody.create(JSON, json);
			}
			Request.Builder requestBuilder = new Request.Builder().url(URL);
			for (String k : headers.keySet()) {
				requestBuilder.addHeader(k, headers.get(k));
			}
			Request request = requestBuilder.post(body).build();
			Response response = httpClient.newCall(request).execute();
			String json = getResponseBody(response);
			Log.v(TAG, "JSON Response : " + json);
			return json;
        } catch (UnknownHostException uhex) {
            Log.e(TAG, "Network error encountered while making API call", uhex);
            throw uhex;
		} catch (Exception e) {
			Log.e(TAG, "Unable to make POST call", e);
			throw e;
		}
	}

    /**
     * Same body choice, status handling and error logging as doExecutePost, sent as PUT.
     */
    protected String doExecutePut(String URL, Map<String, Object> params, String jsonData) throws Exception {
        OkHttpClient httpClient = null;
        Map<String, String> headers = getHeader(null);
        try {
            Log.v(TAG, "URL: " + URL);
            httpClient = getHttpClient(-1);
            RequestBody body = null;
            if(params == null){
                body = RequestBody.create(JSON, jsonData);
            }else{
                String json = convertToJson(params);
                body = RequestBody.create(JSON, json);
            }
            Request.Builder requestBuilder = new Request.Builder().url(URL);
            for (String k : headers.keySet()) {
                requestBuilder.addHeader(k, headers.get(k));
            }
            Request request = requestBuilder.put(body).build();
            Response response = httpClient.newCall(request).execute();
            String json = getResponseBody(response);
            Log.v(TAG, "JSON Response : " + json);
            return json;
        } catch (UnknownHostException uhex) {
            Log.e(TAG, "Network error encountered while making API call", uhex);
            throw uhex;
        } catch (Exception e) {
            Log.e(TAG, "Unable to make PUT call", e);
            throw e;
        }
    }

	/**
	 * Same as doExecutePost but sent as DELETE carrying a body.
	 */
	protected String doExecuteDelete(String URL, Map<String, Object> params, String jsonData) throws Exception {
		OkHttpClient httpClient = null;
		Map<String, String> headers = getHeader(null);
		try {
			Log.v(TAG, "URL: " + URL);
			httpClient = getHttpClient(-1);
			RequestBody body = null;
			if(params == null){
				body = RequestBody.create(JSON, jsonData);
			}else{
				String json = convertToJson(params);
				body = RequestBody.create(JSON, json);
			}
			Request.Builder requestBuilder = new Request.Builder().url(URL);
			for (String k : headers.keySet()) {
				requestBuilder.addHeader(k, headers.get(k));
			}
			Request request = requestBuilder.delete(body).build();
			Response response = httpClient.newCall(request).execute();
			String json = getResponseBody(response);
			Log.v(TAG, "JSON Response : " + json);
			return json;
        } catch (UnknownHostException uhex) {
            Log.e(TAG, "Network error encountered while making API call", uhex);
            throw uhex;
		} catch (Exception e) {
			Log.e(TAG, "Unable to make DELETE call", e);
			throw e;
		}
	}

	/**
	 * Sends a GET with no body and the same headers, applying readTimeout to this client when
	 * positive; the status is not checked.
	 */
	protected String doExecuteGet(String URL, int readTimeout) throws Exception {
		OkHttpClient httpClient = null;
		Map<String, String> headers = getHeader(null);
		try {
			Log.i(TAG, "URL: " + URL);
			httpClient = getHttpClient(readTimeout);
			Request.Builder requestBuilder = new Request.Builder().url(URL);
			for (String k : headers.keySet()) {
				requestBuilder.addHeader(k, headers.get(k));
			}
			Request request = requestBuilder.build();
			Response response = httpClient.newCall(request).execute();
			String json = getResponseBody(response);
			Log.v(TAG, "JSON Response : " + json);
			return json;
        } catch (UnknownHostException uhex) {
            Log.e(TAG, "Network error encountered while making API call", uhex);
            throw uhex;
		} catch (Exception e) {
			Log.e(TAG, "Unable to make get call", e);
			throw e;
		}
	}

	/**
	 * Uses a 300000 ms read timeout: 1000 ms times 60 times 5 is five minutes.
	 */
	protected String executeGet(String URL)throws Exception{
		return executeGet(URL, 1000 * 60 * 5);
	}

	/**
	 * Each entry becomes a query parameter encoded by HttpUrl, its value turned to text by
	 * String.valueOf, so null becomes the text null; HttpUrl.get throws IllegalArgumentException
	 * for a URL it cannot parse. Always ends in the five-minute timeout overload.
	 */
	protected String executeGet(String URL, Map<String, Object> params)throws Exception{
		if(params != null){
			HttpUrl.Builder urlBuilder = HttpUrl.get(URL).newBuilder();
			for(String key : params.keySet()){
				urlBuilder.addQueryParameter(key, String.valueOf(params.get(key)));
			}
			URL = urlBuilder.build().toString();
		}
		return executeGet(URL);
	}

	/**
	 * When responseCode is 6, reauthenticates and repeats the GET once, returning the second body
	 * without checking it again. A missing responseCode counts as 0, so the first body is
	 * returned; a body that is not a JSON object throws JSONException.
	 */
	protected String executeGet(String URL, int readTimeout)throws Exception{
		String jsonResponse = doExecuteGet(URL, readTimeout);
		try{
			JSONObject jsonObject = new JSONObject(jsonResponse);
			int responseCode = jsonObject.optInt("responseCode", 0);
			if(responseCode == 6){
				// Clearing first keeps the rejected token out of the headers of the authenticate
				// request.
				CCUtils.saveSharedPreference(mContext, "authtoken", "");
				authenticate();
				jsonResponse = doExecuteGet(URL, readTimeout);
			}
			return jsonResponse;
		}catch (Exception e){
			throw e;
		}
	}

	/**
	 * Same retry-once rule as executeGet, for POST; parse failures are logged with the raw body
	 * before being rethrown.
	 */
	protected String executePost(String URL, Map<String, Object> params, String jsonData)throws Exception{
		String jsonResponse =  doExecutePost(URL, params, jsonData);
		try{
			JSONObject jsonObject = new JSONObject(jsonResponse);
			int responseCode = jsonObject.optInt("responseCode", 0);
			if(responseCode == 6){
				CCUtils.saveSharedPreference(mContext, "authtoken", "");
				authenticate();
				jsonResponse =  doExecutePost(URL, params, jsonData);
			}
			return jsonResponse;
		}catch (Exception e){
			Log.e(TAG, "Exception parsing json response: " + jsonResponse, e);
			throw e;
		}
	}

	/**
	 * Same retry-once rule as executeGet, for PUT.
	 */
	protected String executePut(String URL, Map<String, Object> params, String jsonData)throws Exception{
		String jsonResponse =  doExecutePut(URL, params, jsonData);
		try{
			JSONObject jsonObject = new JSONObject(jsonResponse);
			int responseCode = jsonObject.optInt("responseCode", 0);
			if(responseCode == 6){
				CCUtils.saveSharedPreference(mContext, "authtoken", "");
				authenticate();
				jsonResponse =  doExecutePut(URL, params, jsonData);
			}
			return jsonResponse;
		}catch (Exception e){
			throw e;
		}
	}

	/**
	 * Same retry-once rule as executeGet, for DELETE.
	 */
	protected String executeDelete(String URL, Map<String, Object> params, String jsonData)throws Exception{
		String jsonResponse =  doExecuteDelete(URL, params, jsonData);
		try{
			JSONObject jsonObject = new JSONObject(jsonResponse);
			int responseCode = jsonObject.optInt("responseCode", 0);
			if(responseCode == 6){
				CCUtils.saveSharedPreference(mContext, "authtoken", "");
				authenticate();
				jsonResponse =  doExecuteDelete(URL, params, jsonData);
			}
			return jsonResponse;
		}catch (Exception e){
			throw e;
		}
	}
}
