package com.dravoro.mobilesdk;

import android.content.Context;

import com.dravoro.mobilesdk.models.customer.Customer;
import com.dravoro.mobilesdk.utilities.AppConstants;
import com.dravoro.mobilesdk.utilities.CCUtils;

import org.json.JSONObject;

/**
 * Customer session: login (POST /employee/authenticate), the saved credentials and token, and
 * the logged-in customer.
 */
public class CCAuthManager {

	private static final String CURRENT_USER = "current_user";
	private static CCAuthManager mInstance = null;

	private Customer currentUser;

	private CCAuthManager() {
	}

	/**
	 * Created lazily under the class lock.
	 */
	public static synchronized CCAuthManager shared() {
		if (mInstance == null) {
			mInstance = new CCAuthManager();
		}
		return mInstance;
	}

	/**
	 * Null until CCAppManager has been given a context.
	 */
	private Context getContext() {
		return CCAppManager.shared().getContext();
	}

	/**
	 * Saves the credentials (RestApiHelper.authenticate reads them, also to re-authenticate when the
	 * token expires), authenticates and keeps the customer.
	 */
	public Customer login(String userName, String password) throws Exception {
		// Saved before authenticating because the authentication call reads them from the
		// preferences.
		CCUtils.saveSharedPreference(getContext(), AppConstants.AUTH_EMAIL, userName);
		CCUtils.saveSharedPreference(getContext(), AppConstants.AUTH_PWD, password);
		try {
			return authenticate();
		} catch (Exception e) {
			// Cleared on failure so reauthenticate does not retry credentials that were rejected.
			CCUtils.saveSharedPreference(getContext(), AppConstants.AUTH_EMAIL, "");
			CCUtils.saveSharedPreference(getContext(), AppConstants.AUTH_PWD, "");
			throw e;
		}
	}

	/**
	 * Logs in again with the saved credentials; null when there are none.
	 */
	public Customer reauthenticate() throws Exception {
		// No saved email means no session to renew.
		if (CCUtils.isStringEmpty(CCUtils.getSharedPreference(getContext(), AppConstants.AUTH_EMAIL))) {
			return null;
		}
		return authenticate();
	}

	/**
	 * The authentication payload is {accessToken, customerId, customer}; RestApiHelper stores the token.
	 */
	private Customer authenticate() throws Exception {
		String authRes = CCApiManager.shared().authenticate();
		// The payload sits under "response"; a reply without it throws.
		JSONObject authJson = new JSONObject(authRes).getJSONObject("response");
		Customer customer = new Customer();
		customer.deserialize(authJson.getJSONObject("customer"));
		setCurrentUser(customer);
		return customer;
	}

	public boolean isLoggedIn() {
		// All three must hold: a token, saved credentials and a customer.
		return !CCUtils.isStringEmpty(getAccessToken())
				&& !CCUtils.isStringEmpty(CCUtils.getSharedPreference(getContext(), AppConstants.AUTH_EMAIL))
				&& getCurrentUser() != null;
	}

	public void logout() {
		CCUtils.saveSharedPreference(getContext(), AppConstants.AUTH_TOKEN, "");
		CCUtils.saveSharedPreference(getContext(), AppConstants.AUTH_EMAIL, "");
		CCUtils.saveSharedPreference(getContext(), AppConstants.AUTH_PWD, "");
		// The saved customer is emptied too, so getCurrentUser cannot restore it after logout.
		CCUtils.saveSharedPreference(getContext(), CURRENT_USER, "");
		currentUser = null;
	}

	/**
	 * The logged-in customer; after a restart, the one saved by the last login.
	 */
	public Customer getCurrentUser() {
		if (currentUser == null) {
			String savedUser = CCUtils.getSharedPreference(getContext(), CURRENT_USER);
			if (!CCUtils.isStringEmpty(savedUser)) {
				try {
					Customer customer = new Customer();
					customer.deserialize(new JSONObject(savedUser));
					currentUser = customer;
				} catch (Exception e) {
					CCUtils.logClientException(getContext(), "Unable to read the saved customer.", e);
				}
			}
		}
		return currentUser;
	}

	/**
	 * Reloads the customer from the server and keeps it as the current user.
	 */
	public Customer getCurrentUser(long userId) throws Exception {
		Customer customer = CCDataService.shared().getCustomer(userId);
		setCurrentUser(customer);
		return customer;
	}

	private void setCurrentUser(Customer customer) {
		currentUser = customer;
		// The customer must not be null; it is saved so it survives a restart.
		CCUtils.saveSharedPreference(getContext(), CURRENT_USER, customer.serialize());
	}

	public long getCurrentUserId() {
		Customer customer = getCurrentUser();
		// -1 when no customer is known.
		return customer != null ? customer.getId() : -1;
	}

	public String getAccessToken() {
		return CCUtils.getSharedPreference(getContext(), AppConstants.AUTH_TOKEN);
	}
}
